/*
 * Three feedback choices: NONE, VIBRATE and SOUND, in that order.
 */
package com.obrolio.android.nfcservice.types;

public enum FeedbackType {
    NONE, VIBRATE, SOUND
}
