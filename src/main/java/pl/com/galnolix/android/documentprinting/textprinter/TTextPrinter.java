/*
 * Drives one text printer by wrapping a TMatrixPrinter with a fixed pair of named templates.
 * Either constructor resolves the port string to a serial port, builds the matrix printer and
 * loads the template map. Print calls then look a template up by document name and hand it, with
 * the data, to the matrix printer. The template map and the matrix printer are set once at
 * construction and are shared by all print calls until dispose releases the printer.
 */
package pl.com.galnolix.android.documentprinting.textprinter;

import java.util.HashMap;
import java.util.Map;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.documentprinting.matrixprinter.TMatrixPrinter;
import pl.com.galnolix.android.notfiscalsprinter.TFactoryNotFiscalPrinter;
import pl.com.galnolix.android.serialport.ISerialDevice;
import pl.com.galnolix.android.serialport.TFactorySerialPortAndroid;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilitiesandroid.R;

/*
Implementacja drukarki tekstowej.
Rozbudowana drukarka matrycowa.
 */
public class TTextPrinter implements ITextPrinter {
    private IMatrixPrinter printer;
    /**
     * Maps the document names "Test" and "KitchenDoc" to loaded templates; a name missing here
     * makes printDocument throw.
     */
    private Map<String, IMatrixFormat> formats = new HashMap<String, IMatrixFormat>();
    private String sectionName;
    private String prPort = "";
    private String prFormat = "";
    private int prNo = 0;

    /**
     * Reads Port, Format and PrinterNo from the named config section, with the same defaults as
     * TTextPrinterParams.readPrinterParams, and passes the whole section on to the matrix printer.
     */
    public TTextPrinter(String sectionName) {
        ISIngleSectionConfigParams configParams;

        this.sectionName = sectionName;

        configParams = TApp
                .getInstance().getSingleSectionConfigParams(this.sectionName);
        prPort = configParams.readParamAsStringWithDefault(
                "Port", "TCPIP:192.168.0.100;1000");
        prFormat = configParams.readParamAsStringWithDefault(
                "Format", "48_characters");
        prNo = configParams.readParamAsIntWithDefault(
                "PrinterNo", 0);

        // Only the device class from the parsed port string goes to the serial port factory,
        // together with the context and event journal; the matrix printer receives the config
        // source as well.
        final ISerialDevice serialDevice = TFactorySerialPortAndroid
                .parseSerialDevice(prPort);
        final ISerialPort serialPort = TFactorySerialPortAndroid
                .createSerialPort(TApp.getInstance().getContext(),
                        serialDevice.getDeviceClass(), TApp.getInstance()
                        .getEventJournal());

        final IEventJournal eventJournal = TApp.getInstance().getEventJournal();

        printer = new TMatrixPrinter(configParams, eventJournal, serialPort);

        formats = getFormatMap(prFormat);
    }

    /**
     * Takes port, format and number straight from the params fields, so the caller must have
     * filled them, for example with readPrinterParams; a freshly constructed TTextPrinterParams
     * gives an empty port and format. sectionName stays null on this path.
     */
    public TTextPrinter(TTextPrinterParams params) {
        prPort = params.prPort;
        prFormat = params.prFormat;
        prNo = params.prNo;

        final ISerialDevice serialDevice = TFactorySerialPortAndroid
                .parseSerialDevice(prPort);
        final ISerialPort serialPort = TFactorySerialPortAndroid
                .createSerialPort(TApp.getInstance().getContext(),
                        serialDevice.getDeviceClass(), TApp.getInstance()
                        .getEventJournal());

        final IEventJournal eventJournal = TApp.getInstance().getEventJournal();

        printer = new TMatrixPrinter(params, eventJournal, serialPort);

        formats = getFormatMap(prFormat);
    }

    @Override
    public int getPrinterID() {
        return prNo;
    }

    /**
     * The data argument is ignored: the test template is filled from a TDocumentPrintDataSpoof, so
     * all of its fields print empty.
     */
    @Override
    public void printTest(IDocumentPrintData data)
            throws EDocumentPrintingException {
        printDocument(new TDocumentPrintDataSpoof(), "Test");
    }

    @Override
    public void printKitchenDoc(IDocumentPrintData data)
            throws EDocumentPrintingException {
        printDocument(data, "KitchenDoc");
    }

    @Override
    public void dispose() {
        printer.dispose();
    }

    /*
    Zwraca formaty dokumentów (Test, KitchenDoc) dla wskazanego formatu prFormat.
    Każdy format korzysta z szablonów 48-znakowych.
     */
    private Map<String, IMatrixFormat> getFormatMap(String prFormat) {
        Map<String, IMatrixFormat> map = new HashMap<String, IMatrixFormat>();

        try {
            // Both branches register the same two 48-character templates, so every prFormat value,
            // including an unknown one, yields the same map.
            if (prFormat.equals("48_characters")) {
                map.put("Test", TFactoryNotFiscalPrinter.createMatrixFormat(R.raw.text_printer_48_test));
                map.put("KitchenDoc", TFactoryNotFiscalPrinter.createMatrixFormat(R.raw.text_printer_48_kitchendoc));
            } else {
                map.put("Test", TFactoryNotFiscalPrinter.createMatrixFormat(R.raw.text_printer_48_test));
                map.put("KitchenDoc", TFactoryNotFiscalPrinter.createMatrixFormat(R.raw.text_printer_48_kitchendoc));
            }
        } catch (Exception e) {
            // A failed template load is only printed; the map may then lack one or both entries,
            // and printDocument later throws for that name.
            e.printStackTrace();
        }

        return map;
    }

    /*
    Drukuje dokument o nazwie documentName, abstrakcyja dokumentu jest ściśle przywiązana do formatu.
     */
    private void printDocument(IDocumentPrintData data, String documentName) throws EDocumentPrintingException {
        IMatrixFormat format = formats.get(documentName);

        // Example: if loading the KitchenDoc template failed, printKitchenDoc throws with a
        // message naming KitchenDoc.xml instead of printing.
        if (format == null) throw new EDocumentPrintingException("Brak formatu wydruku " + documentName + ".xml");

        printer.printDocument(format, data);
    }
}
