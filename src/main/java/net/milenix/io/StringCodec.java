package net.milenix.io;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Detects the encoding of text bytes. A byte-order mark wins and is dropped from the text; without
 * one, bytes that are valid UTF-8 are read as UTF-8, and anything else in the charset given.
 */
public class StringCodec {

    /**
     * Empty input has no mark and decodes as empty UTF-8. The charset name is looked up only for
     * bytes that are not valid UTF-8, so an unknown name fails only then.
     */
    public String decode(byte[] bytes, String charsetName) {
        if (startsWith(bytes, 0xEF, 0xBB, 0xBF)) {
            return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        }
        if (startsWith(bytes, 0xFE, 0xFF)) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        if (startsWith(bytes, 0xFF, 0xFE)) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        }
        try {
            // The decoder reports malformed input instead of replacing it, so only real UTF-8
            // passes.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ex) {
            return new String(bytes, Charset.forName(charsetName));
        }
    }

    private static boolean startsWith(byte[] bytes, int... mark) {
        if (bytes.length < mark.length) return false;
        for (int i = 0; i < mark.length; i++) {
            // Java bytes are signed, so 0xEF reads as -17. The mask turns it into 239 to compare
            // with the mark.
            if ((bytes[i] & 0xFF) != mark[i]) return false;
        }
        return true;
    }
}
