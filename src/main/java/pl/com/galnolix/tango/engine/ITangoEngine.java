/*
 * Contract for engines whose communication can be switched on and off.
 */
package pl.com.galnolix.tango.engine;

public interface ITangoEngine {

    public enum TANGO_TYPE {
	SERIAL_PORT,
	FTP_MANAGER,
	UNKNOWN
    }

    public void enableCommunication();

    public void disableCommunication();
}
