/*
 * Backs up an Android app's data files to a remote FTPS server or to a folder on external storage,
 * and restores them from either place. Public entry points show a non-cancelable spinner and hand
 * the work to a background thread. There, private helpers walk the static filesList by file type:
 * databases and configurations are transferred, log files are zipped into one archive, and rad-log
 * files are waited for. On the server, a backup first renames the existing copies to .tmp names
 * and deletes those only after every upload succeeds, and an interrupted run's leftovers are
 * recovered on the next run. Restores never overwrite live files: downloads or copies land as .tmp
 * siblings, and loadBackupData on the next load swaps them in and flags the session so
 * restoreSystemParams reapplies the saved K17 port settings. loadBackupData and initialize must
 * run first, because every operation uses the static paths, names and list they set.
 */
package pl.com.galnolix.android.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.InputType;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import pl.com.galnolix.android.application.IAlertUI;
import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.application.TConfigParamController;
import pl.com.galnolix.android.application.TProgressDialog;
import pl.com.galnolix.android.backup.TAppBackupFileInfo.EFileType;
import pl.com.galnolix.android.k17.TK17ServiceManager;
import pl.com.galnolix.android.progress.TUiBlockingProgressListener;
import pl.com.galnolix.android.serialization.TAppSerialization;
import pl.com.galnolix.android.tools.IFinishListener;
import pl.com.galnolix.android.tools.TAndroTools;
import pl.com.galnolix.android.utilities.xml.TXMLHandlerCreator;
import pl.com.galnolix.appconfig.EAppConfigException;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.xml.AXMLHandler;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilitiesandroid.R;
import pl.novitus.k17jsrv.IK17Service;

/**
 * Implements IAppBackup on top of AAppBackupNoviCloud, which supplies ftpsClient and connectFTPS.
 * Every field except activity, backupRestoredThisSession and the timers is static, so a second
 * instance shares and overwrites the same configuration.
 */
public class TAppBackupNoviCloud extends AAppBackupNoviCloud implements IAppBackup {

	/**
	 * Set by every public entry point and read by the private helpers for strings, network checks
	 * and dialogs; the most recent caller's activity wins.
	 */
	private Activity activity;
	/**
	 * Upper bound for waitForRadLog: 15 * 1000 = 15000 ms, polled every 100 ms, so about 150
	 * checks before a rad-log file is skipped.
	 */
	private static final int WAIT_FOR_RAD_TIMEOUT_MS = 15 * 1000;
	/**
	 * Kept false, so verifyVersionCode throws whenever the backup's version code is higher than
	 * the installed one.
	 */
	private static final boolean ALLOW_RECOVERY_FROM_OTHER_LICENCES = false;

	/**
	 * Set by loadBackupData when at least one .tmp file was promoted over its target;
	 * restoreSystemParams reapplies port settings only when it is true.
	 */
	private boolean backupRestoredThisSession = false;

	/**
	 * Set by loadBackupData; every operation iterates it and picks its behaviour from each entry's
	 * fileType.
	 */
	private static TAppBackupFileInfo[] filesList;

	/**
	 * Remote name of the text log that logToServer appends to.
	 */
	private static final String BACKUP_LOG_ADDRES = "backup.log";
	private static String appName;
	private static String appDir;
	/**
	 * Local zip written by archiveLogFiles and deleted once it has been uploaded or copied.
	 */
	private static String appLogArchiveDir;

	/**
	 * deviceID is read in initialize; on K17 a non-empty uniquePrinterId replaces it in
	 * getDeviceId; serialKey decides the registered remote layout through isSerialNo.
	 */
	private static String deviceID;
	private static String uniquePrinterId;
	private static String serialKey;

	/**
	 * Epoch milliseconds used to log elapsed times; 1F * (stop - start) / 1000 turns 2500 ms into
	 * 2.5 seconds.
	 */
	private double start;
	private double stop;

	/**
	 * Journal wrapped by setEventJournal with the "BKP" type and shared statically.
	 */
	private static IEventJournal eventJournal; // dziennik zdarzeń podsystemu
	// Archiwizacji/Odtwarzania
	private static IAlertUI alertUI; // standardowy interfejs alertów w aplikacji

	/**
	 * Both collaborators are stored statically, so constructing another instance replaces them for
	 * all instances.
	 */
	public TAppBackupNoviCloud(IEventJournal eventJournal, IAlertUI alertUI) {
		setEventJournal(eventJournal);

		TAppBackupNoviCloud.alertUI = alertUI;

	}

	@Override
	public void updateAlertUI(IAlertUI alertUI) {
		TAppBackupNoviCloud.alertUI = alertUI;
	}

	@Override
	public void setEventJournal(IEventJournal eventJournal) {
		// Every message from this class goes through the wrapped journal, so replacing it here
		// affects later operations on any instance.
		TAppBackupNoviCloud.eventJournal = EventJournalFactory.createTypeDependentEventJournal("BKP", eventJournal);
	}

