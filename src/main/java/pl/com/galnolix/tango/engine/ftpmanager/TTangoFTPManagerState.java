/*
 * Mutable record that the FTP engine hands to its protocol: mode, task names and last operation
 * time.
 */
package pl.com.galnolix.tango.engine.ftpmanager;

public class TTangoFTPManagerState {

    enum TANGO_COMM_MODE {
        MODE_OFF,
        MODE_LISTENING,
        MODE_WORKING
    }
    TANGO_COMM_MODE Mode;
    
    String TaskFile;
    String ActualTask;
    long LastOperationTime;

}
