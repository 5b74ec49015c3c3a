/*
 * Drives a fiscal receipt printer over a serial or named port, sending text commands that start
 * with ESC P and end with a checksum built by calculateChecksum. A receipt runs as
 * beginFiscalReceipt, then any mix of printRecItem, stornoRecItem, printRecPackage,
 * stornoRecPackage and printAddItemDiscount, then endFiscalReceipt or cancelReceipt. The fields
 * total, totalDiscount, lineNo, packageNo and the inherited package lists build up across those
 * calls, and resetReceipt clears them. Every write goes through sendOnly, which opens the port and
 * waits on checkDLE; checked sends then poll with ENQ, and on failure read the error number from
 * the status packet that readStatus parses into the shared TStatusThermal. Non-fiscal printouts
 * such as card slips, reports, kitchen orders and coupons are framed by printExStart, printExLine
 * calls and printExStop.
 */
package pl.com.galnolix.fiscalprinter;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.pcl.confirmation.EConfirmationException;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationAddNewCardPrintData;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.EOrderNumberException;
import pl.com.galnolix.kitchenserverdisplay.ETransportOrderException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Klasa do obsługi drukarki fiskalnej Thermal.
 * <p>
 * Wydruki niefiskalne (zlecenie transportu, paragon wstępny, zamówienie
 * kuchenne, numer zlecenia, potwierdzenie wydania karty) realizowane są
 * sekwencją: <code>
 * printExStart(3, 0);
 * ...
 * printExLine(3, 0, new String[] {"", aLine});
 * ...
 * printExStop(3);
 * </code>
 * przy szerokości linii 26 znaków.
 */
class TFiscalPrinterThermal102 extends AFiscalPrinter implements IFiscalPrinter 
{
    /**
     * Identifies one open receipt by the caller's system number and the printer receipt counter
     * read just before it was begun. beginFiscalReceipt keeps it in openedReceiptId. A retry with
     * the same system number is matched against the printer counter: if the counter moved, the
     * receipt already printed, so simulateMode is set and every later item, package and end call
     * for this id returns without sending anything.
     */
    protected class TTransactionId implements IFPTransactionId
    {
        final String systemNo;
        // Z tym numerem paragonu sprawdzamy anulowania paragonu
        final int dfParNum;
        // Tryb symulowany. To oznacza, że w rzeczywistości niczego nie drukujemy
        // na drukarce fiskalnej
        boolean simulateMode=false;
        INumber totalFV = TNumbersFactory.ZERO;

        TTransactionId(String aSystemNo, int aDfParNum) 
        {
            // new String builds a separate String object; a null system number throws
            // NullPointerException here, before any state is changed.
            systemNo = new String(aSystemNo);
            dfParNum = aDfParNum;
        }
    }
    /**
     * Register number of the receipt in progress, set by beginFiscalReceipt; endFiscalReceipt cuts
     * it to 8 characters for the closing command.
     */
    protected String ecrNumber;
    /**
     * Set only by operatorLogOn; while this or operatorLogOn is null, reports and cash operations
     * leave out the register and cashier lines.
     */
    protected String ecrNumberLogOn; // Numery kas na które kasjer był zalogowany
    /**
     * Cashier of the receipt in progress, set by beginFiscalReceipt; endFiscalReceipt prints its
     * formatted name in the cashier field unless the NIP option replaces it.
     */
    protected IFPOperator operator;
    protected IFPOperator operatorLogOn; // Zalogowany kasjer
    protected String shopNumber;
    /**
     * Ostatnio odczytany status drukarki
     */
    protected TStatusThermal status=new TStatusThermal();
    // Time of last initialization
    protected long lastInitTime=0;
    /**
     * Running item line number sent with each sale line. A storno sends 0 instead but still
     * advances it; resetReceipt restarts it at 1.
     */
    protected int lineNo = 1;
    /**
     * Running number sent with each package line; localPrintRecPackage uses it and then increments
     * it, and resetReceipt restarts it at 1.
     */
    protected int packageNo = 1;
    /**
     * całkowita wartość paragonu
     */
    protected INumber total = TNumbersFactory.createNumber(0);
    /**
     * Set when the first logon line is sent while cashier-login printing is off, so later logons
     * send nothing; no method of this class sets it back to false.
     */
    protected boolean operatorIsLogOn=false;
    /**
     * całkowita wartość rabatów udzielonych
     */
    protected INumber totalDiscount = TNumbersFactory.ZERO;

    public TFiscalPrinterThermal102( ISIngleSectionConfigParams printerDbConfig, ISIngleSectionConfigParams globalParams, IEventJournal mainEventJournal, ISerialPort serialPort ) throws EFiscalPrinterException
    {
        super( printerDbConfig, globalParams, mainEventJournal, serialPort );

        resetReceipt();
    }

    /**
     * Clears every per-receipt accumulator. It runs at construction, in beginFiscalReceipt, after
     * a successful endFiscalReceipt and in cancelReceipt; endFiscalReceipt reads total and the
     * package lists before it calls this, so that order must be kept.
     */
    protected void resetReceipt() 
    {
        lineNo = 1;
        packageNo = 1;

        // The inherited package lists feed the package section of the closing command built in
        // endFiscalReceipt.
        packagesSold.clear();
        packagesReturned.clear();

        total = TNumbersFactory.ZERO;
        totalDiscount = TNumbersFactory.ZERO;
    }

    /**
     * Opens the port only when needed. Nearly every send calls this first, so when the port is
     * already active it must return at once.
     */
    protected void openConnection() throws EFiscalPrinterException 
    {
        if(port.isActive())
            return;

        try 
        {
            // A name containing a colon is passed to open unchanged; any other name is opened as a
            // serial device at 9600 baud, 8 data bits, 1 stop bit and no parity.
            if(cfgPortName.contains(":"))
            {
                port.open(cfgPortName);
            }
            else
            {
                port.open(cfgPortName, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8, ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_NONE);
            }
            // RTS and DTR are raised and a 5000 ms read timeout is set. The report methods and
            // sendAndCheck(cmd, timeout) change this timeout for a while and put back the value
            // they found.
            port.setRTS(true);
            port.setDTR(true);
            port.setTimeout(5000);

        } catch (ESerialPortException spE) {
            // The serial error becomes a printer error of type OPERATION_NOT_POSSIBLE with error
            // number 0; the serial exception is not attached as cause.
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_otwarcia_portu_komunikacyjnego"), 
                    getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
        }

        // On a fresh open, a transaction the printer still holds while this driver tracks no
        // receipt is cancelled with the same command cancelReceipt sends. The reply is not
        // checked.
        if(isInTransaction() && openedReceiptId==null)
            sendOnly(calculateChecksum("\u001BP0$e"));

        // Re-initialises at most once per 600000 ms (10 minutes) counted from lastInitTime; for
        // example a reopen 9 minutes after the last init skips initialize. initialize also stamps
        // lastInitTime itself.
        long currentTime = System.currentTimeMillis();
        if(currentTime-600000>lastInitTime)
        {
            lastInitTime = currentTime;
            initialize();
        }
    }
    @Override
    public void closeConnection() 
    {
        // Does nothing when port is null or already closed, so finalize, freePrinter and explicit
        // calls can all reach it without checks.
        if(port!=null&&port.isActive())
            port.close();
    }

    @Override
    public IFPTransactionId beginFiscalReceipt(IFPOperator aOperator, String ecrNumber, String systemID, boolean flagDayChange, IFPAirlineTicketInfo aAirlineTicketInfo, String aShopNumber) throws EFiscalPrinterException 
    {
        // Starts a receipt, or takes over the one a failed earlier call left behind. The returned
        // id is openedReceiptId, which item, package and end calls must pass back.
        debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.#############_Rozpoczecie_transakcji_nr_sys._")+systemID+" #################", 1);
        // A transaction left open on the printer is cancelled first, without checking the reply.
        if(isInTransaction())
        {
            sendOnly(calculateChecksum("\u001BP0$e"));
        }

        operator = aOperator;
        this.ecrNumber = ecrNumber;
        this.shopNumber = aShopNumber;

        // Fills status.parNum with the printer receipt counter, used both by the retry check below
        // and as the counter saved in a new TTransactionId.
        readStatus();
        debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_Numer_ostatniego_par._na_drukarce_")+status.parNum, 1);

        // A leftover id means an earlier endFiscalReceipt did not finish. Same system number and
        // unchanged counter: the receipt never printed, so the id is dropped and the receipt
        // opened again. Same system number and a moved counter, for example saved 41 and now 42:
        // it did print, so the id is kept in simulate mode. Different system number: the leftover
        // id is dropped.
        if(openedReceiptId!=null)
        {
            debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.___###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu"), 0);

            if (systemID.compareTo(((TTransactionId) openedReceiptId).systemNo)==0)
            {
                debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.___#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0);
                if (status.parNum == ((TTransactionId) openedReceiptId).dfParNum)
                {
                    debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.___#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0);
                    openedReceiptId=null;
                } else {
                    debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.___#_-_zmiana_numeru_paragonu_na_drukarce_")+((TTransactionId) openedReceiptId).dfParNum+Messages.getInstance().getString("TFiscalPrinterThermal102._na_") + status.parNum, 0);
                    debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.___#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"), 0);
                    ((TTransactionId) openedReceiptId).simulateMode=true;
                }
            } else {
                debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.___#_-_numer_systemowy_sie_nie_zgadza"), 0);
                openedReceiptId=null;
            }
        }

        if(openedReceiptId==null)
        {
            // The barcode is built from system ID and register number; only sendBeginReceipt uses
            // it, and only when barcode printing is configured.
            String barcode = createBarCode(systemID, ecrNumber, null, null);

            // With airline ticket info the receipt opens with the travel-data header instead of
            // the plain opening; no barcode is sent in that case.
            if (aAirlineTicketInfo==null)
                sendBeginReceipt(barcode);
            else 
                sendBeginReceiptTF(aAirlineTicketInfo);

            openedReceiptId = new TTransactionId(systemID, status.parNum);
        }

        // The reset runs after the reuse decision, so a simulated receipt also starts with empty
        // totals.
        resetReceipt();

        return openedReceiptId;
    }

    /**
     * Both commands open a receipt; the first also carries the barcode between "##" and "#"
     * followed by CR.
     */
    protected void sendBeginReceipt(String barcode) throws EFiscalPrinterException 
    {
        if (this.cfgPrintBarcodeSystemNo)
            sendAndCheck(calculateChecksum("\u001BP0;1$h"+"##"+barcode+"#"+"\r"));
        else
            sendAndCheck(calculateChecksum("\u001BP0$h"));
    }

    /**
     * Builds the travel-data opening: the destination, then optional leg fields, each followed by
     * CR and each announced by one bit of tfStatus so the printer knows which fields follow. A
     * second command then prints the destination line.
     */
    protected void sendBeginReceiptTF(IFPAirlineTicketInfo aAirlineTicketInfo) throws EFiscalPrinterException 
    {
        String from2 = "";
        String boardingPassNo2 = "";
        String flightNo2 = "";
        String ticketNo2 = "";

        StringBuilder dataString = new StringBuilder();

        // checkAirTicketInfo rejects nulls in the legs array, the destination and the used leg
        // fields, so the isEmpty calls below cannot meet a null.
        checkAirTicketInfo(aAirlineTicketInfo);

        if(aAirlineTicketInfo.getFlightLegs().length==0)
            throw new EFiscalPrinterException(
                Messages.getInstance().getString("TFiscalPrinterThermal102.Lista_elementow_podrozy_(getFlightLegs)_musi_zawierac_co_najmniej_jeden_element"));

        // Besides a non-empty destination, at least one of boarding pass, flight number and ticket
        // number of the first leg must be non-empty.
        if(aAirlineTicketInfo.getDestinationAirportCode().isEmpty()
            || (aAirlineTicketInfo.getFlightLegs()[0].getBoardingPassNo().isEmpty()
                && aAirlineTicketInfo.getFlightLegs()[0].getFlightNo().isEmpty() 
                && aAirlineTicketInfo.getFlightLegs()[0].getTicketNo().isEmpty())
            )
            throw new EFiscalPrinterException(
                Messages.getInstance().getString("TFiscalPrinterThermal102.Obowiazkowe_pola_to_nazwa_portu_docelowego_oraz_jeden_z_trzech_nr_lotu,_nr_biletu,_nr_karty_pokladowej"));

        // The destination is forced to exactly 3 characters, padded with '.' when shorter and cut
        // when longer.
        String destination=TTools.strMinMax(aAirlineTicketInfo.getDestinationAirportCode(),3,3,'.');
        // Starts at binary 011: bit 0 for the destination and bit 1 for the first boarding pass,
        // which is taken off below when that field is empty. Each further non-empty field adds its
        // own bit from 2 to 7 in the same order as its text is appended.
        int tfStatus = 0b011;


        // Leg fields are cut to 20 (boarding pass), 32 (flight) and 30 (ticket) characters.
        String boardingPassNo1 = TTools.strMax(aAirlineTicketInfo.getFlightLegs()[0].getBoardingPassNo(), 20);
        String flightNo1 = TTools.strMax(aAirlineTicketInfo.getFlightLegs()[0].getFlightNo(), 32);
        String ticketNo1 =  TTools.strMax(aAirlineTicketInfo.getFlightLegs()[0].getTicketNo(), 30);

        // Only the second leg is read after the first; legs from index 2 on are not sent.
        if(aAirlineTicketInfo.getFlightLegs().length>1)
        {

            from2=TTools.strMinMax(aAirlineTicketInfo.getFlightLegs()[1].getStartingAirportCode(),3,3, '.');

            boardingPassNo2 = TTools.strMax(aAirlineTicketInfo.getFlightLegs()[1].getBoardingPassNo(), 20);
            flightNo2 = TTools.strMax(aAirlineTicketInfo.getFlightLegs()[1].getFlightNo(), 32);
            ticketNo2 =  TTools.strMax(aAirlineTicketInfo.getFlightLegs()[1].getTicketNo(), 30);
        }


        if (destination.isEmpty())
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Dane_lotu_musza_zawierac_co_najmniej_port_docelowy"));
        dataString.append(destination+"\r");

        // Worked case: destination, flight number and ticket number only gives 011 - 010 + 100 +
        // 1000 = 1101, decimal 13, followed by three CR-terminated fields.
        if (!boardingPassNo1.isEmpty())
            dataString.append(boardingPassNo1+"\r");
        else 
            tfStatus-=0b010;

        if (!flightNo1.isEmpty())
        {
            tfStatus+=0b100;
            dataString.append(flightNo1+"\r");
        }

        if (!ticketNo1.isEmpty())
        {
            tfStatus+=0b1000;
            dataString.append(ticketNo1+"\r");
        }

        if (!from2.isEmpty())
        {
            tfStatus+=0b10000;
            dataString.append(from2+"\r");
        }

        if (!boardingPassNo2.isEmpty())
        {
            tfStatus+=0b100000;
            dataString.append(boardingPassNo2+"\r");
        }

        if (!flightNo2.isEmpty())
        {
            tfStatus+=0b1000000;
            dataString.append(flightNo2+"\r");
        }

        if (!ticketNo2.isEmpty())
        {
            tfStatus+=0b10000000;
            dataString.append(ticketNo2+"\r");
        }
            
        // tfStatus goes out in decimal, for example 13, as the first parameter of the travel-data
        // command.
        sendAndCheck(calculateChecksum(String.format("\u001BP%d$H%s", tfStatus, dataString)));
        sendAndCheck(calculateChecksum(String.format("\u001BP0;1$k%s\r", destination)));

    }

