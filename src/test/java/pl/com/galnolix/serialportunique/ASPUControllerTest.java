/*
 * Feeds device port settings from SharedPreferences into a test subclass of ASPUController and
 * checks whether it flags two devices on one COM port. The subclass supplies three device
 * definitions, one info object per COM, and a K17 service that the test can swap.
 * updateComInfoFromConfig reads the config, puts each device's definition under its COM entry, and
 * sets the illegal-configuration flag and message.
 */
package pl.com.galnolix.serialportunique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.EnumMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.galnolix.android.application.TConfigParamController;
import pl.com.galnolix.standin.k17.K17ServiceStandIn;
import pl.com.galnolix.utilitiesandroid.R;
import pl.novitus.k17jsrv.IK17Service;

@RunWith(RobolectricTestRunner.class)
public class ASPUControllerTest {

    // any two strings of the app serve as device names
    private static final int PRINTER = R.string.pos_ip;
    private static final int SCALE = R.string.pos_port;
    private static final int FISCAL_MODULE = R.string.app_name;

    /** A printer and a scale set by port parameters, the fiscal module on the PC2 remap. */
    static final class Controller extends ASPUController {
        /**
         * Null until a test sets it; getK17Service hands it to the controller as it is.
         */
        IK17Service k17;

        @Override
        protected ArrayList<TSPUDefinition> createDefinitions() {
            ArrayList<TSPUDefinition> defs = new ArrayList<>();
            defs.add(new TSPUDefinition(PRINTER, "Printer", "Port", TSPUDefinition.PORT_NAMES_UNIX, null));
            defs.add(new TSPUDefinition(SCALE, "Scale", "Port", TSPUDefinition.PORT_NAMES_UNIX,
                    new TSPUCondition[]{new TSPUCondition("Scale", "Type", "none", false)}));
            // The fiscal module's port comes from the PC2 remap parameter, whose port names are 1,
            // 2 and 3.
            defs.add(new TSPUDefinition(FISCAL_MODULE, "PortSettings", "PC2map", new String[]{"1", "2", "3"}, null));
            return defs;
        }

        @Override
        protected EnumMap<TSPUComInfo.ESPU_COM, TSPUComInfo> createComList() {
            EnumMap<TSPUComInfo.ESPU_COM, TSPUComInfo> list = new EnumMap<>(TSPUComInfo.ESPU_COM.class);
            for (TSPUComInfo.ESPU_COM com : TSPUComInfo.ESPU_COM.values()) {
                // One entry for each COM value, so any port can collect definitions.
                list.put(com, new TSPUComInfo(com));
            }
            return list;
        }

        @Override
        protected IK17Service getK17Service(Activity activity) {
            return k17;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Controller controller = new Controller();
    private Activity activity;
    private TConfigParamController config;

    @Before
    public void setUp() throws Exception {
        // updateComInfoFromConfig takes an activity, which reaches getK17Service, so a started one
        // is built for each test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = context.getSharedPreferences("spu", Context.MODE_PRIVATE);
        config = new TConfigParamController(prefs);
        // The printer and the scale share one port string and the scale type is not "none", so by
        // default both occupy the same COM.
        config.writeParamAsString("Printer", "Port", "UNIX:pl.novitus.k17.ports.ext2");
        config.writeParamAsString("Scale", "Port", "UNIX:pl.novitus.k17.ports.ext2");
        config.writeParamAsString("Scale", "Type", "CAS");
        config.commit();
    }

    @Test
    public void twoDevicesOnOnePortAreAnIllegalConfiguration() {
        controller.updateComInfoFromConfig(config, activity);

        assertTrue(controller.isIllegalConfiguration());
        // That port string lands on COM2, which holds both definitions.
        assertEquals(2, controller.getComInfo(TSPUComInfo.ESPU_COM.COM2).getDefinitions().size());
        // The message lists each device on its own line as " - name", fills the first template
        // with the COM name and the device list, and adds the second template after a newline.
        String devices = " - " + context.getString(PRINTER) + "\n - " + context.getString(SCALE) + "\n";
        assertEquals(context.getString(R.string.spu_illegalComConfig, "COM2", devices) + "\n"
                + context.getString(R.string.spu_illegalComConfig2), controller.getIllegalConfigurationMessage());
    }

    @Test
    public void conditionsAndThePc2RemapDecideThePort() throws Exception {
        // a scale of type "none" is not on any port; run twice, nothing is counted twice
        config.writeParamAsString("Scale", "Type", "none");
        config.commit();
        controller.updateComInfoFromConfig(config, activity);
        controller.updateComInfoFromConfig(config, activity);
        assertFalse(controller.isIllegalConfiguration());
        assertEquals("", controller.getIllegalConfigurationMessage());

        // the K17 service remaps PC2 to the second port: the fiscal module meets the printer there
        K17ServiceStandIn k17 = new K17ServiceStandIn();
        k17.setPortRemap(12, 2);
        controller.k17 = k17;
        controller.updateComInfoFromConfig(config, activity);
        assertTrue(controller.isIllegalConfiguration());
        // The message names the fiscal module among the clashing devices.
        assertTrue(controller.getIllegalConfigurationMessage().contains(context.getString(FISCAL_MODULE)));

        // with no K17 service the remap reads "0", which is no port
        controller.k17 = null;
        controller.updateComInfoFromConfig(config, activity);
        assertFalse(controller.isIllegalConfiguration());
    }
}
