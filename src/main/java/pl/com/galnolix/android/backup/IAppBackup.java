/*
 * Contract for an application backup service. Setters supply the alert UI, event journal, paths,
 * serial key and printer id. Further methods make backups, restore them, copy archives to and from
 * a chosen file, and report whether a restore already ran this session. Completion is signalled
 * through IFinishListener callbacks.
 */
package pl.com.galnolix.android.backup;

import android.app.Activity;

import java.io.File;

import pl.com.galnolix.android.application.IAlertUI;
import pl.com.galnolix.android.tools.IFinishListener;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.progress.ProgressListener;

/**
 * Interfejs do kopii zapasowej.
 *
 */
public interface IAppBackup {

  public abstract void updateAlertUI(IAlertUI myAlertUI);

  public abstract void setEventJournal(IEventJournal eventJournal);
  
  public abstract void initialize( Activity activity, String ddPath, String configPath );

  public abstract void setSerialKey(String serialKey);
  
  public abstract void setUniquePrinterId(String uniquePrinterId);

  public abstract void backupApp(final Activity activity, final IBeforeBackupListener listener, IFinishListener onFinishNotifier);

  /**
   * This overload adds an explicit ProgressListener and a quick flag, neither of which the
   * overload above takes.
   */
  public abstract void backupApp(final Activity activity, final ProgressListener progressListener, final IBeforeBackupListener listener, IFinishListener onFinishNotifier, boolean quick);
  
  public abstract void recoveryApp(final Activity activity);
  
  public abstract void recoveryApp(final Activity activity, String newSerialNumber, String newUniquePrinterId, boolean backupSystemParams, IFinishListener onFinishNotifier);

  public abstract void loadBackupData(final String configPath, TAppBackupFileInfo[] backupFileInfoArray);

  void restoreSystemParams(final Activity activity);

  public abstract boolean isBackupRestoredThisSession();
  
  void archiveToSDCard(final File selectedFile, final Activity activity, IBeforeBackupListener listener, IFinishListener onFinishNotifier);
  
  void restoreFromSDCard(final File selectedFile, final Activity activity, final boolean backupCurrentFileBeforeOverwrite, IFinishListener onFinishNotifier);
  

}
