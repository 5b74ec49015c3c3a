/*
 * Backs up a fixed list of app files to a remote FTPS server or to a folder on external storage,
 * and restores them from either place. Each public entry point shows a spinner that the user
 * cannot cancel, then starts a worker thread running one inner Runnable. That Runnable asks the
 * user questions, calls the private helpers that connect and move files, and reports through
 * alertUI, eventJournal and the finish listener. Most state is static and shared, so
 * loadBackupData and initialize must run before any operation. Restores write files under ".tmp"
 * names, and loadBackupData later renames those over the live files.
 */
package pl.com.galnolix.android.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.text.InputType;
import android.widget.EditText;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocketFactory;

import pl.com.galnolix.android.application.IAlertUI;
import pl.com.galnolix.android.application.IAlertUI.AnswerType;
import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.application.TProgressDialog;
import pl.com.galnolix.android.progress.TUiBlockingProgressListener;
import pl.com.galnolix.android.serialization.TAppSerialization;
import pl.com.galnolix.android.tools.IFinishListener;
import pl.com.galnolix.android.tools.TAndroTools;
import pl.com.galnolix.encfile.EEncCryptException;
import pl.com.galnolix.encfile.TEncFileFactory;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * Implements IAppBackup. Instances share the static fields below, so a second instance sees and
 * replaces the same activity, UI, journal, FTP client and file list.
 */
public class TAppBackupGalnolix implements IAppBackup {

    private static final boolean ALLOW_RECOVERY_FROM_OTHER_LICENCES = false;
    /**
     * Key that decode() passes to TEncFileFactory.decryptPasswd to turn each encoded constant
     * below into its plain value.
     */
    private static final String  ENCRYPT_PASSWD = "Brak połączenia z serwerem PC-Market";

    /**
     * Static and shared with the inner Runnables. Each public operation replaces the activity
     * before it starts its worker thread.
     */
    private static Activity    activity;
    private static IAlertUI    alertUI;
    private static IEventJournal eventJournal;

    /**
     * A new client is created at the start of every remote operation. logToServer writes through
     * whichever client is current, so it only works while a connection is open and sitting in the
     * target directory.
     */
    private static FTPClient          client;

    /**
     * Set by loadBackupData. Each entry's fileType decides how it is handled. ftLog files are
     * zipped together, other files are uploaded or copied one by one, and only ftDatabase and
     * ftConfig files are restored.
     */
    private static TAppBackupFileInfo[]  filesList;
    private static String              appDir;

    private static String appName;
    private static String deviceID;
    private static String serialKey;
    private static String uniquePrinterId;
    /**
     * Millisecond timestamps held as doubles and used to log durations in seconds; archiveLogFiles
     * also writes stop.
     */
    private        double start;
    private        double stop;

    /**
     * Path of the log zip file that archiveLogFiles builds, set in loadBackupData as appDir +
     * "/files/archiveLog.zip".
     */
    private static String          appLogArchiveDir;

    /**
     * Each encoded constant is decoded when the instance is built; if decryption fails, decode
     * yields an empty string. fileBks names an asset that is opened as the keystore stream, and
     * passBks is passed with it to createSocketFactory.
     */
    final String fileBks =
            decode("195062046208095226066235200060180001211107012247241117008171085086133192194125112186071021049245107023234186022048192249210131136083132028076005");
    final String passBks =
            decode("167006242163032183005102094103130003247073230246143176064100217155183023192096229023074181181051038012085015120187228082011077187178154071057104");
    /**
     * Credentials passed to client.login after either endpoint connects.
     */
    final String ftpUser =
            decode("014020145075085049216141193237237241087050073004011184243155110231141096125210251186041137211188182193020228075102221115179173056254086088039151");
    final String ftpPass =
            decode("049099074151196018022194212085234032145023048222016201055110157082187158217233191049214128236119097156023160226214095030191142120019232155238228");
    /**
     * Primary endpoint, using FTPS on port 990.
     */
    final int ftpSecurity = FTPClient.SECURITY_FTPS;
    final String ftpHost=
            decode("103139071142121142145184234049143068156210017111048172133046204042052113042242072193193213127215094249150157165121244204118060235103008252160245");
    final int    ftpPort    = 990;
    /**
     * Second endpoint on port 991, tried only when setting up or connecting to the primary
     * endpoint throws.
     */
    final int ftpSecurityLocal = FTPClient.SECURITY_FTPS;
    final String ftpHostLocal=
            decode("225160172214128094035109255085220078111232045084206233227243123150083042084172026045034252239209022006038032029192018218035027212181222183060071");
    final int    ftpPortLocal    = 991;

    /**
     * Becomes true in loadBackupData once at least one staged ".tmp" file has been renamed over
     * its live file.
     */
    private boolean backupRestoredThisSession = false;
    /**
     * Reset at the start of the private backupApp and set true only after every step has finished;
     * TRunnableBackup reads it to choose between onSuccess and onDefeat.
     */
    private boolean backupSucceeded = false;

    /**
     * Stores the alert UI in the static field, so every instance uses the UI given last, whether
     * set here or by updateAlertUI.
     */
    public TAppBackupGalnolix(final IEventJournal eventJournalNadrzedny, final IAlertUI alertUI) {
        super();

        setEventJournal(eventJournalNadrzedny);

        this.alertUI = alertUI;
    }

    @Override
    public void updateAlertUI(final IAlertUI _alertUI) {
        alertUI = _alertUI;
    }

    @Override
    public void setEventJournal(final IEventJournal eventJournalNadrzedny) {
        eventJournal = EventJournalFactory.createTypeDependentEventJournal("BKP", eventJournalNadrzedny);
    }

    @Override
    public void loadBackupData(final String _appDir, final TAppBackupFileInfo[] _filesList) {

        filesList = _filesList;

        appDir = _appDir;
        appLogArchiveDir = appDir + "/files/archiveLog.zip";

        for (final TAppBackupFileInfo fileInfo : filesList) {
            final File oFile = new File(appDir + "/" + fileInfo.fileName);
            final File oTmpFile = new File(appDir + "/" + createTmpName(fileInfo.fileName));
            // Only files that have a staged temp copy are touched, so a normal start with no temp
            // files changes nothing.
            if (oTmpFile.exists()) {
                try {
                    if (oFile.exists()) {
                        oFile.delete();
                    }
                    if (!oTmpFile.renameTo(oFile)) {
                        eventJournal.logEvent(Level.SEVERE, "Błąd przeładowania pliku: " + oTmpFile.getPath());
                        continue;
                    }
                    eventJournal.logEvent(Level.WARNING, "Przeładowanie pliku: " + oTmpFile.getPath());
                    backupRestoredThisSession = true;
                } catch (final Exception e) {
                }
            }
        }
    }

