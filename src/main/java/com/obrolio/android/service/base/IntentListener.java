/*
 * Lets an object be handed every intent that a BaseService dispatches.
 */
package com.obrolio.android.service.base;

import android.content.Intent;

public interface IntentListener {

    /**
     * Called for each intent that BaseService.dispatchIntent receives.
     */
    void onIntent(Intent intent);
}
