/*
 * Called by BaseService.start2 after onStart returns and running becomes true.
 */
package com.obrolio.android.service.base;

public interface StartListener {

    void onStarted();
}