    @Override
    public void initialize(final Activity _activity, final String _appName, final String _serialKey) {
        activity  = _activity;
        appName   = _appName;
        deviceID  = TAppSerialization.getDeviceID(_activity);
        serialKey = _serialKey;
    }

    @Override
    public void setSerialKey(final String serial) {
        serialKey = serial;
    }

    @Override
    public void setUniquePrinterId(final String _uniquePrinterId) {
        uniquePrinterId = _uniquePrinterId;
    }

    @Override
    public void backupApp(final Activity _activity, final IBeforeBackupListener beforeBackupListener, final IFinishListener finishListener) {

        activity = _activity;

        final TProgressDialog pd = new TProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(TProgressDialog.STYLE_SPINNER);
        pd.show();
        // TUiBlockingProgressListener wraps the dialog; the Runnable calls release on it when it
        // finishes.
        final ProgressListener progressListener = new TUiBlockingProgressListener(pd, activity);

        final Thread work = new Thread(new TRunnableBackup(activity, progressListener, beforeBackupListener, finishListener));
        work.start();
    }

    @Override
    public void recoveryApp(final Activity _activity) {

        recoveryApp(_activity, null, null, true, null);
    }

    @Override
    public void recoveryApp(final Activity _activity, final String devId, final String folderName, final boolean backupData, final IFinishListener finishListener) {

        activity = _activity;

        final TProgressDialog pd = new TProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(TProgressDialog.STYLE_SPINNER);
        pd.show();
        final ProgressListener progressListener = new TUiBlockingProgressListener(pd, activity);

        final Thread work = new Thread(new TRunnableRecovery(activity, progressListener, devId, folderName, finishListener));
        work.start();
    }

    @Override
    public void archiveToSDCard(final File externalStorage, final Activity _activity, final IBeforeBackupListener beforeBackupListener, final IFinishListener finishListener) {

        activity = _activity;

        final TProgressDialog pd = new TProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(TProgressDialog.STYLE_SPINNER);
        pd.show();
        final ProgressListener progressListener = new TUiBlockingProgressListener(pd, activity);

        final Thread work = new Thread(new TRunnableArchiveToSDCard(externalStorage, activity, progressListener, beforeBackupListener, finishListener));
        work.start();
    }

    @Override
    public void restoreFromSDCard(final File externalStorage, final Activity _activity, final boolean restoreLogs, final IFinishListener finishListener) {

        activity = _activity;

        final TProgressDialog pd = new TProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(TProgressDialog.STYLE_SPINNER);
        pd.show();
        final ProgressListener progressListener = new TUiBlockingProgressListener(pd, activity);

        final Thread work = new Thread(new TRunnableRestoreFromSDCard(externalStorage, activity, progressListener, finishListener));
        work.start();
    }

    @Override
    public boolean isBackupRestoredThisSession() {
        return backupRestoredThisSession;
    }

