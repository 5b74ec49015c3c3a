package pl.com.galnolix.serialport;

/**
 * Znaki sterujące ASCII używane w protokołach urządzeń szeregowych.
 */
public class CommunicationConstants {

    private static final String[] CONTROL_NAMES = {
        "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL",
        "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI",
        "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB",
        "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US"
    };

    /**
     * Opis odebranego bajtu do logów: a control byte gives its name in angle brackets (6 gives
     * "&lt;ACK&gt;", 127 gives "&lt;DEL&gt;"), a printable one the character itself, any other its
     * hex code, e.g. "&lt;0xA5&gt;".
     */
    public static String toString(byte aByte) {
        int locValue = aByte & 0xFF;
        if (locValue < CONTROL_NAMES.length) {
            return "<" + CONTROL_NAMES[locValue] + ">";
        }
        if (locValue == 0x7F) {
            return "<DEL>";
        }
        if (locValue < 0x7F) {
            return String.valueOf((char) locValue);
        }
        return String.format("<0x%02X>", locValue);
    }
}
