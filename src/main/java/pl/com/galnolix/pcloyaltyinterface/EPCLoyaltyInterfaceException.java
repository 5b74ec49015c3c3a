/*
 * Checked exception for the loyalty interface. It either wraps an underlying cause or carries a
 * web-service error object, and that object stays null with the cause-based constructor.
 */
package pl.com.galnolix.pcloyaltyinterface;

public class EPCLoyaltyInterfaceException extends Exception {

    private static final long serialVersionUID = 1L;
    private EPCLoyaltyWSError wsError = null;

    public EPCLoyaltyInterfaceException(String message, Throwable cause) {
        super(message, cause);
    }

    public EPCLoyaltyInterfaceException(EPCLoyaltyWSError wsError, String message) {
        super(message);
        this.wsError = wsError;
    }

    public EPCLoyaltyWSError getWsError() {
        return wsError;
    }
} // EPCLoyaltyInterfaceException
