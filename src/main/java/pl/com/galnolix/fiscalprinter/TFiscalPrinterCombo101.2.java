package pl.com.galnolix.fiscalprinter;
import java.util.logging.Level;
import pl.com.galnolix.stela.tools.TCrc16;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterCombo101 extends AFiscalPrinter implements IFiscalPrinter {

   // parametry
   protected String ecrNumber;        // numery fiskalne urza¿en
   // stan drukarki
   protected IFPOperator operator;

   /*
    Identyfikator rozpoczêtej transakcji
    */
   protected class TCombo101TransactionId implements IFPTransactionId {

      // tryb symulacji
      protected boolean simulateMode = false;
      protected INumber total = TNumbersFactory.ZERO;
      protected INumber totalDiscount = TNumbersFactory.ZERO;
      protected INumber totalFV = TNumbersFactory.ZERO;
      protected TPackagesList packagesSold = new TPackagesList();
      protected TPackagesList packagesReturned = new TPackagesList();
      // z drukarki
      protected final String systemNo; // numer systemowy
      protected final int dfParNum; // numer rozpoczêtego paragonu

      protected TCombo101TransactionId(String _systemNo, final int _dfParNum) {
         systemNo = new String(_systemNo);
         dfParNum = _dfParNum;
      }

   }

   /*
    Komenda, pakiet do wys³ania
    */
   protected class TPacketOut {

      protected final String commandID;
      protected final TParamOut[] params;

      protected TPacketOut(String _commandID, TParamOut... _params) {
         commandID = _commandID;
         params = _params;
      }

      protected byte[] toBytes() {
         StringBuilder packet = new StringBuilder();

         packet.append('\u0002');
         packet.append(commandID);
         packet.append('\t');
         for (TParamOut poktm : params) {
            packet.append(poktm.paramID);
            packet.append(poktm.paramValue);
            packet.append('\t');
         }
         packet.append(String.format("#%04X", TCrc16.calculate(packet.substring(1))));
         packet.append('\u0003');

         return TTools.strLSBBytes(packet.toString());
      }

      @Override
      public String toString() {
         return new String(toBytes(), 0).replaceAll("\u0002", "[STX]").replaceAll("\u0003", "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
      }

   }

   @Override
   public void endFiscalReceipt(
           IFPTransactionId _transactionId,
           INumber _totalRcvd,
           IFPDiscount _discount,
           IFPPayment[] _paymentArray,
           IFPTransactionExtInfo[] _extInfo) throws EFiscalPrinterException {

      if (_transactionId != null && ((TCombo101TransactionId) _transactionId).simulateMode) {
         // przy symulacji nic nie robimy
         return;
      }

      throwBadReceiptId(_transactionId);
      try {
         // informacje dodatkowe otwierajace paragon
         TParamOut barcodePm = null;
         if (cfgPrintBarcodeSystemNo) {
            String barcode = createBarCode(((TCombo101TransactionId) _transactionId).systemNo, ecrNumber, null, null);
            barcodePm = new TParamOut("bc", barcode);
         }
         String cashierName = cfgPrintNipNumberOnCashierField ? ((getCustomerNIP(_extInfo, 17, true) != null) ? getCustomerNIP(_extInfo, 17, true) : TTools.strMax(convertPl(formatCashierName(operator)), 17)) : TTools.strMax(convertPl(formatCashierName(operator)), 17);
         TParamOut cashierPm = new TParamOut("cc", cashierName);
         if (barcodePm != null) {
            sendAndReceive(new TPacketOut("ftrcfg", cashierPm, barcodePm));
         } else {
            sendAndReceive(new TPacketOut("ftrcfg", cashierPm));
         }

         // rabat narzucony na caly paragon
         printTRDISCNTBILL(_discount);
         // wartoœci p³atnoœci
         INumber sum = printTRPAYMENT(_paymentArray).add(printTRPAYMENTCURR(_paymentArray));
         printTREND(sum, _totalRcvd.isZero());
         // jeœli zap³acono, zamknij paragon
         if (!_totalRcvd.isZero()) {
            printTRPACKPRNEND();
            printTRFTRLN(_extInfo);
            sendAndReceive(new TPacketOut("trftrend"));
         }
      } catch (EFiscalPrinterException ex) {
         // krytyczny bl¹d podczas wystawialnia paragonu. Spróbuj anulowaæ rozpoczêty wydruk
         sendAndReceive(new TPacketOut("prncancel"));
         throw ex;
      }

      // zakoñczono poprawnie
      debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);

      // jesli doszlo tu, to jest OK
      openedReceiptId = null;
   }

   protected void printTRFTRLN(IFPTransactionExtInfo[] _extInfo) {
      final TCombo101TransactionId transactionId = (TCombo101TransactionId) openedReceiptId;
      try {
         for (IFPTransactionExtInfo eii : _extInfo) {
            String pmString = "";
            int cod = -1;
            switch (eii.getType()) {
               case CAR_DRIVER_NAME:
                  cod = 4;
                  pmString = eii.getInfo();
                  break;
               case CAR_LICENSE_PLATE:
                  cod = 3;
                  pmString = eii.getInfo();
                  break;
               case CAR_MILEAGE:
                  cod = 34;
                  pmString = eii.getInfo();
                  break;
               case CUSTOMER_CARD:
                  cod = 6;
                  pmString = eii.getInfo();
                  break;
               case LS_POINTS:
                  cod = 1;
                  pmString = eii.getInfo();
                  break;
               case LS_POINTS_TOTAL:
                  cod = 2;
                  pmString = eii.getInfo();
                  break;
               case NIP_NUMBER:
                  if (cfgPrintNipNumberOnCashierField) {
                     break;
                  }
                  cod = 30;
                  pmString = "NIP " + eii.getInfo();
                  break;
               case TRANSACTION_NUMBER:
                  cod = 0;
                  pmString = eii.getInfo();
                  break;
            }
            // wysy³aj tylko co ma kod
            if (cod != -1) {
               TParamOut idPm = new TParamOut("id", cod);
               TParamOut namePm = new TParamOut("na", TTools.strMax(pmString, 40));
               sendAndReceive(new TPacketOut("trftrln", idPm, namePm));
            }
         }
         // suma rabatów
         if (!transactionId.totalDiscount.isZero()) {
            TParamOut idPm = new TParamOut("id", 29);
            TParamOut namePm = new TParamOut("na", transactionId.totalDiscount.toStringFormatted("0.00"));
            sendAndReceive(new TPacketOut("trftrln", idPm, namePm));
         }
      } catch (EFiscalPrinterException ex) {
         locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_podczas_drukowania_linii_dodatkowych_stopki"), ex);
      }
   }

   protected void printTRDISCNTBILL(IFPDiscount _discount) throws EFiscalPrinterException {
      if (!_discount.getValue().isZero()) {
         // rabat na paragon
         final TCombo101TransactionId transactionId = (TCombo101TransactionId) openedReceiptId;
         if (_discount.getType() == FPDiscountType.RATE) {
            TParamOut rpPm = new TParamOut("rp", TTools.num2Int(_discount.getValue(), 2));
            sendAndReceive(new TPacketOut("trdiscntbill", rpPm));
            transactionId.total = calculateItemValue(TNumbersFactory.ONE, transactionId.total, _discount, getRecItemRoundupMethod());
         } else if (_discount.getType() == FPDiscountType.VALUE) {
            TParamOut rwPm = new TParamOut("rw", TTools.num2Int(_discount.getValue(), 2));
            sendAndReceive(new TPacketOut("trdiscntbill", rwPm));
            transactionId.total = transactionId.total.subtract(_discount.getValue());
         }
      }
   }

   protected INumber printTRPAYMENT(IFPPayment[] _paymentArray) throws EFiscalPrinterException {
      INumber sum = TNumbersFactory.ZERO;

      for (IFPPayment payment : _paymentArray) {
         // tylko waluta domyœlna
         if (!payment.isDefaultCurrency()) {
            continue;
         }
         if (!payment.getCash().isZero()) {
            //gotówka
            printTRPAYMENT_2(0, payment.getCash(), "");
            sum = sum.add(payment.getCash());
         }
         if (!payment.getCard().isZero()) {
            // karta - jedna lub wyjka
            for (IFPExtPaymentDescription epd : payment.getCardDescription()) {
               printTRPAYMENT_2(2, epd.getValue(), epd.getName());
               sum = sum.add(epd.getValue());
            }
         }
         if (!payment.getCheck().isZero()) {
            // czek
            printTRPAYMENT_2(3, payment.getCheck(), payment.getCheckNumber());
            sum = sum.add(payment.getCheck());
         }
         if (!payment.getCoupon().isZero()) {
            // bony - mozliwosæ wielu checków
            for (IFPExtPaymentDescription epd : payment.getCouponDescription()) {
               printTRPAYMENT_2(4, epd.getValue(), epd.getName());
               sum = sum.add(epd.getValue());
            }
         }
         if (!payment.getCredit().isZero()) {
            // kredyt
            printTRPAYMENT_2(2, payment.getCredit(), Messages.getInstance().getString("TFiscalPrinterCombo101.kredytowa"));
            sum = sum.add(payment.getCredit());
         }
         if (!payment.getMoneyTransfer().isZero()) {
            // przelew
            printTRPAYMENT_2(6, payment.getMoneyTransfer(), Messages.getInstance().getString("TFiscalPrinterCombo101.przelew"));
            sum = sum.add(payment.getMoneyTransfer());
         }
         if (!payment.getResidual().isZero()) {
            // inne
            printTRPAYMENT_2(6, payment.getResidual(), "");
            sum = sum.add(payment.getResidual());
         }
      }

      return sum;
   }

   protected void printTRPAYMENT_2(int _type, INumber _value, String _name) throws EFiscalPrinterException {
      TParamOut tyPm = new TParamOut("ty", _type);
      TParamOut waPm = new TParamOut("wa", TTools.num2Int(_value, 2));
      TParamOut naPm = new TParamOut("na", convertPl(TTools.strMax(_name, 25)));
      // wyslij
      sendAndReceive(new TPacketOut("trpayment", tyPm, waPm, naPm));
   }

   protected INumber printTRPAYMENTCURR(IFPPayment[] _paymentArray) throws EFiscalPrinterException {
      INumber sum = TNumbersFactory.ZERO;
      for (IFPPayment payment : _paymentArray) {
         if (!payment.isDefaultCurrency() && !payment.getTotalInCurrency().isZero()) {
            TParamOut wcPm = new TParamOut("wc", TTools.num2Int(payment.getTotalInCurrency(), 2));
            TParamOut raPm = new TParamOut("ra", TTools.num2Int(payment.getCurrencyRate(), 4));
            TParamOut naPm = new TParamOut("na", "");
            TParamOut sbPm = new TParamOut("sb", convertPl(TTools.strMax(payment.getCurrencyCode(), 25)));
            // wyslij
            sendAndReceive(new TPacketOut("trpaymentcurr", wcPm, raPm, naPm, sbPm));
            sum = sum.add(payment.getTotal().round(2));
         }
      }
      return sum;
   }

   protected void printTRPACKPRNEND() throws EFiscalPrinterException {
      TParamOut nePm;
      TParamOut prPm;
      TParamOut ilPm;

      final TCombo101TransactionId transactionId = (TCombo101TransactionId) openedReceiptId;
      // sprzedaz pozytywna
      for (int i = 0; i < transactionId.packagesSold.count(); i++) {
         final TPackagesList.TPackage pckg = transactionId.packagesSold.get(i);
         nePm = new TParamOut("ne", false);
         prPm = new TParamOut("pr", TTools.num2Int(pckg.getPrice(), 2));
         ilPm = new TParamOut("il", pckg.getAmount(), 3);
         // wyslij
         sendAndReceive(new TPacketOut("trpackprnend", nePm, prPm, ilPm));
      }
      // zwroty
      for (int i = 0; i < transactionId.packagesReturned.count(); i++) {
         final TPackagesList.TPackage pckg = transactionId.packagesReturned.get(i);
         nePm = new TParamOut("ne", true);
         prPm = new TParamOut("pr", TTools.num2Int(pckg.getPrice(), 2));
         ilPm = new TParamOut("il", pckg.getAmount(), 3);
         // wyslij
         sendAndReceive(new TPacketOut("trpackprnend", nePm, prPm, ilPm));
      }
   }

   protected void printTREND(INumber _sum, final boolean closeReceipt) throws EFiscalPrinterException {
      final TCombo101TransactionId transactionId = (TCombo101TransactionId) openedReceiptId;
      TParamOut toPm = new TParamOut("to", TTools.num2Int(transactionId.total, 2));
      TParamOut opPm = new TParamOut("op", TTools.num2Int(transactionId.packagesSold.sum(), 2));
      TParamOut omPm = new TParamOut("om", TTools.num2Int(transactionId.packagesReturned.sum(), 2));
      TParamOut fpPm = new TParamOut("fp", TTools.num2Int(_sum, 2));
      TParamOut fePm = new TParamOut("fe", closeReceipt);
      // wyslij
      sendAndReceive(new TPacketOut("trend", toPm, opPm, omPm, fpPm, fePm));
   }

   @Override
   public void cancelReceipt() throws EFiscalPrinterException {
      if (openedReceiptId != null) {
         IFPStatus status = getPrinterStatus(1);
         if (((TCombo101TransactionId) openedReceiptId).dfParNum == status.getReceiptCount() - 1) {
            debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, 0));
         }
      }
      // komenda
      sendAndReceive(new TPacketOut("prncancel"));
   }

   @Override
   public void cashIn(IFPOperator operator, String visibleNumber, String realNumber, String text, IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
      cashInOut(true, operator, visibleNumber, realNumber, text, payments);
   }

   @Override
   public void cashOut(IFPOperator operator, String visibleNumber, String realNumber, String text, IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
      cashInOut(false, operator, visibleNumber, realNumber, text, payments);
   }

   private void cashInOut(boolean cashIn, IFPOperator operator, String visibleNumber, String realNumber, String text, IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
      // konfiguracja drukowania
      printFormStart(29, cashIn ? 0 : 1);

      try {
         // nag³ówek
         printFormCommand(29, 0);
         for (IFPCurrencyPayment payment : payments) {
            String currencySymbol = TTools.strMinMax(payment.getNameAbbrev(), 3, 3, ' ');
            printFormLine(29, cashIn ? 7 : 14,
                    // kwota + znak waluty
                    payment.getValue().toStringFormatted("0.00") + currencySymbol);
         }
         // linie podliczenia
         printFormCommand(29, 0);
         printFormLine(29, 16, "");
         // wynik podliczenia
         printFormCommand(29, 0);
         printFormCommand(29, 0);
         printFormLine(29, 17, "");
         printFormLine(29, 18, "");
      } finally {
         printFormEnd(29);
      }
   }

   @Override
   public void openDrawer() {
      try {
         sendAndReceive(new TPacketOut("opendrwr"));
      } catch (EFiscalPrinterException ex) {
         locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_podczas_otwierania_szuflady"), ex);
      }
   }

   @Override
   public void paperFeed(int _linesNumber) throws EFiscalPrinterException {
      int linesNumber = _linesNumber * 5;
      linesNumber = linesNumber > 20 ? 20 : linesNumber;
      TParamOut lnPm = new TParamOut("ln", linesNumber);
      sendAndReceive(new TPacketOut("papfeed", lnPm));
   }

   @Override
   public void operatorLogOn(IFPOperator _operator, String _programNumber) throws EFiscalPrinterException {
      TParamOut naPm = new TParamOut("na", TTools.strMax(convertPl(formatCashierName(_operator)), 32));
      TParamOut nkPm = new TParamOut("nk", TTools.strMax(_programNumber, 8));
      TParamOut drPm = new TParamOut("dr", cfgPrintCashierLogins);
      // wyslij
      sendAndReceive(new TPacketOut("login", naPm, nkPm, drPm));
   }

   @Override
   public void operatorLogOff(IFPOperator _operator, String _programNumber) throws EFiscalPrinterException {
      if (cfgPrintCashierLogins) {
         TParamOut naPm = new TParamOut("na", TTools.strMax(convertPl(formatCashierName(_operator)), 32));
         TParamOut nkPm = new TParamOut("nk", TTools.strMax(_programNumber, 8));
         // wyslij
         sendAndReceive(new TPacketOut("logout", naPm, nkPm));
      }
   }

   @Override
   public void printCashStatusReport(IFPCustomShiftReportDef _customReportDef) throws EFiscalPrinterException {
      try {
         // konfiguracja drukowania
         printFormStart(5, 0);

         int nr = 1;
         // inicjaly operatora
         printFormLine(5, 0,
                 convertPl(TTools.strMax(formatCashierName(_customReportDef.getOperator()), 8)));

         // waluta domyslna
         for (IFPPayment payment : _customReportDef.getPaymentInfo()) {
            if (!payment.isDefaultCurrency()) {
               continue;
            }
            if (!payment.getCashInCurrency().isZero()) {
               printCashStatusLine(nr, payment.getCurrencyCode(),
                       Messages.getInstance().getString("TFiscalPrinterCombo101.GOTOWKA"), payment.getCashInCurrency());
               nr++;
            }
            if (!payment.getCardInCurrency().isZero()) {
               printCashStatusLine(nr, payment.getCurrencyCode(),
                       Messages.getInstance().getString("TFiscalPrinterCombo101.KARTY"), payment.getCardInCurrency());
               nr++;
            }
            if (!payment.getCheckInCurrency().isZero()) {
               printCashStatusLine(nr, payment.getCurrencyCode(),
                       Messages.getInstance().getString("TFiscalPrinterCombo101.CZEKI"), payment.getCheckInCurrency());
               nr++;
            }
            if (!payment.getCouponInCurrency().isZero()) {
               printCashStatusLine(nr, payment.getCurrencyCode(),
                       Messages.getInstance().getString("TFiscalPrinterCombo101.BONY"), payment.getCouponInCurrency());
               nr++;
            }
            if (!payment.getResidualInCurrency().isZero()) {
               printCashStatusLine(nr, payment.getCurrencyCode(),
                       Messages.getInstance().getString("TFiscalPrinterCombo101.INNE"), payment.getResidualInCurrency());
               nr++;
            }
            // tylko jedna waluta
            break;
         }

         // waluty pomocnicze
         for (IFPPayment payment : _customReportDef.getPaymentInfo()) {
            if (payment.isDefaultCurrency()) {
               continue;
            }
            if (!payment.getCashInCurrency().isZero()) {
               printCashStatusLine(nr, payment.getCurrencyCode(),
                       Messages.getInstance().getString("TFiscalPrinterCombo101.GOTOWKA"), payment.getCashInCurrency());
               nr++;
            }
            if (!payment.getCardInCurrency().isZero()) {
               printCashStatusLine(nr, payment.getCurrencyCode(),
                       Messages.getInstance().getString("TFiscalPrinterCombo101.KARTY"), payment.getCardInCurrency());
               nr++;
            }
            if (!payment.getCheckInCurrency().isZero()) {
               printCashStatusLine(nr, payment.getCurrencyCode(),
                       Messages.getInstance().getString("TFiscalPrinterCombo101.CZEKI"), payment.getCheckInCurrency());
               nr++;
            }
            if (!payment.getCouponInCurrency().isZero()) {
               printCashStatusLine(nr, payment.getCurrencyCode(),
                       Messages.getInstance().getString("TFiscalPrinterCombo101.BONY"), payment.getCouponInCurrency());
               nr++;
            }
            if (!payment.getResidualInCurrency().isZero()) {
               printCashStatusLine(nr, payment.getCurrencyCode(),
                       Messages.getInstance().getString("TFiscalPrinterCombo101.INNE"), payment.getResidualInCurrency());
               nr++;
            }
         }
      } finally {
         printFormEnd(5);
      }
   }

   private void printCashStatusLine(int nr, String currencyCode, String paymentName, INumber value) throws EFiscalPrinterException {
      printFormLine(5, 1,
              String.format("%02d", nr),
              convertPl(TTools.strMax(currencyCode, 3)),
              convertPl(TTools.strMax(paymentName, 12)),
              "");
      printFormLine(5, 2,
              "",
              TTools.strMax(value.toStringFormatted("0.00"), 15));
   }

}
