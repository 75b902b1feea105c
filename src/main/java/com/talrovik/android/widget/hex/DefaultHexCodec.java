package com.talrovik.android.widget.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes binary data as Hex and decodes Hex back to binary data.
 */
public class DefaultHexCodec implements HexCodec {

    protected final byte[] hexChars = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Indexed by character code; only the entries for the hex digit characters are filled.
     */
    protected final byte[] decodeTable = new byte[128];

    {
        // Instance initializers run in textual order, so this block must stay after the hexChars
        // and decodeTable fields, or they would still be null here.
        initTable();
    }

    protected void initTable() {

        for (int i=0; i < hexChars.length; i++) {
            decodeTable[hexChars[i]] = (byte) i;
        }

        // allow upper case also...
        decodeTable['A'] = decodeTable['a'];
        decodeTable['B'] = decodeTable['b'];
        decodeTable['C'] = decodeTable['c'];
        decodeTable['D'] = decodeTable['d'];
        decodeTable['E'] = decodeTable['e'];
        decodeTable['F'] = decodeTable['f'];
    }

    /**
     * Encode bytes as hex to the given output stream.
     */
    @Override
    public int encode(byte[] buf, int offset, int length, OutputStream out)
        throws IOException {

        for (int i = offset; i < offset + length; i++) {

            // The mask stops sign extension: byte 0xAF is -81 and becomes 175, giving hexChars[10]
            // 'a' and hexChars[15] 'f'.
            int v = buf[i] & 0xFF;

            out.write(hexChars[v >>> 4]);
            out.write(hexChars[v & 0xF]);
        }

        // Every input byte yields exactly two characters.
        return length * 2;
    }

    /**
     * Decode bytes from hex to the given output stream.
     */
    @Override
    public int decode(byte[] buf, int offset, int length, OutputStream out)
        throws IOException {

        int decodeCount = 0;
        // Trailing whitespace is trimmed first, so the loop never starts a pair on blanks at the
        // end.
        int endIndex = offset + length;

        // skip any trailing whitespace
        while (endIndex > offset && isWhitespace((char)buf[endIndex - 1])) {
            endIndex--;
        }

        for (int i = offset; i < endIndex; ) {

            // skip any preceding whitespace
            while (i<endIndex && isWhitespace((char)buf[i])) {
                i++;
            }

            // Whitespace between the two digits of a byte is allowed: "a f" decodes to 0xAF, the
            // same as "af".
            int vh = decodeTable[buf[i++]];

            // skip any whitespace between characters
            while (i<endIndex && isWhitespace((char)buf[i])) {
                i++;
            }

            int vl = decodeTable[buf[i++]];

            out.write(vh << 4 | vl);
            decodeCount++;
        }

        // Counts bytes written, which is half the number of digits read.
        return decodeCount;
    }

    /**
     * Decode a hex string to the given output stream.
     */
    @Override
    public int decodeString(String str, OutputStream out)
        throws IOException {

        int decodeCount = 0;
        int endIndex = str.length();

        // skip any trailing whitespace
        while (endIndex > 0 && isWhitespace(str.charAt(endIndex - 1))) {
            endIndex--;
        }

        for (int i = 0; i < endIndex; ) {

            // skip any preceding whitespace
            while (i<endIndex && isWhitespace(str.charAt(i))) {
                i++;
            }

            int vh = decodeTable[str.charAt(i++)];

            // skip any whitespace between characters
            while (i<endIndex && isWhitespace(str.charAt(i))) {
                i++;
            }

            int vl = decodeTable[str.charAt(i++)];

            out.write(vh << 4 | vl);
            decodeCount++;
        }

        return decodeCount;
    }

    private boolean isWhitespace(char c) {
        // Only these four characters count as whitespace; everything else goes to the decode
        // table.
        return (c == '\n' || c == '\r' || c == '\t' || c == ' ');
    }
}
