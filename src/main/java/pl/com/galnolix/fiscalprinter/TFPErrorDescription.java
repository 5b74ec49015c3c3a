package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.fiscalprinter.EFiscalPrinterException.FPErrorLocation;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException.FPErrorType;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException.IFPErrorDescription;

/**
 * Opis błędu drukarki fiskalnej dołączany do EFiscalPrinterException: typ błędu, kod błędu
 * zwrócony przez drukarkę i jego opis.
 */
class TFPErrorDescription implements IFPErrorDescription {
    private FPErrorType type;  		// typ bledu
    private int errNo;				// indeks bledu
    private String message; 		// opis bledu
    private FPErrorLocation locLocation;  // miejsce wystapienia bledu

    // konstruktor specjalny
    TFPErrorDescription( FPErrorType xType, int xErrNo, String xMessage ){
        type = xType;
        errNo = xErrNo;
        // new String throws NullPointerException on a null message, so callers must pass at
        // least an empty string.
        message = new String( xMessage );
        // The location is always UNKNOWN; nothing sets another value.
        locLocation = FPErrorLocation.UNKNOWN;
    }
    public FPErrorType getType() {
      return type;
    }
    public int getNativeErrorCode() {
      return errNo;
    }
    public String getMessage() {
      return message;
    }
    /**
     * Returns the same text as getMessage(); no separate translation is kept.
     */
    public String geLocalizedMessage() {
      return message;
    }
    public FPErrorLocation getLocation() {
      return locLocation;
    }
}
