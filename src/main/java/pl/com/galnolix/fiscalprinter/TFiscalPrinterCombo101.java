package pl.com.galnolix.fiscalprinter;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TCrc16;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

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

    if ((informationMask & 1) > 0) { //wymagane informacje o licznikach
      TPacketIn ans = sendAndReceive(new TPacketOut("scnt"));
      s.receiptCount = ans.getParam("bn").getValNumber("bn").asInt();
      s.invoiceCount = ans.getParam("fn").getValNumber("fn").asInt();
      s.reportCount = ans.getParam("rd").getValNumber("rd").asInt();
      s.isReceiptCount = true;
      s.isInvoiceCount = true;
      s.isReportCount = true;
    }
    if ((informationMask & 2) > 0) { //wymagane informacje o kwocie w kasie
      s.isCash = false;
    }
    if ((informationMask & 4) > 0) { //odczyt sum sprzedaży w paragonach nf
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
    if ((informationMask & 0x10) > 0) { //odczyt sum sprzedaży w paragonach fv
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
    if ((informationMask & 8) > 0) { //informacje techniczne są wymagane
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
    IFPStatus status = getPrinterStatus(1); //liczniki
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

}
