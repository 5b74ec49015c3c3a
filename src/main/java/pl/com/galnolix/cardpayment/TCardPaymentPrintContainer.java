/*
 * Stores card-payment receipts as XML files and prints them later. Each of the six print methods
 * passes its data to addDocument, which builds an XML tree with printableToXml and writes it to a
 * new rt_*.xml file in the container directory. printAllCollectedReceipts lists those files and
 * parses each with one SAX reader and handler. It rebuilds each receipt through xmlToPrintable,
 * calls the matching realPrinter method and then moves the file into the archive subdirectory.
 * Writing and reading must agree on element names, number formats and the date pattern, and
 * freePrinter acts on realPrinter directly while daily reports are ignored.
 */
package pl.com.galnolix.cardpayment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.AXMLHandler;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Zasobnik kopii: zapisuje pokwitowania jako pliki XML, a następnie
 * drukuje je za pomocą modułu ICardPaymentPrinter.
 *
 * @see ICardPaymentPrinter
 * @see ICardPaymentPrintContainer
 */
class TCardPaymentPrintContainer implements ICardPaymentPrintContainer
{
    /**
     * Instancja modułu obsługi drukarki fiskalnej
     */
    final private ICardPaymentPrinter realPrinter;

    /**
     * Fabryka obiektów umożliwiających czytanie i zapis danych XML
     * @see IXMLHandlerCreator
     */
    final private IXMLHandlerCreator handlerCreator;

    /**
     * Katalog, w którym znajduje się zasobnik kopii
     */
    final private String containerDir;

    /**
     * Katalog, w którym będą przenoszone wydrukowane kopie
     */
    final private String archiveDir;

    /**
     * Tworzy obiekt zasobnika kopii
     * @param realPrinter instancja modułu obsługi drukarki fiskalnej
     * @param containerDir katalog, w którym znajduje się zasobnik kopii
     * @param handlerCreator fabryka obiektów umożliwiających czytanie i zapis danych XML
     * @throws ECardPaymentException
     */
    TCardPaymentPrintContainer(
        ICardPaymentPrinter realPrinter,
        String containerDir,
        IXMLHandlerCreator handlerCreator
    ) throws ECardPaymentException
    {
        // realPrinter is used only when stored receipts are printed or when the printer is freed;
        // the six print methods never touch it.
        this.realPrinter = realPrinter;
        this.handlerCreator = handlerCreator;

        // Makes containerDir end with a separator so file names can be appended directly: with '/'
        // as separator, "spool" becomes "spool/" and "spool/" is kept as it is.
        if (containerDir.endsWith(File.separator)) {
            this.containerDir = containerDir;
        }
        else {
            this.containerDir = containerDir + File.separator;
        }

        // The archive sits inside the container directory, and its name has no rt_ prefix, so the
        // listing filter in printAllCollectedReceipts never takes it for a receipt.
        this.archiveDir = this.containerDir + "archive" + File.separator;

        try {
            File df = new File(this.containerDir);
            // mkdirs runs only when the directory is absent and also creates missing parents; an
            // existing directory is accepted unchanged.
            if (!df.exists() && !df.mkdirs())
                throw new ECardPaymentException(
                    "Nie udało się założyć katalogu: " + this.containerDir
                );

            // Created up front so that renameTo into the archive has a target later, since
            // renameTo does not create directories.
            df = new File(this.archiveDir);
            if (!df.exists() && !df.mkdirs())
                throw new ECardPaymentException(
                    "Nie udało się założyć katalogu: " + this.archiveDir
                );
        }
        catch (SecurityException ex) {
            // exists and mkdirs may throw SecurityException when a security manager forbids the
            // access; it is wrapped so callers only see ECardPaymentException.
            throw new ECardPaymentException(
                "System nie pozwala na założenie katalogu",
                ex
            );
        }
    }

    /**
     * Zapisuje w zasobniku kopii RTAP
     * @param printableData wydruk RTAP
     * @param isCopy true jeśli dokument jest kopią
     * @throws ECardPaymentPrinterException
     */
    @Override
    public void printRTAP(
        IEFTPrintableData printableData,
        boolean isCopy
    ) throws ECardPaymentPrinterException
    {
        // Only stores the receipt, and nothing reaches the printer until printAllCollectedReceipts
        // runs; the RTType saved with it selects the realPrinter method used then.
        addDocument(printableData, RTType.rt_rtap, isCopy);
    }

