/*
 * Checks that Hex round-trips bytes and that decodeString accepts upper case and spaces.
 */
package com.talrovik.android.widget.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HexTest {

    @Test
    public void encodesAndDecodesBytes() {
        byte[] data = {0x00, 0x1f, (byte) 0xab, 0x7f, (byte) 0xff};
        byte[] encoded = Hex.encode(data);

        // Lower case, two digits per byte with a leading zero, e.g. 0x00 gives "00" and 0x1f gives
        // "1f".
        assertEquals("001fab7fff", new String(encoded, StandardCharsets.US_ASCII));
        assertArrayEquals(data, Hex.decode(encoded));
    }

    @Test
    public void decodesUpperCaseAndWhitespace() {
        assertArrayEquals(new byte[] {(byte) 0xab, 0x01}, Hex.decodeString("AB 01"));
    }
}
