/*
 * Supplies localized text: getInstance reloads the shared bundle when the default locale's
 * language changes, trying the file-style name before the package-style one, and getString reads
 * keys from that bundle.
 */
package pl.com.galnolix.stela.tools;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Messages {

    private final static String BUNDLE_NAME_FILE = "pl_com_galnolix_stela_tools_messages";
    private final static String BUNDLE_NAME_JAR = "pl.com.galnolix.stela.tools.messages";
    private static ResourceBundle RESOURCE_BUNDLE = null;
    private static Locale locLastLocale;
    private static Messages locMsg;

    private Messages() {
    }

    static Messages getInstance() {
        Locale loc = Locale.getDefault();
        // The null check comes first, so locLastLocale is never read before a bundle has been
        // loaded; a change of country alone keeps the old bundle.
        if ((Messages.RESOURCE_BUNDLE == null) || (!loc.getLanguage().equalsIgnoreCase(Messages.locLastLocale.getLanguage()))) {
            Messages.locLastLocale = loc;
            try {
                Messages.RESOURCE_BUNDLE = ResourceBundle.getBundle(Messages.BUNDLE_NAME_FILE, Messages.locLastLocale);
            } catch (Throwable ex) {
                try {
                    Messages.RESOURCE_BUNDLE = ResourceBundle.getBundle(Messages.BUNDLE_NAME_JAR, Messages.locLastLocale);
                } catch (Throwable ex2) {
                }
            }
        }
        if (Messages.locMsg == null) {
            Messages.locMsg = new Messages();
        }
        return Messages.locMsg;
    }

    /**
     * With no bundle or a missing key, the key comes back wrapped in exclamation marks, e.g. "abc"
     * gives "!abc!".
     */
    public String getString(String key) {
        try {
            if (RESOURCE_BUNDLE != null) {
                return RESOURCE_BUNDLE.getString(key);
            } else {
                return '!' + key + '!';
            }
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

}
