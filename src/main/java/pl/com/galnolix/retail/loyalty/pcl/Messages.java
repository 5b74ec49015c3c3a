/*
 * Gives the shared message bundle for the package's texts.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import pl.com.galnolix.i18n.TJBundleMsgBase;

public class Messages extends TJBundleMsgBase {

    private static Messages locMsg;

    private Messages() {
    }

    /**
     * Creates the single instance on first use, but createBundle runs on every call.
     */
    public static Messages getInstance() {
        if (locMsg == null) {
            locMsg = new Messages();
        }
        locMsg.createBundle();
        return locMsg;
    }

    @Override
    public String getBundleNameJar() {
     return "pl.com.galnolix.retail.loyalty.pcl.messages";
    }

}
