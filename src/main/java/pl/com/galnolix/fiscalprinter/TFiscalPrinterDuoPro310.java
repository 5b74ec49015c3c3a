/*
 * Drives one model of fiscal receipt printer over a serial port on top of the Thermal102 base
 * driver, replacing how receipts are closed, how returnable packages are sent, how reports run and
 * how the printer's error numbers become messages. Each receipt call first skips work in simulate
 * mode, then checks the receipt id with throwBadReceiptId, and uses state shared with the base
 * class: total, totalDiscount, packagesSold, packagesReturned, lineNo and openedReceiptId. Package
 * lines build up the package sums that endFiscalReceipt later adds to or subtracts from the
 * receipt total. Each command string goes through calculateChecksum before it is sent.
 * Card-receipt, prepaid, bill and extra line-discount printing always throw.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterDuoPro310 extends TFiscalPrinterThermal102
    implements IFiscalPrinter {
//  ---------------------------------------------------------------------------

  TFiscalPrinterDuoPro310(ISIngleSectionConfigParams locCfg,
      ISIngleSectionConfigParams fpParams,
      IEventJournal eventJournal, ISerialPort port)
      throws EFiscalPrinterException {
    super(locCfg, fpParams, eventJournal, port);
  }
//  ---------------------------------------------------------------------------

  @Override
  public IFiscalPrinter.FPRecItemRoundupMethod getRecItemRoundupMethod()
  {
    // With per-line discounts printed, the discount is carried in the line value; otherwise it is
    // folded into the unit price.
    if( cfgPrintLineDiscount )
    {
      return IFiscalPrinter.FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_2;
    }
    return IFiscalPrinter.FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
  }
//  ---------------------------------------------------------------------------

  @Override
  public void initialize() throws EFiscalPrinterException
  {
    // The time is stored before any port traffic, so it is set even when the later steps throw.
    lastInitTime = System.currentTimeMillis();
    sendOnly("");
    try
    {
      // A failed clock correction is only logged, so the printer can still be used with a clock
      // that was not adjusted; readStatus still runs afterwards.
      correctPrinterClock(false);
    }
    catch( EFiscalPrinterException ex )
    {
      EFiscalPrinterException.IFPErrorDescription errDesc = ex.getErrorDescription();
      // The error description's message is preferred and the exception's own message is the
      // fallback when there is no description.
      locEventJournal.logEvent(Level.WARNING,errDesc!=null?ex.getErrorDescription().getMessage():ex.getMessage(),ex);
    }
    readStatus();
  }
//  ---------------------------------------------------------------------------

  @Override
  public void endFiscalReceipt(IFiscalPrinter.IFPTransactionId transactionId, INumber pTotal, IFiscalPrinter.IFPDiscount discount, IFiscalPrinter.IFPPayment[] payment, IFiscalPrinter.IFPTransactionExtInfo[] extInfo) throws EFiscalPrinterException
  {
    // Up to five header lines are sent. Slots are filled in order through kNaglowka, and slots
    // left empty are passed as empty strings.
    String itemName[] = new String[]
    {
      "", "", "", "", "", ""
    };
    INumber cash = TNumbersFactory.createNumber(0), card = TNumbersFactory.createNumber(0), check = TNumbersFactory.createNumber(0), coupon = TNumbersFactory.createNumber(0), change = TNumbersFactory.createNumber(0), amount;
    int discType;
    String paraRTP = "";
    String paraRTR = "";
    String paraRTA = "";
    String paraRTS = "";
    INumber dodDiscountSum = TNumbersFactory.createNumber(0), dodDiscountItemValue = TNumbersFactory.createNumber(0);
    INumber receiptTotal;

    // In simulate mode nothing is sent, but the open receipt id is still cleared, so the next
    // receipt starts fresh.
    if( transactionId != null && ((TTransactionId) transactionId).simulateMode )
    {
      openedReceiptId = null;
      return;
    }
    throwBadReceiptId(transactionId);
    debugIt("", Messages.getInstance().getString("TFiscalPrinterDuoPro310.###_TOTAL_przyslany_z_paragonu_") + pTotal, 0);
    debugIt("", Messages.getInstance().getString("TFiscalPrinterDuoPro310.###_TOTAL_obliczony_przez_sterownik_") + (total.add(packagesSold.sum()).subtract(packagesReturned.sum())), 0);
    if( !packagesReturned.isEmpty() )
    {
      debugIt("", Messages.getInstance().getString("TFiscalPrinterDuoPro310.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0);
    }
    if( !packagesSold.isEmpty() )
    {
      debugIt("", Messages.getInstance().getString("TFiscalPrinterDuoPro310.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0);
    }
    // The total sent to the printer is the driver's own total with packages added in. Example:
    // total 50.00, packages sold 2.00, returned 1.00 gives 51.00.
    receiptTotal = TNumbersFactory.createNumber(total);
    receiptTotal = receiptTotal.add(packagesSold.sum());
    receiptTotal = receiptTotal.subtract(packagesReturned.sum());
    int kNaglowka = 0;

    // The first header line always holds the system number of the open receipt, so kNaglowka is at
    // least 1 from here on.
    itemName[kNaglowka++] = "#" + ((TTransactionId) openedReceiptId).systemNo;
    String etiUslugi = createAdditionalLines(extInfo);
    if( etiUslugi.length() > 0 )
    {
      itemName[kNaglowka++] = etiUslugi;
    }
    // Each of the three configured lines is used only if non-empty and is cut to 80 characters.
    if( cfgDodLinia[0].length() != 0 )
    {
      itemName[kNaglowka++] = TTools.strMax(convertPl(cfgDodLinia[0]), 80);
    }
    if( cfgDodLinia[1].length() != 0 )
    {
      itemName[kNaglowka++] = TTools.strMax(convertPl(cfgDodLinia[1]), 80);
    }
    if( cfgDodLinia[2].length() != 0 )
    {
      itemName[kNaglowka++] = TTools.strMax(convertPl(cfgDodLinia[2]), 80);
    }
    // Caps the header count at five so it matches the five itemName slots passed in the command
    // below.
    if( kNaglowka > 5 )
    {
      kNaglowka = 5;
    }

    switch( discount.getType() )
    {
      // A NONE discount must have a zero value; any other value is rejected as an undefined
      // discount type.
      case NONE:
        if( !discount.getValue().isZero() )
        {
          throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterDuoPro310.Niezdefiniowany_rodzaj_rabatu"), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
        }
        discType = 0;
        break;

      case VALUE:
        // Value discounts at receipt level are never accepted by this model.
        throw new EFiscalPrinterException(Messages.getInstance().getString(""), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
      case RATE:
        // A positive rate maps to type 1. Zero or negative maps to type 2, and the command carries
        // only the absolute value, so the sign survives only in discType.
        if( discount.getValue().signum() > 0 )
        {
          discType = 1;
        }
        else
        {
          discType = 2;
        }
        break;

      default:
        discType = 0;
        break;
    }
    // Only the first default-currency payment is used; the break skips any later one. Credit is
    // summed into card and residual into coupon. If no payment is in the default currency, every
    // amount stays zero and both codes stay empty.
    for( IFiscalPrinter.IFPPayment pay : payment )
    {
      if( pay.isDefaultCurrency() )
      {
        cash = pay.getCash();
        change = pay.getChange();
        card = pay.getCard().add(pay.getCredit());
        check = pay.getCheck();
        coupon = pay.getCoupon().add(pay.getResidual());
        paraRTP = convertPl(pay.getCardCode());
        paraRTR = convertPl(pay.getCheckNumber());
        break;
      }
    }
    // Foreign-currency payments with a non-zero total each add one header line while fewer than
    // five lines are in use; the rest are not printed. amount is cash minus change, and amountPLN
    // comes from divideStd on receiptTotal with the payment's rate and scale 2.
    for( IFiscalPrinter.IFPPayment pay : payment )
    {
      if( pay.isDefaultCurrency() )
      {
        continue;
      }
      if( pay.getTotalInCurrency().isZero() )
      {
        continue;
      }
      if( kNaglowka < 5 )
      {
        String symWaluty = convertPl(pay.getCurrencyCode());
        amount = pay.getCash().subtract(pay.getChange());
        INumber amountPLN = receiptTotal.divideStd(pay.getCurrencyRate(), 2);
        itemName[kNaglowka++] = String.format("", amount.toStringFormatted("0.00"), pay.getCashInCurrency().toStringFormatted("0.00"), pay.getChangeInCurrency().toStringFormatted("0.00"), TTools.strMax(symWaluty, 3), pay.getCurrencyRate().toStringFormatted("0.0000"), amountPLN.toStringFormatted("0.00"));
      }
    }
    String cashierField;
    // When configured, the customer NIP from extInfo (up to 17 characters) replaces the cashier
    // name, and the operator name is the fallback when none is found.
    if( cfgPrintNipNumberOnCashierField )
    {
      cashierField = getCustomerNIP(extInfo, 17, true);
      if( cashierField == null )
      {
        cashierField = TTools.strMax(convertPl(formatCashierName(operator)), 17);
      }
    }
    else
    {
      cashierField = TTools.strMax(convertPl(formatCashierName(operator)), 17);
    }

    // Each payment form and package direction is passed as a 0/1 flag (1 when its amount is
    // non-zero), followed by the matching amounts, all formatted to two decimals.
    String cmd = String.format("", kNaglowka, 0, 0, discType,
                               cash.isZero() ? 0 : 1, //val0, - gotówka
                               card.isZero() ? 0 : 1, //val0, - karta
                               check.isZero() ? 0 : 1, //val0, - czek
                               coupon.isZero() ? 0 : 1, //val0, - bon
                               packagesSold.sum().isZero() ? 0 : 1, //val0, - sprzedaż opakowań
                               packagesReturned.sum().isZero() ? 0 : 1, //val0, - zwrot opakowań
                               1,
                               String.format("",
                                             TTools.strMax(ecrNumber, 2), cashierField),
                               itemName[0], itemName[1], itemName[2], itemName[3], itemName[4], paraRTP, paraRTR, paraRTA, paraRTS, receiptTotal.toStringFormatted("0.00"),
                               discount.getValue().abs().toStringFormatted("0.00"),
                               cash.toStringFormatted("0.00"),
                               card.toStringFormatted("0.00"),
                               check.toStringFormatted("0.00"),
                               coupon.toStringFormatted("0.00"),
                               packagesSold.sum().toStringFormatted("0.00"),
                               packagesReturned.sum().toStringFormatted("0.00"),
                               change.toStringFormatted("0.00"));
    try
    {
      // The receipt is reset only after the end command succeeds.
      sendEndTransaction(calculateChecksum(cmd));
      resetReceipt();
    }
    catch( EFiscalPrinterException ex )
    {
      // On failure an extra checksummed command is sent and the exception is rethrown, so
      // openedReceiptId is left set because the line that clears it is not reached.
      sendOnly(calculateChecksum(""));
      throw ex;
    }

    debugIt("", Messages.getInstance().getString("TFiscalPrinterDuoPro310.###_Zakonczono_poprawnie"), 0);
    openedReceiptId = null;
  }

  /**
   * Builds the text for extra receipt lines. A total-discount entry comes first, and only when
   * discounts are not printed per line. It is followed by loyalty points, the points total and the
   * customer card from extInfo.
   */
  protected String createAdditionalLines(IFiscalPrinter.IFPTransactionExtInfo[] extInfo)
  {
    StringBuilder result = new StringBuilder();

    if( !cfgPrintLineDiscount )
    {
      if( !totalDiscount.isZero() )
      {
        result.append(String.format("", 39, totalDiscount.toStringFormatted("0.00")));
      }
    }
    // Entries of any other type keep infoType -1 and are skipped. Each value is cut to 25
    // characters.
    for( IFPTransactionExtInfo info : extInfo )
    {
      int infoType = -1;
      String infoValue = info.getInfo();
      switch( info.getType() )
      {
        case LS_POINTS:
          infoType = 41;
          break;
        case LS_POINTS_TOTAL:
          infoType = 42;
          break;
        case CUSTOMER_CARD:
          infoType = 6;
          break;
        default:
          break;
      }
      if( infoType >= 0 )
      {
        String line = String.format("", infoType, TTools.strMax(infoValue, 25));
        // An entry is added only while the whole text stays under 80 characters. One that does not
        // fit is dropped, but a later, shorter entry can still be added.
        if( result.length() + line.length() < 80 )
        {
          result.append(line);
        }
      }
    }
    return result.toString();
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printRecPackage(IFiscalPrinter.IFPTransactionId transactionId, String description, INumber quantity, INumber unitPrice, IFiscalPrinter.IFPDiscount discount) throws EFiscalPrinterException
  {
    int dzialOpak;

    if( transactionId != null && ((TTransactionId) transactionId).simulateMode )
    {
      return;
    }

    throwBadReceiptId(transactionId);
    // The price is rounded to two places before it is stored in the package sums and sent, so the
    // sums and the printout agree.
    unitPrice = unitPrice.round(2);

    // This class reports fractional package quantities as not allowed, so a quantity with negative
    // getPrecission() is rejected here.
    if( !isPackageFractionalQuantityAllowed() )
    {
      if( quantity.getPrecission() < 0 )
      {
        throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterDuoPro310.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
      }
    }
    // A positive quantity is a sale and goes to the slot numbered by lineNo. Zero or negative is a
    // return and goes to slot 0. The absolute quantity is stored in either case.
    if( quantity.signum() > 0 )
    {
      dzialOpak = lineNo;
      packagesSold.add(description, quantity.abs(), unitPrice);
    }
    else
    {
      dzialOpak = 0;
      packagesReturned.add(description, quantity.abs(), unitPrice);
    }
    localPrintRecPackageDuoPro(dzialOpak, description, quantity.abs(), unitPrice);
    // lineNo advances on every package line, including returns, so the next sold package gets a
    // new number.
    ++lineNo;
  }
//  ---------------------------------------------------------------------------

  @Override
  public void stornoRecPackage(IFiscalPrinter.IFPTransactionId transactionId, String description, INumber quantity, INumber unitPrice) throws EFiscalPrinterException
  {
    int dzialOpak;

    // Mirror of printRecPackage: a positive quantity here cancels by counting as a return, and a
    // non-positive one counts as a sale.
    if( transactionId != null && ((TTransactionId) transactionId).simulateMode )
    {
      return;
    }
    throwBadReceiptId(transactionId);
    unitPrice = unitPrice.round(2);

    if( !isPackageFractionalQuantityAllowed() )
    {
      if( quantity.getPrecission() < 0 )
      {
        throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterDuoPro310.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
      }
    }
    if( quantity.signum() > 0 )
    {
      dzialOpak = 0;
      packagesReturned.add(description, quantity.abs(), unitPrice);
    }
    else
    {
      dzialOpak = lineNo;
      packagesSold.add(description, quantity.abs(), unitPrice);
    }

    localPrintRecPackageDuoPro(dzialOpak, description, quantity.abs(), unitPrice);
    // As in printRecPackage, lineNo advances for every line sent.
    ++lineNo;
  }
//  ---------------------------------------------------------------------------

  protected void localPrintRecPackageDuoPro(int dzialOpak, String description, INumber quantity, INumber unitPrice) throws EFiscalPrinterException
  {
    INumber cenaRazemBezRabatu;
    quantity = quantity.round(0);
    cenaRazemBezRabatu = quantity.multiply(unitPrice).round(2);
    String calCommand = String.format(
        "",
        dzialOpak, //dzial op.
        TTools.strMax(convertPl(description), 40),
        quantity.toStringFormatted("0"),
        unitPrice.toStringFormatted("0.00"),
        cenaRazemBezRabatu.toStringFormatted("0.00"));
    calCommand = calculateChecksum(calCommand);

    sendAndCheck(calCommand, 4000);
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printCustomReport(IFPCustomShiftReportDef reportDef) throws EFiscalPrinterException
  {
    // Totalizers are cleared only after the report has printed; an exception from the report skips
    // the clearing.
    printCustomReportF(reportDef);
    clearPrinterTotalizers();
  }
//  ---------------------------------------------------------------------------

  protected void clearPrinterTotalizers()
  {
    if( !cfgClearPrinterTotalizers )
    {
      return;
    }
    locEventJournal.logEvent(Level.FINER, "  -> clearPrinterTotalizers()");
    try
    {
      sendAndCheck(calculateChecksum(""));
      readStatus();
      if( !status.totalCash.isZero() )
      {
        IFPOperator oper = TFiscalPrinterFactory.createFPOperator(Messages.getInstance().getString("TFiscalPrinterDuoPro310.Zerowanie_drukarki"), "", Messages.getInstance().getString("TFiscalPrinterDuoPro310.Zerowanie_drukarki"), "", "");
        cashOut(oper, ecrNumber, status.totalCash, "", "");
      }
    }
    catch( EFiscalPrinterException ex )
    {
      locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_podczas_zerowania_licznika_gotowki_na_drukarce"), ex);
    }
    locEventJournal.logEvent(Level.FINER, "  <- clearPrinterTotalizers()");
  }

  @Override
  public void printDailyReport(IFPTotalizer[] totalizer) throws EFiscalPrinterException
  {
    openConnection();
    // The old timeout is saved before the device time is read and the timeout is raised to 30000,
    // and the finally block restores it after the report.
    int oldTimeout = port.getTimeout();
    IDateTime prTime = getDeviceDateTime();
    port.setTimeout(30000);
    String operatorInfo = "";
    try
    {
      // Operator info is built only when both the logged-on terminal number and operator are
      // known. The number is cut to 8 characters and the name to 17.
      if( ecrNumberLogOn != null && operatorLogOn != null )
        operatorInfo = String.format("",
                                     TTools.strMax(ecrNumberLogOn, 8),
                                     TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));

      // The date comes from the printer's own clock, with the year taken modulo 2000. The operator
      // info is left out when cfgPrintCashierLogins is set.
      String cmd = String.format("",
                                 (prTime.getYear() % 2000), prTime.getMonth(), prTime.getDay(),
                                 cfgPrintCashierLogins == true ? "" : operatorInfo);

      sendAndCheck(calculateChecksum(cmd));

      try
      {
        // Clock correction runs after the report with argument true. Its failure is logged so the
        // completed report is not reported as failed.
        correctPrinterClock(true);
      }
      catch( EFiscalPrinterException ex )
      {
        locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterDuoPro310.Nie_powiodla_sie_korekta_czasu_na_drukarce._") + ex.getMessage());
      }

    }
    finally
    {
      port.setTimeout(oldTimeout);
    }

  }

//  ---------------------------------------------------------------------------
  @Override
  public boolean isAdditionalDiscountAllowed()
  {
    return false;
  }
//  ---------------------------------------------------------------------------

  @Override
  public boolean isCashCalculated()
  {
    return true;
  }
//  ---------------------------------------------------------------------------

  @Override
  public boolean isDepositAsOnlyItemAllowed()
  {
    return true;
  }
//  ---------------------------------------------------------------------------

  @Override
  public boolean isDepositInFirstLineAllowed()
  {
    return false;
  }
//  ---------------------------------------------------------------------------

  @Override
  public boolean isDepositReturnedInFirstLineAllowed()
  {
    return true;
  }
//  ---------------------------------------------------------------------------

  @Override
  public boolean isDiscountLinesCountLimited()
  {
    return true;
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printRTAS(ICardPaymentPrinter.IEFTPrintableData data, boolean onHeader) throws ECardPaymentPrinterException
  {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printRTAP(ICardPaymentPrinter.IEFTPrintableData data, boolean onHeader) throws ECardPaymentPrinterException
  {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printRTAN(ICardPaymentPrinter.IEFTPrintableData data, boolean onHeader) throws ECardPaymentPrinterException
  {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printRTD(ICardPaymentPrinter.IEFTPrintableData data, boolean onHeader) throws ECardPaymentPrinterException
  {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printRTE(ICardPaymentPrinter.IEFTPrintableData data, boolean onHeader) throws ECardPaymentPrinterException
  {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printRTC(ICardPaymentPrinter.IEFTPrintableData data, boolean onHeader) throws ECardPaymentPrinterException
  {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printPrepaid(IPrepaidPrintableData data, boolean onHeader) throws EPrepaidPrinterException
  {
    throw new EPrepaidPrinterException(
        Messages.getInstance().getString(""));
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printBill(IBillPrintableData data, boolean onHeader) throws EPrepaidPrinterException
  {
    throw new EPrepaidPrinterException(
        Messages.getInstance().getString(""));
  }
//  ---------------------------------------------------------------------------

  @Override
  public boolean isPackageFractionalQuantityAllowed()
  {
    return false;
  }
//  ---------------------------------------------------------------------------

  @Override
  public void printAddItemDiscount(IFPTransactionId transactionId, IFPItemDiscount[] discounts, boolean isAbsoluteDiscount, boolean isMonectaryDiscount) throws EFiscalPrinterException
  {
    throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_wydruku_dodatkowego_rabatu_w_liniach"));
  }
//  ---------------------------------------------------------------------------

  @Override
  protected TFiscalPrinterThermal102.ISuplementaryMessage getSuplementaryMessage(final int _errNo)
  {
    final String errMsg[] = new String[]
    {
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Operacja_niedozwolona_w_czasie_trwania_transakcji."),//1
      Messages.getInstance().getString(""),//2

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Zapelniony_rejestr_stawek_PTU_(zapisano_30_zmian_stawek)."),//3
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Bledny_NIP_lub_numer_unikatowy."),//4
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Proba_zaprogramowania_NIP_lub_numeru_unikatowego_w_przypadku,_gdy_byl_juz_zaprogramowany."),//5

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_z_powodu_nie_zaprogramowania_numeru_unikatowego."),//6
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_numeru_NIP."), //7
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_naglowka_firmowego_(nazwy_i_adresu_podatnika)."),//8

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_-_drukarka_jest_w_trybie_serwisowym."),//9
      Messages.getInstance().getString(""),//10

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Wystapil_blad_pamieci_flash."),//11
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Wystapil_blad_pamieci_EEPROM"), //12

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_bazy_towarowej."), //13
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Baza_towarowa_zostala_skasowana._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy."), //14
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Wystapilo_zerowanie_pamieci_RAM._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy."),//15
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Nastapila_zmiana_daty,_a_nie_wykonano_raportu_fiskalnego_dobowego_-_nalezy_wykonac_raport_dobowy."),//16
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Totalizer_jest_zapelniony_-_nalezy_wykonac_raport_dobowy"),//17

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Bledny_klucz_pamieci_fiskalnej"), //18
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Bledny_parametr_klucz"), //19 
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_wymaga_wlaczenia_trybu_serwisowego")
    };

    return new TFiscalPrinterThermal102.ISuplementaryMessage()
    {

      @Override
      public boolean consumed()
      {
        // Numbers outside 140 to 159 are not consumed, which sends getErrorDescription to its main
        // table.
        return _errNo >= 140 && _errNo <= 159;
      }

      @Override
      public String getMessage()
      {
        if( _errNo < 140 || _errNo > 159 )
        {
          return "";
        }
        else
        {
          return errMsg[_errNo - 140];
        }
      }
    };

  }

  /**
   * Delegates to printCustomReport, so a cash status report also clears the totalizers when
   * configured.
   */
  @Override
  public void printCashStatusReport(IFPCustomShiftReportDef reportDef) throws EFiscalPrinterException
  {
    printCustomReport(reportDef);
  }

  /**
   * Only the default-currency payment value is passed on to the single-amount overload; other
   * currency entries are not used here.
   */
  @Override
  public void cashIn(IFPOperator operator, String ecrNumber, String extraLine1, String extraLine2, IFPCurrencyPayment[] currencyPayment) throws EFiscalPrinterException
  {
    cashIn(operator, ecrNumber, getDefaultPayment(currencyPayment).getValue(), extraLine1, extraLine2);
  }

  @Override
  public void cashOut(IFPOperator operator, String ecrNumber, String extraLine1, String extraLine2, IFPCurrencyPayment[] currencyPayment) throws EFiscalPrinterException
  {
    cashOut(operator, ecrNumber, getDefaultPayment(currencyPayment).getValue(), extraLine1, extraLine2);
  }

  /**
   * Resolves the text for a printer error number. Numbers 140 to 159 come from
   * getSuplementaryMessage. Numbers below the 43-entry errMsg table index it directly, for example
   * 3 gives errMsg[3]. Any other number keeps the unknown-error message. The number and its text
   * are logged before the description is built.
   */
  @Override
  protected EFiscalPrinterException.IFPErrorDescription getErrorDescription(EFiscalPrinterException.FPErrorType errType, final int errNo)
  {
    final String errMsg[] = new String[]
    {
      Messages.getInstance().getString(""),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.nie_wystepuje"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_bajtu_kontrolnego"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Zla_ilosc_parametrow"),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_parametru_sterujacego"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_operacji_z_zegarem_RTC_lub_nie_ustawiona_data_i_czas"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_operacji_z_pamiecia_fiskalnej"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Data_wczesniejsza_od_daty_ostatniego_zapisu_w_pamieci_fiskalnej"),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_-_niezerowe_totalizery"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      Messages.getInstance().getString(""),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Zla_ilosc_wartosci_PTU_lub_blad_wartosci_PTU"),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Bledny_naglowek_(np._za_dlugi_lub_zawierajacy_niedozwolone_znaki)"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_dodatkowych_linii_tekstu_(np._za_dlugie)"),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_parametru_nazwa_(np._zbyt_dluga_lub_pusta)"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_parametru_ilosc_(pusty,_zbyt_dlugi,_ilosc__0)"),
      Messages.getInstance().getString(""),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_parametru_CENA_(format,_zakres)"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_parametru_BRUTTO_lub_RABAT_(format,_zakres,_ILOSC_x_CENA__BRUTTO)"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Rozkaz_linii_paragonu_odebrany_przez_drukarke_poza_trybem_transakcji"),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Przepelnienie_lub_wartosc_ujemna_jednego_z_rejestrow_paragonu_(np._w_wyniku_wykonania_operacji_STORNO)"),
      Messages.getInstance().getString(""),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_kodu_terminala_/_kasjera,_linii_tekstu_informacyjnego,_nazwy_karty,_czeku_lub_bonu,"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_kwot_zwiazanych_z_formami_platnosci_lub_rozliczeniem_opakowan_zwrotnych"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_kwoty_TOTAL_lub_RABAT"),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Przepelnienie_totalizera"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Proba_pozytywnego_zakonczenia_paragonu,_ktory_nie_zostal_jeszcze_otwarty"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_kwoty_WPLATA_lub_WYPLATA"),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Przepelnienie_jednego_z_rejestrow_kasowych"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      Messages.getInstance().getString(""),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_napisu_kasjer"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Zerowy_stan_totalizerow_(raport_fiskalny_dobowy)"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Operacja_przerwana_z_klawiatury_drukarki"),
      Messages.getInstance().getString(""),
      Messages.getInstance().getString(""),

      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_napisu_numer_kasy"),
      Messages.getInstance().getString("TFiscalPrinterDuoPro310.Blad_napisu_numer_kasjera")
    };

    String info = Messages.getInstance().getString("TFiscalPrinterDuoPro310.nieznany_blad_przeslany_przez_drukarke");
    if( getSuplementaryMessage(errNo).consumed() )
    {
      info = getSuplementaryMessage(errNo).getMessage();
    }
    else
    {
      if( errNo < errMsg.length )
      {
        info = errMsg[errNo];
      }
    }

    debugIt("", "### errno: " + String.format("", errNo) + "(" + info + ")", 0);

    return new TFPErrorDescription(
        errType,
        errNo, info);
  }
}
