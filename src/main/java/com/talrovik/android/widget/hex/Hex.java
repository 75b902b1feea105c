/*
 * Static wrapper around one shared DefaultHexCodec: each method collects the codec's output in a
 * ByteArrayOutputStream and returns its bytes, rethrowing any IOException as a RuntimeException.
 */
package com.talrovik.android.widget.hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Utility for encoding/decoding Hex data.
 */
public class Hex {

    /**
     * One instance serves all calls; it holds only lookup tables filled at construction.
     */
    private static final HexCodec codec = new DefaultHexCodec();

    public static byte[] encode(byte[] data) {
        // A null array throws NullPointerException here.
        return encode(data, 0, data.length);
    }

    /**
     * Output has two lowercase hex characters per input byte; bytes 0x1F 0xA0 give the ASCII text
     * 1fa0.
     */
    public static byte[] encode(byte[] data, int offset, int length) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            codec.encode(data, offset, length, bos);
        } catch (IOException e) {
            throw new RuntimeException("exception encoding Hex string: " + e);
        }
        byte[] encoded = bos.toByteArray();

        return encoded;
    }

    public static byte[] decode(byte[] encoded) {
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The codec skips whitespace between characters and decodes upper- and lowercase
            // letters alike.
            codec.decode(encoded, 0, encoded.length, bos);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding Hex string: " + e);
        }
        
        return bos.toByteArray();
    }

    public static byte[] decodeString(String encoded) {
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            codec.decodeString(encoded, bos);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding Hex string: " + e);
        }
        
        byte[] decoded = bos.toByteArray();
        
        return decoded;
    }
}