	// wczytaj dane o kopiowanych plikach
	@Override
	public void loadBackupData(String appDir, TAppBackupFileInfo[] filesList) {

		// Must run before any backup or restore, because it sets the static list and directory the
		// others use. It also completes a restore: each entry's .tmp sibling, left by recoveryApp
		// or TRunnableRestoreFromSDCard, replaces the real file here, so restored data only takes
		// effect on a later load.
		TAppBackupNoviCloud.filesList = filesList;
		TAppBackupNoviCloud.appDir = appDir;
		// The zip always sits at a fixed place under appDir, e.g. appDir "/data/app" gives
		// "/data/app/files/archiveLog.zip".
		TAppBackupNoviCloud.appLogArchiveDir = TAppBackupNoviCloud.appDir + "/files/archiveLog.zip";

		for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList) {
			File dbFile = createFullPath(info.fileName);
			// Example: "files/db/data.db" resolves to appDir/files/db/data.db, with its sibling
			// appDir/files/db/data.tmp produced by createTmpName.
			File tmpFile = createFullPath(createTmpName(info.fileName));
			if (tmpFile.exists()) {
				try {
					// renameTo is not guaranteed to replace an existing file, so the original is
					// removed first. If the rename fails, the error is logged and the .tmp copy
					// stays and is tried again on the next load.
					if (dbFile.exists())
						dbFile.delete();
					if (!tmpFile.renameTo(dbFile)) {
						eventJournal.logEvent(Level.SEVERE, "Błąd przeładowania pliku: " + tmpFile.getPath());
						continue;
					}
					eventJournal.logEvent(Level.WARNING, "Przeładowanie pliku: " + tmpFile.getPath());
					// Only a successful rename sets the flag that restoreSystemParams checks.
					backupRestoredThisSession = true;
				} catch (Exception ee) {
				}
			}
		}

	}

	@Override
	public void initialize(Activity activity, String appName, String serialKey) {
		// Stores the app name, which serves as a remote directory, a log tag and the local backup
		// folder name, and reads the device ID once.
		this.activity = activity;
		TAppBackupNoviCloud.appName = appName;

		TAppBackupNoviCloud.deviceID = TAppSerialization.getDeviceID(activity);
		TAppBackupNoviCloud.serialKey = serialKey;

	}

	@Override
	public void setSerialKey(String serialKey) {
		TAppBackupNoviCloud.serialKey = serialKey;

	}

	@Override
	public void setUniquePrinterId(String uniquePrinterId) {
		TAppBackupNoviCloud.uniquePrinterId = uniquePrinterId;
	}

	@Override
	public void recoveryApp(Activity activity) {
		// A null deviceId sends TRunnableRecovery into the interactive path that asks which device
		// to restore; backVersionAllowed true skips the version check.
		recoveryApp(activity, null, null, true, null);
	}

	@Override
	public void recoveryApp(Activity activity, String deviceId, String folderName, boolean backVersionAllowed, IFinishListener finishListener) {
		this.activity = activity;

		// The spinner is indeterminate and not cancelable; TRunnableRecovery releases the progress
		// listener when it ends, whatever the outcome.
		TProgressDialog progressDlg = new TProgressDialog(activity);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.setProgressStyle(TProgressDialog.STYLE_SPINNER);
		progressDlg.show();
		ProgressListener progressListener = new TUiBlockingProgressListener(progressDlg, activity);

		TRunnableRecovery runnableRecovery = new TRunnableRecovery(activity, progressListener, deviceId, folderName, backVersionAllowed, finishListener);
		// Runs on a new thread because recovery does network I/O and blocks while waiting for
		// dialog answers posted to the UI thread.
		Thread thread = new Thread(runnableRecovery);
		thread.start();
	}

	@Override
	public void archiveToSDCard(File sdcardPath, Activity activity, IBeforeBackupListener beforeBackupListener, IFinishListener finishListener) {
		this.activity = activity;

		// Same non-cancelable spinner as backupApp; TRunnableArchiveToSDCard releases it when it
		// finishes.
		final TProgressDialog progressDlg = new TProgressDialog(activity);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.setProgressStyle(TProgressDialog.STYLE_SPINNER);
		progressDlg.show();
		ProgressListener progressListener = new TUiBlockingProgressListener(progressDlg, activity);

		TRunnableArchiveToSDCard runnableArchiveToSDCard = new TRunnableArchiveToSDCard(sdcardPath, activity, progressListener, beforeBackupListener, finishListener);
		Thread thread = new Thread(runnableArchiveToSDCard);
		thread.start();
	}

	@Override
	public void restoreFromSDCard(File sdcardPath, Activity activity, boolean backVersionAllowed, IFinishListener finishListener) {
		this.activity = activity;

		// TRunnableRestoreFromSDCard releases this dialog in its finally block.
		final TProgressDialog progressDlg = new TProgressDialog(activity);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.setProgressStyle(TProgressDialog.STYLE_SPINNER);
		progressDlg.show();
		ProgressListener progressListener = new TUiBlockingProgressListener(progressDlg, activity);

		TRunnableRestoreFromSDCard runnableRestoreFromSDCard = new TRunnableRestoreFromSDCard(sdcardPath, activity, progressListener, backVersionAllowed, finishListener);
		Thread thread = new Thread(runnableRestoreFromSDCard);
		thread.start();
	}

	@Override
	public boolean isBackupRestoredThisSession() {
		// Reflects only the .tmp promotions that loadBackupData performed on this instance.
		return backupRestoredThisSession;
	}

	@Override
	public void backupApp(final Activity activity, final IBeforeBackupListener beforeBackupListener, final IFinishListener finishListener) {
		this.activity = activity;

		final TProgressDialog progressDlg = new TProgressDialog(activity);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.setProgressStyle(TProgressDialog.STYLE_SPINNER);
		progressDlg.show();
		final ProgressListener progressListener = new TUiBlockingProgressListener(progressDlg, activity);

		// The worker releases the progress listener in finally, so the spinner closes even if
		// backupApp throws.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					backupApp(activity, progressListener, beforeBackupListener, finishListener, true);
				} finally {
					// uwolnij progressDlg
					progressListener.release();
				}
			}
		});
		thread.start();
	}

	/**
	 * Runs a full backup on the calling thread. It may ask about the cloud connection, calls
	 * beforeBackupListener, performs the upload and reports through finishListener. showMessages
	 * gates the test-mode question and most info and error dialogs, and any Throwable is caught
	 * and ends in onDefeat.
	 */
	@Override
	public void backupApp(final Activity activity, final ProgressListener progressListener, final IBeforeBackupListener beforeBackupListener, final IFinishListener finishListener,
			final boolean showMessages) {
		try {
			decideAboutSaveCloud(activity, showMessages);

			boolean createBackup = false;
			boolean archiveLog = true;

			// archiwizacja danych i logów jest zawsze wykonywana
			if (IAlertUI.AnswerType.YES == IAlertUI.AnswerType.YES) {
				createBackup = true;
				if (IAlertUI.AnswerType.YES == IAlertUI.AnswerType.YES) {
					archiveLog = true;
				} else {
					archiveLog = false;
				}
			}
			if (createBackup) {
				if (beforeBackupListener != null)
					beforeBackupListener.onBeforeBackup(progressListener);
				progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_backupProgress));
				// The private overload returns true only when every step, including the removal of
				// the .tmp copies on the server, completed; the success stage text is set only
				// when a finishListener exists.
				if (backupApp(progressListener, archiveLog, showMessages)) {
					if (finishListener != null) {
						progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_backupSaveBackupTime));
						finishListener.onSuccess(null);
					}
				} else if (finishListener != null)
					finishListener.onDefeat(null);

			} else {
				if (showMessages)
					alertUI.showInfoMessage(activity, R.string.app_backup_backupCanceled);
				if (finishListener != null)
					finishListener.onDefeat(null);
			}

			if (activity instanceof DialogInterface.OnCancelListener) {
				((DialogInterface.OnCancelListener) activity).onCancel(null); // czysci flage
			}

		} catch (Throwable ee) {

			// Repeated here because an exception skips the call at the end of the try block.
			if (activity instanceof DialogInterface.OnCancelListener) {
				((DialogInterface.OnCancelListener) activity).onCancel(null); // czysci flage
			}

			if (showMessages)
				TApp.getAlertUI().showErrorMessage(activity, R.string.app_backup_backupError, ee);
			if (finishListener != null)
				finishListener.onDefeat(null);
		}
	}

	/**
	 * Asks the user only when showMessages is set and the Basic/TestMode parameter is true. It
	 * stores Auxiliary/SaveCloudConnection as true on YES and false on any other answer, and
	 * otherwise changes nothing.
	 */
	private void decideAboutSaveCloud(final Activity activity, boolean showMessages) {
		if (showMessages) {
			TConfigParamController configParamController = TApp.getInstance().getConfigParamController();

			// pytanie o zapis połączenia z chmurą tylko w trybie testowym
			final boolean testMode = configParamController.readParamAsBooleanWithDefault("Basic", "TestMode", false);

			if (testMode) {

				// zapytaj, czy zapisywać połączenie z chmurą
				IAlertUI.AnswerType defAnswer = IAlertUI.AnswerType.NO;
				IAlertUI.AnswerType answer = alertUI.showQuestion(activity, R.string.app_backup_backup, R.string.app_backup_backupQuestion_SaveCloud, false);

				try {
					// commit is needed to persist the write; a configuration failure is journaled
					// and the backup continues.
					configParamController.writeParamAsBoolean("Auxiliary", "SaveCloudConnection", (answer == IAlertUI.AnswerType.YES) ? true : false);
					configParamController.commit();
				} catch (EAppConfigException e) {
					eventJournal.logEvent(Level.SEVERE, "Nie powiódł się zapis parametru SaveCloudConnection", e);
				}
			}
		}
	}

	// Archiwizacja
	private boolean backupApp(ProgressListener progressListener, boolean archiveLog, boolean showMessages) {
		// Returns false when no network is available or any step throws. The connection is closed
		// and the rad-log directory removed in finally, whatever the outcome.
		boolean result = false;
		if (TAndroTools.isNetworkAvailable(activity)) {

			start = System.currentTimeMillis();
			eventJournal.logEvent(Level.INFO, "Rozpoczęcie archiwizacji danych");
			try {
				// Port settings are written to the configuration first, so they are in place for
				// restoreSystemParams to read after a later restore.
				saveSystemParams(activity);
				connectFTPS(progressListener, activity);

				progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressBackup));

				// zmiana katalogu na nazwę urządzenia lub nr licencji
				if (isSerialNo())
					changeDirRegistered(ftpsClient);
				else
					changeDirUnregistered(ftpsClient);

				logToServer("Próba wykonania archiwizacji danych");

				// trigger oczekiwania na plik w bazie aplikacji MPLatform
				deleteRadLog();

				// pobierz liste plikow na serwerze
				String[] namesAll = convertToListNames(ftpsClient.listFiles());

				// odzyskaj kopie utworzone w poprzednim przerwanym backupie
				for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
					if (info.fileType == EFileType.ftLog)
						continue; // obsluga logów poza petla
					else {
						// Recovery step: if a .tmp copy survived an interrupted run, it becomes
						// the real name again, and any half-written upload under that name is
						// deleted first. namesAll is the listing taken before any rename in this
						// run.
						File fileSrc = createFullPath(info.fileName);

						if (isFileExist(createTmpName(fileSrc.getName()), namesAll)) {
							if (isFileExist(fileSrc.getName(), namesAll))
								// usun plik instniejący w kopii zapasowej aby
								// móc zmienic nazwe pliku istniejącego po
								// przerwanym backupie
								ftpsClient.deleteFile(fileSrc.getName());
							// przerwana archiwizacja tworzymy nowa kopie na tym co zostało
							ftpsClient.rename(createTmpName(fileSrc.getName()), fileSrc.getName());
							eventJournal.logEvent(Level.INFO, "Przywrócenie danych z pliku tmp: " + fileSrc.getName());
						}
					}

				// tworzymy kopie zapasową (backup) plików z serwera przed
				// archiwizacja
				for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
					if (info.fileType == EFileType.ftLog)
						continue; // obsluga logów poza petla
					else {
						// Safety copy: each existing remote file is renamed to its .tmp name
						// before upload. A failed rename, for example for a file not yet on the
						// server, is ignored.
						File fileSrc = createFullPath(info.fileName);

						try {
							ftpsClient.rename(fileSrc.getName(), createTmpName(fileSrc.getName()));
							eventJournal.logEvent(Level.INFO, "Utworzenie pliku tmp: " + createTmpName(fileSrc.getName()));
						} catch (Exception ee) {
							// plik może nie istnieć na serwerze
						}
					}

				// Rozpocznij archiwizacje plików
				for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList) {
					if (info.fileType == EFileType.ftLog)
						continue; // obsluga logów poza petla
					// Upload loop: rad-log files are waited for first and skipped if they never
					// appear, and missing local files are skipped. Any failed store aborts the
					// whole backup with the server's reply text, leaving the .tmp copies for the
					// next run's recovery step.
					File fileSrc = createFullPath(info.fileName);

					if (info.fileType == EFileType.ftRadLog && !waitForRadLog(info, progressListener))
						continue;

					if (!fileSrc.exists())
						continue;

					progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileBackup) + "\n[" + info.fileName + "]");
					eventJournal.logEvent(Level.INFO, "Archwizacja pliku: " + info.fileName);

					// Closed in finally so a failed store does not leak the file handle.
					FileInputStream fisO = new FileInputStream(fileSrc);
					try {
						if (!ftpsClient.storeFile(info.getShortFileName(), fisO))
							throw new IOException(ftpsClient.getReplyString());
					} finally {
						fisO.close();
					}

					logToServer("Zarchiwizowano plik: " + fileSrc.getName());
				}

				// dziennik zdarzeń
				if (archiveLog == true) {

					// export logcat
					exportLogCat();
					// zarchiwizuj dziennik
					archiveLogFiles(progressListener);

					// wyślij archiwum dziennika
					File logFile = new File(TAppBackupNoviCloud.appLogArchiveDir);
					// Uploads the log zip when it was produced; the local file is deleted
					// afterwards in either case.
					if (logFile.exists()) {
						progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileBackup) + "\n[" + logFile.getName() + "]");
						eventJournal.logEvent(Level.INFO, "Archwizacja pliku: " + logFile.getName());

						FileInputStream fis = new FileInputStream(logFile);
						try {
							ftpsClient.storeFile(logFile.getName(), fis);
						} finally {
							fis.close();
						}

						logToServer("Zarchiwizowano plik: " + logFile.getName());
					}
					logFile.delete();
				}

				// operacja zakonczona powodzeniem
				progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_cleningTempData));
				// Takes a fresh listing, because the earlier one predates the renames; each .tmp
				// copy is deleted only here, after every upload succeeded.
				String[] files = ftpsClient.listNames();
				for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
					if (info.fileType == EFileType.ftLog)
						continue; // obsluga logów poza petla
					else {
						File fileSrc = createFullPath(info.fileName);

						// usun kopie
						if (isFileExist(createTmpName(fileSrc.getName()), files)) {
							ftpsClient.deleteFile(createTmpName(fileSrc.getName()));
							eventJournal.logEvent(Level.INFO, "Usunięcie pliku tmp: " + createTmpName(fileSrc.getName()));
						}
					}
				// Set only after cleanup, so a failure in any earlier step leaves the result
				// false.
				result = true;
				logToServer("Archiwizacja danych zakończona poprawnie");

				stop = System.currentTimeMillis();
				eventJournal.logEvent(Level.INFO, "Czas wykonania archiwizacji danych: " + 1F * (stop - start) / 1000 + " sekund");

				if (showMessages) {
					// The message includes the remote path from getRemoteDirName, e.g.
					// serialKey/appName/deviceId.
					String infoText = activity.getString(R.string.app_backup_backupComplete, getRemoteDirName());
					alertUI.showInfoMessage(activity, activity.getString(R.string.alertUi_info), infoText);
				}
			} catch (Exception ee) {
				// logowanie i wyświetlenie błędu
				eventJournal.logEvent(Level.SEVERE, ee.getMessage(), ee);
				if (showMessages)
					alertUI.showErrorMessage(activity, R.string.app_backup_errorBackup, ee);

			} catch (Throwable ee) {
				// logowanie i wyświetlenie błędu
				eventJournal.logEvent(Level.SEVERE, ee.getMessage(), ee);
				if (showMessages)
					alertUI.showErrorMessage(activity, R.string.app_backup_errorBackup1Trow, ee);

			} finally {
				try {
					// Disconnect errors are reported separately and do not change the result.
					if (ftpsClient.isConnected())
						ftpsClient.disconnect();
				} catch (Throwable e) {
					if (showMessages)
						alertUI.showErrorMessage(activity, R.string.app_backup_errorBackup2Trow, e);
				}

				// Removing the rad-log directory again leaves no waited-for file behind for the
				// next run.
				deleteRadLog();
			}

		} else {

			if (showMessages)
				alertUI.showErrorMessage(activity, R.string.app_backup_errorNoConn);
		}
		return result;
	}

	/**
	 * Returns true as soon as the rad-log file exists, polling every 100 ms for up to
	 * WAIT_FOR_RAD_TIMEOUT_MS. Returns false when isMplatformActive is off, the parent directory
	 * cannot be created, or time runs out. Because deleteRadLog removed that directory before the
	 * upload, only a file written afterwards ends the wait.
	 */
	private boolean waitForRadLog(TAppBackupFileInfo info, ProgressListener progressListener) {
		if (!isMplatformActive())
			return false;

		progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_waitForFile, info.getShortFileName()));

		boolean directoryExists = false;
		String bazaRadLogPath = createFullPath(info.fileName).getParent();
		if (bazaRadLogPath != null) {
			File f = new File(bazaRadLogPath);
			directoryExists = f.exists();
			if (!directoryExists)
				directoryExists = f.mkdirs();
		}

		if (directoryExists) {
			File dbFile = createFullPath(info.fileName);

			long time1 = System.currentTimeMillis();
			long time2 = 0;

			// oczekuj na pojawienie sie pliku przez określony czas
			while (time2 < WAIT_FOR_RAD_TIMEOUT_MS) {
				// time2 is updated before the existence check, so one last check happens after the
				// deadline passes and before the loop ends.
				time2 = System.currentTimeMillis() - time1;
				// Elapsed seconds use integer division: 3400 ms shows as "[3/15 sek.]".
				String msg = String.format("%s [%d/%d sek.]", info.getShortFileName(), time2 / 1000, WAIT_FOR_RAD_TIMEOUT_MS / 1000);
				progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_waitForFile, msg));

				if (dbFile.exists())
					return true;

				TTools.sleep(100);
			}
		}
		return false;
	}

	/**
	 * Deletes the whole parent directory of every ftRadLog entry, and only when isMplatformActive;
	 * a path without a parent, or a parent that is not a directory, is left alone.
	 */
	private void deleteRadLog() {
		if (isMplatformActive())
			for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
				if (info.fileType == EFileType.ftRadLog) {
					String bazaRadLogPath = createFullPath(info.fileName).getParent();
					if (bazaRadLogPath != null) {
						File bazaRadLog = new File(bazaRadLogPath);
						if (bazaRadLog.isDirectory()) {
							TTools.deleteDir(bazaRadLog);
						}
					}
				}

	}

	/**
	 * Reads Basic/Mplatform on each call, defaulting to false, so a configuration change applies
	 * to the next call.
	 */
	private boolean isMplatformActive() {
		TConfigParamController configParamController = TApp.getInstance().getConfigParamController();
		return configParamController.readParamAsBooleanWithDefault("Basic", "Mplatform", false);
	}

	/**
	 * Absolute names are used as given and other names hang off appDir, e.g. "files/db.sqlite"
	 * becomes appDir/files/db.sqlite.
	 */
	private File createFullPath(String fileName) {
		File file;

		if (fileName.startsWith("/"))
			// bezwzgledna
			file = new File(fileName);
		else
			// wzgledna wzgledem katalogu aplikacji
			file = new File(TAppBackupNoviCloud.appDir, fileName);

		return file;
	}

	/**
	 * Moves the FTPS working directory to serialKey/appName/deviceId. Each level whose change
	 * fails is created and then entered, and the order matters because each name is relative to
	 * the previous level.
	 */
	private void changeDirRegistered(FTPSClient ftps) throws IllegalStateException, IOException {
		// Przechodzimy do katalogu licencji, aplikacji i urządzenia,
		// tworząc go jeśli nie istnieje

		// Zmiana katalogu na nazwę licencji
		if (!ftps.changeWorkingDirectory(serialKey)) {
			ftps.makeDirectory(serialKey);
			ftps.changeWorkingDirectory(serialKey);
		}

		// Zmiana katalogu na nazwę aplikacji
		if (!ftps.changeWorkingDirectory(appName)) {
			ftps.makeDirectory(appName);
			ftps.changeWorkingDirectory(appName);
		}

		// Zmiana katalogu na nazwę urządzenia
		String deviceId = getDeviceId();

		if (!ftps.changeWorkingDirectory(deviceId)) {
			ftps.makeDirectory(deviceId);
			ftps.changeWorkingDirectory(deviceId);
		}
	}

	/**
	 * Same as changeDirRegistered without the serialKey level, giving appName/deviceId.
	 */
	private void changeDirUnregistered(FTPSClient ftps) throws IllegalStateException, IOException {
		// Przechodzimy do katalogu aplikacji i urządzenia,
		// tworząc go jeśli nie istnieje

		// Zmiana katalogu na nazwę aplikacji
		if (!ftps.changeWorkingDirectory(appName)) {
			ftps.makeDirectory(appName);
			ftps.changeWorkingDirectory(appName);
		}

		// Zmiana katalogu na nazwę urządzenia
		String deviceId = getDeviceId();
		if (!ftps.changeWorkingDirectory(deviceId)) {
			ftps.makeDirectory(deviceId);
			ftps.changeWorkingDirectory(deviceId);
		}
	}

	/**
	 * Mirrors the directory chosen by the two change-dir methods, for display; e.g. registered
	 * "ABC", "App" and "D1" give "ABC/App/D1".
	 */
	private String getRemoteDirName() {

		if (isSerialNo())
			return serialKey + "/" + appName + "/" + getDeviceId();
		else
			return appName + "/" + getDeviceId();

	}

	/**
	 * On K17 a non-empty uniquePrinterId wins over deviceID; a null or empty one falls back to
	 * deviceID, as on other devices.
	 */
	private String getDeviceId() {
		String deviceId = "";
		if (TApp.getInstance().isK17()) {
			// na K17 preferowany jest identyfikator drukarki
			if (uniquePrinterId != null && !uniquePrinterId.isEmpty())
				deviceId = uniquePrinterId;
			else
				deviceId = deviceID;
		} else {
			deviceId = deviceID;
		}
		return deviceId;
	}

	// Przywracanie
	private boolean recoveryApp(ProgressListener progressListener, String serialNo, String deviceId, boolean backVersionAllowed, boolean myDevice) {

		// Writes only .tmp files; myDevice chooses which completion text is shown. A null serialNo
		// means the unregistered layout appName/deviceId. Returns true only after every database
		// and configuration file was downloaded.
		boolean result = false;

		if (TAndroTools.isNetworkAvailable(activity)) {

			start = System.currentTimeMillis();
			eventJournal.logEvent(Level.INFO, "Rozpoczęcie przywracania danych");

			try {
				connectFTPS(progressListener, activity);

				progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressRecovery));

				// utworz nazwe katalogu
				if (serialNo != null) {
					// Each level must already exist, because unlike backup nothing is created
					// here; a missing level reports that no backup data exists.
					if (!ftpsClient.changeWorkingDirectory(serialNo)) {
						throw new Exception(activity.getString(R.string.app_backup_noBackupData));
					}
				}

				if (!ftpsClient.changeWorkingDirectory(appName)) {
					throw new Exception(activity.getString(R.string.app_backup_noBackupData));
				}

				if (!ftpsClient.changeWorkingDirectory(deviceId)) {
					throw new Exception(activity.getString(R.string.app_backup_noBackupData));
				}

				logToServer("Próba wykonania przywracania danych (" + (serialNo == null ? "niezarejestrowany" : serialNo + " - " + deviceId) + ")");

				// sprawdź obecnosc tylko potrzebnych plików wymaganych do
				// przywrócenia
				// takich jak baza, konfiguracja lub plik informacyjny
				String[] files = convertToListNames(ftpsClient.listFiles());
				// Checks that the database, configuration and file-info entries are present before
				// downloading anything, so an incomplete backup fails without writing local files.
				for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
					if (info.fileType == EFileType.ftDatabase || info.fileType == EFileType.ftConfig || info.fileType == EFileType.ftFileInfo) {
						File fileSrc = createFullPath(info.fileName);
						if (!isFileExist(fileSrc.getName(), files))
							throw new Exception(activity.getString(R.string.app_backup_fileNotExists) + fileSrc.getName());
					}

				// czy wymagana aktualna wersja aplikacji - porównujemy wersje
				// plikow
				if (!backVersionAllowed) {
					// A null root, from a missing file-info entry or an import error, skips the
					// check instead of failing.
					IXMLElement rootElement = importXMLAppInfoFTP(progressListener);
					if (rootElement != null)
						verifyVersionCode(rootElement);
				}

				for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList) {
					// Only database and configuration files are downloaded; file-info, log and
					// rad-log entries are not.
					if (info.fileType != EFileType.ftDatabase && info.fileType != EFileType.ftConfig)
						continue; // log przywracac nie trzeba

					progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileRestore) + "\n[" + info.fileName + "]");
					eventJournal.logEvent(Level.INFO, "Ściągnięcie pliku: " + info.fileName);

					File fileDst = createFullPath(info.fileName);
					// zapisz do temp w docelowej lokalizacji
					File fileTmp = createFullPath(createTmpName(info.fileName));

					// The download goes to the .tmp sibling, which loadBackupData promotes on the
					// next load. A failed retrieve deletes the partial .tmp and aborts with the
					// server reply.
					FileOutputStream fos = new FileOutputStream(fileTmp);
					boolean retrieved = false;
					try {
						retrieved = ftpsClient.retrieveFile(fileDst.getName(), fos);
					} finally {
						fos.close();
						if (!retrieved)
							fileTmp.delete();
					}
					if (!retrieved)
						throw new IOException(ftpsClient.getReplyString());

					logToServer("Przywrócono plik: " + fileDst.getName());

				}

				progressListener.setOperationStageDescription("");

				// operacja zakonczona powodzeniem
				logToServer("Przywracanie danych zakończone poprawnie");

				stop = System.currentTimeMillis();
				eventJournal.logEvent(Level.INFO, "Czas wykonania przywracania danych: " + 1F * (stop - start) / 1000 + " sekund");
				progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_restart));
				alertUI.showCommonMessage(activity, activity.getString(R.string.alertUi_info),
						activity.getString(myDevice ? R.string.app_backup_recoveryComplete : R.string.app_backup_recoveryComplete2),
						activity.getString(R.string.app_backup_doRestartButtonCaption), "", 5000, "", R.drawable.ic_info);
				result = true;

			} catch (EBackupVersionException e) {
				// niezgodna wersja
				String msg = activity.getString(R.string.app_backup_versionIncorrect, e.backupVersionString, e.currentVersionString);

				// A newer backup is reported as a warning rather than an error, with both version
				// strings taken from the exception.
				eventJournal.logEvent(Level.WARNING, msg);
				alertUI.showWarningMessage(activity, activity.getString(R.string.alertUi_warning), msg);

			} catch (Exception ee) {
				// logowanie i wyświetlenie błędu
				eventJournal.logEvent(Level.SEVERE, ee.getMessage(), ee);
				alertUI.showErrorMessage(activity, R.string.app_backup_errorRecovery, ee);

			} catch (Throwable ee) {
				// logowanie i wyświetlenie błędu
				eventJournal.logEvent(Level.SEVERE, ee.getMessage(), ee);
				alertUI.showErrorMessage(activity, R.string.app_backup_errorRecovery1Trow, ee);

			} finally {
				try {
					if (ftpsClient.isConnected())
						ftpsClient.disconnect();
				} catch (Throwable e) {
					alertUI.showErrorMessage(activity, R.string.app_backup_errorRecovery2Trow, e);
				}
			}

		} else {
			alertUI.showErrorMessage(activity, R.string.app_backup_errorNoConnRecovery);
		}

		return result;
	}

	// wyłącz rozwijanie zewnętrznych encji XML
	private void disableExternalEntities(XMLReader xr) {
		// A reader that rejects either feature throws, which is ignored, and parsing then runs
		// with the parser's own defaults.
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser nie obsługuje tych ustawień
		}
	}

	/**
	 * Downloads the first ftFileInfo entry into memory, parses it with a handler from
	 * TXMLHandlerCreator and returns the root element. Returns null when no entry has that type or
	 * any step throws; in that case only a journal entry records it.
	 */
	private IXMLElement importXMLAppInfoFTP(ProgressListener progressListener) {
		IXMLElement xmlRootElement = null;
		try {
			for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
				if (info.fileType == EFileType.ftFileInfo) {
					progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileRestore) + "\n[" + info.fileName + "]");
					eventJournal.logEvent(Level.INFO, "Ściągnięcie pliku z informacją o wersji: " + info.fileName);

					File fileDst = createFullPath(info.fileName);

					// wczytaj do tablicy bajtow
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ftpsClient.retrieveFile(fileDst.getName(), baos);
					baos.close();
					ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

					AXMLHandler configHandler = new TXMLHandlerCreator().createHandler();

					XMLReader xr;

					xr = XMLReaderFactory.createXMLReader();
					disableExternalEntities(xr);
					xr.setContentHandler(configHandler);
					xr.setErrorHandler(configHandler);

					xr.parse(new InputSource(bais));

					xmlRootElement = configHandler.getRootElement();
					return xmlRootElement;
				}

		} catch (Exception ex) {
			eventJournal.logEvent(Level.SEVERE, "Błąd importu pliku z informacją o wersji");
		}

		return xmlRootElement;
	}

	/**
	 * SD-card counterpart of importXMLAppInfoFTP: parses the file-info entry's file from
	 * sdcardPath, and returns null with a journal entry when the file is missing or unreadable.
	 */
	private IXMLElement importXMLAppInfoSD(File sdcardPath, TAppBackupFileInfo[] filesList) {

		IXMLElement xmlRootElement = null;
		FileInputStream fis = null;
		try {
			for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
				if (info.fileType == EFileType.ftFileInfo) {

					// Only the last path segment is kept, because the SD-card copy is flat:
					// "files/appinfo.xml" is looked up as sdcardPath/appinfo.xml.
					File fileDst = new File(sdcardPath, new File(info.fileName).getName());
					if (!fileDst.exists())
						throw new Exception("Brak pliku appinfo.xml");

					fis = new FileInputStream(fileDst);

					AXMLHandler configHandler = new TXMLHandlerCreator().createHandler();

					XMLReader xr;

					xr = XMLReaderFactory.createXMLReader();
					disableExternalEntities(xr);
					xr.setContentHandler(configHandler);
					xr.setErrorHandler(configHandler);

					xr.parse(new InputSource(fis));

					xmlRootElement = configHandler.getRootElement();
					fis.close();
					return xmlRootElement;
				}

		} catch (Exception ex) {
			eventJournal.logEvent(Level.SEVERE, "Błąd odczytu pliku z informacją o wersji");
		} finally {
			// Closes the stream on the failure path; on success it was already closed, and closing
			// a FileInputStream twice has no further effect.
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
				}
		}

		return xmlRootElement;
	}

	/**
	 * Throws only when both version codes are positive and the backup's is higher, e.g. a backup
	 * at 42 over an installed 40. Equal, lower, missing or unparsable codes pass: a missing
	 * AppVersionCode gets the fallback 0, and a missing package leaves the current code at 0.
	 */
	private void verifyVersionCode(IXMLElement xmlRootElement) throws EBackupVersionException {
		int currentVersionCode = 0;
		String currentVersionString = "";
		try {
			PackageInfo packageInfo = TApp.getContext().getPackageManager().getPackageInfo(TApp.getContext().getPackageName(), 0);
			currentVersionString = packageInfo.versionName;
			currentVersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// brak takiej aplikacji
		}

		String backupVersionString = xmlRootElement.getSubelementValueNoThrow("AppVersion");
		int backupVersionCode = TTools.parseInt(xmlRootElement.getSubelementValueNoThrow("AppVersionCode"), 0);

		// sprawdzamy tylko gdy jest cos do sprawdzania
		if (backupVersionCode > 0 && currentVersionCode > 0)
			// czy wersja instalowanej aplikacji nie jest nizsza niz wersja
			// archiwum
			if (backupVersionCode > currentVersionCode) {
				if (!ALLOW_RECOVERY_FROM_OTHER_LICENCES) // testowanie przywracania z innych licencji
					throw new EBackupVersionException(backupVersionCode, backupVersionString, currentVersionCode, currentVersionString);
			}
	}

	// Zarchiwizuj log
	private void archiveLogFiles(ProgressListener progressListener) {

		// Zips every existing ftLog file into appLogArchiveDir, naming each entry by its bare file
		// name, so a duplicate name makes putNextEntry throw and ends the archive. Errors are
		// shown only when ff shows that at least one entry was started.
		final double logStart = System.currentTimeMillis();
		eventJournal.logEvent(Level.INFO, "Rozpoczęcie archiwizacji danych logu");
		int ff = 0;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(appLogArchiveDir);
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(out));

			// 2048-byte copy buffer, also used as the BufferedInputStream size.
			byte data[] = new byte[2048];
			int count;
			File file;
			for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
				if (info.fileType == EFileType.ftLog) {
					file = createFullPath(info.fileName);

					if (!file.exists())
						continue;

					progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileBackup) + "\n[" + file.getName() + "]");

					FileInputStream fi = new FileInputStream(file.getAbsolutePath());
					BufferedInputStream origin = new BufferedInputStream(fi, data.length);

					try {
						ZipEntry entry = new ZipEntry(file.getName());
						zipOutputStream.putNextEntry(entry);
						ff++;
						while ((count = origin.read(data, 0, data.length)) != -1) {
							zipOutputStream.write(data, 0, count);
						}
					} finally {
						origin.close();
					}
				}
			// Closing the zip stream writes the central directory; without it the archive cannot
			// be read.
			zipOutputStream.close();

			// Writes the shared stop field but measures from logStart, so the backup's own start
			// value is untouched.
			stop = System.currentTimeMillis();
			eventJournal.logEvent(Level.INFO, "Czas wykonania archiwizacji danych logu: " + 1F * (stop - logStart) / 1000 + " sekund");
		} catch (Exception ee) {
			if (ff != 0) {
				// logowanie i wyświetlenie błędu
				eventJournal.logEvent(Level.SEVERE, ee.getMessage());
				alertUI.showErrorMessage(activity, R.string.app_backup_errorArchivingFiles, ee);
			}

		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
	}

	// Lista dostępnych archiwali
	private String[] getDevicesList(ProgressListener progressListener, String serialNo) {
		// Returns the names in serialNo/appName on the server that do not start with a dot, or an
		// empty array when there are none. Returns null after showing an error when offline, when
		// a level is missing or when anything throws, so callers treat null as already reported.
		if (TAndroTools.isNetworkAvailable(activity)) {
			try {
				connectFTPS(progressListener, activity);

				progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressDeviceList));

				if (!ftpsClient.changeWorkingDirectory(serialNo)) {
					throw new Exception(activity.getString(R.string.app_backup_noBackupData));
				}

				if (!ftpsClient.changeWorkingDirectory(appName)) {
					throw new Exception(activity.getString(R.string.app_backup_noBackupData));
				}
				// pobierz liste dostepnych archiwali i zwroc ja
				String[] files = convertToListNames(ftpsClient.listFiles());
				ArrayList<String> list = new ArrayList<String>();
				for (String file : files) {
					// Entries whose names start with a dot are not offered as devices.
					if (!file.startsWith(".")) { // pomijamy pliki ukryte
						list.add(file);
					}
				}
				return list.toArray(new String[list.size()]);
			} catch (Exception ee) {
				// logowanie i wyświetlenie błędu
				eventJournal.logEvent(Level.SEVERE, ee.getMessage(), ee);
				alertUI.showErrorMessage(activity, R.string.app_backup_errorDeviceList, ee);
				return null;
			} catch (Throwable ee) {
				// logowanie i wyświetlenie błędu
				eventJournal.logEvent(Level.SEVERE, ee.getMessage(), ee);
				alertUI.showErrorMessage(activity, R.string.app_backup_errorDeviceList1Trow, ee);
				return null;
			} finally {
				try {
					if (ftpsClient.isConnected())
						ftpsClient.disconnect();
				} catch (Throwable e) {
					alertUI.showErrorMessage(activity, R.string.app_backup_errorDeviceList2Trow, e);
				}
			}
		} else {
			alertUI.showErrorMessage(activity, R.string.app_backup_errorNoConnDeviceList);
			return null;
		}
	}

	/**
	 * Exact, case-sensitive match against a server listing.
	 */
	private boolean isFileExist(String filename, String[] files) {
		for (String file : files) {
			if (file.equals(filename))
				return true;
		}
		return false;
	}

	// zmien nazwe pliku na tymczasową
	private String createTmpName(String originalName) {
		// Replaces only the last extension with .tmp: "data.db" gives "data.tmp", "a.tar.gz" gives
		// "a.tar.tmp", and "dir.d/file" gives "dir.d/file.tmp" because the pattern cannot cross a
		// slash. Two files that differ only in extension map to the same .tmp name.
		String ext = ".tmp";

		String fileName = originalName.replaceFirst("[.][^./]+$", "");
		fileName = fileName + ext;
		return fileName;
	}

	// Log wysyłany na serwer
	private void logToServer(String message) {
		// When getFileSize throws, an empty local file is created, uploaded as /backup.log and
		// then removed locally; after that, the line from logLine is appended as UTF-8. Every
		// failure is only journaled, so logging never aborts the operation that called it.
		String tmpFile = BACKUP_LOG_ADDRES;
		try {
			// sprawdz czy istnieje
			getFileSize(tmpFile);

		} catch (Exception ex) {
			// jesli nie to tworzymy
			try {

				File fileTmp = new File(appDir + "/" + tmpFile);
				fileTmp.createNewFile();

				FileInputStream fisO = new FileInputStream(fileTmp);
				ftpsClient.storeFile("/" + tmpFile, fisO);
				fisO.close();

				fileTmp.delete();

			} catch (Exception e1) {
				eventJournal.logEvent(Level.SEVERE, e1.getMessage(), e1);
				return;
			}
		}

		try {
			String log = logLine(message);
			ByteArrayInputStream bais = new ByteArrayInputStream(log.getBytes("UTF-8"));
			ftpsClient.appendFile(tmpFile, bais);
		} catch (Exception e) {
			eventJournal.logEvent(Level.SEVERE, e.getMessage(), e);
		}
	}

	// Pobierz wielkość pliku na serwerze
	private long getFileSize(String path) throws Exception {
		// Returns the size only for a single matching regular file; no match, several matches or a
		// directory give 0.
		FTPFile[] fo = ftpsClient.listFiles(path);

		if (fo.length == 1 && fo[0].isFile()) {
			return fo[0].getSize();
		}
		return 0;
	}

	private boolean isSerialNo() {
		// A key counts as registered when it has at least three characters and is not "DEMO":
		// null, "AB" and "DEMO" are unregistered, "ABC" is registered.
		return (serialKey != null && serialKey.length() >= 3 && !serialKey.equals("DEMO"));
	}

	private String logLine(String message) {
		// The timestamp keeps milliseconds, and each line ends in CRLF so appended lines stay
		// separate in the remote file.
		String dateTime = "" + TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss.SSS");

		// format: <data czas> 0000 AND INFO    <aplikacja>: <komunikat>
		String line = dateTime + " " + "0000" + " " + "AND" + " " + "INFO    " + appName + ": " + message;
		line += "\r\n";
		return line;
	}

	// Zapisz na SD-Card
	private File getSDCardDestDir(File sdcardPath) {
		// SD-card backups live in a fixed subtree per app name under sdcardPath, used by both
		// archive and restore.
		return new File(sdcardPath, "Galnolix/Backup/" + appName);
	}

	/**
	 * Dumps the current logcat buffer (-d) with thread and time columns into files/log/logcat.log
	 * under appDir. The previous dump is deleted first and the process is waited for; failures are
	 * journaled and the backup continues.
	 */
	private void exportLogCat() {
		// Archiwizacja zawartosci logu systemowego logcat.log
		try {
			File fileTmp = new File(appDir, "files/log/logcat.log");
			fileTmp.delete();

			String shell_command = "logcat -d -vthreadtime -f" + fileTmp.getAbsolutePath();
			Process logcat = Runtime.getRuntime().exec(shell_command);
			logcat.waitFor();

		} catch (Exception e) {
			eventJournal.logEvent(Level.SEVERE, "Błąd archiwizacji logu systemowego logcat.log", e);
		}
	}

	/**
	 * On K17 only, saves the settings of serial ports 1, 2, 3 and 12 (PC2) and the PC2 remap into
	 * the PortSettings section and commits them; restoreSystemParams reads the same keys back. Any
	 * failure is journaled and ignored.
	 */
	private void saveSystemParams(Activity activity) {

		TApp app = TApp.getInstance();

		if (app.isK17())
			try {
				TK17ServiceManager serviceManager = new TK17ServiceManager(activity);

				TConfigParamController configParamController = app.getConfigParamController();

				configParamController.writeParamAsString("PortSettings", "COM1", serviceManager.comParamToString(1));
				configParamController.writeParamAsString("PortSettings", "COM2", serviceManager.comParamToString(2));
				configParamController.writeParamAsString("PortSettings", "COM3", serviceManager.comParamToString(3));
				configParamController.writeParamAsString("PortSettings", "PC2", serviceManager.comParamToString(12));

				// odczyt rozkodowania modułu PC2
				IK17Service iK17Service = serviceManager.getService();
				if (iK17Service != null) {
					configParamController.writeParamAsString("PortSettings", "PC2map", String.valueOf(iK17Service.getPortRemap(12)));
				}
				configParamController.commit();

			} catch (Exception e) {
				// nie udalo sie
				eventJournal.logEvent(Level.SEVERE, "Błąd podczas archiwizacji parametrów portów COM", e);
			}
	}

	/**
	 * Runs only on K17 after loadBackupData promoted a restored file this session. It pushes the
	 * stored port strings back to the service and reapplies the PC2 remap only when it parsed to a
	 * positive number, with -1 as the fallback for a missing value.
	 */
	@Override
	public void restoreSystemParams(Activity activity) {
		TApp app = TApp.getInstance();
		if (app.isK17() && isBackupRestoredThisSession()) {
			TK17ServiceManager serviceManager = new TK17ServiceManager(activity);
			TConfigParamController configParamController = app.getConfigParamController();

			String comParam1 = configParamController.readParamAsStringWithDefault("PortSettings", "COM1", "");
			String comParam2 = configParamController.readParamAsStringWithDefault("PortSettings", "COM2", "");
			String comParam3 = configParamController.readParamAsStringWithDefault("PortSettings", "COM3", "");
			String comParamPC2 = configParamController.readParamAsStringWithDefault("PortSettings", "PC2", "");
			int pc2map = TTools.parseInt(configParamController.readParamAsStringWithDefault("PortSettings", "PC2map", ""), -1);

			try {
				serviceManager.comParamFromString(1, comParam1);
				serviceManager.comParamFromString(2, comParam2);
				serviceManager.comParamFromString(3, comParam3);
				serviceManager.comParamFromString(12, comParamPC2);

				if (pc2map > 0) {
					// ustawienie ponownie KOS dla porta PC2
					IK17Service iK17Service = serviceManager.getService();
					if (iK17Service != null) {
						iK17Service.setPortRemap(12, pc2map);
					}
				}

			} catch (RemoteException e) {
				// nie udalo sie
				eventJournal.logEvent(Level.SEVERE, "Błąd podczas przywracania z archiwum parametrów portów COM", e);
			}
		}
	}

	/**
	 * Posts the dialog to the UI thread and sleeps in 100 ms steps until it has an answer, so it
	 * must be called from a background thread. The result is the chosen index, or 9999 for cancel
	 * or a failure while building the dialog.
	 */
	private int showSelectionDialog(final Activity activity, final String titleText, final String values[], final boolean onlyUpperCase) {
		TRunnableSelectionDialog dialog = new TRunnableSelectionDialog(activity, titleText, values, onlyUpperCase);
		activity.runOnUiThread(dialog);
		while (dialog.getAnswer() == -1) {
			TTools.sleep(100);
		}
		return dialog.getAnswer();
	}

	/**
	 * Same polling pattern for a text answer: null means not yet answered, an empty string means
	 * cancel or failure, and anything else is the trimmed input.
	 */
	private String showDialog(final Activity activity, final String titleText, final String message, final boolean cancelable) {

		TRunnableQuestionDialog dialog = new TRunnableQuestionDialog(activity, titleText, message, cancelable);
		activity.runOnUiThread(dialog);
		while (dialog.getAnswer() == null) {
			TTools.sleep(100);
		}
		return dialog.getAnswer();
	}

	/**
	 * Its answer is read by the waiting thread and written on the UI thread; it is volatile and
	 * starts at -1, meaning unanswered.
	 */
	private class TRunnableSelectionDialog implements Runnable {

		private final Activity activity;
		private final String title;
		private final String options[];

		private volatile int answer = -1;

		@SuppressLint("DefaultLocale")
		public TRunnableSelectionDialog(final Activity activity, final String titleText, final String options[], final boolean onlyUpperCase) {
			this.activity = activity;
			this.title = titleText;
			// Upper-casing copies the array and leaves the caller's names untouched, so the
			// returned index still refers to the caller's array.
			if (onlyUpperCase) {
				this.options = new String[options.length];
				for (int index = 0; index < options.length; index++)
					this.options[index] = options[index].toUpperCase();
			} else
				this.options = options;
		}

		@Override
		public void run() {
			try {

				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);

				dlgBuilder.setIcon(R.drawable.ic_info);

				dlgBuilder.setTitle(title);
				dlgBuilder.setCancelable(false);

				// No item is preselected (-1); a tap records the index and closes the dialog at
				// once.
				dlgBuilder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						answer = which;
						dialog.dismiss();
					}
				});

				dlgBuilder.setNegativeButton(activity.getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// 9999 is the cancel value that TRunnableRecovery checks alongside -1.
						answer = 9999;
						dialog.dismiss();
					}
				});

				dlgBuilder.show();
			} catch (Throwable e) {
				// A failure to show the dialog counts as cancel, so the polling thread is
				// released.
				answer = 9999;
			}
		}

		private synchronized int getAnswer() {
			return this.answer;
		}

	}

	private class TRunnableQuestionDialog implements Runnable {

		private final Activity activity;
		private final String title;
		private final String message;
		private final boolean cancelable;

		/**
		 * Stays null until a button is pressed; the waiting thread polls it.
		 */
		private volatile String answer = null;

		public TRunnableQuestionDialog(final Activity activity, final String titleText, final String message, final boolean cancelable) {
			this.activity = activity;
			this.title = titleText;
			this.message = message;
			this.cancelable = cancelable;
		}

		@Override
		public void run() {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setIcon(R.drawable.ic_info);

				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(cancelable);

				// Set an EditText view to get user input
				final EditText input = new EditText(activity);
				// TYPE_CLASS_PHONE selects the phone-number keyboard for the input field.
				input.setInputType(InputType.TYPE_CLASS_PHONE);
				builder.setView(input);

				// Positive answer
				builder.setPositiveButton(activity.getString(R.string.app_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						answer = input.getText().toString().trim();
					}
				});

				// Negative answer
				builder.setNegativeButton(activity.getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// An empty string rather than null ends the wait and signals cancel.
						answer = new String("");
					}
				});

				// Show the dialog
				builder.show();

			} catch (Throwable e) {
				answer = new String("");
			}
		}

		private synchronized String getAnswer() {
			return this.answer;
		}
	}

	/**
	 * Background body of recoveryApp: either restores a given device directly, or takes the user
	 * through confirmation and device choice, then releases the progress dialog.
	 */
	private class TRunnableRecovery implements Runnable {

		final private Activity activity;
		final private ProgressListener progressListener;
		final private String devId;
		final private String folderName;
		final private IFinishListener finishListener;
		final private boolean backVersionAllowed;

		private TRunnableRecovery(Activity activity, ProgressListener progressListener, String devId, String folderName, boolean backVersionAllowed,
				IFinishListener finishListener) {
			this.activity = activity;
			this.progressListener = progressListener;
			this.devId = devId;
			this.folderName = folderName;
			this.finishListener = finishListener;
			this.backVersionAllowed = backVersionAllowed;
		}

		@Override
		public void run() {
			boolean ok = false;
			try {
				if (devId != null) {
					// With a device ID given, the registered licence, or else folderName, names
					// the top directory, and myDevice true selects the current-device completion
					// text.
					ok = recoveryApp(progressListener, isSerialNo() ? TAppBackupNoviCloud.serialKey : folderName, devId, backVersionAllowed, true);
				} else {
					// zapytaj czy wykonać całkowite przywracanie
					if (alertUI.showQuestion(activity, activity.getString(R.string.app_backup_recovery), activity.getString(R.string.app_backup_recoveryQuestion),
							false) == IAlertUI.AnswerType.YES) {

						// wybierz jakie dane chcesz przywrocic

						String[] recoverAction = new String[2];
						recoverAction[0] = activity.getString(R.string.app_backup_currentDevice); // 0
						recoverAction[1] = activity.getString(R.string.app_backup_otherDevice); // 1
						// Index 0 is this device and 1 another device; 9999 (cancel) falls to the
						// default branch.
						int userAnswer = showSelectionDialog(activity, activity.getString(R.string.app_backup_dataSourceQuestion), recoverAction, false);
						switch (userAnswer) {

						// Unregistered installs pass null, so recoveryApp uses appName/deviceId.
						case 0:
							// przywracanie dla tego urządzenia
							ok = recoveryApp(progressListener, isSerialNo() ? TAppBackupNoviCloud.serialKey : null, getDeviceId(), backVersionAllowed, true);
							break;

						case 1:
							// źródło licencji: 0 - bieżąca licencja, 1 - kod aktywacyjny
							final int licenceSource = 0;
							switch (licenceSource) {

							case 0: {
								// Lists the devices stored under the current licence; null means
								// the error was already shown.
								String[] devices = getDevicesList(progressListener, TAppBackupNoviCloud.serialKey);
								if (devices != null)
									if (devices.length == 0)
										alertUI.showInfoMessage(activity, R.string.app_backup_noDevices);
									else {
										// wybierz urzadzenie
										userAnswer = showSelectionDialog(activity, activity.getString(R.string.app_backup_deviceQuestion), devices, true);
										// Device names were shown upper-cased, but the index picks
										// the original name from devices.
										if (userAnswer != -1 && userAnswer != 9999)
											ok = recoveryApp(progressListener, TAppBackupNoviCloud.serialKey, devices[userAnswer], backVersionAllowed, false);
										else
											alertUI.showInfoMessage(activity, R.string.app_backup_recoveryCanceled);
									}
								break;
							}

							case 1: {
								String newLicence;
								// wpisz code
								newLicence = showDialog(activity, activity.getString(R.string.app_backup_activationCode),
										activity.getString(R.string.app_backup_activationCodeQuestion), false);
								if (newLicence.length() == 0) {
									alertUI.showInfoMessage(activity, R.string.app_backup_NoActivationCode);
									break;
								}
								// sprawdz wygenerowaną licencję
								newLicence = TApp.getInstance().getSerialization().getSerialNo(newLicence);
								if (newLicence != null) {
									recoverAction = getDevicesList(progressListener, newLicence);
									if (recoverAction != null)
										if (recoverAction.length == 0)
											alertUI.showInfoMessage(activity, R.string.app_backup_noDevices);
										else {
											// wybierz urzadzenie
											userAnswer = showSelectionDialog(activity, activity.getString(R.string.app_backup_deviceQuestion), recoverAction, true);
											if (userAnswer != -1 && userAnswer != 9999)
												ok = recoveryApp(progressListener, newLicence, recoverAction[userAnswer], backVersionAllowed, false);
											else
												alertUI.showInfoMessage(activity, R.string.app_backup_recoveryCanceled);
										}
								}
								break;
							}

							default:
								alertUI.showInfoMessage(activity, R.string.app_backup_recoveryCanceled);
							}
							break;

						default:
							alertUI.showInfoMessage(activity, R.string.app_backup_recoveryCanceled);
						}

					} else {
						alertUI.showInfoMessage(activity, R.string.app_backup_recoveryCanceled);
					}

					// Reached only on the interactive path; the direct device path does not call
					// onCancel.
					if (activity instanceof DialogInterface.OnCancelListener) {
						((DialogInterface.OnCancelListener) activity).onCancel(null); // czysci flage
					}
				}
			} catch (Throwable ee) {

				// Errors end here without onDefeat, so finishListener hears only about success.
				TApp.getAlertUI().showErrorMessage(activity, R.string.app_backup_recoveryError, ee);

			}

			// zwalniamy progressDlg
			try {
				// Released on every path; onSuccess is called only when a recovery returned true.
				progressListener.release();
				if (finishListener != null && ok)
					finishListener.onSuccess(null);
			} catch (Throwable e) {
				// zabezpieczenie
			}
		}

	}

	/**
	 * Background body of archiveToSDCard: copies the log zip and every other existing entry into
	 * the SD-card backup folder. beforeBackupListener and finishListener are called without null
	 * checks, so both must be supplied.
	 */
	private class TRunnableArchiveToSDCard implements Runnable {

		final private Activity activity;
		final private ProgressListener progressListener;
		final private File sdcardPath;
		final private IBeforeBackupListener beforeBackupListener;
		final private IFinishListener finishListener;

		private TRunnableArchiveToSDCard(File sdcardPath, Activity activity, ProgressListener progressListener, IBeforeBackupListener beforeBackupListener,
				IFinishListener finishListener) {
			this.activity = activity;
			this.progressListener = progressListener;
			this.sdcardPath = sdcardPath;
			this.beforeBackupListener = beforeBackupListener;
			this.finishListener = finishListener;
		}

		@Override
		public void run() {
			try {
				decideAboutSaveCloud(activity, true);

				beforeBackupListener.onBeforeBackup(progressListener);
				// Clears the rad-log directory so that waitForRadLog below only accepts a freshly
				// written file.
				deleteRadLog();

				progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressBackup));

				TTools.sleep(200);

				saveSystemParams(activity);

				// katalog docelowy
				File sdcardDir = getSDCardDestDir(sdcardPath);
				sdcardDir.mkdirs();

				// export logcat
				progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressLogCat));
				exportLogCat();

				IAlertUI.AnswerType answer = IAlertUI.AnswerType.YES;

				if (answer == IAlertUI.AnswerType.YES) {

					// zarchiwizuj dziennik
					archiveLogFiles(progressListener);
					// skopiuj archiwum dziennika
					File logFile = new File(TAppBackupNoviCloud.appLogArchiveDir);
					// Copied under the fixed name archiveLog.zip, after which the local zip is
					// removed.
					File dstFile = new File(sdcardDir, "archiveLog.zip");

					progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileBackup) + "\n[" + dstFile.getName() + "]");
					TTools.sleep(200);
					TTools.copyIOFile(logFile, dstFile);

					logFile.delete();
				} else {
					alertUI.showInfoMessage(activity, activity.getString(R.string.app_backup_logArchive), activity.getString(R.string.app_backup_logArchiveCanceled));
				}

				for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
					if (info.fileType == EFileType.ftLog)
						continue; // logi zarchiwizowane wyżej
					else {
						File fileSrc = createFullPath(info.fileName);

						if (info.fileType == EFileType.ftRadLog && !waitForRadLog(info, progressListener))
							continue;

						if (!fileSrc.exists())
							continue;

						// Files are stored flat by bare name, which the restore relies on when it
						// looks them up with new File(fileName).getName().
						File fileDst = new File(sdcardDir, fileSrc.getName());

						progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileBackup) + "\n[" + fileDst.getName() + "]");
						 TTools.sleep(200);
						 TTools.copyIOFile(fileSrc, fileDst);
					}

				progressListener.setOperationStageDescription("");
				alertUI.showInfoMessage(activity, activity.getString(R.string.app_backup_logArchive), activity.getString(R.string.app_backup_logArchiveInfo) + " "
						+ sdcardDir.getPath());

				finishListener.onSuccess(null);
			} catch (Throwable ee) {
				finishListener.onDefeat(null);
				TApp.getAlertUI().showErrorMessage(activity, R.string.app_backup_archiveError, ee);
			} finally {
				// Runs after success or failure, removing any rad-log directory created while
				// waiting.
				deleteRadLog();
			}

			try {
				// zwalniamy progressDlg
				progressListener.release();
			} catch (Throwable e) {
				// zabezpieczenie
			}
		}
	}

	/**
	 * Background body of restoreFromSDCard. It validates the SD-card copy, asks for confirmation
	 * showing the database file's modification time, then copies the database and configuration
	 * files into .tmp siblings for loadBackupData to promote.
	 */
	private class TRunnableRestoreFromSDCard implements Runnable {

		final private Activity activity;
		final private ProgressListener progressListener;
		final private File sdcardPath;
		final private boolean backVersionAllowed;
		final private IFinishListener finishListener;

		private TRunnableRestoreFromSDCard(File sdcardPath, Activity activity, ProgressListener progressListener, boolean backVersionAllowed, IFinishListener finishListener) {
			this.activity = activity;
			this.progressListener = progressListener;
			this.sdcardPath = sdcardPath;
			this.backVersionAllowed = backVersionAllowed;
			this.finishListener = finishListener;
		}

		@Override
		public void run() {
			try {
				// katalog docelowy
				File sdcardDir = getSDCardDestDir(sdcardPath);
				File dbFile = null;

				// The first ftDatabase entry stands for the backup: its absence from the list is
				// an unexpected error, and its absence on the card is a missing-file error.
				for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
					if (info.fileType == EFileType.ftDatabase) {
						dbFile = new File(sdcardDir, new File(info.fileName).getName());
						break;
					}
				if (dbFile == null) {
					throw new Exception(activity.getString(R.string.app_err_UnexpectedError));
				}
				if (!dbFile.exists())
					throw new Exception(activity.getString(R.string.app_backup_fileNotExists) + " " + dbFile.getAbsolutePath());

				IDateTime dateTime = TDateTimeFactory.createDateTime(dbFile.lastModified());
				// czy wymagana aktualna wersja aplikacji - porównujemy wersje
				// plikow
				if (!backVersionAllowed) {
					// Checked before asking the user, so an incompatible backup is reported
					// without a confirmation prompt.
					IXMLElement rootElement = importXMLAppInfoSD(sdcardDir, TAppBackupNoviCloud.filesList);
					if (rootElement != null)
						verifyVersionCode(rootElement);
				}

				// zapytaj o przywrócenie kopii z podaną datą
				String msg = activity.getString(R.string.app_backup_reallyWantToRestoreThis, dateTime.toStringFormatted("yyyy-MM-dd HH:mm:ss"));

				IAlertUI.AnswerType answer;
				answer = TApp.getAlertUI().showQuestion(activity, activity.getString(R.string.app_backup_recovery), msg, false);
				// czy rozpoczac restorowanie
				if (answer == IAlertUI.AnswerType.YES) {
					// Every required file is checked before any copy, so a missing one aborts
					// without writing any .tmp file.
					progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressRestore));
					// sprawdz istnienie archiwow
					for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
						if (info.fileType == EFileType.ftDatabase || info.fileType == EFileType.ftConfig)
							if (!new File(sdcardDir, new File(info.fileName).getName()).exists())
								throw new Exception(activity.getString(R.string.app_backup_fileNotExists) + " " + new File(sdcardDir, new File(info.fileName).getName()).getName());

					for (TAppBackupFileInfo info : TAppBackupNoviCloud.filesList)
						if (info.fileType == EFileType.ftDatabase || info.fileType == EFileType.ftConfig) {
							progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_progressFileRestore) + "\n["
									+ new File(info.fileName).getName() + "]");

							// Copies land beside the live files as .tmp, and the live files stay
							// in use until the next loadBackupData.
							File fileTmp = createFullPath(createTmpName(info.fileName));
							TTools.copyIOFile(new File(sdcardDir, new File(info.fileName).getName()), fileTmp);
						}
					progressListener.setOperationStageDescription(activity.getString(R.string.app_backup_restart));
					alertUI.showCommonMessage(activity, activity.getString(R.string.alertUi_info), activity.getString(R.string.app_backup_recoveryComplete2),
							activity.getString(R.string.app_backup_doRestartButtonCaption), "", 5000, "", R.drawable.ic_info);

					// Any answer other than YES skips this block, so nothing is copied and
					// finishListener is not called.
					if (finishListener != null)
						finishListener.onSuccess(null);
				}
			} catch (EBackupVersionException e) {
				// niezgodna wersja
				final String msg = activity.getString(R.string.app_backup_versionIncorrect, e.backupVersionString, e.currentVersionString);

				eventJournal.logEvent(Level.WARNING, msg);
				alertUI.showWarningMessage(activity, activity.getString(R.string.alertUi_warning), msg);

			} catch (Throwable ee) {
				// Any other failure, including a missing file, is shown as a restore error without
				// notifying finishListener.
				TApp.getAlertUI().showErrorMessage(activity, R.string.app_backup_restoreError, ee);
			} finally {
				// zwalniamy progressDlg
				progressListener.release();
			}

		}

	}

}
