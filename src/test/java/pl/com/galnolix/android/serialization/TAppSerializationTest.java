/*
 * Tests the device licensing data. keyStore fills the SQLite parameter store with one key's
 * parameters, and the first test reads them back as typed values and round-trips a devices XML
 * file through a temporary folder. The second test shows that changing a parameter after sealing
 * breaks the checksum, and that the device limit decides between new, update and refused
 * registrations. The third runs the start-up check against data sealed for another device and
 * records which alert methods it calls.
 */
package pl.com.galnolix.android.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.application.IAlertUI;
import pl.com.galnolix.android.serialization.TAppSerializationXMLFile.serializationMode;

/**
 * The device's serial data: the key's parameters in the SQLite store, sealed with a checksum tied
 * to the device, and the registered devices in the XML file kept on the registration server. The
 * registration check is tested only for what it refuses: no data is sealed for the device the test
 * runs on, and no module is made active.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TAppSerializationTest {

    /**
     * Fixed identifier of the device being registered in the devices file.
     */
    private static final String DEVICE = "0f2c6a1e-0000-1111-2222-333344445555";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The table is cleared first, so each test starts from the same five rows whatever earlier
     * tests left behind. Dates are stored as yyyyMMdd text and are read back as date values.
     */
    private TAppSerializationDBFile keyStore() {
        TAppSerializationDBFile db = new TAppSerializationDBFile(RuntimeEnvironment.getApplication());
        db.cleanTable();
        db.insertParam("SerialNo", "M330AB12CD34", "Info", "true");
        db.insertParam("DataSerializacji", "20240115", "Info", "true");
        db.insertParam("GastroPhone", "0", "Moduly", "true");
        db.insertParam("GastroPhone_DataDemo", "20301231", "Moduly", "true");
        db.insertParam("GastroPhone_IloscStanowisk", "3", "Moduly", "true");
        return db;
    }

    @Test
    public void serialDataSavedAndReadBackFromTheStoreAndTheDevicesFile() throws Exception {
        TAppSerializationDBFile db = keyStore();

        // The module row also yields a deadline and a station count, taken from its companion rows
        // with the _DataDemo and _IloscStanowisk suffixes.
        TAppSerializationDBFile.SerialParam module = db.getParam("GastroPhone");
        assertEquals("0", module.getValue());
        assertEquals("2030-12-31", module.getDeadline().toStringFormatted("yyyy-MM-dd"));
        assertEquals(3, module.getStations());
        assertEquals("2024-01-15", db.getParam("DataSerializacji").getDateValue().toStringFormatted("yyyy-MM-dd"));
        assertEquals("M330AB12CD34", db.getParam("SerialNo").getValue());
        // A name that was never inserted gives null rather than throwing.
        assertNull(db.getParam("CzyDemo"));

        // first registration of the app: the file is made, the device added, written and read back
        TAppSerializationXMLFile devices = new TAppSerializationXMLFile(null, "GastroPhone");
        assertEquals(serializationMode.NEW_APP, devices.checkAvailability(DEVICE, 3));
        devices.addDevice(DEVICE, "Robolectric", "1", "2024-01-15 10:00", "2024-01-15 10:00");
        File file = tmp.newFile("M330AB12CD34_ANDROID.xml");
        devices.generateXML(file);

        TAppSerializationXMLFile read = new TAppSerializationXMLFile(file, "GastroPhone");
        // Once the written file is read back, the same device is already listed, so the check
        // reports UPDATE_DEVICE and the device counts as number 1.
        assertEquals(serializationMode.UPDATE_DEVICE, read.checkAvailability(DEVICE, 3));
        assertEquals(1, read.getDeviceNo());
        read.updateDevice(DEVICE, "2024-02-01 08:30");
        read.generateXML(file);
        String xml = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // The update changes only lastUpdate; created keeps the value given when the device was
        // added.
        assertTrue(xml, xml.contains("lastUpdate=\"2024-02-01 08:30\"") && xml.contains("created=\"2024-01-15 10:00\""));
    }

    @Test
    public void checksumRefusesAlteredDataAndTheLimitStopsNewDevices() throws Exception {
        TAppSerializationDBFile db = keyStore();
        // Seals the current rows for one device, then changes a value afterwards, so the check for
        // that same device must fail.
        db.calcSum("another-device");
        db.insertParam("GastroPhone_IloscStanowisk", "99", "Moduly", "true");
        assertFalse(db.checkSum("another-device"));

        TAppSerializationXMLFile devices = new TAppSerializationXMLFile(null, "GastroPhone");
        // With a limit of 2, A is added first and B becomes device 2. A third device C is then
        // NOT_ALLOWED, while B, already listed, may still update, and with a limit of -1 C is
        // accepted again.
        devices.checkAvailability("A", 2);
        devices.addDevice("A", "a", "1", "2024-01-15 10:00", "2024-01-15 10:00");
        assertEquals(serializationMode.NEW_DEVICE, devices.checkAvailability("B", 2));
        assertEquals(2, devices.getDeviceNo());
        devices.addDevice("B", "b", "2", "2024-01-15 10:00", "2024-01-15 10:00");
        assertEquals(serializationMode.NOT_ALLOWED, devices.checkAvailability("C", 2));
        assertEquals(serializationMode.UPDATE_DEVICE, devices.checkAvailability("B", 2));
        assertEquals(serializationMode.NEW_DEVICE, devices.checkAvailability("C", -1));
    }

    /** The licence check at start: data sealed for another device is refused, with an error shown. */
    @Test
    public void dataOfAnotherDeviceIsRefused() throws Exception {
        final List<String> alerts = new ArrayList<String>();
        // The proxy answers every IAlertUI call by recording the method name and returning null,
        // so the test sees exactly which alerts were raised.
        IAlertUI alertUI = (IAlertUI) Proxy.newProxyInstance(IAlertUI.class.getClassLoader(), new Class<?>[] {IAlertUI.class},
                (proxy, method, args) -> {
                    alerts.add(method.getName());
                    return null;
                });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TAppSerialization serialization = new TAppSerialization(null, alertUI);
        serialization.initialize(activity, "GastroPhone", "GastroPhone");

        TAppSerializationDBFile db = new TAppSerializationDBFile(activity);
        db.cleanTable();
        db.insertParam("GastroPhone", "1", "Moduly", "true");
        // The data is sealed for a different device than the one running the test, so the start-up
        // check is expected to refuse it.
        db.calcSum("another-device");
        serialization.checkSerialization();
        assertFalse(serialization.isAppSerialized() || serialization.isModuleActive());
        // Exactly one alert is raised, and it is an error message.
        assertEquals(Arrays.asList("showErrorMessage"), alerts);
    }
}
