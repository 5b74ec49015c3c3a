/*
 * Builds the inputs of the fiscal printer driver tests: a configuration section backed by a map, a
 * driver made by the printer factory, and fixed VAT rates, discounts and cash payments. The
 * configuration and the cash payment are dynamic proxies that answer by method name and return
 * type. This way they cover every method of their interface without listing each one.
 */
package pl.com.galnolix.fiscalprinter;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.FPDiscountType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPDiscount;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPExtPaymentDescription;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPVatRate;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/** Configuration, VAT rates, discounts and payments for the driver tests. */
public class FiscalPrinterTestData {

    /** Configuration section holding the given key/value pairs; other parameters take their defaults. */
    public static ISIngleSectionConfigParams config(String... keyValues) {
        // keyValues alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        final Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        return (ISIngleSectionConfigParams) Proxy.newProxyInstance(ISIngleSectionConfigParams.class.getClassLoader(),
                new Class<?>[]{ISIngleSectionConfigParams.class}, (proxy, method, args) -> {
                    // Every call takes its first argument as the key.
                    String v = values.get((String) args[0]);
                    // A method whose name starts with write stores its second argument as text, so
                    // later reads see it, and returns null.
                    if (method.getName().startsWith("write")) {
                        values.put((String) args[0], String.valueOf(args[1]));
                        return null;
                    }
                    // An unset key returns the default passed as the second argument, or null when
                    // there is none.
                    if (v == null) {
                        return args.length > 1 ? args[1] : null;
                    }
                    // Stored text is converted for boolean and int getters. Boolean.valueOf turns
                    // anything but true (ignoring case) into false, and Integer.valueOf throws on
                    // a non-number.
                    if (method.getReturnType() == boolean.class) {
                        return Boolean.valueOf(v);
                    }
                    if (method.getReturnType() == int.class) {
                        return Integer.valueOf(v);
                    }
                    // Any other return type gets the stored string.
                    return v;
                });
    }

    /** The driver of the given type, made by the factory, on the printer at the given address. */
    public static IFiscalPrinter printer(String type, String address) throws Exception {
        // The same section serves as both configuration arguments, with PrinterType and Port as
        // its only keys.
        ISIngleSectionConfigParams cfg = config("PrinterType", type, "Port", address);
        return TFiscalPrinterFactory.createPrinter("test", cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP(),
                false, null, false, null);
    }

    public static IFPVatRate vat(final String value) {
        return new IFPVatRate() {
            // A blank letter and not tax-free; only the rate value varies.
            public char getLetter() {
                return ' ';
            }

            public INumber getValue() {
                return TNumbersFactory.createNumber(value);
            }

            public boolean isTaxFree() {
                return false;
            }
        };
    }

    public static IFPDiscount discount(final FPDiscountType type, final String value) {
        return new IFPDiscount() {
            // Empty name; only type and value vary.
            public String getName() {
                return "";
            }

            public INumber getValue() {
                return TNumbersFactory.createNumber(value);
            }

            public FPDiscountType getType() {
                return type;
            }
        };
    }

    /**
     * A shared no-discount value of 0.
     */
    public static final IFPDiscount NONE = discount(FPDiscountType.NONE, "0");

    /** A cash payment in PLN of the given amount with the given change; every other amount zero. */
    public static IFPPayment cash(final String cash, final String change) {
        return (IFPPayment) Proxy.newProxyInstance(IFPPayment.class.getClassLoader(), new Class<?>[]{IFPPayment.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    // Getters starting with getTotal or getCash return the cash amount, getChange
                    // ones the change, and any other number getter 0.
                    if (method.getReturnType() == INumber.class) {
                        return TNumbersFactory.createNumber(name.startsWith("getTotal") || name.startsWith("getCash")
                                ? cash : name.startsWith("getChange") ? change : "0");
                    }
                    if (method.getReturnType() == IFPExtPaymentDescription[].class) {
                        return new IFPExtPaymentDescription[0];
                    }
                    // Every boolean getter answers true, and any remaining method returns PLN.
                    if (method.getReturnType() == boolean.class) {
                        return Boolean.TRUE;
                    }
                    return "PLN";
                });
    }

    public static INumber n(String value) {
        return TNumbersFactory.createNumber(value);
    }
}
