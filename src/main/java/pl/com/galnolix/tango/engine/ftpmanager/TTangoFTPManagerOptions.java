/*
 * Plain mutable settings for the FTP manager: server address, port, login, remote directory, the
 * daily schedule window and the interval in minutes that the engine waits between operations.
 */
package pl.com.galnolix.tango.engine.ftpmanager;

import java.util.BitSet;

public class TTangoFTPManagerOptions {
    public String cfgConfigAddress;
    public int cfgConfigPort;
    public String cfgConfigDirectory;
    public String cfgConfigLogin;
    public String cfgConfigPassword;
    public BitSet cfgScheduleExport;
    public BitSet cftScheduleReport;
    public boolean cfgOptionsUseRECREQ;
    public String cfgScheduleStart;
    public String cfgScheduleStop;
    public int cfgScheduleInterval;
    public boolean cfgOptionsChangeTaskFileName;
}
