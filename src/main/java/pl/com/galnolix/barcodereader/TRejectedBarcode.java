package pl.com.galnolix.barcodereader;

/**
 * Przechowuje niezaakceptowany z jakichś powodów kod kreskowy wraz z listenerem i czasem odrzucenia.
 */
public class TRejectedBarcode {
    final String barcode;
    final BarcodeListener listener;
    final long timeStampMs;

    public TRejectedBarcode(String barcode, BarcodeListener listener) {
        this.barcode = barcode;
        this.listener = listener;
        // The rejection time is taken when this object is built.
        this.timeStampMs = System.currentTimeMillis();
    }
}
