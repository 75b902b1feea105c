/*
 * Builds a mock tag with a single tech and checks that hasTech compares tech class names without
 * regard to case.
 */
package com.obrolio.android.nfcservice.nfc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TechCheckerTest {

    @Test
    public void findsATechOfTheTagWhateverItsCase() {
        // tech 6 is Ndef
        Tag tag = Tag.createMockTag(new byte[] {1, 2}, new int[] {6}, new Bundle[] {new Bundle()}, 0L);

        // A lower-case name still matches the tag's tech.
        assertTrue(TechChecker.hasTech(tag, "android.nfc.tech.ndef"));
        assertFalse(TechChecker.hasTech(tag, "android.nfc.tech.NfcA"));
    }
}