    @Override
    public void endFiscalReceipt(IFPTransactionId aReceiptId, INumber aTotal, IFPDiscount aCashTotalDiscount, IFPPayment[] aPayments, IFPTransactionExtInfo[] aExtInfo) throws EFiscalPrinterException 
    {
        String cmd;

        String paymentTypes="";
        String amounts="";
        String paymentTexts="";
        String textInfo="";
        INumber paid = TNumbersFactory.createNumber(0);

        // The inherited check runs before any cast of aReceiptId to TTransactionId below.
        throwBadReceiptId(aReceiptId);

        // A simulated receipt already printed on an earlier attempt, so only the id is dropped.
        if (aReceiptId != null && ((TTransactionId) aReceiptId).simulateMode)
        {
            openedReceiptId = null;
            return;
        }

        debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_TOTAL_przyslany_z_paragonu_") + aTotal, 0);
        debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_TOTAL_obliczony_przez_sterownik_")+total, 0);
        if(!packagesReturned.isEmpty())
            debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0);
        if(!packagesSold.isEmpty())
            debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0);

        int numberOfLines=0;
        if(cfgDodLinia[0].length()==0)
        {
            textInfo = "";
        } else {
            numberOfLines=1;
            textInfo = TTools.strMax(convertPl(cfgDodLinia[0]), 40) + "\r";
        }

        if(cfgDodLinia[1].length()!=0)
        {
            numberOfLines++;
            textInfo += TTools.strMax(convertPl(cfgDodLinia[1]), 40) + "\r";
        }

        if(cfgDodLinia[2].length()!=0)
        {
            numberOfLines++;
            textInfo += TTools.strMax(convertPl(cfgDodLinia[2]), 40) + "\r";
        }

        // Maps the whole-receipt discount to the command's type code: 0 for none, 1 or 2 for a
        // positive or non-positive rate, 3 or 4 for a positive or non-positive value. A NONE type
        // with a non-zero value is rejected.
        int discountType=0;
        switch(aCashTotalDiscount.getType())
        {
            case NONE:
                discountType=0;
                if(!aCashTotalDiscount.getValue().isZero())
                    throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Niezdefiniowany_rodzaj_rabatu"), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
                break;
            case RATE:
                if(aCashTotalDiscount.getValue().signum()>0)
                    discountType=1;
                else
                    discountType=2;
                break;
            case VALUE:
                if(aCashTotalDiscount.getValue().signum()>0)
                    discountType=3;
                else
                    discountType=4;
                break;
        }

        // Package lines are numbered from 1 with CR after each number and amount, and prices end
        // with '/'; for example two sold packages give soldNo "1\r2\r".
        String soldPrices="";
        String soldAmounts="";
        String soldNo="";
        for(int i=0; i<packagesSold.count(); i++)
        {
            soldNo+=(i+1)+"\r";
            soldAmounts+=packagesSold.get(i).getAmount().toStringFormatted("0.00")+"\r";
            soldPrices+=packagesSold.get(i).getPrice().toStringFormatted("0.00")+"/";
        }

        String returnedPrices="";
        String returnedAmounts="";
        String returnedNo="";
        for(int i=0; i<packagesReturned.count(); i++)
        {
            returnedNo+=(i+1)+"\r";
            returnedAmounts+=packagesReturned.get(i).getAmount().toStringFormatted("0.00")+"\r";
            returnedPrices+=packagesReturned.get(i).getPrice().toStringFormatted("0.00")+"/";
        }

            
        // Payment lines are gathered in three parallel strings: type codes ending in ';', texts
        // ending in CR and amounts ending in '/'. sendPayments pairs them by index, so every
        // branch must append to all three.
        int paymentCount = 0;
        // only the first payment in the default currency is taken into account
        for (IFPPayment zPayment : aPayments)
        {
            if (!zPayment.isDefaultCurrency())
                continue;

            // Cash is not a payment line here; it travels separately as paid and gets its own line
            // in sendPayments.
            if(!zPayment.getCash().isZero())
                paid = zPayment.getCash();

            // Each card description becomes its own type 1 line; the lower-cased name loses a
            // leading "karta " and is cut to 16 characters.
            if(!zPayment.getCard().isZero())
            {
                IFPExtPaymentDescription[] cardDesc = zPayment.getCardDescription();
                for(IFPExtPaymentDescription description : cardDesc)
                {
                    paymentCount++;
                    paymentTypes+="1;";
                    String cardName = description.getName().toLowerCase();
                    if(cardName.startsWith("karta "))
                        cardName = cardName.replaceFirst("karta ", "");
                    paymentTexts+=String.format("%s\r", TTools.strMax(convertPl(cardName), 16));
                    amounts+=description.getValue().toStringFormatted("0.00")+"/";
                }
            }

            // A check is one type 2 line whose text is the check number cut to 16.
            if(!zPayment.getCheck().isZero())
            {
                paymentCount++;
                paymentTypes+="2;";
                paymentTexts+=TTools.strMax(convertPl(zPayment.getCheckNumber()), 16)+"\r";
                amounts+=zPayment.getCheck().toStringFormatted("0.00")+"/";
            }

            // Each coupon description becomes its own type 3 line, with a leading "bon " taken off
            // the lower-cased name.
            if(!zPayment.getCoupon().isZero())
            {
                IFPExtPaymentDescription[] couponDesc = zPayment.getCouponDescription();
                for(IFPExtPaymentDescription description : couponDesc)
                {
                    paymentCount++;
                    paymentTypes+="3;";
                    String cardName = description.getName().toLowerCase();
                    if(cardName.startsWith("bon "))
                        cardName = cardName.replaceFirst("bon ", "");
                    paymentTexts+=String.format("%s\r", TTools.strMax(convertPl(cardName), 16));
                    amounts+=description.getValue().toStringFormatted("0.00")+"/";
                }
            }

            // Money transfer and residual both use type 4; the transfer text comes from the
            // message bundle and the residual text is empty.
            if(!zPayment.getMoneyTransfer().isZero())
            {
                paymentCount++;
                paymentTypes+="4;";
                paymentTexts+=Messages.getInstance().getString("TFiscalPrinterThermal102.przelew") + "\r";
                amounts+=zPayment.getMoneyTransfer().toStringFormatted("0.00")+"/";
            }

            if (!zPayment.getResidual().isZero())
            {
                paymentCount++;
                paymentTypes+="4;";
                paymentTexts+="\r";
                amounts+=zPayment.getResidual().toStringFormatted("0.00")+"/";
            }

            // Credit is a type 5 line whose text is the credit card code cut to 16.
            if(!zPayment.getCredit().isZero())
            {
                paymentCount++;
                paymentTypes+="5;";
                paymentTexts+=TTools.strMax(convertPl(zPayment.getCreditCardCode()), 16)+"\r";
                amounts+=zPayment.getCredit().toStringFormatted("0.00")+"/";
            }
            // Only the first default-currency payment is read; any later one is not used.
            break;
        }


        // Each foreign-currency payment with a non-zero currency total adds a type 4 line whose
        // text is the currency amount, currency code, 'x' and rate, cut to 16, and whose amount is
        // the total in the default currency.
        for (IFPPayment zPayment : aPayments)
        {
            if (zPayment.isDefaultCurrency())
                continue;

            if (zPayment.getTotalInCurrency().isZero())
                continue;

            paymentCount++;
            paymentTypes+="4;";

            paymentTexts+=TTools.strMax(String.format("%s%sx%s", zPayment.getTotalInCurrency().toStringFormatted("#.##"), zPayment.getCurrencyCode(), zPayment.getCurrencyRate().toStringFormatted("#.####")), 16)+"\r";
            amounts+=zPayment.getTotal().toStringFormatted("0.00")+"/";
        }

        // The command's sum is the receipt total plus sold packages minus returned ones, for
        // example 100.00 + 2.00 - 0.50 = 101.50. A negative sum sets the fourth flag to 1 and goes
        // out as its absolute value.
        INumber receiptTotal = TNumbersFactory.createNumber(total);
        INumber sum = receiptTotal.add(packagesSold.sum());
        sum = sum.subtract(packagesReturned.sum());

        // With NIP printing configured, the customer NIP cut to 17 replaces the cashier name; when
        // getCustomerNIP returns null the cashier name is used.
        String cashier=cfgPrintNipNumberOnCashierField?getCustomerNIP(aExtInfo, 17, true):TTools.strMax(convertPl(formatCashierName(operator)), 17);
        if (cashier==null)
        {
            cashier = TTools.strMax(convertPl(formatCashierName(operator)), 17);
        }

        // Field order follows the closing command: eleven numeric flags with packages and payment
        // count among them, the type codes, then CR-separated register, cashier, system number,
        // extra lines, payment texts and package lines, then '/'-separated totals, discount, cash,
        // payment amounts and package prices. The discount goes out unsigned; discountType carries
        // its sign.
        cmd = String.format("\u001BP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%s0$y%s\r%s\r%s\r%s%s%s%s%s%s%s%s/%s/%s/%s/%s%s/%s%s",
                numberOfLines,
                3,
                0,
                (sum.signum()==-1?1:0),
                discountType, 
                packagesSold.count(),
                packagesReturned.count(),
                1,
                paymentCount,
                0,
                1,
                paymentTypes,
                TTools.strMax(ecrNumber, 8),
                cashier,
                ((TTransactionId) openedReceiptId).systemNo,
                textInfo, 
                paymentTexts,
                soldNo,
                soldAmounts,
                returnedNo,
                returnedAmounts,
                "",
                receiptTotal.toStringFormatted("0.00"),
                sum.abs().toStringFormatted("0.00"),
                aCashTotalDiscount.getValue().abs().toStringFormatted("0.00"),
                paid.toStringFormatted("0.00"),
                amounts,
                "0.00",
                soldPrices,
                returnedPrices
                );

        // Payments must precede the closing command and footer lines follow it. resetReceipt runs
        // only when all three succeed, so a failed end leaves the accumulators as they were.
        try
        {
            sendPayments(paymentTypes, paymentTexts, amounts, paid);
            sendEndTransaction(cmd);
            sendAdditionalLines(aExtInfo);
            resetReceipt();
        
        } catch(EFiscalPrinterException efpE) {
            // Cancels the open printer receipt before rethrowing; openedReceiptId is not cleared
            // on this path.
            sendOnly(calculateChecksum("\u001BP0$e"));
            throw efpE;
        }
        debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_Zakonczono_poprawnie"), 0);
        openedReceiptId = null;
    }

    /**
     * Sends a cash line first when paid is non-zero, then one line per type code, pairing the i-th
     * type, text and amount. For example types "1;2;", texts "abc\r123\r" and amounts
     * "10.00/5.00/" send (1, 10.00, abc) then (2, 5.00, 123). Lines are not checked here; the
     * closing command's check catches a rejected payment.
     */
    protected void sendPayments(String paymentTypes, String textInfo, String amounts, INumber paid) throws EFiscalPrinterException
    {
        int i;
        String payment;
        String payText;
        String payAmount;

        if(!paid.isZero())
        {
            payment = String.format("\u001BP1;%s$b%s/%s\r",
                    0,
                    paid.toStringFormatted("0.00"),
                    convertPl(Messages.getInstance().getString("TFiscalPrinterThermal102.GOTOWKA")));
            sendOnly(calculateChecksum(payment));
        }

        // The three strings must hold the same number of entries, or a text or amount would be
        // paired with the wrong type.
        for(i=0; i<TTools.countWords(paymentTypes, ";"); i++)
        {
            payment = TTools.selectWord(paymentTypes, i, ";");
            payText = TTools.selectWord(textInfo, i, "\r");
            payAmount = TTools.selectWord(amounts, i, "/");
            payment = String.format("\u001BP1;%s$b%s/%s\r", payment, payAmount, payText);
            sendOnly(calculateChecksum(payment));
        }
    }

    /**
     * Prints footer lines after the closing command. Each send is unchecked and a failure is only
     * logged at WARNING, so the footer can never fail a receipt that already closed.
     */
    protected void sendAdditionalLines(IFPTransactionExtInfo[] extInfos) 
    {
        String addInfo;

        try 
        {
            sendOnly(calculateChecksum("\u001BP12$z"));
        } catch(EFiscalPrinterException efpE) {
            locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_drukowania_linii_platnosci") , efpE);
        }

        int type;
        for(IFPTransactionExtInfo extInfo : extInfos)
        {
            // Only transaction number, LS_POINTS, LS_POINTS_TOTAL and customer card have a print
            // code; other kinds keep -1 and are skipped.
            type=-1;
            switch(extInfo.getType())
            {
                case TRANSACTION_NUMBER:
                    type = 0;
                    break;
                case LS_POINTS:
                    type = 1;
                    break;
                case LS_POINTS_TOTAL:
                    type = 2;
                    break;
                case CUSTOMER_CARD:
                    type = 6;
                    break;
            }
            
            if (type>=0)
                try 
                {
                    // Info text is cut to 25 characters before sending.
                    sendOnly(calculateChecksum(String.format("\u001BP20;%d$z%s\r", 
                            type,
                            TTools.strMax(extInfo.getInfo(), 25))));
                } catch (EFiscalPrinterException efpE) {
                    locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem") , efpE);
                }
        }

        // This command is always sent last, whether or not any info line went out.
        addInfo = String.format("\u001BP28;0$z");
        try {
            sendOnly(calculateChecksum(addInfo));
        } catch(EFiscalPrinterException efpE) {
            locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem") , efpE);
        }
    }

	/**
	 * Sends one sale or storno line and updates total and totalDiscount. With cfgPrintLineDiscount
	 * the full price and value go out with a separate discount; without it the discounted value
	 * goes out with a price derived from it.
	 */
	protected void localPrintRecItem(IFPTransactionId transactionId, String desc, String barcode,
			IFPVatRate vatRate, INumber count, INumber price, IFPDiscount discount, boolean storno, boolean last)
					throws EFiscalPrinterException {

		throwBadReceiptId(transactionId);

		INumber subTotal = TNumbersFactory.ZERO;
		INumber discVal = TNumbersFactory.ZERO;
		String itemDesc = formatItemName(desc, vatRate, 1, 40, ' '); // Posnet obsługuje maks. 40 znaków w wierszu

		String request = "";
		INumber iPrice = price;
		INumber iValue;

		// Worked case with line discount: count 2, price 10.00 and a 10% rate discount give iValue
		// 20.00, and discVal is 20.00 minus what calculateItemValue returns, 2.00 when it yields
		// 18.00.
		if (cfgPrintLineDiscount) {
			// dla rejestracji służymy się cenami pełnymi, rabaty rejestrowane są osobno
			iValue = count.multiply(price).round(2);
			// i wartość rabatu
			discVal = count.multiply(price).round(2).subtract(
					calculateItemValue(count, price, discount, getRecItemRoundupMethod()));
		} else {
			// Without line discount a real discount replaces the price with value divided by count
			// to 2 places, for example 18.00 over 3 gives 6.00; discVal is then full line value
			// minus reduced line value, which may be only a rounding remainder.
			iValue = calculateItemValue(count, price, discount, getRecItemRoundupMethod());
			if (discount.getType() != FPDiscountType.NONE && !discount.getValue().isZero()) {
				iPrice = iValue.divideStd(count, 2);
			}
			discVal = count.multiply(price).round(2).subtract(count.multiply(iPrice).round(2));
		}

		// The discount form is used only when the discount is real and the computed difference is
		// non-zero; otherwise the plain form goes out even with cfgPrintLineDiscount on.
		if (cfgPrintLineDiscount && discount.getType() != FPDiscountType.NONE && !discount.getValue().isZero()
				&& !discVal.isZero()) {
			// rodzaj rabatu przesyłany w komendzie
			int type = 0;
			// Type codes here: positive value 1, other value 3, positive rate 2, other rate 4.
			switch (discount.getType()) {
			case VALUE:
				if (discount.getValue().signum() > 0) {
					type = 1;
				} else {
					type = 3;
				}
				break;
			case RATE:
				if (discount.getValue().signum() > 0) {
					type = 2;
				} else {
					type = 4;
				}
				break;
			case NONE:
				break;
			}

			// The discount amount goes out without sign; type already carries the sign.
			request = String.format("\u001bP%d;%d$l%s\r%s\r%c/%s/%s/%s/",
					storno ? 0 : lineNo,
							type,
							itemDesc,
							count.toStringFormatted("0.000"),
							vatLetter(vatRate),
							iPrice.toStringFormatted("0.00"),
							iValue.toStringFormatted("0.00"),
							(discount.getValue().signum() < 0 ? //
									discount.getValue().negate() : //
										discount.getValue()).toStringFormatted("0.00"));
		} else {
			request = String.format("\u001bP%d$l%s\r%s\r%c/%s/%s/",
					storno ? 0 : lineNo,
							itemDesc,
							count.toStringFormatted("0.000"),
							vatLetter(vatRate),
							iPrice.toStringFormatted("0.00"),
							iValue.toStringFormatted("0.00"));
		}
		// lineNo advances for stornos too, although they send 0.
		lineNo++;

		// Waits for the reply with a 4000 ms timeout, then puts back the previous timeout.
		sendAndCheck(calculateChecksum(request), 4000);

		// Totals move by the discounted item value, so a storno with the same arguments subtracts
		// exactly what the sale added.
		if (storno) {
			total = total.subtract(calculateItemValue(count, price, discount, getRecItemRoundupMethod()));
			totalDiscount = totalDiscount.subtract(discVal);
		} else {
			total = total.add(calculateItemValue(count, price, discount, getRecItemRoundupMethod()));
			totalDiscount = totalDiscount.add(discVal);
		}


	}


	@Override
	public void printRecItem(IFPTransactionId transactionId, String desc, String barcode, IFPVatRate vatRate,
			INumber count, INumber price, IFPDiscount discount, String[] extraLines, String cmd, boolean last)
					throws EFiscalPrinterException {

		// Rounds count to 3 and price to 2 decimals before delegating, so the totals use the same
		// numbers the printer receives.
		if (transactionId != null && ((TTransactionId) transactionId).simulateMode)
			// W trybie symulowanym nic nie drukujemy na drukarce fiskalnej
			return;
		debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_Wartosci_przeslane_przez_paragon_") + count + Messages.getInstance().getString("TFiscalPrinterThermal102.szt._x_") + price  + "zl. = " + count.multiply(price), 1);


		localPrintRecItem(transactionId, desc, barcode, vatRate, 
			count.round(3), price.round(2),
			discount, false, last);

	}


	@Override
	public void stornoRecItem(IFPTransactionId transactionId, String desc, String barcode, IFPVatRate vatRate,
			INumber count, INumber price, IFPDiscount discount) throws EFiscalPrinterException {

		if (transactionId != null && ((TTransactionId) transactionId).simulateMode)
			// W trybie symulowanym nic nie drukujemy na drukarce fiskalnej
			return;

		localPrintRecItem(transactionId, desc, barcode, vatRate, 
				count.round(3), price.round(2),
				discount, true, false);
	}


	/**
	 * Mode selects the package operation: 6 sold, 10 returned, 7 and 11 their stornos. Price and
	 * amount go out with 2 decimals and packageNo is used then incremented.
	 */
	protected void localPrintRecPackage(int mode, INumber count, INumber price)
			throws EFiscalPrinterException{

		sendAndCheck(calculateChecksum(String.format("\u001bP%d$d%s/%d\r%s\r",
				mode,
				price.toStringFormatted("0.00"),
				packageNo++,
				count.toStringFormatted("0.00"))), 4000);
	}


	@Override
	public void printRecPackage(IFPTransactionId transactionId, String desc, INumber count, INumber price,
			IFPDiscount discount) throws EFiscalPrinterException {

		// Records the package in packagesSold for a positive count or in packagesReturned
		// otherwise, stored as the absolute count, then sends it; endFiscalReceipt later rebuilds
		// the package summary from these lists.
		if (transactionId != null && ((TTransactionId) transactionId).simulateMode)
			// W trybie symulowanym nic nie drukujemy na drukarce fiskalnej
			return;
		debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_Opakowanie_") + desc, 1);

		throwBadReceiptId(transactionId);

		int mode;

		price = price.round(2);

		// Ilośc opakowań nie może być liczbą ułamkową
		if (!isPackageFractionalQuantityAllowed() && count.getPrecission() < 0) {
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
		}

		// A count of zero falls into the returned branch.
		if (count.signum() > 0) {
			mode = 6;
			packagesSold.add(desc, count.abs(), price);
		} else {
			mode = 10;
			packagesReturned.add(desc, count.abs(), price);
		}

		localPrintRecPackage(mode, count.abs(), price);
	}


	@Override
	public void stornoRecPackage(IFPTransactionId transactionId, String desc, INumber count, INumber price)
			throws EFiscalPrinterException {

		// Mirrors printRecPackage with storno modes 7 and 11, taking the entry out of the matching
		// list through sub.
		if (transactionId != null && ((TTransactionId) transactionId).simulateMode)
			// W trybie symulowanym nic nie drukujemy na drukarce fiskalnej
			return;

		int mode;

		throwBadReceiptId(transactionId);

		price = price.round(2);

		// Ilośc opakowań nie może być liczbą ułamkową
		if (!isPackageFractionalQuantityAllowed() && count.getPrecission() < 0) {
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
		}

		if (count.signum() > 0) {
			mode = 7;
			packagesSold.sub(desc, count.abs(), price);
		} else {
			mode = 11;
			packagesReturned.sub(desc, count.abs(), price);
		}

		localPrintRecPackage(mode, count.abs(), price);

	}


	@Override
	public void cancelReceipt() throws EFiscalPrinterException {

		// Sprawdzamy, czy anulowany paragon nie został już wydrukowany na drukarce.
		// Takiego paragonu nie można już anulować.
		if (openedReceiptId != null) {
			readStatus();
			if (((TTransactionId) openedReceiptId).dfParNum == status.parNum - 1) {
				debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);
				throw new EFiscalPrinterException(
						Messages.getInstance().getString("TFiscalPrinterThermal102.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
						getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, 0));
			}
		}

		resetReceipt();
		sendAndCheck(calculateChecksum("\u001bP0$e"), 2000);


	}



	@Override
	public boolean isInTransaction() throws EFiscalPrinterException {
		// Sends ENQ (byte 5), skips DC1 bytes (17) and reads bit 1 of the reply as the
		// in-transaction flag; for example reply 0b110 gives true. No reply at all is reported as
		// IO_ERROR.
		openConnection();
		// checkDLE first waits until the printer reports ready.
		checkDLE();
		byte status;
		try {
			debugIt("PC:", "<ENQ>", 0);
			port.put((byte) 5, true); // ENQ

			do {
				status = port.get();
			} while (status == 17); // pomijamy DC1

			if (port.bytesReceived() == 0)
				throw new Exception();
		} catch (Exception e) {
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
		}

		boolean trn = (status & 2) != 0; // Bit(1)
		debugIt("DF:", String.format("%s (TRN=%b)", Integer.toString(status, 2), trn), 0);
		return trn;
	}


	@Override
	public void printDailyReport(IFPTotalizer[] depVatRates)
			throws EFiscalPrinterException {
		// The report command carries the device's own date, read from the printer, as year modulo
		// 2000, month and day.
		openConnection();

		int time = port.getTimeout();
		IDateTime dateTime = getDeviceDateTime();

		try {
			// The timeout is raised to 30000 ms for the report and put back on both success and
			// failure.
			port.setTimeout(30000);
			// Register and cashier lines are added only when a logon has been recorded and
			// cashier-login printing is off.
			String s = (ecrNumberLogOn == null || operatorLogOn == null) ? 
					"" :
						String.format("%s\r%s\r", 
								TTools.strMax(ecrNumberLogOn,8),
								TTools.strMax(convertPl(formatCashierName(operatorLogOn)),17));

			sendAndCheck(calculateChecksum(String.format("\u001bP1;%d;%d;%d#r%s",
					dateTime.getYear() % 2000,
					dateTime.getMonth(),
					dateTime.getDay(),
					cfgPrintCashierLogins ? "" : s)));
			port.setTimeout(time);
		} catch (EFiscalPrinterException e) {
			port.setTimeout(time);
			throw e;
		}

		// Clock correction after the report is best effort; a failure is only logged.
		try {
			correctPrinterClock(true);
		} catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.WARNING,
					Messages.getInstance().getString("TFiscalPrinterThermal102.Nie_powiodla_sie_korekta_czasu_na_drukarce._")+ e.getMessage());
		}
	}


	@Override
	public void printPeriodicReport(IDateTime from, IDateTime to, FPPeriodicReportType type)
			throws EFiscalPrinterException {
		openConnection();

		int time = port.getTimeout();
		int mode;

		// Report type maps to modes 0, 1, 6 and 7; any other type falls back to 0. The timeout is
		// raised to 300000 ms for the run.
		switch (type) {
		case FULL:
			mode = 0;
			break;
		case SUMMARY:
			mode = 1;
			break;
		case MONTHLY_FULL:
			mode = 6;
			break;
		case MONTHLY_SUMMARY:
			mode = 7;
			break;
		default:
			mode = 0;
		}

		try {
			port.setTimeout(300000);

			String s = (ecrNumberLogOn == null || operatorLogOn == null) ? 
					"" :
						String.format("%s\r%s\r", 
								TTools.strMax(ecrNumberLogOn,8),
								TTools.strMax(convertPl(formatCashierName(operatorLogOn)),17));

			sendAndCheck(calculateChecksum(String.format("\u001bP%d;%d;%d;%d;%d;%d;%d#o%s",
					from.getYear() % 2000,
					from.getMonth(),
					from.getDay(),
					to.getYear() % 2000,
					to.getMonth(),
					to.getDay(),
					mode,
					cfgPrintCashierLogins ? "" : s)));

			port.setTimeout(time);
		} catch (EFiscalPrinterException e) {
			port.setTimeout(time);
			throw e;
		}
	}


	@Override
	public void printPeriodicReportByNumbers(int fromRep, int toRep,
			FPPeriodicReportType type) throws EFiscalPrinterException {

		openConnection();

		int time = port.getTimeout();
		int mode;

		// Number-range reports use modes 16 and 17; any other type falls back to 0.
		switch (type) {
		case FULL:
			mode = 16;
			break;
		case SUMMARY:
			mode = 17;
			break;
		default:
			mode = 0;
		}

		try {
			port.setTimeout(300000);
			String s = (ecrNumberLogOn == null || operatorLogOn == null) ? 
					"" :
						String.format("%s\r%s\r", 
								TTools.strMax(ecrNumberLogOn,8),
								TTools.strMax(convertPl(formatCashierName(operatorLogOn)),17));

			sendAndCheck(calculateChecksum(String.format("\u001bP%d#o%d/%d/%s",
					mode,
					fromRep,
					toRep,
					cfgPrintCashierLogins ? "" : s )));

			port.setTimeout(time);
		} catch (EFiscalPrinterException e) {
			port.setTimeout(time);
			throw e;
		}
	}


	@Override
	public IFPStatus getPrinterStatus(int flags) throws EFiscalPrinterException {
		// Builds the status from a fresh readStatus. A rate slot holding 101 counts as undefined
		// and is skipped, and 100 counts as exempt at 0%.
		INumber cash = TNumbersFactory.createNumber(0);
		INumber in = TNumbersFactory.createNumber(0);
		INumber out = TNumbersFactory.createNumber(0);


		// Odczyt statusu drukarki
		readStatus();

		// odczytaj liczbę zarejestrowanych stawek
		int vatCount = 0;
		for (INumber rate : status.ptu) {
			if (rate.compareTo(TNumbersFactory.createNumber(101)) != 0)
				vatCount++;
		}

		// This local status shadows the field; this.status below is the printer data.
		TFPStatus status = new TFPStatus(vatCount, "Posnet Thermal 1.02");

		// Liczba paragonów
		if ((flags & STATUS_RQ_RECEIPT_NUMBER) > 0) {
			status.receiptCount = this.status.parNum;
			status.isReceiptCount = true;
		}

		// Stan gotówki w kasie
		if ((flags & STATUS_RQ_CASH) > 0) {
			status.cash = TNumbersFactory.createNumber(this.status.totalCash);
			status.isCash = true;
		}

		// Stawki VAT i sumy sprzedaży
		if ((flags & STATUS_RQ_TOTALIZERS) > 0) {
			// Totalizer indices are packed while VAT letters come from the slot index, so for
			// defined slots A, B and D the totalizers 0, 1 and 2 carry letters A, B and D.
			int ix = 0;
			for (int rate = 0; rate < this.status.ptu.length; rate++) {
				if (this.status.ptu[rate].compareTo(TNumbersFactory.createNumber(101)) != 0) {
					INumber pctVal;
					boolean exempt;

					if (this.status.ptu[rate].compareTo(TNumbersFactory.createNumber(100)) == 0) {
						pctVal = TNumbersFactory.createNumber(0);
						exempt = true;
					} else {
						pctVal = TNumbersFactory.createNumber(this.status.ptu[rate]);
						exempt = false;
					}
					// Net is gross divided by 1 + rate/100, for example 123.00 at 23% gives 123.00
					// / 1.23 = 100.00.
					INumber div = pctVal.divideStd(TNumbersFactory.HUNDRED, 4).add(TNumbersFactory.createNumber(1));
					status.setTotalizer(ix,
							pctVal,	// Stawka VAT
							exempt,	// Zwolnienie VAT
							(char)((int)'A' + rate),// Symbol VAT (A-G)
							this.status.brutto[rate].divideStd(div, 2), //wylicz netto z brutto
							this.status.brutto[rate]);
					ix++;
				}
			}
			status.isTotalizers = true;
		}
		// Informacje o urządzeniu i tryb pracy drukarki
		if ((flags & STATUS_RQ_SERVICEINFO) > 0) {
			status.ramClearCount = this.status.ramResetCounter;
			status.uniqueNumber = this.status.serialNo;
			status.firmwareVersion = "";
			// Fiscal mode 1 is reported as FISCAL and any other value as TRAINING.
			status.workMode = this.status.fiscalMode == 1 ? FPWorkMode.FISCAL : FPWorkMode.TRAINING;

			status.isRAMClearCount = true;
			status.isUniqueNumber = true;
			status.isVersionInfo = true;
			status.isWorkMode = true;
		}
		return status;
	}


	@Override
	public void printCustomReport(IFPCustomShiftReportDef def)
			throws EFiscalPrinterException {

		// Prints the cashier shift report, then the per-currency sale report as a separate
		// document.
		printCustomReportM(def, false);
		printSaleReport(def);
	}


	protected void printCustomReportM(IFPCustomShiftReportDef def, boolean fromDailyReport)
			throws EFiscalPrinterException {

		// Builds one cashier shift report command: four numeric flags with payCount third, the
		// ';'-prefixed type codes, then CR-separated register (cut to 2), cashier, shift times and
		// payment texts, then '/'-separated totals. Negative totals pass through checkValue, which
		// warns the user and prints 0.
		String lstSpecCmd = "";
		String beginTime = def.getShiftBeginTime().toStringFormatted("yy-MM-dd HH:mm");
		String endTime = def.getShiftEndTime().toStringFormatted("yy-MM-dd HH:mm");
		String linePay = "";
		String lstValues = "";
		int payCount = 0;

		// Płatności w walucie domyślnej - uwzględniana jest tylko pierwsza taka pozycja
		for (IFPPayment pay : def.getPaymentInfo()) {
			if (!pay.isDefaultCurrency())
				continue;

			// Type codes follow endFiscalReceipt (1 card, 2 check, 3 coupon, 4 transfer or
			// residual, 5 credit), but here each is prefixed with ';' instead of followed by one.
			if (!pay.getCard().isZero()) {
				payCount++;
				lstSpecCmd += ";1";
				linePay += TTools.strMax(convertPl(pay.getCardCode()), 16) + "\r";
				lstValues += pay.getCard().toStringFormatted("0.00") + "/";
			}
			if (!pay.getCheck().isZero()) {
				payCount++;
				lstSpecCmd += ";2";
				linePay += TTools.strMax(convertPl(pay.getCheckNumber()), 16) + "\r";
				lstValues += pay.getCheck().toStringFormatted("0.00") + "/";
			}
			if (!pay.getCoupon().isZero()) {
				payCount++;
				lstSpecCmd += ";3";
				linePay += "\r";
				lstValues += pay.getCoupon().toStringFormatted("0.00") + "/";
			}
			if (!pay.getMoneyTransfer().isZero()) {
				payCount++;
				lstSpecCmd += ";4";
				linePay += Messages.getInstance().getString("TFiscalPrinterThermal102.przelew") + "\r";
				lstValues += pay.getMoneyTransfer().toStringFormatted("0.00") + "/";
			}
			if (!pay.getResidual().isZero()) {
				payCount++;
				lstSpecCmd += ";4";
				linePay += "\r";
				lstValues += checkValue(pay.getResidual(), "Stan kasy w pozostałych formach płatności").toStringFormatted("0.00") + "/";
			}
			if (!pay.getCredit().isZero()) {
				payCount++;
				lstSpecCmd += ";5";
				linePay += TTools.strMax(convertPl(pay.getCreditCardCode()), 16) + "\r";
				lstValues += pay.getCredit().toStringFormatted("0.00") + "/";
			}
			break;
		}

		// Płatności w walutach obcych
		for (IFPPayment pay : def.getPaymentInfo()) {
			// Unlike endFiscalReceipt, every foreign-currency payment is listed here, even one
			// with a zero currency total.
			if (!pay.isDefaultCurrency()) {
				payCount++;
				lstSpecCmd += ";4";
				linePay += TTools.strMax(
						String.format("%s%sx%s",
								pay.getTotalInCurrency().toStringFormatted("#.##"),
								pay.getCurrencyCode(),
								pay.getCurrencyRate().toStringFormatted("#.####")), 16) + "\r";
				lstValues += checkValue(pay.getTotal(), "Stan kasy w walucie " + pay.getCurrencyCode()).toStringFormatted("0.00") + "/";
			}
		}

		INumber totalCash = checkValue(def.getTotalCash(), "Stan kasy");
		INumber totalCashSale = checkValue(def.getTotalCashSale(), "Gotówka - sprzedaż gotówkowa");
		INumber totalIncome = checkValue(def.getTotalIncome(), "Przychód");
		INumber totalOutcome = checkValue(def.getTotalOutcome(), "Rozchód");

		// Deposit and deposit-returned values each go out twice, and the receipt, cancelled
		// receipt and storno counts end the command as CR-terminated integers.
		sendAndCheck(calculateChecksum(String.format("\u001bP%d;%d;%d;%d%s#mKASJERA\r%s\r%s\r%s\r%s\r%s%s%s%s/%s/%s/%s/%s/%s%s/%s/%s/%s/%s/%d\r%d\r%d\r",
				1,
				1,
				payCount,
				1,
				lstSpecCmd,
				TTools.strMax(def.getECRNumber(), 2),
				TTools.strMax(convertPl(formatCashierName(def.getOperator())), 32),
				beginTime,
				endTime,
				linePay,
				"\r",
				"\r",
				totalIncome.toStringFormatted("0.00"),
				totalCashSale.toStringFormatted("0.00"),
				def.getTotalCashIn().toStringFormatted("0.00"),
				totalOutcome.toStringFormatted("0.00"),
				def.getTotalCashOut().toStringFormatted("0.00"),
				lstValues,
				def.getTotalDeposit().toStringFormatted("0.00"),
				def.getTotalDeposit().toStringFormatted("0.00"),
				def.getTotalDepositReturned().toStringFormatted("0.00"),
				def.getTotalDepositReturned().toStringFormatted("0.00"),
				totalCash.toStringFormatted("0.00"),
				def.getTotalReceiptCount(),
				def.getTotalCanceledReceiptCount(),
				def.getTotalStornoCount())));
	}


	protected void printCustomReportK(IFPCustomShiftReportDef def)
			throws EFiscalPrinterException{

		// The format string comes from the message bundle and receives the cashier name cut to 32.
		String lstReport = TTools.strMax(convertPl(formatCashierName(def.getOperator())),32);

		sendAndCheck(calculateChecksum(String.format(
				Messages.getInstance().getString("TFiscalPrinterThermal102.P0#kkasjera"),
				lstReport)));
	}


	protected void printCustomReportF( IFPCustomShiftReportDef def ) throws EFiscalPrinterException {
		String shiftBegin, shiftEnd;
		INumber totalCard, totalCheck, totalCoupons, totalCash;

		totalCard = TNumbersFactory.ZERO;
		totalCheck = TNumbersFactory.ZERO;
		totalCoupons = TNumbersFactory.ZERO;

		IFPPayment[] aPayments = def.getPaymentInfo();
		shiftBegin = def.getShiftBeginTime().toStringFormatted("");
		shiftEnd = def.getShiftEndTime().toStringFormatted("");
		// Card total includes credit and coupon total includes residual. The loop does not break,
		// so the last default-currency payment wins; negative total cash is clamped to 0.
		for (IFPPayment fpPayment : aPayments) {
			if (!fpPayment.isDefaultCurrency())
				continue;
			totalCard = fpPayment.getCard().add(fpPayment.getCredit());
			totalCheck = fpPayment.getCheck();
			totalCoupons = fpPayment.getCoupon().add(fpPayment.getResidual());
		}
		totalCash = def.getTotalCash().signum() == -1 ? TNumbersFactory.ZERO : def.getTotalCash();
		String sCashierName = TTools.strMax(convertPl(formatCashierName(def.getOperator())), 32);
		sendAndCheck(calculateChecksum(String.format("", !totalCard.isZero() ? 1 : 0, !totalCheck.isZero() ? 1 : 0,
				!totalCoupons.isZero() ? 1 : 0,
				Messages.getInstance().getString("TFiscalPrinterThermal102.kasjera"), // $NON-NLS-2$
				sCashierName, "\r\r\r" + "\r\r\r\r", "\r\r" + "\r", "\r\r" + "\r", shiftBegin, shiftEnd,
				def.getTotalIncome().toStringFormatted("0.00"), def.getTotalCashSale().toStringFormatted("0.00"),
				totalCard.toStringFormatted("0.00"), "",
				totalCheck.toStringFormatted("0.00"), "", totalCoupons.toStringFormatted("0.00"),
				"", def.getTotalCashIn().toStringFormatted("0.00"), def.getTotalDeposit().toStringFormatted("0.00"),
				def.getTotalCashOut().toStringFormatted("0.00"), def.getTotalDepositReturned().toStringFormatted("0.00"),
				totalCash.toStringFormatted("0.00"), def.getTotalReceiptCount(), def.getTotalCanceledReceiptCount(),
				def.getTotalStornoCount())));
	}


	protected void printSaleReport( IFPCustomShiftReportDef def ) throws EFiscalPrinterException {
		printExStart(4, 0);
		for (IFPPayment fpPayment : def.getPaymentInfo()) {
			printExLine(4, 3,
					fpPayment.getCurrencyCode() + " " + fpPayment.getTotalInCurrency().toStringFormatted("0.00"));
		}
		printExLine(4, 7, "");
		printExLine(4, 27, def.getTotalSale().toStringFormatted("0.00"));
		printExStop(4);
	}


	/**
	 * Logon operator
	 * 
	 * @param operatorLogOn
	 * @param ecrNumberLogOn
	 * @throws EFiscalPrinterException
	 */
	@Override
	public void operatorLogOn( IFPOperator operatorLogOn, String ecrNumberLogOn ) throws EFiscalPrinterException {
		// The stored logon data is what reports and cash operations print later. With
		// cashier-login printing on, every logon sends a line; otherwise only the first logon
		// since this object was built sends one.
		this.operatorLogOn = operatorLogOn;
		this.ecrNumberLogOn = ecrNumberLogOn;
		if (cfgPrintCashierLogins) {
			String sCashierName = TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 32);
			String sPrinterNumber = TTools.strMax(ecrNumberLogOn, 8);
			sendAndCheck(calculateChecksum(String.format("", sCashierName, sPrinterNumber)));
		} else if (!operatorIsLogOn) {
			operatorIsLogOn = true;
			String sPrinterNumber = TTools.strMax(ecrNumberLogOn, 8);
			sendAndCheck(calculateChecksum(String.format("", sPrinterNumber)));
		}
	}


	@Override
	public void operatorLogOff( IFPOperator operator, String ecrNumber ) throws EFiscalPrinterException {
		// A logoff line goes out only with cashier-login printing on; the stored logon fields are
		// kept.
		if (cfgPrintCashierLogins) {
			String sCashierName = TTools.strMax(convertPl(formatCashierName(operator)), 32);
			String sPrinterNumber = TTools.strMax(ecrNumber, 8);
			sendAndCheck(calculateChecksum(String.format("", sCashierName, sPrinterNumber)));
		}
	}


	@Override
	public IDateTime getDeviceDateTime() throws EFiscalPrinterException {
		// Parses the reply into fields split on ';' or '/': year, month, day, hour and minute,
		// then adds 2000 to the two-digit year. A non-numeric field becomes an
		// EFiscalPrinterException and an impossible date an IO_ERROR.
		int year;
		int month;
		int day;
		int hour;
		int minute;
		try {
			sendOnly("");
			String sStatus = receivePacket();

			String sYear = TTools.selectWord(sStatus, 0, ";/");
			sYear = sYear.replace("", "");
			year = Integer.valueOf(sYear);
			month = Integer.valueOf(TTools.selectWord(sStatus, 1, ";/"));
			day = Integer.valueOf(TTools.selectWord(sStatus, 2, ";/"));

			hour = Integer.valueOf(TTools.selectWord(sStatus, 3, ";/"));
			minute = Integer.valueOf(TTools.selectWord(sStatus, 4, ";/"));

			year += 2000;
			try {
				return TDateTimeFactory.createDateTime(year, month, day, hour, minute);
			} catch (EInvalidDateTimeException e) {
				throw new EFiscalPrinterException(Messages.getInstance()
                                        .getString("TFiscalPrinterThermal102.Blad_odczytu_czasu_z_drukarki"), 
                                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
			}
		} catch (NumberFormatException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
	}


	/**
	 * Print total cash in the drawer
	 * 
	 * @throws EFiscalPrinterException
	 */
	@Override
	public void printTotalCash() throws EFiscalPrinterException {
		String cashierInfo;

		// Register and cashier info are sent only when a logon is recorded and cashier-login
		// printing is off.
		if (ecrNumberLogOn != null && operatorLogOn != null) {
			cashierInfo = String.format("", TTools.strMax(ecrNumberLogOn, 8),
				TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
		} else {
			cashierInfo = ""; //$NON-NLS-1$
		}

		sendAndCheck(calculateChecksum(String.format("", cfgPrintCashierLogins ? "" : cashierInfo)));
	}


	/**
	 * Open cash drawer
	 */
	@Override
	public void openDrawer() {
		// Any exception is printed to standard error and not rethrown, so the caller does not
		// learn of a failure.
		try {
			sendOnly("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Feed paper
	 * 
	 * @param line
	 *            number of lines to put out
	 * @throws EFiscalPrinterException
	 */
	@Override
	public void paperFeed( int line ) throws EFiscalPrinterException {
		// The line count is sent without reading a reply.
		sendOnly(calculateChecksum("" + line + "")); //$NON-NLS-1$
	}


	/**
	 * Zbudowanie i wysyłnie strumienia dodającego gotówkę
	 * 
	 * @param title
	 *            tytuł
	 * @param value
	 *            kwota
	 * @throws EFiscalPrinterException FiscalPrinterException
	 */
	@Override
	public void cashIn( IFPOperator operator, String title, INumber value, String txt1, String txt2 )
			throws EFiscalPrinterException {
		String cashierInfo;

		// The amount goes out with 2 decimals, then '/' and the cashier info when a logon is
		// recorded and cashier-login printing is off.
		if (ecrNumberLogOn != null && operatorLogOn != null) {
			cashierInfo = String.format("", TTools.strMax(ecrNumberLogOn, 8),
				TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
		} else
			cashierInfo = ""; //$NON-NLS-1$

		String sPaid = value.toStringFormatted("0.00");

		sendAndCheck(calculateChecksum("" + sPaid + "/" + (cfgPrintCashierLogins ? "" : cashierInfo))); //$NON-NLS-1$
	}


	/**
	 * Zbudowanie i wysyłnie strumienia pobierającego gotówkę
	 * 
	 * @param title
	 *            tytuł
	 * @param value
	 *            kwota
	 * @throws EFiscalPrinterException FiscalPrinterException
	 */
	@Override
	public void cashOut( IFPOperator operator, String title, INumber value, String txt1, String txt2 )
			throws EFiscalPrinterException {
		String cashierInfo;

		// Same layout as the single-amount cash deposit above.
		if (ecrNumberLogOn != null && operatorLogOn != null) {
			cashierInfo = String.format("", TTools.strMax(ecrNumberLogOn, 8),
				TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
		} else
			cashierInfo = ""; //$NON-NLS-1$

		String sPaid = value.toStringFormatted("0.00");
		sendAndCheck(calculateChecksum("" + sPaid + "/" + (cfgPrintCashierLogins ? "" : cashierInfo)));
	}


	/**
	 * Zbudowanie i wysyłnie strumienia dodającego gotówkę
	 * 
	 * @param title
	 *            tytuł
	 * @param payments
	 *            płatności
	 * @throws EFiscalPrinterException FiscalPrinterException
	 */
	@Override
	public void cashIn( IFPOperator operator, String title, String txt1, String txt2, IFPCurrencyPayment[] payments )
			throws EFiscalPrinterException {
		// The multi-currency form prints a non-fiscal document through cashInOut instead of a cash
		// command.
		cashInOut(true, operator, title, txt1, txt2, payments);
	}


	/**
	 * Zbudowanie i wysyłnie strumienia pobierającego gotówkę
	 * 
	 * @param title
	 *            tytuł
	 * @param payments
	 *            płatności
	 * @throws EFiscalPrinterException FiscalPrinterException
	 */
	@Override
	public void cashOut( IFPOperator operator, String title, String txt1, String txt2, IFPCurrencyPayment[] payments )
			throws EFiscalPrinterException {
		cashInOut(false, operator, title, txt1, txt2, payments);
	}


	protected void cashInOut( boolean cashIn, IFPOperator operator, String title, String txt1, String txt2,
			IFPCurrencyPayment[] payments ) throws EFiscalPrinterException {
		// Document 5 gets one line per currency payment: a running row value, currency
		// abbreviation cut to 3, deposit or withdrawal label and the value with 2 decimals.
		printExStart(5, 0);
		int i = 1;
		for (IFPCurrencyPayment payment : payments) {
			String row = String.format("", i++);

			String code = TTools.strMax(payment.getNameAbbrev(), 3);

			String sPaid = (cashIn ? Messages.getInstance().getString("TFiscalPrinterThermal102.WPLATA") // $NON-NLS-2$
					: Messages.getInstance().getString("TFiscalPrinterThermal102.WYPLATA")); // $NON-NLS-2$

			String value = payment.getValue().toStringFormatted("0.00");

			printExLine(5, 1, new String[] { row, code, convertPl(sPaid), value });
		}
		printExStop(5);
	}


	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod() {
		// localPrintRecItem computes item values with this method, so changing it changes both the
		// amounts sent and the running totals.
		return cfgPrintLineDiscount ? FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_1
				: FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
	}


	/**
	 * Inicjalizacja kasy.
	 * 
	 * @throws EFiscalPrinterException FiscalPrinterException
	 */
	@Override
	public void initialize() throws EFiscalPrinterException {
		try {
			// Entry and exit are logged at FINER. Totalizer reading and clock correction are best
			// effort and only logged; a failed send or the final readStatus propagates.
			locEventJournal.logEvent(Level.FINER, "--> initialize()"); //$NON-NLS-1$
			lastInitTime = System.currentTimeMillis();
			sendOnly("");
			sendOnly(String.format("", 8));
			// isAdditionalDiscountAllowed returns true in this class, so totalizers are read on
			// every initialize.
			if (isAdditionalDiscountAllowed()) {
				try {
					readStatusReceiptTotalizers();
				} catch (EFiscalPrinterException e) {
					locEventJournal.logEvent(Level.WARNING,
						Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_wywolania_readStatusReceiptTotalizers()"), // $NON-NLS-2$
						e);
				}
			}
			try {
				correctPrinterClock(false);
			} catch (EFiscalPrinterException e) {
				EFiscalPrinterException.IFPErrorDescription errorDescription = e.getErrorDescription();
				locEventJournal.logEvent(Level.WARNING,
					errorDescription != null ? e.getErrorDescription().getMessage() : e.getMessage(), e);
			}
			// Ends with a fresh status so status.ptu is filled before vatLetter needs it.
			readStatus();
			locEventJournal.logEvent(Level.FINER, "<-- initialize()"); //$NON-NLS-1$
		} catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.FINER, "<--! initialize()"); //$NON-NLS-1$
			throw e;
		}
	}


	/**
	 * Wygenerowanie formularza anulowania transakcji
	 * 
	 * @param eftPrintableData
	 * @param isCustomerPrintout
	 * @throws ECardPaymentPrinterException
	 * 
	 */
	@Override
	public void printRTAS( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		if (eftPrintableData.getDCC_CurrencyAmount() != null && !eftPrintableData.getDCC_CurrencyAmount().isZero()
				&& eftPrintableData.getDCC_ConversionRate() != null
				&& !eftPrintableData.getDCC_ConversionRate().isZero()) {
			printRTASDCC(eftPrintableData, isCustomerPrintout);
		} else {
			try {
				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExStart(22, 3);
				else
					printExStart(22, 0);

				printEFTHeader(22, eftPrintableData);

				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExLine(22, 22, new String[0]);
				else
					printExLine(22, 21, new String[0]);

				printExEmptyLine(22);
				printExEmptyLine(22);
				printExLine(22, 25, new String[0]);
				printExLine(22, 26, new String[0]);
				printExEmptyLine(22);
				if (isCustomerPrintout)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printExStop(22);
			} catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}


	public void printRTASDCC( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {

		// Document 3 with free text; printExStop sits in finally so the document is closed even
		// when a line fails, and any error is then rewrapped as ECardPaymentPrinterException.
		try {
			printExStart(3, 0);
			try {
				printEFTHeaderDCC(3, eftPrintableData, false);

				printExLine(3, 0, new String[] { "", "" });

				if (isCustomerPrintout) {
					printExLine(3, 0,
						new String[] { "", convertPl("   Signature is correct  ") });
					printExLine(3, 0, new String[] { "", "" });
				} else {
					printExLine(3, 0, new String[] { "", "" });
					printExLine(3, 0,
						new String[] { "", convertPl(" ....................... ") });
					printExLine(3, 0,
						new String[] { "", convertPl("   Cardholder signature  ") });
					printExLine(3, 0, new String[] { "", "" });
				}

				printEFTFooterDCC(3, eftPrintableData, isCustomerPrintout);
			} finally {
				printExStop(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}


	/**
	 * Print PIN-verified payment confirmation
	 * 
	 * @param eftPrintableData
	 * @param isCustomerPrintout
	 * @throws ECardPaymentPrinterException
	 */
	@Override
	public void printRTAP( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		if (eftPrintableData.getDCC_CurrencyAmount() != null && !eftPrintableData.getDCC_CurrencyAmount().isZero()
				&& eftPrintableData.getDCC_ConversionRate() != null
				&& !eftPrintableData.getDCC_ConversionRate().isZero()) {
			printRTAPDCC(eftPrintableData, isCustomerPrintout);
		} else {
			try {
				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExStart(22, 3);
				else
					printExStart(22, 0);

				printEFTHeader(22, eftPrintableData);

				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExLine(22, 22, new String[0]);
				else
					printExLine(22, 21, new String[0]);

				printExEmptyLine(22);
				printExLine(22, 24, new String[0]);
				printExEmptyLine(22);

				if (isCustomerPrintout)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printExStop(22);
			} catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}


	public void printRTAPDCC( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {

		// Prints the PIN caption between blank lines inside the DCC frame.
		try {
			printExStart(3, 0);
			try {
				printEFTHeaderDCC(3, eftPrintableData, false);

				printExLine(3, 0, new String[] { "", "" });
				printExLine(3, 0, new String[] { "", convertPl("       PIN Verified      ") });
				printExLine(3, 0, new String[] { "", "" });

				printEFTFooterDCC(3, eftPrintableData, isCustomerPrintout);
			} finally {
				printExStop(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}


	/**
	 * Generate authorization form
	 * 
	 * @param eftPrintableData
	 * @throws ECardPaymentPrinterException
	 * 
	 */
	@Override
	public void printRTAN( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		// Same DCC branch and opening as printRTAS, with no extra lines before the copy line.
		if (eftPrintableData.getDCC_CurrencyAmount() != null && !eftPrintableData.getDCC_CurrencyAmount().isZero()
				&& eftPrintableData.getDCC_ConversionRate() != null
				&& !eftPrintableData.getDCC_ConversionRate().isZero()) {
			printRTANDCC(eftPrintableData, isCustomerPrintout);
		} else {
			try {
				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExStart(22, 3);
				else
					printExStart(22, 0);

				printEFTHeader(22, eftPrintableData);

				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExLine(22, 22, new String[0]);
				else
					printExLine(22, 21, new String[0]);
				printExEmptyLine(22);

				if (isCustomerPrintout)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printExStop(22);
			} catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}


	public void printRTANDCC( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {

		try {
			printExStart(3, 0);
			try {
				printEFTHeaderDCC(3, eftPrintableData, false);

				// An authorization text, if present, replaces the method-specific block. Otherwise
				// signature, PIN and unknown methods each print their caption and a contactless
				// line chosen by whether the card name contains a brand name; any other method
				// prints nothing here.
				if (eftPrintableData.getAuthorizationText() != null
						&& eftPrintableData.getAuthorizationText().length() > 0) {
					printExLine(3, 0, new String[] { "", "" });

					// The authorization text is word-wrapped to 26 characters, one printed line
					// each.
					String[] wrappedString = TTools.wrapWordsToStrings(eftPrintableData.getAuthorizationText(), 26);
					for (String line : wrappedString) {
						printExLine(3, 0, new String[] { "", convertPl(line) });
					}
					printExLine(3, 0, new String[] { "", "" });
				} else {
					if (eftPrintableData
							.getAuthorizationMethod() == ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.SIGNATURE) {
						printExLine(3, 0, new String[] { "", "" });

						if (isCustomerPrintout) {
							printExLine(3, 0,
								new String[] { "", convertPl("  Signature is correct   ") });
							printExLine(3, 0, new String[] { "", "" });
						} else {
							printExLine(3, 0, new String[] { "", "" });
							printExLine(3, 0,
								new String[] { "", convertPl(" ....................... ") });
							printExLine(3, 0,
								new String[] { "", convertPl("   Cardholder signature  ") });
							printExLine(3, 0, new String[] { "", "" });
						}

						if (eftPrintableData.getCardName().toLowerCase().contains("visa"))
							printExLine(3, 0,
								new String[] { "", convertPl("    VISA Contactless     ") });
						else
							printExLine(3, 0,
								new String[] { "", convertPl("  Paypass Contactless    ") });

						printExLine(3, 0, new String[] { "", "" });
					} else if (eftPrintableData
							.getAuthorizationMethod() == ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.PIN) {
						printExLine(3, 0, new String[] { "", "" });
						printExLine(3, 0,
							new String[] { "", convertPl("       PIN Verified      ") });
						printExLine(3, 0, new String[] { "", "" });

						if (eftPrintableData.getCardName().toLowerCase().contains("visa"))
							printExLine(3, 0,
								new String[] { "", convertPl("    VISA Contactless     ") });
						else
							printExLine(3, 0,
								new String[] { "", convertPl("  Paypass Contactless    ") });

						printExLine(3, 0, new String[] { "", "" });
					} else if (eftPrintableData
							.getAuthorizationMethod() == ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.UNKNOWN) {
						printExLine(3, 0, new String[] { "", "" });
						printExLine(3, 0,
							new String[] { "", convertPl("  Signature not required ") });
						printExLine(3, 0, new String[] { "", "" });

						if (eftPrintableData.getCardName().toLowerCase().contains("visa"))
							printExLine(3, 0,
								new String[] { "", convertPl("    VISA Contactless     ") });
						else
							printExLine(3, 0,
								new String[] { "", convertPl("  Paypass Contactless    ") });

						printExLine(3, 0, new String[] { "", "" });
					}
				}

				printEFTFooterDCC(3, eftPrintableData, isCustomerPrintout);
			} finally {
				printExStop(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}


	@Override
	public void printRTD( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		if (eftPrintableData.getDCC_CurrencyAmount() != null && !eftPrintableData.getDCC_CurrencyAmount().isZero()
				&& eftPrintableData.getDCC_ConversionRate() != null
				&& !eftPrintableData.getDCC_ConversionRate().isZero()) {
			printRTADDCC(eftPrintableData, isCustomerPrintout);
		} else {
			try {
				printExStart(22, 4);
				printEFTHeader(22, eftPrintableData);

				printExLine(22, 23, new String[0]);
				printExEmptyLine(22);

				if (isCustomerPrintout)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printExStop(22);
			} catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}


	/**
	 * Wygenerowanie formularza potwierdzenia transakcji
	 * 
	 * @param eftPrintableData
	 * @param isCustomerPrintout
	 * @throws ECardPaymentPrinterException
	 * 
	 */

	@Override
	public void printRTE( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		// Like printRTD, but the header is cut down to POS, cashier and transaction number instead
		// of the full printEFTHeader; the DCC branch prints the voided slip.
		if (eftPrintableData.getDCC_CurrencyAmount() != null && !eftPrintableData.getDCC_CurrencyAmount().isZero()
				&& eftPrintableData.getDCC_ConversionRate() != null
				&& !eftPrintableData.getDCC_ConversionRate().isZero()) {
			printRTADDCC(eftPrintableData, isCustomerPrintout);
		} else {
			try {
				printExStart(22, 4);

				printExLine(22, 0, new String[] { new Integer(eftPrintableData.getPOSNumber()).toString(),
						TTools.strMax(convertPl(eftPrintableData.getPOSCashierName()), 7) });

				printExEmptyLine(22);
				printExLine(22, 5,
					new Integer(eftPrintableData.getPOSTransactionNumber()).toString());
				printExLine(22, 23, new String[0]);
				printExEmptyLine(22);

				if (isCustomerPrintout)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printExStop(22);
			} catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}


	@Override
	public void printRTC( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		// Prints the same slip as printRTD.
		printRTD(eftPrintableData, isCustomerPrintout);
	}


	public void printRTADDCC(ICardPaymentPrinter.IEFTPrintableData EFTdata, boolean mustSignature)
			throws ECardPaymentPrinterException {
		// Prints the voided DCC slip; the message receipt is wrapped to 26. mustSignature is
		// passed on as the footer's cardholder-copy flag.
		try {
			printExStart(3, 0);
			try {

				printEFTHeaderDCC(3, EFTdata, true);
				printExLine(3, 0, new String[] { "", "" });
				if ((EFTdata.getMessageReceipt() != null)
						&& (EFTdata.getMessageReceipt().length() > 0)) {
					String tmp[] = TTools.wrapWordsToStrings(
							EFTdata.getMessageReceipt(), 26);
					for (int counter = 0, max = tmp.length; counter < max; counter++) {
						printExLine(3, 0, new String[] { "", tmp[counter] });
					}
					printExLine(3, 0, new String[] { "", "" });
				}
				printEFTFooterDCC(3, EFTdata, mustSignature);
			} finally {
				printExStop(3);
			}

		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}


	@Override
	public void printPrepaid(IPrepaidPrintableData prepaidData,boolean isCopy)
			throws EPrepaidPrinterException {
		// Builds the whole confirmation as one text with "$c" and "$l" markers, then
		// printInstructions wraps it to 26 inside the document opened here (usingExStart false).
		try {
			printExStart(3, 0);
			StringBuilder prepaidReportBuilder = new StringBuilder();

			prepaidReportBuilder.append("\n");
			prepaidReportBuilder.append(Messages.getInstance().getString("TFiscalPrinterThermal102.$cPOTWIERDZENIE_DOLADOWANIA"));
			prepaidReportBuilder.append(String.format("$c%s NR:\n", isCopy ? Messages.getInstance().getString("TFiscalPrinterThermal102.KOPIA") : Messages.getInstance().getString("TFiscalPrinterThermal102.ORYGINAL")));
			
			prepaidReportBuilder.append("$c"
					+ TTools.strMax(prepaidData.getHashCode(), 26) + "\n");
			
			prepaidReportBuilder.append(" \n");
			
			prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Kasa__%19d"),
					prepaidData.getPOSNumber()));
			
			prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Kasjer%19s"), TTools
					.strMax(convertPl(prepaidData.getCashierName()), 19)));
			
			prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Data_trans.___%1$tF_%1$tT"),
					prepaidData.getDateTimeCurrent()));
			
			if (prepaidData.getDateTimeExpiration() != null)
				prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Data_waznosci_%tF"),
						prepaidData.getDateTimeExpiration())); // format daty - patrz klasa java.util.Formatter
			if (prepaidData.getTID().length() != 0)
				prepaidReportBuilder.append(String.format("TID: %21s\n", TTools
						.strMax(prepaidData.getTID(), 21)));
			if (prepaidData.getSerialNo().length() != 0)
				prepaidReportBuilder.append(String.format("SN:  %21s\n", TTools
						.strMax(prepaidData.getSerialNo(), 21)));
			if (prepaidData.getProductName().length() != 0)
				prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Tytulem_%17s"), TTools
						.strMax(convertPl(prepaidData.getProductName()), 17)));
			prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Wartosc_PLN_%13s"), prepaidData
					.getValue().toStringFormatted("0.00")));
			// The code is split into 17-character pieces, one line each.
			if (prepaidData.getCode().length() != 0) {
				String tokenCode[] = TTools
						.split(prepaidData.getCode(), 17);
				
				for(int i=0; i<tokenCode.length; i++)
				{
					prepaidReportBuilder.append(String.format("\nTELEKOD: %17s",
							tokenCode[i]));
				}
			}
			
			printInstructions(prepaidReportBuilder.append("$l").append(prepaidData.getInstructions()).toString(), 26, false);

			// Wysyłanie wywoływania kodu kreskowego i jego druk.
			if (!isCopy && prepaidData.getCode().length() > 0)
				sendOnly(calculateChecksum(String.format(
						"\u001BP%d;%d;0$w%s\r", 3, 254, prepaidData.getCode())));

			// The barcode command (type 254) goes out only for the original, before the document
			// is closed.
			printExStop(3);
		} catch (EFiscalPrinterException exc) {
			throw new EPrepaidPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), exc);
		}
	}


	/**
	 * Drukowanie bonu promocyjnego
	 */
	@Override
	public void printCoupon(ICouponsPmtCoupon coupon, String mktNoticesMessage) throws ECouponsException {
		// Document 25: blank line, barcode, message, the amount as a percentage or with the
		// currency code (PLN when none), then the validity range with '-' for a missing date.
		try {
			// Nagłówek bonu
			printExStart(25, 0);
			
			// zostawiamy pusta linię pomiędzy informacją na bilingu a wydrukiem bonu
			printExEmptyLine(25);

			// kod kreskowy bonu
			sendOnly(calculateChecksum(String.format("\u001BP%d;%d;0$w%s\r", 25, 254, coupon.getBarcode())));

			// Treść główna
			printExLine(25, 0, new String[] { "", mktNoticesMessage, "" }); 
			
			if (coupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.procent) {		// rabat procentowy
				printExLine(25, 4, coupon.getAmount().toStringFormatted("0.00") + " %");	
			} else {
				String currencyShortcut = coupon.getCurrencyCode() != null && coupon.getCurrencyCode().length() > 0
						? " " + coupon.getCurrencyCode() : " PLN";
				printExLine(25, 4, coupon.getAmount().toStringFormatted("0.00") + currencyShortcut);
			}
			
			String fromDate = "-", toDate = "-";
			if (coupon.getValidFrom() != null) fromDate = coupon.getValidFrom().toStringFormatted("dd-MM-yyyy");
			if (coupon.getValidTo() != null) toDate = coupon.getValidTo().toStringFormatted("dd-MM-yyyy");
			printExLine(25, 7, Messages.getInstance().getString("TFiscalPrinterThermal102._______od_") + fromDate + Messages.getInstance().getString("TFiscalPrinterThermal102._do_") + toDate);

			printExStop(25);
		} catch (EFiscalPrinterException e) {
			throw new ECouponsException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_bonu"), e, false);
		}
	}


	/**
	 * Drukuje potwierdzenie płatności rachunku. Inne typy nagłówka nie są
	 * drukowane.
	 */
	@Override
	public void printBill(IBillPrintableData billData, boolean isCopy) throws EPrepaidPrinterException {
		// Only ACCEPT_BILL headers print; any other header returns without sending anything.
		if (billData.getHeaderType() != IBillPrintableData.HeaderTypes.ACCEPT_BILL) return;
		try {
			// potwierdzenie płatności rachunku
			printExStart(22, 1);
			printExLine(22, 0, new String[] { String.valueOf(billData.getPOSNumber()),
					TTools.strMax(convertPl(billData.getCashierName()), 7) });
			printExLine(22, 2, TTools.strMax(billData.getHashCode(), 15) + "\n");
			// A hash longer than 15 characters prints its remainder on a second line.
			if (billData.getHashCode().length() > 15) {
				printExLine(22, 2,
						billData.getHashCode().substring(15) + "\n");
			}
			if (billData.getTID().length() != 0) {
				printExLine(22, 3, new String[] { TTools.strMax(billData.getTID(), 8),
						TTools.strMax(billData.getUID(), 16) });
			}
			printExLine(22, 5, TTools.strMax(convertPl(billData.getProductName()), 19));
			printExLine(22, 6, TTools.strMax(convertPl(billData.getBillerName()), 35));
			printExLine(22, 10, String.format("%22s",
					billData.getValOriginalAmount().toStringFormatted("0.00")));
			if (!billData.getValCommission().isZero()) {
				printExLine(22, 15, String.format("%18s", billData.getValCommission().toStringFormatted("0.00")));
			}
			if (!billData.getValInterest().isZero()) {
				printExLine(22, 15, String.format("%18s",
						billData.getValInterest().toStringFormatted(Messages.getInstance().getString("TFiscalPrinterThermal102.(odsetki)_0.00"))));
			}
			printExLine(22, 16, String.format("%18s", billData.getValTotal().toStringFormatted("0.00")));
			printExLine(22, isCopy ? 30 : 29, new String[0]);
			if (billData.getDateInvoicePayment() != null) {
				printExLine(22, 6, convertPl(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Termin_platn_%-20tF"), billData.getDateInvoicePayment())));
			}
			printExLine(22, 6, TTools.strMax(billData.getProductBarcode(), 34));

			// Marketing notices print afterwards as their own document, since the two-argument
			// printInstructions opens and closes one.
			printExStop(22);

			// Na końcu wysyłamy reklamy
			printInstructions(billData.getMarketingNotices(), 26);

		} catch (EFiscalPrinterException exc) {
			throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), exc);
		}
	}

	
	private void printInstructions(String text, int lineLength) throws EFiscalPrinterException {
		// Opens and closes its own document 3 around the text.
		printInstructions(text, lineLength, true);
	}


	
	/**
	 * Drukuje tekst instrukcji zawinięty do podanej długości linii,
	 * opcjonalnie w osobnym wydruku (printExStart/printExStop).
	 */
	private void printInstructions(String text, int lineLength, boolean usingExStart) throws EFiscalPrinterException {
		// Converts the text, turns "$n" into line breaks and puts "$l" on a line of its own, drops
		// every line containing "$d", then wraps to lineLength. When wrapping gives no lines
		// nothing is sent, not even the frame.
		text = convertPl(text);
		text = text.replace("$n", "\n");
		text = text.replace("$l", "\n$l\n");
		String tokens[] = TTools.strSplit(text, "\n");
		text = "";
		for (String wrappedString : tokens) {
			if (!wrappedString.contains("$d")) // NOTE: bez drukowania dolnych separatorów.
				text += wrappedString + "\n";
		}
		String words[] = TTools.wrapWordsToStrings(text, lineLength);
		if (words.length == 0) return;
		if (usingExStart) printExStart(3, 0);
		for (String wrappedString : words) {
			printExLine(3, 0,
					new String[] { "", convertPrepaidInstrLine(wrappedString, lineLength) });
		}
		if (usingExStart) printExStop(3);
	}


	@Override
	public void freePrinter(boolean closeConnection, boolean reset,
			String param) {
		// The port is closed only when asked; the other arguments are not read.
		if (closeConnection)
			this.closeConnection();
	}


	@Override
	public void printCashStatusReport(
		IFPCustomShiftReportDef shiftReportDef) throws EFiscalPrinterException {
		
			// Lists the first default-currency payment, then every foreign one, numbered
			// continuously with two digits. printExStop is in finally, so it also runs when
			// printExStart itself fails.
			try {
				printExStart(5, 0);
				printExLine(5, 0, convertPl(TTools.strMax(formatCashierName(shiftReportDef.getOperator()),8)));
				

				/**
				 * Najpierw płatności w walucie domyślnej, potem w pozostałych
				 * walutach; numeracja linii jest ciągła (01, 02, 03 ...).
				 */
				int globalCounter = 1;

				for (IFPPayment fpPayment : shiftReportDef.getPaymentInfo()){
					
					if (fpPayment.isDefaultCurrency()){
						if (!fpPayment.getCashInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.GOTOWKA"), fpPayment.getCashInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCardInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.KARTY"), fpPayment.getCardInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCheckInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.CZEKI"), fpPayment.getCheckInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCouponInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.BONY"), fpPayment.getCouponInCurrency());
							globalCounter++;
						}
						if (!fpPayment.getResidualInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.INNE"), fpPayment.getResidualInCurrency());
							globalCounter++;
						}
						break;
					}
				}
				for (IFPPayment fpPayment : shiftReportDef.getPaymentInfo()){
					if (!fpPayment.isDefaultCurrency()){
						if (!fpPayment.getCashInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.GOTOWKA"), fpPayment.getCashInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCardInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.KARTY"), fpPayment.getCardInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCheckInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.CZEKI"), fpPayment.getCheckInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCouponInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.BONY"), fpPayment.getCouponInCurrency());
							globalCounter++;
						}
						if (!fpPayment.getResidualInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.INNE"), fpPayment.getResidualInCurrency());
							globalCounter++;
						}
					}
				}	
						
		} finally {
			printExStop(5);
		}
	}


	private void printCashStatusLine(int counter, String currencyCode,	String paymentType, INumber amountInCurrency) throws EFiscalPrinterException {
		// Each entry takes two lines: number, currency code cut to 3, payment type cut to 12, then
		// the amount cut to 15.
		printExLine(5, 1, new String[]{String.format("%02d", counter),convertPl(TTools.strMax(currencyCode,3)),convertPl(TTools.strMax(paymentType,12)), ""});	
		printExLine(5, 2, new String[]{"", TTools.strMax(amountInCurrency.toStringFormatted("0.00"),15)});
	}


	protected void printExLine(int groupNo, int lineNo, String text) throws EFiscalPrinterException {		
		// Single-column form of the varargs overload below.
		printExLine(groupNo, lineNo, new String[]{text});		
	}


	protected void printExLine(int groupNo, int lineNo, String... columns) throws EFiscalPrinterException {
		
		// Builds "ESC P group;line $w" followed by each column and a CR, so (3, 0, "", "ABC") ends
		// with "$w\rABC\r". The line is sent without reading a reply; printExStop is the checked
		// step.
		String commandStr = String.format("\u001BP%d;%d$w", groupNo, lineNo);
		
		int maxCol = columns.length;
		
		for (int curCol = 0; curCol < maxCol; curCol++){ 
			commandStr += columns[curCol];
			commandStr +=	'\r';
		}
		sendOnly(calculateChecksum(commandStr));
	}

	
	protected void printExEmptyLine(int groupNo) throws EFiscalPrinterException {
		// Line number 255 asks for an empty line in the open document.
		String commandStr = String.format("\u001BP%d;255$w", groupNo);
		sendOnly(calculateChecksum(commandStr));
	}


	protected void printExStart(int docNo, int isFiscal) throws EFiscalPrinterException {
		// Opens non-fiscal document docNo; every later printExLine and the closing printExStop
		// must use the same number.
		sendOnly(calculateChecksum(String.format("\u001BP0;%d;%d$w", docNo, isFiscal)));
	}

	
	protected void printExStop(int docNo) throws EFiscalPrinterException {
		// Closes the document through sendAndCheckOnlyOnce, whose status poll keeps repeating
		// until the printer answers.
		sendAndCheckOnlyOnce(calculateChecksum(String.format("\u001BP1;%d;0;0$w", docNo)));
	}

	
	protected void printEFTHeader(int docNo, ICardPaymentPrinter.IEFTPrintableData EFTdata) throws EFiscalPrinterException {
		
		printExLine(docNo, 0, new String[] {new Integer(
				EFTdata.getPOSNumber()).toString(),
			TTools.strMax(convertPl(EFTdata.getPOSCashierName()), 7)});
		printExLine(docNo, 2, new Integer(EFTdata.getTransactionNumber()).toString());
		printExLine(docNo, 4, new String[]{EFTdata.getCardAcceptorTerminalIdentification(), EFTdata.getCardAcceptorIdentificationCodeMID()});
		printExEmptyLine(docNo);
		printExLine(docNo, 5, new Integer(EFTdata.getPOSTransactionNumber()).toString());
		printExLine(docNo, 8, EFTdata.getCardName());
		
		String expYear, expMonth;
		expYear  = String.format("%02d",EFTdata.getDateExpiration().get(Calendar.YEAR) % 100);
		// Calendar months count from 0, so +1 gives 1 to 12.
		expMonth = String.format("%02d",EFTdata.getDateExpiration().get(Calendar.MONTH) + 1);
		
		// Brak daty ważności - drukujemy "**"
		if (expYear.equals("00")) { expMonth = "**"; expYear = "**"; }
		
		printExLine(docNo, 9, new String[]{EFTdata.getPrimaryAccountNumber_Receipt() + "("+EFTdata.getCardDataInputModeIndicator()+")",
			expMonth,
			expYear});
		printExEmptyLine(docNo);
		INumber amount =
			TNumbersFactory.createNumber(EFTdata.getAmountTransaction())
					.divideStd(TNumbersFactory.createNumber(100), 2);
		printExLine(docNo, EFTdata.getTransactionType().equals("R") ? 11 : 10, amount
				.toStringFormatted("0.00"));
		if (!EFTdata.getCashbackAmountAuthorized().isZero()) {
			printExLine(docNo, 12, EFTdata.getCashbackAmountAuthorized()
					.toStringFormatted("0.00"));
			printExLine(docNo, 16, EFTdata.getCashbackAmountAuthorized().add(amount)
					.toStringFormatted("0.00"));
		}
		if (EFTdata.getApprovalCode().length() > 0)
			printExLine(docNo, 17, EFTdata.getApprovalCode());
		printExEmptyLine(docNo);
	}

	
	protected void printEFTHeaderDCC(int docNo, ICardPaymentPrinter.IEFTPrintableData EFTdata, boolean canceled) throws EFiscalPrinterException {
		// All lines go through prepareLine so label and value fill exactly 26 characters. canceled
		// swaps the sale or refund caption for the voided one and leaves out the cardholder
		// statement.
		printExLine(docNo, 0, new String[] { "",
				prepareLine("POS ID:", String.valueOf(EFTdata.getPOSNumber()))});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("Cashier:", convertPl(EFTdata
						.getPOSCashierName()))});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("Slip number:", String.valueOf(EFTdata
						.getTransactionNumber()))});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("Tran. number:", String.valueOf(EFTdata
						.getPOSTransactionNumber()))});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("TID:", EFTdata.getCardAcceptorTerminalIdentification())});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("MID:", EFTdata.getCardAcceptorIdentificationCodeMID())});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("Card:", TTools.strMax(EFTdata.getCardName(),26))});

		String expYear, expMonth;
		expYear = String.format("%02d", EFTdata.getDateExpiration().get(
				Calendar.YEAR) % 100);
		expMonth = String.format("%02d", EFTdata.getDateExpiration().get(
				Calendar.MONTH) + 1);

		if (expYear.equals("00")) {
			expMonth = "**";
			expYear = "**";
		}

		printExLine(docNo, 0, new String[] { "", prepareLine("Valid to:",
				String.format("%s/%s", expMonth, expYear))});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("", EFTdata.getPrimaryAccountNumber_Receipt() + " ("
						+ EFTdata.getCardDataInputModeIndicator() + ")")});

		printExLine(docNo, 0, new String[] { "", ""});

		if (canceled) {
			printExLine(docNo, 0, new String[] { "",
					convertPl("    TRANSACTION VOIDED    ")});
		} else {
			if (EFTdata.getTransactionType().compareTo("R") == 0) {
				printExLine(docNo, 0, new String[] { "",
						convertPl("          REFUND          ")});
			} else {
				printExLine(docNo, 0, new String[] { "",
						convertPl("           SALE           ")});
			}

		}

		// Kwota transakcji
		INumber amount = TNumbersFactory.createNumber(EFTdata
				.getAmountTransaction())
				.divideStd(TNumbersFactory.createNumber(100), 2);
		// Jeśli sprzedaż, to oznaczamy normalnie
		if (!EFTdata.getTransactionType().equals("R"))
			printExLine(docNo, 0, new String[] { "",
					prepareLine("Amount:", amount.toStringFormatted("0.00")+" PLN")});
		else
			// Jak jest zwrotem, to wiadomo
			printExLine(docNo, 0, new String[] { "",
					prepareLine("Refund:", amount.toStringFormatted("0.00")+" PLN")});
		if (!EFTdata.getCashbackAmountAuthorized().isZero()) {
			printExLine(docNo, 0, new String[] { "",
					prepareLine("Cashback:", EFTdata
							.getCashbackAmountAuthorized().toStringFormatted(
									"0.00"))});
		}

		printExLine(docNo, 0, new String[] { "", prepareLine("Exchange Rate*:","")});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("1 PLN =", EFTdata.getDCC_ConversionRate()
						.toStringFormatted("0.0000")
						+ " " + EFTdata.getDCC_CurrencyShortcut())});
		if (EFTdata.getDCC_ConversionCommision().isZero()) {
			printExLine(docNo, 0, new String[] { "",
					prepareLine("Commision:", "no commision")});
		} else {
			printExLine(docNo, 0, new String[] { "",
					prepareLine("Commision:", EFTdata
							.getDCC_ConversionCommision().toStringFormatted(
									"0.00"))});
		}
		printExLine(docNo, 0, new String[] { "",
				prepareLine("Fee/Mark-Up:", EFTdata.getDCC_ConversionMarkUp())});

		printExLine(docNo, 0, new String[] { "", ""});
		printExLine(docNo, 0, new String[] { "",
				convertPl("      Final amount in     ")});
		printExLine(docNo, 0, new String[] { "",
				convertPl("   transaction currency   ")});
		printExLine(docNo, 0, new String[] { "",
				convertPl(TTools.strCenter(EFTdata.getDCC_CurrencyAmount()
						.toStringFormatted("0.00")+ " "+EFTdata.getDCC_CurrencyShortcut() , 26, ' '))});
		printExLine(docNo, 0, new String[] { "", ""});
		// The provider block prints only when a service name is given; the name is wrapped and
		// centred to 26.
		if ((EFTdata.getDCC_Service() != null)
				&& (EFTdata.getDCC_Service().length() > 0)) {

			printExLine(docNo, 0, new String[] { "",
					prepareLine("* This currency conversion", "")});
			printExLine(docNo, 0, new String[] { "",
					prepareLine("    and exchange rate is  ", "")});
			printExLine(docNo, 0, new String[] { "",
					prepareLine("         provided by:     ", "")});
			String tmp[] = TTools.wrapWordsToStrings(convertPl(EFTdata
					.getDCC_Service()), 26);
			for (int counter = 0, max = tmp.length; counter < max; counter++) {
				printExLine(docNo, 0, new String[] { "",
						TTools.strCenter(tmp[counter], 26, ' ')});
			}
		}

		if (canceled == false) {
			printExLine(docNo, 0, new String[] { "", ""});
			String cardholderStatement = new String();
			if ((EFTdata.getDCC_Statement() != null)
					&& (EFTdata.getDCC_Statement().length() > 0)) {
				// makes ability of using multiple lines
				cardholderStatement = EFTdata.getDCC_Statement().replace("\\n",
						"\n");
			} else {
				cardholderStatement = "I have chosen not to use card issuer currency conversion method and I will have no recourse against card issuer concerning the currency conversion or its disclosure";
			}
			String tmp[] = TTools.wrapWordsToStrings(cardholderStatement, 26);
			for (int counter = 0, max = tmp.length; counter < max; counter++)
				printExLine(docNo, 0, new String[] { "", tmp[counter]});

			printExLine(docNo, 0, new String[] { "", ""});

			printExLine(docNo, 0, new String[] { "",
					convertPl(" Please charge my account ")});
		}
	}





    /**
     * The copy caption depends on isCardHolderCopy; the DCC slip methods pass isCustomerPrintout
     * or their own flag.
     */
    protected void printEFTFooterDCC(int station, ICardPaymentPrinter.IEFTPrintableData operation, boolean isCardHolderCopy) throws EFiscalPrinterException{

        // only card circuits EMV
        if(operation.getEMV_AID().length()!=0)
            printExLine(station, 0, new String[]{"", prepareLine("", operation.getEMV_AID()) });
        if(operation.getEMV_TC().length()!=0)
            printExLine(station, 0, new String[]{"", prepareLine("", operation.getEMV_TC()) });
        if(operation.getEMV_ATC().length()!=0)
            printExLine(station, 0, new String[]{"", prepareLine("", operation.getEMV_ATC()) });
        if(operation.getEMV_AAC().length()!=0)
            printExLine(station, 0, new String[]{"", prepareLine("", operation.getEMV_AAC()) });
        if(operation.getEMV_ARQC().length()!=0)
            printExLine(station, 0, new String[]{"", prepareLine("", operation.getEMV_ARQC()) });

        if(operation.getApprovalCode().length()>0)
            printExLine(station, 0, new String[]{"", prepareLine("Auth. code:", operation.getApprovalCode()) });
        
        printExLine(station, 0, new String[]{"", prepareLine("Date:", String.format("", operation.getDateTimeTransaction())) } );

        if (isCardHolderCopy) 
            printExLine(station, 0, new String[]{"", convertPl("     CARDHOLDER COPY      ")} );
        else 
            printExLine(station, 0, new String[]{"", convertPl("         ORIGINAL         ")} );

        
        printExLine(station, 0, new String[]{"", ""});
        printExLine(station, 0, new String[]{"", convertPl("   Please retain receipt  ")});        
        
    }

    
    private String prepareLine(String label, String value){
        // The label is padded or cut to exactly 26 minus the value length so the line totals 26;
        // for example a 4-character value leaves 22 for the label. A value over 26 is cut and the
        // label dropped.
        if(value.length()>26)
            return convertPl(TTools.strMax(value,26));
        
        label = TTools.strMinMax(label, 26-value.length(), 26-value.length(), ' ');
        return convertPl(label + value);
    }


    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setPrinterRTC(GregorianCalendar d) throws EFiscalPrinterException {
        String
                s = ecrNumberLogOn != null && operatorLogOn != null ? String.format("", TTools.strMax(ecrNumberLogOn, 8),
                TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17)) : "",
                s1 = String.format("", d);
        // Cashier info follows the time only when cashier-login printing is off.
        if (!cfgPrintCashierLogins)
            s = s1 + s;
        else
            s = s1;
        sendAndCheck(calculateChecksum(s));
        locEventJournal.logEvent(Level.INFO, Messages.getInstance().getString("TFiscalPrinterThermal102.Skorygowano_czas_na_drukarce_fiskalnej"));
    }


    protected String calculateChecksum(String s) {
        // XORs the bytes from index 2 on into a seed of 255, so the ESC P prefix is excluded, and
        // keeps the low 8 bits; "& 255" drops the sign bits Java adds to bytes above 127. For
        // example body bytes 0x30 and 0x24 give 0xFF ^ 0x30 ^ 0x24 = 0xEB.
        byte buf[] = TTools.strLSBBytes(s);
        int i = 255;
        for (int j = 2; j < buf.length; j++)
            i ^= buf[j];

        return String.format("", s, Integer.valueOf(i & 255));
    }


    protected void sendOnly(String cmd) throws EFiscalPrinterException {
        // Each write opens the port if needed and waits for readiness through checkDLE; debugIt
        // logs ESC and CR as readable tags.
        openConnection();
        checkDLE();
        debugIt("", cmd, 0);
        try {
            port.write(cmd, true);
        } catch (ESerialPortException ex) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_wyslania_znakow_na_port"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }

    
    protected void sendAndCheck(String cmd, int timeout) throws EFiscalPrinterException{
    	// The port timeout is swapped for the call and put back in finally, even when the check
    	// throws.
    	openConnection();
    	int oldTimeout = port.getTimeout();
    	try{
    		port.setTimeout(timeout);
    		sendAndCheck(cmd);
    	} finally {
    		port.setTimeout(oldTimeout);
    	}
    }


    protected void sendAndCheck(String cmd) throws EFiscalPrinterException {
        // Up to two sends, each followed by up to two ENQ polls. A set bit 2 (CMD) in the reply
        // means success. Otherwise the error number is read: 0, 2 or 4 lead to a resend, any other
        // sends a recovery command and throws TRANSACTION_ERROR with that number. After two failed
        // sends it throws TRANSACTION_ERROR if an error number was seen, else IO_ERROR.
        int f = 0; //no error

        for (int retryCmdNo = 0; retryCmdNo < 2; retryCmdNo++) {
            sendOnly(cmd);
            try {
                // A short pause gives the printer time to start on the command before readiness is
                // checked; an interrupt only cuts the pause short.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            checkDLE();      // kontrola rejestratora 
            for (int retryStsNo = 0; retryStsNo < 2; retryStsNo++) {
                byte buf;
                boolean CMD;
                try {
                    debugIt("", "", 0);
                    port.put((byte) 5, true);
                    do {
                        buf = port.get();
                    } while (buf == 17);
                    if (port.bytesReceived() == 0) {
                        debugIt("",
                                Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                        // With no reply, the poll repeats only if checkDLE had to show a message;
                        // otherwise the command is sent again.
                        if (checkDLE())
                            continue;
                        break;
                    }
                } catch (ESerialPortException ex) {
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
                }
                CMD = (buf & 4) != 0;
                debugIt("", String.format("%s (CMD=%b)", Integer.toString(buf, 2), CMD), 0);
                if (CMD)
                    return;
                // readErrorNo runs readStatus, which also refreshes the shared status fields.
                f = readErrorNo();
                if (f == 2 || f == 4 || f == 0)
                    break;

                try {
                    sendOnly(calculateChecksum(""));
                } catch (EFiscalPrinterException ex) {
                }

                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
            }
        }
        if (f != 0) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
        } else {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }


    protected void sendAndCheckWithoutSleep(String cmd) throws EFiscalPrinterException {
        // Same protocol as sendAndCheck without the 100 ms pause; printAddItemDiscount uses it for
        // discount lines.
        int f = 0;

        for (int i = 0; i < 2; i++) {
            sendOnly(cmd);
            checkDLE();
            for (int j = 0; j < 2; j++) {
                byte buf;
                boolean CMD;
                try {
                    debugIt("", "", 0);
                    port.put((byte) 5, true);
                    do {
                        buf = port.get();
                    } while (buf == 17);
                    if (port.bytesReceived() == 0) {
                        debugIt("",
                                Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                        if (checkDLE())
                            continue;
                        break;
                    }
                } catch (ESerialPortException ex) {
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
                }
                CMD = (buf & 4) != 0;
                debugIt("", String.format("%s (CMD=%b)", Integer.toString(buf, 2), CMD), 0);
                if (CMD)
                    return;
                f = readErrorNo();
                if (f == 2 || f == 4 || f == 0)
                    break;

                try {
                    sendOnly(calculateChecksum(""));
                } catch (EFiscalPrinterException ex) {
                }

                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
            }
        }
        if (f != 0) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
        } else {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }


    protected void sendAndCheckOnlyOnce(String cmd) throws EFiscalPrinterException {
        // Differs from sendAndCheck in that the status poll repeats until a byte arrives, and
        // error numbers 0, 2 or 4 move on to the second send; other error numbers send the
        // recovery command and throw.
        int f = 0;

        for (int i = 0; i < 2; i++) {
            sendOnly(cmd);
            checkDLE();
            byte buf;
            boolean CMD;
            try {
                do {
                    debugIt("", "", 0);
                    port.put((byte) 5, true);
                    do {
                        buf = port.get();
                    } while (buf == 17);
                    if (port.bytesReceived() == 0) {
                        debugIt("",
                                Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                        checkDLE();
                        continue;
                    }
                    break;
                } while (true);
            } catch (ESerialPortException ex) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }
            CMD = (buf & 4) != 0;
            debugIt("", String.format("%s (CMD=%b)", Integer.toString(buf, 2), CMD), 0);
            if (CMD)
                return;
            f = readErrorNo();
            if (f == 2 || f == 4 || f == 0)
                continue;

            try {
                sendOnly(calculateChecksum(""));
            } catch (EFiscalPrinterException ex) {
            }

            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
        }
        if (f != 0) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
        } else {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }


    protected boolean checkDLE() throws EFiscalPrinterException {
        // Sends DLE (byte 16) and decodes bit 0 as ERR, bit 1 as PE and bit 2 as CMD, looping
        // until CMD is set and PE and ERR are clear; for example 0b100 ends the loop at once.
        boolean answ = false;
        openConnection();
        long t = System.currentTimeMillis();
        int retryErrNo = 0;
        try {
            byte buf;
            boolean ERR, PE, CMD;
            do {
                debugIt("", "", 1);
                port.put((byte) 16, true);
                do {
                    buf = port.get();
                } while (buf == 17);

                if (port.bytesReceived() == 0) {
                    debugIt("",
                            Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
                }
                ERR = (buf & 1) != 0;
                PE = (buf & 2) != 0;
                CMD = (buf & 4) != 0;
                debugIt("",
                        String.format("", Integer.toString(buf, 2), CMD, PE, ERR), 0);
                // ERR is retried every 300 ms and throws IO_ERROR after more than 10 retries.
                if (ERR) {
                    debugIt("", Messages.getInstance().getString(
                            "TFiscalPrinterThermal102.(ponowie_odczyt_DLE_z_powodu_ERRtrue)"), 0);
                    TTools.sleep(300);
                    retryErrNo++;
                    if (retryErrNo > 10) {
                        debugIt(
                                "",
                                Messages.getInstance().getString("TFiscalPrinterThermal102.(wyjatek_z_powodu_ERRtrue)"), 0);
                        throw new EFiscalPrinterException(
                                Messages.getInstance().getString(""),
                                getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
                    }
                    continue;
                }
                // PE shows a check-paper-or-batteries message on each pass and keeps polling.
                if (PE) {
                    debugIt("", Messages.getInstance().getString(
                            "TFiscalPrinterThermal102.(okienko_SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW)"), 0);
                    errorMessageListener.showErrorMessage(Messages.getInstance().getString(
                            "TFiscalPrinterThermal102.SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW"));
                    answ = true;
                    continue;
                }
                // A missing CMD is tolerated for 3 seconds before the unlock message is shown on
                // each further pass. The return value tells callers whether any message was shown.
                if (!CMD) {
                    if (System.currentTimeMillis() <= t + 3 * 1000L)
                        continue;
                    debugIt("",
                            Messages.getInstance().getString("TFiscalPrinterThermal102.(okienko_ODBLOKUJ_DRUKARKE)"), 0);
                    errorMessageListener.showErrorMessage(Messages.getInstance().getString(
                            "TFiscalPrinterThermal102.Odblokuj_drukarke"));
                    answ = true;
                }
            } while (!CMD || PE || ERR);
        } catch (ESerialPortException ex) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
        return answ;
    }


    protected void sendEndTransaction(String cmd) throws EFiscalPrinterException {
        // Checks that the printer still holds the transaction, sends the closing command and
        // counts success as the transaction flag having cleared. An IO_ERROR leads to one more
        // attempt; any other error, including a receipt the printer cancelled on its own,
        // propagates.
        boolean ok = false;
        boolean tmpInTransaction = false;
        for (int i = 0; !ok && i < 2; i++)
            try {
                tmpInTransaction = isInTransaction();
                if (!tmpInTransaction)
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString(
                                    "TFiscalPrinterThermal102.Paragon_zostal_samoczynnie_zaanulowany_przez_drukarke"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, 0));

                sendAndCheck(calculateChecksum(cmd));
                ok = !(tmpInTransaction = isInTransaction());
            } catch (EFiscalPrinterException ex) {
                if (ex.getErrorDescription().getType() != EFiscalPrinterException.FPErrorType.IO_ERROR)
                    throw ex;
            }

        if (!ok) {
            throw new EFiscalPrinterException(Messages.getInstance().getString(
                    "TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }


    protected void readStatus() throws EFiscalPrinterException {
        // Fields are split on ';' and '/' and their count must be 13 plus 2 per defined rate, 0 to
        // 6 rates, so 17 fields means 2 rates.
        try {
            sendOnly("");
            String str = receivePacket();

            int howManyPTUs[] = new int[] {13, 15, 17, 19, 21, 23, 25};
            status.clear();

            int idents = TTools.countWords(str, ";/");
            // number of PTU rates derived from the number of status fields
            int ptuCount = -1;
            for (int i = 0; i < howManyPTUs.length; i++)
                if (idents == howManyPTUs[i]) {
                    ptuCount = (idents - 13) / 2;
                    break;
                }
            if (ptuCount == -1)
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString(
                                "TFiscalPrinterThermal102.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24."));

            // Layout: error number, fiscal mode, work mode, transaction flag, RAM reset count, one
            // field that is not read, then year, month, day, the rates, the receipt counter, one
            // gross per rate plus the exempt gross, cash total and serial number.
            String s = TTools.selectWord(str, 0, ";/");//blad drukarki
            status.lastErrorNo = Integer.valueOf(s.replace("", ""));

            status.fiscalMode = Integer.valueOf(TTools.selectWord(str, 1, ";/") );
            status.workMode =Integer.valueOf( TTools.selectWord(str, 2, ";/") );
            status.transactionFlag =Integer.valueOf( TTools.selectWord(str, 3, ";/"));
            status.ramResetCounter =Integer.valueOf( TTools.selectWord(str, 4, ";/"));
            status.lastRecordingPy =Integer.valueOf( TTools.selectWord(str, 6, ";/"));
            status.lastRecordingPm = Integer.valueOf(TTools.selectWord(str, 7, ";/"));
            status.lastRecordingPd = Integer.valueOf(TTools.selectWord(str, 8, ";/"));

            int wPtr = 9;
            for (int i = 0, up = ptuCount; i < up; i++, wPtr++)
                status.ptu[i] = TNumbersFactory.createNumber(TTools.selectWord(str, wPtr, ";/"));
            
            // Slot 6 is always the exempt rate, coded 100, which getTotalizer and getPrinterStatus
            // treat as tax-free.
            status.ptu[6] = TNumbersFactory.createNumber(100);

            status.parNum = Integer.valueOf(TTools.selectWord(str, wPtr, ";/"));
            wPtr++;

            // Reads ptuCount + 1 gross values: the first ptuCount into the matching slots and the
            // last into slot 6, for example with 2 rates into slots 0, 1 and 6.
            for (int i = wPtr, up = wPtr + ptuCount; i <= up; i++)
                if (i < up)
                    status.brutto[i - wPtr] = TNumbersFactory.createNumber(TTools.selectWord(str, i, ";/"));
                else
                    status.brutto[6] = TNumbersFactory.createNumber(TTools.selectWord(str, i, ";/"));
            // After the gross values come cash at 11 + 2 x ptuCount and the serial number right
            // after it.
            wPtr += ptuCount + 1;
            status.totalCash = TNumbersFactory.createNumber(TTools.selectWord(str, wPtr, ";/"));
            status.serialNo = TTools.selectWord(str, wPtr + 1, ";/");

        } catch (NumberFormatException ex) {
            throw new EFiscalPrinterException(ex.getMessage(), ex);
        }
    }


    protected TStatusThermal readStatusReceiptTotalizers() throws EFiscalPrinterException {
        // Fills a new status object and leaves the shared one untouched: rates from fields 9 to 15
        // and gross from 17 to 23 of a 26-field reply. A reply of 8 or 9 fields triggers one more
        // request.
        sendOnly("");
        String str = receivePacket();
        //TODO:gdyby mal byc usuniety warunek to opisac powod
        if (TTools.countWords(str, ";/") == 8 || TTools.countWords(str, ";/") == 9) {
            sendOnly(calculateChecksum(""));
            sendOnly("");
            str = receivePacket();
        }

        TStatusThermal s = new TStatusThermal();
        int idents = TTools.countWords(str, ";/"), expectedIdents = 26;
        if (idents != expectedIdents)
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString(
                            "TFiscalPrinterThermal102.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Powinno_26_pol,_")
                            + Messages.getInstance().getString("TFiscalPrinterThermal102.a_jest_")
                            + String.valueOf(idents) + ".");

        // sprzedanie w PTU

        for (int i = 9; i < 16; i++)
            s.ptu[i - 9] = TNumbersFactory.createNumber(TTools.selectWord(str, i, ";/"));

        for (int i = 17; i < 24; i++)
            s.brutto[i - 17] = TNumbersFactory.createNumber(TTools.selectWord(str, i, ";/"));

        return s;
    }


    protected int readErrorNo() throws EFiscalPrinterException {
        // Reads the full status just for its error field; the rest of status is refreshed as a
        // side effect.
        readStatus();
        return status.lastErrorNo;
    }


    protected int readParNum() throws EFiscalPrinterException {
        // Same full status read, returning the printer receipt counter.
        readStatus();
        return status.parNum;
    }


    protected String receivePacket() throws EFiscalPrinterException {
        // Skips bytes until ESC (27), collects characters until the next ESC, then requires a
        // backslash (0x5C). A timeout at any stage is IO_ERROR; a different final byte is an
        // invalid-reply error.
        String answ = "";
        openConnection();
        byte buffer;
        try {
            do {
                buffer = port.get();
            } while (port.bytesReceived() == 1 && buffer != 27);
            if (port.bytesReceived() == 0) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }
            do {
                buffer = port.get();
                if (port.bytesReceived() == 1 && buffer != 27)
                    answ += (char) buffer;
            } while (port.bytesReceived() == 1 && buffer != 27);
            if (port.bytesReceived() == 0) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }
            buffer = port.get();
            if (port.bytesReceived() == 0) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }

            byte backslash = 0x5c;
            if (buffer != backslash) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Nieprawidlowa_odpowiedz_drukarki"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }
        } catch (ESerialPortException ex) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_odczytu_pakietu"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
        debugIt("", answ, 0);
        return answ;
    }


    /**
     * Dodatkowy komunikat do błędu drukarki
     */
    protected interface ISuplementaryMessage {

        /**
         * True when getMessage should replace the standard error text for that number.
         */
        boolean consumed();

        String getMessage();
    }


    /**
     * Zwraca oznaczenie stawki podanej jako vatRate.
     *
     *
     * @return litera 'A', litera 'B', litera 'C'
     * @throws EFiscalPrinterException
     */
    @Override
    protected char vatLetter(IFPVatRate vatRate) throws EFiscalPrinterException {

        // Letters A to F and Z pass through unchanged; a tax-free rate maps to Z; otherwise the
        // rate value is looked up in status.ptu and the slot index gives the letter, slot 2 giving
        // 'C'. This needs an earlier readStatus to have filled ptu.
        final char letter = vatRate.getLetter();
        if ((letter >= 'A' && letter <= 'F') || letter == 'Z') {
            return letter;
        }
        if (vatRate.isTaxFree()) {
            return 'Z';
        } else {
            for (char i = 0; i < 7; i++) {
                if (vatRate.getValue().compareTo(status.ptu[i]) == 0) {
                    return (char) ('A' + i);
                }
            }
        }
        throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Stawka_VAT_tego_towaru_nie_jest_zdefiniowana_na_drukarce."));
    }


    /**
     * konwersja napisu z UTF8 do kodowania Mazovia przekazywanego do drukarki
     *
     * @see TTools.PlCharSet
     */
    @Override
    protected String convertPl(String s) {
        return TTools.convertPl(s, TTools.PlCharSet.UTF8, TTools.PlCharSet.MAZOVIA);
    }


    @Override
    protected EFiscalPrinterException.IFPErrorDescription getErrorDescription(EFiscalPrinterException.FPErrorType errorType, int errNo) {

        // The array index is the printer error number; numbers past the end fall back to the
        // unknown-error text unless a supplementary message takes them.
        final String[] errorDesc = new String[]{
            /*00*/Messages.getInstance().getString("TFiscalPrinterThermal102.(brak_szczegolow)"),
            /*01*/Messages.getInstance().getString("TFiscalPrinterThermal102.Nie_zainicjowany_zegar_RTC"),
            /*02*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_CRC"),
            /*03*/Messages.getInstance().getString("TFiscalPrinterThermal102.Zla_ilosc_parametrow"),
            /*04*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_danych"),
            /*05*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_zegara_RTC_(nie_mozna_po_raporcie_dobowym_zmienic_czasu_wiecej,_niz_raz)"),
            /*06*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_odczytu_totalizerow"),
            /*07*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_FSK_(nie_mozna_zmienic_czasu_na_wczesniejszy_niz_ostatni_raport_fiskalny)"),
            /*08*/Messages.getInstance().getString("TFiscalPrinterThermal102.Niezerowe_totalizery"),
            /*09*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_operacji_I/O"),
            /*10*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_zmiany_czasu"),
            /*11*/Messages.getInstance().getString("TFiscalPrinterThermal102.Niepoprawna_wartosc_podatku"),
            /*12*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_naglowka_I_"),
            /*13*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_fiskalizacji"),
            /*14*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_naglowka_II"),
            /*15*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_linii_naglowka"),
            /*16*/Messages.getInstance().getString("TFiscalPrinterThermal102.Bledna_nazwa"),
            /*17*/Messages.getInstance().getString("TFiscalPrinterThermal102.Bledna_ilosc"),
            /*18*/Messages.getInstance().getString("TFiscalPrinterThermal102.Ten_towar_nie_moze_byc_sprzedany_w_tej_stawce_VAT._Zmien_nazwe,_stawke_VAT,_lub_usun_towar_z_paragonu"),
            /*19*/Messages.getInstance().getString("TFiscalPrinterThermal102.Bledna_cena"),
            /*20*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_wartosci_brutto"),
            /*21*/Messages.getInstance().getString("TFiscalPrinterThermal102.Wylaczony_tryb_transakcji"),
            /*22*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_storno"),
            /*23*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_ilosci_linii"),
            /*24*/Messages.getInstance().getString("TFiscalPrinterThermal102.Pelny_bufor"),
            /*25*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_terminala/kasjera"),
            /*26*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_wplaty"),
            /*27*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_total"),
            /*28*/Messages.getInstance().getString("TFiscalPrinterThermal102.Przepelnienie_total"),
            /*29*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_transakcji"),
            /*30*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_wplaty"),
            /*31*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_gotowki"),
            /*32*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_odejmowania"),
            /*33*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_napisu_zmiana"),
            /*34*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_kwoty_i_napisu"),
            /*35*/Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_stan_totalizerow"),
            /*36*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_daty_zapisu_(istnieje_juz_raport_fiskalny_w_tym_dniu,_a_totalizery_sa_zerowe)"),
            /*37*/Messages.getInstance().getString("TFiscalPrinterThermal102.Przerwana_operacja"),
            /*38*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_nazwy"),
            /*39*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_oznaczenia_PTU"),
            /*40*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pamieci_RAM"),
            /*41*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_nr_kasy"),
            /*42*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_nr_kasjera"),
            /*43*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_nr_paragonu"),
            /*44*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_kontrahent"),
            /*45*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_terminal"),
            /*46*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_nazwa_karty"),
            /*47*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_numer_karty"),
            /*48*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_miesiac"),
            /*49*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_rok"),
            /*50*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_kod_autoryz"),
            /*51*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_kwota"),};
 
        String plainMessage = Messages.getInstance().getString("TFiscalPrinterThermal102.nieznany_blad_przeslany_przez_drukarke");
        // A supplementary message that reports consumed wins over the table; the default one never
        // does.
        if (getSuplementaryMessage(errNo).consumed()) {
            plainMessage = getSuplementaryMessage(errNo).getMessage();
        } else if (errNo < errorDesc.length) {
            plainMessage =  errorDesc[errNo];
        }
        debugIt("DF:", "### errno: "+ String.format("%03d ",errNo) +"(" + plainMessage + ")", 0);
        return new TFPErrorDescription(errorType, errNo, plainMessage);
    }

    
    /**
     * <p>Zwraca dodatkowy komunikat do błędu, oparty na jego numerze.
     * Domyślnie brak dodatkowego komunikatu.</p>
     * 
     * @param number numer błedu
     * @return obiekt
     */
    protected ISuplementaryMessage getSuplementaryMessage(final int number) {

        // Default with no supplementary text; an overriding class can return texts per error
        // number here.
        return new ISuplementaryMessage() {
            @Override
            public boolean consumed() {
                return false;
            }

            @Override
            public String getMessage() {
                return "";
            }
        };

    }


    @Override
    protected void debugIt(String prefix, String msg, int id) {
        // ESC and CR are masked as readable tags before the base logger sees the message.
        final String m = new String(msg);
        super.debugIt(prefix, m.replaceAll("\u001b", "<ESC>").replaceAll("\r", "<CR>"), id);
    }


    @Override
    protected void finalize() {
        // Closes the port when the object is finalized.
        closeConnection();
    }


    /**
     * Wystawia jeden lub kilka rabatów.
     *
     * @param item nie używane
     * @param addAsLastItem nie używane
     * @param printDiscountLabel nie używane
     * @param discounts poszczególne rabaty a w zasadzie zniżki albo podwyżki bo
     * sam rozpoznaje ujemne jako podwyżki
     * @throws EFiscalPrinterException
     */
    @Override
    public void printAddItemDiscount(IFPTransactionId item, IFPItemDiscount[] discounts, boolean addAsLastItem, boolean printDiscountLabel) throws EFiscalPrinterException {

        // Reads receipt totalizers per rate, then sends discounts per rate, either one by one in
        // SEPARATE mode or summed per rate. Each send needs totalizer minus discount to stay
        // positive, and the local totalizer is lowered so later discounts in the same call see the
        // reduced value.
        final TStatusThermal statusThermal = readStatusReceiptTotalizers();
        final HashMap<Integer, TFPItemDiscount> discountsSet = new HashMap<>();

        for (IFPItemDiscount discount : discounts) {
            
            // Zero discounts are skipped and change no totals.
            if (discount.getValue().isZero()) {
                continue;
            }
            // The 0-based rate slot, sent as the first command parameter.
            final int letter = statusThermal.getVatIndex(discount.getVatRate());
            
            if (cfgPrintLineDiscountMode.equals("SEPARATE")) {
                final INumber itemValueAndDiscount = statusThermal.getTotalizer(discount.getVatRate());

                // For example totalizer 50.00 with discount 20.00 leaves 30.00 and passes, while a
                // 50.00 discount leaves 0 and throws. The command itself carries the totalizer
                // before the discount.
                if (itemValueAndDiscount.subtract(discount.getValue()).isPositive() == false) {
                    throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Wartosc_totalizera_drukarki_w_stawce_VAT_po_odjeciu_rabatu_musi_byc_dodatnia"));
                }
                statusThermal.setTotalizer(discount.getVatRate(), itemValueAndDiscount.subtract(discount.getValue()));
                // Code 4 for a negative value and 3 otherwise; the amount goes out unsigned.
                final int rabatObnizka = (discount.getValue().isNegative() ? 4 : 3);
                sendAndCheckWithoutSleep(calculateChecksum(String.format("\u001BP%d;%d;16$L%s/%s/%s\r",
                        letter,
                        rabatObnizka,
                        itemValueAndDiscount.toStringFormatted("0.00"),
                        discount.getValue().abs().toStringFormatted("0.00"),
                        convertPl(TTools.strMax(TTools.strJoinWords(discount.getDescription(), discount.getName()), 20)
                ))));

            } else { // rabaty zgrupowane wg stawki VAT

                // gromadzi sumę rabatów wg stawki
                if (discountsSet.get(letter) != null) {
                    // Discounts sharing a rate slot are summed, for example 2.00 and 3.00 at the
                    // same rate become one 5.00 line.
                    final INumber discountsValue = discountsSet.get(letter).getValue().add(discount.getValue());
                    discountsSet.put(letter,
                            new TFPItemDiscount("", "", discountsValue, discount.getVatRate()));
                } else {
                    discountsSet.put(letter,
                            new TFPItemDiscount("", "", discount.getValue(), discount.getVatRate()));
                }

            }

            // total falls and totalDiscount rises by each discount, negative ones included.
            this.total = this.total.subtract(discount.getValue()); // uwzględnia rabaty
            this.totalDiscount = this.totalDiscount.add(discount.getValue()); // suma rabatów udzielonych
        }

        if (!cfgPrintLineDiscountMode.equals("SEPARATE")) {

            for (Integer letter : discountsSet.keySet()) {
                final INumber itemValueAndDiscount = statusThermal.getTotalizer(discountsSet.get(letter).getVatRate());

                if (itemValueAndDiscount.subtract(discountsSet.get(letter).getValue()).isPositive() == false) {
                    throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Wartosc_totalizera_drukarki_w_stawce_VAT_po_odjeciu_rabatu_musi_byc_dodatnia"));
                }
                statusThermal.setTotalizer(discountsSet.get(letter).getVatRate(), itemValueAndDiscount.subtract(discountsSet.get(letter).getValue()));
                final int rabatObnizka = (discountsSet.get(letter).getValue().isNegative() ? 4 : 3);
                String addComment = " ";
                // With more than one rate the comment names the rate percentage; with one rate it
                // is a single space.
                if (discountsSet.size() > 1) {
                    addComment = "w stawce " + discountsSet.get(letter).getVatRate().getValue().toStringFormatted("0") + "%";
                }
                sendAndCheckWithoutSleep(calculateChecksum(String.format("\u001BP%d;%d;16$L%s/%s/%s\r",
                        letter,
                        rabatObnizka,
                        itemValueAndDiscount.toStringFormatted("0.00"),
                        discountsSet.get(letter).getValue().abs().toStringFormatted("0.00"),
                        convertPl(addComment)
                )));
            }
        }
    }


    protected void checkAirTicketInfo(IFPAirlineTicketInfo airlineTicketInfo) throws EFiscalPrinterException {

        // Null checks only; emptiness is tested in sendBeginReceiptTF. The second leg is checked
        // only when it exists.
        if (airlineTicketInfo.getFlightLegs() == null) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_listy_elementow_podrozy_(getFlightLegs)."));
        }
        if (airlineTicketInfo.getFlightLegs().length == 0) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Lista_elementow_podrozy_(getFlightLegs)_musi_zawierac_co_najmniej_jeden_element"));
        }
        if (airlineTicketInfo.getDestinationAirportCode() == null) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nazwa_portu_docelowego"));
        }
        // pierwszy lot
        if (airlineTicketInfo.getFlightLegs()[0].getBoardingPassNo() == null) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_karty_pokladowej"));
        }
        if (airlineTicketInfo.getFlightLegs()[0].getFlightNo() == null) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_lotu"));
        }
        if (airlineTicketInfo.getFlightLegs()[0].getTicketNo() == null) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_biletu"));
        }
        // drugi (jeżeli istnieje) lot
        if (airlineTicketInfo.getFlightLegs().length > 1) {
            if (airlineTicketInfo.getFlightLegs()[1].getStartingAirportCode() == null) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nazwa_portu_tranzytowego"));
            }
            if (airlineTicketInfo.getFlightLegs()[1].getBoardingPassNo() == null) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_karty_pokladowej_(lot_z_przesiadka)"));
            }
            if (airlineTicketInfo.getFlightLegs()[1].getFlightNo() == null) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_lotu_(lot_z_przesiadka)"));
            }
            if (airlineTicketInfo.getFlightLegs()[1].getTicketNo() == null) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_biletu_(lot_z_przesiadka)"));
            }
        }

    }


    /**
     * Drukarka nie pozwala na wydruk ujemnych wartości. Wartość ujemna jest
     * zgłaszana użytkownikowi i zastępowana zerem.
     *
     * @param value do sprawdzenia
     * @param itemName do komunikatu
     */
    private INumber checkValue(INumber value, String itemName) {

        // A value that is neither positive nor zero is negative: the user is warned and 0 is
        // returned; zero and positive values pass unchanged.
        if (value.isPositive() == false && value.isZero() == false) {
            errorMessageListener.showErrorMessage("Wartość \"" + itemName + "\" jest ujemna (" + value.toStringFormatted("0.00") + "). Drukarka nie pozwala na wydruk ujemnych wartości. Wartość zostanie wyzerowana na wydruku.");
            return TNumbersFactory.ZERO;
        } else {
            return value;
        }
    }


    @Override
    public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData drd, ICardPaymentPrinter.REPORT_MODE gmep) throws ECardPaymentPrinterException {
       
        try {
            // Document 3 with 26-character lines; summary rows put a 13-character label, the count
            // padded to 3, a space and the amount padded to 8, so 13 + 3 + 1 + 8 = 25 columns when
            // the values fit.
            final int pMode = 3;
            final int vMode = 0;
            printExStart(pMode, vMode);
      

            printExLine(pMode, vMode, new String[]{"",convertPl("     ZAMKNIĘCIE DNIA      ")});
            printExLine(pMode, vMode, new String[]{"","    "+drd.getDate().toStringFormatted("dd.MM.yyyy HH:mm")});
            printExLine(pMode, vMode, new String[]{"",""});
            printExLine(pMode, vMode, new String[]{"","od rach.: "+drd.getReceiptBegin()});
            printExLine(pMode, vMode, new String[]{"","do rach.: "+drd.getReceiptEnd()});
            printExLine(pMode, vMode, new String[]{"","TID: "+drd.getTID()});
            printExLine(pMode, vMode, new String[]{"","MID: "+drd.getMID()});
            printExLine(pMode, vMode, new String[]{"",""});
            // 26 znaków w wierszu
            printExLine(pMode, vMode, new String[]{"",convertPl("            ilość   kwota")});
            
            printExLine(pMode, vMode, new String[]{"",convertPl("Sprzedaż     ")
                    +TTools.strPadRight(Integer.toString(drd.getSaleNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getSaleAmount().toStringFormatted("0.00"), 8,' ')});                
            
            printExLine(pMode, vMode, new String[]{"",convertPl("Sprzedaż anul")
                    +TTools.strPadRight(Integer.toString(drd.getSaleCancelNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getSaleCancelAmount().toStringFormatted("0.00"), 8,' ')});                
            
            printExLine(pMode, vMode, new String[]{"","Zwrot        "                                            
                    +TTools.strPadRight(Integer.toString(drd.getRefundNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getRefundAmount().toStringFormatted("0.00"), 8,' ')});     
            
            printExLine(pMode, vMode, new String[]{"","Zwrot anul.  "                                            
                    +TTools.strPadRight(Integer.toString(drd.getRefundCancelNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getRefundCancelAmount().toStringFormatted("0.00"), 8,' ')});   
            

            printExLine(pMode, vMode, new String[]{"","--------------------------"});
            
            
            printExLine(pMode, vMode, new String[]{"","Razem        "                                            
                    +TTools.strPadRight(Integer.toString(drd.getTotalNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getTotalAmount().toStringFormatted("0.00"), 8,' ')});   

            printExLine(pMode, vMode, new String[]{"",""});            

            printExLine(pMode, vMode, new String[]{"",convertPl("Wypłata got. ")                                            
                    +TTools.strPadRight(Integer.toString(drd.getCashBackNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getCashBackAmount().toStringFormatted("0.00"), 8,' ')});                
            printExLine(pMode, vMode, new String[]{"",""});
            // Wydruk transakcji tylko jeżeli wymagają tego opcje lub 
            // rodzaj wydruku inny niż "uproszczony"
            if(cfgPrintTransactionsOnSPReport || gmep != ICardPaymentPrinter.REPORT_MODE.SIMPLIFIED){
                

                printExLine(pMode, vMode, new String[]{"","--------TRANSAKCJE--------"});

                for(TCardPaymentDailyReportData.TDailyReportTransaction tdrt: drd.getTransactions()){

                    // Unlisted transaction types print "UN".
                    String tMode = "UN";
                    switch(tdrt.getType()){
                        case SALE:
                            tMode = "S";
                            break;
                        case SALE_CANCEL:
                            tMode = "SC";
                            break;
                        case REFUND:
                            tMode = "R";
                            break;
                        case REFUND_CANCEL:
                            tMode = "RC";
                            break;
                    }
                    
                    if(gmep == ICardPaymentPrinter.REPORT_MODE.EXTENDED || (gmep == ICardPaymentPrinter.REPORT_MODE.UNKNOWN && cfgPrintTransactionsOnSPReport)){
                        // typ, numer transakcji, godzina i data
                        printExLine(pMode, vMode, new String[]{"",TTools.strMax(String.format("%-2s %7s  %14s"
                                , tMode
                                , tdrt.getTransactionNumber()
                                , tdrt.getDate().toStringFormatted("HH:mm dd.MM.yy"))
                                ,26)});
                        // numer karty, kwota
                        printExLine(pMode, vMode, new String[]{"",TTools.strMax(String.format("%16s %9s"
                                ,TTools.strMax(tdrt.getCardNumber(),16)
                                ,tdrt.getAmount().toStringFormatted("0.00"))
                                ,26)});
                        // nazwa karty, cashback
                        printExLine(pMode, vMode, new String[]{"",TTools.strMax(String.format("%-15s  %9s"
                                ,tdrt.getCardName()
                                ,tdrt.getCashback().toStringFormatted("0.00"))
                                ,26)});
                        // The authorization line prints only when at least one of its three fields
                        // is non-empty.
                        if(tdrt.getAuthorizationCode().length()>0||tdrt.getAuthorizationMethod().length()>0||tdrt.getCardReadMethod().length()>0){
                            // kod autoryzacji, metoda autoryzacji, metoda odczytu karty
                            printExLine(pMode, vMode, new String[]{"",TTools.strMax(String.format("%-16s %-4s %4s"
                                    ,TTools.strMax(tdrt.getAuthorizationCode(),16)
                                    ,TTools.strMax(tdrt.getAuthorizationMethod(),4)
                                    ,TTools.strMax(tdrt.getCardReadMethod(),4))
                                    ,26)});
                        }
                        printExLine(pMode, vMode, new String[]{"",""});
                    } else if(gmep == ICardPaymentPrinter.REPORT_MODE.NORMAL){
                        printExLine(pMode, vMode, new String[]{"",TTools.strMax(String.format("%-2s%8s%8s%8s", tMode, tdrt.getTransactionNumber(), tdrt.getCashback().toStringFormatted("0.00"), tdrt.getAmount().toStringFormatted("0.00")),26)});
                    }
                    
                }
                printExLine(pMode, vMode, new String[]{"","--------------------------"});
            }
            printExStop(pMode);
        } catch (EFiscalPrinterException ex) {
            throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"),ex);
        }
    }



  /**
   * Printer status snapshot. Seven rate slots map to letters A to G; 101 marks an undefined slot
   * and 100 the exempt rate, and brutto[i] is the gross for ptu[i].
   */
  protected class TStatusThermal
  {

    int lastErrorNo = 0;

    int fiscalMode = 0;

    int workMode = 0;

    int transactionFlag = 0;

    int ramResetCounter = 0;

    int lastRecordingPy = 0;

    int lastRecordingPm = 0;

    int lastRecordingPd = 0;

    /**
     * Every slot starts undefined (101) until readStatus or readStatusReceiptTotalizers fills it.
     */
    INumber ptu[] = new INumber[] {
       TNumbersFactory.createNumber( 101 ), TNumbersFactory.createNumber( 101 ), TNumbersFactory.createNumber( 101 ),
       TNumbersFactory.createNumber( 101 ), TNumbersFactory.createNumber( 101 ), TNumbersFactory.createNumber( 101 ),
       TNumbersFactory.createNumber( 101 ) };

    int parNum = 0;

    int fvNum = 0;

    INumber brutto[] = new INumber[] {
       TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ),
       TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ),
       TNumbersFactory.createNumber( 0 ) };

    INumber bruttoFV[] = new INumber[] {
       TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ),
       TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ),
       TNumbersFactory.createNumber( 0 ) };

    INumber totalCash = TNumbersFactory.createNumber( 0 );

    String serialNo = "";

    int printNum = 0;


    void clear()
    {
      lastErrorNo = 0;
      fiscalMode = 0;
      workMode = 0;
      transactionFlag = 0;
      ramResetCounter = 0;
      lastRecordingPy = 0;
      lastRecordingPm = 0;
      lastRecordingPd = 0;
      for( int i = 0; i < 7; i++ ) {
        ptu[i] = TNumbersFactory.createNumber( 101 );
        brutto[i] = TNumbersFactory.createNumber( 0 );
        bruttoFV[i] = TNumbersFactory.createNumber( 0 );
      }
      parNum = 0;
      fvNum = 0;
      totalCash = TNumbersFactory.createNumber( 0 );
      serialNo = "";
      printNum = 0;
    }


    INumber getTotalizer( IFiscalPrinter.IFPVatRate aVatRate )
       throws EFiscalPrinterException
    {
      // Tax-free rates match the slot holding 100 and others the slot equal to the rate value; the
      // first match wins and no match throws.
      if( aVatRate.isTaxFree() ) {
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( TNumbersFactory.HUNDRED ) == 0 ) return brutto[i];
        }
      }
      else {
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( aVatRate.getValue() ) == 0 ) return brutto[i];
        }
      }
      throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Na_drukarce_nie_ma_zdefiniowanej_odpowieniej_stawki_VAT" ) );
    }


    void setTotalizer( IFiscalPrinter.IFPVatRate aVatRate, INumber aValue )
       throws EFiscalPrinterException
    {
      // Same lookup as getTotalizer, storing the value instead of returning it.
      if( aVatRate.isTaxFree() ) {
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( TNumbersFactory.HUNDRED ) == 0 ) {
            brutto[i] = aValue;
            return;
          }
        }
      }
      else{
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( aVatRate.getValue() ) == 0 ) {
            brutto[i] = aValue;
            return;
          }
        }
      }
      throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Na_drukarce_nie_ma_zdefiniowanej_odpowieniej_stawki_VAT" ) );
    }


    int getVatIndex( IFiscalPrinter.IFPVatRate aVatRate )
       throws EFiscalPrinterException
    {
      // Same lookup again, returning the slot index that printAddItemDiscount sends as the rate
      // parameter.
      if( aVatRate.isTaxFree() ) {
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( TNumbersFactory.HUNDRED ) == 0 ) return i;
        }
      }
      else {
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( aVatRate.getValue() ) == 0 ) return i;
        }
      }
      throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Na_drukarce_nie_ma_zdefiniowanej_odpowieniej_stawki_VAT" ) );
    }
  }



  @Override
  public boolean isDepositReturnedInFirstLineAllowed()
  {
    return true;
  }



  @Override
  public boolean isDepositAsOnlyItemAllowed()
  {
    return true;
  }



  @Override
  public boolean isDepositInFirstLineAllowed()
  {
    return true;
  }



  @Override
  public boolean isDiscountLinesCountLimited()
  {
    return false;
  }



  @Override
  public boolean isPackageFractionalQuantityAllowed()
  {
    // Returning true turns off the whole-number check on package counts in printRecPackage and
    // stornoRecPackage.
    return true;
  }



  @Override
  public int getMaxLinesCount()
  {
    // Fixed limit of 250 lines reported to callers.
    return 250;
  }



  @Override
  public boolean isCashCalculated()
  {
    return true;
  }



  @Override
  public boolean isAdditionalDiscountAllowed()
  {
    // Returning true makes initialize read receipt totalizers on every run.
    return true;
  }



  @Override
  public boolean isCouponPrinterAvailable()
  {
    return true;
  }



  @Override
  public boolean checkRecItem( String aDocLineNo, IFiscalPrinter.IFPVatRate aVATRate )
     throws EFiscalPrinterException
  {
    // Every item line is accepted without asking the printer.
    return true;
  }



  @Override
  public void printSubTotal()
     throws EFiscalPrinterException
  {
  }



  @Override
  public void displayMessage( String aText, boolean alwaysDisplay )
     throws EFiscalPrinterException
  {
  }



  @Override
  public void printTransportOrder( IPropertyCustomerDef aCustomerProperties, String aKitchenOrderNum )
     throws ETransportOrderException
  {
    // Document 3 with 26-character lines: title, current time, then customer name, phone and
    // address when present, and the kitchen order number padded to 6.
    try {
      printExStart( 3, 0 );
      printExLine( 3, 0, new String[]{ "", convertPl( "   ZLECENIE TRANSPORTU    " ) } );
      printExLine( 3, 0, new String[]{ "", "    " + TDateTimeFactory.createDateTime().toStringFormatted( "dd.MM.yyyy HH:mm" ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      if( aCustomerProperties.getCustomerName() != null ) {
        printExLine( 3, 0, new String[]{ "", "Nazwa klienta:" } );
        printExLine( 3, 0, new String[]{ "", TTools.strMax( convertPl( aCustomerProperties.getCustomerName() ), 26 ) } );
      }
      ICustomer aCustomer = aCustomerProperties.getCustomer();
      if( aCustomer != null ) {
        if( aCustomer.getPhoneNumber() != null ) {
          printExLine( 3, 0, new String[]{ "", "Numer telefonu:" } );
          printExLine( 3, 0, new String[]{ "", aCustomer.getPhoneNumber() } );
        }
        // Street and city are joined with a space and then word-wrapped to 26. When both are
        // null, the "Adres:" caption still prints and the wrap input is an empty string.
        String aAddress = "";
        if( aCustomer.getUlicaDomLokal() != null ) aAddress = aAddress + aCustomer.getUlicaDomLokal();
        if( aCustomer.getMiastoPoczta() != null ) aAddress = aAddress + ( aAddress.length() > 0 ? " " : "" ) + aCustomer.getMiastoPoczta();
        printExLine( 3, 0, new String[]{ "", "Adres:" } );
        String aAddressLines[] = TTools.wrapWordsToStrings( aAddress, 26 );
        int length = aAddressLines.length;
        for( int i = 0 ; i < length; i++ ) {
          printExLine( 3, 0, new String[]{ "", convertPl( aAddressLines[i] ) } );
        }
      }
      if( aKitchenOrderNum != null  &&  aKitchenOrderNum.length() > 0 ) {
        printExLine( 3, 0, new String[]{ "", "" } );
        printExLine( 3, 0, new String[]{ "", convertPl( String.format( "Zamówienie kuchenne:%-6s", aKitchenOrderNum ) ) } );
      }
      printExStop( 3 );
    }
    catch( EFiscalPrinterException ex ) {
      throw new ETransportOrderException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia" ), ex );
    }
  }



  @Override
  public void printPreliminaryBill( IFPPreliminaryBill aPreliminaryBill )
     throws EFiscalPrinterException
  {
    // Prints a non-fiscal preview: each item gives its name padded to 26 and a line of amount x
    // price and value, with the value rounded to 2 and summed; then one line per VAT record, the
    // tax sum and the grand sum. For example 3 x 1.99 prints value 5.97. Printer errors are not
    // rewrapped here.
    printExStart( 3, 0 );
    printExLine( 3, 0, new String[]{ "", convertPl( "         PARAGON          " ) } );
    INumber wartZ = TNumbersFactory.ZERO; // wartość Z
    Iterator<IFPReceiptItem> iterator = aPreliminaryBill.getRecItems().iterator();
    while( iterator.hasNext() ) {
      IFPReceiptItem fIIE = iterator.next();
      printExLine( 3, 0, new String[]{ "", TTools.strMinMax( convertPl( fIIE.getName() ), 26, 26, ' ' ) } );
      INumber wartA = fIIE.getPrice().multiply( fIIE.getAmount() ).round( 2 ); // wartość A
      printExLine( 3, 0, new String[]{ "", String.format( "  %5s x %7s  %7s",
         new Object[]{
            fIIE.getAmount().toStringFormatted( "0.00" ),
            fIIE.getPrice().toStringFormatted( "0.00" ),
            wartA.toStringFormatted( "0.00" ) } ) } );
      wartZ = wartZ.add( wartA );
    }
    INumber sPTU = TNumbersFactory.ZERO;
    printExLine( 3, 0, new String[]{ "", "__________________________" } );
    IFPVatRecord vrr;
    Iterator<IFPVatRecord> iterator1 = aPreliminaryBill.getRecVatTable().iterator();
    while( iterator1.hasNext() ) {
      vrr = iterator1.next();
      printExLine( 3, 0, new String[]{ "", String.format( "SP. OP. %2s%% %7s %6s",
         new Object[]{
            vrr.getRate().getValue().toStringFormatted( "0" ),
            vrr.getBrutto().toStringFormatted( "0.00" ),
            vrr.getValue().toStringFormatted( "0.00" ) } ) } );
      sPTU = sPTU.add( vrr.getValue() );
    }
    printExLine( 3, 0, new String[]{ "", String.format( "        Suma PTU: %8s", new Object[]{ sPTU.toStringFormatted( "0.00" ) } ) } );
    printExLine( 3, 0, new String[]{ "", "__________________________" } );
    // The grand sum is the sum of rounded item values, not of the VAT records' gross.
    printExLine( 3, 0, new String[]{ "", String.format( "        Suma PLN: %8s", new Object[]{ wartZ.toStringFormatted( "0.00" ) } ) } );
    printExStop( 3 );
  }



  @Override
  public void printKitchenDoc( IDocDisplay aDocDisplay )
    throws EKitchenDocException
  {
    try {
      // Item rows are an order column plus an 18-character name and an 8-character quantity column
      // starting with '|'. A kitchen printer id of -1 prints "Kuchnia" and the all-orders caption.
      printExStart( 3, 0 );
      printExLine( 3, 0, new String[]{ "", "" } );
      printExLine( 3, 0, new String[]{ "", convertPl( "   ZAMÓWIENIE KUCHENNE    " ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      boolean isKitchenPrinter = (aDocDisplay.getPosPrinterId() == -1);
      printExLine( 3, 0, new String[]{ "", "Kasa: " + (isKitchenPrinter ? "Kuchnia" : "" + aDocDisplay.getPosPrinterId()) } );
      printExLine( 3, 0, new String[]{ "", "Dok.: " + aDocDisplay.getDocName() } );
      printExLine( 3, 0, new String[]{ "", "Czas: " + aDocDisplay.getTime().toStringFormatted( "HH:mm:ss" ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      printExLine( 3, 0, isKitchenPrinter ? new String[]{ "", convertPl( "Wszystkie zamówienia" ) } : new String[]{ "", convertPl( "Zlecenie nr " ) + aDocDisplay.getOrderNo() } );
      printExLine( 3, 0, aDocDisplay.getGastroTableNo() != null  &&  aDocDisplay.getGastroTableNo().length() > 0 ? new String[]{ "", "Stolik nr " + aDocDisplay.getGastroTableNo() } : new String[]{ "", "" } );
      printExLine( 3, 0, aDocDisplay.getUserName() != null  &&  aDocDisplay.getUserName().length() > 0 ? new String[]{ "", convertPl( aDocDisplay.getUserName() ) } : new String[]{ "", "" } );
      boolean canceled = false;
      if( aDocDisplay.isDeleted() ) {
        printExLine( 3, 0, new String[]{ "", "Anulowano" } );
        canceled = true;
      }
      if( aDocDisplay.isChanged()  &&  !aDocDisplay.isDeleted() ) {
        printExLine( 3, 0, new String[]{ "", convertPl( "Nastąpiły zmiany" ) } );
      }
      if( aDocDisplay.isError() ) printExLine( 3, 0, new String[]{ "", convertPl( "Przerwa w łączności" ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      printExLine( 3, 0, new String[]{ "---", TTools.strMinMax( "", 26, 26, '-' ) } );
      printExLine( 3, 0, new String[]{ "LP", convertPl( " PRODUKT          | ILOŚĆ " ) } );
      printExLine( 3, 0, new String[]{ "---", TTools.strMinMax( "", 26, 26, '-' ) } );
      aDocDisplay.sortItems();
      for( int i = 0; i < aDocDisplay.getItemCount(); i++ ) {
        boolean itemDone = false;
        // Items count as done when their UUID matches an entry of getItemsDone; an item with a
        // null UUID is never done.
        for( int j = 0; j < aDocDisplay.getItemsDone().length; j++ ) {
          if( aDocDisplay.getItem( i ).getUUID() != null  &&  aDocDisplay.getItem( i ).getUUID().equals( aDocDisplay.getItemsDone()[j].getUUID() ) ) itemDone = true;
        }
        String selectedGastroComments[] = aDocDisplay.getItem( i ).getSelectedGastroComments();
        String itemOrderNum = aDocDisplay.getItem( i ).getItemOrder() == 999 ? "" : Integer.toString( aDocDisplay.getItem( i ).getItemOrder() );
        String itemName = convertPl( aDocDisplay.getItem( i ).getName() );
        // Changed items not yet done get "# "; set and formula items get a leading '-'.
        if( aDocDisplay.getItem( i ).isChanged()  &&  !itemDone ) itemName = "# " + itemName;
        if( aDocDisplay.getItem( i ).isGastroSetItem() )  itemName = "-" + itemName;
        else if( aDocDisplay.getItem( i ).isFormulaItem() )  itemName = "-" + itemName;
        String qtySign = "";
        String qtyString2 = "";
        if( aDocDisplay.getItem( i ).getQuantity() != null ) {
          // Quantity text is "anu." for a "Normal" storno or a cancelled document, "wyk." for done
          // items, blank for item id -6, otherwise the amount; in a changed document it also gets
          // '+' or '-' and the absolute value.
          if( aDocDisplay.getItem( i ).isItemStorno()  &&  "Normal".equals( aDocDisplay.getItem( i ).getStornoType() )  ||  canceled ) qtyString2 = "anu.";
          else if( itemDone ) qtyString2 = "wyk.";
          else if( aDocDisplay.getItem( i ).getItemId() == -6 ) {
            qtyString2 = "";
            qtySign = "";
          }
          else {
            INumber itemQty = aDocDisplay.getItem( i ).getQuantity();
            if( aDocDisplay.isChanged() ) {
              qtySign = itemQty.isPositive() ? "+" : "-";
              if( itemQty.isNegative() ) itemQty = itemQty.negate();
            }
            qtyString2 = itemQty.toStringFormatted( "0.00" );
          }
        }
        String itemNameStr = TTools.strMinMax( itemName.trim(), 18, 18, ' ' );
        String outputStr   = "";
        outputStr += "|";
        outputStr += qtySign;
        // outputStr is '|' plus the sign, so padding to 8 minus its length keeps the column at 8,
        // for example "|+" followed by "2.00" padded to 6.
        outputStr += TTools.strPadRight( qtyString2, 8 - outputStr.length(), ' ' );
        printExLine( 3, 0, new String[]{ itemOrderNum, convertPl( itemNameStr + outputStr ) } );
        // Komentarz do pozycji
        String comment = aDocDisplay.getItem( i ).getCommentsToItem();
        if( comment != null  &&  comment.length() > 0 ) {
          // Comments wrap to 14 so "  * " or four spaces plus the text fits the 18-character name
          // column, with the quantity column left blank.
          String tempComment[] = TTools.wrapWordsToStrings( comment, 14 );
          String leftStr = "  * ";
          for( int k = 0; k < tempComment.length; k++ ) {
            leftStr += convertPl( tempComment[k].replaceAll( "(\\r|\\n)", "" ) );
            leftStr = TTools.strMinMax( leftStr, 18, 18, ' ');
            outputStr  = leftStr + "|       ";
            printExLine( 3, 0, new String[]{ "", outputStr } );
            leftStr = "    ";
          }
        }
        // Selected gastro comments print only for items that are not formula items.
        if( !aDocDisplay.getItem( i ).isFormulaItem()  &&  selectedGastroComments != null ) {
          for( int k = 0; k < selectedGastroComments.length; k++ ) {
            String leftStr = TTools.strMinMax( "  * " + convertPl( selectedGastroComments[k].replaceAll( "(\\r|\\n)", "" ) ), 18, 18, ' ' );
            outputStr  = leftStr + "|       ";
            printExLine( 3, 0, new String[]{ "", outputStr } );
          }
        }
      }
      printExLine( 3, 0, new String[]{ "---", TTools.strMinMax( "", 26, 26, '-' ) } );
      if( aDocDisplay.getKitchenComment() != null  &&  aDocDisplay.getKitchenComment().length() > 0 ) {
        if( aDocDisplay.isKitchenCommentChanged() ) printExLine( 3, 0, new String[]{ "", "# Komentarz" } );
        else printExLine( 3, 0, new String[]{ "", "Komentarz" } );
        String commentLines[] = TTools.wrapWordsToStrings( convertPl( aDocDisplay.getKitchenComment() ), 26 );
        int length = commentLines.length;
        for( int i = 0 ; i < length; i++ ) {
          printExLine( 3, 0, new String[]{ "", commentLines[i] } );
        }
      }
      printExLine( 3, 0, new String[]{ "", "" } );
      printExStop( 3 );
    }
    catch( EFiscalPrinterException ex ) {
      throw new EKitchenDocException( "Błąd podczas wydruku zamówienia kuchennego", ex );
    }
  }



  @Override
  public void printOrderNumber( int aOrderNumber, String aCashierName, String aTableNumber )
      throws EOrderNumberException
  {
    try {
      // Prints the number in large ASCII rows centred to 26; with cfgOrderNumberLimit the ASCII
      // form is limited to 2 digits.
      printExStart( 3, 0 );
      printExLine( 3, 0, new String[]{ "", convertPl( "      NUMER ZLECENIA      " ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      printExLine( 3, 0, new String[]{ "", "Data:     " + TDateTimeFactory.createDateTime().toStringFormatted( "dd.MM.yyyy HH:mm" ) } );
      printExLine( 3, 0, new String[]{ "", "Kasjer: " + TTools.strPadRight( aCashierName, 18, ' ' ) } );
      if( aTableNumber != null  &&  aTableNumber.length() > 0 ) printExLine( 3, 0, new String[]{ "", "Numer stolika:" + TTools.strPadRight( aTableNumber, 12, ' ' ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      String bigNumberLines[] = TTools.parseNumberToASCII( aOrderNumber, cfgOrderNumberLimit ? 2 : -1 );
      for( int i = 0 ; i < bigNumberLines.length; i++ ) {
        printExLine( 3, 0, new String[]{ "", TTools.strCenter( bigNumberLines[i], 26, ' ' ) } );
      }
      printExLine( 3, 0, new String[]{ "", "" } );
      String numberWithLimit = Integer.toString( aOrderNumber );
      // With the limit on only the last two digits remain, so 1234 prints 34 and 7 stays 7.
      if( cfgOrderNumberLimit ) numberWithLimit = numberWithLimit.substring( numberWithLimit.length() > 2 ? numberWithLimit.length() - 2 : 0 );
      printExLine( 3, 0, new String[]{ "", "Numer:" + TTools.strPadRight( numberWithLimit, 20, ' ' ) } );
      printExStop( 3 );
    }
    catch( EFiscalPrinterException ex ) {
      throw new EOrderNumberException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia" ), ex );
    }
  }



  @Override
  public void printConfirmation(IConfirmationAddNewCardPrintData aConfirmationPrintData)
      throws EConfirmationException
  {
    try {
      // Header, content and footer are each wrapped to 26 and followed by a blank line only when
      // non-empty.
      printExStart( 3, 0 );
      printExLine( 3, 0, new String[]{ "", "" } );
      printExLine( 3, 0, new String[]{ "", TTools.strCenter(convertPl( "POTWIERDZENIE WYDANIA" ), 26, ' ' ) } );
      printExLine( 3, 0, new String[]{ "", TTools.strCenter(convertPl( "KARTY" ), 26, ' ' ) } );
      printExLine( 3, 0, new String[]{ "", TTools.strCenter(convertPl( "NR: " ) + aConfirmationPrintData.getCardNumber(), 26, ' ' ) } );
      printExLine( 3, 0, new String[]{ "", TDateTimeFactory.createDateTime().toStringFormatted( "dd.MM.yyyy HH:mm" ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      String header[] = TTools.wrapWordsToStrings(aConfirmationPrintData.getHeader(), 26);
      if( header.length > 0 ) {
        int length = header.length;
        for( int i = 0 ; i < length; i++ ) {
          printExLine( 3, 0, new String[]{ "", convertPl( header[i] ) } );
        }
        printExLine( 3, 0, new String[]{ "", "" } );
      }
      String content[] = TTools.wrapWordsToStrings(aConfirmationPrintData.getContent(), 26);
      if( content.length > 0 ) {
        int length = content.length;
        for( int i = 0 ; i < length; i++ ) {
          printExLine( 3, 0, new String[]{ "", convertPl( content[i] ) } );
        }
        printExLine( 3, 0, new String[]{ "", "" } );
      }
      String footer[] = TTools.wrapWordsToStrings(aConfirmationPrintData.getFooter(), 26);
      if( footer.length > 0 ) {
        int length = footer.length;
        for( int i = 0 ; i < length; i++ ) {
          printExLine( 3, 0, new String[]{ "", convertPl( footer[i] ) } );
        }
        printExLine( 3, 0, new String[]{ "", "" } );
      }
      printExStop( 3 );
    }
    catch( EFiscalPrinterException ex ) {
      throw new EConfirmationException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia" ), ex );
    }
  }

}
