package de.talrovik.android.inviu.routes.customcontrols;

/**
 * Context menu listener interface
 */
public interface ContextMenuListener {

    /**
     * Handle menu item selection event by item ID
     *
     * @param itemID ID of the selected menu item
     */
    boolean onMenuItemSelected(int itemID);
}
