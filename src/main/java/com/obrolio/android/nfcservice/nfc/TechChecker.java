/*
 * Reports whether a tag lists a technology, ignoring case, so "android.nfc.tech.ndef" matches
 * "android.nfc.tech.Ndef".
 */
package com.obrolio.android.nfcservice.nfc;

import android.nfc.Tag;

public class TechChecker {

    public static boolean hasTech(Tag tag, String tech){
        for( String item : tag.getTechList()) {
            if (item.equalsIgnoreCase(tech)) {
                return true;
            }
        }
        return false;
    }
}
