package de.talrovik.android.library.routes.resources.locale.model;

/**
 * Plain holder for a single text string, which may be null.
 */
public class LocaleText
{
    private String text;

    /**
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(final String text)
    {
        this.text = text;
    }
    
    
}
