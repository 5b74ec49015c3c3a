package pl.com.galnolix.posdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.standin.posdisplay.NovitusDisplayStandIn;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TFactoryPosDisplayTest {

    // Configuration section with "Port" set; other parameters take their defaults.
    private static IPosDisplay create(final String address) throws ECustomerDisplayException {
        // The lambda reads args[0] and args[1], so it serves getters called with a parameter name
        // and a default.
        ISIngleSectionConfigParams cfg = (ISIngleSectionConfigParams) Proxy.newProxyInstance(
                ISIngleSectionConfigParams.class.getClassLoader(), new Class<?>[]{ISIngleSectionConfigParams.class},
                (proxy, method, args) -> "Port".equals(args[0]) ? address : args[1]);
        return TFactoryPosDisplay.createPosDisplay("Novitus", null, SerialPortFactory.createSerialPortTCPIP(), cfg);
    }

    @Test
    public void novitusDisplayShowsAReceiptLine() throws Exception {
        NovitusDisplayStandIn standIn = NovitusDisplayStandIn.start(0);
        IPosDisplay display = create(standIn.getAddress());
        try {
            // calls made before the wrapper's thread has its handler are dropped
            long end = System.currentTimeMillis() + 5000;
            // handler is read directly from the TPosDisplayThreadWrapper that createPosDisplay
            // returns here, and the wait is capped at five seconds.
            while (((TPosDisplayThreadWrapper) display).handler == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            display.addProduct("Bułka", TNumbersFactory.createNumber("0.45"), TNumbersFactory.createNumber("1.35"),
                    TNumbersFactory.createNumber("3"), TNumbersFactory.createNumber("1.35"), false, "A", "szt");
            end = System.currentTimeMillis() + 5000;
            while (standIn.getLines().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // Quantity 3 at a unit price of 0.45 gives the line value 1.35, printed as one line
            // with the product name.
            assertEquals("[Bułka 3 x 0.45 = 1.35]", standIn.getLines().toString());
            assertEquals("1.35", standIn.getTotal());
            assertEquals(0, standIn.getRejectedFrames());
        } finally {
            display.dispose();
            standIn.stop();
        }
    }

    @Test
    public void otherTypeIsSpoofAndUnreachableNovitusFails() throws Exception {
        // Lowercase "novitus" does not match "Novitus", so a spoof display is returned even with
        // no port or configuration.
        assertTrue(TFactoryPosDisplay.createPosDisplay("novitus", null, null, null).isSpoof());
        int closedPort;
        // A port is taken and freed at once, so nothing is expected to listen on it when the
        // display tries to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try {
            create("127.0.0.1;" + closedPort);
            fail();
        } catch (ECustomerDisplayException e) {
            assertEquals("Nie udało się zainicjować wyświetlacza klienta.", e.getMessage());
        }
    }
}
