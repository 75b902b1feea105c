package de.talrovik.android.library.routes.resources.locale.model;

import java.util.List;

/**
 * Plain holder for a list of locale items; the list is stored and returned as given, with no copy
 * and no null check.
 */
public class LocaleGroup
{
    private List<LocaleItem> items;

    /**
     * @return the items
     */
    public List<LocaleItem> getItems()
    {
        return items;
    }

    /**
     * @param items the items to set
     */
    public void setItems(final List<LocaleItem> items)
    {
        this.items = items;
    }
    
    
}