    /**
     * Zapisuje w zasobniku kopii RTAS
     * @param printableData wydruk RTAS
     * @param isCopy true jeśli dokument jest kopią
     * @throws ECardPaymentPrinterException
     */
    @Override
    public void printRTAS(
        IEFTPrintableData printableData,
        boolean isCopy
    ) throws ECardPaymentPrinterException
    {
        addDocument(printableData, RTType.rt_rtas, isCopy);
    }

    /**
     * Zapisuje w zasobniku kopii RTAN
     * @param printableData wydruk RTAN
     * @param isCopy true jeśli dokument jest kopią
     * @throws ECardPaymentPrinterException
     */
    @Override
    public void printRTAN(
        IEFTPrintableData printableData,
        boolean isCopy
    ) throws ECardPaymentPrinterException
    {
        addDocument(printableData, RTType.rt_rtan, isCopy);
    }

    /**
     * Zapisuje w zasobniku kopii RTC
     * @param printableData wydruk RTC
     * @param isCopy true jeśli dokument jest kopią
     * @throws ECardPaymentPrinterException
     */
    @Override
    public void printRTC(
        IEFTPrintableData printableData,
        boolean isCopy
    ) throws ECardPaymentPrinterException
    {
        addDocument(printableData, RTType.rt_rtc, isCopy);
    }

    /**
     * Zapisuje w zasobniku kopii RTD
     * @param printableData wydruk RTD
     * @param isCopy true jeśli dokument jest kopią
     * @throws ECardPaymentPrinterException
     */
    @Override
    public void printRTD(
        IEFTPrintableData printableData,
        boolean isCopy
    ) throws ECardPaymentPrinterException
    {
        addDocument(printableData, RTType.rt_rtd, isCopy);
    }

    /**
     * Zapisuje w zasobniku kopii RTE
     * @param printableData wydruk RTE
     * @param isCopy true jeśli dokument jest kopią
     * @throws ECardPaymentPrinterException
     */
    @Override
    public void printRTE(
        IEFTPrintableData printableData,
        boolean isCopy
    ) throws ECardPaymentPrinterException
    {
        // Same path as the other five methods; rt_rte is one of the six constants the switch in
        // printAllCollectedReceipts handles.
        addDocument(printableData, RTType.rt_rte, isCopy);
    }

    /**
     * Passes the call on to realPrinter.freePrinter
     * @param killCurrentReceipt should close current receipt
     * @param killCurrentService should quit current service
     * @param description description of operation progress
     * @throws ECardPaymentPrinterException
     */
    @Override
    public void freePrinter(boolean killCurrentReceipt,
                            boolean killCurrentService,
                            String description)
                throws ECardPaymentPrinterException
    {
        // Not stored in the container: unlike the print methods, this acts on the printer at once.
        realPrinter.freePrinter(
            killCurrentReceipt,
            killCurrentService,
            description);
    }

    /**
     * Zapisuje podany wydruk w zasobniku kopii
     * @param printableData rodzaj wydruku
     * @param type rodzaj dokumentu zapisywanego w zasobniku
     * @param isCopy true, jeśli dokument wydrukowany zostanie jako kopia
     * @throws ECardPaymentPrinterException
     */
    private void addDocument(
        IEFTPrintableData printableData,
        RTType type,
        boolean isCopy
    ) throws ECardPaymentPrinterException
    {
        // A new handler is created for every stored document.
        final AXMLHandler hf = handlerCreator.createHandler();
        // Built before the try, so an exception thrown by a getter of printableData reaches the
        // caller unwrapped and no file is created.
        final TXMLElement e = printableToXml(printableData, type, isCopy);
        // The stream below is opened with append set to false, so it starts an empty file under a
        // name that createNewFileName found not to exist when it checked.
        final String fname = createNewFileName();

        try {
            final OutputStream out = new FileOutputStream(fname, false);
            try {
                hf.writeXMLDocument(e, out, "UTF-8");
            }
            finally {
                // Closed in finally so the file handle is released even when writing fails; an
                // error from close itself is wrapped like a write error.
                out.close();
            }
        }
        catch (Exception ex) {
            // IO and XML errors alike become ECardPaymentPrinterException; a file already created
            // before the failure is not removed here.
            throw new ECardPaymentPrinterException(
                "Błąd podczas zapisu dokumentu do zasobnika kopii",
                ex
            );
        }
    }

