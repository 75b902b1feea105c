package com.obrolio.android.gps.core.listeners;

import android.os.Bundle;

/**
 * Callback for changes in a location provider's status, passing the provider name, status code and
 * extra details.
 */
public interface LocationStatusListener {

    /**
     * This method should send location provider status object
     * to user space.
     * @param provider the provider name 
     * @param status the status of provider
     * @param extras the additional information
     */    
    void onStatusChanged(String provider, int status,
            Bundle extras);
}
