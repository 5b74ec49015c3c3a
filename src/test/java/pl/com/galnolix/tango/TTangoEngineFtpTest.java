/*
 * Runs a TTangoEngine in FTP-manager mode against an in-process Apache FtpServer on 127.0.0.1. The
 * server's user kasa has write rights, and its home holds the kasa1 directory the engine is
 * pointed at. Each test writes a CFG file naming REQ01.txt, the task file and any data files into
 * that directory, starts the engine, and waits for the task file to be marked done as _EQ01.txt.
 * The Recorder takes the POS side: its listener is handed to the engine, it is given queued
 * answers, and delivered records are read from it with next(). Results are then read back from the
 * directory: data files, EQ error files and the ANS summary.
 */
package pl.com.galnolix.tango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.galnolix.tango.TangoTestSupport.Recorder;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.ftpmanager.TTangoFTPManagerOptions;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLU;
import pl.com.galnolix.tango.packets.reports.TDType_R_CashReport;

/**
 * The POS exchanging its task, report and programming files with a back office through an FTP
 * server (TTangoEngine in FTP-manager mode; Apache FtpServer on 127.0.0.1).
 */
public class TTangoEngineFtpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Recorder pos = new Recorder();
    private FtpServer server;
    private int port;
    private File remote;
    private File queue;
    private TTangoEngine engine;

    @Before
    public void setUp() throws Exception {
        // The engine works only strictly inside its schedule window 00:00-23:59: wait out those minutes.
        while (new SimpleDateFormat("HH:mm").format(new Date()).matches("00:00|23:59")) {
            Thread.sleep(1000);
        }

        // The FTP user's home is the ftp folder and the engine's cfgConfigDirectory is kasa1
        // inside it, so remote is where both sides meet on disk; queue is the engine's local
        // working path.
        File home = tmp.newFolder("ftp");
        remote = new File(home, "kasa1");
        assertTrue(remote.mkdir());
        queue = tmp.newFolder("queue");

        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("kasa");
        user.setPassword("tango");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // freePort picks the port before the server starts; it is read back after start for the
        // engine's options.
        listener.setPort(TangoTestSupport.freePort());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        port = listener.getPort();
    }

    @After
    public void tearDown() {
        // The null checks cover setUp failing before the server exists and tests that never start
        // the engine; communication is switched off before the server stops.
        if (engine != null) {
            engine.disableCommunication();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void write(String name, String... lines) throws Exception {
        // Remote files are written in Cp1250, while lines() reads results back in the platform
        // default charset.
        Files.write(new File(remote, name).toPath(), Arrays.asList(lines), Charset.forName("Cp1250"));
    }

    /** Starts the engine and waits until the back office's task file has been marked done. */
    private void runOnce() throws Exception {
        start(1);
        awaitDone();
    }

    /**
     * interval goes to cfgScheduleInterval; runOnce passes 1, while the re-enable test passes 0
     * and expects the first thread to end after one pass.
     */
    private void start(int interval) {
        TTangoFTPManagerOptions options = new TTangoFTPManagerOptions();
        options.cfgConfigAddress = "127.0.0.1";
        options.cfgConfigPort = port;
        options.cfgConfigLogin = "kasa";
        options.cfgConfigPassword = "tango";
        options.cfgConfigDirectory = "kasa1";
        options.cfgOptionsUseRECREQ = true;
        options.cfgOptionsChangeTaskFileName = true;
        options.cfgScheduleStart = "00:00";
        options.cfgScheduleStop = "23:59";
        options.cfgScheduleInterval = interval;
        options.cfgScheduleExport = new BitSet();
        options.cftScheduleReport = new BitSet();
        engine = new TTangoEngine(pos.listener, TangoTestSupport.silentJournal(), TangoTestSupport.silentJournal(),
                options, queue.getAbsolutePath() + File.separator);
        engine.enableCommunication();
    }

    private void awaitDone() throws Exception {
        File done = new File(remote, "_EQ01.txt");
        // Polls up to 150 times at 100 ms, about 15 seconds, for _EQ01.txt. With
        // cfgOptionsChangeTaskFileName set, REQ01.txt is expected to be gone as well, the done
        // file taking its place.
        for (int i = 0; i < 150 && !done.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("task file not marked done", done.exists());
        assertFalse(new File(remote, "REQ01.txt").exists());
    }

    private File remoteFile(String prefix) {
        File[] found = remote.listFiles((dir, name) -> name.startsWith(prefix));
        // Exactly one file may start with the prefix. The prefix is the failure message, so a
        // missing or duplicated result file is named.
        assertEquals(prefix, 1, found.length);
        return found[0];
    }

    private static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath(), Charset.defaultCharset());
    }

    private static String pluLine(String code, String name) throws Exception {
        // The line is built by the PLU record's own FTP-manager encoder, so the engine reads a
        // record in the form it writes itself.
        return new TDType_I_PLU(1, code, name, 850, "A", 2, "00000", 1, 0, "", true)
                .getPacket(ITangoEngine.TANGO_TYPE.FTP_MANAGER).getPacketAsString();
    }

    @Test
    public void ftpModeRunsTheTaskFileAndUploadsResults() throws Exception {
        TDType_R_CashReport report = new TDType_R_CashReport("+", 1500, 20, 300, 0, 0, 0, 100, 50);
        // The report is queued as the answer to getCashReport; its FTP-manager line is later
        // expected as the whole content of the QR-- data file.
        pos.queue("getCashReport", report);
        write("CFG.txt", "zadanie=REQ01.txt");
        // The task file has a report section asking R-- and a programming section naming the data
        // file DI--01.txt; the comment line is not expected to produce anything.
        write("REQ01.txt", "# zadania kasy 1", "[raport]", "R--", "[programowanie]", "DI--01.txt");
        write("DI--01.txt", pluLine("5901234123457", "Kawa czarna"));

        runOnce();

        TDType_I_PLU plu = (TDType_I_PLU) pos.next();
        assertEquals("5901234123457", plu.Kod_towaru);
        assertEquals("Kawa czarna", plu.Nazwa);
        // Tandem was passed as an empty string in pluLine and must come back empty.
        assertEquals("", plu.Tandem);
        File data = remoteFile("QR--");
        assertEquals(Collections.singletonList(report.getPacket(ITangoEngine.TANGO_TYPE.FTP_MANAGER).getPacketAsString()),
                lines(data));
        // The summary is named after the time the application is given as its last operation.
        String stamp = new SimpleDateFormat("yyyyMMddHHmm").format(pos.listener.getLastOperationTime());
        File summary = remoteFile("ANS");
        assertEquals("ANS" + stamp + ".txt", summary.getName());
        // Summary lines read section;code;result;description;data file; — the report names its
        // QR-- file, and programming reports I- with result 0 and no file. Blank lines are
        // filtered out before comparing.
        assertArrayEquals(new String[] {"[raport];R--;0;;" + data.getName() + ";", "[programowanie];I-;0;;;"},
                lines(summary).stream().filter(l -> !l.isEmpty()).toArray());
    }

    /** Communication switched off and on again works on. */
    @Test
    public void reenabledEngineRunsTheTaskFile() throws Exception {
        // Starting and at once stopping leaves the first pass without a CFG file; the files are
        // written only after communication is off.
        start(0);
        engine.disableCommunication();
        // The first thread ends after one pass, which fails for want of a CFG file.
        Thread.sleep(1000);
        write("CFG.txt", "zadanie=REQ01.txt");
        write("REQ01.txt", "# zadania kasy 1");
        // The second enable must start a fresh pass that now finds CFG.txt and runs REQ01.txt.
        engine.enableCommunication();

        awaitDone();
    }

    /** A CFG whose last line is blank names no task file; the task file on the server still runs. */
    @Test
    public void blankLastCfgLineStillRunsTheTaskFile() throws Exception {
        // The trailing empty string adds a blank last line to CFG.txt.
        write("CFG.txt", "zadanie=REQ01.txt", "");
        write("REQ01.txt", "# zadania kasy 1");

        runOnce();
    }

    /**
     * A programming line the POS can't take is reported with its error code and line number
     * (EQ file) and in the summary; the lines before it are still applied.
     */
    @Test
    public void rejectedProgrammingLineIsReported() throws Exception {
        write("CFG.txt", "zadanie=REQ01.txt");
        write("REQ01.txt", "[programowanie]", "DI--01.txt");
        // The second line is written by hand rather than by the encoder; it is the one the POS
        // refuses, as the second line of the data file.
        write("DI--01.txt", pluLine("1", "Herbata"), "I#09;1;2;Woda;300;A;2;00000;1;0;T;");

        runOnce();

        assertEquals("Herbata", ((TDType_I_PLU) pos.next()).Nazwa);
        // After the first PLU nothing else reached the POS, so the refused line was not applied.
        assertTrue(pos.received.isEmpty());
        String description = new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13)
                .getErrorDescription();
        // The EQI- file holds code 19, the exception's description and the failing line's number
        // 2. The summary repeats the code and description for I- with no data file.
        assertEquals(Collections.singletonList("19;" + description + ";2;"), lines(remoteFile("EQI-")));
        assertArrayEquals(new String[] {"[programowanie];I-;19;" + description + ";;"},
                lines(remoteFile("ANS")).stream().filter(l -> !l.isEmpty()).toArray());
    }
}
