package pl.com.galnolix.android.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.application.IAlertUI;
import pl.com.galnolix.android.backup.TAppBackupFileInfo.EFileType;
import pl.com.galnolix.android.tools.IFinishListener;
import pl.com.galnolix.eventlog.EventJournalFactory;

/**
 * The backup to the app's FTP servers. Their address, keystore and its password come from
 * encrypted literals that are not decoded here: the test puts 127.0.0.1 and a keystore asset of
 * its own in their place. Nothing listens on the main server's port, so the backup server (port
 * 991) is tried.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackupTestApp.class)
public class TAppBackupGalnolixTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so tearDown can close it; closing also ends the accept thread, whose blocked accept or
     * read then throws.
     */
    private ServerSocket backupServer;

    @After
    public void tearDown() throws Exception {
        if (backupServer != null) {
            backupServer.close();
        }
    }

    /**
     * Looks the field up only on TAppBackupGalnolix itself, so a field declared in a superclass
     * would fail with NoSuchFieldException; setAccessible opens private fields.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Field f = TAppBackupGalnolix.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void whenTheMainServerIsUnreachableNoLoginIsSentInPlainText() throws Exception {
        // the keystore asset the code opens
        File apk = tmp.newFile("keystore.zip");
        // A zip whose assets/ftp.bks entry the asset manager can serve once the file is added as
        // an asset path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/ftp.bks"));
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // load(null, null) creates an empty keystore; it is stored with the same password that
            // is later set as passBks, so the code can open it.
            keyStore.load(null, null);
            keyStore.store(zip, "haslo1".toCharArray());
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // addAssetPath is not public API, so it is called by reflection on the activity's own
        // AssetManager.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), apk.getPath());

        // the backup server: greets as an FTP server and records the lines it receives
        final List<String> received = new CopyOnWriteArrayList<String>();
        final AtomicBoolean connected = new AtomicBoolean();
        // Backlog 1 on loopback only; the thread accepts just one connection.
        backupServer = new ServerSocket(991, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = backupServer.accept()) {
                connected.set(true);
                OutputStream out = s.getOutputStream();
                // Without a greeting the client would not get past connecting, and so would never
                // send a command.
                out.write("220 Serwer kopii\r\n".getBytes(StandardCharsets.US_ASCII));
                // ISO-8859-1 maps every byte to a character, so any command can be decoded and
                // recorded.
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                for (String line; (line = in.readLine()) != null; ) {
                    received.add(line);
                    // Every command, whatever it is, gets a 530 refusal.
                    out.write("530 Brak dostepu\r\n".getBytes(StandardCharsets.US_ASCII));
                }
            } catch (Exception e) {
                // closed by the client or at tearDown
            }
        }).start();

        // Answers YES to every question that returns AnswerType and returns null from every other
        // call, so no step waits for a user.
        IAlertUI alertUI = (IAlertUI) Proxy.newProxyInstance(IAlertUI.class.getClassLoader(), new Class<?>[] {IAlertUI.class},
                (proxy, method, args) -> method.getReturnType() == IAlertUI.AnswerType.class ? IAlertUI.AnswerType.YES : null);
        TAppBackupGalnolix backup = new TAppBackupGalnolix(EventJournalFactory.createTypeDependentEventJournal("", null), alertUI);
        set(backup, "fileBks", "ftp.bks");
        set(backup, "passBks", "haslo1");
        set(backup, "ftpHost", "127.0.0.1");
        set(backup, "ftpHostLocal", "127.0.0.1");
        backup.loadBackupData(tmp.newFolder("app").getAbsolutePath(),
                new TAppBackupFileInfo[] {new TAppBackupFileInfo("files/db.sqlite", EFileType.ftDatabase)});
        // initialize comes after the fields are set and loadBackupData has run, so it sees the
        // loopback values.
        backup.initialize(activity, "GastroPhone", "DEMO");

        final AtomicBoolean finished = new AtomicBoolean();
        // Either outcome ends the wait; the assertions then look only at what the listener
        // received.
        backup.backupApp(activity, null, new IFinishListener() {
            @Override public void onSuccess(Object o) { finished.set(true); }
            @Override public void onDefeat(Object o) { finished.set(true); }
        });
        // Up to 300 rounds of 50 ms, about 15 seconds, running main-thread tasks while the backup
        // works.
        for (int i = 0; i < 300 && !finished.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("nie zakończono", finished.get());
        assertTrue("the backup server was tried", connected.get());
        // The recorded lines are the message, so a failure shows what was sent.
        assertFalse(received.toString(), received.stream().anyMatch(line -> line.startsWith("USER")));
    }
}
