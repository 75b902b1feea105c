/*
 * Turns the parts of an NFC discovery into NfcTagData. createTagData collects the tag id, the
 * content text from NdefPayloadReader.getPayloadText, the action and all NDEF records.
 * mergeTagData copies existing data into a new object enriched by the Tag. Both use toHex for ids.
 */
package com.obrolio.android.nfcservice.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.os.Parcelable;

import com.obrolio.android.nfcservice.NfcTagData;

import java.nio.charset.StandardCharsets;

/**
 * Builds the data of a discovered tag: its id as upper-case hex, the text of its first NDEF record
 * as content, the discovery action as type and every NDEF record by type and id.
 */
public class NfcTagFactory {

    public static NfcTagData createTagData(String action, Tag tag, Parcelable[] ndefMessages, Intent intent) {
        // A null tag leaves the id null.
        NfcTagData data = new NfcTagData(tag != null ? toHex(tag.getId()) : null, NdefPayloadReader.getPayloadText(intent));
        data.setType(action);
        if (ndefMessages != null) {
            for (Parcelable message : ndefMessages) {
                // Each Parcelable is cast to NdefMessage, so the array must hold only NDEF
                // messages, such as the intent's EXTRA_NDEF_MESSAGES.
                for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                    // All three byte arrays are decoded as UTF-8; a record without an id has an
                    // empty id array and is stored under the empty string.
                    data.putRecord(new String(record.getType(), StandardCharsets.UTF_8),
                            new String(record.getId(), StandardCharsets.UTF_8),
                            new String(record.getPayload(), StandardCharsets.UTF_8));
                }
            }
        }
        return data;
    }

    /**
     * Adds what the tag itself tells to the data: its technologies, and its id where the data has
     * none.
     */
    public static NfcTagData mergeTagData(NfcTagData data, Tag tag) {
        if (tag == null) {
            return data;
        }
        // A new object is built and data is left unchanged; an id already in data wins over the
        // Tag's.
        NfcTagData merged = new NfcTagData(data.getTagId() != null ? data.getTagId() : toHex(tag.getId()), data.getContent());
        merged.setType(data.getType());
        merged.setTechList(tag.getTechList());
        if (data.getRecords() != null) {
            // Every record is copied by type and id, so the merged object holds the same entries
            // as data.
            for (String type : data.getRecords().keySet()) {
                for (String id : data.getRecords().get(type).keySet()) {
                    merged.putRecord(type, id, data.getRecord(type, id));
                }
            }
        }
        return merged;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02X formats a byte as two unsigned upper-case digits, e.g. the bytes 0x04 and 0xA1
            // give "04A1".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
