/*
 * Derives a 16-byte key from a key string and a password, then decrypts text written as
 * three-digit decimal byte values, eight bytes per block. setKey resets the engine and loads both
 * 8-byte key halves, so whatever state the constructor set is reset again before decode runs.
 */
package pl.com.galnolix.crypto;

import pl.com.galnolix.util.bytes.ByteConversions;

final class DesCipher {

    private final DesEngine cipher = new DesEngine();

    DesCipher(boolean encryption, String key, String password) {
        if (encryption) {
            cipher.reset();
        } else {
            cipher.clear();
        }
        setKey(key, password);
    }

    /**
     * Upper-cases the character, recodes it with ByteConversions and keeps only the first byte of
     * the result.
     */
    private byte keyByte(char c) {
        return (ByteConversions.toBytes(ByteConversions.recode(String.valueOf(Character.toUpperCase(c)), 
                ByteConversions.Encoding.UTF8, 
                ByteConversions.Encoding.WINDOWS)))[0];
    }
   
    /**
     * Byte i is the XOR of the mapped key and password characters at index i, and a string shorter
     * than i adds zero. Characters past the sixteenth are ignored.
     */
    private void setKey(String key, String password) {
        byte b[] = new byte[16];
        for (int i = 0; i < 16; i++) {
            b[i] = 0;
            if (key.length() > i) {
                b[i] ^= keyByte(key.charAt(i));
            }
            if (password.length() > i) {
                b[i] ^= keyByte(password.charAt(i));
            }
        }
        cipher.reset();
        cipher.setKeys(ByteConversions.subArray(b, 0, 8), ByteConversions.subArray(b, 8, 8));
    }

    byte[] decode(String source) throws CodecException {
        byte[] b = new byte[8];
        byte[] r = null;
        int il = 0;
        if (source.length() % 24 != 0) {
            throw new CodecException("Rozmiar bloku do zdekodowania musi być podzielny przez 24 "
                    + "(3 cyfry * 8 bajtów)");
        }
        // Each output byte takes three characters. For example, 48 characters give two blocks and
        // 16 bytes, and empty input returns an empty array.
        r = new byte[source.length() / 3];

        int blockCount = source.length() / 24;
        for (il = 0; il < blockCount; il++) {
            for (int i = 0; i < 8; i++) {
                try {
                    b[i] = (byte) (Integer.valueOf(
                            source.substring((il * 8 + i) * 3, ((il * 8 + i) * 3) + 3)).intValue()
                            & 0xFF);
                } catch (NumberFormatException e) {
                    throw new CodecException("Nieprawidłowy ciąg do zdekodowania");
                }

            }

            cipher.decryptBlock(b, null);
            for (int i = 0; i < 8; i++) {
                 r[(il * 8 + i)] = b[i];
            }
        }
        return r;
    }

}
