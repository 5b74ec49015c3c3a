/*
 * Checks that a configurable device stores its parameter definitions in SharedPreferences through
 * TConfigParamController and reads them back. Two small test devices declare string, integer,
 * yes/no and port parameters. Each test changes values, pushes them through updateParam and
 * commits. It then rereads them with a fresh device on the same preferences.
 */
package pl.com.galnolix.configurable;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.application.TConfigParamController;
import pl.com.galnolix.appconfig.IConfigParamController;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AConfigurableDeviceTest {

	static class TTestDevice extends AConfigurableDevice {
		TTestDevice(IConfigParamController config) {
			super(config);
		}

		@Override
		protected void createParams() {
			// Parameters keep this order, which the index given to param follows: Host 0, Timeout
			// 1, Log 2.
			params.add(SingleParamDefFactory.createSingleParamDef("Host", ISingleParamDef.ParamValueType.vt_String, "Adres", "127.0.0.1", 0, 0));
			params.add(SingleParamDefFactory.createSingleParamDef("Timeout", ISingleParamDef.ParamValueType.vt_Integer, "Timeout", "60", 1, 180));
			params.add(SingleParamDefFactory.createSingleParamDefYesNo("Log", "Logowanie", true));
		}

		ISingleParamDef param(int i) {
			return getCfgParams()[i];
		}

		public String getCfgDeviceDescription() {
			return "Urządzenie testowe";
		}

		public String getCfgDeviceName() {
			return "Test";
		}

		/**
		 * The stored keys start with this name, as in TestDevice/Log.
		 */
		public String getCfgDeviceUniqueName() {
			return "TestDevice";
		}

		public String getCfgClassName() {
			return TTestDevice.class.getName();
		}
	}

	static class TPortDevice extends TTestDevice {
		TPortDevice(IConfigParamController config) {
			super(config);
		}

		@Override
		protected void createParams() {
			super.createParams();
			// Appended after the three inherited parameters, so it is param(3).
			params.add(SingleParamDefFactory.createSingleParamDef("Port", ISingleParamDef.ParamValueType.vt_StringPort, "RS232 - port", "COM1", 0, 0));
		}
	}

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cfg", Context.MODE_PRIVATE);
		// Clearing with commit, which writes at once, makes each test start from the defaults.
		prefs.edit().clear().commit();
	}

	@Test
	public void deviceWritesAndReadsItsParameters() throws Exception {
		TConfigParamController config = new TConfigParamController(prefs);
		TTestDevice device = new TTestDevice(config);
		assertEquals("127.0.0.1", device.param(0).getValue());
		assertEquals("60", device.param(1).getValue());
		// The yes/no default true reads back as the value Tak.
		assertEquals("Tak", device.param(2).getValue());

		device.param(0).setValue("localhost");
		device.param(1).setValue("90");
		// Index 0 of the yes/no parameter is stored as the int 0 under TestDevice/Log.
		device.param(2).setValueIndex(0);
		for (ISingleParamDef p : device.getCfgParams()) {
			device.updateParam(p);
		}
		// The changes are committed before a new controller rereads the same preferences.
		config.commit();

		TTestDevice reread = new TTestDevice(new TConfigParamController(prefs));
		assertEquals("localhost", reread.param(0).getValue());
		assertEquals("90", reread.param(1).getValue());
		assertEquals(0, reread.param(2).getValueIndex());
		assertEquals(0, prefs.getInt("TestDevice/Log", -1));
	}

	@Test
	public void nonNumericIntegerIsStoredAsItsDefault() throws Exception {
		TConfigParamController config = new TConfigParamController(prefs);
		TTestDevice device = new TTestDevice(config);
		// A non-numeric value for the integer parameter is saved as its default 60, as an int.
		device.param(1).setValue("abc");
		device.updateParam(device.param(1));
		config.commit();

		assertEquals(60, prefs.getInt("TestDevice/Timeout", -1));
	}

	@Test
	public void portParameterIsSaved() throws Exception {
		TConfigParamController config = new TConfigParamController(prefs);
		TPortDevice device = new TPortDevice(config);
		// A port value other than the default COM1 must also round-trip.
		device.param(3).setValue("COM3");
		device.updateParam(device.param(3));
		config.commit();

		assertEquals("COM3", new TPortDevice(new TConfigParamController(prefs)).param(3).getValue());
	}
}