    /**
     * Tworzy nazwę pliku (z bieżącą datą i czasem), w którym zapisany zostanie dokument
     * @return generowana nazwa pliku
     */
    private String createNewFileName()
    {
        // A GregorianCalendar built with no arguments holds the current time in the default time
        // zone, so file names follow local clock time.
        final GregorianCalendar cal = new GregorianCalendar();

        // For a calendar at 09:05:07.042 this gives containerDir + "rt_" + yyyyMMdd +
        // "_090507_042.xml". If a file of that name already exists, a counter such as "_1" is
        // added before ".xml". The rt_ prefix and .xml suffix must match the
        // filter in printAllCollectedReceipts, or the stored receipt is never printed.
        final String base = String.format("%srt_%2$tY%2$tm%2$td_%2$tH%2$tM%2$tS_%2$tL",
            containerDir, cal);
        String fname = base + ".xml";
        // Tries base.xml, then base_1.xml, base_2.xml and so on until a name is free; two receipts
        // stored in the same millisecond give base.xml and then base_1.xml.
        for (int i = 1; new File(fname).exists(); i++) {
            fname = base + "_" + i + ".xml";
        }
        return fname;
    }

    /**
     * Zapisuje informacje o danym wydruku w swoim xml
     * @param printableData oryginalny obiekt potwierdzenia
     * @param type typu potwierdzenia - RTAP, RTAN, RTE itp.
     * @param isCopy true - kopia, false - oryginał
     * @return xml z wydrukiem
     */
    private TXMLElement printableToXml(
        IEFTPrintableData printableData,
        RTType type,
        boolean isCopy)
    {
        // The root CardPaymentReceipt holds RTType and Copy beside the Printable subtree, and
        // xmlToPrintable reads these three children by the same names.
        final TXMLElement result
            = new TXMLElement("CardPaymentReceipt","");

        // Written with toString and read back with RTType.valueOf, which works as long as toString
        // yields the constant name, as an enum does by default.
        result.addSubElement("RTType", type.toString());
        // Stored as the literal true or false; the reader compares ignoring case, so only "true"
        // marks a copy.
        result.addSubElement("Copy",isCopy? "true":"false");

        final TXMLElement printable = result.addSubElement("Printable","");
        // Every Printable child name here must match the name read in xmlToPrintable, and renaming
        // one side alone loses that field or breaks its parsing.
        printable.addSubElement("ApprovalCode",
            printableData.getApprovalCode());
        printable.addSubElement("AuthorizationSourceCode",
            printableData.getAuthorizationSourceCode());
        printable.addSubElement("CardAcceptorIdentificationCodeMID",
            printableData.getCardAcceptorIdentificationCodeMID());
        printable.addSubElement("CardAcceptorTerminalIdentification",
            printableData.getCardAcceptorTerminalIdentification());
        printable.addSubElement("CardDataInputModeIndicator",
            printableData.getCardDataInputModeIndicator());
        printable.addSubElement("CardHolderVerificationIndicator",
            printableData.getCardHolderVerificationIndicator());
        printable.addSubElement("CardName",
            printableData.getCardName());
        printable.addSubElement("CommercialCode",
            printableData.getCommercialCode());
        printable.addSubElement("MessageReceipt",
            printableData.getMessageReceipt());
        printable.addSubElement("POSCashierName",
            printableData.getPOSCashierName());
        printable.addSubElement("PrimaryAccountNumber_Receipt",
            printableData.getPrimaryAccountNumber_Receipt());
        printable.addSubElement("ResponseCode",
            printableData.getResponseCode());
        printable.addSubElement("TransactionType",
            printableData.getTransactionType());
        // Counters are written with String.valueOf and parsed with Integer.valueOf when read, so
        // reading needs them to fit in an int.
        printable.addSubElement("AmountTransaction",
            String.valueOf(printableData.getAmountTransaction()));
        printable.addSubElement("BatchNumber",
            String.valueOf(printableData.getBatchNumber()));
        // The pattern yields 17 digits: a 4-digit year, 2 digits each for month, day, hour, minute
        // and second, and 3 for milliseconds, matching the yyyyMMddHHmmssSSS SimpleDateFormat in
        // xmlToPrintable.
        printable.addSubElement("DateExpiration",String.format(
            "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL",
            printableData.getDateExpiration()));
        printable.addSubElement("DateTimeTransaction",String.format(
            "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL",
            printableData.getDateTimeTransaction()));
        printable.addSubElement("POSNumber",
            String.valueOf(printableData.getPOSNumber()));
        printable.addSubElement("POSTransactionNumber",
            String.valueOf(printableData.getPOSTransactionNumber()));
        printable.addSubElement("STAN",
            String.valueOf(printableData.getSTAN()));
        printable.addSubElement("TransactionNumber",
            String.valueOf(printableData.getTransactionNumber()));
        // Amounts are formatted with the "0.00" pattern and turned back by
        // TNumbersFactory.createNumber, so writer and reader must agree on that format.
        // DCC_ConversionRate keeps up to nine decimals, the most a terminal sends.
        printable.addSubElement("CashbackAmountAuthorized",
            printableData.getCashbackAmountAuthorized().toStringFormatted("0.00"));
        printable.addSubElement("DCC_ConversionCommision",
            printableData.getDCC_ConversionCommision().toStringFormatted("0.00"));
        // Written as returned and read back with a plain setter, with no number formatting on
        // either side, unlike the other DCC values.
        printable.addSubElement("DCC_ConversionMarkUp",
            printableData.getDCC_ConversionMarkUp());
        printable.addSubElement("DCC_ConversionRate",
            printableData.getDCC_ConversionRate().toStringFormatted("0.00#######"));
        printable.addSubElement("DCC_CurrencyAmount",
            printableData.getDCC_CurrencyAmount().toStringFormatted("0.00"));
        printable.addSubElement("DCC_CurrencyShortcut",
            printableData.getDCC_CurrencyShortcut());
        printable.addSubElement("EMV_AAC",
            printableData.getEMV_AAC());
        printable.addSubElement("EMV_AID",
            printableData.getEMV_AID());
        printable.addSubElement("EMV_ARQC",
            printableData.getEMV_ARQC());
        printable.addSubElement("EMV_TC",
            printableData.getEMV_TC());
        printable.addSubElement("EMV_ATC",
            printableData.getEMV_ATC());
        // Paired with AUTORIZATION_METHOD.valueOf when reading, and a name that valueOf rejects is
        // dropped there without error.
        printable.addSubElement("AuthorizationMethod",
            printableData.getAuthorizationMethod().toString());
        printable.addSubElement("DCC_Service",
            printableData.getDCC_Service());
        printable.addSubElement("DCC_Statement",
            printableData.getDCC_Statement());
        // Shop data is written from the getters of getPOSShopInfo and read back into a TShopInfo,
        // so only these eight fields survive the round trip.
        final TXMLElement posInfo = printable.addSubElement("ShopInfo","");
        posInfo.addSubElement("Name",
            printableData.getPOSShopInfo().getName());
        posInfo.addSubElement("Nip",
            printableData.getPOSShopInfo().getNip());
        posInfo.addSubElement("ZIPCode",
            printableData.getPOSShopInfo().getZIPCode());
        posInfo.addSubElement("City",
            printableData.getPOSShopInfo().getCity());
        // Street comes from getUlicaDomLokal and goes back through setStreet, which fills the
        // field getUlicaDomLokal returns, so the value round-trips.
        posInfo.addSubElement("Street",
            printableData.getPOSShopInfo().getUlicaDomLokal());
        posInfo.addSubElement("BankAccount",
            printableData.getPOSShopInfo().getBankAccount());
        posInfo.addSubElement("BankName",
            printableData.getPOSShopInfo().getBankName());
        posInfo.addSubElement("PhoneNumber",
            printableData.getPOSShopInfo().getPhoneNumber());

        return result;
    }

