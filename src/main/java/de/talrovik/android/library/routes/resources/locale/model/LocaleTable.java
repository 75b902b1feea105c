package de.talrovik.android.library.routes.resources.locale.model;

import java.util.List;

/**
 * Plain holder for a list of locale rows; the list reference is kept as given.
 */
public class LocaleTable
{
    private List<LocaleRow> rows;

    /**
     * @return the rows
     */
    public List<LocaleRow> getRows()
    {
        return rows;
    }

    /**
     * @param rows the rows to set
     */
    public void setRows(final List<LocaleRow> rows)
    {
        this.rows = rows;
    }
    
    
}
