package de.talrovik.android.library.routes.resources.locale.model;

import java.util.List;

/**
 * Plain holder for a list of locale texts; the list is kept as passed in, so callers share it.
 */
public class LocaleSection
{
    private List<LocaleText> texts;

    /**
     * @return the texts
     */
    public List<LocaleText> getTexts()
    {
        return texts;
    }

    /**
     * @param texts the texts to set
     */
    public void setTexts(final List<LocaleText> texts)
    {
        this.texts = texts;
    }
    
    
}
