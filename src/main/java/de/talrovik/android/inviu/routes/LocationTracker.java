package de.talrovik.android.inviu.routes;

/**
 * Type of AppMain.locationTracker; nothing in the app sets or reads that field yet.
 */
public class LocationTracker {
}