    /**
     * Odczytuje informacje o wydruku z wczytanego dokumentu XML
     * @param root element główny dokumentu XML z zasobnika
     * @return zawartosc pliku w postaci wydruku, który moznaby wydrukowac
     * @throws ECardPaymentPrinterException
     */
    private IEFTPrintableDataEx xmlToPrintable(IXMLElement root)
            throws ECardPaymentPrinterException {
        // Must stay the exact counterpart of the %t format in printableToXml; SimpleDateFormat is
        // lenient by default, so an out-of-range field such as month 13 rolls over instead of
        // failing.
        final SimpleDateFormat sdf
            = new SimpleDateFormat("yyyyMMddHHmmssSSS");

        // RTType and Copy are read before the try, so an unknown type name throws
        // IllegalArgumentException unwrapped, though printAllCollectedReceipts wraps it anyway.
        final RTType rtType
            = RTType.valueOf(root.getSubelementValueNoThrow("RTType"));
        final boolean copy
            = root.getSubelementValueNoThrow("Copy").equalsIgnoreCase("true");
        // Fields not set below keep whatever a new TEFTPrintableData starts with.
        final TEFTPrintableData printable = new TEFTPrintableData();

        try{
            // Any exception from here to the end of the ShopInfo block, including number and date
            // parsing errors, is wrapped as one ECardPaymentPrinterException for the XML read.
            final IXMLElement p = root.getSubelement("Printable");

            printable.setApprovalCode(
                p.getSubelementValueNoThrow("ApprovalCode"));
            printable.setAuthorizationSourceCode(
                p.getSubelementValueNoThrow("AuthorizationSourceCode"));
            printable.setCardAcceptorIdentificationCodeMID(
                p.getSubelementValueNoThrow("CardAcceptorIdentificationCodeMID"));
            printable.setCardAcceptorTerminalIdentification(
                p.getSubelementValueNoThrow("CardAcceptorTerminalIdentification"));
            printable.setCardDataInputModeIndicator(
                p.getSubelementValueNoThrow("CardDataInputModeIndicator"));
            printable.setCardHolderVerificationIndicator(
                p.getSubelementValueNoThrow("CardHolderVerificationIndicator"));
            printable.setCardName(
                p.getSubelementValueNoThrow("CardName"));
            printable.setCommercialCode(
                p.getSubelementValueNoThrow("CommercialCode"));
            printable.setMessageReceipt(
                p.getSubelementValueNoThrow("MessageReceipt"));
            printable.setPOSCashierName(
                p.getSubelementValueNoThrow("POSCashierName"));
            printable.setPrimaryAccountNumber_Receipt(
                p.getSubelementValueNoThrow("PrimaryAccountNumber_Receipt"));
            printable.setResponseCode(
                p.getSubelementValueNoThrow("ResponseCode"));
            printable.setTransactionType(
                p.getSubelementValueNoThrow("TransactionType"));
            // Integer.valueOf throws NumberFormatException for an empty or non-numeric value, and
            // that aborts reading the whole receipt.
            printable.setAmountTransaction(
                Integer.valueOf(
                    p.getSubelementValueNoThrow("AmountTransaction")));
            printable.setBatchNumber(
                Integer.valueOf(
                    p.getSubelementValueNoThrow("BatchNumber")));
            printable.setDateExpiration(
                sdf.parse(p.getSubelementValueNoThrow("DateExpiration")));
            printable.setDateTimeTransaction(
                sdf.parse(p.getSubelementValueNoThrow("DateTimeTransaction")));
            printable.setPOSNumber(
                Integer.valueOf(
                    p.getSubelementValueNoThrow("POSNumber")));
            printable.setPOSTransactionNumber(
                Integer.valueOf(
                    p.getSubelementValueNoThrow("POSTransactionNumber")));
            printable.setSTAN(
                Integer.valueOf(
                    p.getSubelementValueNoThrow("STAN")));
            printable.setTransactionNumber(
                Integer.valueOf(
                    p.getSubelementValueNoThrow("TransactionNumber")));
            printable.setCashbackAmountAuthorized(
                TNumbersFactory.createNumber(
                    p.getSubelementValueNoThrow("CashbackAmountAuthorized")));
            printable.setDCC_ConversionCommision(
                TNumbersFactory.createNumber(
                    p.getSubelementValueNoThrow("DCC_ConversionCommision")));
            printable.setDCC_ConversionMarkUp(
                p.getSubelementValueNoThrow("DCC_ConversionMarkUp"));
            printable.setDCC_ConversionRate(
                TNumbersFactory.createNumber(
                    p.getSubelementValueNoThrow("DCC_ConversionRate")));
            printable.setDCC_CurrencyAmount(
                TNumbersFactory.createNumber(
                    p.getSubelementValueNoThrow("DCC_CurrencyAmount")));
            printable.setDCC_CurrencyShortcut(
                p.getSubelementValueNoThrow("DCC_CurrencyShortcut"));
            printable.setEMV_AAC(
                p.getSubelementValueNoThrow("EMV_AAC"));
            printable.setEMV_AID(
                p.getSubelementValueNoThrow("EMV_AID"));
            printable.setEMV_ARQC(
                p.getSubelementValueNoThrow("EMV_ARQC"));
            printable.setEMV_TC(
                p.getSubelementValueNoThrow("EMV_TC"));
            printable.setEMV_ATC(
                p.getSubelementValueNoThrow("EMV_ATC"));
            // Guarded separately so a missing or unknown method name does not fail the receipt:
            // the empty catch leaves the authorization method as the new TEFTPrintableData had it,
            // and reading goes on.
            try {
                printable.setAuthorizationMethod(
                    ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD
                            .valueOf(p.getSubelementValueNoThrow("AuthorizationMethod"))
                );
            }
            catch (Exception ex) {}
            printable.setDCC_Service(
                p.getSubelementValueNoThrow("DCC_Service"));
            printable.setDCC_Statement(
                p.getSubelementValueNoThrow("DCC_Statement"));


            final IXMLElement posInfo = p.getSubelement("ShopInfo");
            // The rebuilt TShopInfo keeps only what these eight setters give it; its other
            // IShopInfo getters return null, or -1 for getRola.
            final TShopInfo sp = new TShopInfo();

            sp.setName(
                posInfo.getSubelementValueNoThrow("Name"));
            sp.setNip(
                posInfo.getSubelementValueNoThrow("Nip"));
            sp.setZIPCode(
                posInfo.getSubelementValueNoThrow("ZIPCode"));
            sp.setCity(
                posInfo.getSubelementValueNoThrow("City"));
            sp.setStreet(
                posInfo.getSubelementValueNoThrow("Street"));
            sp.setBankAccount(
                posInfo.getSubelementValueNoThrow("BankAccount"));
            sp.setBankName(
                posInfo.getSubelementValueNoThrow("BankName"));
            sp.setPhoneNumber(
                posInfo.getSubelementValueNoThrow("PhoneNumber"));

            printable.setPOSShopInfo(sp);

        }
        catch (Exception ex){
            throw new ECardPaymentPrinterException("Błąd odczytu danych do wydruku z pliku XML", ex);
        }

        // The receipt is wrapped with its type and copy flag so the caller can pick the
        // realPrinter method and pass the flag on.
        return new TEFTPrintableDataEx(printable, rtType, copy);
    }

