package pl.com.galnolix.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.standin.fiscalprinter.ThermalFiscalPrinterStandIn;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Drivers of the Thermal family (TFiscalPrinterThermal102 and the drivers built on it) against the
 * ESC P printer stand-in, reached through the factory and the TCP serial port. The family's frame
 * builder (calculateChecksum) holds an empty format literal, so only the exchanges that don't go
 * through it reach the printer: the ENQ/DLE status bytes and InnovaProfitEJ's status request.
 */
public class TFiscalPrinterThermalTest {

    private ThermalFiscalPrinterStandIn standIn;

    @After
    public void stopStandIn() {
        if (standIn != null) {
            standIn.stop();
        }
    }

    private IFiscalPrinter create(String type) throws Exception {
        ISIngleSectionConfigParams cfg = TFiscalPrinterFactoryTest.config("PrinterType", type, "Port", standIn.getAddress());
        return TFiscalPrinterFactory.createPrinter("test", cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP(),
                false, null, false, null);
    }

    @Test
    public void printerErrorIsRaisedWithItsTextFromTheBundle() throws Exception {
        standIn = ThermalFiscalPrinterStandIn.start(0);
        // A frame spoilt on the line (checksum "XX") leaves the printer with error 2 and its
        // last-command flag down.
        try (Socket line = new Socket("127.0.0.1", standIn.getPort())) {
            OutputStream out = line.getOutputStream();
            out.write("\u001bP0#iXX\u001b\\".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            for (int i = 0; i < 100 && standIn.getLastError() == 0; i++) {
                Thread.sleep(20);
            }
        }
        assertEquals(ThermalFiscalPrinterStandIn.ERR_CHECKSUM, standIn.getLastError());

        IFiscalPrinter printer = create("InnovaProfitEJ");
        try {
            printer.cashIn(null, "1", TNumbersFactory.createNumber("50.00"), "", "");
            fail();
        } catch (EFiscalPrinterException e) {
            assertEquals("Błąd komunikacji z drukarką", e.getMessage());
            assertEquals(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, e.getErrorDescription().getType());
            assertEquals(2, e.getErrorDescription().getNativeErrorCode());
            assertEquals("Błąd CRC", e.getErrorDescription().getMessage());
        }
    }
}
