package de.talrovik.android.library.routes.resources.locale.model;

/**
 * Key and value pair for one locale entry; both fields are set independently and either may stay
 * null.
 */
public class LocaleRow
{
    private String value;
    private String key;

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @param value the value to set
     */
    public void setValue(final String value)
    {
        this.value = value;
    }

    /**
     * @param key the key to set
     */
    public void setKey(final String key)
    {
        this.key = key;
    }
    
    
}
