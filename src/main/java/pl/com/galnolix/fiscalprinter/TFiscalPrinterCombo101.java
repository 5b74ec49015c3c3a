package pl.com.galnolix.fiscalprinter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.pcl.confirmation.EConfirmationException;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationAddNewCardPrintData;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.EOrderNumberException;
import pl.com.galnolix.kitchenserverdisplay.ETransportOrderException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.pcm72db.TPcmTypWplatWyplat;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TCrc16;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

@SuppressWarnings("deprecation")
class TFiscalPrinterCombo101 extends AFiscalPrinter implements IFiscalPrinter {

  //==========================================================================================
  //Typ przechowujący informacje o drukowanym paragonie.
  protected class TCombo101TransactionId implements IFPTransactionId {
    protected boolean simulateMode = false;
    protected INumber total = TNumbersFactory.ZERO;
    protected INumber totalDiscount = TNumbersFactory.ZERO;
    protected INumber totalFV = TNumbersFactory.ZERO;
    protected TPackagesList packagesSold = new TPackagesList();
    protected TPackagesList packagesReturned = new TPackagesList();
    protected final String systemNo;
    protected final int dfParNum; //numer ostatniego paragonu na drukarce
    protected TCombo101TransactionId(String systemNo, int dfParNum) {
      this.systemNo = new String(systemNo);
      this.dfParNum = dfParNum;
    }
  }

  //==========================================================================================
  //Typ reprezentujący pakiet danych wysyłanych do drukarki.
  protected class TPacketOut {
    protected final String commandID;
    protected final TParamOut[] params;
    protected TPacketOut(String commandID, TParamOut ... params) {
      this.commandID = commandID;
      this.params = params;
    }
    protected byte[] toBytes() {
      StringBuilder b = new StringBuilder();
      b.append('\u0002');
      b.append(commandID);
      b.append('\t');
      for(TParamOut par : params) {
        b.append(par.paramID);
        b.append(par.paramValue);
        b.append('\t');
      }
      //Obliczenie CRC i dopisanie na koniec.
      int crc = TCrc16.calculate(b.substring(1));
      b.append(String.format("#%04X", crc));
      b.append('\u0003');
      return TTools.strLSBBytes(b.toString());
    }
    @Override public String toString() {
      return new String(toBytes(), 0)
              .replaceAll("\u0002", "[STX]")
              .replaceAll("\u0003", "[ETX]")
              .replaceAll("\t", "[TAB]")
              .replaceAll("\n", "[LF]");
    }
  }

  //Stałe:
  // maksymalna długość wiersza tekstu wyświetlanego na ekranie lub wydrukowanego na wydruku
  private static final int MAX_LINE_LEN = 40;

  //Pola wewnętrzne:
  protected String ecrNumber;
  protected IFPOperator operator;
  protected String shopNumber;

  //Wskazuje, czy trwa faza inicjalizacji drukarki.
  protected boolean duringInitialization = false;
  //Wskazuje, czy trwa nawiązywanie połączenia z drukarką (flaga służy jako semafor blokujący rekurencję).
  protected boolean duringOpenConnection = false;
  //Ustawia się w tym momencie, w kturym wykonano ostatnia inicjalizacjaę drukarki.
  protected long lastInitTime = 0;
  protected INumber vatRates[] = new INumber[7];

  //==========================================================================================
  // Konstruktor
  protected TFiscalPrinterCombo101(ISIngleSectionConfigParams cfgAddons,
          ISIngleSectionConfigParams cfgCommon, IEventJournal eventJournal,
          ISerialPort serialPort) {
    super(cfgAddons, cfgCommon, eventJournal, serialPort);
  }

  //==========================================================================================
  //Zwraca metodę zaokrąglania wartości pozycji paragonu, która musi być użyta dla danej
  //drukarki.
  //Do drukarki wysyłana jest cena pozycji i liczba sprzedanych (zwracanych) sztuk towaru.
  @Override public FPRecItemRoundupMethod getRecItemRoundupMethod() {
    if(cfgPrintLineDiscount) {
      return FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_1;
    } else {
      return FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
    }
  }


  //==========================================================================================
  //Inicjalizacja drukarki: otwarcie połączenia, odczyt stawek VAT, ustawienie rodzaju rabatu,
  //dodatkowych linii stopki oraz korekta zegara drukarki.
  @Override public void initialize()
          throws EFiscalPrinterException {
    if(duringInitialization) {
      return;
    }
    duringInitialization = true;
    try {
      lastInitTime = System.currentTimeMillis();
      openConnection();
      
      //odczytaj stawki VAT
      readVatRates();

      try { //Ustawianie rodzaju rabatu. Błąd generuje tylko ostrzeżenie.
        sendAndReceive(new TPacketOut("discounttypeset", new TParamOut("dt", false)));
      } catch (EFiscalPrinterException ex) {
        EFiscalPrinterException.IFPErrorDescription err = ex.getErrorDescription();
        locEventJournal.logEvent(Level.WARNING,
                err != null ? ex.getErrorDescription().getMessage() : ex.getMessage(), ex);
      }

      try { //Ustawienie dodatkowych linii stopki.
        StringBuilder b = new StringBuilder();
        if (cfgDodLinia[0].length() > 0) {
          b.append(TTools.strMax(cfgDodLinia[0], MAX_LINE_LEN));
          b.append("\n");
        }
        if (cfgDodLinia[1].length() > 0) {
          b.append(TTools.strMax(cfgDodLinia[1], MAX_LINE_LEN));
          b.append("\n");
        }
        if (cfgDodLinia[2].length() > 0) {
          b.append(TTools.strMax(cfgDodLinia[2], MAX_LINE_LEN));
          b.append("\n");
        }
        if (b.toString().endsWith("\n")) {
          b.deleteCharAt(b.length() - 1);
        }
        if (b.length() > 0) {
          TParamOut trinfoTxtParam = new TParamOut("tx", convertPl(b.toString()));
          TParamOut trinfoTxtLb = new TParamOut("lb", true);
          sendAndReceive(new TPacketOut("ftrinfoset", trinfoTxtParam, trinfoTxtLb));
        }
      } catch (EFiscalPrinterException ex) {
        EFiscalPrinterException.IFPErrorDescription err = ex.getErrorDescription();
        locEventJournal.logEvent(Level.WARNING,
                err != null ? ex.getErrorDescription().getMessage() : ex.getMessage(), ex);
      }

      try {
        correctPrinterClock(false);
      } catch (EFiscalPrinterException ex) {
        EFiscalPrinterException.IFPErrorDescription err = ex.getErrorDescription();
        locEventJournal.logEvent(Level.WARNING,
                err != null ? ex.getErrorDescription().getMessage() : ex.getMessage(), ex);
      }
    } finally {
      duringInitialization = false;
    }
  }

