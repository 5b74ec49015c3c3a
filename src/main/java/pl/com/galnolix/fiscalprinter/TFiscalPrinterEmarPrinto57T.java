/*
 * Drives a fiscal printer through the protocol inherited from TFiscalPrinterDuoPro310, overriding
 * the parts this printer handles differently: closing a receipt, printing package lines, reading
 * status, picking VAT letters, card-payment confirmations and printer error texts. Sale data lives
 * in inherited state (total, packagesSold, packagesReturned, totalDiscount, openedReceiptId,
 * status). endFiscalReceipt reads that state and sends one checksummed end-of-transaction command,
 * then resets the receipt. readStatus fills the shared status object that vatLetter later reads,
 * so VAT letters are only meaningful after a status read. Card confirmations follow the
 * printExStart, printExLine, printExStop sequence on printout 22.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.Calendar;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Every method not overridden here keeps the parent's behaviour, including sending, checksums and
 * receipt bookkeeping.
 */
class TFiscalPrinterEmarPrinto57T extends TFiscalPrinterDuoPro310 implements IFiscalPrinter{
    public TFiscalPrinterEmarPrinto57T ( ISIngleSectionConfigParams cfg, ISIngleSectionConfigParams cfgDlg, IEventJournal debugJournal, ISerialPort serialPort )
                throws EFiscalPrinterException {
        super( cfg, cfgDlg, debugJournal, serialPort );
    }

