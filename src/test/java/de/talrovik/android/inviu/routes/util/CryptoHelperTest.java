/*
 * Checks two rules of CryptoHelper: trimKey cuts a 32-byte key down to 24 bytes, and both encrypt
 * and decrypt return an empty string for empty or null input.
 */
package de.talrovik.android.inviu.routes.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that CryptoHelper's encryption rests on; the jobs that store through it test the encryption itself. */
public class CryptoHelperTest {

    @Test
    public void trimsThe32ByteKeyTo24Bytes() {
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) {
            // Each byte holds its index, so the expected array shows that positions 2–18 and 23–29
            // survive the trim.
            key[i] = (byte) i;
        }

        assertArrayEquals(new byte[] {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
                23, 24, 25, 26, 27, 28, 29}, CryptoHelper.trimKey(key));
    }

    @Test
    public void emptyOrMissingTextStaysEmpty() {
        assertEquals("", CryptoHelper.encrypt(""));
        assertEquals("", CryptoHelper.encrypt(null));
        assertEquals("", CryptoHelper.decrypt(""));
        assertEquals("", CryptoHelper.decrypt(null));
    }
}