    /**
     * Drukuje zapisane pokwitowania z zasobnika kopii
     * @param moveToArchive jeśli ma wartość true, każde pokwitowanie przenoszone
     *        jest do archiwum zaraz po wydruku; w przeciwnym razie wszystkie
     *        przenoszone są po wydrukowaniu całości
     * @param progresslistener obiekt, który poinformowany zostanie o przebiegu
     *        wykonywania funkcji
     * @return ilośc wydrukowanych kopii
     * @throws ECardPaymentPrinterException
     */
    @Override
    public int printAllCollectedReceipts(final boolean moveToArchive,
                                         final ProgressListener progresslistener)
            throws ECardPaymentPrinterException {
        // Declared outside the try so the error message can name the file that failed and how many
        // printed before it.
        String filename = "";
        int res = 0;

        try {
            final String[] files;

            try {
                // One handler and one SAX reader serve every file, and the root element is taken
                // from the handler right after each parse, before the next file is parsed.
                final AXMLHandler hf = handlerCreator.createHandler();
                // XMLReaderFactory picks the platform's default SAX parser; a failure to create it
                // falls into the same catch as printing errors.
                final XMLReader xr = XMLReaderFactory.createXMLReader();
                xr.setContentHandler(hf);
                xr.setErrorHandler(hf);

                // Takes only names that start with rt_ and end with .xml in any case, which is
                // what createNewFileName produces, and leaves out the archive directory. File.list
                // promises no order, so receipts may not print in the order they were stored.
                files = new File(containerDir).list(
                    new FilenameFilter()
                    {
                        public boolean accept(File dir, String name)
                        {
                            return(
                                name.toLowerCase().startsWith("rt_")
                                    && name.toLowerCase().endsWith(".xml")
                            );
                        }
                    }
                );


                /*
                 Wczytuje po kolei zawartość wszystkich plików potwierdzeń z
                 zasobnika i drukuje je
                 */
                for (final String file : files) {
                    // Kept in the outer variable so the catch below can report which file failed.
                    filename = file;

                    if (progresslistener != null){
                        progresslistener.setOperationMainDescription(filename);
                        // Progress is reported before the file prints: four files give 25, 50, 75
                        // and 100, while three give 33, 66 and 100 through integer division.
                        progresslistener.setOperationProgress(
                            ProgressListener.ProgressValueType.PERCENT,
                            (res + 1) * 100 / files.length
                        );
                    }

                    final File src = new File(containerDir + filename);
                    final File dst = new File(archiveDir + filename);
                    // The stream is closed right after parsing, before printing and before the
                    // file is renamed.
                    final FileInputStream in = new FileInputStream(src);

                    try {
                        xr.parse(new InputSource(in));
                    }
                    finally {
                        in.close();
                    }

                    // A file that does not hold a valid receipt stops the whole run here, after
                    // earlier files have already printed.
                    final IEFTPrintableDataEx data = xmlToPrintable(hf.getRootElement());

                    // Each of the six RTType constants stored by the print methods has a case, and
                    // the stored copy flag is passed on unchanged.
                    switch (data.getType()) {
                        case rt_rtap:
                            realPrinter.printRTAP(
                                data.getPrintable(),
                                data.isCopy()
                            );
                            break;
                        case rt_rtas:
                            realPrinter.printRTAS(
                                data.getPrintable(),
                                data.isCopy()
                            );
                            break;
                        case rt_rtan:
                            realPrinter.printRTAN(
                                data.getPrintable(),
                                data.isCopy()
                            );
                            break;
                        case rt_rtc:
                            realPrinter.printRTC(
                                data.getPrintable(),
                                data.isCopy()
                            );
                            break;
                        case rt_rtd:
                            realPrinter.printRTD(
                                data.getPrintable(),
                                data.isCopy()
                            );
                            break;
                        case rt_rte:
                            realPrinter.printRTE(
                                data.getPrintable(),
                                data.isCopy()
                            );
                            break;
                    }

                    // With moveToArchive each file leaves the container as soon as it prints, so a
                    // failure later in the run does not print it again.
                    if (moveToArchive) {
                        // If renameTo fails, the source stays in the container and is printed
                        // again on the next run.
                        if (src.renameTo(dst))
                            src.delete();
                    }

                    // res counts the files handed to realPrinter without an exception and is the
                    // return value.
                    res++;
                }
            }
            catch (Exception ex) {
                // Any failure ends the run, and the message names the file and the count printed
                // before it. When moveToArchive is false, the archive loop below is skipped, so
                // every listed file, including printed ones, stays in the container for the next
                // run.
                throw new ECardPaymentPrinterException(
                        "Błąd podczas wydruku pokwitowania " + filename +
                                ".\nPoprawnie wydrukowano " + res + " dok.", ex);
            }

            // Files are moved only after all have printed, using the same files array, so receipts
            // stored while printing was under way stay for the next run.
            if (!moveToArchive){
            for (final String file : files) {
                final File src = new File(containerDir + file);
                final File dst = new File(archiveDir + file);

                if (src.renameTo(dst))
                    src.delete();
            }
            }
        }
        finally {
            // Released on every exit, errors included, so the listener is always handed back by
            // this method.
            if (progresslistener != null)
                progresslistener.release();
        }

        return res;
    }

