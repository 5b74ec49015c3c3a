/*
 * Drives a fiscal printer over a serial port by building ESC-prefixed command strings, adding a
 * checksum with calculateChecksum and sending them through the inherited send helpers.
 * endFiscalReceipt turns the receipt's discount, payments and package totals into a payment list
 * and a closing command, then sends packages, payments, the closing command and the footer lines,
 * in that order. The shift and daily reports and the cashier log-off all go through
 * sendAndCheckDailyReport. That method waits while the printer is busy and then reads a status
 * byte to decide whether to return, retry or throw.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TFiscalPrinterElzabZeta extends TFiscalPrinterElzabMeraTE implements IFiscalPrinter {

  /**
   * 30 000 ms. It is used both as the port read timeout for the first checkDLE after a report
   * command and as the minimum gap between two "printer busy" prompts to the user.
   */
  private static final long TIMEOUT_MS_WAIT_FOR_DAILY_REPORT = 30 * 1000;
  
  public TFiscalPrinterElzabZeta(ISIngleSectionConfigParams cfgAppSection,
          ISIngleSectionConfigParams cfgVendorSection, IEventJournal eventJournal,
          ISerialPort serialPort) throws EFiscalPrinterException {
    super(cfgAppSection, cfgVendorSection, eventJournal, serialPort);
  }
  
  // zakonczenie paragonu
  @Override
  public void endFiscalReceipt(IFPTransactionId transactionId, INumber total, IFPDiscount discount, IFPPayment[] payments, IFPTransactionExtInfo[] info) throws EFiscalPrinterException {
    String cash;                      // sekwencja numerow form platnosci: nr_formy;
    String amounts;                   // sekwencja kwot form platnosci: kwota/
    String card_pos_d;                // sekwencja nazw form platnosci: nazwa\r
    INumber cashTotal = TNumbersFactory.createNumber(0);
    int numErrorCode;
    String paragonString;
    IFPExtPaymentDescription[] xPayDesc;
    int iRabat;

    // A receipt opened in simulate mode sends nothing to the device. The cast assumes every
    // transaction id handed to this printer is a TFiscalPrinterThermal102.TTransactionId.
    if (transactionId != null) {
      if (((TFiscalPrinterThermal102.TTransactionId) transactionId).simulateMode) {
        return;
      }
    }
    throwBadReceiptId(transactionId);
    cash = "";
    amounts = "";
    card_pos_d = "";
    numErrorCode = 0;
    paragonString = "";

    debugIt("", Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.###_TOTAL_przyslany_z_paragonu_") + total, numErrorCode);
    debugIt("", Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.###_TOTAL_obliczony_przez_sterownik_") + this.total, numErrorCode);
    if (!this.packagesReturned.isEmpty()) {
      debugIt("", Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.###_OPAK_ZWR._obliczone_przez_sterownik_") + this.packagesReturned.sum(), numErrorCode);
    }
    if (!this.packagesSold.isEmpty()) {
      debugIt("", Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.###_OPAK_SPRZ._obliczone_przez_sterownik_") + this.packagesSold.sum(), numErrorCode);
    }
    iRabat = 0;
    // Maps the discount to a single code in the closing command: none is 0, a positive rate is 1
    // and any other rate is 2, a positive value is 3 and any other value is 4. A NONE discount
    // that still carries a non-zero value is rejected before anything is sent.
    switch(discount.getType()) {
      case NONE:
        if (!discount.getValue().isZero()) {
          throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.Niezdefiniowany_rodzaj_rabatu"), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, numErrorCode));

        }
        iRabat = 0;
        break;
      case RATE:
        iRabat = (discount.getValue().signum() > 0) ? 1 : 2;
        break;
      case VALUE:
        iRabat = (discount.getValue().signum() > 0) ? 3 : 4;
        break;
    }
    // Only the first default-currency payment is used, because the loop ends with an unconditional
    // break. Within it, cash sets cashTotal, and each other payment form adds a form code plus ';'
    // to cash, a name of at most 16 characters plus '\r' to card_pos_d, and a "0.00"-formatted
    // amount plus '/' to amounts, so the three sequences stay index-aligned.
    for(IFPPayment pay : payments) {
      if (!pay.isDefaultCurrency()) {
        continue;
      }
      if (!pay.getCash().isZero()) {
        cashTotal = pay.getCash();
      }

      // A non-zero card amount restarts the cash and amounts sequences and adds one entry per card
      // description. The known prefix is stripped from each lower-cased name, so with a prefix of
      // "karta " the name "Karta Visa" would become "visa".
      if (!pay.getCard().isZero()) {
        xPayDesc = pay.getCardDescription();  // nazwy kart platniczych
        amounts = "";
        cash = "";
        for(IFPExtPaymentDescription desc : xPayDesc) {
          cash += "1;";
          String cardname = desc.getName().toLowerCase();
          if (cardname.startsWith(Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.karta_"))) {
            cardname = cardname.replaceFirst(Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.karta_"), "");
          }
          card_pos_d += String.format("%s\r", TTools.strMax(convertPl(cardname), 16));
          amounts += desc.getValue().toStringFormatted("0.00") + "/";
        }
      } else {
        amounts = "";
      }

      if (!pay.getCheck().isZero()) {
        cash += "2;";
        card_pos_d += TTools.strMax(convertPl(pay.getCheckNumber()), 16) + "\r";
        amounts += pay.getCheck().toStringFormatted("0.00") + "/";
      }

      if (!pay.getCoupon().isZero()) {
        for(IFPExtPaymentDescription desc : pay.getCouponDescription()) {
          cash += "3;";
          String bonname = desc.getName().toLowerCase();
          if (bonname.startsWith(Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.bon_"))) {
            bonname = bonname.replaceFirst(Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.bon_"), "");
          }
          card_pos_d += String.format("%s\r", TTools.strMax(convertPl(bonname), 16));
          amounts += desc.getValue().toStringFormatted("0.00") + "/";
        }

      }

      if (!pay.getMoneyTransfer().isZero()) {
        cash += "4;";
        card_pos_d += Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.przelew") + "\r";
        amounts += pay.getMoneyTransfer().toStringFormatted("0.00") + "/";
      }

      // The residual amount reuses form code 4 with an empty name line, so its entry in card_pos_d
      // is just '\r'.
      if (!pay.getResidual().isZero()) {
        cash += "4;";
        card_pos_d += "\r";
        amounts += pay.getResidual().toStringFormatted("0.00") + "/";
      }

      if (!pay.getCredit().isZero()) {
        cash += "5;";
        card_pos_d += TTools.strMax(convertPl(pay.getCreditCardCode()), 16) + "\r";
        amounts += pay.getCredit().toStringFormatted("0.00") + "/";
      }

      break;
    }
    // platnosci w walutach zagranicznych
    for(IFPPayment pay : payments) {
      if (pay.isDefaultCurrency()) {
        continue;
      }
      if (!pay.getTotalInCurrency().isZero()) {
        cash += "4;";
        card_pos_d += TTools.strMax(String.format("%s%sx%s", pay.getTotalInCurrency().toStringFormatted("#.##"), pay.getCurrencyCode(),
          pay.getCurrencyRate().toStringFormatted("#.####")), 16) + "\r";
        amounts += pay.getTotal().toStringFormatted("0.00") + "/";
      }
    }

    INumber receiptTotal = TNumbersFactory.createNumber(this.total);
    // The amount due is the receipt total plus sold packages minus returned packages. For example,
    // 50.00 + 2.00 - 10.00 gives 42.00, while 5.00 with 8.00 returned gives -3.00; that case sets
    // the first flag to 1 and sends "3.00", because only the absolute value is printed.
    INumber amountDue = receiptTotal.add(this.packagesSold.sum());
    amountDue = amountDue.subtract(this.packagesReturned.sum());

    String operatorNo = "";
    // When the NIP is configured for the cashier field, it replaces the cashier name, limited to
    // 17 characters. The cashier name is the fallback when getCustomerNIP finds none.
    if (this.cfgPrintNipNumberOnCashierField){
      operatorNo = getCustomerNIP(info, 17, true);
      if (operatorNo == null){
        operatorNo = TTools.strMax(convertPl(formatCashierName(operator)), 17);
      }
    } else operatorNo = TTools.strMax(convertPl(formatCashierName(operator)), 17);
    // The closing command carries these fields. The five integers are the negative-due flag, the
    // discount code, the sold-packages flag, the returned-packages flag and a fixed 1. Next come
    // the register number, the operator and the system receipt number, each ended by '\r'. Each
    // package kind that is present adds an extra "\r\r". The fields end with receipt total, amount
    // due, discount, cash and a fixed 0.00, each followed by '/', and then the package sums when
    // present.
    paragonString = String.format("%s"  +                // \x1b
      "P0;3;0;"  +
      "%d;%d;%d;%d;%d"  +
      ";0;0;1;" +
      "%d$y" +
      "%s\r%s\r%s\r" +
      "%s%s%s" +
      "%s/%s/%s/%s/%s/" +
      "%s%s",
      (char)27,
      amountDue.signum() == -1 ? 1 : 0,
      iRabat,
      this.packagesSold.count() > 0 ? 1 : 0,
      this.packagesReturned.count() > 0 ? 1 : 0,
      1,
      0,
      TTools.strMax(this.ecrNumber, 8),
      operatorNo, ((TFiscalPrinterThermal102.TTransactionId) openedReceiptId).systemNo,
      this.packagesSold.count() > 0 ? "\r\r" : "",
      this.packagesReturned.count() > 0 ? "\r\r" : "",
      "",
      receiptTotal.toStringFormatted("0.00"),amountDue.abs().toStringFormatted("0.00"),
        discount.getValue().abs().toStringFormatted("0.00"),
        cashTotal.toStringFormatted("0.00"), "0.00",
      this.packagesSold.count() > 0 ? this.packagesSold.sum().toStringFormatted("0.00") + "/" : "",
      this.packagesReturned.count() > 0 ? this.packagesReturned.sum().toStringFormatted("0.00") + "/" : "");

    // The closing string is built before these sends because it reads openedReceiptId, which is
    // only cleared afterwards. Payments must go out before the closing command, and the footer
    // lines after it.
    sendPackages();
    
    sendPayments(cash, card_pos_d, amounts, cashTotal);

    sendEndTransaction(paragonString);
    sendAdditionalLines(info);

    // The receipt state is cleared and the id nulled only after every send succeeded. An exception
    // thrown earlier leaves the receipt open for another attempt.
    resetReceipt();
    debugIt("", Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.###_Zakonczono_poprawnie"), numErrorCode);
    this.openedReceiptId = null;
    TTools.sleep(1500);
  }
  
  @Override
  protected void sendAdditionalLines(IFPTransactionExtInfo[] info) {
    int infotype_d;
    String infoDesc;
    String buff2;
    int buff_len;
    
    // Every command in this method logs its failure as a warning instead of throwing, so footer
    // problems never fail an already closed receipt.
    try {
    sendOnly(calculateChecksum((char) 27 + "P12$z"));
    } catch (EFiscalPrinterException e) {
      locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_linii_platnosci"), e);
    }

    // Each extra-info type maps to a line code, and types without a case keep -1 and are skipped.
    // NIP is printed here, prefixed "NIP ", only when it was not already put in the cashier field.
    // Texts are cut to 25 characters.
    for(IFPTransactionExtInfo sinfo : info) {
      infotype_d = -1;
      infoDesc = sinfo.getInfo();
      switch(sinfo.getType()) {
        case LS_POINTS:
          infotype_d = 1;                   // punkty
          break;
        case CUSTOMER_CARD:
          infotype_d = 6;
          break;
        case LS_POINTS_TOTAL:
          infotype_d = 2;
          break;
        case NIP_NUMBER:
          if (!this.cfgPrintNipNumberOnCashierField) {
            infotype_d = 30;    
            infoDesc = String.format("NIP %s", sinfo.getInfo());
          }
          break;
      }

      if (infotype_d >= 0) {
        try {
          sendOnly(calculateChecksum(String.format("%sP20;%d$z%s\r", (char) 27,
                  infotype_d, TTools.strMax(infoDesc, 25))));
        } catch (EFiscalPrinterException e) {
          locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
        }
      }
    }
    // The discount summary is printed under the receipt only when per-line discounts are switched
    // off and the receipt's total discount is non-zero. It consists of a heading of at most 40
    // characters followed by the amount.
    if (!this.cfgPrintLineDiscount) {
      if (!this.totalDiscount.isZero()) {
        try {
          sendOnly(calculateChecksum(String.format("%sP20;%d$z%s\r", (char) 27,
                  24, TTools.strMax(convertPl(Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.UDZIELONO_RABATU")), 40))));
          sendOnly(calculateChecksum(String.format("%sP20;%d$z%s\r", (char) 27,
                  17, this.totalDiscount.toStringFormatted("0.00"), 25)));
        } catch (EFiscalPrinterException e) {
          locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
        }
      }
    }
    if ((cfgDodLinia[0].length() != 0) || (cfgDodLinia[1].length() != 0) || (cfgDodLinia[2].length() != 0)) {
      buff2 = "";
      buff_len = 0;
      if (cfgDodLinia[0].length() != 0) {    // dodatkowe linie pod paragonem
        buff2 += TTools.strMax(convertPl(cfgDodLinia[0]), 40) + "\r";
        buff_len++;
      }
      if (cfgDodLinia[1].length() != 0) {
        buff_len++;
        buff2 += TTools.strMax(convertPl(cfgDodLinia[1]), 40) + "\r";
      }
      if (cfgDodLinia[2].length() != 0) {
        buff_len++;
        buff2 += TTools.strMax(convertPl(cfgDodLinia[2]), 40) + "\r";
      }

      if (buff_len > 0) {
        buff2 = String.format("%sP24;%d$z%s", (char) 27, buff_len, buff2);
        try {
          sendOnly(calculateChecksum(buff2));
        } catch (EFiscalPrinterException e) {
          locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
        }
      }
    }
    // The final footer command is the only one in this method sent with sendAndCheckOnlyOnce
    // rather than sendOnly.
    try {
      buff2 = String.format("%sP%d;0$z", (char) 27, 28);
      sendAndCheckOnlyOnce(calculateChecksum(buff2));
    } catch (EFiscalPrinterException e) {
      locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
    }
  }

  /**
   * Prints the summary section first, then the payment breakdown.
   */
  @Override
  public void printCustomReport(IFPCustomShiftReportDef info) throws EFiscalPrinterException {
    printCustomReportBasic(info);
    printSaleReport(info);
  }
  
  /**
   * Builds one report command from the shift totals. It fills the unsupported sections with fixed
   * "0.00" fields and ends with the receipt, cancelled-receipt and storno counts, each followed by
   * '\r'.
   */
  public void printCustomReportBasic(IFPCustomShiftReportDef info) throws EFiscalPrinterException {
    String datebegin;
    String dateend;
    INumber minus;
    String operator_d;
    String customreportString;

    datebegin = info.getShiftBeginTime().toStringFormatted("yy-MM-dd HH:mm");
    dateend = info.getShiftEndTime().toStringFormatted("yy-MM-dd HH:mm");
    // A negative cash total is sent as 0.00, so -12.00 prints as 0.00 and 30.00 prints as 30.00.
    minus = (info.getTotalCash().signum() == -1 ? TNumbersFactory.ZERO : info.getTotalCash());

    operator_d = TTools.strMax(convertPl(formatCashierName(info.getOperator())), 32);

    customreportString = String.format("%sP%d;%d;%d#f%s\r%s\r%s\r%s\r%s\r%s\r%s\r"
            + "%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s\r%s\r%s\r",
      (char) 27, 0, 0, 0,
      Messages.getInstance().getString("TFiscalPrinterInnovaDF1.kasjera"),
      operator_d, "\r\r\r\r\r\r\r", "\r\r\r", "\r\r\r",
      datebegin, dateend,
      info.getTotalIncome().toStringFormatted("0.00"),
      info.getTotalCashSale().toStringFormatted("0.00"), "0.00",
      "0.00/0.00/0.00/0.00/0.00/0.00/0.00",
      "0.00",
      "0.00/0.00/0.00",
      "0.00",
      "0.00",
      "0.00/0.00",
      info.getTotalCashIn().toStringFormatted("0.00"),
      info.getTotalDeposit().toStringFormatted("0.00"),
      info.getTotalCashOut().toStringFormatted("0.00"),
      info.getTotalDepositReturned().toStringFormatted("0.00"),
          minus.toStringFormatted("0.00"),
      info.getTotalReceiptCount(), info.getTotalCanceledReceiptCount(), info.getTotalStornoCount());

    sendAndCheckDailyReport(calculateChecksum(customreportString));
    
  }
  
  /**
   * Prints three groups of lines. The first default-currency payment gives one line per non-zero
   * payment form. Each foreign-currency payment gives a line with its converted total, and these
   * totals are summed. Each default-currency payment then gives a cash line equal to the cash
   * sales minus that sum; for example, 500.00 minus 120.00 and 80.00 gives 300.00.
   */
  @Override
  protected void printSaleReport(IFPCustomShiftReportDef info) throws EFiscalPrinterException {
    INumber amountTotal;

    printExStart(4, 0);
    for(IFPPayment paytot : info.getPaymentInfo()) {
      if (!paytot.isDefaultCurrency()) {
        continue;
      }
      if (!paytot.getCard().isZero()) {
        this.printExLine(4, 30, new String[] {"", "",
          Messages.getInstance().getString("TFiscalPrinterInnovaDF1.karty_platnicze"),
          paytot.getCard().toStringFormatted("0.00")});
      }

      if (!paytot.getCheck().isZero()) {
        this.printExLine(4, 30, new String[] {"", "", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.czeki"),
          paytot.getCheck().toStringFormatted("0.00")});
      }

      if (!paytot.getCoupon().isZero()) {
        this.printExLine(4, 30, new String[] {"", "", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.bony"),
          paytot.getCoupon().toStringFormatted("0.00")});
      }

      if (!paytot.getMoneyTransfer().isZero()) {
        this.printExLine(4, 30, new String[] {"", "", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.przelewy"),
          paytot.getMoneyTransfer().toStringFormatted("0.00")});
      }

      if (!paytot.getResidual().isZero()) {
        this.printExLine(4, 30, new String[] {"", "", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.inne"),
          paytot.getResidual().toStringFormatted("0.00")});
      }

      if (!paytot.getCredit().isZero()) {
        this.printExLine(4, 30, new String[] {"", "", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.karty_kredytowe"),
          paytot.getCredit().toStringFormatted("0.00")});
      }
      break;
    }
    amountTotal = TNumbersFactory.createNumber(0);
    for(IFPPayment paytot : info.getPaymentInfo()) {
      if (paytot.isDefaultCurrency()) {
        continue;
      }
      String amountzl_d;
      String amountcur_d = TTools.strMax(String.format("%s%sx%s", paytot.getTotalInCurrency().toStringFormatted("#.##"), paytot.getCurrencyCode(),
          paytot.getCurrencyRate().toStringFormatted("#.####")), 12);
      amountzl_d = paytot.getTotal().toStringFormatted("0.00");
      amountTotal = amountTotal.add(paytot.getTotal());
      this.printExLine(4, 30, new String[] {"", "", amountcur_d, amountzl_d});
    }

    // Unlike the first loop, this one has no break, so each default-currency entry in
    // getPaymentInfo prints its own cash line.
    for(IFPPayment paytot : info.getPaymentInfo()) {
      if (!paytot.isDefaultCurrency()) {
        continue;
      }
      this.printExLine(4, 30, new String[] {"", "", paytot.getCurrencyCode(), info.getTotalCashSale().subtract(amountTotal).toStringFormatted("0.00")});
    }
    this.printExStop(4);
  }  

  /**
   * Sends the stop command through the same busy-waiting path as the reports, because the printer
   * may still be printing when it arrives.
   */
  @Override
  protected void printExStop(int iPrinterType) throws EFiscalPrinterException {
    String buffer;

    buffer = String.format("%sP1;%d;0;0$w", (char) 27, iPrinterType);
    this.sendAndCheckDailyReport(this.calculateChecksum(buffer));

  }

  @Override
  public void printDailyReport(IFPTotalizer[] totalizers) throws EFiscalPrinterException {
    String buff;
    IDateTime today;
    
    // The report date comes from the device clock, not the PC clock. The year is reduced to two
    // digits, so 2024 is sent as 24.
    openConnection();
    today = getDeviceDateTime();
    String cashierAndKeyNo = "";
    // The register number and cashier are appended only when both login values are set and cashier
    // logins are not printed separately.
    if ((this.ecrNumberLogOn != null) && (this.operatorLogOn != null)){
      cashierAndKeyNo = String.format("%s\r%s\r", TTools.strMax(this.ecrNumberLogOn, 8),
                          TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
    }            
    buff = String.format("%sP1;%d;%d;%d#r%s", (char) 27,
            today.getYear() % 2000, today.getMonth(), today.getDay(), this.cfgPrintCashierLogins ? "": cashierAndKeyNo);
    sendAndCheckDailyReport(calculateChecksum(buff));
    // The printer is given 5 s after the report before its clock is corrected. A failed correction
    // is only logged, so the report itself still counts as done.
    TTools.sleep(5000);
    try {
      correctPrinterClock(true);
    } catch (EFiscalPrinterException e) {
      locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterThermal202.Nie_powiodla_sie_korekta_czasu_na_drukarce._") + e.getMessage());
    }
  }
    
  /**
   * Sends a long-running command and waits for the printer to finish. The first DLE check uses the
   * 30 s timeout, then the method polls with ENQ until a status byte arrives. Bit 2 set means
   * success and the method returns. Otherwise the printer's error number decides whether to retry
   * the whole command or throw.
   */
  private void sendAndCheckDailyReport(String message) throws EFiscalPrinterException  {
    long time_drukarka_wykonuje_dziennyraport;
    int errorCode;
    int oldTimeout;
    int attemptsErrorCodeFrm;

    time_drukarka_wykonuje_dziennyraport = System.currentTimeMillis();
    errorCode = 0;
    oldTimeout = this.port.getTimeout();
    attemptsErrorCodeFrm = 0;
    for(int attempt = 0; attempt < 2; attempt++) {
      this.sendOnly(message);
      TTools.sleep(100);
      this.port.setTimeout((int) TIMEOUT_MS_WAIT_FOR_DAILY_REPORT);        // ograniczyc do 30s
      this.checkDLE();
      this.port.setTimeout(oldTimeout);
      byte stsbyte;
      try {
        // Polls until a byte arrives. While the printer stays silent and checkDLE returns false,
        // the user is prompted no more often than every 30 s, and the timer restarts after each
        // prompt. The loop has no exit other than a reply or a port exception.
        while (true) {
          this.debugIt("PC:", "<ENQ>", 0);
          this.port.put((byte) 0x05, true);
            // Incoming 0x11 (ASCII DC1) bytes are skipped, so only a different byte is taken as
            // the status byte.
            do {
                stsbyte = this.port.get();
            } while (stsbyte == 0x11);
          if (port.bytesReceived() != 0) {
            break;
          }
          this.debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterThermal202.(drukarka_nie_odpowiada)"), 0);
          // drukarka wciaz zajeta raportem - informuj uzytkownika co TIMEOUT_MS_WAIT_FOR_DAILY_REPORT
          if (!this.checkDLE() && (System.currentTimeMillis() > (time_drukarka_wykonuje_dziennyraport + TIMEOUT_MS_WAIT_FOR_DAILY_REPORT))) {
            this.debugIt("PC:", Messages.getInstance().getString("TFiscalPrinterThermal202.(okienko_DRUKARKA_ZAJETA_RAPORTEM)"), 0);
            this.errorMessageListener.showErrorMessage(Messages.getInstance().getString("TFiscalPrinterThermal202.Drukarka_jest_zajeta_wykonywaniem_raportu_fiskalnego._Poczekaj_chwile_i_nacisnij_OK"));
            time_drukarka_wykonuje_dziennyraport = System.currentTimeMillis();
          }
        }
      } catch (ESerialPortException e) {
        throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal202.71"), getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
      }
      final boolean stsbyte_cmdsts = ((stsbyte & (1 << 2)) != 0);
      this.debugIt("DF:", String.format("%s (CMD=%b)", Integer.toString(stsbyte, 2), stsbyte_cmdsts), 0);
      if (stsbyte_cmdsts) {
        return;
      }
      // Error 2 sends the command once more, so at most two sends are made. Error 4 resets attempt
      // to 0 before continue adds 1, which keeps the loop alive for up to five 1 s pauses. A
      // printer that keeps reporting 4 therefore gets six sends, after which the method throws.
      if (((errorCode = this.readErrorNo()) == 2) || (errorCode == 4)) {
        if ((errorCode == 4) && (attemptsErrorCodeFrm < 5)) {
          attemptsErrorCodeFrm++;
          TTools.sleep(1000);
          attempt = 0;
        }
        continue;
      }
      // With status bit 2 clear and no error number, the printer is reported as not responding
      // rather than as faulty.
      if (errorCode == 0) {
        throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal202.Drukarka_nie_odpowiada"), getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorCode));
      }
      throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal202.Blad_komunikacji_z_drukarka"), getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorCode));
    }
    // Reached only when the retries ran out. A remembered error number gives a transaction error;
    // otherwise an I/O error is thrown.
    if (errorCode != 0) {
      throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal202.Blad_komunikacji_z_drukarka"), getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorCode));
    }
    throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal202.Blad_komunikacji_z_drukarka"), getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
  }  

  /**
   * Transliterates Polish characters from UTF-8 into the printer's MAZOVIA code page, then removes
   * anything still above 0xFF.
   */
  @Override
  protected String convertPl(String str) {
    return TTools.convertPl(str, TTools.PlCharSet.UTF8, TTools.PlCharSet.MAZOVIA).replaceAll("[^\\x00-\\xFF]", "");
  }
  

  /**
   * Sends the log-off slip, with the name cut to 32 characters and the amount to 8, only when
   * cashier logins are printed. Otherwise it does nothing.
   */
  @Override
  public void operatorLogOff(IFPOperator operatorId, String amountString) throws EFiscalPrinterException {
    String buf;

    if(this.cfgPrintCashierLogins) {
      buf = String.format("%sP0#q%s\r%s\r", (char) 27,
                TTools.strMax(convertPl(formatCashierName(operatorId)),32), TTools.strMax(amountString, 8));
      sendAndCheckDailyReport(calculateChecksum(buf));
    }
  }
   
  
}
