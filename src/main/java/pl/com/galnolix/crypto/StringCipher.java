/*
 * Static wrappers over DesCipher: encrypt returns decode of the source under the key with an empty
 * password. decrypt turns that result into a String of the bytes that the first byte counts.
 */
package pl.com.galnolix.crypto;

public final class StringCipher {

    public static byte[] encrypt(String key, String source) throws CodecException {
        return new DesCipher(true, key, "").decode(source);
    }

    public static String decrypt(String cipherText, String key) throws CodecException {
        byte[] v = encrypt(key, cipherText);
        if (v.length == 0) {
            return "";
        }

        // pierwszy bajt zawiera długość tekstu
        int len = v[0];
        byte[] t = new byte[len];
        for (int i = 1; i < len + 1; i++) {
            t[i - 1] = v[i];
        }

        return new String(t);
    }
}
