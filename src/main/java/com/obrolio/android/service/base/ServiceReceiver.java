/*
 * Callback through which an activity receives its BaseService instance.
 */
package com.obrolio.android.service.base;

public interface ServiceReceiver {

    /**
     * Called once from the BaseService constructor when the activity implements this interface.
     */
    void attach(BaseService service);
}
