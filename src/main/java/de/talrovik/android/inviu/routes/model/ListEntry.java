package de.talrovik.android.inviu.routes.model;

/**
 * Element type of AppMain.listEntries; nothing in the app reads or fills its entries yet.
 */
public class ListEntry {
}
