/*
 * Tests TK17ServiceManager against a K17ServiceStandIn that Robolectric hands out for binds to
 * that component name. The first test builds the manager on a worker thread while the main looper
 * is idled, because the connection callback only arrives on the main thread. It then checks the
 * port parameter strings both ways. The second test builds the manager on the main thread, where
 * no connection can arrive. Both tests end by checking that dispose unbinds exactly once.
 */
package pl.com.galnolix.android.k17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.galnolix.standin.k17.K17ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TK17ServiceManagerTest {

    @Test
    public void bindsToTheK17ServiceAndReadsAndSetsPortParameters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        K17ServiceStandIn k17 = new K17ServiceStandIn();
        // Any bindService call to this component name connects to the k17 object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(K17ServiceStandIn.PACKAGE, K17ServiceStandIn.SERVICE_CLASS), k17);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // the manager waits for the connection, which arrives on the main thread: make it elsewhere
        final TK17ServiceManager[] made = new TK17ServiceManager[1];
        Thread maker = new Thread(() -> made[0] = new TK17ServiceManager(activity));
        maker.start();
        // Keeps running main-looper work, which delivers the connection, until the constructor on
        // the worker thread has returned.
        while (maker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        TK17ServiceManager manager = made[0];
        // assertSame shows the manager hands out the very service object that was bound.
        assertSame(k17, manager.getService());

        manager.comParamFromString(1, "9600,8,1,2");
        assertEquals("9600,8,1,2", manager.comParamToString(1));
        // Setting the string also sets the speed on the service's port 1.
        assertEquals(9600, k17.getPortSpeed(1));

        // fields that don't parse take 1, 16, 0, 0; a fifth field is ignored
        manager.comParamFromString(12, "x,7,y,1,99");
        assertEquals("1,7,0,1", manager.comParamToString(12));
        // fewer than four fields change nothing
        manager.comParamFromString(1, "19200,7");
        assertEquals("9600,8,1,2", manager.comParamToString(1));

        // After dispose the service is gone, the parameter string for port 1 is empty, and one
        // service connection has been unbound.
        manager.dispose();
        assertNull(manager.getService());
        assertEquals("", manager.comParamToString(1));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void disposeUnbindsAlsoWhenTheServiceNeverConnected() {
        Application app = RuntimeEnvironment.getApplication();
        // on the main thread the connection can't arrive: the manager gives up after 3 s
        TK17ServiceManager manager = new TK17ServiceManager(Robolectric.buildActivity(Activity.class).setup().get());
        // The constructor returns after its wait gives up, with no service set.
        assertNull(manager.getService());

        manager.dispose();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
