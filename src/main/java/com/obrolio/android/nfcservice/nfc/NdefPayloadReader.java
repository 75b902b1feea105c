/*
 * Turns the NDEF data carried by an NFC intent into a string, or returns null. Every record of
 * every message is passed to e.b; when that throws FormatException, the record goes to g.a
 * instead, and the result is added to ndef. Only the payload reached through ndef.get(0).b() is
 * decoded, using the platform default charset.
 */
package com.obrolio.android.nfcservice.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

import org.b.c;
import org.b.e;
import org.b.g;

public class NdefPayloadReader {

    public static String className = NdefPayloadReader.class.getName();

    static public String getPayloadText(Intent intent) {
        Parcelable[] rawMsgs = intent
                .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            NdefMessage[] messages = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                messages[i] = (NdefMessage) rawMsgs[i];
            }
            if (messages.length > 0) {
                c ndef = new c();
                for (int i = 0; i < rawMsgs.length; i++) {
                    NdefMessage message = (NdefMessage) rawMsgs[i];
                    for (NdefRecord record : message.getRecords()) {
                        try {
                            ndef.add(e.b(record));
                        } catch (FormatException e) {
                            ndef.add(g.a(record));
                        }
                    }
                }
                // Any exception while reading the first entry is printed, and the method then
                // falls through to return null.
                try {
                    return new String(ndef.get(0).b().getPayload());
                } catch (Exception cie) {
                    cie.printStackTrace();
                }
            } else {
                Log.d("TEST","EMPTYNDEFMESSAGE");
            }
        }else {
            // Unknown tag type
            Log.d("TEST","NONNDEFMESSAGE");
        }
        return null;
    }
}
