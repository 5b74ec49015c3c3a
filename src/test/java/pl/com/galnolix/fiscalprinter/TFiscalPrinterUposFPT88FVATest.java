/*
 * Checks that the FPT 88FVA driver's custom shift report prints a foreign-currency payment by its
 * amount in that currency. An anonymous subclass records each standard packet as its parameters
 * joined with '|', so printCustomReport runs without a device. The payment and the report
 * definition are dynamic proxies that answer only the getters the test fixes. The assertion then
 * looks for the expected packet among all those recorded.
 */
package pl.com.galnolix.fiscalprinter;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCustomShiftReportDef;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/** FPT 88FVA driver; its packets are kept instead of being sent. */
public class TFiscalPrinterUposFPT88FVATest {

    @Test
    public void shiftReportPrintsTheWholeForeignAmount() throws Exception {
        // Final so the anonymous subclass can add to it; it keeps the packets in the order they
        // were produced.
        final List<String> sent = new ArrayList<String>();
        ISIngleSectionConfigParams cfg = FiscalPrinterTestData.config("Port", "127.0.0.1;1");
        TFiscalPrinterUposFPT88FVA printer = new TFiscalPrinterUposFPT88FVA(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
            @Override
            protected void sendStandardPacket(String... parameters) {
                sent.add(String.join("|", parameters));
            }
        };
        // The payment totals 430.00 but is 100.00 in EUR, and the expected packet carries 100.00,
        // so the report must print the in-currency amount rather than the total.
        final IFPPayment euro = (IFPPayment) Proxy.newProxyInstance(IFPPayment.class.getClassLoader(),
                new Class<?>[]{IFPPayment.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getTotal":
                            return TNumbersFactory.createNumber("430.00");
                        case "getTotalInCurrency":
                            return TNumbersFactory.createNumber("100.00");
                        case "getCurrencyCode":
                            return "EUR";
                        default:
                            // Any other getter answers null, or false for a boolean, so no further
                            // payment details reach the report.
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        IFPCustomShiftReportDef report = (IFPCustomShiftReportDef) Proxy.newProxyInstance(
                IFPCustomShiftReportDef.class.getClassLoader(), new Class<?>[]{IFPCustomShiftReportDef.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("getPaymentInfo")) {
                        return new IFPPayment[]{euro};
                    }
                    // Every other report getter gets a neutral value by its return type: a zero
                    // number, the current date-time, a fixed operator, an empty array, 0 or false,
                    // and an empty string for anything else.
                    return type == INumber.class ? TNumbersFactory.createNumber("0")
                            : type == IDateTime.class ? TDateTimeFactory.createDateTime()
                            : type == IFiscalPrinter.IFPOperator.class
                                    ? TFiscalPrinterFactory.createFPOperator("Anna Nowak", "Anna", "Nowak", "1", "1")
                            : type.isArray() ? Array.newInstance(type.getComponentType(), 0)
                            : type == int.class ? 0 : type == boolean.class ? Boolean.FALSE : "";
                });

        printer.printCustomReport(report);

        // The recorded list is the failure message, so a mismatch shows every packet that was
        // produced.
        assertTrue(sent.toString(), sent.contains("Z1606  EUR100.00"));
    }
}
