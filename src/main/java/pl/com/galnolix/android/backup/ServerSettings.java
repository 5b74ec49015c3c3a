/*
 * Holds server-side settings for the backup classes: five strings decrypted from fixed
 * ciphertexts, the port number and a connection field. All values are set once in the constructor,
 * so any subclass, such as ArchiveFileReloader, pays for the decryption each time it is created.
 */
package pl.com.galnolix.android.backup;

import org.socket.plain.c;
import pl.com.galnolix.crypto.CodecException;
import pl.com.galnolix.crypto.StringCipher;

public class ServerSettings {
    /**
     * Left null by the constructor.
     */
    public c connection;
    private final String serverParamA;
    private final String serverParamB;
    private final String serverParamC;
    private final String serverParamD;
    private final String serverParamE;
    private final int port;

    public ServerSettings() {
        serverParamA = decryptString("021196129054023156116199238012186158197157165050235010247219158105064240187244015196015012049141252254162119030017060235111243056077157072132241");
        serverParamB = decryptString("049099074151196018022194152212014178003232185197032027039024147089222171050022075244104099086209017038140200242209118144168206019160222040128134");
        serverParamC = decryptString("171050132006139245158137214015209180117111221129236054077157073196252186159121008159097229176234222077188002183112209186092026070099189000006077");
        serverParamD = decryptString("202043017174055208106073191135150084095080160145141168024233106076163008209031195214090113094017110207087006214032024107013239234127121049107002");
        serverParamE = decryptString("158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048");
        // Set once here and never reassigned, since the field is final.
        port = 989;
        connection = null;
    }

    /**
     * Returns an empty string when StringCipher throws CodecException, so a failed decryption
     * leaves that setting empty instead of aborting construction.
     */
    private String decryptString(final String str) {
        try {
            return StringCipher.decrypt(str, "<STRING_CIPHER_KEY>");
        } catch (CodecException e) {
            return "";
        }
    }
}
