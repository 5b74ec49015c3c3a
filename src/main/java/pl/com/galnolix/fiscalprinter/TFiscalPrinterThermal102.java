package pl.com.galnolix.fiscalprinter;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterThermal102 extends AFiscalPrinter implements IFiscalPrinter 
{
    /**
     * simulateMode marks a receipt the printer already issued, so ending it sends nothing.
     */
    protected class TTransactionId implements IFPTransactionId
    {
        final String systemNo;
        final int dfParNum;
        boolean simulateMode=false;
        INumber totalFV = TNumbersFactory.ZERO;

        TTransactionId(String aSystemNo, int aDfParNum) 
        {
            // A null system number throws here; the value is later compared with compareTo.
            systemNo = new String(aSystemNo);
            dfParNum = aDfParNum;
        }
    }
    protected String ecrNumber;
    protected String ecrNumberLogOn;
    protected IFPOperator operator;
    protected IFPOperator operatorLogOn;
    protected String shopNumber;
    protected TStatusThermal status=new TStatusThermal();
    protected long lastInitTime=0;
    protected int lineNo = 1;
    protected int packageNo = 1;
    protected INumber total = TNumbersFactory.createNumber(0);
    protected boolean operatorIsLogOn=false;
    protected INumber totalDiscount = TNumbersFactory.ZERO;

    public TFiscalPrinterThermal102( ISIngleSectionConfigParams printerDbConfig, ISIngleSectionConfigParams globalParams, IEventJournal mainEventJournal, ISerialPort serialPort ) throws EFiscalPrinterException
    {
        super( printerDbConfig, globalParams, mainEventJournal, serialPort );

        resetReceipt();
    }

    /**
     * Called from the constructor, at the start of each receipt and after a successful end.
     */
    protected void resetReceipt() 
    {
        lineNo = 1;
        packageNo = 1;

        packagesSold.clear();
        packagesReturned.clear();

        total = TNumbersFactory.ZERO;
        totalDiscount = TNumbersFactory.ZERO;
    }

    protected void openConnection() throws EFiscalPrinterException 
    {
        if(port.isActive())
            return;

        try 
        {
            // Names containing ':' are opened as given; any other name is opened at 9600 baud, 8
            // data bits, 1 stop bit, no parity.
            if(cfgPortName.contains(":"))
            {
                port.open(cfgPortName);
            }
            else
            {
                port.open(cfgPortName, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8, ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_NONE);
            }
            port.setRTS(true);
            port.setDTR(true);
            port.setTimeout(5000);

        } catch (ESerialPortException spE) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_otwarcia_portu_komunikacyjnego"), 
                    getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
        }

        // A transaction still open on the printer with no receipt tracked here is abandoned with
        // the same sequence sent after a failed end.
        if(isInTransaction() && openedReceiptId==null)
            sendOnly(calculateChecksum("\u001BP0$e"));

        long currentTime = System.currentTimeMillis();
        // Initialization runs on the first open and then at most once per 600000 ms. The time is
        // stored before initialize(), so a failing initialize is not retried on the next open.
        if(currentTime-600000>lastInitTime)
        {
            lastInitTime = currentTime;
            initialize();
        }
    }
    @Override
    public void closeConnection() 
    {
        if(port!=null&&port.isActive())
            port.close();
    }

    @Override
    public IFPTransactionId beginFiscalReceipt(IFPOperator aOperator, String ecrNumber, String systemID, boolean flagDayChange, IFPAirlineTicketInfo aAirlineTicketInfo, String aShopNumber) throws EFiscalPrinterException 
    {
        debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.#############_Rozpoczecie_transakcji_nr_sys._")+systemID+" #################", 1);
        // Abandons any transaction left open on the printer before the status is read.
        if(isInTransaction())
        {
            sendOnly(calculateChecksum("\u001BP0$e"));
        }

        operator = aOperator;
        this.ecrNumber = ecrNumber;
        this.shopNumber = aShopNumber;

        readStatus();
        debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_Numer_ostatniego_par._na_drukarce_")+status.parNum, 1);

        // A leftover id means an earlier receipt never reached a successful end. The system number
        // and the printer's last receipt number show whether it printed. With the same system
        // number and an unchanged receipt number it did not print, so it is printed again. With a
        // changed number it did print, so the id is reused in simulation mode and endFiscalReceipt
        // prints nothing.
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
            String barcode = createBarCode(systemID, ecrNumber, null, null);

            if (aAirlineTicketInfo==null)
                sendBeginReceipt(barcode);
            else 
                sendBeginReceiptTF(aAirlineTicketInfo);

            // dfParNum keeps the printer's receipt number as read before this receipt is opened;
            // that is the value compared after a failed end.
            openedReceiptId = new TTransactionId(systemID, status.parNum);
        }

        // Runs for a reused simulated id too, so counters and totals always start from zero.
        resetReceipt();

        return openedReceiptId;
    }

    protected void sendBeginReceipt(String barcode) throws EFiscalPrinterException 
    {
        if (this.cfgPrintBarcodeSystemNo)
            sendAndCheck(calculateChecksum("\u001BP0;1$h"+"##"+barcode+"#"+"\r"));
        else
            sendAndCheck(calculateChecksum("\u001BP0$h"));
    }

    protected void sendBeginReceiptTF(IFPAirlineTicketInfo aAirlineTicketInfo) throws EFiscalPrinterException 
    {
        String from2 = "";
        String boardingPassNo2 = "";
        String flightNo2 = "";
        String ticketNo2 = "";

        StringBuilder dataString = new StringBuilder();

        checkAirTicketInfo(aAirlineTicketInfo);

        // Checked first because the first leg is indexed below.
        if(aAirlineTicketInfo.getFlightLegs().length==0)
            throw new EFiscalPrinterException(
                Messages.getInstance().getString("TFiscalPrinterThermal102.Lista_elementow_podrozy_(getFlightLegs)_musi_zawierac_co_najmniej_jeden_element"));

        // Checked on the raw values before truncation: the destination and at least one of
        // boarding pass, flight or ticket number of the first leg are required.
        if(aAirlineTicketInfo.getDestinationAirportCode().isEmpty()
            || (aAirlineTicketInfo.getFlightLegs()[0].getBoardingPassNo().isEmpty()
                && aAirlineTicketInfo.getFlightLegs()[0].getFlightNo().isEmpty() 
                && aAirlineTicketInfo.getFlightLegs()[0].getTicketNo().isEmpty())
            )
            throw new EFiscalPrinterException(
                Messages.getInstance().getString("TFiscalPrinterThermal102.Obowiazkowe_pola_to_nazwa_portu_docelowego_oraz_jeden_z_trzech_nr_lotu,_nr_biletu,_nr_karty_pokladowej"));

        String destination=TTools.strMinMax(aAirlineTicketInfo.getDestinationAirportCode(),3,3,'.');
        // Bit 0 stands for the destination and is always set. Bit 1 stands for boarding pass 1 and
        // is removed below when that is empty. Bits 2 and 3 stand for flight and ticket number of
        // leg 1. Bits 4 to 7 stand for start airport, boarding pass, flight and ticket number of
        // leg 2. Fields are appended in the same bit order, each ended by CR. Example: destination
        // and flight number 1 only give 0b011 - 0b010 + 0b100 = 5.
        int tfStatus = 0b011;


        String boardingPassNo1 = TTools.strMax(aAirlineTicketInfo.getFlightLegs()[0].getBoardingPassNo(), 20);
        String flightNo1 = TTools.strMax(aAirlineTicketInfo.getFlightLegs()[0].getFlightNo(), 32);
        String ticketNo1 =  TTools.strMax(aAirlineTicketInfo.getFlightLegs()[0].getTicketNo(), 30);

        // Only the second leg is read; any later legs are ignored.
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
            
        sendAndCheck(calculateChecksum(String.format("\u001BP%d$H%s", tfStatus, dataString)));
        // The destination is sent again in a separate command after the data block.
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

        throwBadReceiptId(aReceiptId);

        // A simulated receipt was already printed earlier, so nothing is sent and the id is
        // released.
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

        // Up to three configured footer lines, each cut to 40 characters and ended by CR; empty
        // lines are neither sent nor counted.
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

        int discountType=0;
        // NONE must carry a zero value or the receipt is refused. For RATE and VALUE a positive
        // value selects 1 or 3; anything else, zero included, selects 2 or 4. Only the absolute
        // value is sent.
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

        // Package numbers are one-based; numbers and amounts end with CR, prices with '/'.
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

            
        // paymentTypes, paymentTexts and amounts are parallel lists separated by ';', CR and '/'.
        // sendPayments takes entry i from each, so every branch must add exactly one entry to all
        // three.
        int paymentCount = 0;
        // only the first payment in the default currency is taken into account
        for (IFPPayment zPayment : aPayments)
        {
            if (!zPayment.isDefaultCurrency())
                continue;

            // Cash is not counted in paymentCount; it goes into the command as the paid amount and
            // is sent as its own line by sendPayments.
            if(!zPayment.getCash().isZero())
                paid = zPayment.getCash();

            if(!zPayment.getCard().isZero())
            {
                IFPExtPaymentDescription[] cardDesc = zPayment.getCardDescription();
                for(IFPExtPaymentDescription description : cardDesc)
                {
                    paymentCount++;
                    paymentTypes+="1;";
                    String cardName = description.getName().toLowerCase();
                    // Lowercases the name and drops a leading "karta " before it is cut to 16
                    // characters.
                    if(cardName.startsWith("karta "))
                        cardName = cardName.replaceFirst("karta ", "");
                    paymentTexts+=String.format("%s\r", TTools.strMax(convertPl(cardName), 16));
                    amounts+=description.getValue().toStringFormatted("0.00")+"/";
                }
            }

            if(!zPayment.getCheck().isZero())
            {
                paymentCount++;
                paymentTypes+="2;";
                paymentTexts+=TTools.strMax(convertPl(zPayment.getCheckNumber()), 16)+"\r";
                amounts+=zPayment.getCheck().toStringFormatted("0.00")+"/";
            }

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

            if(!zPayment.getMoneyTransfer().isZero())
            {
                paymentCount++;
                paymentTypes+="4;";
                paymentTexts+=Messages.getInstance().getString("TFiscalPrinterThermal102.przelew");
                amounts+=zPayment.getMoneyTransfer().toStringFormatted("0.00")+"/";
            }

            // The residual uses the same type code as a money transfer, with an empty text.
            if (!zPayment.getResidual().isZero())
            {
                paymentCount++;
                paymentTypes+="4;";
                paymentTexts+="\r";
                amounts+=zPayment.getResidual().toStringFormatted("0.00")+"/";
            }

            if(!zPayment.getCredit().isZero())
            {
                paymentCount++;
                paymentTypes+="5;";
                paymentTexts+=TTools.strMax(convertPl(zPayment.getCreditCardCode()), 16)+"\r";
                amounts+=zPayment.getCredit().toStringFormatted("0.00")+"/";
            }
            // Only the first payment in the default currency is used; later ones are skipped.
            break;
        }


        // Each non-zero foreign-currency payment becomes a type 4 entry. Its text is amount, code
        // and rate, cut to 16 characters, e.g. 12.25, EUR and 4.3125 give "12.25EURx4.3125". Its
        // amount is the total in the default currency.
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

        // Packages sold are added and packages returned subtracted; the printer gets the absolute
        // value plus a flag that is 1 when the result is negative.
        INumber receiptTotal = TNumbersFactory.createNumber(total);
        INumber sum = receiptTotal.add(packagesSold.sum());
        sum = sum.subtract(packagesReturned.sum());

        // When the NIP lookup returns null, the cashier name is used instead, also cut to 17
        // characters.
        String cashier=cfgPrintNipNumberOnCashierField?getCustomerNIP(aExtInfo, 17, true):TTools.strMax(convertPl(formatCashierName(operator)), 17);
        if (cashier==null)
        {
            cashier = TTools.strMax(convertPl(formatCashierName(operator)), 17);
        }

        // Each paymentTypes entry ends with ';', so the header stays well formed for any number of
        // payments. With "1;4;" it ends "...;0;1;1;4;0$y", with none "...;0;1;0$y". Arguments are
        // positional and must stay in the order of the format.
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
                ((TTransactionId) aReceiptId).systemNo,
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

        try
        {
            sendPayments(paymentTypes, paymentTexts, amounts, paid);
            sendEndTransaction(cmd);
            sendAdditionalLines(aExtInfo);
            resetReceipt();
        
        } catch(EFiscalPrinterException efpE) {
            sendOnly(calculateChecksum("\u001BP0$e"));
            throw efpE;
        }
        debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_Zakonczono_poprawnie"), 0);
        openedReceiptId = null;
    }

    /**
     * Non-zero cash is sent first as type 0; then one line per paymentTypes entry, with the text
     * and amount at the same index.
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
     * Every send is caught and logged, so failures here never abort the receipt. Ext-info types
     * without a mapping are skipped, and info is cut to 25 characters.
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
                    sendOnly(calculateChecksum(String.format("\u001BP20;%d$z%s\r", 
                            type,
                            TTools.strMax(extInfo.getInfo(), 25))));
                } catch (EFiscalPrinterException efpE) {
                    locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem") , efpE);
                }
        }

        addInfo = String.format("\u001BP28;0$z");
        try {
            sendOnly(calculateChecksum(addInfo));
        } catch(EFiscalPrinterException efpE) {
            locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem") , efpE);
        }
    }

}
