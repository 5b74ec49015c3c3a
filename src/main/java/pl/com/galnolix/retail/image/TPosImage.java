package pl.com.galnolix.retail.image;

/**
 * Obraz zapisany w bazie stanowiska (np. grafika kuponu lub bonu), przechowywany jako bajty pliku
 * graficznego.
 */
public class TPosImage {

    private final byte[] bytes;

    public TPosImage(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Zawartość pliku graficznego, do odczytu przez TAndroSharedTools.readImage(InputStream).
     */
    public byte[] getBytes() {
        return bytes;
    }
}
