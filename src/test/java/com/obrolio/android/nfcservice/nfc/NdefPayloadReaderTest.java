/*
 * Feeds hand-built NDEF intents to getPayloadText and checks which record's bytes become the text.
 * It must be the first record of the first message, whatever its kind, and null when the intent
 * carries no messages.
 */
package com.obrolio.android.nfcservice.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdefPayloadReaderTest {

    /**
     * Builds the intent that an NDEF discovery delivers, with the messages as its extra.
     */
    private static Intent tagIntent(NdefMessage... messages) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages);
    }

    @Test
    public void readsThePayloadOfTheFirstRecord() {
        NdefMessage first = new NdefMessage(NdefRecord.createMime("text/plain",
                "STAFF-0042".getBytes(StandardCharsets.UTF_8)), NdefRecord.createUri("https://a.example/"));
        NdefMessage second = new NdefMessage(NdefRecord.createMime("text/plain", "other".getBytes()));

        // Records after the first, including the whole second message, are ignored.
        assertEquals("STAFF-0042", NdefPayloadReader.getPayloadText(tagIntent(first, second)));
    }

    @Test
    public void aRecordOfUnknownKindStillCountsAndATagWithoutNdefGivesNull() {
        // An unknown-type record with no type or id, only a payload.
        NdefRecord unknown = new NdefRecord(NdefRecord.TNF_UNKNOWN, null, null, "raw".getBytes());
        NdefMessage message = new NdefMessage(unknown, NdefRecord.createMime("text/plain", "x".getBytes()));

        assertEquals("raw", NdefPayloadReader.getPayloadText(tagIntent(message)));
        // A tag intent without the messages extra yields null, not an empty string.
        assertNull(NdefPayloadReader.getPayloadText(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
    }
}
