/*
 * Two id source choices, named TAGID and EMBEDDED, in that order.
 */
package com.obrolio.android.nfcservice.types;

public enum IdSource {
    TAGID, EMBEDDED
}
