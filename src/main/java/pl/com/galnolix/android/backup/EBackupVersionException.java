/*
 * Checked exception that carries the version code and version string of a backup and of the
 * running application. getMessage reports only the two strings, for example "(backup: 1.2,
 * current: 1.3)". The numeric codes are package-private fields.
 */
package pl.com.galnolix.android.backup;

public class EBackupVersionException extends Exception {

  private static final long serialVersionUID = 1L;
  
  final int backupVersionCode;
  final String backupVersionString;
  final int currentVersionCode; 
  final String currentVersionString;
  
  public EBackupVersionException(int backupVersionCode, 
                                 String backupVersionString, 
                                 int currentVersionCode, 
                                 String currentVersionString ) {
    super();
    this.backupVersionCode = backupVersionCode; 
    this.backupVersionString = backupVersionString; 
    this.currentVersionCode = currentVersionCode;
    this.currentVersionString = currentVersionString;
  } // EBackupVersionException
  
  
  @Override
  public String getMessage() { 
    return String.format("(backup: %s, current: %s)", backupVersionString, currentVersionString);
  } // getMessage

} // EBackupVersionException
