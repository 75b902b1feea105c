package de.talrovik.android.library.routes.resources.locale.model;

import java.util.List;

/**
 * Plain holder for a list of note texts; the list is stored and returned without copying.
 */
public class LocaleNotes
{
    private List<LocaleText> notes;

    /**
     * @return the notes
     */
    public List<LocaleText> getNotes()
    {
        return notes;
    }

    /**
     * @param notes the notes to set
     */
    public void setNotes(final List<LocaleText> notes)
    {
        this.notes = notes;
    }
    
    
}
