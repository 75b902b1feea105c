/*
 * Callback that receives every Payload passed to BaseService.dispatchData.
 */
package com.obrolio.android.service.base;

public interface DataListener {

    void onData(Payload payload);
}
