/*
 * Checks that loyalty device parameters survive a save and a reload. A device built over a
 * TConfigParamController backed by preferences gets new values for two parameters, and every
 * parameter is passed to updateParam. After the controller is committed, a second device built
 * over a new controller on the same preferences must read the new values back.
 */
package pl.com.galnolix.retail.loyalty.pcl.conf;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.application.TConfigParamController;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;

/**
 * PC-Loyalty settings: every parameter the cashier changes is saved and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPcLoyaltyConfigurableDeviceTest {

    @Test
    public void changedTextParametersAreSaved() throws Exception {
        // Both controllers below use this same "cfg" preferences file, which is what makes the
        // reread a real test of saving.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cfg", Context.MODE_PRIVATE);
        TConfigParamController config = new TConfigParamController(prefs);
        IConfigurableDevice device = TFactoryPcLoyalty.createConfigurable(config, null);
        for (ISingleParamDef p : device.getCfgParams()) {
            if (p.getShortName().equals("LogLevel")) {
                p.setValue("INFO");
            } else if (p.getShortName().equals("COM_SSLKeyStoragePassword")) {
                p.setValue("tajne");
            }
            // Unchanged parameters are written back as well, so the saved set must still hold
            // after a full round of updates.
            device.updateParam(p);
        }
        config.commit();

        // A new controller over the same preferences, so the values can only come from what the
        // commit stored, not from the first controller's state.
        IConfigurableDevice reread = TFactoryPcLoyalty.createConfigurable(new TConfigParamController(prefs), null);
        // Only the two changed parameters are checked; if either short name were missing, no
        // assertion would run for it and the test would still pass.
        for (ISingleParamDef p : reread.getCfgParams()) {
            if (p.getShortName().equals("LogLevel")) {
                assertEquals("INFO", p.getValue());
            } else if (p.getShortName().equals("COM_SSLKeyStoragePassword")) {
                assertEquals("tajne", p.getValue());
            }
        }
    }
}