    /**
     * Backup processing
     */
    private void backupApp(final ProgressListener progressListener, final boolean archiveLogFiles) {
        // Reset first so that a success from an earlier run is never reported for this one.
        backupSucceeded = false;


        // With no network, the user sees an error and backupSucceeded stays false.
        if (TAndroTools.isNetworkAvailable(activity)) {

            start = System.currentTimeMillis();
            eventJournal.logEvent(Level.INFO, "Rozpoczęcie archiwizacji danych");
            final SSLSocketFactory socketFactory;

            try {

                client = new FTPClient();

                System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");

                // The asset named by the decoded fileBks is opened as a stream and passed, with
                // passBks, to build the TLS socket factory that the FTPS connection uses.
                final InputStream fileBks = activity.getResources().getAssets().open(this.fileBks);
                socketFactory =
                        TAndroTools.createSocketFactory(fileBks, passBks);

                client.setSSLSocketFactory(socketFactory);
                // Passive mode makes the client open the data connections itself.
                client.setPassive(true);
                // Any exception from the primary endpoint switches to the second one. If that
                // connect also throws, control goes to the outer catch blocks.
                try {
                    progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_connServer));
                    client.setSecurity(ftpSecurity);
                    client.connect(ftpHost, ftpPort);
                } catch (final Exception ex) {
                    progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_connServerBackup));
                    client.setSecurity(ftpSecurityLocal);
                    client.connect(ftpHostLocal, ftpPortLocal);
                }
                client.login(ftpUser, ftpPass);
                progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressBackup));
                // A registered install uses serial/appName/deviceId, for example "ABC123/App/D1".
                // An unregistered one uses appName/deviceId. Missing levels are created.
                if (isSerialNo()) {
                    changeDirRegistered(client);
                } else {
                    changeDirUnregistered(client);
                }
                // Written before the listing, so backup.log may be created here and then appear in
                // existingFiles.
                logToServer("Próba wykonania archiwizacji danych");

                // Snapshot of the names in the device directory; isFileExist checks against it, so
                // it goes stale after later renames.
                String[] existingFiles = client.listNames();

                //Przewracamy pliki tmp - domyślnie pliki powinny zostać usunięte jak przerwiemy backup w trakcie jego wykonywania
                for (final TAppBackupFileInfo fileInfo : filesList) {
                    if (fileInfo.fileType != TAppBackupFileInfo.EFileType.ftLog) {
                        final File oFile = new File(appDir + "/" + fileInfo.fileName);
                        if (isFileExist(createTmpName(oFile.getName()), existingFiles)) {
                            if (isFileExist(oFile.getName(), existingFiles)) {
                                client.deleteFile(oFile.getName());
                            }
                            client.rename(createTmpName(oFile.getName()), oFile.getName());
                            eventJournal.logEvent(Level.INFO, "Przywrócenie danych z pliku tmp: " + oFile.getName());
                        }
                    }
                }

                //Zmieniamy nazwy wszystkich plików które związane są z bazą danych i konfigurację aby podczas ich archiwizacji zachowały się poprzednie kopie
                for (final TAppBackupFileInfo fileInfo : filesList) {
                    if (fileInfo.fileType != TAppBackupFileInfo.EFileType.ftLog) {
                        final File packFile = new File(appDir + "/" + fileInfo.fileName);
                        try {
                            // Remote names use only the bare file name, because the device
                            // directory holds all files flat.
                            client.rename(packFile.getName(), createTmpName(packFile.getName()));
                            eventJournal.logEvent(Level.INFO, "Utworzenie pliku tmp: " + createTmpName(packFile.getName()));
                        } catch (final Exception e) {
                        }
                    }
                }

                //Pliki zwiazane z bazą danych
                for (final TAppBackupFileInfo fileInfo : filesList) {
                    if (fileInfo.fileType != TAppBackupFileInfo.EFileType.ftLog) {
                        final File oFile = new File(appDir + "/" + fileInfo.fileName);
                        if (oFile.exists()) {
                            progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileBackup) + "\n[" + fileInfo.fileName + "]");
                            eventJournal.logEvent(Level.INFO, "Archwizacja pliku: " + fileInfo.fileName);
                            client.upload(oFile);
                            logToServer("Zarchiwizowano plik: " + oFile.getName());
                        }
                    }
                }

                // TRunnableBackup always passes true here. logcat output is written first, so it
                // can be zipped if it appears in the list as an ftLog file.
                if (archiveLogFiles) {
                    //archiwizacja plików systemowych
                    exportLogCat();
                    archiveLogFiles(progressListener);
                    final File oFile = new File(appLogArchiveDir);
                    if (oFile.exists()) {
                        progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileBackup) + "\n[" + oFile.getName() + "]");
                        eventJournal.logEvent(Level.INFO, "Archwizacja pliku: " + oFile.getName());
                        client.upload(oFile);
                        logToServer("Zarchiwizowano plik: " + oFile.getName());
                    }
                    // The local zip is deleted after the upload attempt, so it does not build up
                    // between runs.
                    oFile.delete();
                }

                progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_cleningTempData));

                // The list is fetched again, because the renaming loop created temp files after
                // the first listing.
                existingFiles = client.listNames();
                //Czyszczenie - Usówanie plików tmp wymienionych powyżej
                for (final TAppBackupFileInfo fileInfo : filesList) {
                    if (fileInfo.fileType != TAppBackupFileInfo.EFileType.ftLog) {
                        final File oFile = new File(appDir + "/" + fileInfo.fileName);
                        if (isFileExist(createTmpName(oFile.getName()), existingFiles)) {
                            client.deleteFile(createTmpName(oFile.getName()));
                            eventJournal.logEvent(Level.INFO, "Usunięcie pliku tmp: " + createTmpName(oFile.getName()));
                        }
                    }
                }

                logToServer("Archiwizacja danych zakończona poprawnie");

                // Example: start 1000 and stop 13500 give a logged time of 12.5 seconds.
                stop = (System.currentTimeMillis());
                eventJournal.logEvent(Level.INFO, "Czas wykonania archiwizacji danych: " + (stop - start) / 1000.0 + " sekund");

                backupSucceeded = true;
                alertUI.showInfoMessage(activity, R.string.app_backup_backupComplete);
            } catch (final it.sauronsoftware.ftp4j.FTPException exFTP) {
                eventJournal.logEvent(Level.SEVERE, exFTP.getMessage(), exFTP);
                alertUI.showErrorMessage(activity, R.string.app_backup_errorConn);
            } catch (final Exception e) {
                eventJournal.logEvent(Level.SEVERE, e.getMessage(), e);
                alertUI.showErrorMessage(activity, R.string.app_backup_errorBackup, e);
            } catch (final Throwable trow) {
                eventJournal.logEvent(Level.SEVERE, trow.getMessage(), trow);
                alertUI.showErrorMessage(activity, R.string.app_backup_errorBackup1Trow, trow);
            } finally {
                // disconnect(true) sends QUIT to the server. A failure while closing gets its own
                // message and does not change backupSucceeded.
                try {
                    if (client.isConnected()) {
                        client.disconnect(true);
                    }
                } catch (final Throwable t) {
                    alertUI.showErrorMessage(activity, R.string.app_backup_errorBackup2Trow, t);
                }
            }

        } else {
            alertUI.showErrorMessage(activity, R.string.app_backup_errorNoConn);
        }

    }

    /**
     * Goes down serial, then appName, then device id. Each level is entered, or created and
     * entered when changeDirectory fails with FTPException. If creating a level fails, the
     * exception goes to the caller.
     */
    private void changeDirRegistered(final FTPClient client) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        try {
            client.changeDirectory(serialKey);
        } catch (final FTPException ex) {
            client.createDirectory(serialKey);
            client.changeDirectory(serialKey);
        }

        try {
            client.changeDirectory(appName);
        } catch (final FTPException ex) {
            client.createDirectory(appName);
            client.changeDirectory(appName);
        }

        final String devId = getDeviceId();

        try {
            client.changeDirectory(devId);
        } catch (final FTPException ex) {
            client.createDirectory(devId);
            client.changeDirectory(devId);
        }
    }

    /**
     * Same as changeDirRegistered, but with no serial level, so every unregistered install of an
     * app shares one appName directory split by device id.
     */
    private void changeDirUnregistered(final FTPClient client) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        try {
            client.changeDirectory(appName);
        } catch (final FTPException ex) {
            client.createDirectory(appName);
            client.changeDirectory(appName);
        }

        final String devId = getDeviceId();

        try {
            client.changeDirectory(devId);
        } catch (final FTPException ex) {
            client.createDirectory(devId);
            client.changeDirectory(devId);
        }
    }

    /**
     * On K17 devices, a non-empty uniquePrinterId replaces deviceID. For example, "" or null still
     * gives deviceID. On all other devices, deviceID is always used.
     */
    private String getDeviceId() {
        return TApp.getInstance().isK17() ? (uniquePrinterId != null && !uniquePrinterId.isEmpty() ? uniquePrinterId : deviceID) : deviceID;
    }

    /**
     * Przywracanie danych
     *
     * @param serialOld - numer licencji z której przywracamy dane
     * @param deviceOld - id urządzenia z którego przywracamy dane
     */
    private boolean recoveryApp(final ProgressListener progressListener, final String serialOld, final String deviceOld) {

        boolean result = false;

        if (TAndroTools.isNetworkAvailable(activity)) {

            start = System.currentTimeMillis();
            eventJournal.logEvent(Level.INFO, "Rozpoczęcie przywracania danych");
            final SSLSocketFactory socketFactory;

            try {

                client = new FTPClient();

                System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");

                final InputStream fileBks = activity.getResources().getAssets().open(this.fileBks);
                socketFactory =
                        TAndroTools.createSocketFactory(fileBks, passBks);

                client.setSSLSocketFactory(socketFactory);
                client.setPassive(true);
                try {
                    progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_connServer));
                    client.setSecurity(ftpSecurity);
                    client.connect(ftpHost, ftpPort);
                } catch (final Exception ex) {
                    progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_connServerBackup));
                    client.setSecurity(ftpSecurityLocal);
                    client.connect(ftpHostLocal, ftpPortLocal);
                }
                client.login(ftpUser, ftpPass);

                progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressRecovery));

                // A missing directory level becomes a plain Exception carrying the "no backup
                // data" text, which the general catch shows to the user.
                if (serialOld != null) {
                    try {
                        client.changeDirectory(serialOld);
                    } catch (final FTPException ex) {
                        throw new Exception(activity.getString(R.string.app_backup_noBackupData));
                    }
                }

                try {
                    client.changeDirectory(appName);
                } catch (final FTPException ex) {
                    throw new Exception(activity.getString(R.string.app_backup_noBackupData));
                }

                try {
                    client.changeDirectory(deviceOld);
                } catch (final FTPException ex) {
                    throw new Exception(activity.getString(R.string.app_backup_noBackupData));
                }

                logToServer("Próba wykonania przywracania danych (" + (serialOld == null ? "niezarejestrowany" : serialOld + " - " + deviceOld) + ")");

                final String[] existingFiles = client.listNames();

                // Every required file is checked before anything is downloaded, so a backup with
                // files missing stages nothing.
                for (final TAppBackupFileInfo fileInfo : filesList) {
                    if (fileInfo.fileType == TAppBackupFileInfo.EFileType.ftDatabase || fileInfo.fileType == TAppBackupFileInfo.EFileType.ftConfig) {
                        final File oFile = new File(appDir + "/" + fileInfo.fileName);
                        if (!isFileExist(oFile.getName(), existingFiles)) {
                            throw new Exception(activity.getString(R.string.app_backup_fileNotExists) + oFile.getName());
                        }
                    }
                }

                //Pliki związane z bazą danych
                for (final TAppBackupFileInfo fileInfo : filesList) {
                    if (fileInfo.fileType == TAppBackupFileInfo.EFileType.ftDatabase || fileInfo.fileType == TAppBackupFileInfo.EFileType.ftConfig) {
                        progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileRestore) + "\n[" + fileInfo.fileName + "]");
                        eventJournal.logEvent(Level.INFO, "Ściągnięcie pliku: " + fileInfo.fileName);
                        final File oFile = new File(appDir + "/" + fileInfo.fileName);
                        final File oTmpFile = new File(appDir + "/" + createTmpName(fileInfo.fileName));
                        client.download(oFile.getName(), oTmpFile);
                        logToServer("Przywrócono plik: " + oFile.getName());
                    }
                }

                // Clears the stage text before the completion message.
                progressListener.setOperationStageDescription("");

                logToServer("Przywracanie danych zakończone poprawnie");

                stop = (System.currentTimeMillis());
                eventJournal.logEvent(Level.INFO, "Czas wykonania przywracania danych: " + (stop - start) / 1000.0 + " sekund");

                alertUI.showInfoMessage(activity, activity.getString(R.string.alertUi_info), activity.getString(R.string.app_backup_recoveryComplete));
                // Set only after the info message, so any exception before this point leaves the
                // result false.
                result = true;
            } catch (final it.sauronsoftware.ftp4j.FTPException exFTP) {
                eventJournal.logEvent(Level.SEVERE, exFTP.getMessage(), exFTP);
                alertUI.showErrorMessage(activity, R.string.app_backup_errorConn);
            } catch (final Exception e) {
                eventJournal.logEvent(Level.SEVERE, e.getMessage(), e);
                alertUI.showErrorMessage(activity, R.string.app_backup_errorRecovery, e);
            } catch (final Throwable trow) {
                eventJournal.logEvent(Level.SEVERE, trow.getMessage(), trow);
                alertUI.showErrorMessage(activity, R.string.app_backup_errorRecovery1Trow, trow);
            } finally {
                try {
                    if (client.isConnected()) {
                        client.disconnect(true);
                    }
                } catch (final Throwable t) {
                    alertUI.showErrorMessage(activity, R.string.app_backup_errorRecovery2Trow, t);
                }
            }

        } else {
            alertUI.showErrorMessage(activity, R.string.app_backup_errorNoConnRecovery);
        }

        return result;
    }

    /**
     * Archiwizacja plików do backup'u
     */
    private void archiveLogFiles(final ProgressListener progressListener) {

        final double logStart = System.currentTimeMillis();
        eventJournal.logEvent(Level.INFO, "Rozpoczęcie archiwizacji danych logu");

        try {

            final int BUFFER = 2048;
            final FileOutputStream dest = new FileOutputStream(appLogArchiveDir);
            final ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(dest));

            // One 2048-byte buffer is reused for every file; each read copies at most that many
            // bytes into the current entry.
            byte[] data = new byte[BUFFER];

            //Pliki systemowe
            for (final TAppBackupFileInfo fileInfo : filesList) {
                if (fileInfo.fileType == TAppBackupFileInfo.EFileType.ftLog) {
                    final File oFile = new File(appDir + "/" + fileInfo.fileName);
                    if (oFile.exists()) {
                        progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileBackup) + "\n[" + oFile.getName() + "]");
                        final FileInputStream fis = new FileInputStream(oFile.getAbsolutePath());
                        final BufferedInputStream input = new BufferedInputStream(fis, BUFFER);
                        final ZipEntry entry = new ZipEntry(oFile.getName());
                        zip.putNextEntry(entry);
                        int count;
                        while( (count = input.read(data, 0, BUFFER))!=-1 ) {
                            zip.write(data, 0, count);
                        }
                        input.close();
                    }
                }
            }

            // Closing writes the zip's central directory; without it the archive cannot be read.
            zip.close();

            // Writes the shared stop field, but the duration is measured from the local logStart,
            // not from the backup's start.
            stop = (System.currentTimeMillis());
            eventJournal.logEvent(Level.INFO, "Czas wykonania archiwizacji danych logu: " + (stop - logStart) / 1000.0 + " sekund");

        } catch (final Exception e) {
            eventJournal.logEvent(Level.SEVERE, e.getMessage());
            alertUI.showErrorMessage(activity, R.string.app_backup_errorArchivingFiles, e);
        }
    }

    /**
     * Returns the entries under serial/appName, which are the device folders created by
     * changeDirRegistered. Names starting with "." are dropped, for example "." and "..". Returns
     * null when there is no network or any step fails, and an empty array when there are no device
     * folders.
     */
    private String[] getDevicesList(final ProgressListener progressListener, final String serial) {

        if (TAndroTools.isNetworkAvailable(activity)) {

            final SSLSocketFactory socketFactory;

            String[] result = null;
            try {

                client = new FTPClient();

                System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");

                final InputStream fileBks = activity.getResources().getAssets().open(this.fileBks);
                socketFactory =
                        TAndroTools.createSocketFactory(fileBks, passBks);

                client.setSSLSocketFactory(socketFactory);
                client.setPassive(true);
                try {
                    progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_connServer));
                    client.setSecurity(ftpSecurity);
                    client.connect(ftpHost, ftpPort);
                } catch (final Exception e) {
                    progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_connServerBackup));
                    client.setSecurity(ftpSecurityLocal);
                    client.connect(ftpHostLocal, ftpPortLocal);
                }
                client.login(ftpUser, ftpPass);
                progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressDeviceList));
                try {
                    client.changeDirectory(serial);
                } catch (final FTPException ex) {
                    throw new Exception(activity.getString(R.string.app_backup_noBackupData));
                }
                try {
                    client.changeDirectory(appName);
                } catch (final FTPException ex) {
                    throw new Exception(activity.getString(R.string.app_backup_noBackupData));
                }

                final String[] existingFiles = client.listNames();

                final List<String> list = new ArrayList<String>();
                for (final String fileName : existingFiles) {
                    if (!fileName.startsWith(".")) {
                        list.add(fileName);
                    }
                }
                result = list.toArray(new String[list.size()]);
            } catch (final it.sauronsoftware.ftp4j.FTPException exFTP) {
                eventJournal.logEvent(Level.SEVERE, exFTP.getMessage(), exFTP);
                alertUI.showErrorMessage(activity, R.string.app_backup_errorConn);
            } catch (final Exception e) {
                eventJournal.logEvent(Level.SEVERE, e.getMessage(), e);
                alertUI.showErrorMessage(activity, R.string.app_backup_errorDeviceList, e);
            } catch (final Throwable trow) {
                eventJournal.logEvent(Level.SEVERE, trow.getMessage(), trow);
                alertUI.showErrorMessage(activity, R.string.app_backup_errorDeviceList1Trow, trow);
            } finally {
                try {
                    if (client.isConnected()) {
                        client.disconnect(true);
                    }
                } catch (final Throwable t) {
                    alertUI.showErrorMessage(activity, R.string.app_backup_errorDeviceList2Trow, t);
                }
            }
            return result;

        } else {
            alertUI.showErrorMessage(activity, R.string.app_backup_errorNoConnDeviceList);
        }

        return null;
    }

    /**
     * Linear, exact and case-sensitive match against a name list from listNames; an empty list
     * gives false.
     */
    private boolean isFileExist(final String fileName, final String[] files) {
        boolean result = false;

        for (final String file : files) {
            if (file.equals(fileName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Removes the last extension and adds ".tmp". For example, "main.db" becomes "main.tmp" and
     * "config" becomes "config.tmp". Because [^.] also matches "/", "dir.v1/data" becomes
     * "dir.tmp", and ".hidden" becomes ".tmp".
     */
    private String createTmpName(final String fileName) {
        final String result = fileName.replaceFirst("[.][^.]+$", "") + ".tmp";

        return result;
    }

    /**
     * Appends one line to backup.log in the current remote directory. If fileSize throws because
     * the file is missing, an empty local file of that name is created, uploaded and deleted.
     * Every failure is only logged, so logging never stops a backup or a restore.
     */
    private void logToServer(final String message) {
        try {

            try {
                client.fileSize("backup.log");
            } catch (final Exception e) {
                final File oFile = new File(appDir + "/backup.log");
                oFile.createNewFile();
                client.upload(oFile);
                oFile.delete();
            }
            final String log = logLine(message);
            // The line is sent as UTF-8 bytes and appended with no restart offset and no transfer
            // listener.
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(log.getBytes("UTF-8"));
            client.append("backup.log", inputStream, 0, null);

        } catch (final Exception e) {
            eventJournal.logEvent(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Registered means non-null, at least three characters long, and not "DEMO". For example, "AB"
     * gives false.
     */
    private boolean isSerialNo() {
        return !((serialKey == null) || (serialKey.length() < 3) || (serialKey.equals("DEMO")));
    }

    /**
     * Builds a line from a yyyy-MM-dd HH:mm:ss.SSS timestamp, the fixed text " 0000 AND INFO    ",
     * the app name, a colon and the message, ended with CR LF (characters 13 and 10).
     */
    private String logLine(final String message) {
        final String entryTimestamp = "" + TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss.SSS");
        final String entry = entryTimestamp + " 0000 AND INFO    " + appName + ": " + message;

        return entry + (char)13 + (char)10;
    }

    /**
     * The backup folder is a fixed subpath under externalStorage that ends in the app name;
     * archive and restore both resolve it here.
     */
    private File getSDCardDestDir(final File externalStorage) {
        return new File(externalStorage, "Galnolix/Backup/" + appName);
    }

    /**
     * Deletes the old logcat.log, then runs logcat with -d so it dumps the buffer and exits,
     * writing in threadtime format to that file. waitFor blocks until the dump is complete. Errors
     * are logged only.
     */
    private void exportLogCat() {
        try {
            File oFile = new File(appDir, "files/log/logcat.log");
            oFile.delete();

            String command = "logcat -d -vthreadtime -f" + oFile.getAbsolutePath();
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
        } catch (final Exception ex) {
            eventJournal.logEvent(Level.SEVERE, "Błąd archiwizacji logu systemowego logcat.log", ex);
        }
    }

    /**
     * Must be called from a worker thread. It posts the dialog to the UI thread and checks every
     * 100 ms until the answer is no longer -1. On the UI thread, the waiting loop would block the
     * clicks it is waiting for. Returns the chosen index, or 9999 for cancel or a dialog failure.
     */
    private int showSelectionDialog(final Activity activity, final String title, final String[] items, final boolean upperCase) {

        final TRunnableSelectionDialog selectionDialog = new TRunnableSelectionDialog(activity, title, items, upperCase);
        activity.runOnUiThread(selectionDialog);

        int result = selectionDialog.getAnswer();
        while (result == -1) {
            TTools.sleep(100);
            result = selectionDialog.getAnswer();
        }
        return result;
    }

    /**
     * Uses the same UI-thread handoff and polling as showSelectionDialog, but waits for a non-null
     * String. An empty string means cancel or a dialog failure.
     */
    private String showDialog(final Activity activity, final String title, final String message, final boolean enableCancel) {

        final TRunnableQuestionDialog questionDialog = new TRunnableQuestionDialog(activity, title, message, enableCancel);
        activity.runOnUiThread(questionDialog);

        String result = questionDialog.getAnswer();
        while (result == null) {
            TTools.sleep(100);
            result = questionDialog.getAnswer();
        }
        return result;
    }

    /**
     * Returns the decrypted text, or an empty string when decryption throws.
     */
    private String decode(final String password) {

        String result = "";

        try {
            result = TEncFileFactory.decryptPasswd(password, ENCRYPT_PASSWD);
        } catch (EEncCryptException | RuntimeException e) {
        }

        return result;
    }

    /**
     * Asks for confirmation, lets beforeBackupListener prepare the data, runs the FTP backup, and
     * reports through finishListener. It always releases the progress listener at the end.
     */
    private class TRunnableBackup implements Runnable {

        private final Activity activity;
        private final ProgressListener progressListener;
        private final IBeforeBackupListener beforeBackupListener;
        private final IFinishListener finishListener;

        private TRunnableBackup(final Activity activity, final ProgressListener progressListener, final IBeforeBackupListener beforeBackupListener, final IFinishListener finishListener) {
            this.activity = activity;
            this.progressListener = progressListener;
            this.beforeBackupListener = beforeBackupListener;
            this.finishListener = finishListener;
        }

        @Override
        public void run() {
            try {

                // showQuestion is called from this worker thread and returns the user's answer,
                // which decides between running the backup and cancelling.
                if (alertUI.showQuestion(activity, R.string.app_backup_backup, R.string.app_backup_backupQuestion, false) == AnswerType.YES) {

                    boolean _archiveLogFiles = false;

                    // The answer is fixed at YES, so log files are always archived.
                    final AnswerType logArchive = AnswerType.YES;
                    if (logArchive == AnswerType.YES) {
                        _archiveLogFiles = true;
                    }

                    if (beforeBackupListener != null) {
                        beforeBackupListener.onBeforeBackup(progressListener);
                    }

                    progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_backupProgress));

                    backupApp(progressListener, _archiveLogFiles);

                    // onSuccess is called only when backupSucceeded was set by the private
                    // backupApp; every other path calls onDefeat.
                    if (finishListener != null && backupSucceeded) {
                        progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_backupSaveBackupTime));
                        finishListener.onSuccess(null);
                    } else if (finishListener != null) {
                        finishListener.onDefeat(null);
                    }
                } else {
                    alertUI.showInfoMessage(activity, R.string.app_backup_backupCanceled);

                    if (finishListener != null) {
                        finishListener.onDefeat(null);
                    }
                }

                // An activity that implements OnCancelListener is notified with a null dialog
                // after either branch, and also on failure.
                if (activity instanceof OnCancelListener) {
                    ((OnCancelListener)activity).onCancel(null);
                }
            } catch (final Throwable t) {

                if (activity instanceof OnCancelListener) {
                    ((OnCancelListener)activity).onCancel(null);
                }

                TApp.getAlertUI().showErrorMessage(activity, R.string.app_backup_backupError, t);

                if (finishListener != null) {
                    finishListener.onDefeat(null);
                }
            }
            // Released in its own try block, so a failure while releasing cannot hide the outcome
            // already reported.
            try {
                progressListener.release();
            } catch (final Throwable t) {
            }
        }

    }

    /**
     * Chooses the backup to restore, either from the devId given to the constructor or by asking
     * the user, then runs the private recoveryApp and reports success only.
     */
    private class TRunnableRecovery implements Runnable{

        private final Activity activity;
        private final ProgressListener progressListener;
        private final String devId;
        private final String folderName;
        private final IFinishListener finishListener;

        private TRunnableRecovery(final Activity activity, final ProgressListener progressListener, final String devId, final String folderName, final IFinishListener finishListener) {
            this.activity = activity;
            this.progressListener = progressListener;
            this.devId = devId;
            this.folderName = folderName;
            this.finishListener = finishListener;
        }

        @Override
        public void run() {

            boolean recoveryOk = false;

            try {
                // When a devId is given, a registered install uses serialKey as the first level.
                // Otherwise folderName is used, and a null folderName means the appName/devId
                // layout.
                if (devId != null) {
                    recoveryOk = recoveryApp(progressListener, (isSerialNo()) ? serialKey : folderName, devId);
                } else {

                    final AnswerType answer = alertUI.showQuestion(activity, activity.getString(R.string.app_backup_recovery), activity.getString(R.string.app_backup_recoveryQuestion), false);

                    if (answer == AnswerType.YES) {
                        final String[] source = {
                            activity.getString(R.string.app_backup_currentDevice),
                            activity.getString(R.string.app_backup_otherDevice)
                        };

                        // Index 0 restores this device's own folder and index 1 lists other device
                        // folders. 9999, meaning cancel, goes to the default branch.
                        switch (showSelectionDialog(activity, activity.getString(R.string.app_backup_dataSourceQuestion), source, false)) {
                            case 0: {
                                recoveryOk = recoveryApp(progressListener, (isSerialNo()) ? serialKey : null, getDeviceId());
                                break;
                            }
                            case 1: {
                                //przywracamy dany z innego urządzenia
                                //źródło listy urządzeń: 0 - bieżąca licencja, 1 - kod aktywacyjny
                                final int deviceSource = 0;
                                switch (deviceSource) {
                                    case 0: {
                                        final String[] devices = getDevicesList(progressListener, serialKey);
                                        if (devices != null) {
                                            if (devices.length > 0) {
                                                final int result = showSelectionDialog(activity, activity.getString(R.string.app_backup_deviceQuestion), devices, true);
                                                // A value of -1 cannot come back from
                                                // showSelectionDialog; 9999 means the user
                                                // cancelled.
                                                if ((result != -1) && (result != 9999)) {
                                                    recoveryOk = recoveryApp(progressListener, serialKey, devices[result]);
                                                } else {
                                                    alertUI.showInfoMessage(activity, R.string.app_backup_recoveryCanceled);
                                                }
                                            } else {
                                                alertUI.showInfoMessage(activity, R.string.app_backup_noDevices);
                                            }
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // Asks for a code, maps it to a licence number through the
                                        // serialization service, and lists that licence's devices;
                                        // an empty code means cancel, and a null licence number
                                        // ends the flow without a message.
                                        final String code = showDialog(activity, activity.getString(R.string.app_backup_activationCode), activity.getString(R.string.app_backup_activationCodeQuestion), false);
                                        if (code.length() == 0) {
                                            alertUI.showInfoMessage(activity, R.string.app_backup_NoActivationCode);
                                            break;
                                        }
                                        final String licenceNo = TApp.getInstance().getSerialization().getSerialNo(code);
                                        if (licenceNo != null) {
                                            final String[] devices = getDevicesList(progressListener, licenceNo);
                                            if (devices != null) {
                                                if (devices.length > 0) {
                                                    final int result = showSelectionDialog(activity, activity.getString(R.string.app_backup_deviceQuestion), devices, true);
                                                    if ((result != -1) && (result != 9999)) {
                                                        recoveryOk = recoveryApp(progressListener, licenceNo, devices[result]);
                                                    } else {
                                                        alertUI.showInfoMessage(activity, R.string.app_backup_recoveryCanceled);
                                                    }
                                                } else {
                                                    alertUI.showInfoMessage(activity, R.string.app_backup_noDevices);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    default: {
                                        alertUI.showInfoMessage(activity, R.string.app_backup_recoveryCanceled);
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                alertUI.showInfoMessage(activity, R.string.app_backup_recoveryCanceled);
                                break;
                            }
                        }
                    } else {
                        alertUI.showInfoMessage(activity, R.string.app_backup_recoveryCanceled);
                    }

                    if (activity instanceof OnCancelListener) {
                        ((OnCancelListener)activity).onCancel(null);
                    }
                }
            } catch (final Throwable t) {
                TApp.getAlertUI().showErrorMessage(activity, R.string.app_backup_recoveryError, t);
            }

            // Only a successful recovery triggers onSuccess; a failed or cancelled recovery calls
            // nothing on finishListener.
            try {
                progressListener.release();

                if (finishListener != null && recoveryOk) {
                    finishListener.onSuccess(null);
                }
            } catch (final Throwable t) {
            }
        }

    }

    /**
     * Checks the SD card backup, asks the user to confirm with the backup's date, and copies the
     * ftDatabase and ftConfig files to their temp names in appDir.
     */
    private class TRunnableRestoreFromSDCard implements Runnable {

        private final Activity activity;
        private final ProgressListener progressListener;
        private final File externalStorage;
        private final IFinishListener finishListener;

        private TRunnableRestoreFromSDCard(final File externalStorage, final Activity activity, final ProgressListener progressListener, final IFinishListener finishListener) {
            this.activity = activity;
            this.progressListener = progressListener;
            this.externalStorage = externalStorage;
            this.finishListener = finishListener;
        }

        @Override
        public void run() {
            try {
                final File destDir = getSDCardDestDir(externalStorage);

                File testFile = null;
                // The first ftDatabase entry is the probe file; its presence and date stand for
                // the whole backup.
                for (final TAppBackupFileInfo fileInfo : filesList) {
                    if (fileInfo.fileType == TAppBackupFileInfo.EFileType.ftDatabase) {
                        testFile = new File(destDir, new File(fileInfo.fileName).getName());
                        break;
                    }
                }

                // A file list with no ftDatabase entry cannot be checked, so the restore stops
                // with the general error text.
                if (testFile == null) {
                    throw new Exception(activity.getString(R.string.app_err_UnexpectedError));
                }
                if (!testFile.exists()) {
                    throw new Exception(activity.getString(R.string.app_backup_fileNotExists) + ' ' + testFile.getAbsolutePath());
                }

                // The last-modified time of the probe file is shown in the question, so the user
                // can see how old the backup is.
                IDateTime archiveDateTime = TDateTimeFactory.createDateTime(testFile.lastModified());
                final String tresc = activity.getString(R.string.app_backup_reallyWantToRestoreThis, archiveDateTime.toStringFormatted("yyyy-MM-dd HH:mm:ss"));
                if (TApp.getAlertUI().showQuestion(activity, activity.getString(R.string.app_backup_recovery), tresc, false) == AnswerType.YES) {
                    progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressRestore));

                    //Sprawdzenie wszystkich plików
                    for (final TAppBackupFileInfo fileInfo : filesList) {
                        if (fileInfo.fileType == TAppBackupFileInfo.EFileType.ftDatabase || fileInfo.fileType == TAppBackupFileInfo.EFileType.ftConfig) {
                            final File sourceFile = new File(destDir, new File(fileInfo.fileName).getName());
                            if (!sourceFile.exists()) {
                                throw new Exception(activity.getString(R.string.app_backup_fileNotExists) + ' ' + sourceFile.getName());
                            }
                        }
                    }

                    for (final TAppBackupFileInfo fileInfo : filesList) {
                        if (fileInfo.fileType == TAppBackupFileInfo.EFileType.ftDatabase || fileInfo.fileType == TAppBackupFileInfo.EFileType.ftConfig) {
                            progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileRestore) + "\n[" + new File(fileInfo.fileName).getName() + "]");
                            final File source = new File(destDir, new File(fileInfo.fileName).getName());
                            // The target is the temp name inside appDir, for example
                            // appDir/db/main.tmp; the live file is replaced at the next
                            // loadBackupData.
                            final File target = new File(appDir, createTmpName(fileInfo.fileName));
                            TTools.copyIOFile(source, target);
                        }
                    }


                    progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_restart));

                    alertUI.showInfoMessage(activity, R.string.app_backup_recoveryComplete);

                    if (finishListener != null) {
                        finishListener.onSuccess(null);
                    }
                }
            } catch (final Throwable t) {
                TApp.getAlertUI().showErrorMessage(activity, R.string.app_backup_restoreError, t);
            } finally {
                // Released in finally, so the spinner closes even when the user declines or an
                // error occurs.
                progressListener.release();
            }
        }
    }

    /**
     * Copies the zipped logs and every existing non-log file into the SD card folder by bare file
     * name, overwriting earlier copies; the restore reads back the same names.
     */
    private class TRunnableArchiveToSDCard implements Runnable {

        private final Activity activity;
        private final ProgressListener progressListener;
        private final File externalStorage;
        private final IBeforeBackupListener beforeBackupListener;
        private final IFinishListener finishListener;

        private TRunnableArchiveToSDCard(final File externalStorage, final Activity activity, final ProgressListener progressListener, final IBeforeBackupListener beforeBackupListener, final IFinishListener finishListener) {
            this.activity = activity;
            this.progressListener = progressListener;
            this.externalStorage = externalStorage;
            this.beforeBackupListener = beforeBackupListener;
            this.finishListener = finishListener;
        }

        @Override
        public void run() {
            try {

                // Called first, so the listener can prepare the files before they are copied.
                beforeBackupListener.onBeforeBackup(progressListener);

                progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressBackup));
                TTools.sleep(200);

                final File destDir = getSDCardDestDir(externalStorage);
                // Creates the whole folder path; if it already exists, nothing changes.
                destDir.mkdirs();

                progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressLogCat));

                exportLogCat();

                // Fixed at YES, so the log zip is always built and copied.
                final AnswerType logArchive = AnswerType.YES;
                if (logArchive == AnswerType.YES) {
                    archiveLogFiles(progressListener);
                    File source = new File(appLogArchiveDir);
                    File target = new File(destDir, "archiveLog.zip");

                    progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileBackup) + "\n[" + target.getName() + "]");
                    TTools.sleep(200);
                    TTools.copyIOFile(source, target);

                    // The local zip is deleted after it has been copied, as in the FTP backup.
                    source.delete();
                } else {
                    alertUI.showInfoMessage(activity, activity.getString(R.string.app_backup_logArchive), activity.getString(R.string.app_backup_logArchiveCanceled));
                }

                //Pliki zwiazane z bazą danych
                for (final TAppBackupFileInfo fileInfo : filesList) {
                    if (fileInfo.fileType != TAppBackupFileInfo.EFileType.ftLog) {
                        File source = new File(appDir, fileInfo.fileName);
                        if (source.exists()) {
                            File target = new File(destDir, source.getName());

                            progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileBackup) + "\n[" + target.getName() + "]");
                            TTools.sleep(200);
                            TTools.copyIOFile(source, target);
                        }
                    }
                }

                progressListener.setOperationStageDescription("");

                alertUI.showInfoMessage(activity, activity.getString(R.string.app_backup_logArchive), activity.getString(R.string.app_backup_logArchiveInfo) + ' ' + destDir.getPath());

                // Success is reported only after every copy has finished; any throwable first
                // calls onDefeat and then shows the error.
                finishListener.onSuccess(null);
            } catch (final Throwable t) {
                finishListener.onDefeat(null);
                TApp.getAlertUI().showErrorMessage(activity, R.string.app_backup_archiveError, t);
            }
            try {
                progressListener.release();
            } catch (final Throwable t) {
            }

        }
    }

    /**
     * Single-choice dialog whose answer moves from -1 (pending) to the tapped index, or to 9999 on
     * cancel or failure. The field is volatile, so the polling worker thread sees the write made
     * on the UI thread.
     */
    private class TRunnableSelectionDialog implements Runnable {
        private volatile int answer = -1;

        private final Activity activity;
        private final String title;
        private final String[] items;

        @SuppressLint("DefaultLocale")
        public TRunnableSelectionDialog(final Activity _activity, final String _title, final String[] _items, final boolean _upperCase) {
            activity = _activity;
            title    = _title;
            // Makes an upper-case copy for display in the default locale, leaving the caller's
            // array unchanged; indices still match the original array.
            if (_upperCase) {
                items = new String[_items.length];
                for (int i = 0; i < _items.length; i++) {
                    items[i] = _items[i].toUpperCase();
                }
            } else {
                items = _items;
            }
        }

        @Override
        public void run() {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(R.drawable.ic_info);
                builder.setTitle(title);
                builder.setCancelable(false);
                // No item is preselected (-1), and a tap both records the index and dismisses the
                // dialog.
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer = which;
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.app_cancel), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer = 9999;
                        dialog.dismiss();
                    }
                });
                builder.show();
            } catch (Throwable t) {
                // A failure to build or show the dialog counts as cancel, so the polling loop
                // still ends.
                answer = 9999;
            }
        }

        private synchronized int getAnswer() {
            return answer;
        }
    }

    /**
     * Text prompt whose answer moves from null (pending) to the trimmed input on OK, or to an
     * empty string on cancel or failure.
     */
    private class TRunnableQuestionDialog implements Runnable {
        private volatile String answer = null;

        private final Activity activity;
        private final String title;
        private final String message;
        private final boolean cancelable;

        public TRunnableQuestionDialog(final Activity _activity, final String _title, final String _message, final boolean _cancelable) {
            activity = _activity;
            title    = _title;
            message  = _message;
            cancelable = _cancelable;
        }

        @Override
        public void run() {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(R.drawable.ic_info);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(cancelable);

                final EditText input = new EditText(activity);
                // The phone input type brings up a numeric, phone-style keyboard for entering the
                // code.
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                builder.setView(input);

                builder.setPositiveButton(activity.getString(R.string.app_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer = input.getText().toString().trim();
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.app_cancel), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer = "";
                    }
                });
                builder.show();

            } catch (Throwable t) {
                answer = "";
            }
        }

        private synchronized String getAnswer() {
            return answer;
        }
    }

	@Override
	public void backupApp(Activity _activity, ProgressListener progressListener, IBeforeBackupListener beforeBackupListener,
			IFinishListener finishListener, boolean fromUpdater) {
	}

	@Override
	public void restoreSystemParams(Activity activity) {
	}
}
