/*
 * Callback type that IAppBackup's backup and archive methods take, and it receives a
 * ProgressListener.
 */
package pl.com.galnolix.android.backup;

import pl.com.galnolix.progress.ProgressListener;

public interface IBeforeBackupListener {
  void onBeforeBackup( ProgressListener progressListener );
}
