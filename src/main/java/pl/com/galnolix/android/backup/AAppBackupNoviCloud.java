/*
 * Opens an authenticated FTPS session for backup transfers and turns FTP directory listings into
 * arrays of names. The host, user, password, keystore asset name and keystore password are stored
 * encoded, and decode turns them into plain text when the instance is created. connectFTPS builds
 * an SSL context from the keystore asset, connects in implicit TLS mode and logs in. It then sets
 * binary, protected-data and passive settings, and leaves the client in the public ftpsClient
 * field for callers to use.
 */
package pl.com.galnolix.android.backup;

import android.content.Context;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

import pl.com.galnolix.android.tools.TAndroTools;
import pl.com.galnolix.encfile.EEncCryptException;
import pl.com.galnolix.encfile.TEncFileFactory;
import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.utilitiesandroid.R;

public class AAppBackupNoviCloud {

  private final static String ENCRYPT_PASSWD = "Brak połączenia z serwerem PC-Market";
  
  private final String fileBks     = decode("062117016087135101061072210164178248112138149126024089195148024118083083129018183191042116051052073077157204022048120179192094105106047095011135");
  private final String passBks     = decode("158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048");
  private final String ftpHost     = decode("072113102189065072131061052089047160209178018199196165093244051203111195134185055181171075124216226066246207164025250238160098008223249224121226");
  /**
   * 990 is the usual port for implicit FTPS, which fits the true flag passed to the FTPSClient
   * constructor.
   */
  private final int ftpPort        = 990;
  private final String ftpUser     = decode("021196129054023156116199238012186158197157165050235010247219158105064240187244015196015012049141252254162119030017060235111243056077157072132241");
  private final String ftpPass     = decode("049099074151196018022194152212014178003232185197032027039024147089222171050022075244104099086209017038140200242209118144168206019160222040128134");

  public FTPSClient ftpsClient;
    
  public AAppBackupNoviCloud() {
    ftpsClient = null;    
  } // AAppBackupNoviCloud
  
  // Metoda tworzy klienta i nawiązuje połączenie
  // Wyjątki:
  // IOException - Błąd nawiązywania połączenia
  public void connectFTPS( ProgressListener listener, Context context ) throws SocketException, IOException {
    listener.setOperationStageDescription( context.getString( R.string.app_backup_connServer ) );
    SSLContext ctx = TAndroTools.createSSLContext( context.getResources().getAssets().open( fileBks ), passBks );
    // true selects implicit TLS, so the handshake starts as soon as the socket opens, before any
    // FTP command is sent.
    ftpsClient = new FTPSClient( true, ctx );
    ftpsClient.connect( ftpHost, ftpPort );
    // The server's reply text is read before disconnecting, so it can go into the exception
    // message.
    if ( !ftpsClient.login( ftpUser, ftpPass ) ) {
      String reply = ftpsClient.getReplyString();
      ftpsClient.disconnect();
      throw new IOException( "FTP login failed: " + reply );
    }
    ftpsClient.setFileType( FTPClient.BINARY_FILE_TYPE );
    // PBSZ 0 has to be sent before PROT, and PROT P makes the data connections use TLS as well as
    // the control connection.
    ftpsClient.execPBSZ( 0 );
    ftpsClient.execPROT( "P" );
    // In passive mode the client opens each data connection itself.
    ftpsClient.enterLocalPassiveMode();    
  } // connectFTPS
  
  /**
   * Keeps the order of the listing, and an empty array gives an empty result; a null array throws
   * NullPointerException in the for-each loop.
   */
  public String[] convertToListNames(FTPFile[] fList) {
    ArrayList<String> resultList = new ArrayList<String>();
    for (FTPFile f : fList) {
      resultList.add(f.getName());
    }
    return resultList.toArray(new String[resultList.size()]);
  } // convertToListNames
  
  /**
   * Each encoded field passes through TEncFileFactory.decryptPasswd with the fixed ENCRYPT_PASSWD
   * key. Any decryption or runtime failure yields an empty string instead of an exception, which
   * then surfaces later in connectFTPS.
   */
  private String decode( String value ) {
    try {
      return TEncFileFactory.decryptPasswd( value, ENCRYPT_PASSWD );
    } catch (EEncCryptException | RuntimeException e) {
      return "";
    }
  }
      
} // AAppBackupNoviCloud
