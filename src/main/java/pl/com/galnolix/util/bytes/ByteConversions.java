package pl.com.galnolix.util.bytes;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte strings: text in an 8-bit encoding is held in a String with one char (0..255) per byte; text
 * in UTF8 is held as ordinary Java text.
 */
public final class ByteConversions {

    public enum Encoding {
        UTF8(StandardCharsets.UTF_8),
        WINDOWS(Charset.forName("windows-1250"));

        private final Charset charset;

        Encoding(Charset charset) {
            this.charset = charset;
        }
    }

    private ByteConversions() {
    }

    /**
     * Converts text from one encoding to the other, in the byte-string form of each.
     */
    public static String recode(String text, Encoding from, Encoding to) {
        String unicode = from == Encoding.UTF8 ? text : new String(toBytes(text), from.charset);
        return to == Encoding.UTF8 ? unicode : new String(unicode.getBytes(to.charset), StandardCharsets.ISO_8859_1);
    }

    /**
     * The bytes of a byte string, one per char.
     */
    public static byte[] toBytes(String byteString) {
        return byteString.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] subArray(byte[] source, int offset, int length) {
        return Arrays.copyOfRange(source, offset, offset + length);
    }
}
