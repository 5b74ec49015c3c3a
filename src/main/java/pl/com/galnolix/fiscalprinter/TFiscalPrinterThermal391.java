/*
 * Drives a fiscal printer by reusing the Thermal 102 driver's receipt state and serial exchange,
 * and overrides how a receipt is closed, how custom reports wait, how line discounts are rounded
 * and which features are reported. endFiscalReceipt combines the totals, package sums, discount
 * and open receipt id kept by the base class with the caller's payments into one escape-sequence
 * frame. It sends that frame and then clears the receipt. Bill, prepaid, card-terminal slip and
 * additional item discount printing always throw. Currency-array cash-in and cash-out pass only
 * the default currency value to the inherited overloads.
 */
package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Sterownik drukarki fiskalnej zrealizowany w oparciu o sterownik Thermal 102.
 *
 */
public class TFiscalPrinterThermal391 extends TFiscalPrinterThermal102 implements IFiscalPrinter {

  /**
   * All setup is delegated to the base driver; this subclass adds no fields of its own.
   */
  public TFiscalPrinterThermal391(ISIngleSectionConfigParams configParams, ISIngleSectionConfigParams configDLL,
      IEventJournal journal, ISerialPort serialPort)
      throws EFiscalPrinterException {
    super(configParams, configDLL, journal, serialPort);
  }

  /**
   * The body is empty, so printing a package line sends nothing to the printer.
   */
  @Override
  protected void localPrintRecPackage(int packageType, INumber count,
      INumber packagePriceInPl) throws EFiscalPrinterException {
  }

  @Override
  public FPRecItemRoundupMethod getRecItemRoundupMethod() {
    // Rounding follows the line-discount setting: DISCOUNT_IN_VALUE_2 when discounts are printed
    // per line, otherwise DISCOUNT_IN_PRICE. In the second case endFiscalReceipt adds the
    // accumulated total discount as a footer line.
    if (cfgPrintLineDiscount) {
      return FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_2;
    }

    return FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
  }

