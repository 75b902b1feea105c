/*
 * a() wraps any NdefRecord in a g.
 */
package org.b;

import android.nfc.NdefRecord;

/**
 * Stand-in for the NDEF library's unsupported record: wraps a record that e.b(NdefRecord) rejects,
 * keeping its raw bytes.
 */
public class g extends e {

    private g(NdefRecord record) {
        super(record);
    }

    public static g a(NdefRecord record) {
        return new g(record);
    }
}