    @Override
    public void initialize() throws EFiscalPrinterException {
        // The parent initialization runs first; if it throws, the extra command below is never
        // sent.
        super.initialize();

        // The same checksummed command is sent again in endFiscalReceipt when sending the
        // end-of-transaction command fails.
        sendOnly( calculateChecksum( "" ));
    }
    @Override
    public void endFiscalReceipt(IFPTransactionId receiptId, INumber amount, IFPDiscount discount, IFPPayment[] payment, IFPTransactionExtInfo[] extInfo) throws EFiscalPrinterException {
        // Discount code sent to the printer: 0 for none, 1 or 2 for a rate, 3 or 4 for a value,
        // set by the switch below.
        int dr              = 0;
        // Receipt footer lines; index 0 always holds the system number, and only indexes 0 to 4
        // are passed to the end command, with lineCount telling how many hold content.
        String[] lines = { "", "", "", "", "", "" };
        String trBon         = "";
        String trBonNo       = "";
        INumber trNetto;
        // Payment totals stay zero unless a default-currency payment is found: 1 is cash, 2 is
        // card plus credit, 3 is change, 4 is cheque.
        INumber trZapłata1 = TNumbersFactory.createNumber( 0 );
        INumber trZapłata2 = TNumbersFactory.createNumber( 0 );
        INumber trZapłata4 = TNumbersFactory.createNumber( 0 );
        // Coupon value is the coupon amount plus the residual amount of the same payment.
        INumber trBonValue = TNumbersFactory.createNumber( 0 );
        INumber trZapłata3 = TNumbersFactory.createNumber( 0 );
        INumber trRabat      = TNumbersFactory.createNumber( 0 );
        INumber trVat        = TNumbersFactory.createNumber( 0 );
        //
        if( receiptId != null && ((TTransactionId) receiptId).simulateMode ){
            openedReceiptId = null;
            return;
        }
        //
        throwBadReceiptId( receiptId );
        //
        debugIt( "", Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.###_TOTAL_przyslany_z_paragonu_") + amount, 0 );
        // The computed total is logged beside the amount passed in; the two are not compared here
        // and amount plays no further part in the command.
        debugIt( "", Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.###_TOTAL_obliczony_przez_sterownik_") + total.add( packagesSold.sum() ).subtract( packagesReturned.sum() ), 0 );
        if( !packagesReturned.isEmpty())
            debugIt( "", Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0 );
        if(!packagesSold.isEmpty())
            debugIt( "", Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0 );

        // Net value sent to the printer: the sales total plus sold packages minus returned
        // packages, e.g. 100.00 + 2.40 - 1.00 = 101.40.
        trNetto = TNumbersFactory.createNumber(total).add( packagesSold.sum() ).subtract( packagesReturned.sum() );

        // Uses the system number of openedReceiptId, not of the receiptId argument.
        lines[0] = "#"+ ((TTransactionId) openedReceiptId).systemNo;
        int lineCount = 1;
        // All extra info is packed into one line so it occupies a single slot.
        String addLines = createAdditionalLines( extInfo );
        if( addLines.length() > 0 )
            lines[lineCount++] = addLines;
        // Each configured line is converted with convertPl and cut to 80 characters; empty entries
        // take no slot.
        if( cfgDodLinia[0].length() != 0 )
            lines[lineCount++] = TTools.strMax( convertPl( cfgDodLinia[0] ), 80 );
        if( cfgDodLinia[1].length() != 0 )
            lines[lineCount++] = TTools.strMax( convertPl( cfgDodLinia[1] ), 80 );
        if( cfgDodLinia[2].length() != 0 )
            lines[lineCount++] = TTools.strMax( convertPl( cfgDodLinia[2] ), 80 );
        // With at most four lines added after index 0, lineCount is at most 5 here; the cap keeps
        // it within the five slots sent.
        if( lineCount > 5 )
            lineCount = 5;
        //
        switch( discount.getType() ){
            case RATE:
                if( discount.getValue().signum() > 0 )
                    dr = 1;
                else
                    dr = 2;
                break;
            case VALUE:
                if( discount.getValue().signum() > 0 )
                    dr = 3;
                else
                    dr = 4;
                break;
            case NONE:
                // A NONE discount must have a zero value; any other value aborts the receipt
                // before anything is sent.
                if( !discount.getValue().isZero())
                    throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Niezdefiniowany_rodzaj_rabatu" ), getErrorDescription( EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0 ));
                dr = 0;
                break;
            default:
                dr = 0;
                break;
        }
        //
        for( IFPPayment p : payment ){
            if( !p.isDefaultCurrency())
                continue;
            trZapłata1 = p.getCash();
            trZapłata3 = p.getChange();
            trZapłata2 = p.getCard().add( p.getCredit());
            trZapłata4 = p.getCheck();
            trBonValue = p.getCoupon().add( p.getResidual());
            // Card code and cheque number both go through convertPl before being put into the
            // command.
            trBon = convertPl( p.getCardCode());
            trBonNo = convertPl( p.getCheckNumber());
            break;
        }
        //
        for( IFPPayment p : payment ){
            // Each foreign-currency payment with a non-zero total gets one footer line, taken in
            // array order, until all five slots are used; later ones are dropped.
            if( p.isDefaultCurrency() || p.getTotalInCurrency().isZero()|| lineCount >= 5 ) // Wszystkie wiersze zajęte?
                continue;

            // Cash minus change of this payment; valNetto converts the net total into the
            // currency, e.g. 102.00 at rate 4.2500 gives 24.00.
            INumber waluta = p.getCash().subtract( p.getChange() );
            INumber valNetto = trNetto.divideStd( p.getCurrencyRate(), 2 ); // Razem w walucie

            // Fields in order: net cash, cash in currency, change in currency, currency code cut
            // to three characters, rate with four decimals, and net total in currency.
            lines[lineCount] = String.format( "",
            waluta.toStringFormatted( "0.00" ),
            p.getCashInCurrency().toStringFormatted( "0.00" ),
            p.getChangeInCurrency().toStringFormatted( "0.00" ),
            TTools.strMax( convertPl( p.getCurrencyCode() ), 3 ),
            p.getCurrencyRate().toStringFormatted( "0.0000" ),
            valNetto.toStringFormatted( "0.00" ));

            lineCount++;
        }
        //
        String cashierNumberField = null;
        // The first getCustomerNIP call only tests whether a customer NIP exists; when it does,
        // the value is fetched again with 24 as the second argument. Without one the cashier name,
        // cut to 24 characters, is used.
        if( cfgPrintNipNumberOnCashierField ){
            cashierNumberField = getCustomerNIP( extInfo, 17, true );
            if( cashierNumberField == null )
                cashierNumberField = TTools.strMax( convertPl( formatCashierName( operator )), 24 );
            else
                cashierNumberField = getCustomerNIP( extInfo, 24, true );
        }
        else
            cashierNumberField = TTools.strMax( convertPl( formatCashierName( operator )), 24 );

        // Each payment kind and each package direction becomes a 0 or 1 flag that follows whether
        // its amount is zero, followed by the amounts themselves with two decimals and the change
        // last.
        String endTransaction = String.format( "",
                lineCount,
                0,
                0,
                dr,
                ( trZapłata1.isZero() ? 0 : 1 ),
                ( trZapłata2.isZero() ? 0 : 1 ),
                ( trZapłata4.isZero() ? 0 : 1 ),
                ( trBonValue.isZero() ? 0 : 1 ),
                ( packagesSold.sum().isZero() ? 0 : 1 ),
                ( packagesReturned.sum().isZero() ? 0 : 1 ),
                1,
                String.format( "", TTools.strMax( ecrNumber, 2 ), cashierNumberField ),
                lines[0], lines[1], lines[2], lines[3], lines[4],
                trBon, trBonNo, "", "",
                trNetto.toStringFormatted( "0.00" ),
                discount.getValue().abs().toStringFormatted( "0.00" ),
                trZapłata1.toStringFormatted( "0.00" ),
                trZapłata2.toStringFormatted( "0.00" ),
                trZapłata4.toStringFormatted( "0.00" ),
                trBonValue.toStringFormatted( "0.00" ),
                packagesSold.sum().toStringFormatted( "0.00" ),
                packagesReturned.sum().toStringFormatted( "0.00" ),
                trZapłata3.toStringFormatted( "0.00" ));
        // resetReceipt runs only after the command is accepted. On failure the extra command is
        // sent, the exception is rethrown, and openedReceiptId and the receipt totals are left as
        // they were.
        try{
            sendEndTransaction( calculateChecksum( endTransaction ));
            resetReceipt();
        }
        catch( EFiscalPrinterException ex ){
            sendOnly( calculateChecksum( "" ));
            throw ex;
        }
        // Sales receipt was successfully ended

        debugIt( "", Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.###_Zakonczono_poprawnie"), 0 );
        // Cleared only on success, after the printer accepted the command and the receipt was
        // reset.
        openedReceiptId = null;
    }
    @Override
    public void cashOut(IFPOperator cashier, String cashDenomination, INumber cashValue, String note1, String note2) throws EFiscalPrinterException {
            // Prints a non-fiscal printout of type 28: the cashier name cut to 29 characters, the
            // amount with two decimals, an empty line, and a closing line.
            printExStart( 28, 1 );
         	printExLine( 28, 4,
                    convertPl(TTools.strMax( formatCashierName(cashier), 29 )));
            printExLine( 28, 6, cashValue.toStringFormatted("0.00") );
            printExEmptyLine( 28 );
            printExLine( 28, 8, "" );
            printExStop( 28 );
    }
    @Override
    protected void localPrintRecPackageDuoPro(int typ, String kod, INumber ilosc, INumber cena) throws EFiscalPrinterException {
        // The printed count is rounded to a whole number, but the value uses the unrounded
        // quantity. With a whole quantity, as isPackageFractionalQuantityAllowed returning false
        // asks for, count times price equals the value.
        INumber iloscZaokr = ilosc.round(0);  // ilosc opakowan drukowana jako liczba calkowita

        INumber wartosc = ilosc.multiply( cena ).round( 2 );
        ///
        Integer i;
        // The code must be numeric. Non-numeric, null or overflowing text gives 0, and zero or
        // anything above 9999 is sent as an empty code. A valid code loses leading zeros, so
        // "0042" becomes "42".
        try{
            i = Integer.valueOf( kod );
        }
        catch( NumberFormatException e ){
            i = 0;
        }
        if( i != 0 && i <= 9999 )
            kod = i.toString();
        else
            kod = "";

        String komenda = String.format(
                "",
                typ, TTools.strMax( convertPl( kod ), 4 ), iloscZaokr.toStringFormatted( "0" ), cena.toStringFormatted( "0.00" ), wartosc.toStringFormatted( "0.00" ));

        // The command waits for the printer's check with 4000 as the argument, unlike the end
        // command, which uses sendEndTransaction.
        sendAndCheck( calculateChecksum( komenda ), 4000 );
    }
    @Override
    protected String createAdditionalLines( IFPTransactionExtInfo[] extInfo ){
        // Builds one line from the total discount and selected extra info, kept under 80
        // characters so it fits one footer slot.
        StringBuilder addLines = new StringBuilder();
        // A non-zero total discount is put first, with code 87, and its length counts toward the
        // 80-character limit.
        if( !totalDiscount.isZero())
            addLines.append( String.format( "", 87, totalDiscount.toStringFormatted( "0.00" )));

        // Additional info
        for( IFPTransactionExtInfo info : extInfo ){
            // Only customer card, loyalty points and points total are printed. Every other info
            // type keeps lineType -1 and is skipped.
            int lineType = -1;
            String lineInfo = info.getInfo();
            switch( info.getType()){
                case CUSTOMER_CARD:
                    lineType = 6;
                    break;
                case LS_POINTS:
                    lineType = 41;
                    break;
                case LS_POINTS_TOTAL:
                    lineType = 42;
                    break;
                default:
                    break;
            }
            if( lineType >= 0 ){
                // Typ linii przesylany jako kod znaku od '0'
                lineInfo = String.format( "", lineType + 48, TTools.strMax( lineInfo, 25 ));
                // An entry that would reach 80 characters is skipped, yet a shorter later entry
                // can still be appended.
                if( addLines.length() + lineInfo.length() < 80 )
                    addLines.append( lineInfo );
            }
        }
        //
        return addLines.toString();
    }
    @Override
    public void printCustomReport(IFPCustomShiftReportDef definition) throws EFiscalPrinterException {
        // The custom report and sale report are printed before the totalizers are cleared, so both
        // still see the totals. If either throws, nothing is cleared.
        printCustomReportM( definition, false );
        printSaleReport( definition );

        clearPrinterTotalizers();
    }
    @Override
    // Pobierz stan drukarki fiskalnej
    protected void readStatus() throws EFiscalPrinterException{
        String received;
        int param;
        try{
            // Sends the status query and reads one reply packet. status is cleared before
            // validation, so a malformed reply leaves it empty.
            sendOnly( "" );
            received = receivePacket();
            status.clear();
            // The reply must split into exactly 26 fields with ";/" as delimiters, otherwise the
            // read fails.
            param = TTools.countWords( received, ";/" );
            if( param != 26 )
                throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol." ) );
            // Pole 5 jest pomijane
            status.lastErrorNo = Integer.valueOf(TTools.selectWord( received, 0, ";/" ).replace("",""));
            // Fields 1 to 4 are integers: fiscal mode, work mode, transaction flag and RAM reset
            // counter. Fields 6 to 8 give the year, month and day of the last recording.
            status.fiscalMode = Integer.valueOf(TTools.selectWord( received, 1, ";/" ));
            status.workMode = Integer.valueOf(TTools.selectWord( received, 2, ";/" ));
            status.transactionFlag = Integer.valueOf(TTools.selectWord( received, 3, ";/" ));
            status.ramResetCounter = Integer.valueOf(TTools.selectWord( received, 4, ";/" ));
            status.lastRecordingPy = Integer.valueOf(TTools.selectWord( received, 6, ";/" ));
            status.lastRecordingPm = Integer.valueOf(TTools.selectWord( received, 7, ";/" ));
            status.lastRecordingPd = Integer.valueOf(TTools.selectWord( received, 8, ";/" ));

            // Fields 9 to 15 fill the seven PTU rate slots that vatLetter searches, in order.
            for( int i = 9; i < 16; i++ )
                status.ptu[i - 9] = TNumbersFactory.createNumber( TTools.selectWord( received, i, ";/" ));

            // Field 16 is the receipt number, and fields 17 to 23 fill the seven gross totals, one
            // per rate slot.
            status.parNum = Integer.valueOf(TTools.selectWord( received, 16, ";/" ));
            for( int i = 17; i < 24; i++ )
                status.brutto[i - 17] = TNumbersFactory.createNumber( TTools.selectWord( received, i, ";/" ));

            // Field 24 is the cash total. Field 25 is the serial number, whose last two characters
            // are dropped when it is longer than two, so a 10-character value keeps its first 8.
            status.totalCash = TNumbersFactory.createNumber( TTools.selectWord( received, 24, ";/" ));
            status.serialNo = TTools.selectWord( received, 25, ";/" );
            if( status.serialNo.length() > 2 )
                status.serialNo = status.serialNo.substring( 0, status.serialNo.length() - 2 );
        }
        catch( NumberFormatException ne ){
            // Any non-numeric integer field ends parsing here, so fields after it keep their
            // cleared values.
            throw new EFiscalPrinterException( ne.getMessage(), ne );
        }
    }

    @Override
    protected char vatLetter( IFPVatRate vatRate ){
        // Slot index i maps to letters 'A' to 'G'. A tax-free rate matches the slot holding 100,
        // and any other rate matches the slot equal to its value. For example, with slots [23, 8,
        // 5, 0, 100, ...], 8 gives 'B' and tax-free gives 'E'.
        if( vatRate.isTaxFree()){
            for( char i = 0; i < 7; i++ )
                if( status.ptu[i].compareTo( TNumbersFactory.createNumber( "100" )) == 0 )
                    return (char) ('A' + i);
        }
        else
            for( char i = 0; i < 7; i++ )
                if( vatRate.getValue().compareTo( status.ptu[i] ) == 0 )
                    return (char) ('A' + i);

        // When no slot matches, 'A' is returned.
        return 'A';
    }
    @Override
    public void printRTAS(ICardPaymentPrinter.IEFTPrintableData eftData, boolean isCustomerExemplar ) throws ECardPaymentPrinterException{
        // A DCC amount and a DCC conversion rate that are both present and non-zero route the
        // print to the DCC variant instead. The same test opens each card confirmation method
        // below.
        if(     eftData.getDCC_CurrencyAmount() != null &&
                ! eftData.getDCC_CurrencyAmount().isZero() &&
                eftData.getDCC_ConversionRate() != null &&
                ! eftData.getDCC_ConversionRate().isZero() ){
            printRTASDCC( eftData, isCustomerExemplar );
            return;
        }
        try{
            if( eftData.getTransactionType().compareTo("") == 0 )
                printExStart( 22, 3 );
            else
                printExStart( 22, 0 );
            //
            printEFTHeader( 22, eftData );
            //
            if( eftData.getTransactionType().compareTo("") == 0 )
                printExLine( 22, 22, new String[0] );
            else
                printExLine( 22, 21, new String[0] );
            //
            printExEmptyLine( 22 );
            printExEmptyLine( 22 );
            printExLine( 22, 25, new String[0] );
            printExLine( 22, 26, new String[0] );
            printExEmptyLine( 22 );
            //
            if( isCustomerExemplar )
                printExLine( 22, 30, new String[0] );    // Kopia dla klienta
            else
                printExLine( 22, 29, new String[0] );    // Kopia dla obsługi
            //
            printExStop( 22 );
        }
        catch( EFiscalPrinterException ex ){
            // Printer errors are rewrapped as card-printer exceptions, keeping the original as the
            // cause.
            throw new ECardPaymentPrinterException( Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia" ), ex );
        }
    }
    @Override
    public void printRTAP( ICardPaymentPrinter.IEFTPrintableData eftData, boolean isCustomerExemplar ) throws ECardPaymentPrinterException{
        if(     eftData.getDCC_CurrencyAmount() != null &&
                ! eftData.getDCC_CurrencyAmount().isZero() &&
                eftData.getDCC_ConversionRate() != null &&
                ! eftData.getDCC_ConversionRate().isZero() ){
            printRTAPDCC( eftData, isCustomerExemplar );
            return;
        }
        try{
            if( eftData.getTransactionType().compareTo("") == 0 )
                printExStart( 22, 3 );
            else
                printExStart( 22, 0 );
            //
            printEFTHeader( 22, eftData );
            //
            if( eftData.getTransactionType().compareTo("") == 0 )
                printExLine( 22, 22, new String[0] );
            else
                printExLine( 22, 21, new String[0] );
            //
            printExEmptyLine( 22 );
            printExLine( 22, 24, new String[0] );
            printExEmptyLine( 22 );
            //
            if( isCustomerExemplar )
                printExLine( 22, 30, new String[0] );    // Kopia dla klienta
            else
                printExLine( 22, 29, new String[0] );    // Kopia dla obsługi
            //
            printExStop( 22 );
        }
        catch( EFiscalPrinterException ex ){
            throw new ECardPaymentPrinterException( Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia" ), ex );
        }
    }
    @Override
    public void printRTAN(ICardPaymentPrinter.IEFTPrintableData eftData, boolean isCustomerExemplar ) throws ECardPaymentPrinterException{
        if(     eftData.getDCC_CurrencyAmount() != null &&
                ! eftData.getDCC_CurrencyAmount().isZero() &&
                eftData.getDCC_ConversionRate() != null &&
                ! eftData.getDCC_ConversionRate().isZero() ){
            printRTANDCC( eftData, isCustomerExemplar );
            return;
        }
        // The shortest variant: header, title line, one empty line, then the copy line.
        try{
            if( eftData.getTransactionType().compareTo("") == 0 )
                printExStart( 22, 3 );
            else
                printExStart( 22, 0 );
            //
            printEFTHeader( 22, eftData );
            //
            if( eftData.getTransactionType().compareTo("") == 0 )
                printExLine( 22, 22, new String[0] );
            else
                printExLine( 22, 21, new String[0] );
            //
            printExEmptyLine( 22 );
            //
            if( isCustomerExemplar )
                printExLine( 22, 30, new String[0] );    // Kopia dla klienta
            else
                printExLine( 22, 29, new String[0] );    // Kopia dla obsługi
            //
            printExStop( 22 );
        }
        catch( EFiscalPrinterException ex ){
            throw new ECardPaymentPrinterException( Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia" ), ex );
        }
    }
    @Override
    public void printRTD(ICardPaymentPrinter.IEFTPrintableData eftData, boolean isCustomerExemplar ) throws ECardPaymentPrinterException{
        if(     eftData.getDCC_CurrencyAmount() != null &&
                ! eftData.getDCC_CurrencyAmount().isZero() &&
                eftData.getDCC_ConversionRate() != null &&
                ! eftData.getDCC_ConversionRate().isZero() ){
            printRTADDCC( eftData, isCustomerExemplar );
            return;
        }
        try{
            printExStart( 22, 4 );
            //
            printEFTHeader( 22, eftData );
            //
            printExLine( 22, 23, new String[0] );
            //
            printExEmptyLine( 22 );
            //
            if( isCustomerExemplar )
                printExLine( 22, 30, new String[0] );    // Kopia dla klienta
            else
                printExLine( 22, 29, new String[0] );    // Kopia dla obsługi
            //
            printExStop( 22 );
        }
        catch( EFiscalPrinterException ex ){
            throw new ECardPaymentPrinterException( Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia" ), ex );
        }
    }
    @Override
    public void printRTE( ICardPaymentPrinter.IEFTPrintableData eftData, boolean isCustomerExemplar ) throws ECardPaymentPrinterException{
        if(     eftData.getDCC_CurrencyAmount() != null &&
                ! eftData.getDCC_CurrencyAmount().isZero() &&
                eftData.getDCC_ConversionRate() != null &&
                ! eftData.getDCC_ConversionRate().isZero() ){
            // Shares the DCC variant with printRTD.
            printRTADDCC( eftData, isCustomerExemplar );
            return;
        }
        try{
            // Prints only the cashier line and POS transaction number rather than the full
            // printEFTHeader. The POS number and transaction number are printed through
            // Integer.valueOf(...).toString().
            printExStart( 22, 4 );
            //
            printExLine( 22, 0, new String[]{
                Integer.valueOf( eftData.getPOSNumber()).toString(),
                TTools.strMax( convertPl(eftData.getPOSCashierName()), 7 )} );
            //
            printExEmptyLine( 22 );
            //
            printExLine( 22, 5, Integer.valueOf( eftData.getPOSTransactionNumber()).toString());
            printExLine( 22, 23, new String[0] );
            //
            printExEmptyLine( 22 );
            //
            if( isCustomerExemplar )
                printExLine( 22, 30, new String[0] );    // Kopia dla klienta
            else
                printExLine( 22, 29, new String[0] );    // Kopia dla obsługi
            //
            printExStop( 22 );
        }
        catch( EFiscalPrinterException ex ){
            throw new ECardPaymentPrinterException( Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia" ), ex );
        }
    }

    @Override
    public void printRTC( ICardPaymentPrinter.IEFTPrintableData eftData, boolean isCustomerExemplar ) throws ECardPaymentPrinterException {
        // Delegates entirely, so it prints the same printout as printRTD, including its DCC
        // choice.
        this.printRTD( eftData, isCustomerExemplar );
    }

    @Override
    protected void printEFTHeader( int printerEraType, ICardPaymentPrinter.IEFTPrintableData eftData ) throws EFiscalPrinterException{
        // Nr kasjera
        printExLine( printerEraType, 0, new String[]{
                    Integer.valueOf( eftData.getPOSNumber()).toString(),
                    TTools.strMax( convertPl(eftData.getPOSCashierName()), 7 )} );
        // Nr transakcji POS
        printExLine( printerEraType, 1, Integer.valueOf( eftData.getPOSTransactionNumber()).toString());
        // Nr transakcji kart
        printExLine( printerEraType, 2, Integer.valueOf( eftData.getTransactionNumber()).toString());
        //
        // Terminal i merchant
        printExLine( printerEraType, 4,
                eftData.getCardAcceptorTerminalIdentification(),
                eftData.getCardAcceptorIdentificationCodeMID()
                );
        //
        printExEmptyLine( printerEraType );
        //
        printExLine( printerEraType, 8, eftData.getCardName());
        // Data ważności karty
        String expYear = String.format( "", (eftData.getDateExpiration().get( Calendar.YEAR ) % 100));
        // Calendar months run from 0 to 11, hence the +1: June (value 5) prints as 6. The year
        // keeps only its last two digits.
        String expMonth = String.format( "", (eftData.getDateExpiration().get( Calendar.MONTH ) + 1));
        // When the year text reads "00", the expiry is treated as absent and both parts are
        // printed as "**".
        if( expYear.equals( "00" )){
            expYear = expMonth = "**";	// brak daty ważności
        }
        // Numer karty
        printExLine( printerEraType, 9,
                        eftData.getPrimaryAccountNumber_Receipt()+"("+eftData.getCardDataInputModeIndicator()+")",
                        expMonth,
                        expYear
                    );
        // The empty line separates the card block from the amount block.
        printExEmptyLine( printerEraType );
        //
        INumber amount = TNumbersFactory.createNumber( eftData.getAmountTransaction()).divideStd( TNumbersFactory.createNumber(100), 2 );
        // Opłata
        printExLine( printerEraType, eftData.getTransactionType().equals( "" ) ? 11 : 10, amount.toStringFormatted( "0.00" ));

        // Cashback
        if( ! eftData.getCashbackAmountAuthorized().isZero())
            printExLine( printerEraType, 12, eftData.getCashbackAmountAuthorized().toStringFormatted( "0.00" ));

        // Opcjonalnie kod akceptacji
        if( eftData.getApprovalCode().length() > 0 )
            printExLine( printerEraType, 17, eftData.getApprovalCode());

        printExEmptyLine( printerEraType );
    }

    @Override
    protected ISuplementaryMessage getSuplementaryMessage(final int errorNr) {
        // Listed printer error numbers return a localized message with consumed set to true. Any
        // other number returns an empty message with consumed false, so callers can tell an
        // unrecognised error number.
        String message = "";
        boolean consumed = true;

        switch( errorNr ){
            case 255:
                message = Messages.getInstance().getString("");
                break;
            case 82:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Rozkaz_$n_nie_moze_byc_przyjety_w_tym_stanie_drukarki");
                break;
            case 83:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_parametru_przyslanego_w_sekwencji_$z");
                break;
            case 90:
                message = Messages.getInstance().getString("");
                break;
            case 91:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_zwiazany_z_obsluga_form_platnosci_(prawdopoodbnie_zbyt_duzo_form_platnosci)");
                break;
            case 92:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Nastapilo_przepelnienie_bazy_towarowej");
                break;
            case 93:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Nie_mozna_anulowac_danej_formy_platnosci");
                break;
            case 127:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Aby_wydrukowac_ten_wydruk,_nalezy_wyslac_w_sekwencji_sterujacej_numer_paragonu,_z_ktorym_ten_wydruk_jest_powiazany");
                break;
            case 128:
                message = Messages.getInstance().getString("");
                break;
            case 129:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Korekta_zegara_nie_wiecej,_niz_o_70_minut");
                break;
            case 130:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Przekroczono_maksymalna_ilosc_zerowan_pamieci_RAM");
                break;
            case 131:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Przy_programowaniu_stawek,_nowe_stawki_sa_identyczne_z_juz_zapisanymi_w_drukarce");
                break;
            case 132:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Przekroczono_liczbe_pozycji_paragonu_dla_trybu_off-line");
                break;
            case 133:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Proba_wydryku_raportu_miesiecznego_za_miesiac,_ktory_nie_zostal_jeszcze_zakonczony");
                break;
            case 134:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Niezaprogramowane_stawki_PTU");
                break;
            case 135:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Bledny_format_daty_(np._30_luty)");
                break;
            case 136:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Korekta_zegara_jest_mozliwa_tylko_po_raporcie_dobowym");
                break;
            case 137:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Bledny_kod_autoryzacyjny");
                break;
            case 138:
                message = Messages.getInstance().getString("");
                break;
            case 139:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Drukarka_byla_odblokowana_kodem_autoryzacyjnym._Nie_mozna_po_raz_drugi_jej_zablokowac");
                break;
            case 140:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Operacja_niedozwolona_w_czasie_trwania_transakcji.");
                break;
            case 141:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Niedozwolona_zmiana_stawki_PTU_dla_danej_nazwy_towaru._Wystapilo_zmniejszenie_stawki_a_nastepnie_jej_zwiekszenie.");
                break;
            case 142:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Zapelniony_rejestr_stawek_PTU_(zapisano_30_zmian_stawek).");
                break;
            case 143:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Bledny_NIP_lub_numer_unikatowy.");
                break;
            case 144:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Proba_zaprogramowania_NIP_lub_numeru_unikatowego_w_przypadku,_gdy_byl_juz_zaprogramowany.");
                break;
            case 145:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_z_powodu_nie_zaprogramowania_numeru_unikatowego.");
                break;
            case 146:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_numeru_NIP.");
                break;
            case 147:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_naglowka_firmowego_(nazwy_i_adresu_podatnika).");
                break;
            case 148:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_-_drukarka_jest_w_trybie_serwisowym.");
                break;
            case 149:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_-_pamiec_fiskalna_znajduje_sie_w_stanie_tylko_do_odczytu.");
                break;
            case 150:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Wystapil_blad_pamieci_flash.");
                break;
            case 151:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Wystapil_blad_pamieci_EEPROM");
                break;
            case 152:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_bazy_towarowej.");
                break;
            case 153:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Baza_towarowa_zostala_skasowana._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy.");
                break;
            case 154:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Wystapilo_zerowanie_pamieci_RAM._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy.");
                break;
            case 155:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Nastapila_zmiana_daty,_a_nie_wykonano_raportu_fiskalnego_dobowego_-_nalezy_wykonac_raport_dobowy.");
                break;
            case 156:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Totalizer_jest_zapelniony_-_nalezy_wykonac_raport_dobowy");
                break;
            case 157:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Bledny_klucz_pamieci_fiskalnej");
                break;
            case 158:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Bledny_parametr_klucz");
                break;
            case 159:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_wymaga_wlaczenia_trybu_serwisowego");
                break;
            case 160:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Brak_wyswietlacza_klienta");
                break;
            case 161:
                message = Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Aktualnie_w_drukarce_zapisany_jest_poprawny_klucz_i_nie_mozna_go_zmienic");
                break;
            default:
                message = "";
                consumed = false;
                break;
        }

        return new TSuplementaryMessage( message, consumed );
    }

    @Override
    public boolean   isCashCalculated() {
        // Capability flags read by the caller: this printer calculates cash and accepts deposits
        // and returned deposits in the first line, or as the only item.
        return true;
    }

    @Override
    public boolean   isDepositInFirstLineAllowed(){
        return true;
    }

    @Override
    public boolean   isDepositAsOnlyItemAllowed(){
        return true;
    }

    @Override
    public boolean	isDepositReturnedInFirstLineAllowed(){
        return true;
    }

    @Override
    public boolean	isPackageFractionalQuantityAllowed(){
        // Package quantities must be whole, matching the rounding to 0 decimals in
        // localPrintRecPackageDuoPro.
        return false;
    }

	/**
	 * An immutable pair of message and consumed flag. As a non-static inner class, each instance
	 * also holds a reference to its driver.
	 */
	private class TSuplementaryMessage implements ISuplementaryMessage {

		final String msg;
		final boolean consumed;

		TSuplementaryMessage( String msg, boolean consumed ) {
			this.msg = msg;
			this.consumed = consumed;
		}

		@Override
		public boolean consumed() {
			return consumed;
		}

		@Override
		public String getMessage() {
			return msg;
		}

	}

}
