/*
 * Drives a fiscal printer over a serial port, adapting a parent driver: VAT invoices and
 * additional discounts are turned off, while the connection setup, the status parsing and the
 * command/acknowledge cycle are overridden. Each exchange is built from inherited helpers:
 * sendOnly writes a framed command, checkDLE consumes the printer's DLE reply, an ENQ byte asks
 * for a status byte, and readErrorNo fetches the error code when that byte reports failure.
 * readStatus fills the shared status object, which getPrinterStatus then maps to a TFPStatus.
 * printDailyReport raises the port timeout for the slow report and puts it back whatever the
 * outcome, then corrects the printer clock.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterInnovaProfitEJ extends TFiscalPrinterInnovaDF1 {

  /**
   * 40000 ms, used twice: as the port timeout during the daily report, and as the interval after
   * which the user is told the printer is busy.
   */
  private static final long TIMEOUT_MS_WAIT_FOR_DAILY_REPORT = 40 * 1000;  // ms
  
  public TFiscalPrinterInnovaProfitEJ( ISIngleSectionConfigParams cfg, ISIngleSectionConfigParams cfgProtocolParams, IEventJournal eventJournal, ISerialPort serialPort ) throws EFiscalPrinterException {
    super( cfg, cfgProtocolParams, eventJournal, serialPort );
  }

  @Override
  public IFPTransactionId vatInvoiceBegin( IFPOperator fpOperator, String customerName, String customerId, IShopInfo shopInfo, String customerAddressLine, String customerAddressCity, IDateTime paymentDate, String paymentDescription, String stampLine, String paymentMethodName, String printZeros, String infoNSer, String amountToPay ) throws EFiscalPrinterException {
    // faktury VAT nie są obsługiwane - zwracamy identyfikator bieżącego paragonu
    return openedReceiptId;
   }

  @Override
  public boolean isAdditionalDiscountAllowed() {
	  return false;
  }

  @Override
  public boolean isVatInvoiceSupported() {
	  return false;
  }
  
  /**
   * Does nothing, in line with isVatInvoiceSupported returning false.
   */
  @Override
  public void vatInvoicePrintItem(IFPTransactionId transactionID, String name, String bindingNo, IFPVatRate vatRate, INumber count, INumber unitPriceWithVAT, IFPDiscount itemDiscount, String[] sumInfo, String externalID) throws EFiscalPrinterException {
  }
  
  @Override
  public void vatInvoiceEnd( IFPTransactionId transactionID, INumber forcePayAmount, IFPDiscount additionalDiscount, IFPPayment[] payments, IFPTransactionExtInfo[] otherInfo ) throws EFiscalPrinterException {
  }  
    
  @Override
  protected void openConnection() throws EFiscalPrinterException {
    // Calls on an already open port return at once, so the re-initialisation check below runs only
    // when the port is actually opened.
    if ( port.isActive() ) {
      return;
    }
    try {
      // A name containing ':' is passed to open as it is, with no line settings; any other name
      // opens at 9600 baud, 8 data bits, 1 stop bit, no parity.
      if ( cfgPortName.contains( ":" ) ) {
        port.open( cfgPortName );
      } else {
        port.open( cfgPortName, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8, ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_NONE );
      }
      port.setRTS( true );
      port.setDTR( true );
      port.setTimeout( 5000 );
    } catch ( ESerialPortException ex ) {
      throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterInnovaDF1.Blad_otwarcia_portu_komunikacyjnego" ), getErrorDescription( EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0 ) );
    }
    // A transaction the printer reports open, with no receipt id on this side, is sent the same
    // command used for cancelling in sendAndCheckEndTransaction.
    if ( isInTransaction() ) {
      if ( openedReceiptId == null ) {
        // transakcja otwarta w drukarce, ale bez paragonu po naszej stronie - anulujemy ją
        sendOnly( calculateChecksum( "\u001bP0$e" ) );        
      }
    }
    long curTime = System.currentTimeMillis();
    // initialize runs at most once per 600000 ms (10 minutes), counted from the last run recorded
    // in lastInitTime.
    if ( curTime - lastInitTime > 600000L ) {
      lastInitTime = curTime;
      initialize();
    }
}

  @Override
  protected void sendAndCheckEndTransaction( final String s ) throws EFiscalPrinterException {
    int prevErrorNo = 0;
    // The command is sent at most twice; only error codes 0, 2 and 4 lead to the second attempt.
    for ( int i = 0; i < 2; i++ ) {
      sendOnly( s );
      // czekamy na DLE i odbieramy go    
      checkDLE();
      // wysyłamy ENQ, poczekaj na status 
      byte status;
      try {
        // The ENQ loop has no retry count: it ends on break or when the port throws
        // ESerialPortException, which is reported as IO_ERROR.
        while ( true ) {
          debugIt( "PC:", "<ENQ>", 0 );
          port.put( (byte) 5, true );        
          // wyciagnijmy status, flagi fiskalne i dane stanu zwiazane z wysłanym przed chwilą rozkazem
          do {
            status = port.get();  
          } while ( status == 17 );  // pomijamy bajty 0x11
          if ( port.bytesReceived() != 0 ) {   // jesli dostalismy coś w odpowiedzi to przerwijmy
            break;
          }
          debugIt( "DF:", Messages.getInstance().getString( "TFiscalPrinterThermal102.(drukarka_nie_odpowiada)" ), 0 );
          checkDLE();
        }
      } catch ( ESerialPortException ex ) {
        throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Drukarka_nie_odpowiada" ), getErrorDescription( EFiscalPrinterException.FPErrorType.IO_ERROR, 0 ) );
      }
      // sprawdzmy czy udało się wykonać poprzednie polecenie
      boolean successfull = ( status & 0b00000100 ) != 0;  // bit 2 informuje czy rozkaz był ok
      debugIt( "DF:", String.format( "%s (CMD=%b)", Integer.toString( status, 2 ), successfull ), 0 );
      if ( successfull ) {
        // wszystko gra
        return;
      }
      // rozkaz się nie udał
      int errorNo = readErrorNo();
      // Any other code is final: the cancel command is sent (a failure there is swallowed) and
      // TRANSACTION_ERROR with that code is thrown without a second attempt.
      if ( errorNo != 0x0002 && errorNo != 0x0004 && errorNo != 0x0000 ) {
        // anulujemy transakcję w drukarce
        try {
          sendOnly( calculateChecksum( "\u001bP0$e" ) );
        } catch ( EFiscalPrinterException ex ) {
          // ignorujemy - zgłaszamy pierwotny błąd
        }
        throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka" ), getErrorDescription( EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorNo ) );
      }
      prevErrorNo = errorNo;
    }
    // Reached after two failed attempts; if both returned code 0 the error is reported as IO_ERROR
    // instead of a transaction error.
    if ( prevErrorNo != 0 ) {
      throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka" ), getErrorDescription( EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, prevErrorNo ) );
    }
    throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka" ), getErrorDescription( EFiscalPrinterException.FPErrorType.IO_ERROR, 0 ) );
  }

  /**
   * Drukuje na papierze raport dobowy
   *
   * @throws EFiscalPrinterException
   */
  @Override
  public void printDailyReport( IFPTotalizer totalizers[] ) throws EFiscalPrinterException {
    openConnection();
    // The previous timeout is saved so both the success path and the catch path can restore it;
    // getDeviceDateTime runs before the timeout is changed.
    int oldTimeout = port.getTimeout();
    IDateTime dateTime = getDeviceDateTime();
    try {
      port.setTimeout( (int) TIMEOUT_MS_WAIT_FOR_DAILY_REPORT );
      // The year is sent as two digits (2024 % 2000 = 24), followed by month and day taken from
      // the printer's own clock.
      sendAndCheckDailyReport( calculateChecksum( String.format( "\u001bP1;%d;%d;%d#r", dateTime.getYear() % 2000, dateTime.getMonth(), dateTime.getDay() ) ) );
      port.setTimeout( oldTimeout );
    } catch ( EFiscalPrinterException ex ) {
      port.setTimeout( oldTimeout );
      throw ex;
    }
    // korekta zegara drukarki
    try {
      correctPrinterClock( true );
    } catch ( EFiscalPrinterException ex ) {
      locEventJournal.logEvent( Level.WARNING, Messages.getInstance().getString( "TFiscalPrinterInnovaProfit451.Nie_powiodla_sie_korekta_czasu_na_drukarce._" ) + ex.getMessage() );
    }
  }

  /**
   * Same send/ENQ/status cycle as sendAndCheckEndTransaction, differing in a 100 ms pause before
   * DLE, a busy notice to the user, and no cancel command on errors.
   */
  private void sendAndCheckDailyReport( final String s ) throws EFiscalPrinterException {
    // t0 is set once for both attempts and moved forward only after a busy notice, so notices
    // appear at most every 40 s while the printer stays silent.
    long t0 = System.currentTimeMillis();
    int prevErrorNo = 0;
    for ( int i = 0; i < 2; i++ ) {
      sendOnly( s );
      // czekamy na DLE i odbieramy go    
      TTools.sleep( 100 );
      checkDLE();
      // wysyłamy ENQ, poczekaj na status 
      byte status;
      try {
        while ( true ) {
          debugIt( "PC:", "<ENQ>", 0 );
          port.put( (byte) 5, true );        
          // wyciagnijmy status, flagi fiskalne i dane stanu zwiazane z wysłanym przed chwilą rozkazem
          do {
            status = port.get();  
          } while ( status == 17 );  // pomijamy bajty 0x11
          if ( port.bytesReceived() != 0 ) {   // jesli dostalismy coś w odpowiedzi to przerwijmy
            break;
          }
          debugIt( "DF:", Messages.getInstance().getString( "TFiscalPrinterInnovaProfit451.(drukarka_nie_odpowiada)" ), 0 );
          // raport dobowy trwa długo - gdy drukarka milczy dłużej niż limit czasu, informujemy użytkownika
          boolean tylkoDLE = checkDLE();
          // The busy notice is shown only when checkDLE returns false and more than
          // TIMEOUT_MS_WAIT_FOR_DAILY_REPORT has passed since t0.
          if ( !tylkoDLE ) {
            if ( System.currentTimeMillis() > t0 + TIMEOUT_MS_WAIT_FOR_DAILY_REPORT ) {
              debugIt( "PC:", Messages.getInstance().getString( "TFiscalPrinterInnovaProfit451.(okienko_DRUKARKA_ZAJETA_RAPORTEM)" ), 0 );
              errorMessageListener.showErrorMessage( Messages.getInstance().getString( "TFiscalPrinterInnovaProfit451.Drukarka_jest_zajeta_wykonywaniem_raportu_fiskalnego._Poczekaj_chwile_i_nacisnij_OK" ) );
              t0 = System.currentTimeMillis();
            }                        
          }          
        }
      } catch ( ESerialPortException ex ) {
        throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterInnovaProfit451.Drukarka_jest_zajeta_wykonywaniem_raportu_fiskalnego._Poczekaj_chwile_i_nacisnij_OKDrukarka_nie_odpowiada" ), getErrorDescription( EFiscalPrinterException.FPErrorType.IO_ERROR, 0 ) );
      }
      // sprawdzmy czy udało się wykonać poprzednie polecenie
      boolean successfull = ( status & 0b00000100 ) != 0;  // bit 2 informuje czy rozkaz był ok
      debugIt( "DF:", String.format( "%s (CMD=%b)", Integer.toString( status, 2 ), successfull ), 0 );
      if ( successfull ) {
        // wszystko gra
        return;
      }
      // rozkaz się nie udał
      int errorNo = readErrorNo();
      // Codes 2 and 4 retry the command; code 0 and any other code throw at once, with separate
      // messages.
      if ( errorNo == 0x0002 || errorNo == 0x0004 ) {
        // przy błędach 2 i 4 ponawiamy rozkaz
        prevErrorNo = errorNo;
        continue;
      }    
      if ( errorNo == 0 ) {
        throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterInnovaProfit451.Drukarka_zglasza_blad,_lecz_kod_bledu_to_0" ), getErrorDescription( EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorNo ) );
      }
      throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterInnovaProfit451.Blad_komunikacji_z_drukarka" ), getErrorDescription( EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorNo ) );
    }
    if ( prevErrorNo != 0 ) {
      throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterInnovaProfit451.Blad_komunikacji_z_drukarka" ), getErrorDescription( EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, prevErrorNo ) );
    }
    throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterInnovaProfit451.Blad_komunikacji_z_drukarka" ), getErrorDescription( EFiscalPrinterException.FPErrorType.IO_ERROR, 0 ) );
  }

  @Override
  public IFPStatus getPrinterStatus( int scope ) throws EFiscalPrinterException {
    INumber cash = TNumbersFactory.createNumber( 0 );
    INumber taxB = TNumbersFactory.createNumber( 0 );
    INumber taxC = TNumbersFactory.createNumber( 0 );
    readStatus();
    int ilePTU = 0;
    // Slots holding 101 are excluded from the count and from the totalizers below.
    for ( INumber n : status.ptu ) {
      if ( n.compareTo( TNumbersFactory.createNumber( 101 ) ) != 0 ) {
        ilePTU++;
      }
    }

    TFPStatus res = new TFPStatus( ilePTU, "Posnet Thermal 1.02" );
    if ( ( scope & STATUS_RQ_RECEIPT_NUMBER ) > 0 ) {
      res.receiptCount = status.parNum;
      res.isReceiptCount = true;
      res.invoiceCount = status.fvNum;
      res.isInvoiceCount = true;
    }
    if ( ( scope & STATUS_RQ_CASH ) > 0 ) {
      res.cash = TNumbersFactory.createNumber( status.totalCash );
      res.isCash = true;
    }
    if ( ( scope & STATUS_RQ_TOTALIZERS ) > 0 ) {
      int g = 0;
      for ( int i = 0; i < status.ptu.length; i++ ) {
        if ( status.ptu[i].compareTo( TNumbersFactory.createNumber( 101 ) ) != 0 ) {
          // faktyczna stawka VAT
          INumber fTaxRate;
          // stawka o wartości 100 jest traktowana jako 0%
          boolean pt0 = false;
          // Rate 100 becomes 0% and is flagged with pt0.
          if ( status.ptu[i].compareTo( TNumbersFactory.createNumber( 100 ) ) == 0 ) {
            fTaxRate = TNumbersFactory.createNumber( 0 );
            pt0 = true;
          } else {
            fTaxRate = TNumbersFactory.createNumber( status.ptu[i] );
          }
          // Net is gross divided by 1 + rate/100, rounded to 2 places; e.g. rate 23 gives m =
          // 1.23, and gross 123.00 gives net 100.00.
          INumber m = fTaxRate.divideStd( TNumbersFactory.HUNDRED, 4 ).add( TNumbersFactory.createNumber( 1 ) );
          // The letter follows the slot index i, so an excluded 101 slot still uses up its letter,
          // while g numbers the totalizers with no gaps.
          char vatMark = (char)( 'A' + i );
          res.setTotalizer( g++, fTaxRate, pt0, vatMark, status.brutto[i].divideStd( m, 2 ), status.brutto[i] );
        }
      }
      res.isTotalizers = true;
    }
    if ( ( scope & STATUS_RQ_SERVICEINFO ) > 0 ) {
      res.ramClearCount = status.ramResetCounter;
      res.uniqueNumber = status.serialNo;
      res.firmwareVersion = "";
      // Any fiscalMode other than 1 is reported as TRAINING.
      res.workMode = status.fiscalMode == 1 ? FPWorkMode.FISCAL : FPWorkMode.TRAINING;
      res.isRAMClearCount = true;
      res.isUniqueNumber = true;
      res.isVersionInfo = true;
      res.isWorkMode = true;
    }
    return res;
  }

  /**
   * Wyciaga z drukarki informacje o statusie,
   * interpretuje ją i zapisuje we wnętrznościach tej klasy
   *
   * @throws EFiscalPrinterException
   */
  @Override
  protected void readStatus() throws EFiscalPrinterException {
    try {
      sendOnly( "\u001bP#s\u001b\\" );
      String z = receivePacket();
      status.clear();
      // Fields are counted on '/' alone, while selectWord below splits on both ';' and '/'.
      int ile = TTools.countWords( z, "/" );
      int ilePTU;
      boolean PTU_dolaczony_0;
      // Odd count: ilePTU = (ile - 3) / 2 - 1 and a 0% slot is appended, e.g. 15 fields give 5
      // rates plus rate 100; even count: ilePTU = (ile - 4) / 2, e.g. 16 fields give 6 rates.
      if ( ile % 2 == 1 ) {
        ilePTU = ( ile - 3 ) / 2 - 1;
        PTU_dolaczony_0 = true;
      } else {
        ilePTU = ( ile - 4 ) / 2;
        PTU_dolaczony_0 = false;
      }
      // ilePTU is -1 when the count is 2 or 3, leaving no room for the fixed fields.
      if ( ilePTU == -1 ) {
        throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24." ) );
      }
      // Word 0 carries the reply prefix P1#X before the last error number; word 5 is never read.
      String strP1X = TTools.selectWord( z, 0, ";/" );
      strP1X = strP1X.replace( "P1#X", "" );
      status.lastErrorNo = Integer.valueOf( strP1X );
      status.fiscalMode = Integer.valueOf( TTools.selectWord( z, 1, ";/" ) );
      status.workMode = Integer.valueOf( TTools.selectWord( z, 2, ";/" ) );
      status.transactionFlag = Integer.valueOf( TTools.selectWord( z, 3, ";/" ) );
      status.ramResetCounter = Integer.valueOf( TTools.selectWord( z, 4, ";/" ) );
      status.lastRecordingPy = Integer.valueOf( TTools.selectWord( z, 6, ";/" ) );
      status.lastRecordingPm = Integer.valueOf( TTools.selectWord( z, 7, ";/" ) );
      status.lastRecordingPd = Integer.valueOf( TTools.selectWord( z, 8, ";/" ) );
      // Rates take words 9 to 8 + ilePTU; the receipt number comes right after them, then one
      // gross total per rate, including the appended 0% slot.
      for ( int i = 9; i < 9 + ilePTU; i++ ) {
        status.ptu[i - 9] = TNumbersFactory.createNumber( TTools.selectWord( z, i, ";/" ) );
      }
      if ( PTU_dolaczony_0 ) {
        status.ptu[ilePTU] = TNumbersFactory.createNumber( 100 );
      }
      status.parNum = Integer.valueOf( TTools.selectWord( z, 9 + ilePTU, ";/" ) );
      int start = 9 + ilePTU + 1;
      int koniec = start + ilePTU;
      if ( PTU_dolaczony_0 ) {
        koniec++;
      }
      for ( int i = start; i < koniec; i++ ) {
        status.brutto[i - start] = TNumbersFactory.createNumber( TTools.selectWord( z, i, ";/" ) );
      }
      // Words are recounted with both separators so that cash and serial number are read as the
      // last two words whatever the rate count.
      ile = TTools.countWords( z, ";/" );
      status.totalCash = TNumbersFactory.createNumber( TTools.selectWord( z, ile - 2, ";/" ) );
      status.serialNo = TTools.selectWord( z, ile - 1, ";/" );
    } catch ( NumberFormatException ex ) {
      // Non-numeric fields surface as EFiscalPrinterException; status has already been cleared and
      // may be partly filled at this point.
      throw new EFiscalPrinterException( ex.getMessage(), ex );
    }
  }

}
