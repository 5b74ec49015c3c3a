// Stand-in for the DES engine behind StringCipher, which the first commit lacks. It decrypts
// nothing: decryptBlock always fails, so the hidden strings stay hidden and callers take their own
// failure path (ServerSettings then holds "").
package pl.com.galnolix.crypto;

final class DesEngine {

    void reset() {
    }

    void clear() {
    }

    void setKeys(byte[] key1, byte[] key2) {
    }

    void decryptBlock(byte[] block, byte[] output) throws CodecException {
        throw new CodecException("Brak silnika DES w tej wersji");
    }
}