  //==========================================================================================
  //Metoda nawiązująca połączenie z drukarką oraz przeprowadzajaca jej inicjalizację.
  protected void openConnection()
          throws EFiscalPrinterException {
    if (port.isActive()) {
      return;  //połączenie zostało już nawiązane
    }
    if (duringOpenConnection) {
      return;  //uniknięcie rekurencji
    }
    duringOpenConnection = true;
    try {
      try {  //Otwieranie portu komunikacyjnego.
        if (cfgPortName.contains(":")) {
          port.open(cfgPortName);
        } else {
          port.open(
                  cfgPortName,
                  ISerialPort.ESpeed.BR__9600,
                  ISerialPort.EDataBits.DATABITS_8,
                  ISerialPort.EStopBits.STOPBITS_1,
                  ISerialPort.EParity.PARITY_NONE);
        }
        port.setTimeout(5000); //5 sekund
      } catch (ESerialPortException ex) {
        throw new EFiscalPrinterException(Messages.
                getInstance().
                getString("TFiscalPrinterCombo101.Blad_otwarcia_portu_komunikacyjnego"),
                getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
      }
      if (openedReceiptId == null) {
        //Jeeli bieżąco nie jest otwarty paragon, mona śmiało zakończyć ewentualnie
        //przerwaną sesję drukowania paragonu.
        cancelReceiptLow();
        if (System.currentTimeMillis() - 10 * 60000 > lastInitTime) {
          initialize();
        }
      }
    } finally {
      duringOpenConnection = false;
    }
  }

  //==========================================================================================
  //Zamykanie połączenia z drukarką.
  @Override public void closeConnection() {
    if (port != null) {
      port.close();
    }
  }

  //==========================================================================================
  //Metoda abortuje wydruk paragonu
  protected void cancelReceiptLow()
          throws EFiscalPrinterException {
    if (isInTransaction()) {
      sendAndReceive(new TPacketOut("prncancel"));
    }
  }

  //==========================================================================================
  //Metoda zwraca aktualną datę i czas z drukarki fiskalnej.
  @Override public IDateTime getDeviceDateTime()
          throws EFiscalPrinterException {
    return sendAndReceive(new TPacketOut("rtcget")).getParam("da").getValDateTime("da");
  }

  //==========================================================================================
  //Odczytuje z pamięci drukarki i zwraca informacje o jej statusie. Liczba zwracanych informacji
  //zależy od wartości parametru informationMask;
  @Override public IFPStatus getPrinterStatus(int informationMask)
          throws EFiscalPrinterException {
    if(vatRates[0] == null) {
      readVatRates();
    }
    //obliczenie liczby stawek (101 oznacza stawkę nieużywaną)
    int cnt = 0;
    for(INumber vat : vatRates) {
      if(vat.compareTo(TNumbersFactory.createNumber(101)) != 0) {
        cnt++;
      }
    }
    TFPStatus s = new TFPStatus(cnt, "Posnet Combo DF 1.01");

    if ((informationMask & STATUS_RQ_RECEIPT_NUMBER) > 0) { //wymagane informacje o licznikach
      TPacketIn ans = sendAndReceive(new TPacketOut("scnt"));
      s.receiptCount = ans.getParam("bn").getValNumber("bn").asInt();
      s.invoiceCount = ans.getParam("fn").getValNumber("fn").asInt();
      s.reportCount = ans.getParam("rd").getValNumber("rd").asInt();
      s.isReceiptCount = true;
      s.isInvoiceCount = true;
      s.isReportCount = true;
    }
    if ((informationMask & STATUS_RQ_CASH) > 0) { //wymagane informacje o kwocie w kasie
      s.isCash = false;
    }
    if ((informationMask & STATUS_RQ_TOTALIZERS) > 0) { //odczyt sum sprzedaży w paragonach nf
      TPacketIn ans = sendAndReceive(new TPacketOut("stot"));
      INumber totals[] = new INumber[7];
      totals[0] = ans.getParam("pa").getValNumber("pa").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[1] = ans.getParam("pb").getValNumber("pb").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[2] = ans.getParam("pc").getValNumber("pc").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[3] = ans.getParam("pd").getValNumber("pd").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[4] = ans.getParam("pe").getValNumber("pe").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[5] = ans.getParam("pf").getValNumber("pf").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[6] = ans.getParam("pg").getValNumber("pg").divideStd(TNumbersFactory.HUNDRED, 2);
      int k = 0;
      for(int i=0; i<vatRates.length; ++i) {
        if(vatRates[i].compareTo(TNumbersFactory.createNumber(101)) == 0) {
          continue;
        }
        INumber vatRate;
        boolean exempt;
        //100 oznacza stawkę zwolnioną
        if(vatRates[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
          vatRate = TNumbersFactory.createNumber(0);
          exempt = true;
        } else {
          vatRate = TNumbersFactory.createNumber(vatRates[i]);
          exempt = false;
        }
        INumber koef = vatRate.divideStd(TNumbersFactory.createNumber(100), 2).
                add(TNumbersFactory.ONE);
        s.setTotalizer(k++, vatRate, exempt, (char)('A' + i),
                totals[i].divideStd(koef, 2),
                totals[i]);
      }
      s.isTotalizers = true;
    }
    if ((informationMask & STATUS_RQ_TOTALIZERS_FV) > 0) { //odczyt sum sprzedaży w paragonach fv
      TPacketIn ans = sendAndReceive(new TPacketOut("stot"));
      INumber totals[] = new INumber[7];
      totals[0] = ans.getParam("fa").getValNumber("fa").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[1] = ans.getParam("fb").getValNumber("fb").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[2] = ans.getParam("fc").getValNumber("fc").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[3] = ans.getParam("fd").getValNumber("fd").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[4] = ans.getParam("fe").getValNumber("fe").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[5] = ans.getParam("ff").getValNumber("ff").divideStd(TNumbersFactory.HUNDRED, 2);
      totals[6] = ans.getParam("fg").getValNumber("fg").divideStd(TNumbersFactory.HUNDRED, 2);
      int k = 0;
      for(int i=0; i<vatRates.length; ++i) {
        if(vatRates[i].compareTo(TNumbersFactory.createNumber(101)) == 0) {
          continue;
        }
        INumber vatRate;
        boolean exempt;
        if(vatRates[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
          vatRate = TNumbersFactory.createNumber(0);
          exempt = true;
        } else {
          vatRate = TNumbersFactory.createNumber(vatRates[i]);
          exempt = false;
        }
        INumber koef = vatRate.divideStd(TNumbersFactory.createNumber(100), 2).
                add(TNumbersFactory.ONE);
        s.setTotalizerFV(k++, vatRate, exempt, (char)('A' + i),
                totals[i].divideStd(koef, 2),
                totals[i]);
      }
      s.isTotalizersFV = true;
    }
    if ((informationMask & STATUS_RQ_SERVICEINFO) > 0) { //informacje techniczne są wymagane
      TPacketIn ans = sendAndReceive(new TPacketOut("sfsk"));
      s.ramClearCount = ans.getParam("cl").getValNumber("cl").asInt();
      s.uniqueNumber = ans.getParam("nu").getValString("nu");
      s.workMode = ans.getParam("fs").getValBool("fs") ? FPWorkMode.FISCAL : FPWorkMode.TRAINING;
      s.isRAMClearCount = true;
      s.isUniqueNumber = true;
      s.isWorkMode = true;
      s.isVersionInfo = false;
    }
    return s;
  }

  //==========================================================================================
  //Sprawdza, czy jest otwarty jaki paragon do wydruku.
  @Override public boolean isInTransaction()
          throws EFiscalPrinterException {
    TPacketIn ans = sendAndReceive(new TPacketOut("strns"));
    return ans.getParam("to").getValNumber("to").asInt() == 1;
  }

  //==========================================================================================
  //Rozpoczyna paragon i zwraca jego identyfikator.
  @Override public IFPTransactionId beginFiscalReceipt(IFPOperator operator, String ecrNo, String systemNo,
          boolean packagingUsed, IFPAirlineTicketInfo aInfo, String shopNumber)
          throws EFiscalPrinterException {

    debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.#############_Rozpoczecie_transakcji_nr_sys._") + systemNo + " #################", 1);

    cancelReceiptLow();

    this.operator = operator;
    this.ecrNumber = ecrNo;
    this.shopNumber = shopNumber;

    //Sprawdzenie, czy paragon o tym numerze systemowym nie był już wcześniej rozpoczęty.
    IFPStatus status = getPrinterStatus(STATUS_RQ_RECEIPT_NUMBER); //liczniki
    debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.###_Numer_ostatniego_par._na_drukarce_") + status.getReceiptCount(), 1);
    if (openedReceiptId != null) {
      debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu!!!"), 0);
      if (systemNo.compareTo(((TCombo101TransactionId) openedReceiptId).systemNo) == 0) {
        debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0);
        //ten sam numer systemowy - sprawdzenie, czy numer ostatniego paragonu na drukarce
        //się zmienił
        if (status.getReceiptCount() == ((TCombo101TransactionId) openedReceiptId).dfParNum) {
          //numer paragonu nie został zmieniony - poprzedni paragon się nie wydrukował,
          //tworzony jest nowy
          debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0);
          openedReceiptId = null;
        } else {
          debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.#_-_zmiana_numeru_paragonu_na_drukarce_") + ((TCombo101TransactionId) openedReceiptId).dfParNum + Messages.getInstance().getString("TFiscalPrinterCombo101._na") + status.getReceiptCount(), 0);
          debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"), 0);
          ((TCombo101TransactionId) openedReceiptId).simulateMode = true;
        }
      } else {
        debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.#_-_numer_systemowy_sie_nie_zgadza"), 0);
        //zmienił się numer systemowy
        openedReceiptId = null;
      }
    }
    if (openedReceiptId == null) {
      //Otwarcie paragonu z obsługą opakowań zwrotnych lub bez.
      if (packagingUsed) {
        sendAndReceive(new TPacketOut("trpackinit"));
      } else {
        TParamOut param = new TParamOut("bm", false);
        sendAndReceive(new TPacketOut("trinit", param));
      }
      openedReceiptId = new TCombo101TransactionId(systemNo, status.getReceiptCount());
    }
    return openedReceiptId;
  }

  //==========================================================================================
  //Rejestrowanie do wydruku pozycji paragonowej sprzedaży towaru.
  @Override public void printRecItem(IFPTransactionId transactionId, String name, String measureUnit,
          IFPVatRate vatRate, INumber quantity, INumber unitPrice, IFPDiscount discountInfo,
          String[] additionalLines, String plu, boolean forceLineDiscount)
          throws EFiscalPrinterException {
    locPrintRecItem(transactionId, name, measureUnit, vatRate, quantity, unitPrice, discountInfo,
            false, forceLineDiscount);
  }

  //==========================================================================================
  //Anuluje (storno) pozycję paragonu.
  @Override public void stornoRecItem(IFPTransactionId transactionId, String name, String measureUnit,
          IFPVatRate vatRate, INumber quantity, INumber price, IFPDiscount discountInfo)
          throws EFiscalPrinterException {
    locPrintRecItem(transactionId, name, measureUnit, vatRate, quantity, price, discountInfo, true, true);
  }

  //==========================================================================================
  //Metoda wysyła do drukarki pozycję paragonu (sprzedaż lub storno) i aktualizuje sumy paragonu.
  protected void locPrintRecItem(IFPTransactionId transactionId, String name, String measureUnit,
          IFPVatRate vatRate, INumber quantity, INumber unitPrice, IFPDiscount discountInfo,
          boolean isStorno, boolean forceLineDiscount)
          throws EFiscalPrinterException {
    INumber vUnitPrice = unitPrice;
    INumber vQuantity = quantity;
    INumber vPlusValue = TNumbersFactory.ZERO;
    INumber vPlusQuantity = TNumbersFactory.ZERO;
    ArrayList<TParamOut> vParams = new ArrayList<TParamOut>();

    if(transactionId != null && ((TCombo101TransactionId)transactionId).simulateMode) {
      return; //w trybie symulacji nic nie jest wysyłane do drukarki
    }
    this.throwBadReceiptId(transactionId);

    String vTx = formatItemName(name, vatRate, 1, MAX_LINE_LEN, ' ');
    vParams.add(new TParamOut("na", vTx));
    vParams.add(new TParamOut("vt", vatIndex(vatRate)));

    //Rabat = (wartość przed rabatem) - (wartość po rabacie).
    INumber vLineValueDiscount;
    if(cfgPrintLineDiscount || forceLineDiscount) {
      //Przypadek, gdy rabat jest przekazywany do drukarki osobno od ceny.
      quantity.multiply(unitPrice).round(2);
      vLineValueDiscount = quantity.multiply(unitPrice).round(2).subtract(
              calculateItemValue(quantity, unitPrice, discountInfo, getRecItemRoundupMethod()));
    } else {
      //Przypadek, gdy rabat jest przeliczany na pomniejszenie ceny.
      INumber vLineValue = calculateItemValue(quantity, unitPrice, discountInfo, getRecItemRoundupMethod());
      if(discountInfo.getType() != FPDiscountType.NONE && !discountInfo.getValue().isZero()) {
        vUnitPrice = vLineValue.divideStd(quantity, 2); //np. 12.00/0.15 = 80.00
      }
      vLineValueDiscount = quantity.multiply(unitPrice).round(2).subtract(
              quantity.multiply(vUnitPrice).round(2));
    }

    vParams.add(new TParamOut("pr", TTools.num2Int(vUnitPrice, 2)));
    vParams.add(new TParamOut("il", vQuantity, 3));

    if((cfgPrintLineDiscount || forceLineDiscount) && discountInfo.getType() != FPDiscountType.NONE &&
            !discountInfo.getValue().isZero() && !vLineValueDiscount.isZero()) {
      //Wysłanie rabatu.
      String discName;
      if(discountInfo.getType() == FPDiscountType.RATE) {
        discName = "rp";
      } else {
        discName = "rw";
      }
      if (discountInfo.getValue().signum() > 0) {
        vParams.add(new TParamOut("rd", true));
        vParams.add(new TParamOut(discName, TTools.num2Int(discountInfo.getValue(), 2)));
      } else {
        vParams.add(new TParamOut("rd", false));
        vParams.add(new TParamOut(discName, TTools.num2Int(discountInfo.getValue().negate(), 2)));
      }
    }

    vParams.add(new TParamOut("jm", convertPl(TTools.strMax(measureUnit, 4))));
    vParams.add(new TParamOut("st", isStorno));

    TParamOut[] cmdParams = vParams.toArray(new TParamOut[vParams.size()]);
    //wysłanie rozkazu dodania linii
    this.sendAndReceive(new TPacketOut("trline", cmdParams));

    //Aktualizacja sum paragonu.
    TCombo101TransactionId transId = (TCombo101TransactionId)openedReceiptId;
    if(isStorno) {
      transId.total = transId.total.subtract(calculateItemValue(quantity, unitPrice, discountInfo, getRecItemRoundupMethod()));
      transId.totalDiscount = transId.totalDiscount.subtract(vLineValueDiscount);
    } else {
      transId.total = transId.total.add(calculateItemValue(quantity, unitPrice, discountInfo, getRecItemRoundupMethod()));
      transId.totalDiscount = transId.totalDiscount.add(vLineValueDiscount);
    }
  }

  //==========================================================================================
  //Rejestracja sprzedaży opakowań zwrotnych (przy ilości ujemnej - przyjęcia zwrotu opakowań).
  @Override public void printRecPackage(IFPTransactionId id, String packageName, INumber packageQuantity,
          INumber unitCharge, IFPDiscount discount)
          throws EFiscalPrinterException {
    this.locPrintRecPackage(id, packageName, packageQuantity, unitCharge, false);

    //Aktualizacja list opakowań paragonu.
    TCombo101TransactionId transId = (TCombo101TransactionId)openedReceiptId;
    if(packageQuantity.signum() > 0) {
      transId.packagesSold.add(packageName, packageQuantity.abs(), unitCharge);
    } else {
      transId.packagesReturned.add(packageName, packageQuantity.abs(), unitCharge);
    }
  }

  //==========================================================================================
  //Storno pozycji opakowań zwrotnych.
  @Override public void stornoRecPackage(IFPTransactionId id, String packageName, INumber packageQuantity,
          INumber unitCharge)
          throws EFiscalPrinterException {
    this.locPrintRecPackage(id, packageName, packageQuantity, unitCharge, true);

    //Aktualizacja list opakowań paragonu.
    TCombo101TransactionId transId = (TCombo101TransactionId)openedReceiptId;
    if(packageQuantity.signum() > 0) {
      transId.packagesSold.sub(packageName, packageQuantity.abs(), unitCharge);
    } else {
      transId.packagesReturned.sub(packageName, packageQuantity.abs(), unitCharge);
    }
  }

  //==========================================================================================
  //Metoda wysyła do drukarki pozycję opakowań zwrotnych (sprzedaż lub storno).
  protected void locPrintRecPackage(IFPTransactionId id, String packageName, INumber packageQuantity,
          INumber unitCharge, boolean isStorno)
          throws EFiscalPrinterException {
    if(id != null && ((TCombo101TransactionId)id).simulateMode) {
      return; //w trybie symulacji nic nie jest wysyłane do drukarki
    }
    this.throwBadReceiptId(id);

    TParamOut paramNe = new TParamOut("ne", packageQuantity.isNegative());
    TParamOut paramIl = new TParamOut("il", packageQuantity.abs(),3);
    TParamOut paramPr = new TParamOut("pr", TTools.num2Int(unitCharge, 2));
    TParamOut paramSt = new TParamOut("st", isStorno);
    //wysłanie rozkazu dodania opakowania
    this.sendAndReceive(new TPacketOut("trpack", paramNe,paramSt, paramPr, paramIl));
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
            String barcode = createBarCode(((TCombo101TransactionId) openedReceiptId).systemNo, ecrNumber, null, null);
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
         IFPStatus status = getPrinterStatus(STATUS_RQ_RECEIPT_NUMBER);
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

	protected void printEFTHeader(int receiptFormNo, ICardPaymentPrinter.IEFTPrintableData eft) throws EFiscalPrinterException {
		// Wydruk nagłówka terminala.
		String casherName = TTools.strMax(convertPl(eft.getPOSCashierName()), 7);
		printFormLine(receiptFormNo, 0, String.valueOf(eft.getPOSNumber()), casherName);
		printFormLine(receiptFormNo, 2, TTools.strPadRight(String.valueOf(eft.getTransactionNumber()), 15, ' '));
		printFormLine(receiptFormNo, 4, TTools.strMax(eft.getCardAcceptorTerminalIdentification(), 8), TTools
				.strMax(eft.getCardAcceptorIdentificationCodeMID(), 16));
		printFormCommand(receiptFormNo, 0);
		printFormLine(receiptFormNo, 5, TTools.strPadRight(String.valueOf(eft.getPOSTransactionNumber()), 19, ' '));
		// Wydruk danych transakcji
		printFormLine(receiptFormNo, 8, TTools.strMax(eft.getCardName(), 33));
		String PAN = eft.getPrimaryAccountNumber_Receipt() + "(" + eft.getCardDataInputModeIndicator() + ")";
		String year = String.format("%02d", eft.getDateExpiration().get(Calendar.YEAR) % 100);
		String month = String.format("%02d", eft.getDateExpiration().get(Calendar.MONTH) + 1);
		if (year.equals("00")) {
			year = month = "**";
		}
		printFormLine(receiptFormNo, 9, PAN, year, month);
		printFormCommand(receiptFormNo, 0);
		INumber transactionAmount = TNumbersFactory.createNumber(eft.getAmountTransaction()).divideStd(TNumbersFactory.createNumber(100), 2);
		String al;
		al = TTools.strPadRight(transactionAmount.toStringFormatted("0.00"), 22, ' ');
		printFormLine(receiptFormNo, eft.getTransactionType().equals("R") ? 11 : 10, al);
		if (!eft.getCashbackAmountAuthorized().isZero()) {
			al = TTools.strPadRight(eft.getCashbackAmountAuthorized().toStringFormatted("0.00"), 22, ' ');
			printFormLine(receiptFormNo, 12, al);
			al = TTools
					.strPadRight(eft.getCashbackAmountAuthorized().add(transactionAmount).toStringFormatted("0.00"), 22, ' ');
			printFormLine(receiptFormNo, 57, "PLN", al);
		}
		if (eft.getApprovalCode().length() > 0) {
			printFormLine(receiptFormNo, 17, TTools.strMax(eft.getApprovalCode(), 16));
		}
		printFormCommand(receiptFormNo, 0);
	}

	protected void printEFTHeaderDCC(int receiptFormNo, ICardPaymentPrinter.IEFTPrintableData eft, boolean isVoid) throws EFiscalPrinterException {
		// Wydruk nagłówka terminala.
		printFormLine(receiptFormNo, 0, "", prepareLine("POS ID:", String.valueOf(eft.getPOSNumber())));
		printFormLine(receiptFormNo, 0, "", prepareLine("Cashier:", convertPl(eft.getPOSCashierName())));
		printFormLine(receiptFormNo, 0, "", prepareLine("Slip number:", String.valueOf(eft.getTransactionNumber())));
		printFormLine(receiptFormNo, 0, "", prepareLine("Tran. number:", String.valueOf(eft.getPOSTransactionNumber())));
		printFormLine(receiptFormNo, 0, "", prepareLine("TID:", eft.getCardAcceptorTerminalIdentification()));
		printFormLine(receiptFormNo, 0, "", prepareLine("MID:", eft.getCardAcceptorIdentificationCodeMID()));

		// Wydruk danych transakcji
		printFormLine(receiptFormNo, 0, "", prepareLine("Card:", TTools.strMax(eft.getCardName(), 26)));

		String year = String.format("%02d", eft.getDateExpiration().get(Calendar.YEAR) % 100);
		String month = String.format("%02d", eft.getDateExpiration().get(Calendar.MONTH) + 1);
		if (year.equals("00")) {
			year = month = "**";
		}
		printFormLine(receiptFormNo, 0, "", prepareLine("Valid to:", String.format("%s/%s", month, year)));
		printFormLine(receiptFormNo, 0, "", prepareLine("", eft.getPrimaryAccountNumber_Receipt() + " (" + eft.getCardDataInputModeIndicator() + ")"));
		printFormLine(receiptFormNo, 0, "", "");
		if (isVoid) {
			printFormLine(receiptFormNo, 0, "", convertPl("    TRANSACTION VOIDED    "));
		} else if (eft.getTransactionType().compareTo("R") == 0) {
			printFormLine(receiptFormNo, 0, "", convertPl("          REFUND          "));
		} else {
			printFormLine(receiptFormNo, 0, "", convertPl("           SALE           "));
		}

		INumber transactionAmount = TNumbersFactory.createNumber(eft.getAmountTransaction()).divideStd(TNumbersFactory.createNumber(100), 2);

		if (!eft.getTransactionType().equals("R")) {
			printFormLine(receiptFormNo, 0, "", prepareLine("Amount:", transactionAmount.toStringFormatted("0.00") + " PLN"));
		} else {
			printFormLine(receiptFormNo, 0, "", prepareLine("Refund:", transactionAmount.toStringFormatted("0.00") + " PLN"));
		}

		if (!eft.getCashbackAmountAuthorized().isZero()) {
			printFormLine(receiptFormNo, 0, "", prepareLine("Cashback:", eft.getCashbackAmountAuthorized().toStringFormatted("0.00")));
		}

		printFormLine(receiptFormNo, 0, "", prepareLine("Exchange Rate:*:", ""));
		printFormLine(receiptFormNo, 0, "", prepareLine("1PLN = ", eft.getDCC_ConversionRate().toStringFormatted("0.0000") + " "
				+ eft.getDCC_CurrencyShortcut()));
		if (eft.getDCC_ConversionCommision().isZero()) {
			printFormLine(receiptFormNo, 0, "", prepareLine("Commision:", "no commision"));
		} else {
			printFormLine(receiptFormNo, 0, "", prepareLine("Commision:", eft.getDCC_ConversionCommision().toStringFormatted("0.00")));
		}
		printFormLine(receiptFormNo, 0, "", prepareLine("Fee/Mark-Up:", eft.getDCC_ConversionMarkUp()));
		printFormLine(receiptFormNo, 0, "", "");
		printFormLine(receiptFormNo, 0, "", convertPl("      Final amount in     "));
		printFormLine(receiptFormNo, 0, "", convertPl("   transaction currency   "));
		printFormLine(receiptFormNo, 0, "",
				convertPl(TTools.strCenter(
						eft.getDCC_CurrencyAmount().toStringFormatted("0.00") + " " + eft.getDCC_CurrencyShortcut(), 26, ' ')));
		printFormLine(receiptFormNo, 0, "", "");
		if (eft.getDCC_Service() != null && eft.getDCC_Service().length() > 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("* This currency conversion", ""));
			printFormLine(receiptFormNo, 0, "", prepareLine("    and exchange rate is  ", ""));
			printFormLine(receiptFormNo, 0, "", prepareLine("         provided by:     ", ""));
			for (String line : TTools.wrapWordsToStrings(convertPl(eft.getDCC_Service()), 26)) {
				printFormLine(receiptFormNo, 0, "", prepareLine("", TTools.strCenter(line, 26, ' ')));
			}
		}
		if (!isVoid) {
			printFormLine(receiptFormNo, 0, "", "");
			String statement = new String();
			if (eft.getDCC_Statement() != null && eft.getDCC_Statement().length() > 0) {
				statement = eft.getDCC_Statement().replace("\\n", "\n");
			} else {
				statement = "I have chosen not to use card issuer currency conversion method and I will have no recourse against card issuer concerning the currency conversion or its disclosure";
			}
			for (String line : TTools.wrapWordsToStrings(statement, 26)) {
				printFormLine(receiptFormNo, 0, "", line);
			}
			printFormLine(receiptFormNo, 0, "", "");
			printFormLine(receiptFormNo, 0, "", convertPl(" Please charge my account "));
		}
	}

	protected void printEFTFooterDCC(int receiptFormNo, ICardPaymentPrinter.IEFTPrintableData eft, boolean isCopy) throws EFiscalPrinterException {
		// Wydruk stopki terminala.
		if (eft.getEMV_AID().length() != 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("AID:", eft.getEMV_AID()));
		}
		if (eft.getEMV_TC().length() != 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("TC:", eft.getEMV_TC()));
		}
		if (eft.getEMV_ATC().length() != 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("ATC:", eft.getEMV_ATC()));
		}
		if (eft.getEMV_AAC().length() != 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("AAC:", eft.getEMV_AAC()));
		}
		if (eft.getEMV_ARQC().length() != 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("ARQC:", eft.getEMV_ARQC()));
		}
		if (eft.getApprovalCode().length() > 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("Auth. code:", eft.getApprovalCode()));
		}
		printFormLine(receiptFormNo, 0, "", prepareLine("Date:", String.format("%1$tF %1$tT", eft.getDateTimeTransaction())));
		if (isCopy) {
			printFormLine(receiptFormNo, 0, "", convertPl("     CARDHOLDER COPY      "));
		} else {
			printFormLine(receiptFormNo, 0, "", convertPl("         ORIGINAL         "));
		}
		printFormLine(receiptFormNo, 0, "", "");
		printFormLine(receiptFormNo, 0, "", convertPl("   Please retain receipt  "));
	}

	protected void printEMVFields(int receiptFormNo, ICardPaymentPrinter.IEFTPrintableData eft) throws EFiscalPrinterException {
		// Wydruk pól EMV.
		if (eft.getEMV_AID().length() != 0) {
			printFormLine(receiptFormNo, 36, TTools.strMax(eft.getEMV_AID(), 33));
		}
		if (eft.getEMV_TC().length() != 0) {
			printFormLine(receiptFormNo, 37, TTools.strMax(eft.getEMV_TC(), 35));
		}
		if (eft.getEMV_AAC().length() != 0) {
			printFormLine(receiptFormNo, 38, TTools.strMax(eft.getEMV_AAC(), 35));
		}
		if (eft.getEMV_ATC().length() != 0) {
			printFormLine(receiptFormNo, 40, TTools.strMax(eft.getEMV_ATC(), 35));
		}
		if (eft.getEMV_ARQC().length() != 0) {
			printFormLine(receiptFormNo, 41, TTools.strMax(eft.getEMV_ARQC(), 35));
		}

	}

	private String prepareLine(String title, String value) {

		if (value.length() > 26) {
			return convertPl(TTools.strMax(value, 26));
		} else {
			return convertPl(TTools.strMinMax(title, 26 - value.length(), 26 - value.length(), ' ') + value);
		}
	}

	@Override
	public void printBill(IBillPrintableData bill, boolean reprint) throws EPrepaidPrinterException {
		// Wydruk rachunku
		if (bill.getHeaderType() != IBillPrintableData.HeaderTypes.ACCEPT_BILL) {
			return;// tylko dla rachunków i pobraniu.
		}
		try {
			printFormStart(22, 1);
			try {
				// Nagłówek rachunku.
				printFormLine(22, 0, String.valueOf(bill.getPOSNumber()), TTools.strMax(convertPl(bill.getCashierName()), 7));
				printFormLine(22, 2, TTools.strMax(bill.getHashCode(), 15));
				if (bill.getHashCode().length() > 15) {
					printFormLine(22, 2, bill.getHashCode().substring(15));
				}
				if (bill.getTID().length() != 0) {
					printFormLine(22, 3, TTools.strMax(bill.getTID(), 8), TTools.strMax(bill.getUID(), 16));
				}
				printFormCommand(22, 0);
				// Dane rachunku.
				printFormLine(22, 5, TTools.strMax(convertPl(bill.getProductName()), 19));
				printFormLine(22, 6, TTools.strMax(convertPl(bill.getBillerName()), 35));
				if (bill.getDateInvoicePayment() != null) {
					printFormLine(22, 37, convertPl(String.format(Messages
							.getInstance().getString("TFiscalPrinterCombo101.Termin_platn_%-21tF"), bill.getDateInvoicePayment())));
				}
				printFormCommand(22, 0);

				printFormLine(22, 10, String.format("%22s", bill.getValOriginalAmount().toStringFormatted("0.00")));
				if (!bill.getValCommission().isZero()) {
					printFormLine(22, 15, String.format("%18s", bill.getValCommission().toStringFormatted("0.00")));
				}
				if (!bill.getValInterest().isZero()) {
					printFormLine(22, 15, String.format(
							"%18s",
							bill.getValInterest().toStringFormatted(
									Messages.getInstance().getString("TFiscalPrinterCombo101.(odsetki)_0.00"))));
				}
				printFormLine(22, 16, String.format("%18s", bill.getValTotal().toStringFormatted("0.00")));
				printFormCommand(22, 0);
				// Wydruk kodu kreskowego.
				boolean isNumberBarcode = TTools.strContainsAnyChar(bill.getProductBarcode(), TTools.LETTERS);
				if (isNumberBarcode) {
					if (bill.getProductBarcode().length() <= 15) {
						printFormBarcode(22, bill.getProductBarcode());
					} else {
						printFormLine(22, 37, TTools.strMax(bill.getProductBarcode(), 35));
					}
				} else {
					if (bill.getProductBarcode().length() <= 30) {
						printFormBarcode(22, bill.getProductBarcode());
					} else {
						printFormLine(22, 37, TTools.strMax(bill.getProductBarcode(), 35));
					}
				}
				printFormCommand(22, 0);
				// Stopka rachunku.
				printFormLine(22, reprint ? 30 : 29);
				printFormCommand(22, 0);
				printFormCommand(22, 1);
				printInstructions(bill.getMarketingNotices());
				printFormCommand(22, 0);
			} finally {
				printFormEnd(22);
			}

		} catch (EFiscalPrinterException fpe) {
			throw new EPrepaidPrinterException(fpe.getMessage(), fpe);
		}

	}

	@Override
	public void printPrepaid(IPrepaidPrintableData prepaid, boolean copy) throws EPrepaidPrinterException {
		try {
			// Wydruk formularza drukarki.
			printFormStart(22, 2);
			try {
				if (!copy) {
					if (prepaid.getCode().length() != 0) {
						TParamOut barcode = new TParamOut("bc", prepaid.getCode());
						sendAndReceive(new TPacketOut("ftrcfg", barcode));
					}
				}
				StringBuilder prints = new StringBuilder();
				prints.append("\n");
				prints.append(Messages.getInstance().getString("TFiscalPrinterCombo101.$cPOTWIERDZENIE_DOLADOWANIA"));
				String pattern = copy ? Messages.getInstance().getString("TFiscalPrinterCombo101.KOPIA") : Messages
						.getInstance().getString("TFiscalPrinterCombo101.ORYGINAL");
				prints.append(String.format("$c%s NR:\n", pattern));
				prints.append("$c" + TTools.strMax(prepaid.getHashCode(), 33) + "\n");
				prints.append(" \n"); // Odstęp po kodzie haszującym.

				prints.append(String.format(Messages.getInstance()
						.getString("TFiscalPrinterCombo101.Kasa__%27d"), prepaid.getPOSNumber()));
				prints.append(String.format(Messages.getInstance()
						.getString("TFiscalPrinterCombo101.Kasjer%27s"), TTools.strMax(convertPl(prepaid.getCashierName()), 27)));
				prints.append(String.format(Messages.getInstance()
						.getString("TFiscalPrinterCombo101.Data_trans.___%1$tF_%1$tT"), prepaid.getDateTimeCurrent()));
				if (prepaid.getDateTimeExpiration() != null) {
					prints.append(String.format(Messages.getInstance().getString(
							"TFiscalPrinterCombo101.Data_waznosci_%tF"), prepaid.getDateTimeExpiration()));
				}
				if (prepaid.getTID().length() != 0) {
					prints.append(String.format("TID: %29s\n", TTools.strMax(prepaid.getTID(), 29)));
				}
				if (prepaid.getSerialNo().length() != 0) {
					prints.append(String.format("SN:  %29s\n", TTools.strMax(prepaid.getSerialNo(), 29)));
				}

				if (prepaid.getProductName().length() != 0) {
					prints.append(String.format(Messages.getInstance().getString("TFiscalPrinterCombo101.Tytulem_%25s"), TTools
							.strMax(convertPl(prepaid.getProductName()), 25)));
				}

				prints.append(String.format(Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_PLN_%21s"), prepaid
						.getValue().toStringFormatted("0.00")));
				if (prepaid.getCode().length() != 0) {
					if (prepaid.getCode().length() > 25) {
						prints.append("$cTELEKOD:\n");
						for (String line : TTools.split(prepaid.getCode(), 25)) {
							prints.append(String.format("$c%s\n", line));
						}
					} else {
						String pattern2 = TTools.strPadRight(TTools.strMax(prepaid.getCode(), 25), 25, ' ');
						prints.append(String.format("\nTELEKOD: %25s", pattern2));
					}
				}
				prints.append("$l").append(prepaid.getInstructions());
				printInstructions(prints.toString());
			} finally {
				printFormEnd(22);
			}
		} catch (EFiscalPrinterException fpe) {
			throw new EPrepaidPrinterException(fpe.getMessage(), fpe);
		}
	}

	@Override
	public void printCoupon(ICouponsPmtCoupon coupon, String legend) throws ECouponsException {
		String coupon_validFrom_txt = "-";
		String coupon_validTo_txt = "-";

		try {
			printFormStart(42, 2);
			try {
			TParamOut barcode = new TParamOut("bc", coupon.getBarcode());
			sendAndReceive(new TPacketOut("ftrcfg", barcode));

			if (coupon.getValidFrom() != null) {
				coupon_validFrom_txt = coupon.getValidFrom().toStringFormatted("dd-MM-yyyy");
			}
			if (coupon.getValidTo() != null) {
				coupon_validTo_txt = coupon.getValidTo().toStringFormatted("dd-MM-yyyy");
			}

			printFormLine(
					42,
					3,
					convertPl(Messages.getInstance().getString("TFiscalPrinterCombo101.wazny_od_") + coupon_validFrom_txt
							+ Messages.getInstance().getString("TFiscalPrinterCombo101._do_") + coupon_validTo_txt));

			printFormLine(42, 8, "", legend);
			if (coupon.getDescription() != null && coupon.getDescription().length() > 0) {
				printFormLine(42, 10, (convertPl(TTools.strMax(coupon.getDescription(), 35))));
			}
			if (coupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.procent) {
				printFormLine(42, 35, coupon.getAmount().toStringFormatted("0.00") + " %");
			} else {
				printFormLine(
						42,
						35,
						coupon.getAmount().toStringFormatted("0.00")
								+ ((coupon.getCurrencyCode() != null && coupon.getCurrencyCode().length() > 0) ? " " + coupon
										.getCurrencyCode() : " PLN"));
			}

			} finally {
				printFormEnd(42);
			}
		} catch (EFiscalPrinterException fpe) {
			throw new ECouponsException(fpe.getMessage(), fpe, false);
		}
	}

	//
	// PRINT FORMS.
	//

	protected void printFormStart(int printFormNumber, int headerNumber) throws EFiscalPrinterException {
		TParamOut formNumberParam = new TParamOut("fn", printFormNumber);
		TParamOut headerNumberParam = new TParamOut("fh", headerNumber);
		sendAndReceive(new TPacketOut("formstart", formNumberParam, headerNumberParam));
	}

	protected void printFormLine(int printFormNumber, int lineNumber, String... lines) throws EFiscalPrinterException {
		StringBuilder lineParamValue = new StringBuilder();
		for (String line : lines) {
			if (line.length() != 0) {
				lineParamValue.append(line);
			} else {
				lineParamValue.append(" ");
			}
			lineParamValue.append("\n");
		}
		if (lineParamValue.toString().endsWith("\n")) {
			lineParamValue.deleteCharAt(lineParamValue.length() - 1);
		}
		TParamOut lineParam = new TParamOut("s1", lineParamValue.toString());
		TParamOut formNumberParam = new TParamOut("fn", printFormNumber);
		TParamOut lineNumberParam = new TParamOut("fl", lineNumber);
		if (lines.length == 0) {
			sendAndReceive(new TPacketOut("formline", formNumberParam, lineNumberParam));
		} else {
			sendAndReceive(new TPacketOut("formline", lineParam, formNumberParam, lineNumberParam));
		}
	}

	protected void printFormCommand(int printFormNumber, int commandNumber) throws EFiscalPrinterException {
		TParamOut formNumberParam = new TParamOut("fn", printFormNumber);
		TParamOut commandNumberParam = new TParamOut("cm", commandNumber);
		sendAndReceive(new TPacketOut("formcmd", formNumberParam, commandNumberParam));
	}

	protected void printFormBarcode(int printFormNumber, String barcode) throws EFiscalPrinterException {
		TParamOut formNumberParam = new TParamOut("fn", printFormNumber);
		TParamOut barcodeParam = new TParamOut("bc", barcode);
		sendAndReceive(new TPacketOut("formbarcode", formNumberParam, barcodeParam));
	}

	protected void printFormEnd(int printFormNumber) throws EFiscalPrinterException {
		TParamOut formNumberParam = new TParamOut("fn", printFormNumber);
		sendAndReceive(new TPacketOut("formend", formNumberParam));
	}

	protected void printInstructions(String sInstr) throws EFiscalPrinterException {
		sInstr = convertPl(sInstr);
		sInstr = sInstr.replace("$n", "\n");
		sInstr = sInstr.replace("$l", "\n$l\n");
		String sa[] = TTools.strSplit(sInstr, "\n");
		sInstr = "";
		for (String oneLine : sa) {
			if (oneLine.contains("$d"))
				continue;
			sInstr += oneLine + "\n";
		}
		sa = TTools.wrapWordsToStrings(sInstr, 35);
		if (sa.length == 0)
			return;
		for (String s : sa) {
			printFormLine(22, 37, convertPrepaidInstrLine(s, 35));
		}
	}

	@Override
	protected String convertPl(String str) {
		// Konwersja polskich znaków z UTF-8 na kodowanie Windows; znaki spoza zakresu 0x00-0xFF są usuwane.
		return TTools.convertPl(str, TTools.PlCharSet.UTF8, TTools.PlCharSet.WINDOWS).replaceAll("[^\\x00-\\xFF]", "");
	}

	@Override
	protected void setPrinterRTC(GregorianCalendar gcDateTime) throws EFiscalPrinterException {
		IDateTime dtDateTime = TDateTimeFactory.createDateTime(gcDateTime);
		sendAndReceive(new TPacketOut("rtcset", new TParamOut("da", dtDateTime, false)));
	}

	// Zczytanie stawek podatku VAT.
	protected void readVatRates() throws EFiscalPrinterException {
		TPacketIn packet = sendAndReceive(new TPacketOut("vatget"));
		vatRates[0] = packet.getParam("va").getValNumber("va");
		vatRates[1] = packet.getParam("vb").getValNumber("vb");
		vatRates[2] = packet.getParam("vc").getValNumber("vc");
		vatRates[3] = packet.getParam("vd").getValNumber("vd");
		vatRates[4] = packet.getParam("ve").getValNumber("ve");
		vatRates[5] = packet.getParam("vf").getValNumber("vf");
		vatRates[6] = packet.getParam("vg").getValNumber("vg");
	}

	// Zwraca wartość totalizera drukarki dla podanej stawki VAT.
	protected INumber readReceiptTotalizer(IFPVatRate vatRate) throws ArithmeticException, EFiscalPrinterException {
		TPacketIn packet = sendAndReceive(new TPacketOut("strns"));
		switch (vatIndex(vatRate)) {
		case 0:
			return packet.getParam("pa").getValNumber("pa").divideStd(TNumbersFactory.HUNDRED, 2);
		case 1:
			return packet.getParam("pb").getValNumber("pb").divideStd(TNumbersFactory.HUNDRED, 2);
		case 2:
			return packet.getParam("pc").getValNumber("pc").divideStd(TNumbersFactory.HUNDRED, 2);
		case 3:
			return packet.getParam("pd").getValNumber("pd").divideStd(TNumbersFactory.HUNDRED, 2);
		case 4:
			return packet.getParam("pe").getValNumber("pe").divideStd(TNumbersFactory.HUNDRED, 2);
		case 5:
			return packet.getParam("pf").getValNumber("pf").divideStd(TNumbersFactory.HUNDRED, 2);
		case 6:
			return packet.getParam("pg").getValNumber("pg").divideStd(TNumbersFactory.HUNDRED, 2);
		default:
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Na_drukarce_nie_ma_zdefiniowanej_odpowieniej_stawki_VAT"));
		}
	}

	@Override
	protected char vatLetter(IFPVatRate vatRate) throws EFiscalPrinterException {
		return (char) (65 + vatIndex(vatRate));
	}

	// Zwrot indeksu stawki.
	protected int vatIndex(IFPVatRate vatRate) throws EFiscalPrinterException {
		if (vatRates[0] == null)
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Lista_stawek_VAT_nie_zostala_sciagnieta_z_drukarki"));
		for (int i = 0; i < vatRates.length; i++) {
			if (vatRate.isTaxFree() && vatRates[i].equals(TNumbersFactory.createNumber(100)))
				return i;
			if (!vatRate.isTaxFree() && vatRate.getValue().equals(vatRates[i]))
				return i;
		}
		throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Niezdefiniowana_stawka_VAT"));
	}

	// Wysyła pakiet do drukarki i zwraca pakiet odebrany.
	protected TPacketIn sendAndReceive(TPacketOut pout) throws EFiscalPrinterException {
		return sendAndReceive(pout, 5000);
	}

	// Wysyła pakiet do drukarki i zwraca pakiet odebrany.
	protected TPacketIn sendAndReceive(TPacketOut pout, int timeout) throws EFiscalPrinterException {
		openConnection();
		int initialTimeout = port.getTimeout();
		port.setTimeout(timeout);
		try {
			int txErrors = 0;

			while (true) {
				try {
					// Zapis wysyłanego pakietu do logu.
					debugIt("PC:", pout.toString(), 0);
					// Zapytanie do drukarki.
					port.write(pout.toBytes(), true);
					StringBuilder sbIn = new StringBuilder();
					while (true) {
						byte b = port.get();
						// Jesli drukarka nie odpowiada.
						if (port.bytesReceived() == 0) {
							debugIt("DF:", sbIn.toString(), 0);
							debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
							if (!checkStatus())
								throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);
							else
								return new TPacketIn();
						}

						if (b == 0x02)
							sbIn.setLength(0);
						sbIn.append((char) b);
						if (b == 0x03)
							break;
					}
					return new TPacketIn(TTools.strLSBBytes(sbIn.toString()));
				} catch (ELowLevelError eEx) {
					txErrors++;
					if (txErrors >= 3)
						throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx.getDescription(), eEx);
				}
			}
		} catch (ESerialPortException eEx) {
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx);
		} catch (EHighLevelError eEx) {
			// Przy błędach 2506 i 2062 anulujemy bieżący wydruk.
			if (eEx.getNo() == 2506 || eEx.getNo() == 2062)
				sendAndReceive(new TPacketOut("prncancel"));
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), eEx.getDescription(), eEx);
		} finally {
			port.setTimeout(initialTimeout);
		}
	}

	protected TPacketIn sendAndReceiveDailyReport(TPacketOut pout, int oBusyWaitMs) throws EFiscalPrinterException {
		openConnection();
		int initialTimeout = port.getTimeout();
		port.setTimeout(oBusyWaitMs);
		try {
			int txErrors = 0;

			while (true) {
				try {
					// Zapis wysyłanego pakietu do logu.
					debugIt("PC:", pout.toString(), 0);
					// Zapytanie do drukarki.
					port.write(pout.toBytes(), true);
					StringBuilder sbIn = new StringBuilder();
					while (true) {
						byte b = port.get();
						// Jesli drukarka nie odpowiada.
						if (port.bytesReceived() == 0) {
							// Brak odpowiedzi - sprawdzamy stan urządzenia.
							TPacketIn packet = sendAndReceiveStatus("sdev");
							if (packet.getParam("ds").getValNumber("ds").asInt() != 0 || packet.getParam("qe").getValBool("qe")) {
								// sprawdzamy czy drukarka się zawiesiła
								checkStatus();
								// i wypalamy błąd
								debugIt("DF:", sbIn.toString(), 0);
								debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
								throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);
							}
							// w przeciwnym razie co 5 sekund ponownie odpytujemy stan drukarki
							while (packet.getParam("ds").getValNumber("ds").asInt() == 0
									&& !packet.getParam("qe").getValBool("qe")) {
								debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_zajeta,_wydluzono_czas_oczekiwania_o_5_sekund"), 0);
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
								}
								packet = sendAndReceiveStatus("sdev");
							}
							return null;
						}
						if (b == 0x02)
							sbIn.setLength(0);
						sbIn.append((char) b);
						if (b == 0x03)
							break;
					}
					return new TPacketIn(TTools.strLSBBytes(sbIn.toString()));
				} catch (ELowLevelError eEx) {
					txErrors++;
					if (txErrors >= 3)
						throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx.getDescription(), eEx);
				}
			}
		} catch (ESerialPortException eEx) {
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx);
		} catch (EHighLevelError eEx) {
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), eEx.getDescription(), eEx);
		} finally {
			port.setTimeout(initialTimeout);
		}
	}

	// Zwraca parametry polecenia statusu.
	private TPacketIn sendAndReceiveStatus(String cmd) throws EFiscalPrinterException {
		StringBuilder sbIn;
		TPacketOut pout;
		sbIn = new StringBuilder();
		// Tworza pakiet + komenda statusu
		try {
			pout = new TPacketOut("!" + cmd);
			debugIt("PC:", pout.toString(), 0);
			// Wysyła zawartość pakietu
			port.write(pout.toBytes(), true);
			while (true) {
				byte b = port.get();
				// Jesli drukarka nie odpowiada.
				if (port.bytesReceived() == 0) {
					debugIt("DF:", sbIn.toString(), 0);
					debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
					throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);
				}
				if (b == 0x02)
					sbIn.setLength(0);
				sbIn.append((char) b);
				if (b == 0x03) { // jeżeli otrzymaliśmy Packet End 
					return new TPacketIn(TTools.strLSBBytes(sbIn.toString()));
				}
			}
		} catch (ELowLevelError eEx) {
			// Poziom dużej abstrakcji - błąd komunikacji.
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx);
		} catch (ESerialPortException eEx) {
			// Poziom dużej abstrakcji - błąd komunikacji.
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx);
		} catch (EHighLevelError eEx) {
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), eEx.getDescription(), eEx);
		}
	}

	// Sprawdza stan drukarki; przy blokadach możliwych do usunięcia prosi użytkownika
	// o odblokowanie drukarki i ponawia sprawdzanie.
	// Zwraca informację, czy drukarka była zablokowana.
	private boolean checkStatus() throws EFiscalPrinterException {
		boolean oRet = false;

		do {
			TPacketIn err = sendAndReceiveStatus("sdev");
			TPacketIn pr = sendAndReceiveStatus("sprn");

			if (err.getParam("ds").getValNumber("ds").asInt() == 3) {
				String sErrMsg = null;
				switch (pr.getParam("pr").getValNumber("pr").asInt()) {
				case 0:
					oRet = false;
					break;
				case 1:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Podniesiona_dzwignia");
					oRet = true;
					break;
				case 2:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_dostepu_do_mechanizmu_-_drukowanie_anulowane!");
					oRet = false;
					break;
				case 3:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Podniesiona_pokrywa");
					oRet = true;
					break;
				case 4:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Zabraklo_papieru_-_kopia");
					oRet = true;
					break;
				case 5:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Zabraklo_papieru_-_oryginal");
					oRet = true;
					break;
				case 6:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieodpowiednia_temperatura_lub_zasilanie_-_drukowanie_anulowane!");
					oRet = false;
					break;
				case 7:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Chwilowy_zanik_zasilania_-_drukowanie_anulowane!");
					oRet = false;
					break;
				case 8:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_obcinacza_-_drukowanie_anulowane!");
					oRet = false;
					break;
				case 9:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zasilacza_-_drukowanie_anulowane!");
					oRet = false;
					break;
				case 10:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Podniesiona_pokrywa_przy_obcinaniu");
					oRet = true;
					break;
				default:
					oRet = false;
					break;
				}
				if ((sErrMsg != null) && oRet) {
					debugIt("PC:", Messages.getInstance().getString("TFiscalPrinterCombo101.(okienko_ODBLOKUJ_DRUKARKE)_") + sErrMsg, 0);
					errorMessageListener.showErrorMessage(Messages.getInstance().getString("TFiscalPrinterCombo101.Odblokuj_drukarke_") + sErrMsg);
					TTools.sleep(500);
				} else if (sErrMsg != null)
					throw new EFiscalPrinterException(sErrMsg);
			} else if (err.getParam("ds").getValNumber("ds").asInt() == 1) { // Drukarka w menu.
				String sErrMsg = null;
				sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_w_menu");
				oRet = true;
				debugIt("PC:", Messages.getInstance().getString("TFiscalPrinterCombo101.(okienko_ODBLOKUJ_DRUKARKE)_") + sErrMsg, 0);
				errorMessageListener.showErrorMessage(Messages.getInstance().getString("TFiscalPrinterCombo101.Odblokuj_drukarke_") + sErrMsg);
				TTools.sleep(500);
			} else
				return oRet;
		} while (true);
	}

	// Zwalnia drukarkę; przy wymuszeniu zamyka połączenie.
	@Override
	public void freePrinter(boolean force, boolean canRestartTransaction, String sCancelCallerId) throws ECardPaymentPrinterException {
		if (force)
			closeConnection();
	}

	// Otwiera fakturę VAT.
	@Override
	public IFPTransactionId vatInvoiceBegin(IFPOperator operator, String password, String sSystemNumber, IShopInfo shopInfo, String invoiceNo, String invoiceName,
			IDateTime invoiceDate, String customerName, String customerStreet, String customerTown, String customerVatID, String cityName, String customerID)
			throws EFiscalPrinterException {
		final String custInfo = formatVatCustomerName(customerName, customerStreet, customerTown, 40);
		TParamOut nr = new TParamOut("nb", convertPl(TTools.strMax(invoiceNo, 15)));
		TParamOut ni = new TParamOut("ni", convertPl(TTools.strMax(customerVatID, 15)));
		TParamOut na = new TParamOut("na", custInfo);
		TParamOut da = new TParamOut("pd", invoiceDate, true);
		TParamOut tt = new TParamOut("pt", convertPl(TTools.strMax(invoiceName, 20)));
		TParamOut pm = new TParamOut("sc", convertPl(TTools.strMax(cityName, 26)));
		TParamOut op = new TParamOut("ss", convertPl(TTools.strMax(formatCashierName(operator), 26)));
		TParamOut pr = new TParamOut("ps", cfgIsVatInvoiceSignature);

		sendAndReceive(new TPacketOut("trfvinit", nr, ni, na, da, tt, pm, op, pr));

		openedReceiptId = new TCombo101TransactionId("", 0);
		return openedReceiptId;
	}

	// Formatuje imię i nazwisko (lub nazwę) kupującego i jego adres,
	// tak aby pasował do obszaru poświęconego na nazwisko i adres
	// w formularzu faktury.
	private String formatVatCustomerName(String customerName, String customerStreet, String customerTown, int maxLineWidth) {
		String oRet = "!";
		String street = "!";
		String[] streetLines = null;
		Throwable error = null;
		try {
			street = customerStreet + ", " + customerTown;
			streetLines = TTools.wrapWordsToStrings(street, maxLineWidth);
			switch (streetLines.length) {
			case 0:
				street = "";
				break;
			case 1:
				street = streetLines[0];
				break;
			default:
				street = streetLines[0] + "\n" + streetLines[1];
				break;
			}
		} catch (Throwable t) {
			error = t;
		}
		if (error == null) {
			try {
				String[] nameLines = TTools.wrapWordsToStrings(customerName, maxLineWidth);
				if (streetLines.length > 1) {
					// Adres zajmuje dwie linie - na nazwę zostaje jedna.
					oRet = nameLines[0];
				} else {
					switch (nameLines.length) {
					case 0:
						oRet = "";
						break;
					case 1:
						oRet = nameLines[0];
						break;
					default:
						oRet = nameLines[0] + "\n" + nameLines[1];
						break;
					}
				}
			} catch (Throwable t) {
				error = t;
				oRet = customerName;
			}
		}
		if (error != null) {
			locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_podczas_formatowania_danych_odbiorcy")
					+ customerName + ", " + customerStreet + ", " + customerTown + "\"", error);
		}
		oRet = oRet + "\n" + street;
		return convertPl(oRet);
	}

	// Dodaje pozycję na fakturę VAT.
	@Override
	public void vatInvoicePrintItem(IFPTransactionId transactionId, String sSystemNumber, String itemName, IFPVatRate vatRate, INumber quantity, INumber unitPrice, IFPDiscount discount,
			String[] itemDescriptionLines, String pluCode) throws EFiscalPrinterException {
		INumber valueDiscounted = calculateItemValue(quantity, unitPrice, discount, FPRecItemRoundupMethod.DISCOUNT_IN_PRICE);

		INumber onePiecePriceDiscounted = valueDiscounted.divideStd(quantity, 2);

		TCombo101TransactionId awtid = (TCombo101TransactionId) transactionId;
		awtid.totalFV = awtid.totalFV.add(valueDiscounted);

		printRecItem(transactionId, sSystemNumber, itemName, vatRate, quantity, onePiecePriceDiscounted, new TFPDiscount(TFPDiscount.discountType2Int(FPDiscountType.NONE),
				TNumbersFactory.ZERO.asBigDecimal()), new String[0], "", false);
	}

	@Override
	public void vatInvoiceEnd(IFPTransactionId transactionId, INumber payment, IFPDiscount discountConstraint, IFPPayment[] payments, IFPTransactionExtInfo[] extInfo)
			throws EFiscalPrinterException {
		throwBadReceiptId(transactionId);
		try {
			TParamOut to = new TParamOut("to", TTools.num2Int(((TCombo101TransactionId) transactionId).totalFV, 2));
			TParamOut fe = new TParamOut("fe", true);
			// Zakończenie faktury może trwać dłużej niż domyślne 5 sekund
			sendAndReceive(new TPacketOut("trend", to, fe), 20 * 1000);
		} catch (EFiscalPrinterException eEx) {
			sendAndReceive(new TPacketOut("prncancel"));
			throw eEx;
		}
		debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
		openedReceiptId = null;
	}

	@Override
	public void printAddItemDiscount(
							     IFPTransactionId transactionId,
							     IFPItemDiscount[] itemDiscounts,
							     boolean subTotal, boolean total) throws pl.com.galnolix.fiscalprinter.EFiscalPrinterException {

		if (subTotal) {
			sendAndReceive(
					new TPacketOut(
						"showsubtotal"));		//shows the subtotal
		}
		// Rabaty na jednej stawce VAT sumowane w aplikacji i drukowane do paragonu jako jedna suma
		HashMap<Integer, IFPItemDiscount> vatRateDiscounts = new HashMap<>();

		for (IFPItemDiscount itemDiscount : itemDiscounts) {

			if (itemDiscount.getValue().isZero()) {
				continue;
			}
			if (cfgPrintLineDiscountMode.equals("SEPARATE")) {
				TParamOut[] params = new TParamOut[]{
					// vatRate index:
					new TParamOut("vt", vatIndex(itemDiscount.getVatRate())),
					// rab/nar:
					new TParamOut("rd", !itemDiscount.getValue().isNegative()),
					// wartosc rabatu:
					new TParamOut("rw", TTools.num2Int(itemDiscount.getValue().abs(), 2)),
					// nazwa
					new TParamOut("na", convertPl(TTools.strMax(
						TTools.strJoinWords(itemDiscount.getDescription(), itemDiscount.getName()), 25))),};
				TPacketOut pckPrintAddItem = new TPacketOut("trdiscntvat", params);
				sendAndReceive(pckPrintAddItem);
			} else {
				int vatRateIdx = vatIndex(itemDiscount.getVatRate());

				IFPItemDiscount itemDisc = vatRateDiscounts.get(vatRateIdx);
				if (itemDisc != null) {
					INumber sumDisc = itemDisc.getValue().add(itemDiscount.getValue());
					itemDisc = new TFPItemDiscount("", "", sumDisc, itemDiscount.getVatRate());
				} else {
					itemDisc = new TFPItemDiscount("", "", itemDiscount.getValue(), itemDiscount.getVatRate());
				}
				vatRateDiscounts.put(vatRateIdx, itemDisc);
			}

			// aktualizacja sum otwartego paragonu
			TCombo101TransactionId crptrRecId = (TCombo101TransactionId) openedReceiptId;
			crptrRecId.total = crptrRecId.total.subtract(itemDiscount.getValue());
			crptrRecId.totalDiscount = crptrRecId.totalDiscount.add(itemDiscount.getValue());
		}

		// Rabat jako jedna suma na kazdej uzytej stawce VAT
		if (!cfgPrintLineDiscountMode.equals("SEPARATE")) {
			String description = "";

			for (Integer vatRateIdx : vatRateDiscounts.keySet()) {
				description = "";
				// Jesli jest wiele stawek VAT to dodaje informacje o tym ile % dotyczy rabat
				if (vatRateDiscounts.size() > 1) {
					description = "w stawce " + vatRateDiscounts.get(vatRateIdx).getVatRate().getValue().toStringFormatted("0") + "%";
				}
				// Paragon
				// vatRate index:
				TParamOut vtParam = new TParamOut("vt", vatRateIdx.intValue());
				// rab/nar:
				TParamOut rdRate = new TParamOut("rd", !vatRateDiscounts.get(vatRateIdx).getValue().isNegative());
				// wartosc rabatu:
				TParamOut rwRate = new TParamOut("rw", TTools.num2Int(vatRateDiscounts.get(vatRateIdx).getValue().abs(), 2));
				// nazwa
				TParamOut naParam = new TParamOut("na", convertPl(TTools.strMax(description, 25)));

				TPacketOut pckPrintAddItem = new TPacketOut("trdiscntvat", vtParam, rdRate, rwRate, naParam);
				sendAndReceive(pckPrintAddItem);
			}
		}

		if (total) {
			sendAndReceive(
					new TPacketOut(
						"showsubtotal"));		//shows the subtotal
		}
	}

	@Override
	public boolean checkRecItem(
				    String itemName, IFPVatRate vatRate) throws EFiscalPrinterException {

		try {
			vatIndex(vatRate);
		} catch (EFiscalPrinterException e) {
			return false;
		}

		ArrayList<TParamOut> parList = new ArrayList<>();

		// name:
		String name = formatItemName(itemName, vatRate, 1, 40, ' ');
		TParamOut paramOut = new TParamOut("na", name);
		parList.add(paramOut);

		// vatRate index:
		paramOut = new TParamOut("vt", vatIndex(vatRate));
		parList.add(paramOut);

		TParamOut[] paramsOut = new TParamOut[parList.size()];
		parList.toArray(paramsOut);

		TPacketOut pckFindItemInPLU = new TPacketOut("dbchkplu", paramsOut);

		TPacketIn packetIn = sendAndReceive(pckFindItemInPLU);

		return !packetIn.getParam("bl").getValBool("bl");

	}

	@Override
	public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData reportData, ICardPaymentPrinter.REPORT_MODE mode) throws ECardPaymentPrinterException {
		try {
			printFormStart(3, 0);
			try {
				printFormCommand(3, 0);

				printFormLine(3, 0, "", "" + convertPl("     ZAMKNIĘCIE DNIA      "));
				printFormLine(3, 0, "", "    " + reportData.getDate().toStringFormatted("dd.MM.yyyy HH:mm"));
				printFormLine(3, 0, "", "");
				printFormLine(3, 0, "", "od rach.: " + reportData.getReceiptBegin());
				printFormLine(3, 0, "", "do rach.: " + reportData.getReceiptEnd());
				printFormLine(3, 0, "", "TID: " + reportData.getTID());
				printFormLine(3, 0, "", "MID: " + reportData.getMID());
				printFormLine(3, 0, "", "");
				printFormLine(3, 0, "", "" + convertPl("            ilość   kwota"));
				printFormLine(3, 0, "", "" + convertPl("Sprzedaż     ") + TTools.strPadRight(Integer.toString(reportData.getSaleNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getSaleAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "" + convertPl("Sprzedaż anul") + TTools.strPadRight(Integer.toString(reportData.getSaleCancelNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getSaleCancelAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "" + "Zwrot        " + TTools.strPadRight(Integer.toString(reportData.getRefundNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getRefundAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "" + "Zwrot anul.  " + TTools.strPadRight(Integer.toString(reportData.getRefundCancelNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getRefundCancelAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "" + "--------------------------");
				printFormLine(3, 0, "", "" + "Razem        " + TTools.strPadRight(Integer.toString(reportData.getTotalNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getTotalAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "");
				printFormLine(3, 0, "", "" + convertPl("Wypłata got. ") + TTools.strPadRight(Integer.toString(reportData.getCashBackNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getCashBackAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "");

				if (cfgPrintTransactionsOnSPReport || mode != ICardPaymentPrinter.REPORT_MODE.SIMPLIFIED) {
					printFormLine(3, 0, "", "--------TRANSAKCJE--------");
					for (TCardPaymentDailyReportData.TDailyReportTransaction transaction : reportData.getTransactions()) {
						String strType = "";
						switch (transaction.getType()) {
							case SALE:
								strType = "S";
								break;
							case SALE_CANCEL:
								strType = "SC";
								break;
							case REFUND:
								strType = "R";
								break;
							case REFUND_CANCEL:
								strType = "RC";
								break;
							default:
								strType = "UN";
								break;
						}

						if ((mode == ICardPaymentPrinter.REPORT_MODE.EXTENDED) || (mode == ICardPaymentPrinter.REPORT_MODE.UNKNOWN && cfgPrintTransactionsOnSPReport)) {
							printFormLine(3, 0, "", TTools.strMax(String.format("%-2s %7s  %14s", strType, transaction.getTransactionNumber(), transaction.getDate().toStringFormatted("HH:mm dd.MM.yy")), 26));
							printFormLine(3, 0, "", TTools.strMax(String.format("%16s %9s", TTools.strMax(transaction.getCardNumber(), 16), transaction.getAmount().toStringFormatted("0.00")), 26));
							printFormLine(3, 0, "", TTools.strMax(String.format("%-15s  %9s", transaction.getCardName(), transaction.getCashback().toStringFormatted("0.00")), 26));
							if (transaction.getAuthorizationCode().length() > 0 || transaction.getAuthorizationMethod().length() > 0 || transaction.getCardReadMethod().length() > 0) {
								printFormLine(3, 0, "", TTools.strMax(String.format("%-16s %-4s %4s", TTools.strMax(transaction.getAuthorizationCode(), 16), TTools.strMax(transaction.getAuthorizationMethod(), 4), TTools.strMax(transaction.getCardReadMethod(), 4)), 26));
							}
							printFormLine(3, 0, "", "");
						} else if (mode == ICardPaymentPrinter.REPORT_MODE.NORMAL) {
							printFormLine(3, 0, "", TTools.strMax(String.format("%-2s %7s%8s%8s", strType, transaction.getTransactionNumber(), transaction.getCashback().toStringFormatted("0.00"), transaction.getAmount().toStringFormatted("0.00")), 26));
						}
					}

					printFormLine(3, 0, "", "--------------------------");

				}
			} finally {
				printFormEnd(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	@Override
	public void printTransportOrder(IPropertyCustomerDef clientData, String gastroOrderNumber) throws ETransportOrderException {
		try {
			printFormStart(3, 0);
			try {
				printFormCommand(3, 0);

				printFormLine(3, 0, "", convertPl("   ZLECENIE TRANSPORTU    "));
				printFormLine(3, 0, "", "" + "    " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"));
				printFormLine(3, 0, "", "");

				if (clientData.getCustomerName() != null) {
					printFormLine(3, 0, "", "Nazwa klienta:");
					printFormLine(3, 0, "", TTools.strMax(convertPl(clientData.getCustomerName()), 26));
				}

				ICustomer customer = clientData.getCustomer();
				if (customer != null) {
					if (customer.getPhoneNumber() != null) {
						printFormLine(3, 0, "", "Numer telefonu:");
						printFormLine(3, 0, "", customer.getPhoneNumber());
					}

					String address = "";
					if (customer.getUlicaDomLokal() != null) {
						address += customer.getUlicaDomLokal();
					}
					if (customer.getMiastoPoczta() != null) {
						address += (address.length() > 0 ? " " : "") + customer.getMiastoPoczta();
					}

					printFormLine(3, 0, "", "Adres:");
					String[] addar = TTools.wrapWordsToStrings(address, 26);
					for (String s : addar) {
						printFormLine(3, 0, "", convertPl(s));
					}
				}
				if ((gastroOrderNumber != null) && (gastroOrderNumber.length() > 0)) {
					printFormLine(3, 0, "", "");
					printFormLine(3, 0, "", convertPl("Zamówienie kuchenne:" + (String.format("%-6s", gastroOrderNumber))));
				}
			} finally {
				printFormEnd(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new ETransportOrderException(e.getMessage(), e);
		}
	}

	@Override
	public void printPreliminaryBill(IFPPreliminaryBill bill) throws EFiscalPrinterException {
		try {
			int formNumber = 3;
			printFormStart(formNumber, 0);
			try {
				printFormLine(formNumber, 0, "", convertPl("         PARAGON          "));

				INumber sum = TNumbersFactory.ZERO;
				for (IFPReceiptItem item : bill.getRecItems()) {
					printFormLine(formNumber, 0, "", TTools.strMinMax(convertPl(item.getName()), 26, 26, ' '));
					INumber total = item.getPrice().multiply(item.getAmount()).round(2);
					printFormLine(formNumber, 0, "", String.format("  %5s x %7s  %7s", item.getAmount().toStringFormatted("0.00"), item.getPrice().toStringFormatted("0.00"), total.toStringFormatted("0.00")));
					sum = sum.add(total);
				}
				INumber pitSum = TNumbersFactory.ZERO;
				printFormLine(formNumber, 0, "", "__________________________");
				for (IFPVatRecord line : bill.getRecVatTable()) {
					printFormLine(formNumber, 0, "", String.format("SP. OP. %2s%% %7s %6s", line.getRate().getValue().toStringFormatted("0"), line.getBrutto().toStringFormatted("0.00"), line.getValue().toStringFormatted("0.00")));
					pitSum = pitSum.add(line.getValue());
				}
				printFormLine(formNumber, 0, "", String.format("        Suma PTU: %8s", pitSum.toStringFormatted("0.00")));
				printFormLine(formNumber, 0, "", "__________________________");
				printFormLine(formNumber, 0, "", String.format("        Suma PLN: %8s", sum.toStringFormatted("0.00")));
			} finally {
				printFormEnd(formNumber);
			}
		} catch (Exception me) {
			throw new EFiscalPrinterException(me.getMessage(), me);
		}
	}

	@Override
	public void printKitchenDoc(IDocDisplay docDisplay) throws EKitchenDocException {
		try {
			printFormStart(3, 0);
			try {

				printFormLine(3, 0, "", "");
				printFormLine(3, 0, "", convertPl("" + "   ZAMÓWIENIE KUCHENNE    "));
				printFormLine(3, 0, "", "");

				boolean isKitchen = docDisplay.getPosPrinterId() == -1;
				printFormLine(3, 0, "", "Kasa: " + (isKitchen ? ("Kuchnia") : ("" + docDisplay.getPosPrinterId())));
				printFormLine(3, 0, "", "Dok.: " + docDisplay.getDocName());
				printFormLine(3, 0, "", "Czas: " + docDisplay.getTime().toStringFormatted("HH:mm:ss"));
				printFormLine(3, 0, "", "");

				printFormLine(3, 0, "", !isKitchen ? (convertPl("Zlecenie nr ") + docDisplay.getOrderNo()) : convertPl("Wszystkie zamówienia"));
				printFormLine(3, 0, "", (docDisplay.getGastroTableNo() != null && docDisplay.getGastroTableNo().length() > 0) ? ("Stolik nr " + docDisplay.getGastroTableNo()) : "");
				printFormLine(3, 0, "", (docDisplay.getUserName() != null && docDisplay.getUserName().length() > 0) ? (convertPl(docDisplay.getUserName())) : "");

				boolean isAnulled = false;
				if (docDisplay.isDeleted()) {
					printFormLine(3, 0, "", "Anulowano");
					isAnulled = true;
				}
				if (docDisplay.isChanged() && !docDisplay.isDeleted()) {
					printFormLine(3, 0, "", convertPl("Nastąpiły zmiany"));
				}
				if (docDisplay.isError()) {
					printFormLine(3, 0, "", convertPl("Przerwa w łączności"));
				}
				printFormLine(3, 0, "", "");
				printFormLine(3, 0, "---", TTools.strMinMax("", 26, 26, '-'));
				String headerline = convertPl(" PRODUKT          | ILOŚĆ ");
				printFormLine(3, 0, "LP", headerline);
				printFormLine(3, 0, "---", TTools.strMinMax("", 26, 26, '-'));

				docDisplay.sortItems();
				for (int i = 0; i < docDisplay.getItemCount(); i++) {

					boolean isExecuted = false;
					for (int j = 0; j < docDisplay.getItemsDone().length; j++) {
						if (docDisplay.getItem(i).getUUID() != null && docDisplay.getItem(i).getUUID().equals(docDisplay.getItemsDone()[j].getUUID())) {
							isExecuted = true;
						}
					}

					String comments[] = docDisplay.getItem(i).getSelectedGastroComments();

					String lp = docDisplay.getItem(i).getItemOrder() == 999 ? "" : Integer.toString(docDisplay.getItem(i).getItemOrder());
					String name = convertPl(docDisplay.getItem(i).getName());
					if (docDisplay.getItem(i).isChanged() && !isExecuted) {
						name = "# " + name;
					}
					if (docDisplay.getItem(i).isGastroSetItem()) {
						name = "-" + name;
					} else if (docDisplay.getItem(i).isFormulaItem()) {
						name = "-" + name;
					}

					String amount = "";
					String signum = "";
					if (docDisplay.getItem(i).getQuantity() != null) {
						if ((docDisplay.getItem(i).isItemStorno() && "Normal".equals(docDisplay.getItem(i).getStornoType())) || isAnulled) {
							amount = "anu.";
							signum = "";
						} else if (isExecuted) {
							amount = "wyk.";
							signum = "";
						} else if (docDisplay.getItem(i).getItemId() == -6) {
							amount = "";
							signum = "";
						} else {
							INumber quantity = docDisplay.getItem(i).getQuantity();
							if (docDisplay.isChanged()) {
								signum = quantity.isPositive() ? "+" : "-";
								quantity = quantity.isNegative() ? quantity.negate() : quantity;
							}
							amount = quantity.toStringFormatted("0.00");
						}
					}

					String text = TTools.strMinMax((name + "").trim(), 18, 18, ' ');
					String amountStr = "|" + signum;
					amountStr += TTools.strPadRight(amount, 8 - amountStr.length(), ' ');
					text += amountStr;

					printFormLine(3, 0, lp, convertPl(text));

					String itemCmnt = docDisplay.getItem(i).getCommentsToItem();
					if (itemCmnt != null && itemCmnt.length() > 0) {
						String uwagi[] = TTools.wrapWordsToStrings(itemCmnt, 14);
						String pref = "  * ";
						for (int j = 0; j < uwagi.length; j++) {
							printFormLine(3, 0, "", TTools.strMinMax(pref + convertPl(uwagi[j].replaceAll("(\\r|\\n)", "")), 18, 18, ' ') + "|       ");
							pref = "    ";
						}
					}

					if (!docDisplay.getItem(i).isFormulaItem()) {
						if (comments != null) {
							for (int j = 0; j < comments.length; j++) {
								printFormLine(3, 0, "", TTools.strMinMax("  * " + convertPl(comments[j].replaceAll("(\\r|\\n)", "")), 18, 18, ' ') + "|       ");
							}
						}
					}
				}
				printFormLine(3, 0, "---", TTools.strMinMax("", 26, 26, '-'));

				if (docDisplay.getKitchenComment() != null && docDisplay.getKitchenComment().length() > 0) {
					if (docDisplay.isKitchenCommentChanged()) {
						printFormLine(3, 0, "", "# Komentarz");
					} else {
						printFormLine(3, 0, "", "Komentarz");
					}
					String comments[] = TTools.wrapWordsToStrings(convertPl(docDisplay.getKitchenComment()), 26);
					for (String c : comments) {
						printFormLine(3, 0, "", c);
					}
				}
				printFormLine(3, 0, "", "");
			} finally {
				printFormEnd(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new EKitchenDocException("Błąd podczas wydruku zamówienia kuchennego", e);
		}
	}
    
    
    /**
     * <p>Print VAT invoice</p>
     *
     * @param cInvoice invoice data
     * @param cPayments payment list
     * @param vat1 true to print a copy, false to print the original
     */
    @Override
    public void vatInvoice(IInvoiceData cInvoice, IFPPayment[] cPayments, boolean vat1) throws EFiscalPrinterException {
        String strLine = new String();

        // Invoice lines are 42 characters wide, while content and separators are laid out to 38
        // (nWidthChars - 4).
        int nWidthChars = 42;

        try {
            printFormStart(nWidthChars, 1);
            try {

            printFormLine(nWidthChars, 19, ""); 
            printFormLine(nWidthChars, 19, TTools.strCenter(convertPl("FAKTURA VAT"), nWidthChars - 4, ' '));

            if (cInvoice.isDuplicate()) {
                // The duplicate is dated with the current date at print time, not with the
                // document date.
                printFormLine(nWidthChars, 19, TTools.strCenter(convertPl("DUPLIKAT Z DNIA " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy")), nWidthChars - 4, ' '));
            }
            
            printFormLine(nWidthChars, 19, "");
            printFormLine(nWidthChars, 19, convertPl("Numer dokumentu: ") + cInvoice.getDocumentNumber());
            
            if( cInvoice.getDocumentDate() != null ) {
                printFormLine(nWidthChars, 19, convertPl("Data wystawienia: ") + cInvoice.getDocumentDate().toStringFormatted("dd-MM-yyyy"));
            }
            
            if( cInvoice.getDocumentDateOfSale() != null ) {
                printFormLine(nWidthChars, 19, convertPl("Data dokonania dostawy"));
                printFormLine(nWidthChars, 19, convertPl("lub wykonania usługi: ") + cInvoice.getDocumentDateOfSale().toStringFormatted("dd-MM-yyyy"));
            }

            printFormLine(nWidthChars, 19, convertPl("Numer kasy: ") + cInvoice.getPosName());
            
            
            if( cInvoice.getBaseReceiptDocumentNumber() != null && !cInvoice.getBaseReceiptDocumentNumber().isEmpty() ) {
                // A space after each comma lets the word wrap break between listed receipt
                // numbers. The wrap width of 21 plus the 17-character label, or the matching
                // 17-space indent, gives 38.
                String[] sLines = TTools.wrapWordsToStrings(cInvoice.getBaseReceiptDocumentNumber().replace(",", ", "), nWidthChars - 21);
        
                for(int i=0; i<sLines.length; i++ ) {
                    if( i == 0 ) {
                        printFormLine(nWidthChars, 19, convertPl("Numer systemowy: ") + sLines[i]);
                    } else {
                        printFormLine(nWidthChars, 19, convertPl("                 ") + sLines[i]);
                    }
                }
            }

            printFormLine(nWidthChars, 19, "");

            // vat1 true marks this printout as the copy; false marks it as the original.
            if (vat1) {
                printFormLine(nWidthChars, 19, TTools.strCenter(convertPl("KOPIA"), nWidthChars - 4, ' '));
            } else {
                printFormLine(nWidthChars, 19, TTools.strCenter(convertPl("ORYGINAŁ"), nWidthChars - 4, ' '));
            }

            printFormLine(nWidthChars, 19, "");
            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
            printFormLine(nWidthChars, 19, convertPl("Sprzedawca:"));

            strLine = cInvoice.getShopInfo().getName();            
            String[] sLines = TTools.wrapWordsToStrings(strLine, nWidthChars - 4);
            for(int i=0; i<sLines.length; i++ ) {
                printFormLine(nWidthChars, 19, convertPl(sLines[i]));
            }

            // Address lines are truncated to 38 characters, unlike names, which wrap onto as many
            // lines as they need.
            printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getShopInfo().getUlicaDomLokal(), nWidthChars - 4)));
            printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getShopInfo().getMiastoPoczta(), nWidthChars - 4)));
            printFormLine(nWidthChars, 19, convertPl("NIP: " + cInvoice.getShopInfo().getNip()));

            if (cInvoice.getShopInfo().getBankAccount() != null && cInvoice.getShopInfo().getBankAccount().length() > 0) {
                printFormLine(nWidthChars, 19, convertPl("Numer konta bankowego:"));
                printFormLine(nWidthChars, 19, convertPl(cInvoice.getShopInfo().getBankAccount()));
            }

            if (cInvoice.getTaxPayerInfo() != null) {
                printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
                printFormLine(nWidthChars, 19, convertPl("Płatnik:"));

                strLine = cInvoice.getTaxPayerInfo().getName();
                sLines = TTools.wrapWordsToStrings(strLine, nWidthChars - 4);
                
                for(int i=0; i<sLines.length; i++ ) {
                    printFormLine(nWidthChars, 19, convertPl(sLines[i]));
                }

                printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getTaxPayerInfo().getStreetBuildingApartment(), nWidthChars - 4)));

                printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getTaxPayerInfo().getMiastoPoczta(), nWidthChars - 4)));
                printFormLine(nWidthChars, 19, convertPl("NIP: " + cInvoice.getTaxPayerInfo().getNip()));
            }

            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));

            // When a separate tax payer was printed above, the customer is only the recipient.
            // Otherwise the customer is both buyer and payer.
            if (cInvoice.getTaxPayerInfo() == null) {
                printFormLine(nWidthChars, 19, convertPl("Nabywca / Płatnik:"));
            } else {
                printFormLine(nWidthChars, 19, convertPl("Odbiorca:"));
            }

            strLine = cInvoice.getCustomerInfo().getName();
            sLines = TTools.wrapWordsToStrings(strLine, nWidthChars - 4);
            
            for(int i=0; i<sLines.length; i++ ) {
                printFormLine(nWidthChars, 19, convertPl(sLines[i]));
            }
            
            printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getCustomerInfo().getStreetBuildingApartment(), nWidthChars - 4)));
            printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getCustomerInfo().getZIPCode() + " " + cInvoice.getCustomerInfo().getCity(), nWidthChars - 4)));
            
            if( cInvoice.getCustomerInfo().getDriveName() != null && !cInvoice.getCustomerInfo().getDriveName().isEmpty()  ) {
                printFormLine(nWidthChars, 19, convertPl("Kierowca: " + cInvoice.getCustomerInfo().getDriveName()));
            }
            
            if( cInvoice.getCustomerInfo().getRegistrationNumber() != null && !cInvoice.getCustomerInfo().getRegistrationNumber().isEmpty()  ) {
                printFormLine(nWidthChars, 19, convertPl("Numer rejestracyjny: " + cInvoice.getCustomerInfo().getRegistrationNumber()));
            }
            
            if( cInvoice.getCustomerInfo().getMeterInfo() != null && !cInvoice.getCustomerInfo().getMeterInfo().isEmpty()  ) {
                printFormLine(nWidthChars, 19, convertPl("Stan licznika: " + cInvoice.getCustomerInfo().getMeterInfo()));
            }
            
            if( cInvoice.getCustomerInfo().getCarType() != null && !cInvoice.getCustomerInfo().getCarType().isEmpty()  ) {
                printFormLine(nWidthChars, 19, convertPl("Typ samochodu: " + cInvoice.getCustomerInfo().getCarType()));
            }
            
            if( cInvoice.getCustomerInfo().getComment() != null && !cInvoice.getCustomerInfo().getComment().isEmpty()  ) {
                // The "Uwagi: " prefix counts toward the 38-character limit, so at most 31
                // characters of the comment itself are printed.
                printFormLine(nWidthChars, 19, convertPl(TTools.strMax("Uwagi: " + cInvoice.getCustomerInfo().getComment(), nWidthChars - 4)));
            }
            
            printFormLine(nWidthChars, 19, convertPl("NIP: " + cInvoice.getCustomerInfo().getNip()));

            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
            printFormLine(nWidthChars, 19, convertPl("Nazwa        Ilość*Cena Jedn. Brutto  "));
            printFormLine(nWidthChars, 19, convertPl(" Wart.Netto Stawka Podatek Wart.Brutto"));
            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));

            for (IInvoiceData.IInvoiceVATItem cItem : cInvoice.getItems()) {
                // An item with a non-zero discount shows its base price before the discount,
                // followed by a separate discount line. With cfgPrintLineDiscount off, every item
                // takes the simpler form below.
                if (!cItem.getDiscountValue().isZero() && cfgPrintLineDiscount) {
                    // The name column is sized to nWidthChars - 16 - 4 - (nWidthChars - 38) = 42 -
                    // 16 - 4 - 4 = 18 characters. The quantity takes 7 plus "*" (26 so far), and
                    // the 12-character base price ends the line at 38.
                    strLine = TTools.strMinMax(cItem.getProductName(), nWidthChars - 16 - 4 - (nWidthChars - 38), nWidthChars - 16 - 4 - (nWidthChars - 38), ' ');
                    strLine = strLine + TTools.strPadRight(cItem.getQuantity().toStringFormatted("0.000"), 7, ' ') + "*";
                    printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strMinMax(cItem.getPriceBaseBrutto().toStringFormatted("0.00"), 12, 12, ' ')));

                    // A positive value is a discount and is printed negated. A negative value is a
                    // surcharge and is printed only when cfgPrintNarzut is set; with it off, no
                    // second line appears, but the item line above still shows the base price.
                    if (cItem.getDiscountValue().isPositive()) {
                        printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Rabat:", 26, 26, ' ') + TTools.strMinMax(cItem.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' ')));
                    } else {
                        if (cfgPrintNarzut) {
                            printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Narzut:", 26, 26, ' ') + TTools.strMinMax(cItem.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' ')));
                        }
                    }
                } else {
                    strLine = TTools.strMinMax(cItem.getProductName(), nWidthChars - 16 - 4 - (nWidthChars - 38), nWidthChars - 16 - 4 - (nWidthChars - 38), ' ');
                    strLine = strLine + TTools.strPadRight(cItem.getQuantity().toStringFormatted("0.000"), 7, ' ') + "*";

                    // Without a discount the price column is only 8 wide, so this line ends at 34
                    // characters rather than 38.
                    printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strMinMax(cItem.getPriceBrutto().toStringFormatted("0.00"), 8, 8, ' ')));
                }

                // Second item line: 2 spaces, net 9 (42 - 33), rate 3 (42 - 39), "%", VAT 8 (42 -
                // 34) and gross 15, which adds up to 38 characters.
                strLine = "  " + TTools.strMinMax(cItem.getAmountNetto().toStringFormatted("0.00"), nWidthChars - 33, nWidthChars - 33, ' ');
                strLine = strLine + TTools.strPadRight(cItem.getVatRate(), nWidthChars - 39, ' ') + "%";
                strLine = strLine + TTools.strPadRight(cItem.getVatAmount().toStringFormatted("0.00"), nWidthChars - 34, ' ');
                printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strPadRight(cItem.getAmountBrutto().toStringFormatted("0.00"), 15, ' ')));
            }

            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
            printFormLine(nWidthChars, 19, convertPl("St.VAT Wart.Netto Wart.VAT Wart.Brutto"));
            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));

            for (int i = 0; i < cInvoice.getVatInfo().length; i++) {
                ISingleVatRateInfo cRate = cInvoice.getVatInfo()[i];

                // Summary row: the rate name with "%" is cut to 3 characters, then net 12, VAT 11
                // (42 - 31) and gross 12, for 38 in total. A rate name longer than 2 characters
                // loses its tail.
                strLine = TTools.strMinMax(cRate.getVatRate().getName() + "%", nWidthChars - 39,
                        nWidthChars - 39, ' ');

                strLine = strLine + TTools.strPadRight(cRate.getNetto().toStringFormatted("0.00"), 12, ' ');
                strLine = strLine + TTools.strPadRight(cRate.getVat().toStringFormatted("0.00"), nWidthChars - 31, ' ');
                printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strPadRight(cRate.getBrutto().toStringFormatted("0.00"), 12, ' ')));
            }

            // The three leading spaces take the width of the rate column, so the totals fall under
            // the net, VAT and gross columns of the rows above.
            strLine = "   " + TTools.strPadRight(cInvoice.getVatTotalNetto().toStringFormatted("0.00"), 12, ' ');
            strLine = strLine + TTools.strPadRight(cInvoice.getVatTotalVat().toStringFormatted("0.00"), nWidthChars - 31, ' ');
            printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strPadRight(cInvoice.getVatTotalBrutto().toStringFormatted("0.00"), 12, ' ')));
            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
            
            String sTextTmp = cInvoice.getTotal().toStringFormatted("0.00");
            // Right-aligns the amount at column 38. For "123.45" (6 characters) the label is
            // padded to 38 - 6 = 32. The later label and amount lines use the same pattern.
            printFormLine(nWidthChars, 19, TTools.strMinMax("Razem: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp);

            // The returnable packages block appears when either amount is non-zero. Each list
            // inside it is printed only when its own amount is non-zero.
            if (!cInvoice.getPackagesReturnedAmount().isZero() || 
                !cInvoice.getPackagesSoldAmount().isZero()) {
                printFormLine(nWidthChars, 19, convertPl(""));
                printFormLine(nWidthChars, 19, convertPl("        Opakowania zwrotne            "));
                printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));

                if (!cInvoice.getPackagesReturnedAmount().isZero() ) {

                    for (IInvoiceData.IVatInvoicePackageItem cItem : cInvoice.getPackagesReturned()) {
                        
                        // Returned row: "Zwrot " 6, name 12 (42 - 25 - 5), quantity 4, "*", price
                        // 7 and amount 8, for 38 in total. Quantity and amount are negated for
                        // display.
                        strLine = "Zwrot " + TTools.strMinMax(cItem.getProductName(), nWidthChars - 25 - 5, nWidthChars - 25 - 5, ' ');
                        strLine = strLine + TTools.strPadRight(cItem.getQuantity().negate().toStringFormatted("0"), 4, ' ') + "*";

                        strLine = strLine + TTools.strMinMax(cItem.getPrice().toStringFormatted("0.00"), 8-1, 8-1, ' ');
                        printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strPadRight(cItem.getAmount().negate().toStringFormatted("0.00"), 8, ' ')));
                    }
                }

                if (!cInvoice.getPackagesSoldAmount().isZero() ) {

                    for (IInvoiceData.IVatInvoicePackageItem cItem : cInvoice.getPackagesSold()) {
                        
                        // Sold row uses the same 38-character layout as returns, without negating
                        // quantity or amount.
                        strLine = "Sprz. " + TTools.strMinMax(cItem.getProductName(), nWidthChars - 25 - 5, nWidthChars - 25 - 5, ' ');
                        strLine = strLine + TTools.strPadRight(cItem.getQuantity().toStringFormatted("0"), 4, ' ') + "*";

                        strLine = strLine + TTools.strMinMax(cItem.getPrice().toStringFormatted("0.00"), 8-1, 8-1, ' ');
                        printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strPadRight(cItem.getAmount().toStringFormatted("0.00"), 8, ' ')));
                    }
                }

                sTextTmp = cInvoice.getTotalPackages().toStringFormatted("0.00");
                printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Razem: ", nWidthChars - 4 - sTextTmp.length(), 
                                                            nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp));

                printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
            }

            printFormLine(nWidthChars, 19, "");

            sTextTmp = cInvoice.getValueToPay().toStringFormatted("0.00");
            printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Do zapłaty: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp));
            printFormLine(nWidthChars, 19, convertPl("Słownie:"));
            printFormLine(nWidthChars, 19, convertPl(TTools.strMax(TNumbersFactory.numberToText(cInvoice.getValueToPay()), nWidthChars - 4)));

            printFormLine(nWidthChars, 19, "");

            if (!cInvoice.getTotalDiscount().isZero() ) {
                sTextTmp = cInvoice.getTotalDiscount().toStringFormatted("0.00");
                
                printFormLine(nWidthChars, 19,
                        cInvoice.getTotalDiscount().isPositive() ? TTools.strMinMax("Rabat: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp : TTools.strMinMax("Narzut: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp);
            }

            if (cInvoice.getPaymentDate() != null) {
                // Both branches format the date the same way. Only the label differs: a fixed
                // payment day versus a payment term.
                if (cInvoice.getPaymentType().equals(IInvoiceData.PAYMENT_DATE_TYPE.DAY) ) {
                    sTextTmp = cInvoice.getPaymentDate().toStringFormatted("dd.MM.yyyy");
                    
                    printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Płatne w dniu: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp));
                } else {
                    sTextTmp = cInvoice.getPaymentDate().toStringFormatted("dd.MM.yyyy");
                    
                    printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Płatne w terminie: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp));
                }
            }

            sTextTmp = cInvoice.getValuePaid().toStringFormatted("0.00");
            
            printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Zapłacono: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp));
            printFormLine(nWidthChars, 19, convertPl("Forma płatności:"));

            String[] cPayment = TTools.wrapWordsToStrings(cInvoice.getPaymentMethod(), nWidthChars - 4);
            for (String cPayment1 : cPayment) {
                printFormLine(nWidthChars, 19, convertPl(cPayment1));
            }

            printFormLine(nWidthChars, 19, "");

            if (cfgIsVatInvoiceSignature) {
                printFormLine(nWidthChars, 19, convertPl(TTools.strCenter(cInvoice.getCashierName(), nWidthChars - 4, ' ')));
                printFormLine(nWidthChars, 19, convertPl(""));
                printFormLine(nWidthChars, 19, convertPl(""));
                printFormLine(nWidthChars, 19, convertPl("  ..................................  "));
                printFormLine(nWidthChars, 19, convertPl("     imię, nazwisko, podpis osoby     "));
                printFormLine(nWidthChars, 19, convertPl(" upoważnionej do wystaw. faktury VAT  "));
                printFormLine(nWidthChars, 19, convertPl(""));
                printFormLine(nWidthChars, 19, convertPl(""));
                printFormLine(nWidthChars, 19, convertPl("  ..................................  "));
                printFormLine(nWidthChars, 19, convertPl("     imię, nazwisko, podpis osoby     "));
                printFormLine(nWidthChars, 19, convertPl(" upoważnionej do odbioru faktury VAT  "));
            }

            } finally {
                printFormEnd(nWidthChars);
            }

        } catch (EFiscalPrinterException ex) {
            // A printer failure is rethrown with an invoice-printing message, keeping the original
            // exception as the cause.
            throw new EFiscalPrinterException("Błąd podczas wydruku faktury", ex);
        }
    }
    
    /**
     * <p>Print order number</p>
     * @param orderNumber order number
     * @param userName operator name
     * @param tableNumber table number, empty if no table specified
     * @throws EOrderNumberException when fail to print
     */
    @Override
    public void printOrderNumber(int orderNumber, String userName, String tableNumber) throws EOrderNumberException {
        
        String[] sNumber;
        // The order slip is 26 characters wide; the literal header line below is exactly that
        // width.
        int nWidthChars = 26;

        try {
            printFormStart(3, 0);

            try {
                printFormLine(3, 0, "", "");
                
                printFormLine(3, 0, "", convertPl("      NUMER ZLECENIA      "));                    
                printFormLine(3, 0, "", "");
        
                printFormLine(3, 0, "", "Data:    " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"));
                // "Kasjer:" plus 18 characters gives 25, within the 26-character slip.
                printFormLine(3, 0, "", "Kasjer:" + TTools.strPadRight(userName, 12+6, ' '));

                if (tableNumber != null && tableNumber.length() > 0) {
                    // "Numer stolika:" (14) plus 12 fills the full 26 characters. The line is
                    // skipped when the table number is null or empty.
                    printFormLine(3, 0, "", "Numer stolika:" + TTools.strPadRight(tableNumber, 8+4, ' '));
                }
                printFormLine(3, 0, "", "");
                
                // The cfgOrderNumberLimit flag passes 2 here and also trims the "Numer:" line
                // below to two digits.
                sNumber = TTools.parseNumberToASCII(orderNumber, cfgOrderNumberLimit ? 2 : -1);
                for (int i = 0; i < sNumber.length; i++) {
                    printFormLine(3, 0, "", TTools.strCenter(sNumber[i], nWidthChars, ' '));
                }
                printFormLine(3, 0, "", "");
                
                String orderStr = Integer.toString(orderNumber);
                // with the limit on, only the last two digits are printed
                if (cfgOrderNumberLimit) {
                    // Keeps the last two digits: 1234 prints as "34", while 7 stays "7".
                    orderStr = orderStr.substring(orderStr.length() > 2 ? orderStr.length() - 2 : 0);
                }
                printFormLine(3, 0, "", "Numer: " + TTools.strPadRight(orderStr, nWidthChars - 9, ' '));

                printFormLine(3, 0, "", "");
            
            } finally {
                // Runs in finally so the form is closed even when a line fails. A failure here is
                // caught below and wrapped as well.
                printFormEnd(3);
            }
        } catch (EFiscalPrinterException ex) {
            throw new EOrderNumberException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }
	
	public void printCustomReportExtended(IFPCustomShiftReportDef rep) throws EFiscalPrinterException {
		
		try {
			
			// The language is read once per report. Only "en", in any case, selects the English
			// cash in/out type names; every other locale gets the Polish names.
			String lang = Locale.getDefault().getLanguage();
						
		    // print shift report
			printFormStart(42, 1);
							
	    	// Report lines in form 42 are laid out to 38 columns, and every prepareLine and
	    	// strCenter call below uses the same width.
	    	printFormLine(42, 19, TTools.strCenter(convertPl("RAPORT KASJERA"), 38, ' '));
	     	printFormLine(42, 19,"");	
		  	printFormLine(42, 19, prepareLine("Kasjer:", formatCashierName(rep.getOperator()), 38));
	     	// This is the time of printing, not the shift start or end time.
	     	printFormLine(42, 19, prepareLine("Data:", TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), 38));
	    	printFormLine(42, 19, prepareLine("Numer kasy:", rep.getECRNumber(), 38));
	    	printFormLine(42, 19, prepareLine("Zmianę otwarto:", rep.getShiftBeginTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 38));	
	    	printFormLine(42, 19, prepareLine("Zmianę zamknięto:", rep.getShiftEndTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 38));		    	
		  	printFormLine(42, 19, "");
		  	printFormLine(42, 19, "--------------------------------------");
		  	printFormLine(42, 19, prepareLine("Ilość parg. wystawionych:", String.valueOf(rep.getTotalReceiptCount()), 38));
		  	printFormLine(42, 19, prepareLine("Ilość parg. anulowanych:", String.valueOf(rep.getTotalCanceledReceiptCount()), 38));
		  	printFormLine(42, 19, prepareLine("Ilość pozycji wystornowanych:", String.valueOf(rep.getTotalStornoCount()), 38));
		  	// The quantity can be fractional. It is shown with up to 4 decimals and trailing zeros
		  	// dropped, so 12.5000 prints as 12.5.
		  	printFormLine(42, 19, prepareLine("Ilość sprz. sztuk na parg.:", rep.getTotalReceiptItemsCount().toStringFormattedNoTrailingZeros(4), 38));
	    	printFormLine(42, 19, prepareLine("Ilość faktur VAT wyst.:", String.valueOf(rep.getTotalInvoiceVATCount()), 38));
	    	printFormLine(42, 19, "--------------------------------------");
	    	
	     	// print cash in/out as summary
	     	
	     	printFormLine(42, 19, prepareLine("Wpłaty (ilość/wartość):", rep.getTotalCashIn().toStringFormatted("0.00"), 38));
			    	
	    	// Each external cash-in type prints as "count / value". With an empty list, only the
	    	// total line above appears.
	    	for(IFPCashInOutByExtType cashIn : rep.getCashInByExtType() ) {
	    		
			    printFormLine(42, 19, prepareLine( 
																				 ( lang.equalsIgnoreCase("en") ? " - " + TPcmTypWplatWyplat.getNameEN(cashIn.getExtType()) : " - " + TPcmTypWplatWyplat.getNamePL(cashIn.getExtType()) ),
																				 Integer.toString(cashIn.getCount()) + " / " + cashIn.getValue().toStringFormatted("0.00"), 
																				 38
																			  )
	    				  );
	     	}
	     		     	
	    	printFormLine(42, 19, prepareLine("Wypłaty (ilość/wartość):", rep.getTotalCashOut().toStringFormatted("0.00"), 38));
		    			
		    for(IFPCashInOutByExtType cashOut : rep.getCashOutByExtType() ) {
		    			    	
	    		printFormLine(42, 19, prepareLine( 
	    												( lang.equalsIgnoreCase("en") ? " - " + TPcmTypWplatWyplat.getNameEN((cashOut.getExtType())) : " - " + TPcmTypWplatWyplat.getNamePL((cashOut.getExtType())) ),
	    												Integer.toString(cashOut.getCount()) + " / " + cashOut.getValue().toStringFormatted("0.00"), 
	    		  										38
	    		  								  )
	    					  );	    	
	    	}
		    			    	 	     	 	     	
	    	printFormLine(42, 19, prepareLine("Gotówka ze sprzedaży det.:", rep.getTotalCashSale().toStringFormatted("0.00"), 38));
	     	printFormLine(42, 19, prepareLine("Wydane reszty:", rep.getTotalChange().toStringFormatted("0.00"), 38));
	    	printFormLine(42, 19, prepareLine("Ilość sprz. doładowań:", String.valueOf(rep.getTotalPrepaidCount()), 38));
	    	printFormLine(42, 19, prepareLine("Wartość doładowań:", rep.getTotalPrepaid().toStringFormatted("0.00"), 38));
		    printFormLine(42, 19, prepareLine("Ilość sprz. rachunków:", String.valueOf(rep.getTotalBillCount()), 38));	    
		    printFormLine(42, 19, prepareLine("Wartość rachunków:", rep.getTotalBill().toStringFormatted("0.00"), 38));
		    printFormLine(42, 19, prepareLine("Gotówka z rachunków:", rep.getTotalCashInForBill().toStringFormatted("0.00"), 38));
		    printFormLine(42, 19, prepareLine("Opakowania sprzedane:", rep.getTotalDeposit().toStringFormatted("0.00"), 38));
		    printFormLine(42, 19, prepareLine("Opakowania zwrócone:", rep.getTotalDepositReturned().toStringFormatted("0.00"), 38));		    	    	
	    	printFormLine(42, 19, prepareLine("Sprzedaż całk. det.:", rep.getTotalSale().toStringFormatted("0.00"), 38));
	    	// Deposits are taken out of the sale total, and returned deposits are added back. For
	    	// example, a sale of 100.00 with 5.00 deposits sold and 2.00 returned prints 97.00.
	    	printFormLine(42, 19, prepareLine("Sprzedaż całk.(bez opk) det.:", rep.getTotalSale().subtract(rep.getTotalDeposit()).add(rep.getTotalDepositReturned()).toStringFormatted("0.00"), 38));
	    	// Cash paid out for returns is subtracted from the sale total. For example, 100.00
	    	// with 10.00 paid out for returns prints 90.00.
	    	printFormLine(42, 19, prepareLine("Utarg bez zwrotów:", rep.getTotalSale().subtract(rep.getTotalCashOutConnectedWithReturns()).toStringFormatted("0.00"), 38));
			printFormLine(42, 19, "");
			printFormLine(42, 19, prepareLine("Rabaty łącznie (sprz. det.):", rep.getTotalDiscount().toStringFormatted("0.00"), 38));
	    	printFormLine(42, 19, prepareLine("Rabaty kwotowe (sprz. det.):", rep.getTotalValueDiscount().toStringFormatted("0.00"), 38));
	    	printFormLine(42, 19, prepareLine("Rabaty procentowe (sprz. det.):", rep.getTotalPercentDiscount().toStringFormatted("0.00"), 38));    	
	    	printFormLine(42, 19, prepareLine("Ilość paragonów z rabatami:", rep.getReceiptWithDiscountCount().toString(), 38));
			printFormLine(42, 19, prepareLine("Wartość faktur VAT:", rep.getTotalInvoiceVat().toStringFormatted("0.00"), 38));
			printFormLine(42, 19, prepareLine(" - zapłacone gotówką", rep.getTotalInvoiceVatCash().toStringFormatted("0.00"), 38));
			printFormLine(42, 19, prepareLine(" - zapłacone kartą", rep.getTotalInvoiceVatPaymentCard().toStringFormatted("0.00"), 38));
			printFormLine(42, 19, prepareLine(" - zapłacone przelewem", rep.getTotalInvoiceVatMoneyTransfer().toStringFormatted("0.00"), 38));			
	    	printFormLine(42, 19, "--------------------------------------");
		    		    
	    	// The payment list is walked twice, so the default-currency block always prints before
	    	// every foreign-currency block, whatever the list order. If several entries are
	    	// flagged default, each gets its own block.
	    	for (IFPPayment payment : rep.getPaymentInfo()) {
	    	
	    		if(payment.isDefaultCurrency()) {
	    	    			
		    		printFormLine(42, 19, TTools.strCenter(convertPl("Waluta domyślna"), 38, ' '));
		    	   	printFormLine(42, 19, prepareLine("Karty płatnicze:", payment.getCardInCurrency().toStringFormatted("0.00"), 38));
		    	   	printFormLine(42, 19, prepareLine("Karty kredytowe:", payment.getCreditInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("Czeki:", payment.getCheckInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("Bony:", payment.getCouponInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("Przelewy (paragony):", payment.getMoneyTransferInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("Inne f. płat.:", payment.getResidualInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("Wydane reszty gotówką:", payment.getChangeInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("STAN KASY:", payment.getCashInCurrency().toStringFormatted("0.00"), 38));
		    	
	    		}
	    	}
	    			    	
	    	// The second pass covers only non-default currencies. It prints the rate, change and
	    	// cash state, not the payment-form breakdown.
	    	for (IFPPayment payment : rep.getPaymentInfo()) {
	    		
	    		if(!payment.isDefaultCurrency()) {
	    	    			
    			    printFormLine(42, 19, TTools.strCenter(convertPl(payment.getCurrencyCode()), 38, ' '));
    	    	    // The exchange rate is shown with 4 decimals, while amounts use 2.
    	    	    printFormLine(42, 19, prepareLine("Aktualny kurs:", payment.getCurrencyRate().toStringFormatted("0.0000"), 38));
			    	printFormLine(42, 19, prepareLine("Wydane reszty tą walutą:", payment.getChangeInCurrency().toStringFormatted("0.00"), 38));
			    	printFormLine(42, 19, prepareLine("STAN KASY:", payment.getCashInCurrency().toStringFormatted("0.00"), 38));
			    	
	    		}
	    	}
	    		    	
			printFormLine(42, 19, "");
		
		} finally {
			
			// The form is closed even when a line fails, so the printer is not left in form mode.
			// The exception still propagates after this call. If printFormStart itself throws,
			// this still runs.
			printFormEnd(42);
			
		}
		
	}
	
	@Override
	public void printConfirmation(IConfirmationAddNewCardPrintData data) throws EConfirmationException {

		try {
							
				printFormStart(3, 0);
				
				try {
		
					printFormCommand(3, 0);
					
					printFormLine(3, 0,"", "");
					// Confirmation lines in form 3 are centred or wrapped to 26 columns.
					printFormLine(3, 0,"", TTools.strCenter(convertPl("POTWIERDZENIE"), 26, ' '));
					printFormLine(3, 0,"", TTools.strCenter(convertPl("WYDANIA KARTY"), 26, ' '));
					printFormLine(3, 0,"", TTools.strCenter(convertPl("NR: ") + data.getCardNumber(), 26, ' '));
					printFormLine(3, 0,"", TTools.strCenter(TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), 26, ' '));
		
					printFormLine(3, 0,"", "");
									
					String[] lines = TTools.wrapWordsToStrings(data.getHeader(), 26); 
										
					// The trailing blank line is printed only when the wrapped text produced at
					// least one line. Empty text adds no block and no extra spacing.
					if(lines.length > 0) {
					
						for(String line : lines)
							printFormLine(3, 0,"", convertPl(line));
											
						printFormLine(3, 0,"", "");
					}
					
					lines = TTools.wrapWordsToStrings(data.getContent(), 26);
					
					if(lines.length > 0) {
					
						for(String line : lines)
							printFormLine(3, 0,"", convertPl(line));
											
						printFormLine(3, 0,"", "");
					}
					
					
					lines = TTools.wrapWordsToStrings(data.getFooter(), 26);
					
					if(lines.length > 0) {
					
						for(String line : lines)
							printFormLine(3, 0,"", convertPl(line));
											
						printFormLine(3, 0,"", "");
					}
					
		        } finally {
		        	
		        	// This inner finally closes form 3 before the error reaches the outer catch.
		        	// It only runs once printFormStart has succeeded, so a failed start never
		        	// sends an end without a matching start.
		        	printFormEnd(3);  	
		        }	
					
		} catch (EFiscalPrinterException e) {
			
			// Only EFiscalPrinterException is converted, and the original is kept as the cause.
			// Other exceptions pass through unchanged.
			throw new EConfirmationException(e.getMessage(), e);
			
		}
		
	}
	
	@Override
	public int getMaxLinesCount() {
		
		return 250;
	}
	
	@Override
	public boolean isAdditionalDiscountAllowed() {
		
		return true;

	}

	@Override
	public boolean isDiscountLinesCountLimited() {
	
		return false;
		
	}

	@Override
	public boolean isCashCalculated() {
				
		return false;
	}

	@Override
	public void displayMessage(String message, boolean beep) throws EFiscalPrinterException {
		// no display on this printer
				
	}

	@Override
	public void printSubTotal() throws EFiscalPrinterException {
		// this printer does not print subtotal
				
	}

	@Override
	public void printTotalCash() throws EFiscalPrinterException {
		// this printer does not print total
		
	}
	
	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		return true;
	}
	
	@Override
	public boolean isDepositReturnedInFirstLineAllowed() {
		return true;
	}
	
	@Override
	public boolean isDepositInFirstLineAllowed() {
		return true;
	}

	@Override
	public boolean isCouponPrinterAvailable() {
		
		return true;
	}
	
	@Override
	public boolean isVatInvoiceSupported() {
		return true;
	}
	
	@Override
	public boolean isPackageFractionalQuantityAllowed() {
		return true;
	}
	
	
	/**
	 * High level error
	 *
	 */
	protected class EHighLevelError extends Exception {
		
		private static final long serialVersionUID = 1L;

		private final int errorNo;
		
		private final TFPErrorDescription errorDescription;
		
		/**
		 * Inits class object
		 */
		protected EHighLevelError(String errorNo) {
			
			int value = -1;
			
			try {
								
				// A code that is not a number, including null, falls into the catch and becomes
				// -1.
				value = Integer.valueOf(errorNo);
			
			} catch(NumberFormatException e) {
				
				value = -1;
				
			}
			
			this.errorNo = value;
			
			
			// The description text is looked up by the parsed number, so every unparsable code
			// shares the text for -1.
			errorDescription = new TFPErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, this.errorNo, getHighErrorText(this.errorNo));
			
		}
		
		protected EFiscalPrinterException.IFPErrorDescription getDescription() {
			
			return errorDescription;
			
		}
		
		protected int getNo() {
			return errorNo;
		}


      // Maps a printer error code to its localized message text.
      private String getHighErrorText(int err_index)
      {
    	  // Every branch below, default included, overwrites this value before breaking. The empty
    	  // string therefore never reaches the caller.
    	  String tmpstr = "";
          // Matching on an int does not depend on the order of the case labels, so out-of-order
          // entries such as 745 and 3051-3056 behave like the rest. Each label must be unique, or
          // the class will not compile, so check for an existing entry before adding a code. Any
          // code missing from the list goes to default, for example 57, 725, 1960 or 2001.
          switch (err_index){
		    // Codes 10 and 30 have separate keys that differ only in the trailing number. Their
		    // texts can therefore be worded apart, or kept identical, without touching the code
		    // here.
		    case 10:
		      tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_nietypowy_-_rezygnacja,_przerwanie_funkcji_(10)");
		      break;
		    case 30:
		      tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_nietypowy_-_rezygnacja,_przerwanie_funkcji_(30)");
		      break;
			// Codes 50 through 56 all read the same key, so these seven codes give identical text
			// and the message alone cannot tell them apart. Editing that one entry changes the
			// text for all seven.
			case 50:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 51:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 52:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 53:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 54:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 55:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 56:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			// Codes 323 and 360-365 use keys that name configuration locks, a service jumper, a
			// key device and password checks.
			case 323:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Funkcja_zablokowana_w_konfiguracji");
			  break;
			case 360:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Znaleziono_zwore_serwisowa");
			  break;
			case 361:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_znaleziono_zwory");
			  break;
			case 362:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_danych_klucza");
			  break;
			case 363:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Uplynal_czas_na_odpowiedz_od_klucza");
			  break;
			case 364:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_haslo_w_sensie_niezgodnosci_z_poprawnoscia_skladniowa");
			  break;
			case 365:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_haslo_w_sensie_niezgodnosci_z_tym_z_bazy");
			  break;
			case 382:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.proba_wykonania_raportu_zerowego");
			  break;
			case 383:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_raportu_dobowego.");
			  break;
			case 384:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_rekordu_w_pamieci.");
			  break;
			case 400:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc");
			  break;
			case 404:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wprowadzono_nieprawidlowy_kod_kontrolny");
			  break;
			case 460:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zegara_w_trybie_fiskalnym");
			  break;
			case 461:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zegara_w_trybie_niefiskalnym");
			  break;
			// Codes 480-487 form one block of authorization and working-time keys. A new code in
			// the 480s belongs here so the block can still be found by scanning.
			case 480:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_juz_autoryzowana,_bezterminowo");
			  break;
			case 481:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_rozpoczeto_jeszcze_autoryzacji");
			  break;
			case 482:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Kod_juz_wprowadzony");
			  break;
			case 483:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_wprowadzenia_blednych_wartosci");
			  break;
			case 484:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Minal_czas_pracy_kasy,_sprzedaz_zablokowana");
			  break;
			case 485:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_kod_autoryzacji");
			  break;
			case 486:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blokada_autoryzacji._Wprowadz_kod_z_klawiatury.");
			  break;
			case 487:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Uzyto_juz_maksymalnej_liczby_kodow");
			  break;
			case 500:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_statystyki_minimalnej");
			  break;
			case 501:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_statystyki_maksymalnej");
			  break;
			case 502:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_stanu_kasy");
			  break;
			case 503:
			  // The key text describes how the printer treats a cash state that would go negative.
			  // Nothing in this method changes any cash value; it only picks the text.
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_stanu_kasy_po_wyplacie_staje_sie_ujemna_(przyjmuje_sie_stan_zerowy_kasy)");
			  break;
			// Codes 700-752 use keys about network, port, display and printing configuration. Some
			// numbers in this range are missing (707-712, 725, 736, 737, 742-744, 749-751) and
			// reach default.
			case 700:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_adres_IP");
			  break;
			case 701:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_numeru_tonu");
			  break;
			case 702:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_dlugosci_impulsu_szuflady");
			  break;
			case 703:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_stawki_VAT");
			  break;
			case 704:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_czasu_wylogowania");
			  break;
			case 705:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_czasu_uspienia");
			  break;
			case 706:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_czasu_wylaczenia");
			  break;
			case 713:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_parametry_konfiguracji");
			  break;
			case 714:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_kontrastu_wyswietlacza");
			  break;
			case 715:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_podswietlenia_wyswietlacza");
			  break;
			case 716:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_czasu_zaniku_podswietlenia");
			  break;
			case 717:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Za_dluga_linia_naglowka_albo_stopki");
			  break;
			case 718:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_komunikacji");
			  break;
			case 719:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_protokolu_kom.");
			  break;
			case 720:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_portu");
			  break;
			case 721:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_numer_tekstu_reklamowego");
			  break;
			case 722:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Podany_czas_wychodzi_poza_wymagany_zakres");
			  break;
			case 723:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Podana_data/czas_niepoprawne");
			  break;
			case 724:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Inna_godzina_w_roznicach_czasowych_023");
			  break;
			case 726:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_zawartosc_tekstu_w_linii_wyswietlacza");
			  break;
			case 727:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_dla_przewijania_na_wyswietlaczu");
			  break;
			case 728:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_portu");
			  break;
			case 729:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_monitora_transakcji");
			  break;
			case 730:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_komputer");
			  break;
			case 731:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_TCP/IP");
			  break;
			case 732:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_monitor");
			  break;
			case 733:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety");
			  break;
			case 734:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_tunelowanie");
			  break;
			case 735:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_odczyt_KE");
			  break;
			case 738:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_konfiguracja_Ethernetu");
			  break;
			case 739:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_typ_wyswietlacza");
			  break;
			case 740:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Dla_tego_typu_wyswietlacza_nie_mozna_ustawic_czasu_zaniku_podswietlenia");
			  break;
			case 741:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_czasu_spoza_zakresu");
			  break;
			case 746:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_ramki_monitora_transakcji");
			  break;
			case 747:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.DHCP_aktywne._Funkcja_niedostepna");
			  break;
			case 748:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.DHCP_dozwolone_tylko_przy_transmisji_ethernet");
			  break;
			case 752:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Protokol_Thermal_jest_niedostepny_po_interfejsie_TCP/IP");
			  break;
			// Code 745 sits after 752, but that placement has no effect on matching. Anyone
			// looking for a code by reading down the list should not assume numeric order.
			case 745:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_numer_strony_kodowej");
			  break;
			case 820:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Negatywny_wynik_testu");
			  break;
			case 821:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_testowanej_opcji_w_konfiguracji");
			  break;
			case 857:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_pamieci_na_inicjalizacje_bazy_drukarkowej");
			  break;
			// Codes 1000-1044 are a continuous run of fiscal memory keys with no gaps. A code
			// above 1044 in this family goes to default until a case is added.
			case 1000:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_fatalny_modulu_fiskalnego.");
			  break;
			case 1001:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wypieta_pamiec_fiskalna");
			  break;
			case 1002:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu");
			  break;
			case 1003:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_nie_ujety_w_specyfikacji_bios");
			  break;
			case 1004:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_sumy_kontrolne");
			  break;
			case 1005:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_w_pierwszym_bloku_kontrolnym");
			  break;
			case 1006:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_w_drugim_bloku_kontrolnym");
			  break;
			case 1007:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_id_rekordu");
			  break;
			case 1008:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_inicjalizacji_adresu_startowego");
			  break;
			case 1009:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Adres_startowy_zainicjalizowany");
			  break;
			case 1010:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Numer_unikatowy_juz_zapisany");
			  break;
			case 1011:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_numeru_w_trybie_fiskalnym");
			  break;
			case 1012:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_numeru_unikatowego");
			  break;
			case 1013:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_numerow_unikatowych");
			  break;
			case 1014:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_jezyk_w_numerze_unikatowym");
			  break;
			case 1015:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wiecej_niz_jeden_NIP");
			  break;
			case 1016:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_w_trybie_do_odczytu_bez_rekordu_fiskalizacji");
			  break;
			case 1017:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_liczbe_zerowan_RAM");
			  break;
			case 1018:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_liczbe_raportow_dobowych");
			  break;
			case 1019:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_numeru_unikatowego");
			  break;
			case 1020:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_statystyk_z_RD.");
			  break;
			case 1021:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_danych_z_NVR_do_weryfikacji_FM");
			  break;
			case 1022:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_danych_z_NVR_do_weryfikacji_FM");
			  break;
			case 1023:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Pamiec_fiskalna_jest_mala_1Mb_zamiast_2Mb");
			  break;
			case 1024:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_zainicjalizowany_obszar_danych_w_pamieci_fiskalnej");
			  break;
			case 1025:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_format_numeru_unikatowego");
			  break;
			case 1026:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Za_duzo_blednych_blokow_w_FM");
			  break;
			case 1027:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_oznaczenia_blednego_bloku");
			  break;
			case 1028:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Rekord_w_pamieci_fiskalnej_nie_istnieje_-_obszar_pusty");
			  break;
			case 1029:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Rekord_w_pamieci_fiskalnej_z_data_pozniejsza_od_poprzedniego");
			  break;
			case 1030:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_skrotu_raportu_dobowego");
			  break;
			case 1031:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_skrotu_raportu_dobowego");
			  break;
			case 1032:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_informacji_o_weryfikacji_skrotu_raportu_dobowego");
			  break;
			case 1033:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_informacji_o_weryfikacji_skrotu_raportu_dobowego");
			  break;
			case 1034:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_etykiety_nosnika");
			  break;
			case 1035:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_etykiety_nosnika");
			  break;
			case 1036:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niezgodnosc_danych_kopii_elektronicznej");
			  break;
			case 1037:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_dane_w_obszarze_bitow_faktur,_brak_ciaglosci,_zaplatany_gdzies_bit_lub_podobne");
			  break;
			case 1038:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_w_obszarze_faktur._Obszar_nie_jest_pusty");
			  break;
			case 1039:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_miejsca_na_nowe_faktury");
			  break;
			case 1040:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Suma_faktur_z_raportow_dobowych_jest_wieksza_od_licznika_faktur");
			  break;
			case 1041:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_w_obszarze_ID_modulu_kopii");
			  break;
			case 1042:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_ID_modulu_kopii");
			  break;
			case 1043:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Obszar_ID_modulu_kopii_zapelniony");
			  break;
			case 1044:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieudana_fiskalizacja");
			  break;
			// Codes 1950-1991 use keys about receipt totals, payment amounts and discount or
			// surcharge limits. 1960 and 1963-1979 are not listed and reach default.
			case 1950:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_totalizerow_paragonu.");
			  break;
			case 1951:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wplata_forma_platnosci_przekracza_max._wplate.");
			  break;
			case 1952:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Suma_form_platnosci_przekracza_max._wplate.");
			  break;
			case 1953:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Formy_platnosci_pokrywaja_juz_do_zaplaty.");
			  break;
			case 1954:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wplata_reszty_przekracza_max._wplate.");
			  break;
			// Code 1955 reads the same key as 1952, so the two codes give the same text.
			case 1955:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Suma_form_platnosci_przekracza_max._wplate.");
			  break;
			case 1956:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_total.");
			  break;
			case 1957:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_maksymalny_zakres_paragonu.");
			  break;
			case 1958:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_wartosci_opakowan.");
			  break;
			case 1959:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_wartosci_opakowan_przy_stornowaniu.");
			  break;
			case 1961:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wplata_reszty_zbyt_duza");
			  break;
			case 1962:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wplata_forma_platnosci_wartosci_0");
			  break;
			case 1980:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_kwoty_bazowej_rabatu/narzutu");
			  break;
			case 1981:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_kwoty_po_rabacie_/_narzucie");
			  break;
			case 1982:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_obliczania_rabatu/narzutu");
			  break;
			case 1983:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_bazowa_ujemna_lub_rowna_0");
			  break;
			case 1984:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_rabatu/narzutu_zerowa");
			  break;
			case 1985:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_po_rabacie_ujemna_lub_rowna_0");
			  break;
			case 1990:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niedozwolone_stornowanie_towaru._Bledny_stan_transakcji.");
			  break;
			case 1991:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niedozwolony_rabat/narzut._Bledny_stan_transakcji.");
			  break;
			// Codes 2000-2110 use keys about transaction state, dates, VAT rates, report ranges
			// and the printer database. 2001, 2053, 2059, 2061, 2065, 2066 and 2109 fall to
			// default.
			case 2000:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_VAT.");
			  break;
			case 2002:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_naglowka");
			  break;
			case 2003:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zaprogramowany_naglowek");
			  break;
			case 2004:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_aktywnych_stawek_VAT.");
			  break;
			case 2005:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_trybu_transakcji.");
			  break;
			case 2006:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_cena_(_cena__0_)");
			  break;
			case 2007:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_ilosc_(_ilosc__0_)");
			  break;
			case 2008:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_kwoty_total");
			  break;
			case 2009:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_kwoty_total,_rowna_zero");
			  break;
			case 2010:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_totalizerow_dobowych.");
			  break;
			case 2021:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_ponownego_ustawienia_zegara.");
			  break;
			case 2022:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zbyt_duza_roznica_dat");
			  break;
			case 2023:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Roznica_wieksza_niz_godzina_w_trybie_uzytkownika_w_trybie_fiskalnym.");
			  break;
			case 2024:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zly_format_daty_(np._13_miesiac_)");
			  break;
			case 2025:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Data_wczesniejsza_od_ostatniego_zapisu_do_modulu");
			  break;
			case 2026:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zegara.");
			  break;
			case 2027:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_maksymalna_liczbe_zmian_stawek_VAT");
			  break;
			case 2028:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_zdefiniowana_identycznych_stawek_VAT");
			  break;
			case 2029:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_wartosci_stawek_VAT");
			  break;
			case 2030:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_zdefiniowania_stawek_VAT_wszystkich_nieaktywnych");
			  break;
			case 2031:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_NIP.");
			  break;
			case 2032:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_numeru_unikatowego_pamieci_fiskalnej.");
			  break;
			case 2033:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_trybie_fiskalnym.");
			  break;
			case 2034:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_trybie_niefiskalnym.");
			  break;
			case 2035:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niezerowe_totalizery.");
			  break;
			case 2036:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_stanie_tylko_do_odczytu.");
			  break;
			case 2037:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_nie_jest_w_stanie_tylko_do_odczytu.");
			  break;
			case 2038:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_trybie_transakcji.");
			  break;
			case 2039:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zerowe_totalizery.");
			  break;
			case 2040:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_obliczen_walut,_przepelnienie_przy_mnozeniu_lub_dzieleniu.");
			  break;
			case 2041:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_zakonczenia_pozytywnego_paragonu_z_wartoscia_0");
			  break;
			case 2042:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledy_format_daty_poczatkowej");
			  break;
			case 2043:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledy_format_daty_koncowej");
			  break;
			case 2044:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_wykonania_raportu_miesiecznego_w_danym_miesiacu");
			  break;
			case 2045:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Data_poczatkowa_pozniejsza_od_biezacej_daty");
			  break;
			case 2046:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Data_koncowa_wczesniejsza_od_daty_fiskalizacji");
			  break;
			case 2047:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Numer_poczatkowy_lub_koncowy_rowny_zero");
			  break;
			case 2048:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Numer_poczatkowy_wiekszy_od_numeru_koncowego");
			  break;
			case 2049:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Numer_raportu_zbyt_duzy");
			  break;
			case 2050:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Data_poczatkowa_pozniejsza_od_daty_koncowej");
			  break;
			case 2051:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_pamieci_w_buforze_tekstow.");
			  break;
			case 2052:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_pamieci_w_buforze_transakcji");
			  break;
			case 2054:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Formy_platnosci_nie_pokrywaja_kwoty_do_zaplaty_lub_reszty");
			  break;
			case 2055:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_linia");
			  break;
			case 2056:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Tekst_pusty");
			  break;
			case 2057:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_rozmiar");
			  break;
			case 2058:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_liczba_linii.");
			  break;
			case 2060:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_stan_transakcji");
			  break;
			case 2062:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Jest_wydrukowana_czesc_jakiegos_dokumentu");
			  break;
			case 2063:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_parametru");
			  break;
			case 2064:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_rozpoczecia_wydruku_lub_transakcji");
			  break;
			case 2067:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_ustawien_konfiguracyjnych_wydrukow_/_drukarki");
			  break;
			case 2070:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Data_przegladu_wczesniejsza_od_systemowej");
			  break;
			case 2080:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieparzysta_liczba_danych_w_formacie_HEX");
			  break;
			case 2081:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niepoprawna_wartosc_dla_formatu_HEX");
			  break;
			case 2101:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zapelnienie_bazy");
			  break;
			case 2102:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Stawka_nieaktywna");
			  break;
			case 2103:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_stawka_VAT");
			  break;
			case 2104:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_nazwy");
			  break;
			case 2105:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_przypisania_stawki");
			  break;
			case 2106:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Towar_zablokowany_przez_drukarke_(nie_mozna_sprzedac_tego_towaru_w_takiej_stawce_VAT)");
			  break;
			case 2107:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_znaleziono_w_bazie_drukarkowej");
			  break;
			case 2108:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Baza_nie_jest_zapelniona");
			  break;
			case 2110:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_autoryzacji");
			  break;
			case 2501:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_raportu");
			  break;
			case 2502:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_linii_raportu");
			  break;
			case 2503:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_naglowka_raportu");
			  break;
			case 2504:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zbyt_malo_parametrow_raportu");
			  break;
			case 2505:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Raport_nie_rozpoczety");
			  break;
			case 2506:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Raport_rozpoczety");
			  break;
			case 2507:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_komendy");
			  break;
			case 2508:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_wydrukowania_szerokiej_formatki_na_papierze_57mm");
			  break;
			case 2521:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Raport_juz_rozpoczety");
			  break;
			// Code 2522 reads the same key as 2505, so both give the same text. Code 2521 uses its
			// own Raport_juz_rozpoczety key rather than sharing the one used by 2506.
			case 2522:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Raport_nie_rozpoczety");
			  break;
			case 2523:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_stawka_VAT");
			  break;
			case 2532:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_liczba_kopii_faktur");
			  break;
			case 2533:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Pusty_numer_faktury");
			  break;
			case 2534:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_format_wydruku");
			  break;
			case 2600:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_typ_rabatu/narzutu");
			  break;
			case 2601:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_rabatu/narzutu_spoza_zakresu");
			  break;
			case 2701:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_identyfikatora_stawki_podatkowej.");
			  break;
			case 2702:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_dodatkowej_stopki.");
			  break;
			case 2703:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczona_liczba_dodatkowych_stopek.");
			  break;
			case 2704:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zbyt_slaby_akumulator.");
			  break;
			case 2705:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_typu_formy_platnosci.");
			  break;
			case 2706:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_zasilacza");
			  break;
			case 2710:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Usluga_o_podanym_identyfikatorze_nie_jest_uruchomiona");
			  break;
			case 2801:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_rabatu/narzutu");
			  break;
			case 2802:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_linii_sprzedazy");
			  break;
			case 2803:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowania");
			  break;
			case 2804:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_formy_platnosci");
			  break;
			case 2805:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_fiskalnej");
			  break;
			case 2806:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowan_dodatnich");
			  break;
			case 2807:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowan_ujemnych");
			  break;
			case 2808:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_wplaconych_form_platnosci");
			  break;
			case 2809:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_reszt");
			  break;
			case 2851:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_stornowania,_bledna_ilosc");
			  break;
			case 2852:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_stornowania,_bledna_wartosc");
			  break;
			// Codes 2900-2918 use keys about the electronic copy and its storage medium. 2904,
			// 2905, 2909, 2910, 2912 and 2914 are not listed.
			case 2900:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Stan_kopii_elektronicznej_nie_pozwala_na_wydrukowanie_tego_dokumentu");
			  break;
			case 2901:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_nosnika_lub_operacja_na_nosniku_trwa");
			  break;
			case 2902:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nosnik_nie_jest_poprawnie_zweryfikowany");
			  break;
			case 2903:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Pamiec_podreczna_kopii_elektronicznej_zawiera_zbyt_duza_ilosc_danych");
			  break;
			case 2906:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Uszkodzony_bufor_kopii_elektronicznej._Nie_powinien_byc_tutaj_level_SDN");
			  break;
			case 2907:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_nosnika");
			  break;
			case 2908:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nosnik_nieprawidlowy_-_nieodpowiedni_dla_wybranej_operacji");
			  break;
			case 2911:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_pliku_na_nosniku");
			  break;
			case 2913:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_wynik_testu");
			  break;
			case 2915:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Pusta_pamiec_podreczna");
			  break;
			case 2916:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Trwa_weryfikacja_nosnika");
			  break;
			case 2917:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_typ_dokumentu");
			  break;
			case 2918:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Dane_niedostepne_(nieaktualne)");
			  break;
			case 3080:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_zdefiniowania_stawek_VAT_ze_stara_data");
			  break;
			case 3084:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Automatyczna_zmiana_stawek_VAT");
			  break;
			case 3085:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_pola_daty");
			  break;
			case 3090:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_kod_autoryzacji_formatki");
			  break;
			case 3091:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Autoryzacja_formatki_zablokowana");
			  break;
			case 3092:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Formatka_zablokowana");
			  break;
			case 3100:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_parametru_autoryzacji_fiskalizacji");
			  break;
			case 3101:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_kod_autoryzacji_fiskalizacji");
			  break;
			case 3110:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_napiecia_szuflady");
			  break;
			// Codes 3051-3056 come after 3110 in the list, which does not affect matching. They
			// use currency-change keys.
			case 3051:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_mozna_zmienic_dwa_razy_waluty_ewidencyjnej_po_raporcie_dobowym");
			  break;
			case 3052:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_ustawienia_juz_ustawionej_waluty");
			  break;
			case 3053:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_nazwa_waluty");
			  break;
			case 3054:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Automatyczna_zmiana_waluty");
			  break;
			case 3055:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_licznika_kursu");
			  break;
			case 3056:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_maksymalna_liczbe_zmian_walut");
			  break;
			// Codes 3200-3258 use keys for barcode and graphics printing. 3204, 3211-3219,
			// 3223-3249 and anything above 3258 reach default.
			case 3200:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_wydruku_pustego_kodu");
			  break;
			case 3201:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Kod_przekracza_obszar_papieru");
			  break;
			case 3202:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_skali_wydruku");
			  break;
			case 3203:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_Y2X_ratio");
			  break;
			case 3205:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Kod_przekracza_dopuszczalny_obszar_pamieci");
			  break;
			case 3206:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Strumien_wejsciowy_przekracza_dopuszczalna_dlugosc");
			  break;
			case 3207:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Liczba_kolumn_poza_zakresem");
			  break;
			case 3208:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Liczba_wierszy_poza_zakresem");
			  break;
			case 3209:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Poziom_korekcji_bledow_poza_zakresem");
			  break;
			case 3210:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Liczba_pikseli_na_modul_poza_zakresem");
			  break;
			case 3220:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieobslugiwany_typ_kodu_kreskowego");
			  break;
			case 3221:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_kodu_kreskowego");
			  break;
			case 3222:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_kodu_kreskowego");
			  break;
			case 3250:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Numer_grafiki_poza_zakresem");
			  break;
			case 3251:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_grafiki_w_slocie");
			  break;
			case 3252:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Grafika_tylko_do_odczytu");
			  break;
			case 3253:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niepoprawny_rozmiar_grafiki");
			  break;
			case 3254:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_rozmiar_pamieci_przeznaczony_na_grafike");
			  break;
			case 3255:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_grafiki_na_kopie_elektroniczna");
			  break;
			case 3256:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_grafiki");
			  break;
			case 3257:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Poziom_drukowalnosci_grafik_z_kopii_poza_zakresem");
			  break;
			case 3258:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niepoprawny_rozmiar_danych");
			  break;
			// This is the only branch that puts the numeric code into the text. It formats the
			// looked-up template with err_index as the single argument. Worked example: if the
			// template resolves to "code %d", err_index 9999 gives "code 9999". The template's
			// format specifiers must fit exactly one int. A template with no specifier drops the
			// number silently, because extra arguments are ignored. A stray "%", or a specifier
			// that needs a second argument, makes String.format throw an IllegalFormatException
			// out of this method.
			default:
			  tmpstr = String.format(Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_przyslala_nieznany_kod_bledu_%d"),err_index);
			  break;
          }
          // For listed codes the result is the looked-up text unchanged, with no code number
          // added. A caller that needs the number next to the message has to add it itself.
          return tmpstr;   
      
      }

	}

	//Parametry używane w komunikacji z drukarką.
	protected class TParamIn {
		protected final String							paramValue;

		protected TParamIn(String paramValue) {
			this.paramValue = paramValue;
		}

		protected String getValString(String cut) {
			return paramValue.substring(cut.length());
		}

		protected INumber getValNumber(String cut) throws EFiscalPrinterException {
			try {
				return TNumbersFactory.createNumber(getValString(cut));
			}
			catch (NumberFormatException ex) {
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), ex);
			}
		}

		protected IDateTime getValDateTime(String cut) throws EFiscalPrinterException {
			try {
				return TDateTimeFactory.createDateTime(new SimpleDateFormat("yyyy-MM-dd;HH:mm").parse(getValString(cut)));
			}
			catch (ParseException ex) {
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), ex);
			}

		}

		protected boolean getValBool(String cut) {
			return getValString(cut).equals("T");
		}

		@Override
		public String toString() {
			return paramValue;
		}
	}

	protected class TParamOut {
		protected final String	paramID;
		protected final String	paramValue;

		protected TParamOut(String paramID, String paramValue) {
			this.paramID = paramID;
			this.paramValue = paramValue;
		}

		protected TParamOut(String paramID, INumber value, int precission) {
			this.paramID = paramID;
			paramValue = value.toStringFormattedNoTrailingZeros(precission);
		}

		protected TParamOut(String paramID, IDateTime value, boolean dateOnly) {
			this.paramID = paramID;
			if (dateOnly) {
				paramValue = value.toStringFormatted("yyyy-MM-dd");			
			}
			else {
				paramValue = value.toStringFormatted("yyyy-MM-dd,HH:mm:ss");
			}
		}

		protected TParamOut(String paramID, int value) {
			this.paramID = paramID;
			paramValue = String.valueOf(value);
		}

		protected TParamOut(String paramID, boolean value) {
			this.paramID = paramID;
			paramValue = value ? "1" : "0";
		}

		@Override
		public String toString() {
			return paramID + "=" + paramValue;
		}
	}

	//Pakiety używane w komunikacji z drukarką.
	protected class TPacketIn {
		protected final byte[]						bytesRecvd;
		protected final String						commandID;
		protected final TParamIn[]						params;

		protected TPacketIn(byte[] bytesRecvd) throws ELowLevelError, EHighLevelError {
			this.bytesRecvd = bytesRecvd;
			debugIt("DF:", this.toString(), 0);
			if (bytesRecvd.length < 7 || bytesRecvd[0] != 0x02 || bytesRecvd[bytesRecvd.length - 1] != 0x03) {
				throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);				
			}

			byte[] pktCore = TTools.subTable(bytesRecvd, 1, bytesRecvd.length - 2);
			String[] pktCoreParts = TTools.strSplit(new String(pktCore, 0), "\t");
			if (pktCoreParts.length < 2) {
				throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);				
			}
			
			this.commandID = pktCoreParts[0];
			String flags = pktCoreParts[pktCoreParts.length - 2];
						
			this.params = new TParamIn[pktCoreParts.length - 2];
			for (int f = 1; f <= params.length; f++) {
				params[f - 1] = new TParamIn(pktCoreParts[f]);
			}
			
			if (commandID.equals("ERR")) {
				TParamIn pPfs = this.getParam("?");
				if (pPfs != null) {
					throw new ELowLevelError(pPfs.getValString("?"));
				}
				throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);
			}

			if (flags.startsWith("?")) {
				if (flags.length() < 5) {
					throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);
				}
				throw new EHighLevelError(flags.substring(1, 5));
			}
		}

		protected TPacketIn() {
			this.bytesRecvd = new byte[0];	
			this.commandID = "";
			this.params = new TParamIn[0];
		}

		protected TParamIn getParam(String fieldCut) {
			for (int p = 0; p < params.length; p++) {
				if (params[p].paramValue.startsWith(fieldCut)) {
					return params[p];
				}				
			}
			return null;
		}

		@Override
		public String toString() {
			return new String(this.bytesRecvd, 0).replaceAll("\u0002", "[STX]").replaceAll("\u0003", "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
		}
	}

	//Błędy wewnętrzne
	protected enum ELowErrors {
		PROTO_00_ERR_OK,
		PROTO_01_ERR_CMD_UNKNOWN,
		PROTO_02_ERR_CMD_MANDATORY_FIELDS,
		PROTO_03_ERR_DATA_CONVERSION,
		PROTO_04_ERR_TOKEN_INVALID,
		PROTO_05_ERR_CRC_INVALID,
		PROTO_06_ERR_FLD_INVALID,
		PROTO_07_ERR_CMD_LENGTH,
		PROTO_08_ERR_TOKEN_LENGTH,
		PROTO_09_ERR_CRC_LENGTH,
		PROTO_10_ERR_DATA_LENGTH,
		PROTO_11_ERR_INPUT_BUFFER_OVERRUN,
		PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN,
		PROTO_13_ERR_TOKEN_NOT_FOUND,
		PROTO_14_ERR_INPUT_QUEUE_FULL,
		PROTO_15_ERR_SYNTAX,
		PROTO_99_UNKNOWN
	}

	protected class ELowLevelError extends Exception
	{
		private static final long					serialVersionUID	= 1L;
		private final ELowErrors						error;
		private final TFPErrorDescription	errorDescription;

		protected ELowLevelError(ELowErrors error) {
			this.error = error;
			this.errorDescription = new TFPErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, this.cnv(this.error), this.getLowErrorText(this.error));
		}

		protected ELowLevelError(String errorStringCode) {
			ELowErrors errCode;
			try {
				errCode = cnv(Integer.valueOf(errorStringCode).intValue());
			}
			catch (NumberFormatException e) {
				errCode = ELowErrors.PROTO_99_UNKNOWN;
			}
			this.error = errCode;
			this.errorDescription = new TFPErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, this.cnv(this.error), this.getLowErrorText(this.error));
		}

		protected ELowLevelError(int errorNumber) {
			this.error = cnv(errorNumber);
			this.errorDescription = new TFPErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, this.cnv(this.error), this.getLowErrorText(this.error));
		}

		protected EFiscalPrinterException.IFPErrorDescription getDescription() {
			return this.errorDescription;
		}

		private ELowErrors cnv(int i) {
			switch (i) {
			case 0:
				return ELowErrors.PROTO_00_ERR_OK;
			case 1:
				return ELowErrors.PROTO_01_ERR_CMD_UNKNOWN;
			case 2:
				return ELowErrors.PROTO_02_ERR_CMD_MANDATORY_FIELDS;
			case 3:
				return ELowErrors.PROTO_03_ERR_DATA_CONVERSION;
			case 4:
				return ELowErrors.PROTO_04_ERR_TOKEN_INVALID;
			case 5:
				return ELowErrors.PROTO_05_ERR_CRC_INVALID;
			case 6:
				return ELowErrors.PROTO_06_ERR_FLD_INVALID;
			case 7:
				return ELowErrors.PROTO_07_ERR_CMD_LENGTH;
			case 8:
				return ELowErrors.PROTO_08_ERR_TOKEN_LENGTH;
			case 9:
				return ELowErrors.PROTO_09_ERR_CRC_LENGTH;
			case 10:
				return ELowErrors.PROTO_10_ERR_DATA_LENGTH;
			case 11:
				return ELowErrors.PROTO_11_ERR_INPUT_BUFFER_OVERRUN;
			case 12:
				return ELowErrors.PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN;
			case 13:
				return ELowErrors.PROTO_13_ERR_TOKEN_NOT_FOUND;
			case 14:
				return ELowErrors.PROTO_14_ERR_INPUT_QUEUE_FULL;
			case 15:
				return ELowErrors.PROTO_15_ERR_SYNTAX;
			default:
				return ELowErrors.PROTO_99_UNKNOWN;
			}
		}

		private int cnv(ELowErrors err) {
			switch (err) {
			case PROTO_00_ERR_OK:
				return 0;
			case PROTO_01_ERR_CMD_UNKNOWN:
				return 1;
			case PROTO_02_ERR_CMD_MANDATORY_FIELDS:
				return 2;
			case PROTO_03_ERR_DATA_CONVERSION:
				return 3;
			case PROTO_04_ERR_TOKEN_INVALID:
				return 4;
			case PROTO_05_ERR_CRC_INVALID:
				return 5;
			case PROTO_06_ERR_FLD_INVALID:
				return 6;
			case PROTO_07_ERR_CMD_LENGTH:
				return 7;
			case PROTO_08_ERR_TOKEN_LENGTH:
				return 8;
			case PROTO_09_ERR_CRC_LENGTH:
				return 9;
			case PROTO_10_ERR_DATA_LENGTH:
				return 10;
			case PROTO_11_ERR_INPUT_BUFFER_OVERRUN:
				return 11;
			case PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN:
				return 12;
			case PROTO_13_ERR_TOKEN_NOT_FOUND:
				return 13;
			case PROTO_14_ERR_INPUT_QUEUE_FULL:
				return 14;
			case PROTO_15_ERR_SYNTAX:
				return 15;
			case PROTO_99_UNKNOWN:
				return 99;
			default:
				return 99;
			}
		}

		private String getLowErrorText(ELowErrors err) {
			switch (err) {
			case PROTO_00_ERR_OK:
				return "OK";
			case PROTO_01_ERR_CMD_UNKNOWN:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Nierozpoznana_komenda");
			case PROTO_02_ERR_CMD_MANDATORY_FIELDS:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_obowiazkowego_pola");
			case PROTO_03_ERR_DATA_CONVERSION:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_konwersji_pola_(np._przeslana_zostala_wartosc_z_przecinkiem_w_polu_ktorego_wartosc_przesyla_sie_w_czesciach_setnych_np._12,34_zamiast_1234,_lub_przekroczony_zakres_danych)");
			case PROTO_04_ERR_TOKEN_INVALID:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_token");
			case PROTO_05_ERR_CRC_INVALID:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Zla_suma_kontrolna");
			case PROTO_06_ERR_FLD_INVALID:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Puste_pole_(kolejno_dwa_tabulatory)");
			case PROTO_07_ERR_CMD_LENGTH:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_nazwy_rozkazu");
			case PROTO_08_ERR_TOKEN_LENGTH:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_tokena");
			case PROTO_09_ERR_CRC_LENGTH:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_sumy_kontrolnej");
			case PROTO_10_ERR_DATA_LENGTH:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_pola_danych");
			case PROTO_11_ERR_INPUT_BUFFER_OVERRUN:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Zapelniony_bufor_odbiorczy");
			case PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_mozna_wykonac_rozkazu_w_trybie_natychmiastowym");
			case PROTO_13_ERR_TOKEN_NOT_FOUND:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_znaleziono_rozkazu_o_podanym_tokenie");
			case PROTO_14_ERR_INPUT_QUEUE_FULL:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Zapelniona_kolejka_wejsciowa");
			case PROTO_15_ERR_SYNTAX:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_budowy_ramki");
			case PROTO_99_UNKNOWN:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.PC-POS_Drukarka_nie_odpowiada_lub_odpowiada_nieprawidlowo");
			default:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Niezidentyfikowany_kod_bledu");
			}
		}

		@Override
		public String getMessage() {
			return this.error.toString();
		}
	}

}
