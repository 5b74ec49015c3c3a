package pl.com.galnolix.posscale;

/**
 * Wyjątek wagi, z rodzajem błędu odczytu.
 */
public class EPosScaleException extends Exception {

    private static final long serialVersionUID = 1L;

    public static enum PosScaleExceptionType {
        // Brak odpowiedzi wagi albo odpowiedź nieprawidłowa
        COMMUNICATION_ERROR,
        // Waga pusta (zerowa masa)
        SCALE_IS_EMPTY,
        // Pomiar nie ustabilizowany
        MEASUREMENT_NOT_FINISHED,
        // Inny błąd odczytu (ujemna masa, przepełnienie)
        OTHER
    }

    private final PosScaleExceptionType type;

    public EPosScaleException(String aMessage, PosScaleExceptionType aType) {
        super(aMessage);
        this.type = aType;
    }

    public EPosScaleException(String aMessage, Throwable aCause, PosScaleExceptionType aType) {
        super(aMessage, aCause);
        this.type = aType;
    }

    public PosScaleExceptionType getType() {
        return type;
    }
}
