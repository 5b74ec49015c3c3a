package pl.com.galnolix.android.backup;

import java.io.File;

import pl.com.galnolix.stela.tools.TTools;

/**
 * Opisuje plik który ma jest archiwizowany podczas backupu.
 * Określa typ pliku {@link EFileType}
 *
 */
public class TAppBackupFileInfo {
  public enum EFileType { ftDatabase, ftConfig, ftLog, ftFileInfo, ftRadLog };
  /**
   * May hold a full path; getShortFileName strips the directory part using the platform separator.
   */
  public final String fileName;
  public final EFileType fileType;

  public TAppBackupFileInfo( String fileName, EFileType fileType ) {
    this.fileName = fileName;
    this.fileType = fileType;
  } // TAppBackupFileInfo

  @Override
  public String toString() {
    // Returns the full stored name, not the short one.
    return fileName;
  }
  
  String getShortFileName() {
    return TTools.parseFileNameFromPath( fileName, File.separator );
  }
  
  
}
