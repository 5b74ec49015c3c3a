/*
 * Backs up the app's files to an Apache FtpServer with implicit TLS on a free loopback port, and
 * restores them. setUp generates a PKCS12 key with keytool, trusts it on the client, creates one
 * user whose home is a temporary folder, and adds a ftplet that can refuse the db.sqlite upload.
 * LoopbackBackup overrides connectFTPS to open a session on that server. Each test fills appDir
 * with four files and runs backupApp, checking its listener right after the call returns, then
 * inspects the folder named by the serial, the application name and the device id. Restore tests
 * run recoveryApp, pump the looper, and then build a new backup object, whose loadBackupData swaps
 * the restored copies in.
 */
package pl.com.galnolix.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.application.IAlertUI;
import pl.com.galnolix.android.backup.TAppBackupFileInfo.EFileType;
import pl.com.galnolix.android.serialization.TAppSerialization;
import pl.com.galnolix.android.tools.IFinishListener;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.progress.ProgressListener;

/**
 * The app's files backed up to an FTPS server (Apache FtpServer, implicit TLS, on 127.0.0.1) and
 * restored from it. The code reads the server's address, login and keystore only from encrypted
 * literals and an asset, none of which is decoded here: the test takes over connectFTPS, the one
 * method that reads them, and opens the same implicit-TLS session on the test server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackupTestApp.class)
public class TAppBackupNoviCloudTest {

    /**
     * The first segment of the remote folder; it is also the serial passed to initialize.
     */
    private static final String SERIAL = "M330AB12CD34";
    /**
     * Used for the keystore, the private key and the FTP user alike.
     */
    private static final String PASSWORD = "haslo1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private int port;
    private SSLContext clientSsl;
    private File home;
    private File appDir;
    private Activity activity;
    /** Set to make the server refuse the database upload, as with a full disk. */
    private volatile boolean refuseDbUpload;
    /**
     * Written from whichever thread raises an alert and read by the test, hence a copy-on-write
     * list.
     */
    private final List<String> alerts = new CopyOnWriteArrayList<String>();
    /**
     * The server is expected to hold the database and the config under their own names and the log
     * zipped as archiveLog.zip; appinfo.xml carries the version that a restore compares.
     */
    private final TAppBackupFileInfo[] files = {
        new TAppBackupFileInfo("files/db.sqlite", EFileType.ftDatabase),
        new TAppBackupFileInfo("files/config.xml", EFileType.ftConfig),
        new TAppBackupFileInfo("files/appinfo.xml", EFileType.ftFileInfo),
        new TAppBackupFileInfo("files/log/app.log", EFileType.ftLog)};

    /** The backup with the test server's address, login and certificate in place of the hidden ones. */
    private class LoopbackBackup extends TAppBackupNoviCloud {
        /**
         * Alerts go to the recording proxy, so tests can read them from alerts.
         */
        LoopbackBackup() {
            super(EventJournalFactory.createTypeDependentEventJournal("", null), recordingAlertUI());
        }

        @Override
        public void connectFTPS(ProgressListener listener, Context context) throws IOException {
            // true selects implicit TLS, matching the listener's setImplicitSsl; clientSsl trusts
            // only the generated key.
            ftpsClient = new FTPSClient(true, clientSsl);
            ftpsClient.connect("127.0.0.1", port);
            ftpsClient.login("kasa", PASSWORD);
            // Binary mode transfers bytes unchanged, so the file contents compare exactly.
            ftpsClient.setFileType(FTP.BINARY_FILE_TYPE);
            // PBSZ 0 followed by PROT P makes the data connections use TLS as well as the control
            // connection.
            ftpsClient.execPBSZ(0);
            ftpsClient.execPROT("P");
            // In passive mode the client opens each data connection to the server, which works on
            // loopback.
            ftpsClient.enterLocalPassiveMode();
        }
    }

    private IAlertUI recordingAlertUI() {
        return (IAlertUI) Proxy.newProxyInstance(IAlertUI.class.getClassLoader(), new Class<?>[] {IAlertUI.class},
                (proxy, method, args) -> {
                    // Records the method name followed by each argument after " | ", for example
                    // "showWarningMessage | …"; the version test matches on that prefix.
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args) {
                        call.append(" | ").append(arg);
                    }
                    alerts.add(call.toString());
                    // YES to every question, null from every other method.
                    return method.getReturnType() == IAlertUI.AnswerType.class ? IAlertUI.AnswerType.YES : null;
                });
    }

    /**
     * Every call returns null, so progress reports go nowhere.
     */
    private static ProgressListener silentProgress() {
        return (ProgressListener) Proxy.newProxyInstance(ProgressListener.class.getClassLoader(),
                new Class<?>[] {ProgressListener.class}, (proxy, method, args) -> null);
    }

    @Before
    public void setUp() throws Exception {
        File keystore = new File(tmp.getRoot(), "ftp.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        // A non-zero exit code fails setUp before the missing keystore is read.
        assertEquals(0, keytool.waitFor());
        // The keystore that holds the server's key is also loaded as the client's trust store, so
        // the client trusts exactly that self-signed certificate.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            trusted.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        clientSsl = SSLContext.getInstance("TLS");
        // No key managers: the client presents no certificate of its own.
        clientSsl.init(null, tmf.getTrustManagers(), null);

        home = tmp.newFolder("ftp");
        org.apache.ftpserver.ftplet.UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("kasa");
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // Without WritePermission the user's uploads would be refused.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword(PASSWORD);
        ssl.setKeyPassword(PASSWORD);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 picks a free port; the socket is closed again so the server can bind to that
        // port.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        listener.setPort(port);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        listener.setImplicitSsl(true);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        factory.getFtplets().put("refuse", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // Only the db.sqlite upload is refused, and only once the flag is set; every other
                // upload proceeds as usual.
                if (!refuseDbUpload || !request.getArgument().equals("db.sqlite"))
                    return FtpletResult.DEFAULT;
                // Sends 552 and returns SKIP, so the upload is not carried out and the client sees
                // the refusal.
                session.write(new DefaultFtpReply(FtpReply.REPLY_552_REQUESTED_FILE_ACTION_ABORTED_EXCEEDED_STORAGE, "Brak miejsca"));
                return FtpletResult.SKIP;
            }
        });
        server = factory.createServer();
        server.start();

        appDir = tmp.newFolder("app");
        write("files/db.sqlite", "baza v1");
        write("files/config.xml", "<Config><Basic/></Config>");
        // Version 1.0 with code 1 stands for the installed build; the version test uploads a
        // higher one.
        write("files/appinfo.xml", appInfo("1.0", 1));
        write("files/log/app.log", "dziennik");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static String appInfo(String version, int code) {
        return "<AppInfo><AppVersion>" + version + "</AppVersion><AppVersionCode>" + code + "</AppVersionCode></AppInfo>";
    }

    private void write(String name, String text) throws IOException {
        File file = new File(appDir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private LoopbackBackup backup() {
        LoopbackBackup backup = new LoopbackBackup();
        backup.loadBackupData(appDir.getAbsolutePath(), files);
        backup.initialize(activity, "GastroPhone", SERIAL);
        return backup;
    }

    private static IFinishListener finish(final AtomicBoolean success) {
        return new IFinishListener() {
            @Override public void onSuccess(Object o) { success.set(true); }
            // A failed run leaves the flag false.
            @Override public void onDefeat(Object o) { }
        };
    }

    /** Runs the main looper until the condition holds (the restore works on its own thread). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds; the assertion after the loop fails if the
        // condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("nie zakończono", done.getAsBoolean());
    }

    private File remoteDir() {
        // The server folder for this device: the serial, then the application name given to
        // initialize, then the device id.
        return new File(home, SERIAL + "/GastroPhone/" + TAppSerialization.getDeviceID(activity));
    }

    @Test
    public void filesBackedUpToTheServerAndRestoredFromIt() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // The flag is checked right after the call, so backupApp has run to its end by the time it
        // returns here.
        backup().backupApp(activity, silentProgress(), null, finish(done), false);
        assertTrue(alerts.toString(), done.get());

        File remote = remoteDir();
        assertEquals("baza v1", read(new File(remote, "db.sqlite")));
        assertEquals("<Config><Basic/></Config>", read(new File(remote, "config.xml")));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(remote, "archiveLog.zip")))) {
            assertEquals("app.log", zip.getNextEntry().getName());
        }
        assertTrue(read(new File(remote, "backup.log")).contains("Archiwizacja danych zakończona poprawnie"));
        // After a successful backup no db.tmp is left on the server.
        assertFalse(new File(remote, "db.tmp").exists());

        // the data change on the device, then the backup is restored: the copies wait as .tmp
        // files and are swapped in at the next start (loadBackupData)
        write("files/db.sqlite", "baza v2");
        write("files/config.xml", "<Config/>");
        AtomicBoolean restored = new AtomicBoolean();
        // The device id selects which device's folder on the server is restored.
        backup().recoveryApp(activity, TAppSerialization.getDeviceID(activity), null, false, finish(restored));
        await(restored::get);
        // Straight after the restore, the live database still holds the newer text.
        assertEquals("baza v2", read(new File(appDir, "files/db.sqlite")));

        // A new backup object runs loadBackupData, which swaps the waiting copies in.
        LoopbackBackup next = backup();
        assertTrue(next.isBackupRestoredThisSession());
        assertEquals("baza v1", read(new File(appDir, "files/db.sqlite")));
        assertEquals("<Config><Basic/></Config>", read(new File(appDir, "files/config.xml")));
        assertFalse(new File(appDir, "files/db.tmp").exists());
    }

    @Test
    public void aRefusedUploadFailsTheBackupAndKeepsTheLastGoodOne() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        backup().backupApp(activity, silentProgress(), null, finish(done), false);
        assertTrue(alerts.toString(), done.get());

        write("files/db.sqlite", "baza v2");
        // Set only after one good backup, so the server already holds version 1 of the database.
        refuseDbUpload = true;
        done.set(false);
        final AtomicBoolean defeated = new AtomicBoolean();
        backup().backupApp(activity, silentProgress(), null, new IFinishListener() {
            @Override public void onSuccess(Object o) { done.set(true); }
            @Override public void onDefeat(Object o) { defeated.set(true); }
        }, false);
        // The refused upload must end in onDefeat and never in onSuccess.
        assertFalse(done.get());
        assertTrue(defeated.get());
        // The earlier database is left on the server as db.tmp.
        assertEquals("baza v1", read(new File(remoteDir(), "db.tmp")));
    }

    @Test
    public void backupOfANewerAppVersionIsRefused() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        backup().backupApp(activity, silentProgress(), null, finish(done), false);
        assertTrue(alerts.toString(), done.get());
        // the backup on the server comes from a newer build than the installed one (versionCode 1)
        Files.write(new File(remoteDir(), "appinfo.xml").toPath(), appInfo("2.0", 2).getBytes(StandardCharsets.UTF_8));

        AtomicBoolean restored = new AtomicBoolean();
        alerts.clear();
        backup().recoveryApp(activity, TAppSerialization.getDeviceID(activity), null, false, finish(restored));
        // The restore never succeeds here, so the wait is for its warning rather than for the
        // restored flag.
        await(() -> alerts.stream().anyMatch(a -> a.startsWith("showWarningMessage")));
        String warning = alerts.stream().filter(a -> a.startsWith("showWarningMessage")).findFirst().get();
        // The warning names both versions, the archive's 2.0 and the installed 1.0.
        assertTrue(warning, warning.contains("archiwum: 2.0, bieżąca: 1.0"));
        assertFalse(restored.get());
        // No local .tmp is written and the live data stays unchanged.
        assertFalse(new File(appDir, "files/db.tmp").exists());
        assertEquals("baza v1", read(new File(appDir, "files/db.sqlite")));
    }
}
