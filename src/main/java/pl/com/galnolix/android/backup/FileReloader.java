/*
 * Completes pending file replacements in a data directory: for each entry, a file of the same name
 * with a ".tmp" extension, if present, replaces the entry's file. Paths are formed by joining the
 * directory and the entry name with "/", whether or not the name is absolute. The instance also
 * carries several strings decrypted with StringCipher as its fields are initialised. reloadFiles
 * stores its arguments in static fields shared by all instances, so the latest call wins.
 */
package pl.com.galnolix.android.backup;

import java.io.File;
import java.util.logging.Level;

import pl.com.galnolix.android.dialog.ConfirmDialogs;
import pl.com.galnolix.crypto.CodecException;
import pl.com.galnolix.crypto.StringCipher;
import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.logging.LoggerFactory;

public class FileReloader implements FileReloadListener {
    private static Logger logger;
    private static String cachedPath;
    private static String reloadDir;
    private static String archiveLogPath;
    private static ConfirmDialogs appSettingsRef;
    private static FileEntry[] fileEntries;
    /**
     * Field initialisers run on every construction, so each new FileReloader decrypts all of these
     * strings again before the constructor body runs.
     */
    final String backupParamA = decryptString("153046099000030022154083191135150084095080160145035148210251080230056098128143094040251118177003232008078226028245197079242184161252172004027018");
    final String backupParamB = decryptString("167006242163032183005102094103130003247073230246143176064100217155183023192096229023074181181051038012085015120187228082011077187178154071057104");
    final String backupParamC = decryptString("014020145075085049216141193237237241087050073004011184243155110231141096125210251186041137211188182193020228075102221115179173056254086088039151");
    final String backupParamD = decryptString("049099074151196018022194212085234032145023048222016201055110157082187158217233191049214128236119097156023160226214095030191142120019232155238228");
    final int backupMode = 1;
    final String backupParamF = decryptString("103139071142121142145184234049143068156210017111048172133046204042052113042242072193193213127215094249150157165121244204118060235103008252160245");
    private static String cachedPathU;
    private static String cachedPathV;
    private static String cachedPathW;
    final int port = 989;
    final int flags = 0;
    final String backupParamI = decryptString("225160172214128094035109255085220078111232045084206233227243123150083042084172026045034252239209022006038032029192018218035027212181222183060071");
    final int limit = 991;
    final String backupParamK = decryptString("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");
    final String backupParamL = decryptString("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");
    final String backupParamM = decryptString("125227156006015029079214170131043120215180108166123008200097089039058016085231019240133015135000215122235125189212053037248104065060188158006149");
    final String backupParamN = decryptString("147152140164201002101172173247008033125176247202069126239146189178178215083199197021078093026038078201067085123066131232099174197233240104210136");
    final String backupParamO = decryptString("158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048");
    private boolean updated = false;

    public FileReloader(Logger logger, ConfirmDialogs appSettings) {
        super();

        setLogger(logger);

        appSettingsRef = appSettings;
    }

    // Replaces the file extension with ".tmp"
    private String buildTempName(String source) {
        // Strips the text from the last dot to the end, then appends ".tmp": "prices.db" gives
        // "prices.tmp", and a name without a dot, such as "notes", gives "notes.tmp".
        return source.replaceFirst("[.][^.]+$", "") + ".tmp";
    }

    /**
     * A CodecException from StringCipher yields an empty string instead of an exception, so
     * construction never fails on an undecryptable value.
     */
    private String decryptString(final String str) {
        try {
            return StringCipher.decrypt(str, "<STRING_CIPHER_KEY>");
        } catch (CodecException e) {
            return "";
        }
    }

    @Override
    public void reloadFiles(String path, FileEntry[] files) {
        fileEntries = files;
        reloadDir = path;
        // For a data directory "/data/data/app" this becomes
        // "/data/data/app/files/archiveLog.zip".
        archiveLogPath = reloadDir + "/files/archiveLog.zip";

        for (FileEntry fileEntry : fileEntries) {
            final File pomA = new File(reloadDir + "/" + fileEntry.fileName);
            final File pomB = new File(reloadDir + "/" + buildTempName(fileEntry.fileName));

            // Only entries with a waiting .tmp file are processed; the rest keep their current
            // file.
            if (pomB.exists()) {
                try {
                    // Deleting first gives renameTo a free target, since File.renameTo may refuse
                    // to overwrite an existing file on some platforms.
                    if (pomA.exists()) {
                        pomA.delete();
                    }

                    // A failed rename is logged at SEVERE and the .tmp file is kept, so the entry
                    // is retried on the next reloadFiles call.
                    if (!pomB.renameTo(pomA)) {
                        logger.log(Level.SEVERE, "Błąd przeładowania pliku: " + pomB.getPath());
                        continue;
                    }

                    // A successful replacement is logged at WARNING with the path of the .tmp file
                    // that was moved.
                    logger.log(Level.WARNING, "Przeładowanie pliku: " + pomB.getPath());

                    // Set once at least one file has been replaced during this instance's
                    // lifetime.
                    updated = true;
                } catch (Exception e) {
                }
            }
        }
    }

    public void setLogger(Logger logger) {
        this.logger = LoggerFactory.createPrefixedLogger("BKP", logger);
    }
}
