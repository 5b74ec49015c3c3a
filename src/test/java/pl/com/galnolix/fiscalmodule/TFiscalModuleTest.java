/*
 * Talks to a thermal fiscal printer server through TFiscalModule over a TCP/IP serial port. Each
 * test gets its own server and module, closed in reverse order afterwards. The tests check clock
 * reads and writes, module information and a status error.
 */
package pl.com.galnolix.fiscalmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.standin.fiscalprinter.ThermalFiscalPrinterStandIn;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TFiscalModuleTest {

    private ThermalFiscalPrinterStandIn standIn;
    private TFiscalModule module;

    @Before
    public void start() throws Exception {
        standIn = ThermalFiscalPrinterStandIn.start(0);
        // The module is bound to this test's server address; the two nulls are passed straight to
        // the constructor.
        module = new TFiscalModule(SerialPortFactory.createSerialPortTCPIP(), standIn.getAddress(), null, null);
    }

    @After
    public void stop() {
        // The module's connection is closed before the server it points at stops.
        module.closeConnection();
        standIn.stop();
    }

    @Test
    public void readsClockAndModuleInformation() throws Exception {
        long drift = module.getClock().getTime().getTime() - System.currentTimeMillis();
        // A drift under 120000 ms, two minutes, counts as the current time.
        assertTrue(String.valueOf(drift), Math.abs(drift) < 120000);

        TFiscalModuleData.TInfoType type = module.getInfoType();
        // Type, version, print width and unique number are the values this server reports.
        assertEquals("THERMAL", type.Typ);
        assertEquals("4.01", type.Wersja);

        TFiscalModuleData.TInfoBasic basic = module.getInfoBasic();
        assertEquals("THERMAL", basic.Nazwa_urzadzenia);
        assertEquals(57, basic.Szerokosc_wydruku);

        assertEquals("ABC12345678", module.getInfoFiscalMemory().Numer_unikatowy);
    }

    @Test
    public void setClockMovesTheModuleClock() throws Exception {
        // 24 × 3600 × 1000 ms is one day, 86,400,000 ms ahead of now.
        IDateTime dayAhead = TDateTimeFactory.createDateTime(System.currentTimeMillis() + 24L * 3600 * 1000);
        module.setClock(dayAhead);
        long drift = module.getClock().getTime().getTime() - dayAhead.getTime().getTime();
        // Drift is measured from the time that was set, with the same two-minute margin.
        assertTrue(String.valueOf(drift), Math.abs(drift) < 120000);
    }

    @Test
    public void printerErrorDuringReportIsReported() throws Exception {
        // The first check must pass, so the error after it can come only from the mechanism flag.
        module.checkStatus();
        standIn.setMechanismError(true);
        try {
            module.checkStatus();
            fail();
        } catch (EFiscalModuleException e) {
            assertEquals("Błąd mechanizmu drukującego", e.getMessage());
        }
    }
}
