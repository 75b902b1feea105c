/*
 * Called by BaseService.stop after onStop returns and running becomes false.
 */
package com.obrolio.android.service.base;

public interface StopListener {

    void onStopped();
}
