/*
 * Contract for hex encoders and decoders that write their output to a stream and return a count;
 * Hex uses the DefaultHexCodec implementation.
 */
package com.talrovik.android.widget.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for Hex encoders/decoders.
 */
public interface HexCodec {

    public int encode(byte[] buf, int offset, int length, OutputStream out)
        throws IOException;

    public int decode(byte[] buf, int offset, int length, OutputStream out)
        throws IOException;

    public int decodeString(String str, OutputStream out)
        throws IOException;
}