    /**
     * Daily reports are neither written to the container nor forwarded to realPrinter; the call
     * does nothing.
     */
    @Override
    public void printCardPaymentDailyReport(IEFTDailyReportPrintableData printableData, REPORT_MODE report_mode) throws ECardPaymentPrinterException {
        // raporty dobowe nie są zapisywane w zasobniku kopii
    }


    /**
     * Klasa odpowiedzialna za przechowywanie informacji o danych
     * sklepu, z którego pochodzi wydruk
     */
    private class TShopInfo implements IShopInfo {

        /**
         * Fields start as empty strings, so a getter returns "" rather than null until its setter
         * runs.
         */
        private String bankAccount = "";
        private String bankName = "";
        private String city = "";
        private String name = "";
        private String nip = "";
        private String phoneNumber = "";
        private String street = "";
        private String zipCode = "";
        /**
         * number is reached only through getShopNumber and setShopNumber and is never written to
         * or read from the XML.
         */
        private int number = 0;

        @Override
        public String getBankAccount() {
            return bankAccount;
        }

        @Override
        public String getBankName() {
            return bankName;
        }

        @Override
        public String getCity() {
            return city;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getNip() {
            return nip;
        }

        @Override
        public String getPhoneNumber() {
            return phoneNumber;
        }

        @Override
        public String getUlicaDomLokal() {
            return street;
        }

        @Override
        public String getZIPCode() {
            return zipCode;
        }

        @Override
        public void setBankAccount(String bankAccount) {
            this.bankAccount = bankAccount;
        }

        @Override
        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        @Override
        public void setCity(String city) {
            this.city = city;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        @Override
        public void setNip(String nip) {
            this.nip = nip;
        }

        @Override
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void setStreet(String street) {
            this.street = street;
        }


        @Override
        public void setZIPCode(String zipCode) {
            this.zipCode = zipCode;
        }

        public int getShopNumber() {
            return number;
        }

        public void setShopNumber(int number) {
            this.number = number;
        }

        /**
         * Setters for data the container does not keep discard their value, and the matching
         * getters below return null.
         */
        @Override
        public void setEmail(String email) {
        }

        @Override
        public void setFax(String fax) {
        }

        @Override
        public void setHouse(String house) {
        }

        @Override
        public void setPoczta(String poczta) {
        }

        @Override
        public void setPowiat(String powiat) {
        }

        @Override
        public void setGmina(String gmina) {
        }

        @Override
        public void setApartment(String apartment) {
        }

        @Override
        public void setRola(Integer rola) {
        }

        @Override
        public void setWojewodztwo(String wojewodztwo) {
        }

        @Override
        public String getEmail() {
            return null;
        }

        @Override
        public String getFax() {
            return null;
        }

        @Override
        public String getApartment() {
            return null;
        }

        @Override
        public String getGmina() {
            return null;
        }

        @Override
        public String getHouse() {
            return null;
        }

        @Override
        public String getMiastoPoczta() {
            return null;
        }

        @Override
        public String getPoczta() {
            return null;
        }

        @Override
        public String getPowiat() {
            return null;
        }

        /**
         * Returns -1 because the role is not kept.
         */
        @Override
        public int getRola() {
            return -1;
        }

        @Override
        public String getWojewodztwo() {
            return null;
        }

        /**
         * duplicate and asUdr both give null for a rebuilt shop info.
         */
        @Override
        public IShopInfo duplicate() {
            return null;
        }

        @Override
        public UdrStruct asUdr() {
            return null;
        }

    public String getShortName() {
            return "";
        }

    public void setShortName(String shortName) {
        }

    /**
     * Returns an empty string, while getUlicaDomLokal returns the stored street; printableToXml
     * reads the latter.
     */
    public String getStreet() {
            return "";
        }
    }

    /**
     * Klasa przechowujaca informacje do wydruku oraz
     * informacje o rodzaju wydruku
     */
    private class TEFTPrintableDataEx
            implements IEFTPrintableDataEx {

        /**
         * Holds a rebuilt receipt together with its type and copy flag; xmlToPrintable is the only
         * place that builds one, and the fields never change after construction.
         */
        private final IEFTPrintableData data;
        private final RTType rtType;
        private final boolean copy;

        TEFTPrintableDataEx(
            IEFTPrintableData data,
            RTType rtType,
            boolean copy
        ) {
            this.data = data;
            this.rtType = rtType;
            this.copy = copy;
        }

        @Override
        public IEFTPrintableData getPrintable() {
            return data;
        }

        @Override
        public RTType getType() {
            return rtType;
        }

        @Override
        public boolean isCopy() {
            return copy;
        }
    }
}
