package pl.com.galnolix.common.text;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Parses a decimal integer; null or text that is not a number gives the default.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
