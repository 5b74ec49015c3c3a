/*
 * Keeps decimal values within the fixed numeric ranges 15,4 and 10,4, which are 11 and 6 integer
 * digits plus 4 fraction digits. The two check methods pass in-range or null values through
 * unchanged and clamp the rest to the nearer bound. isBigDecimal_15_4 applies the same test but
 * only reports the result. Every out-of-range value is logged at SEVERE to the given journal, or
 * printed to stderr when the journal is null.
 */
package pl.com.galnolix.sqldb;

import java.math.BigDecimal;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TSqlDataTruncation {

    private static final INumber MAX_15_4 = TNumbersFactory.createNumber("99999999999.9999");
    private static final INumber MIN_15_4 = TNumbersFactory.createNumber("-99999999999.9999");

    private static final INumber MAX_10_4 = TNumbersFactory.createNumber("999999.9999");
    private static final INumber MIN_10_4 = TNumbersFactory.createNumber("-999999.9999");

    public static BigDecimal checkBigDecimal_15_4(BigDecimal aValue, IEventJournal aLog) {
        // Both bounds are inclusive, so 99999999999.9999 itself is returned unchanged.
        if ((aValue == null) || ((aValue.compareTo(MAX_15_4.asBigDecimal()) <= 0) && (aValue.compareTo(MIN_15_4.asBigDecimal()) >= 0))) {
            return aValue;
        }

        // Wartość poza zakresem pola

        String tmpInfo = "Warto\u015b\u0107 [" + aValue.toString() + "] jest poza pola zakresem od "
                + MIN_15_4.toStringFormatted("0.00")
                + " do " + MAX_15_4.toStringFormatted("0.00");

        if (aLog != null) {
            aLog.logEvent(Level.SEVERE, tmpInfo);
        }
        else {
            System.err.println(tmpInfo);
        }

        // The sign of the integer part picks the bound, so 123456789012.5 becomes
        // 99999999999.9999. Truncation toward zero cannot choose wrongly here, because any value
        // between -1 and 1 is already in range.
        return (aValue.toBigInteger().signum() < 0 ? MIN_15_4 : MAX_15_4).asBigDecimal();
    }

    /**
     * Uses the same inclusive test as checkBigDecimal_15_4 but returns false instead of clamping,
     * so the caller decides what to do with the value.
     */
    public static boolean isBigDecimal_15_4(BigDecimal aValue, IEventJournal aLog) {
        if ((aValue == null) || ((aValue.compareTo(MAX_15_4.asBigDecimal()) <= 0) && (aValue.compareTo(MIN_15_4.asBigDecimal()) >= 0))) {
            return true;
        }

        // Wartość poza zakresem pola

        String tmpInfo = "Warto\u015b\u0107 [" + aValue.toString() + "] jest poza zakresem od "
                + MIN_15_4.toStringFormatted("0.00")
                + " do " + MAX_15_4.toStringFormatted("0.00");

        if (aLog != null) {
            aLog.logEvent(Level.SEVERE, tmpInfo);
        }
        else {
            System.err.println(tmpInfo);
        }

        return false;
    }

    public static BigDecimal checkBigDecimal_10_4(BigDecimal aValue, IEventJournal aLog) {
        if ((aValue == null) || ((aValue.compareTo(MAX_10_4.asBigDecimal()) <= 0) && (aValue.compareTo(MIN_10_4.asBigDecimal()) >= 0))) {
            return aValue;
        }

        // Wartość poza zakresem pola

        String tmpInfo = "Warto\u015b\u0107 [" + aValue.toString() + "] jest poza pola zakresem od "
                + MIN_10_4.toStringFormatted("0.00")
                + " do " + MAX_10_4.toStringFormatted("0.00");

        if (aLog != null) {
            aLog.logEvent(Level.SEVERE, tmpInfo);
        }
        else {
            System.err.println(tmpInfo);
        }

        // For example, -1000000 exceeds the lower bound and is replaced by -999999.9999.
        return (aValue.toBigInteger().signum() < 0 ? MIN_10_4 : MAX_10_4).asBigDecimal();
    }
}
