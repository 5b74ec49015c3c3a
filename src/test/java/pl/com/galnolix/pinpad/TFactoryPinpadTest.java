/*
 * Checks that both demo pinpads verify a card and PIN successfully with their own card number.
 * Each must also report card reading as supported and must not be a spoof device. The screen is a
 * proxy that records, in call order, the verify info passed to setPinpadVerifyInfo and the name of
 * closeEditor, and it ignores every other call.
 */
package pl.com.galnolix.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TFactoryPinpadTest {

    @Test
    public void demoPinpadsVerifyCardAndPin() {
        Object[][] pads = {{TFactoryPinpad.createPinpadDemoUTA(), "70600012345616827"},
                {TFactoryPinpad.createPinpadDemoPCFlota(), "10000010200003"}};
        for (Object[] p : pads) {
            IPinpad pad = (IPinpad) p[0];
            final List<Object> shown = new ArrayList<Object>();
            IPinpadVisualEditorListener screen = (IPinpadVisualEditorListener) Proxy.newProxyInstance(
                    IPinpadVisualEditorListener.class.getClassLoader(), new Class<?>[]{IPinpadVisualEditorListener.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("setPinpadVerifyInfo") || method.getName().equals("closeEditor")) {
                            // A proxied method without parameters gets null args, so closeEditor
                            // is recorded by its name, while setPinpadVerifyInfo is recorded by
                            // its first argument.
                            shown.add(args == null ? method.getName() : args[0]);
                        }
                        return null;
                    });
            IPinpad.IPinpadVerifyInfo info = pad.verify(screen);

            assertEquals(IPinpad.IPinpadVerifyInfo.EPinpadResult.pr00_Ok, info.getResultCode());
            assertEquals("PIN zgodny", info.getResultMessage());
            assertEquals(p[1], info.getCardPAN());
            assertTrue(pad.isCardReadingSupported());
            assertFalse(pad.isSpoofDevice());
            // the screen gets the result, then is closed
            assertSame(info, shown.get(0));
            assertEquals("closeEditor", shown.get(1));
        }
    }
}