  @Override
  public void endFiscalReceipt(IFPTransactionId transactionId, INumber recTotalInPln,
      IFPDiscount discount, IFPPayment[] payment, IFPTransactionExtInfo[] transactionExtInfo)
      throws EFiscalPrinterException {
    String buffer;
    IFPPayment defaultPayment;

    // Linie dodatkowe
    String cDodLinia[] = new String[5];
    // iDodLinia counts the filled footer slots and is sent as the first numeric field. Slots start
    // as empty strings, so unused ones go out as empty segments between carriage returns.
    int iDodLinia = 0;
    cDodLinia[0] = "";
    cDodLinia[1] = "";
    cDodLinia[2] = "";
    cDodLinia[3] = "";
    cDodLinia[4] = "";

    // Wpłaty
    INumber cash = TNumbersFactory.ZERO;
    INumber card = TNumbersFactory.ZERO;
    INumber check = TNumbersFactory.ZERO;
    INumber coupon = TNumbersFactory.ZERO;

    // Reszta
    INumber change = TNumbersFactory.ZERO;

    // Numery
    String CardNo = "";
    String CheckNo = "";
    INumber ChangeInCur = TNumbersFactory.ZERO;

    // An id in simulate mode skips the whole printer exchange. Only openedReceiptId is
    // cleared. Any other IFPTransactionId implementation fails on this cast.
    TTransactionId transactionIdentyfier = (TTransactionId) transactionId;

    // Sprawdzenie, czy paragon nie był fiskalizowany w trybie symulacji.
    if (!((transactionIdentyfier != null) && transactionIdentyfier.simulateMode)) {
      // Kontrola transakcji
      throwBadReceiptId(transactionId);

      // Kontrola sumy
      debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal391.###_TOTAL_przyslany_z_paragonu_") + recTotalInPln, 0);
      // Logs total plus packages sold minus packages returned, for example 20.00 + 0.50 − 1.00 =
      // 19.50. The value is only logged and is not compared with recTotalInPln.
      debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal391.###_TOTAL_obliczony_przez_sterownik_")
          + total.add(packagesSold.sum()).subtract(packagesReturned.sum()), 0);

      // Ostrzeżenia o opakowaniach
      if (!packagesReturned.isEmpty()) {
        debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal391.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0);
      }
      if (!packagesSold.isEmpty()) {
        debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal391.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0);
      }

      // The sent total copies total without package sums, because packages sold and returned have
      // their own amount fields in the frame.
      INumber recTotal = TNumbersFactory.createNumber(total);

      // Obsługa rabatu
      int discountCode;
      // A NONE discount with a nonzero value is rejected, and VALUE is always rejected. RATE maps
      // to code 1 for a positive value and code 2 otherwise, so +5 gives 1 and both −5 and 0 give
      // 2. Any other type gives 0.
      switch (discount.getType()) {
        case NONE:
          if (!discount.getValue().isZero()) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal391.Niezdefiniowany_rodzaj_rabatu"),
                getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
          }
          discountCode = 0;
          break;

        case RATE:
          discountCode = (discount.getValue().signum() > 0) ? 1 : 2;
          break;

        case VALUE:
          throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal391.Drukarka_nie_obsluguje_rabatu_kwotowego_od_transakcji"),
              getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));

        default:
          discountCode = 0;
          break;
      }

      // Domyślna płatność
      defaultPayment = null;
      // The first payment flagged as default currency wins. If none is flagged, every payment
      // amount stays zero and the card and check numbers stay empty.
      for (IFPPayment p : payment) {
        if (p.isDefaultCurrency()) {
          defaultPayment = p;
          break;
        }
      }

      if (defaultPayment != null) {
        cash = defaultPayment.getCash();
        change = defaultPayment.getChange();
        // Credit is folded into card and residual into coupon, because the frame has only four
        // payment amount fields.
        card = defaultPayment.getCard().add(defaultPayment.getCredit());
        check = defaultPayment.getCheck();
        coupon = defaultPayment.getCoupon().add(defaultPayment.getResidual());

        CardNo = convertPl(defaultPayment.getCardCode());
        CheckNo = convertPl(defaultPayment.getCheckNumber());
      }

      // Wpłaty w walutach obcych
      for (IFPPayment p : payment) {
        // Each foreign-currency payment with a nonzero total takes one footer line while a slot is
        // free, so a sixth one is dropped.
        if (!p.isDefaultCurrency() && !p.getTotalInCurrency().isZero() && (iDodLinia < 5)) {
          // Złoty value of the exchange: cash minus change of that payment, for example 100.00 −
          // 20.00 = 80.00.
          INumber changeInPoland = p.getCash().subtract(p.getChange());
          String s = String.format(
              Messages.getInstance().getString("TFiscalPrinterThermal391.Wymiana_%s%s_x_%s__%szl"),
              p.getCashInCurrency().toStringFormatted("0.00"),
              TTools.strMax(p.getCurrencyCode(), 3),
              p.getCurrencyRate().toStringFormatted("0.0000"),
              changeInPoland.toStringFormatted("0.00"));
          // Left padding to 40 characters right-aligns the text. Longer text is left as is here
          // and cut to 40 characters after convertPl.
          while (s.length() < 40) {
            s = " " + s;
          }

          if (iDodLinia < cDodLinia.length) {
            cDodLinia[iDodLinia++] = TTools.strMax(convertPl(s), 40);
          }
        }
      }

      // Informacja o udzielonym rabacie
      if (!cfgPrintLineDiscount && !totalDiscount.isZero()) {
        buffer = String.format(Messages.getInstance().getString("TFiscalPrinterThermal391.UDZIELONO_RABATU_%20szl"), totalDiscount.toStringFormatted("0.00"));

        if (iDodLinia < cDodLinia.length) {
          cDodLinia[iDodLinia++] = TTools.strMax(convertPl(buffer), 40);
        }
      }

      // Nr transakcji
      if (iDodLinia < cDodLinia.length) {
        // The system number comes from openedReceiptId, not from the transactionId argument. It is
        // skipped when five currency lines have already filled all slots.
        cDodLinia[iDodLinia++] = Messages.getInstance().getString("TFiscalPrinterThermal391._________Nr_systemowy_") + ((TTransactionId) openedReceiptId).systemNo;
      }

      // Dodatkowa linia 1 z konfiguracji
      if ((cfgDodLinia[0].length() != 0) && (iDodLinia < cDodLinia.length)) {
        cDodLinia[iDodLinia++] = TTools.strMax(convertPl(cfgDodLinia[0]), 40);
      }

      // Dodatkowa linia 2 z konfiguracji
      if ((cfgDodLinia[1].length() != 0) && (iDodLinia < cDodLinia.length)) {
        cDodLinia[iDodLinia++] = TTools.strMax(convertPl(cfgDodLinia[1]), 40);
      }

      // Dodatkowa linia 3 z konfiguracji
      if ((cfgDodLinia[2].length() != 0) && (iDodLinia < cDodLinia.length)) {
        cDodLinia[iDodLinia++] = TTools.strMax(convertPl(cfgDodLinia[2]), 40);
      }


      // Budowa komendy
      String requestString = String.format(
          "\u001bP"
          + "%d" + ";" // liczba wierszy
          + "%d" + ";"
          + "%d" + ";"
          + "%d" + ";" // kod rabatu podsumowania transakcji
          + "%d" + ";" // flagi wpłat
          + "%d" + ";"
          + "%d" + ";"
          + "%d" + ";"
          + "%d" + ";"
          + "%d" + ";"
          + "%d" +
          "$x%s" + // nr kasy
          "\r%s" + // wiersz 1
          "\r%s" + // wiersz 2
          "\r%s" + // wiersz 3
          "\r%s" + // wiersz 4
          "\r%s" + // wiersz 5
          "\r%s" + // wiersz 6 /kod karty
          "\r%s" + // wiersz 7 /nr czeku
          "\r%s" + // wiersz 8
          "/%s" + // suma
          "/%s" + // rabat
          "/%s" + // gotówka
          "/%s" + // karta
          "/%s" + // czek
          "/%s" + // kupon
          "/%s" + // opakowania sprzedane
          "/%s" + // opakowania zwrócone
          "/%s" + // reszta
          "/",

          iDodLinia, // liczba linii dodatkowych
          0,
          0,
          discountCode,
          (cash.isZero() ? 0 : 1),
          (card.isZero() ? 0 : 1),
          (check.isZero() ? 0 : 1),
          (coupon.isZero() ? 0 : 1),
          (packagesSold.sum().isZero() ? 0 : 1),
          (packagesReturned.sum().isZero() ? 0 : 1),
          1,

          String.format("%2s%s", TTools.strMax(ecrNumber, 2), "x"),
          cDodLinia[0], // linia dodatkowa 1
          cDodLinia[1], // linia dodatkowa 2
          cDodLinia[2], // linia dodatkowa 3
          cDodLinia[3], // linia dodatkowa 4
          cDodLinia[4], // linia dodatkowa 5
          CardNo, // kod karty
          CheckNo, // nr czeku
          "",
          recTotal.toStringFormatted("0.00"),
          discount.getValue().abs().toStringFormatted("0.00"),
          cash.toStringFormatted("0.00"),
          card.toStringFormatted("0.00"),
          check.toStringFormatted("0.00"),
          coupon.toStringFormatted("0.00"),
          packagesSold.sum().toStringFormatted("0.00"),
          packagesReturned.sum().toStringFormatted("0.00"),
          change.toStringFormatted("0.00"));
      // Przesłanie komendy
      try {
        // The frame holds eleven numeric fields: the footer count, two zeros, the discount code,
        // six 0/1 flags (cash, card, check, coupon, packages sold, packages returned) and a final
        // 1. Next comes "$x" with the ECR number right-aligned in two characters plus "x". Then
        // eight CR-prefixed lines: five footer lines, card code, check number and an empty line.
        // Last are nine slash-separated two-decimal amounts. The discount goes out as an absolute
        // value; its sign travels in the discount code.
        sendEndTransaction(requestString);
        // Reached only after a successful send, so a failed close leaves the receipt state in
        // place.
        resetReceipt();
      } catch (EFiscalPrinterException e) {
        // After a failure a short ESC P frame with 0 and "$e" is checksummed and sent, then the
        // original exception is rethrown. An exception from this send would replace the original
        // one.
        sendOnly(calculateChecksum("\u001bP" + 0 + "$" + "e"));
        throw e;
      }

      debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal391.###_Zakonczono_poprawnie"), 0);
    }

    // Cleared on both the simulate and the normal path, but not when an exception leaves the
    // method first.
    openedReceiptId = null;
  }

  @Override
  public void printCustomReport(IFPCustomShiftReportDef customShiftReportDef)
      throws EFiscalPrinterException {
    // The inherited printCustomReportF does the printing; the fixed pause comes after it.
    printCustomReportF(customShiftReportDef);

    try {
      // Every custom report call blocks for about five seconds after printing. An interrupt ends
      // the wait early and the thread's interrupt status is restored.
      Thread.sleep(5000);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void printCashStatusReport(IFPCustomShiftReportDef customShiftReportDef)
      throws EFiscalPrinterException {
    // Cash status reports take the custom report path, five-second wait included.
    printCustomReport(customShiftReportDef);
  }

  @Override
  public void printBill(IBillPrintableData billPrintableData, boolean reprintFlag)
      throws EPrepaidPrinterException {
    // Bill payment slips are unsupported; the method always throws.
    throw new EPrepaidPrinterException(
        Messages.getInstance().getString("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_zaplaty_za_rachunki"));
  }

  @Override
  public void printPrepaid(IPrepaidPrintableData prepaidPrintableData, boolean reprintFlag)
      throws EPrepaidPrinterException {
    // GSM prepaid top-up slips are unsupported; the method always throws.
    throw new EPrepaidPrinterException(
        Messages.getInstance().getString("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_doladowan_GSM"));
  }

  @Override
  public void printRTAP(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprintFlag)
      throws ECardPaymentPrinterException {
    // Each of the six card-terminal slip methods throws with the same message, whatever the
    // reprint flag.
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
  }

  @Override
  public void printRTAN(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprintFlag)
      throws ECardPaymentPrinterException {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
  }

  @Override
  public void printRTAS(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprintFlag)
      throws ECardPaymentPrinterException {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
  }

  @Override
  public void printRTC(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprintFlag)
      throws ECardPaymentPrinterException {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
  }

  @Override
  public void printRTD(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprintFlag)
      throws ECardPaymentPrinterException {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
  }

  @Override
  public void printRTE(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprintFlag)
      throws ECardPaymentPrinterException {
    throw new ECardPaymentPrinterException(
        Messages.getInstance().getString("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
  }

  @Override
  public void printAddItemDiscount(IFPTransactionId transactionId, IFPItemDiscount[] itemDiscount,
      boolean reprintFlag, boolean usePrinterJournal)
      throws EFiscalPrinterException {
    // Item discounts added after the fact are always rejected, matching
    // isAdditionalDiscountAllowed returning false.
    throw new EFiscalPrinterException(
        Messages.getInstance().getString("TFiscalPrinterThermal391.Ta_drukarka_nie_obsluguje_wydruku_dodatkowego_rabatu_w_liniach"));
  }

  @Override
  public void cashIn(IFPOperator operator, String serviceNo, String tag,
      String description, IFPCurrencyPayment[] currencyPayment)
      throws EFiscalPrinterException {
    // Only the value from getDefaultPayment goes to the inherited five-argument overload; other
    // currency entries are ignored.
    cashIn(operator, serviceNo, getDefaultPayment(currencyPayment).getValue(), tag, description);
  }

  @Override
  public void cashOut(IFPOperator operator, String serviceNo, String tag,
      String description, IFPCurrencyPayment[] currencyPayment)
      throws EFiscalPrinterException {
    // Like cashIn, only the default currency value is withdrawn; other currency entries are
    // ignored.
    cashOut(operator, serviceNo, getDefaultPayment(currencyPayment).getValue(), tag, description);
  }

  @Override
  public boolean isAdditionalDiscountAllowed() {
    // Capability flags are fixed constants, independent of configuration.
    return false;
  }

  @Override
  public boolean isCashCalculated() {
    // Reports that the printer calculates cash itself.
    return true;
  }

  @Override
  public boolean isDepositAsOnlyItemAllowed() {
    // Reports that a deposit cannot be the only item on a receipt.
    return false;
  }

  @Override
  public boolean isDepositInFirstLineAllowed() {
    // Reports that a deposit cannot be placed in the first line.
    return false;
  }

  @Override
  public boolean isDepositReturnedInFirstLineAllowed() {
    // Reports that a returned deposit cannot be placed in the first line.
    return false;
  }

  @Override
  public boolean isDiscountLinesCountLimited() {
    // Reports that the number of discount lines is limited.
    return true;
  }

  @Override
  public boolean isPackageFractionalQuantityAllowed() {
    // Fractional package quantities are accepted.
    return true;
  }
}
