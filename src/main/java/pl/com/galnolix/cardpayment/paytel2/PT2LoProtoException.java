package pl.com.galnolix.cardpayment.paytel2;

/**
 * Exception of this class is thrown on occasion of an protocol error during
 * information exchange with a PayTel or eService iPP3XX terminal.
 *
 */
public class PT2LoProtoException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Lets callers tell an end-of-transmission or a malformed packet apart from other low-level
     * failures without parsing the message.
     */
    public static enum ELowExcSubtype {

        e00_Common, e01_EOT, e02_BadPacket
    }

    private final ELowExcSubtype subtype;

    /**
     * Only the two-argument constructor with an explicit subtype sets anything other than
     * e00_Common.
     */
    public PT2LoProtoException(String msg) {
        super(msg);
        subtype = ELowExcSubtype.e00_Common;
    }

    public PT2LoProtoException(String msg, ELowExcSubtype subtype) {
        super(msg);
        this.subtype = subtype;
    }

    /**
     * Keeps the underlying failure as the cause, and the subtype is always e00_Common.
     */
    public PT2LoProtoException(String msg, Throwable taillcatchStatement) {
        super(msg, taillcatchStatement);
        subtype = ELowExcSubtype.e00_Common;
    }

    public ELowExcSubtype getSubtype() {
        return subtype;
    }
}
