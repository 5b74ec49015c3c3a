package pl.com.galnolix.fiscalprinter;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.stela.tools.TCrc16;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

class TFiscalPrinterCombo101
    extends AFiscalPrinter
    implements IFiscalPrinter {
  protected class TPacketOut {
    protected final String commandID;
    protected final TParamOut[] params;

    protected TPacketOut(String commandID, TParamOut... params) {
      this.commandID = commandID;
      this.params = params;
    }

    @Override
    public String toString() {
      // czytelna postać pakietu ze znakami sterującymi zastąpionymi opisami
      return new String(toBytes(), 0).replaceAll("\u0002", "[STX]").replaceAll("\u0003",
          "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
    }

    protected byte[] toBytes() {
      StringBuilder strInData = new StringBuilder();
      // utwórz pole danych
      strInData.append('\u0002').append(commandID).append('\t');
      for (TParamOut param : params) {
        strInData.append(param.paramID).append(param.paramValue);
        strInData.append('\t');
      }
      // utwórz pakiet: suma kontrolna CRC16 liczona bez znaku STX
      strInData.append(
          String.format("#%04X", TCrc16.calculate(strInData.substring(1)))).
          append('\u0003');
      return TTools.strLSBBytes(strInData.toString());
    }
  }

  /**
   * Raport kasjera. Dla typu EXTENDED drukowany jest raport rozszerzony,
   * w pozostałych przypadkach raport drukowany jest na formularzu 26.
   */
  @Override
  public void printCustomReport(IFPCustomShiftReportDef def) throws
      EFiscalPrinterException {
    if (cfgCashierShiftReportType.equals("EXTENDED")) {
      printCustomReportExtended(def);
    }
    else {
      // utwórz formularz z raportem
      printFormStart(26, 0);
      try {
        // nazwisko kasjera

        String StrCashierName = formatCashierName(def.getOperator());

        String StrTxtLabel = convertPl(TTools.
            strMax(TTools.strPadRight(StrCashierName, 22, ' '), 22));
        printFormLine(26, 1, StrTxtLabel);

        printFormCommand(26, 1);

        // przychód
        printFormLine(26, 2, def.getTotalIncome().
            toStringFormatted("0.00"));

        // sprzedaż gotówkowa
        printFormLine(26, 3, def.getTotalCashSale().
            toStringFormatted("0.00"));

        for (IFPPayment payment : def.getPaymentInfo()) {
          if (payment.isDefaultCurrency()) {
            // wartość kart płatniczych
            if (!payment.getCard().isZero()) {
              printFormLine(26, 4, convertPl(
                  Messages.getInstance().getString(
                  "TFiscalPrinterCombo101.platnicza")),
                            payment.getCard().toStringFormatted("0.00"));
            }
            // wartość kart kredytowych
            if (!payment.getCredit().isZero()) {
              printFormLine(26, 4,
                            Messages.getInstance().getString(
                  "TFiscalPrinterCombo101.kredytowa"),
                            payment.getCredit().toStringFormatted("0.00"));
            }
            // wartość czeków
            if (!payment.getCheck().isZero()) {
              printFormLine(26, 5, "",
                            payment.getCheck().toStringFormatted("0.00"));
            }
            // wartość bonów
            if (!payment.getCoupon().isZero()) {
              printFormLine(26, 6, "",
                            payment.getCoupon().toStringFormatted("0.00"));
            }
            // wartość przelewów
            if (!payment.getMoneyTransfer().isZero()) {
              printFormLine(26, 6,
                            Messages.getInstance().getString(
                  "TFiscalPrinterCombo101.(przelewy)"),
                            payment.getMoneyTransfer().toStringFormatted("0.00"));
            }
            // wartość pozostałych płatności
            if (!payment.getResidual().isZero()) {
              printFormLine(26, 6, convertPl(
                  Messages.getInstance().getString(
                  "TFiscalPrinterCombo101.(inne_f._platn.)")),
                            payment.getResidual().toStringFormatted("0.00"));
            }
          }
        }

        printFormCommand(26, 0);
        // wpłaty do kasy
        printFormLine(26, 7, def.getTotalCashIn().
                      toStringFormatted("0.00"));
        // depozyty
        printFormLine(26, 8, def.getTotalDeposit().
                      toStringFormatted("0.00"));
        // rachunki i doładowania drukowane tylko gdy któraś z wartości jest niezerowa
        if (!def.getTotalBill().isZero() || !def.getTotalPrepaid().isZero()) {
          printFormCommand(26, 0);

          // moje rachunki
          if (!def.getTotalBill().isZero()) {
            printFormLine(26, 6, convertPl(
                Messages.getInstance().getString(
                "TFiscalPrinterCombo101.(Moje_Rachunki)")),
                          def.getTotalBill().toStringFormatted("0.00"));
          }
          // moje doładowania
          if (!def.getTotalPrepaid().isZero()) {
            printFormLine(26, 6, convertPl(
                Messages.getInstance().getString(
                "TFiscalPrinterCombo101.(Moje_Doladow.)")),
                          def.getTotalPrepaid().toStringFormatted("0.00"));
          }
        }
        printFormCommand(26, 1);

        // rozchód
        printFormLine(26, 9, def.getTotalOutcome().
                      toStringFormatted("0.00"));
        // wypłaty z kasy
        printFormLine(26, 10,
                      def.getTotalCashOut().toStringFormatted("0.00"));
        // zwrócone depozyty
        printFormLine(26, 11,
                      def.getTotalDepositReturned().toStringFormatted("0.00"));

        printFormCommand(26, 1);
        // stan gotówki w walutach
        printFormLine(26, 18);
        for (IFPPayment payment : def.getPaymentInfo()) {
          String StrCurrencyAmount = payment.getCashInCurrency().
              toStringFormatted("0.00");
          printFormLine(26, 19,
                        payment.getCurrencyCode() + " " + StrCurrencyAmount);
        }
        // suma gotówki
        printFormLine(26, 19,
                      def.getTotalCash().toStringFormatted("SUM 0.00"));
        printFormCommand(26, 1);

        // liczba paragonów
        printFormLine(26, 20, String.valueOf(def.
            getTotalReceiptCount()));
        // liczba anulowanych paragonów
        printFormLine(26, 21,
                      String.valueOf(def.getTotalCanceledReceiptCount()));
        // liczba storno
        printFormLine(26, 22,
                      String.valueOf(def.getTotalStornoCount()));
        // początek zmiany
        printFormLine(26, 23,
                      def.getShiftBeginTime().toStringFormatted(" MM-dd HH:mm"));
        // koniec zmiany
        printFormLine(26, 24,
                      def.getShiftEndTime().toStringFormatted(" MM-dd HH:mm"));
      }
      finally {
        // zamknij formularz
        printFormEnd(26);
      }
    }
  }

  @Override
  public void printDailyReport(IFPTotalizer[] RequestedtotalizerValues)
      throws EFiscalPrinterException {
    TParamOut param_da = new TParamOut("da", TDateTimeFactory.createDateTime(), true);
    sendAndReceiveDailyReport(new TPacketOut("dailyrep", param_da), 20000);
  }

  @Override
  public void printPeriodicReport(IDateTime date_start, IDateTime date_stop,
                                  FPPeriodicReportType reportType) throws
      EFiscalPrinterException {
    TParamOut param_fd = new TParamOut("fd", date_start, true);
    TParamOut param_td = new TParamOut("td", date_stop, true);
    TParamOut param_su = new TParamOut("su", reportType ==
                                       FPPeriodicReportType.SUMMARY);
    sendAndReceiveDailyReport(new TPacketOut("periodicrepbydates", param_fd,
        param_td, param_su), 20000);
  }

  /**
   * Potwierdzenie transakcji kartą zatwierdzonej PIN-em (formularz 22).
   *
   * @param data dane transakcji
   * @param b wybór linii 30 (true) lub 29 (false)
   * @throws ECardPaymentPrinterException
   */
  @Override
  public void printRTAP(ICardPaymentPrinter.IEFTPrintableData data, boolean b) throws
      ECardPaymentPrinterException {

    //sprawdzam czy jesteśmy w transakcji DCC jeżeli tak przekazuje sterowanie do
    //wydruku DCC.
    if (data.getDCC_CurrencyAmount() != null &&
        !data.getDCC_CurrencyAmount().isZero() &&
        data.getDCC_ConversionRate() != null &&
        !data.getDCC_ConversionRate().isZero()) {
      printRTAPDCC(data, b);
      return; //brak kontynuowania wydruku
    }

    try {
      // utwórz formularz, inny tryb dla zwrotu

      if (data.getTransactionType().compareTo("R") == 0) {
        printFormStart(22, 3);
      }
      else {
        printFormStart(22, 0);
      }

      try {
        // wypisz nagłówek karty
        printEFTHeader(22, data);

        if (data.getTransactionType().compareTo("R") == 0) {
          // dla zwrotu
          printFormLine(22, 22);
        }
        else {
          // dla sprzedaży
          printFormLine(22, 21);
        }

        printFormCommand(22, 0);
        // PIN zweryfikowany
        printFormLine(22, 24);
        printFormCommand(22, 0);

        if (b) {
          printFormLine(22, 30);
        }
        else {
          printFormLine(22, 29);
        }
        printFormCommand(22, 0);

        printEMVFields(22, data);
        // data operacji
        printEFTDateTime(22, data);
      }

      finally {
        // zwolnij formularz
        printFormEnd(22);
      }

    }
    catch (EFiscalPrinterException ex) {
      // generuj wyjątek
      throw new ECardPaymentPrinterException(ex.getMessage(), ex);
    }
  }

  public void printRTAPDCC(ICardPaymentPrinter.IEFTPrintableData data, boolean b) throws
      ECardPaymentPrinterException {
    try {
      // utwórz formularz
      printFormStart(3, 0);
      try {
        // wypisz nagłówek karty
        printEFTHeaderDCC(3, data, false);

        printFormLine(3, 0, "", "");

        printFormLine(3, 0, "",
                      (convertPl("       PIN Verified      ")));

        printFormLine(3, 0, "", "");

        // wypisz stopkę karty
        printEFTFooterDCC(3, data, b);
      }
      finally {
        // zwolnij formularz
        printFormEnd(3);
      }

    }
    catch (EFiscalPrinterException ex) {
      // generuj wyjątek
      throw new ECardPaymentPrinterException(ex.getMessage(), ex);
    }

  }

  /**
   * Potwierdzenie transakcji zbliżeniowej (formularz 22).
   *
   * @param data dane transakcji
   * @param b wybór linii 30 (true) lub 29 (false)
   * @throws ECardPaymentPrinterException
   */
  @Override
  public void printRTAN(ICardPaymentPrinter.IEFTPrintableData data, boolean b) throws
      ECardPaymentPrinterException {

    //jeżeli mamy do czynienia z DCC, przekazujemy wykonanie do wydruku DCC
    if (data.getDCC_CurrencyAmount() != null &&
        !data.getDCC_CurrencyAmount().isZero() &&
        data.getDCC_ConversionRate() != null &&
        !data.getDCC_ConversionRate().isZero()) {
      printRTANDCC(data, b);
      return;
    }

    try {
      // utwórz formularz, inny tryb dla zwrotu
      if (data.getTransactionType().compareTo("R") == 0) {
        printFormStart(22, 3);
      }
      else {
        printFormStart(22, 0);
      }

      try {

        // wypisz nagłówek karty

        printEFTHeader(22, data);

        if (data.getTransactionType().compareTo("R") == 0) {
          // dla zwrotu
          printFormLine(22, 22);
        }
        else {
          // dla sprzedaży
          printFormLine(22, 21);
        }

        if (data.getAuthorizationText() != null &&
            data.getAuthorizationText().length() > 0) {
          // tekst autoryzacji zawinięty do 31 znaków
          printFormCommand(22, 0);
          String[] strsAuthText = TTools.wrapWordsToStrings(
              data.getAuthorizationText(), 31);
          for (String strAuthText : strsAuthText) {
            printFormLine(22, 14, convertPl(strAuthText));
          }
          printFormCommand(22, 0);
        }
        else if (data.getAuthorizationMethod() == ICardPaymentPrinter.
                 IEFTPrintableData.AUTORIZATION_METHOD.SIGNATURE) {
          // miejsce na podpis klienta
          printFormCommand(22, 0);
          printFormCommand(22, 0);
          printFormLine(22, 25);
          printFormLine(22, 26);
          printFormCommand(22, 0);
          if (data.getCardName().toLowerCase().contains("visa")) {
            printFormLine(22, 14, convertPl("  VISA Contactless             "));
          }
          else {
            printFormLine(22, 14, convertPl("Paypass Contactless            "));
          }
          printFormCommand(22, 0);
        }
        else if (data.getAuthorizationMethod() == ICardPaymentPrinter.
                 IEFTPrintableData.AUTORIZATION_METHOD.PIN) {
          // PIN zweryfikowany
          printFormCommand(22, 0);
          printFormLine(22, 24);
          printFormCommand(22, 0);
          if (data.getCardName().toLowerCase().contains("visa")) {
            printFormLine(22, 14, convertPl("  VISA Contactless             "));
          }
          else {
            printFormLine(22, 14, convertPl("Paypass Contactless            "));
          }
          printFormCommand(22, 0);
        }
        else if (data.getAuthorizationMethod() == ICardPaymentPrinter.
                 IEFTPrintableData.AUTORIZATION_METHOD.UNKNOWN) {
          printFormCommand(22, 0);
          printFormLine(22, 14, convertPl(" Podpis niewymagany            "));
          printFormCommand(22, 0);
          if (data.getCardName().toLowerCase().contains("visa")) {
            printFormLine(22, 14, convertPl("  VISA Contactless             "));
          }
          else {
            printFormLine(22, 14, convertPl("Paypass Contactless            "));
          }
          printFormCommand(22, 0);
        }

        if (b) {
          printFormLine(22, 30);
        }
        else {
          printFormLine(22, 29);
        }
        printFormCommand(22, 0);

        printEMVFields(22, data);
        // data operacji
        printEFTDateTime(22, data);
      }

      finally {
        // zwolnij formularz
        printFormEnd(22);
      }

    }
    catch (EFiscalPrinterException ex) {
      // generuj wyjątek
      throw new ECardPaymentPrinterException(ex.getMessage(), ex);
    }
  }

  public void printRTANDCC(ICardPaymentPrinter.IEFTPrintableData data, boolean b) throws
      ECardPaymentPrinterException {

    // utwórz formularz
    try {
      printFormStart(3, 0);
      try {
        // wypisz nagłówek karty
        printEFTHeaderDCC(3, data, false);

        if (data.getAuthorizationMethod() == ICardPaymentPrinter.IEFTPrintableData.
            AUTORIZATION_METHOD.SIGNATURE) {
          printFormLine(3, 0, "", "");
          if (b) {
            printFormLine(3, 0, "",
                          (convertPl("   Signature is correct  ")));
            printFormLine(3, 0, "", "");
          }
          else {
            printFormLine(3, 0, "", "");
            printFormLine(3, 0, "",
                          (convertPl(" ....................... ")));
            printFormLine(3, 0, "",
                          (convertPl("   Cardholder signature  ")));
            printFormLine(3, 0, "", "");
          }
        }
        else if (data.getAuthorizationMethod() == ICardPaymentPrinter.IEFTPrintableData.
                 AUTORIZATION_METHOD.PIN) {
          printFormLine(3, 0, "", "");
          printFormLine(3, 0, "",
                        (convertPl("       PIN Verified      ")));
          printFormLine(3, 0, "", "");
        }
        else {
          printFormLine(3, 0, "", "");
          printFormLine(3, 0, "",
                        (convertPl(" Signature not required        ")));
          printFormLine(3, 0, "", "");
        }

        if (data.getCardName().toLowerCase().contains("visa")) {
          printFormLine(3, 0, "",
                        (convertPl("  VISA Contactless             ")));
        }
        else {
          printFormLine(3, 0, "",
                        (convertPl("Paypass Contactless            ")));
        }

        printFormLine(3, 0, "", "");

        // wypisz stopkę karty
        printEFTFooterDCC(3, data, b);
      }
      finally {
        // zwolnij formularz
        printFormEnd(3);
      }

    }
    catch (EFiscalPrinterException ex) {
      // generuj wyjątek
      throw new ECardPaymentPrinterException(ex.getMessage(), ex);
    }

  }

  /**
   * Potwierdzenie transakcji kartą z podpisem klienta (formularz 22).
   *
   * @param data dane transakcji
   * @param b wybór linii 30 (true) lub 29 (false)
   * @throws ECardPaymentPrinterException
   */
  @Override
  public void printRTAS(ICardPaymentPrinter.IEFTPrintableData data, boolean b) throws
      ECardPaymentPrinterException {
    //sprawdzam czy jesteśmy w transakcji DCC jeżeli tak przekazuje sterowanie do
    //wydruku DCC.
    if (data.getDCC_CurrencyAmount() != null &&
        !data.getDCC_CurrencyAmount().isZero() &&
        data.getDCC_ConversionRate() != null &&
        !data.getDCC_ConversionRate().isZero()) {
      printRTASDCC(data, b);
      return; //brak kontynuowania wydruku
    }

    try {

      // utwórz formularz, inny tryb dla zwrotu
      if (data.getTransactionType().compareTo("R") == 0) {
        printFormStart(22, 3);
      }
      else {
        printFormStart(22, 0);
      }

      try {
        // wypisz nagłówek karty
        printEFTHeader(22, data);

        if (data.getTransactionType().compareTo("R") == 0) {
          // dla zwrotu
          printFormLine(22, 22);
        }
        else {
          // dla sprzedaży
          printFormLine(22, 21);
        }

        printFormCommand(22, 0);
        printFormCommand(22, 0);
        // miejsce na podpis klienta
        printFormLine(22, 25);
        printFormLine(22, 26);
        printFormCommand(22, 0);

        if (b) {
          printFormLine(22, 30);
        }
        else {
          printFormLine(22, 29);
        }
        printFormCommand(22, 0);

        printEMVFields(22, data);
        // data operacji
        printEFTDateTime(22, data);
      }

      finally {
        // zwolnij formularz
        printFormEnd(22);
      }

    }
    catch (EFiscalPrinterException ex) {
      // generuj wyjątek
      throw new ECardPaymentPrinterException(ex.getMessage(), ex);
    }
  }

  public void printRTASDCC(ICardPaymentPrinter.IEFTPrintableData data, boolean b) throws
      ECardPaymentPrinterException {
    try {
      // utwórz formularz
      printFormStart(3, 0);
      try {
        //wypisz nagłówek karty
        printEFTHeaderDCC(3, data, false);

        printFormLine(3, 0, "", "");
        if (b) {
          printFormLine(3, 0, "",
                        (convertPl("   Signature is correct  ")));
          printFormLine(3, 0, "", "");
        }
        else {
          printFormLine(3, 0, "", "");
          printFormLine(3, 0, "",
                        (convertPl(" ....................... ")));
          printFormLine(3, 0, "",
                        (convertPl("   Cardholder signature  ")));
          printFormLine(3, 0, "", "");
        }

        //wypisz stopkę karty
        printEFTFooterDCC(3, data, b);
      }
      finally {
        //zwolnij formularz
        printFormEnd(3);
      }
    }
    catch (EFiscalPrinterException ex) {
      // generuj wyjątek
      throw new ECardPaymentPrinterException(ex.getMessage(), ex);
    }

  }

  /**
   * Wydruk RTC wygląda tak samo jak RTD.
   *
   * @param data dane transakcji
   * @param b wybór linii 30 (true) lub 29 (false)
   * @throws ECardPaymentPrinterException
   */
  @Override
  public void printRTC(ICardPaymentPrinter.IEFTPrintableData data, boolean b) throws
      ECardPaymentPrinterException {
    printRTD(data, b);
  }

  @Override
  public void printRTD(ICardPaymentPrinter.IEFTPrintableData data, boolean paramIsSignComplete) throws
      ECardPaymentPrinterException {
    //sprawdzam czy jesteśmy w transakcji DCC jeżeli tak przekazuje sterowanie do
    //wydruku DCC.
    if (data.getDCC_CurrencyAmount() != null &&
        !data.getDCC_CurrencyAmount().isZero() &&
        data.getDCC_ConversionRate() != null &&
        !data.getDCC_ConversionRate().isZero()) {
      printRTADDCC(data, paramIsSignComplete);
      return; //brak kontynuowania wydruku
    }

    try {
      // utwórz formularz
      printFormStart(22, 4);

      try {
        printEFTHeader(22, data);

        printFormLine(22, 23);
        printFormCommand(22, 0);

        if (paramIsSignComplete) {
          printFormLine(22, 30);
        }
        else {
          printFormLine(22, 29);
        }
        printFormCommand(22, 0);

        printEMVFields(22, data);
        printEFTDateTime(22, data);
      }

      finally {
        // zwolnij formularz
        printFormEnd(22);
      }
    }
    catch (EFiscalPrinterException ex) {
      // generuj wyjątek
      throw new ECardPaymentPrinterException(ex.getMessage(), ex);
    }
  }

  /**
   * Jak RTD, lecz zamiast nagłówka karty drukowany jest numer POS, kasjer
   * i numer transakcji.
   *
   * @param data dane transakcji
   * @param b wybór linii 30 (true) lub 29 (false)
   * @throws ECardPaymentPrinterException
   */
  @Override
  public void printRTE(ICardPaymentPrinter.IEFTPrintableData data, boolean b) throws
      ECardPaymentPrinterException {

    //sprawdzam czy jesteśmy w transakcji DCC jeżeli tak przekazuje sterowanie do
    //wydruku DCC.
    if (data.getDCC_CurrencyAmount() != null &&
        !data.getDCC_CurrencyAmount().isZero() &&
        data.getDCC_ConversionRate() != null &&
        !data.getDCC_ConversionRate().isZero()) {
      printRTADDCC(data, b);
      return; //brak kontynuowania wydruku
    }

    try {
      // utwórz formularz
      printFormStart(22, 4);

      try {
        // ustal nazwę kasjera
        String strCashier = TTools.strMax(convertPl(data.getPOSCashierName()), 7);

        // numer POS i kasjer
        printFormLine(22, 0, String.valueOf(data.
            getPOSNumber()), strCashier);

        printFormCommand(22, 0);
        // numer transakcji
        printFormLine(22, 5, TTools.
                      strPadRight(String.valueOf(data.getPOSTransactionNumber()), 19, ' '));

        printFormLine(22, 23);
        printFormCommand(22, 0);

        if (b) {
          printFormLine(22, 30);
        }
        else {
          printFormLine(22, 29);
        }
        printFormCommand(22, 0);

        printEMVFields(22, data);
        printEFTDateTime(22, data);
      }

      finally {
        // zwolnij formularz
        printFormEnd(22);
      }
    }
    catch (EFiscalPrinterException ex) {
      // generuj wyjątek
      throw new ECardPaymentPrinterException(ex.getMessage(), ex);
    }
  }

  public void printRTADDCC(ICardPaymentPrinter.IEFTPrintableData data, boolean b) throws
      ECardPaymentPrinterException {

    try

    {
      // utwórz formularz
      printFormStart(3, 0);
      try {
        //wypisz nagłówek karty
        printEFTHeaderDCC(3, data, true);

        printFormLine(3, 0, "", "");
        if (data.getMessageReceipt() != null &&
            data.getMessageReceipt().length() > 0) {
          // komunikat z terminala zawinięty do 26 znaków
          String[] strs_TerminalConfirmationLoyalityMessage = TTools.
              wrapWordsToStrings(data.getMessageReceipt(), 26);
          for (String strTerminalConfirmationLoyalityMessage : strs_TerminalConfirmationLoyalityMessage) {
            printFormLine(3, 0, "",
                          strTerminalConfirmationLoyalityMessage);
          }
          printFormLine(3, 0, "", "");
        }

        //wypisz stopkę karty
        printEFTFooterDCC(3, data, b);
      }
      finally {
        //zwolnij formularz
        printFormEnd(3);
      }
    }
    catch (EFiscalPrinterException ex) {
      // generuj wyjątek
      throw new ECardPaymentPrinterException(ex.getMessage(), ex);
    }

  }

  protected void printEFTDateTime(int paramFormNo,
                                  ICardPaymentPrinter.IEFTPrintableData paramEFTData) throws
      EFiscalPrinterException {
    printFormCommand(paramFormNo, 0);

    // data operacji
    printFormLine(paramFormNo, 37,
                  String.format(Messages.getInstance().getString(
        "TFiscalPrinterCombo101.Data_operacji__%1$tF_%1$tT"), paramEFTData.getDateTimeTransaction()));

    printFormCommand(paramFormNo, 0);
  }

}
