/*
 * Card-payment service for a PayTel terminal. The constructor reads connection and report settings
 * from the configuration section, wraps the given journal in a type-dependent log, and creates a
 * TPT2Terminal over RS232 or Ethernet. Settings and collaborators sit in final fields that
 * createTransaction shares by passing this service to each new TPT2Transaction. The capability
 * methods return fixed answers, and dispose passes cleanup to the terminal.
 */
package pl.com.galnolix.cardpayment.paytel2;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

/**
 * Interfejs do obsługi transakcji płatniczych z użyciem niezintegrowanego
 * terminala typu PayTel (np. iPP3xx).
 *
 */
final class TPT2Service implements ICardPaymentService
{

    /**
     * Serial settings used when the configuration has no RS232 connect string.
     */
    private static String CFG_CONNECTSTRING_DEFAULT = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

    /**
     * Set once in the constructor; this service object is what each TPT2Transaction receives.
     */
    final ICardPaymentPrinter printer;
    final ICardPaymentPrintContainer printContainer;
    final String reportDir;
    final boolean isCashbackAvailable;
    final IXMLHandlerCreator handlerCreator;
    /**
     * Always true: the constructor sets it without reading any configuration key.
     */
    final boolean cfgPrintFirstPINReceipt;
    final ICardPaymentPrinter.REPORT_MODE cfgDailyReportPrintType;

    final IEventJournal eventLog; // journal of terminal's events
    final TPT2Terminal terminal; // connector to PayTel terminal

    /**
     * Konstruuje obiekt i ustawia jego wewnętrzną konfigurację.
     *
     * @param monitoredSerial port szeregowy, do którego ma być podłączony
     * terminal przy połączeniu RS232
     * @param params parametry ze wspólnej sekcji konfiguracji dla terminali
     * kart płatniczych
     * @param printer interfejs do drukarki
     * @param printContainer
     * @param aEventJournal dziennik zdarzeń
     * @param cashTransactionsAvailable
     * @param reportsDir
     * @param xmlHandlerCreator
     */
    public TPT2Service(
            ISerialPort monitoredSerial,
            ISIngleSectionConfigParams params,
            ICardPaymentPrinter printer,
            ICardPaymentPrintContainer printContainer,
            IEventJournal aEventJournal,
            boolean cashTransactionsAvailable,
            String reportsDir,
            IXMLHandlerCreator xmlHandlerCreator
    )
    {

        this.printer = printer;
        this.printContainer = printContainer;
        this.reportDir = reportsDir;
        this.isCashbackAvailable = cashTransactionsAvailable;
        this.handlerCreator = xmlHandlerCreator;

        // get parameters from general section in configuration file
        final boolean cfgIsEthernet;     // connect via Ethernet
        final String cfgRS232ConnectString;
        final String cfgHostIP;
        int cfgPortIP;

        // Only the exact string "RS232" selects the serial link. An absent key (default
        // "Ethernet"), a different case such as "rs232", or any other text selects Ethernet.
        if (params.readParamAsStringWithDefault(CPPayTel2ParamNames.PT2TypeConnection, "Ethernet").equals("RS232"))
        {

            cfgIsEthernet = false;
        }
        else
        {

            cfgIsEthernet = true;
        }

        // All three values are read whatever the connection type; only those for the chosen link
        // are passed to the terminal.
        cfgRS232ConnectString = params.readParamAsStringWithDefault(CPPayTel2ParamNames.PT2RS232ConnectString, CFG_CONNECTSTRING_DEFAULT);
        cfgHostIP = params.readParamAsStringWithDefault(CPPayTel2ParamNames.PT2HostIP, "192.168.5.103");
        cfgPortIP = params.readParamAsIntWithDefault(CPPayTel2ParamNames.PT2PortIP, 3000);

        cfgPrintFirstPINReceipt = true;

        // Stored index 0, 1 or 2 gives SIMPLIFIED, NORMAL or EXTENDED. A missing key reads as 1,
        // and any other number, for example 7, also gives NORMAL.
        switch (params.readParamAsIntWithDefault(TPT2Service.CPPayTel2ParamNames.PT2PrintDailyReport, 1)) {
            case 0:
                cfgDailyReportPrintType = ICardPaymentPrinter.REPORT_MODE.SIMPLIFIED;
                break;
            case 1:
                cfgDailyReportPrintType = ICardPaymentPrinter.REPORT_MODE.NORMAL;
                break;
            case 2:
                cfgDailyReportPrintType = ICardPaymentPrinter.REPORT_MODE.EXTENDED;
                break;
            default:
                cfgDailyReportPrintType = ICardPaymentPrinter.REPORT_MODE.NORMAL;
                break;
        }

        /*
         * Create eventLog object to log the events of the CP service.
         */
        eventLog = EventJournalFactory.createTypeDependentEventJournal("PT2", aEventJournal);

        /*  
         * Create terminal object for communication with the physical terminal.
         */
        if (!cfgIsEthernet)
        {
            // RS232 link: the terminal gets the monitored serial port and the connect string,
            // either the configured one or the default above.
            terminal = new TPT2Terminal(
                    monitoredSerial,
                    cfgRS232ConnectString,
                    eventLog);
        }
        else
        {
            // Ethernet link: the terminal gets the host and port plus the fixed arguments 3 and
            // 15.
            terminal = new TPT2Terminal(
                    cfgHostIP,
                    cfgPortIP,
                    3,
                    15,
                    eventLog);
        }

    }

    @Override
    public boolean isFeatureWaitForCardSwipe()
    {
        return false;
    }

    @Override
    public ICardPaymentTransaction createTransaction(
            final ICardPaymentVisualEditorListener uiMediator)
    {
        // Each call creates a new transaction bound to this service, so every transaction shares
        // its single terminal and printer.
        return new TPT2Transaction(uiMediator, this);
    }

    @Override
    public boolean isDailyReportAvailable()
    {
        return true;
    }

    @Override
    public boolean isLastTransactionAvailable()
    {
        return true;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public void dispose()
    {
        // Releases the single terminal created in the constructor; no method here creates another.
        terminal.dispose();
    }

    @Override
    public String getDescription()
    {
        return "PayTel (soft-terminal Ingenico iPP3xx)";
    }

    @Override
    public String getName()
    {
        return "PayTel2";
    }

    /**
     * Nazwy parametrów konfiguracji terminala.
     */
    protected interface CPPayTel2ParamNames
    {

        /**
         * Same keys as TPT2ConfigurableDevice.CPPayTel2ParamNames: the device defines values under
         * these names and the constructor reads them, so both copies must match.
         */
        String PT2TypeConnection = "PayTel2_TypeConnection";
        String PT2RS232ConnectString = "PayTel2_RS232ConnectString";
        String PT2HostIP = "PayTel2_HostIP";
        String PT2PortIP = "PayTel2_PortIP";
        String PT2PrintDailyReport = "PayTel2_DailyReportPrintType"; // 0 - prosty, 1 - normalny, 2 - rozszerzony
    }
}
