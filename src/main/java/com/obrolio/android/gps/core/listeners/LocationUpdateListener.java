package com.obrolio.android.gps.core.listeners;

import android.location.Location;

/**
 * Callback that receives each new location fix.
 */
public interface LocationUpdateListener {
    /**
     * This method should send location object
     * to user space.
     * @param location the location
     */
    void onLocationChanged(Location location);
}
