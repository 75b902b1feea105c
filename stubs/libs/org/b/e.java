/*
 * Wraps an NdefRecord: b(NdefRecord) accepts five type-name formats, else throws FormatException;
 * b() returns the record.
 */
package org.b;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

/**
 * Stand-in for the NDEF library's record type: b(NdefRecord) parses a raw record, b() gives the
 * raw record back.
 */
public abstract class e {

    private final NdefRecord record;

    protected e(NdefRecord record) {
        this.record = record;
    }

    /**
     * Parses a record of a known kind (empty, well-known, MIME, absolute URI or external type);
     * records of unknown or unchanged kind are rejected with a FormatException.
     */
    public static e b(NdefRecord record) throws FormatException {
        switch (record.getTnf()) {
            case NdefRecord.TNF_EMPTY:
            case NdefRecord.TNF_WELL_KNOWN:
            case NdefRecord.TNF_MIME_MEDIA:
            case NdefRecord.TNF_ABSOLUTE_URI:
            case NdefRecord.TNF_EXTERNAL_TYPE:
                return new e(record) {
                };
            default:
                throw new FormatException("Unsupported record kind " + record.getTnf());
        }
    }

    public NdefRecord b() {
        return record;
    }
}
