package pl.com.galnolix.coupons.pcl;

import pl.com.galnolix.i18n.TJBundleMsgBase;

/**
 * Klasa wspomagająca dostęp to komunikatów systemu i-POS
 *
 */
public class Messages extends TJBundleMsgBase {

    private static Messages locMsg;

    private Messages() {
        super();
    }

    /**
     * Pobierz obiekt <code>Messages</code>.
     *
     * @return obiekt <code>Messages</code>
     */
    public static Messages getInstance() {
        // The single instance is created lazily on first use.
        if (locMsg == null) {
            locMsg = new Messages();
        }
        // createBundle() runs on every call, not only when the instance is first created.
        locMsg.createBundle();
        return locMsg;
    }

    @Override
    public String getBundleNameJar() {
	return "pl.com.galnolix.coupons.pcl.messages"; //$NON-NLS-1$
    }

}
