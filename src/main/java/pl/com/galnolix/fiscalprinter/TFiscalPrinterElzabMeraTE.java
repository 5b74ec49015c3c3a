/*
 * Drives a fiscal receipt printer over a serial port by extending the thermal-printer base driver
 * and overriding its receipt, VAT invoice, status and discount commands. Each command string goes
 * through calculateChecksum before it is sent with sendOnly or one of the sendAndCheck variants. A
 * receipt runs through beginFiscalReceipt, item printing, optional printAddItemDiscount and then
 * endFiscalReceipt. A fiscal VAT invoice runs through vatInvoiceBegin, vatInvoicePrintItem and
 * vatInvoiceEnd, while vatInvoice prints a whole invoice as non-fiscal lines. Inherited fields
 * carry data between these calls: openedReceiptId, operator, ecrNumber, total, totalDiscount, the
 * sold and returned package lists, and the status record that readStatus fills.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.HashMap;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

//********************************************************************************************************
//  Elzab Mera TE
//********************************************************************************************************
public class TFiscalPrinterElzabMeraTE extends TFiscalPrinterThermal202 implements IFiscalPrinter {

  //******************************************************************************************************
  //  Initialization
  //******************************************************************************************************
  public TFiscalPrinterElzabMeraTE( ISIngleSectionConfigParams config, ISIngleSectionConfigParams mainConfig, IEventJournal eventJournal, ISerialPort serialPort ) throws EFiscalPrinterException {
    // Passes every argument to the parent constructor; this class adds no state of its own.
    super( config, mainConfig, eventJournal, serialPort );
  }
  //******************************************************************************************************
  //  End of Initialization
  //******************************************************************************************************

  @Override
  public FPRecItemRoundupMethod getRecItemRoundupMethod() {
    // When discounts are printed per line, rounding is folded into the discount value; otherwise
    // it is folded into the unit price.
    if( cfgPrintLineDiscount )
      return FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_2;
    else
      return FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
  }
  //******************************************************************************************************
  
  //******************************************************************************************************
  //  Overrided Methods
  //******************************************************************************************************

  @Override
  public IFPTransactionId vatInvoiceBegin(IFPOperator operator, String posNumber, String systemNumber, 
          IShopInfo shopInfo, String vatNumber, String registerNumber, IDateTime dateTime, String ownerName, 
          String ownerAdddress1, String ownerAddress2, String creditCardCode, String cashierName, String nrContractorZKD) throws EFiscalPrinterException {
    
    // jesli drukarka jest w transakcji, anuluj ja
    if( isInTransaction() ) 
      sendOnly( calculateChecksum("") );
    
    // zapamietaj obiekty ( przydadza sie przy nastepno wywolywanej metodzie "vatInvoiceEnd")
    this.operator = operator;
    // Kept for the end of the transaction; endFiscalReceipt later cuts it to 8 characters for the
    // end line.
    this.ecrNumber = posNumber;
    
    // Name and address are wrapped to at most 40 characters per line and joined with carriage
    // returns, so the printer receives them as one field.
    String ownerAddress = formatVatCustomerName( ownerName, ownerAdddress1, ownerAddress2, 40 );
    
    // The fields are sent in this order: a 0, then 1 when no signature block is configured (0
    // otherwise), the VAT number cut to 15, the address block, the card code cut to 20, the date
    // as dd-MM-yyyy cut to 16, the register number cut to 20 and the system number cut to 30.
    // sendAndCheck runs before openedReceiptId is assigned, so a rejected command leaves no open
    // invoice recorded.
    sendAndCheck( calculateChecksum( 
      String.format( "", 
        0, !this.cfgIsVatInvoiceSignature ? 1:0, TTools.strMax( vatNumber, 15 ), ownerAddress, TTools.strMax( creditCardCode, 20 ), TTools.strMax( dateTime.toStringFormatted( "dd-MM-yyyy" ), 16 ), 
        TTools.strMax( registerNumber, 20 ), TTools.strMax( systemNumber, 30 )
      ) 
    ) );

    // Zapamietaj transakcje
    openedReceiptId = new TTransactionId( systemNumber, 0 );
    // The second constructor argument becomes the stored printer receipt number.
    // beginFiscalReceipt compares that number with the live counter when it finds an unclosed id.
    return openedReceiptId;
  }
  
  @Override
  public void vatInvoicePrintItem(IFPTransactionId transactionId, String stakeNumber,
          String description, IFPVatRate vatRate, INumber num, INumber sum,
          IFPDiscount discountSerialNo, String[] printInfo, String line) throws EFiscalPrinterException {
    // Simulation mode is set by beginFiscalReceipt when a repeated receipt was already printed, so
    // nothing reaches the printer. A null id skips this check and prints normally.
    if( transactionId != null && ((TTransactionId)transactionId).simulateMode )   //symulacja
      return;
    
    // Quantity is rounded to 3 decimals and the amount to 2 before both go to the shared item
    // routine. The two trailing false flags are the only difference from a receipt item.
    INumber value = num.round( 3 );
    INumber price = sum.round( 2 );
    localPrintRecItem( transactionId, stakeNumber, description, vatRate, value, price, discountSerialNo, false, false );  
  }

  @Override
  public void vatInvoiceEnd(IFPTransactionId transactionId, INumber total,
          IFPDiscount discountSerialNo, IFPPayment[] payments, IFPTransactionExtInfo[] extInfo) throws EFiscalPrinterException {
    String line;
    // With no total from the caller, the driver's own running total, accumulated by the item and
    // discount methods, is used instead.
    if( total == null )
      total = this.total;
    
    // A value discount is added back so the printer receives the pre-discount sum. For example, a
    // total of 90.00 with a VALUE discount of 10.00 sends 100.00. RATE and NONE discounts leave
    // the total unchanged. discountSerialNo is dereferenced here, so it must not be null.
    INumber totalToSum = ( discountSerialNo.getType() == FPDiscountType.VALUE ) ? total.add( discountSerialNo.getValue() ) : total;
    
    line = totalToSum.toStringFormatted( "0.00" );

    // The end command uses the sendAndCheck overload that takes 10000 as its second argument. Any
    // failure throws before openedReceiptId is cleared.
    sendAndCheck( 
      calculateChecksum( 
        String.format( "", 
          1, 0, "", 0, line
        )
      ), 10000
    );

    // Cleared after the invoice closes, so the next beginFiscalReceipt does not treat this invoice
    // as an interrupted receipt.
    openedReceiptId = null;
  }
  
  @Override
  public IFPStatus getPrinterStatus( int myStatusMask ) throws EFiscalPrinterException {
    INumber zero = TNumbersFactory.createNumber( 0 );
    INumber cash = TNumbersFactory.createNumber( 0 );
    INumber amount = TNumbersFactory.createNumber( 0 );

    // Refreshes the shared status record; everything below reads only from it.
    readStatus();

    int countedPTU = 0;

    // Counts the rate slots that are not marked 101, so the count covers defined rates only,
    // including the slot fixed at 100.
    for( INumber ptuCounter : status.ptu ) {
      if( ptuCounter.compareTo( TNumbersFactory.createNumber( 101 ) ) != 0 )
        countedPTU++;
    }
      
    // The rate count and a fixed model string seed the result. The mask bits below each fill and
    // flag one optional section.
    AFiscalPrinter.TFPStatus fiscalPrinterStatusResult = new AFiscalPrinter.TFPStatus( countedPTU, "Posnet Thermal 1.02" );

    // Receipt and invoice counters come from the two status exchanges in readStatus: parNum from
    // the first and fvNum from the second.
    if( ( myStatusMask & STATUS_RQ_RECEIPT_NUMBER ) > 0 ) {    //liczniki
      fiscalPrinterStatusResult.receiptCount = status.parNum;
      fiscalPrinterStatusResult.isReceiptCount = true;
      fiscalPrinterStatusResult.invoiceCount = status.fvNum;
      fiscalPrinterStatusResult.isInvoiceCount = true;
    }

    // Cash in drawer is copied from the totalCash field parsed out of the first status reply.
    if( ( myStatusMask & STATUS_RQ_CASH ) > 0 ) {    //gotowka
      fiscalPrinterStatusResult.cash = TNumbersFactory.createNumber( status.totalCash );
      fiscalPrinterStatusResult.isCash = true;
    }

    // Fiscal totalizers are listed only for rate slots not marked 101. counterPTU advances only
    // for those slots, so result positions stay packed while the letter keeps the slot position
    // ('A' + slot).
    if( ( myStatusMask & STATUS_RQ_TOTALIZERS ) > 0 ) {            //totalizery fisk
      int counterPTU = 0;
      for( int ptuTemp = 0; ptuTemp < status.ptu.length; ptuTemp++ ) {
        if( status.ptu[ ptuTemp ].compareTo( TNumbersFactory.createNumber( 101 ) ) != 0 ) {  //101 = wyl ptu
          INumber ptuRate;
          boolean isZero;
          // A slot holding 100 is reported as a 0% rate with isZero set, so it is not mistaken for
          // a 100% rate.
          if( status.ptu[ ptuTemp ].compareTo( TNumbersFactory.createNumber( 100 ) ) == 0 ) {  // 100 = ptu0
            ptuRate = TNumbersFactory.createNumber( 0 );
            isZero = true;
          }
          else {
            ptuRate = TNumbersFactory.createNumber( status.ptu[ ptuTemp ] );
            isZero = false;
          }
          // wzor na netto z brutto
          INumber divider = ptuRate.divideStd( TNumbersFactory.HUNDRED, 4 ).add( TNumbersFactory.createNumber( 1 ) );
          // Net is derived from gross as gross / (1 + rate/100) rounded to 2 places. For example,
          // a rate of 23 gives divider 1.2300, and a gross of 123.00 gives a net of 100.00.
          fiscalPrinterStatusResult.setTotalizer( counterPTU, ptuRate, isZero, (char)('A'+ptuTemp), status.brutto[ ptuTemp ].divideStd( divider, 2 ), status.brutto[ ptuTemp ] );
          counterPTU++;
        }
      }
      fiscalPrinterStatusResult.isTotalizers = true;
    }

    // Same derivation as the fiscal totalizers, but it reads bruttoFV, which comes from the second
    // status reply that readStatus requests.
    if( ( myStatusMask & STATUS_RQ_TOTALIZERS_FV ) > 0 ) {      //totalizery vat 
      int counterPTU = 0;
      for( int ptuTemp = 0; ptuTemp < status.ptu.length; ptuTemp++ ) {
        if( status.ptu[ ptuTemp ].compareTo( TNumbersFactory.createNumber( 101 ) ) != 0 ) {  //101 = wyl ptu
          INumber ptuRate;
          boolean isZero;
          if( status.ptu[ ptuTemp ].compareTo( TNumbersFactory.createNumber( 100 ) ) == 0 ) {  // 100 = ptu0
            ptuRate = TNumbersFactory.createNumber( 0 );
            isZero = true;
          }
          else {
            ptuRate = TNumbersFactory.createNumber( status.ptu[ ptuTemp ] );
            isZero = false;
          }
          // wzor na netto z brutto
          INumber divider = ptuRate.divideStd( TNumbersFactory.HUNDRED, 4 ).add( TNumbersFactory.createNumber( 1 ) );
          // Net is again gross divided by (1 + rate/100). Only the source array and the setter
          // differ from the fiscal branch.
          fiscalPrinterStatusResult.setTotalizerFV( counterPTU, ptuRate, isZero, (char)('A'+ptuTemp), status.bruttoFV[ ptuTemp ].divideStd( divider, 2 ), status.bruttoFV[ ptuTemp ] );
          counterPTU++;
        }
      }
      fiscalPrinterStatusResult.isTotalizersFV = true;
    }

    // Service info holds the RAM reset count and serial number from the status reply. The firmware
    // version is left empty, and work mode is FISCAL only when fiscalMode equals 1; any other
    // value reports TRAINING.
    if( ( myStatusMask & STATUS_RQ_SERVICEINFO ) > 0 ) {    //informacje o wersji
      fiscalPrinterStatusResult.ramClearCount = status.ramResetCounter;
      fiscalPrinterStatusResult.uniqueNumber = status.serialNo;
      fiscalPrinterStatusResult.firmwareVersion = "";
      // Any fiscalMode other than 1 is reported as training mode.
      fiscalPrinterStatusResult.workMode = status.fiscalMode == 1 ? FPWorkMode.FISCAL : FPWorkMode.TRAINING;

      fiscalPrinterStatusResult.isRAMClearCount = true;
      fiscalPrinterStatusResult.isUniqueNumber = true;
      fiscalPrinterStatusResult.isVersionInfo = true;
      fiscalPrinterStatusResult.isWorkMode = true;
    }
  
    return fiscalPrinterStatusResult;
  }
  
  @Override
  protected void readStatus() throws EFiscalPrinterException {
    try {
      // Sends the status query; the reply is read by receivePacket on the next step.
      sendOnly( "" );  //  wyslij nb status

      // prepare to counting word
      int countedPTU = -1;
      String status = receivePacket();
      // Only these field counts are accepted. Each maps to a number of printed rate fields: (count
      // - 13) / 2 for 13 to 25, and 7 for 26. For example, 19 fields give 3 rates and 25 fields
      // give 6.
      int[] partNum = { 13, 15, 17, 19, 21, 23, 25, 26 };
      // The old values are cleared before parsing, so a failed parse does not mix new fields with
      // those of an earlier read.
      this.status.clear();
      // Fields are split on both ';' and '/' throughout this method, and every index below counts
      // across both separators.
      int countedPartNum = TTools.countWords( status, ";/" );
      for( int counter : partNum )
        if( countedPartNum == counter ) {
          // The special case exists because 26 fields carry seven rates, while the formula would
          // give 6.
          countedPTU = countedPartNum == 26 ? 7 : ( countedPartNum - 13 ) / 2;  //PTU = counted
          break;
        }

      // A field count outside the accepted list leaves countedPTU at -1 and aborts before any
      // field is parsed.
      if( countedPTU == -1 )  // -1 -> error, bad number of status
        throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterInnovaDF1.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24_lub_25." ) );
      // prepare to counting word  -koniec

      String temp = TTools.selectWord( status, 0, ";/" ).replace( "", "" );
      // Field 0 holds the last error number. Fields 1 to 4 hold the mode, transaction and
      // RAM-reset values, field 5 is skipped, and fields 6 to 8 hold the year, month and day of
      // the last recording.
      this.status.lastErrorNo = Integer.valueOf( temp );
      this.status.fiscalMode = Integer.valueOf( TTools.selectWord( status, 1, ";/" ) );
      this.status.workMode = Integer.valueOf( TTools.selectWord( status, 2, ";/" ) );
      this.status.transactionFlag = Integer.valueOf( TTools.selectWord( status, 3, ";/" ) );
      this.status.ramResetCounter = Integer.valueOf( TTools.selectWord( status, 4, ";/" ) );
      this.status.lastRecordingPy = Integer.valueOf( TTools.selectWord( status, 6, ";/" ) );
      this.status.lastRecordingPm = Integer.valueOf( TTools.selectWord( status, 7, ";/" ) );
      this.status.lastRecordingPd = Integer.valueOf( TTools.selectWord( status, 8, ";/" ) );

      // Rate fields start at index 9, one per counted rate, and fill ptu from slot 0.
      for( int counter = 9; counter < countedPTU + 9; counter++ )  //PTU
        this.status.ptu[ counter - 9 ] = TNumbersFactory.createNumber( TTools.selectWord( status, counter, ";/" ) );
      // Slot 6 is set to 100 after the loop, which getPrinterStatus reads as the 0% rate whatever
      // the reply held there.
      this.status.ptu[ 6 ] = TNumbersFactory.createNumber( 100 );    // 100 = ptu 0 

      // The receipt counter immediately follows the last rate field.
      temp = TTools.selectWord( status, countedPTU + 9, ";/" );  //parNum po PTU
      this.status.parNum = Integer.valueOf( temp );

      //BRUTTOS
      for( int counter = countedPTU + 10, a = 0; counter < countedPartNum - 2; counter++ , a++ )  {
        if( counter < countedPTU + countedPTU + 10 )
          this.status.brutto[ a ] = TNumbersFactory.createNumber( TTools.selectWord( status, counter, ";/" ) );
        else
          this.status.brutto[ 6 ] = TNumbersFactory.createNumber( TTools.selectWord( status, counter, ";/" ) );   //7 brutto
      }
      // The last two fields are always the cash total and then the serial number, whatever the
      // rate count.
      temp = TTools.selectWord( status, countedPartNum - 2, ";/" );  //totalCash po brutto
      this.status.totalCash = TNumbersFactory.createNumber( temp );
      temp = TTools.selectWord( status, countedPartNum - 1, ";/" );  // serial po totalCash
      this.status.serialNo = temp;

      // A second exchange follows. Two commands are sent and one packet is read, which holds the
      // invoice counter and invoice gross totals.
      sendOnly( "" );  // wyslij nb status z VATU
      sendOnly( "" );  // wyslij wybiorczy status
      status = receivePacket();

      temp = TTools.selectWord( status, 0, ";/" );  // numer fv przed bruttoFV
      // The invoice counter is taken from the tail of field 0, starting two characters past a
      // located prefix.
      this.status.fvNum = Integer.valueOf( temp.substring( temp.indexOf( "" ) + 2, temp.length() ) );

      // Fields 1 to 7 of the second reply fill all seven invoice gross slots, one for one.
      for( int counter = 1; counter <= 7; counter++ )  
        this.status.bruttoFV[ counter - 1 ] = TNumbersFactory.createNumber( TTools.selectWord( status, counter, ";/" ) );  //7 brutto 

      // The last command is sent without reading a reply; the method returns right after.
      sendOnly( "" );
    }
    catch( NumberFormatException e ) {
      // Number parse failures from either reply are rethrown as the driver's own exception type,
      // so callers handle one kind of error.
      throw new EFiscalPrinterException( e.getMessage(), e );
    }
  }
 
  //******************************************************************************************************
  //  Helper methods
  //******************************************************************************************************
  private String formatVatCustomerName( String ownerName, String ownerAdddress1, String ownerAddress2, int limitLine ) {

    // The "!" defaults remain only if the address wrap fails before line1 is set. In that case
    // line2 keeps the unwrapped joined address.
    String line1 = "!", line2 = "!";
    try {
      String[] line2Temp;
      // Address parts are joined with a comma before wrapping, so the printer gets a single
      // address text.
      line2 = ownerAdddress1 + ", " + ownerAddress2;

      // Wraps at limitLine characters. Only the first two wrapped lines are used, and any further
      // ones are dropped.
      line2Temp = TTools.wrapWordsToStrings( line2, limitLine );    // formatuje adres klienta, najwyzej 2 linie
      switch( line2Temp.length ) {
        case 0:
          line2 = "";
          break;
        case 1:
          line2 = line2Temp[ 0 ];
          break;
        default:
          // Carriage return (char 13) is the line separator used in every field built here.
          line2 = line2Temp[ 0 ] + ( char ) 13 + line2Temp[ 1 ];
          break;
      }  //switch

      //nazwa odbiorcy
      try {
        String[] ownerNameOut = TTools.wrapWordsToStrings( ownerName, limitLine );  // formatuje nazwe kontrahenta
        // When the address takes two lines, the name is cut to its first wrapped line so that the
        // block stays within the lines used here.
        if( line2Temp.length > 1 )
          line1 = ownerNameOut[ 0 ];  // adres zajmuje 2 linie, wiec na nazwe zostaje jedna
        else
          switch( ownerNameOut.length ) {
            case 0:
              line1 = "";
              break;
            case 1:
              // A single name line is followed by its own carriage return, and another one is
              // added when the parts are joined below.
              line1 = ownerNameOut[ 0 ] + ( char ) 13;
              break;
            default:
              line1 = ownerNameOut[ 0 ] + ( char ) 13 + ownerNameOut[ 1 ];
              break;
          }// end switch
      }
      catch( Throwable error ) {
        // On failure the raw name is kept, and the error is passed to the outer handler, which
        // only logs it.
        line1 = ownerName;  // w razie bledu nazwa bez formatowania
        throw error;
      }
    }
    catch( Throwable error ) {
      // Formatting errors are logged at SEVERE with the raw inputs and are not rethrown, so the
      // invoice still opens with whatever text was built.
      this.locEventJournal.logEvent( Level.SEVERE, Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.Blad_podczas_formatowania_danych_odbiorcy_" ) + ownerName + ", " + ownerAdddress1 + ", " + ownerAddress2 + "\"", error );
    }

    // Name and address are joined with a carriage return, and convertPl then converts Polish
    // letters in the whole block.
    String vatInvoice = line1 + ( char ) 13 + line2;
    vatInvoice = convertPl( vatInvoice );  //konwertuje polskie litery


    return vatInvoice;
  }

  @Override
  public void endFiscalReceipt( IFPTransactionId transactionId, INumber totalFromPOS, IFPDiscount discountSerialNo, IFPPayment[] payments, IFPTransactionExtInfo[] extInfo ) throws EFiscalPrinterException {
    int typPlat, sumaPiniezy;
    String typPlatnosci = "";
    String wartoscPlatnosci = "";
    String opisPlatnosci = "";
    INumber cash = TNumbersFactory.createNumber( 0 );
    INumber check = TNumbersFactory.createNumber( 0 );
    INumber bono = TNumbersFactory.createNumber( 0 );
    // A receipt found already printed by beginFiscalReceipt is closed without sending anything.
    if( transactionId != null && ( (TTransactionId)transactionId ).simulateMode )   //symulacja
      return;

    // Checks the given id against the open receipt before any end command is built.
    throwBadReceiptId( transactionId );

    // Both the POS total and the driver total are logged so that mismatches can be compared after
    // the fact.
    debugIt( "", Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.###_TOTAL_przyslany_z_paragonu_" ) + totalFromPOS, 0 );  
    debugIt( "", Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.###_TOTAL_obliczony_przez_sterownik_" ) + this.total, 0 );
    if( !packagesReturned.isEmpty() )
      debugIt( "", Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.###_OPAK_ZWR._obliczone_przez_sterownik_" ) + packagesReturned.sum(), 0 );
    if( !packagesSold.isEmpty() )
      debugIt( "", Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.###_OPAK_SPRZ._obliczone_przez_sterownik_" ) + packagesSold.sum(), 0 );

    // The discount type and sign give the end-line code: NONE gives 0, RATE gives 1 for positive
    // and 2 otherwise, and VALUE gives 3 for positive and 4 otherwise. A NONE type with a nonzero
    // value is refused.
    switch( discountSerialNo.getType() ) {
      case NONE: {
        // A nonzero value under NONE means the discount kind is undefined, so the receipt is not
        // closed.
        if( !discountSerialNo.getValue().isZero() )
          throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.Niezdefiniowany_rodzaj_rabatu" ), getErrorDescription( EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0 ) );

        typPlat = 0;
        break;
      }
      case RATE: typPlat = discountSerialNo.getValue().signum() > 0 ? 1 : 2;
        break;
      case VALUE: typPlat = discountSerialNo.getValue().signum() > 0 ? 3 : 4;
        break;

      default: typPlat = 0;
    }

    // Only the first default-currency payment is processed because of the break at the end of the
    // loop body; any later ones are ignored.
    for( IFPPayment temp : payments ) {
      if( temp.isDefaultCurrency() == false )
        continue;

      // Cash is kept separately from the coded payment list and goes into both the end line and
      // sendPayments.
      if( !temp.getCash().isZero() )
        cash = temp.getCash();

      // A card payment resets the type and value lists, then adds code 1 and one value ending in
      // "/" per card description. Description text is not reset.
      if( !temp.getCard().isZero() ) { // typ platnosci karta(1)
        IFPExtPaymentDescription[] ccDescription = temp.getCardDescription();

        wartoscPlatnosci = "";
        typPlatnosci = "";
        for( IFPExtPaymentDescription desc : ccDescription ) {
          typPlatnosci += "1" + ";";

          String descCH = desc.getName().toLowerCase();
          // A leading localized card prefix is stripped from the lowercased name before it is cut
          // to 16 characters.
          if( descCH.startsWith( Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.karta_" ) ) )
            descCH = descCH.replaceFirst( Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.karta_" ), "" );
          opisPlatnosci += String.format( "", TTools.strMax( convertPl( descCH ), 16 ) );   
          wartoscPlatnosci += desc.getValue().toStringFormatted( "0.00" ) + "/";
        } // karta
      }
      else
        wartoscPlatnosci = "";

      // A cheque payment uses code 2, with the cheque number cut to 16 characters and ended by a
      // carriage return.
      if( !temp.getCheck().isZero() ) { // typ platnosci czek(2)
        typPlatnosci += "2" + ";";
        opisPlatnosci += TTools.strMax( convertPl( temp.getCheckNumber() ), 16 ) + ( char ) 13;  
        wartoscPlatnosci += temp.getCheck().toStringFormatted( "0.00" ) + "/";
      } // czek

      // Each coupon description adds one code 3 entry. A leading localized coupon prefix is
      // stripped first, as for cards.
      if( !temp.getCoupon().isZero() ) { // typ platnosci bon(3)
        IFPExtPaymentDescription[] temp2 = temp.getCouponDescription();
  
        for( IFPExtPaymentDescription descNow : temp2 ) {
          typPlatnosci += "3" + ";";
          
          String desc = descNow.getName().toLowerCase();                
          if( desc.startsWith( Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.bon_" ) ) )
            desc = desc.replaceFirst( Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.bon_" ), "" ); 
          opisPlatnosci += String.format( "", TTools.strMax( convertPl( desc ), 16 ) );  
          wartoscPlatnosci += descNow.getValue().toStringFormatted( "0.00" ) + "/";
        }
      } // bony

      // A money transfer uses code 4, with a fixed localized description.
      if( !temp.getMoneyTransfer().isZero() ) { // typ platnosci przelew (4)
        typPlatnosci += "4" + ";";
        opisPlatnosci += Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.przelew" );
        wartoscPlatnosci += temp.getMoneyTransfer().toStringFormatted( "0.00" ) + "/";
      } //przelew

      // A residual amount also uses code 4, with an empty description that is just a carriage
      // return.
      if( !temp.getResidual().isZero() ) { // typ platnosci 100% reszta(4)
        typPlatnosci += "4" + ";";
        opisPlatnosci += ( char ) 13;
        wartoscPlatnosci += temp.getResidual().toStringFormatted( "0.00" ) + "/";
      } // 100% reszta 

      // Credit uses code 5, with the card code cut to 16 characters as its description.
      if( !temp.getCredit().isZero() ) { // typ platnosci credit (5)
        typPlatnosci += "5" + ";";
        opisPlatnosci += TTools.strMax( convertPl( temp.getCreditCardCode() ), 16 ) + ( char ) 13;
        wartoscPlatnosci += temp.getCredit().toStringFormatted( "0.00" ) + "/";
      } //credit

      // Stops after the first default-currency payment.
      break;
    } //for( IFPPayment temp : payments ) { 

    //waluty
    for( IFPPayment temp : payments )
      if( !temp.isDefaultCurrency() ) {
        // Each nonzero foreign-currency payment is added as code 4. Its description holds the
        // foreign amount, currency code and rate, cut to 16 characters, while its value is the
        // local-currency total.
        if( temp.getTotalInCurrency().isZero() == false ) {
          typPlatnosci += "4" + ";";
          opisPlatnosci += TTools.strMax( String.format( "", temp.getTotalInCurrency().toStringFormatted( "#.##" ), temp.getCurrencyCode(), temp.getCurrencyRate().toStringFormatted( "#.####" ) ), 16 ) + ( char ) 13;
          wartoscPlatnosci += temp.getTotal().toStringFormatted( "0.00" ) + "/";
        }
      }

    // The total with deposits adds sold packages and subtracts returned ones. For example, 10.00 +
    // 0.50 - 2.00 gives 8.50. If the total is 1.00 and the returns are 2.00, the result is -1.00,
    // so sumaPiniezy becomes 1 and the end line carries 1.00 through abs().
    INumber totalLocal = TNumbersFactory.createNumber( this.total );    // z lokalnej sumy
    INumber totalLocalWithPackagesSold = totalLocal.add( packagesSold.sum() ).subtract( packagesReturned.sum() );  // + kaucje pobrane - kaucje zwrocone = TOTAL
    if( totalLocalWithPackagesSold.signum() == -1 )  // gdy suma po kaucjach jest ujemna
      sumaPiniezy = 1;
    else
      sumaPiniezy = 0;

    //NIP nabywcy
    String nipNabywcy = null;
    // When configured, the buyer's NIP (cut to 17 characters) replaces the cashier name in that
    // field. If extInfo has no NIP, the cashier name is used as usual.
    if( this.cfgPrintNipNumberOnCashierField == true ) { 
      nipNabywcy = getCustomerNIP( extInfo, 17, true );
      if( nipNabywcy == null )
        nipNabywcy = TTools.strMax( convertPl( formatCashierName( operator ) ), 17 );
    } // if 
    else
      nipNabywcy = TTools.strMax( convertPl( formatCashierName( operator ) ), 17 );
    
    //  endline
    String line = String.format( "", sumaPiniezy, typPlat, packagesSold.count() > 0 ? 1 : 0, packagesReturned.count() > 0 ? 1 : 0, !this.cfgPrintBarcodeSystemNo ? 1 : 0, 0, TTools.strMax( this.ecrNumber, 8 ), nipNabywcy, this.cfgPrintBarcodeSystemNo ? "" : ( (TTransactionId)openedReceiptId ).systemNo, packagesSold.count() > 0 ? "\r\r" : "", packagesReturned.count() > 0 ? "\r\r" : "", "", totalLocal.toStringFormatted( "0.00" ), totalLocalWithPackagesSold.abs().toStringFormatted( "0.00" ), discountSerialNo.getValue().abs().toStringFormatted( "0.00" ), cash.toStringFormatted( "0.00" ), "0.00", packagesSold.count() > 0 ? packagesSold.sum().toStringFormatted( "0.00" ) + "/" : "", packagesReturned.count() > 0 ? packagesReturned.sum().toStringFormatted( "0.00" ) + "/" : "" );
    //  endline
    
    //sprzedaz kaucji
    sendPackages();

    // print payments
    sendPayments( typPlatnosci, opisPlatnosci, wartoscPlatnosci, cash );

    // line "end transaction"
    sendEndTransaction( line );

    // line "additional print"
    sendAdditionalLines( extInfo );

    // Reached once the end line has been sent. sendPackages and sendAdditionalLines log their own
    // failures rather than throw, so a bad deposit or extra line does not stop this point being
    // reached.
    resetReceipt();

    debugIt( "", Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.###_Zakonczono_poprawnie" ), 0 ); 
    // Cleared last, so a failure before this point leaves the id for beginFiscalReceipt's recovery
    // check.
    openedReceiptId = null;
  }
  
  /**
   * Sends one line per sold package and then one per returned package, each valued at price ×
   * amount rounded to 2 places. For example, 0.50 × 3 gives 1.50.
   */
  protected void sendPackages() {
    String packageLine;
    for( int i = 0; i < packagesSold.count(); i++ ) {
      packageLine = String.format( "", packagesSold.get( i ).getPrice().multiply( packagesSold.get( i ).getAmount() ).round( 2 ).toStringFormatted( "0.00" ) );
      try {
        // A failed line is logged at WARNING and the loop moves on, so one bad package does not
        // stop the others.
        sendOnly( calculateChecksum( packageLine ) );
      }
      catch( EFiscalPrinterException e ) {
        locEventJournal.logEvent( Level.WARNING, Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_lini_kaucji_pobranych_pod_paragonem" ), e );           
      }
    }
    for( int i = 0; i < packagesReturned.count(); i++ ) {
      // Returned packages are printed in the same way as sold ones, after them, and their failures
      // are logged with a separate message.
      packageLine = String.format( "", packagesReturned.get( i ).getPrice().multiply( packagesReturned.get( i ).getAmount() ).round( 2 ).toStringFormatted( "0.00" ) );
      try {
        sendOnly( calculateChecksum( packageLine ) );
      }
      catch( EFiscalPrinterException e ) {
        locEventJournal.logEvent( Level.WARNING, Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_lini_kaucji_zwroconych_pod_paragonem" ), e );           
      }
    }        
  }
  
  @Override
  protected void sendAdditionalLines( IFPTransactionExtInfo[] extInfo ) {

    
    // line  "payments"
    try {
      // The first command is sent before the extra info lines; failures are logged and printing
      // continues.
      sendOnly( this.calculateChecksum( "" ) );
    }
    catch( EFiscalPrinterException e ) {
      locEventJournal.logEvent( Level.WARNING, Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_linii_platnosci" ), e );
    }

    // Drukowanie dodatkowych linii
    String line = "";
    // Each extra info type maps to a field code. Customer card, transaction number, point
    // additions and point totals always print. NIP prints with code 30 only when it is not already
    // printed in the cashier field. Every other type is skipped.
    for( IFPTransactionExtInfo i : extInfo ) {
      int endPosition = -1;
      String temp = i.getInfo();
      switch( i.getType() ) {
        case CUSTOMER_CARD:
          endPosition = 6; //KART
          break;
        case TRANSACTION_NUMBER:
          endPosition = 0; //nrTran
          break;
        case LS_POINTS:
          endPosition = 1;  //pointAdd
          break;
        case LS_POINTS_TOTAL:
          endPosition = 2;  //pointAll
          break;
        case NIP_NUMBER:
          if( !this.cfgPrintNipNumberOnCashierField ) {   
            temp = String.format( "", i.getInfo() );
            endPosition = 30;
          }
          break;
        default:
          continue;
      }

      // Send rest additional line
      if( endPosition >= 0 ) 
        try {
          // The info text is cut to 25 characters and sent with its field code; failures are
          // logged only.
          sendOnly( this.calculateChecksum( String.format( "", endPosition, TTools.strMax( temp, 25 ) ) ) );
        }
        catch( EFiscalPrinterException e ) {
          this.locEventJournal.logEvent( Level.WARNING, Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem" ), e );
        }
    } //extInfo

    //print discount
    if( !cfgPrintLineDiscount && totalDiscount.isZero() == false )     
      try {  
        // The discount summary prints only when line discounts are off and the receipt collected a
        // nonzero totalDiscount through printAddItemDiscount. The label is cut to 40 characters.
        sendOnly( calculateChecksum( String.format( "", 24, TTools.strMax( convertPl( Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.UDZIELONO_RABATU" ) ), 40 ) ) ) );       
        // The accumulated discount amount is sent as a 2-decimal value.
        sendOnly( calculateChecksum( String.format( "", 17, totalDiscount.toStringFormatted( "0.00" ), 25 ) ) );
      }
      catch( EFiscalPrinterException e ) {
        this.locEventJournal.logEvent( Level.WARNING, Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem" ), e );
      }
    // print discount

    //additional lines
    line = "";
    int linecounter = 0;
    // Up to three configured extra lines are used. Empty ones are skipped, and each kept line is
    // cut to 40 characters and ended with a carriage return.
    if( this.cfgDodLinia[ 0 ].length() != 0 ) {
      line = TTools.strMax( convertPl( this.cfgDodLinia[ 0 ] ), 40 ) + ( char ) 13;
      linecounter++;
    }
    if( this.cfgDodLinia[ 1 ].length() != 0 ) {
      line += TTools.strMax( convertPl( this.cfgDodLinia[ 1 ] ), 40 ) + ( char ) 13;
      linecounter++;
    }
    if( this.cfgDodLinia[ 2 ].length() != 0 ) {
      line += TTools.strMax( convertPl( this.cfgDodLinia[ 2 ] ), 40 ) + ( char ) 13;
      linecounter++;
    }

    // The kept lines go out as one command together with their count; nothing is sent when all
    // three are empty.
    if( linecounter > 0 ) {
      line = String.format( "", linecounter, line );
      try {
        sendOnly( calculateChecksum( line ) );
      }
      catch( EFiscalPrinterException e ) {
        this.locEventJournal.logEvent( Level.WARNING, Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem" ), e );
      }
    } 
    //additional lines

    //print barcode    
    //polecenie nb
    line = String.format( "" );
    // The last command uses sendAndCheckOnlyOnce, and its failure is only logged, so the receipt
    // end is not reported as failed.
    try {
      sendAndCheckOnlyOnce( calculateChecksum( line ) );
    }
    catch( EFiscalPrinterException e ) {
      this.locEventJournal.logEvent( Level.WARNING, Messages.getInstance().getString( "TFiscalPrinterElzabMeraTE.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem" ), e );
    }

  }
  
  @Override
  public void printAddItemDiscount( IFPTransactionId transactionId, IFPItemDiscount[] discountTable, boolean isAddItemToUse, boolean isDiscountInValue ) throws EFiscalPrinterException {
    // Totalizers are read once. This local copy is reduced as each discount is applied, so later
    // discounts in the same rate are checked against the remaining amount.
    TFiscalPrinterThermal102.TStatusThermal initialStatus = readStatusReceiptTotalizers();  

    HashMap<Integer, TFPItemDiscount> discounts = new HashMap<Integer, TFPItemDiscount>();  //rabaty

    // Zero-value discounts are skipped entirely and leave neither the totals nor the printer
    // affected.
    for( IFPItemDiscount currentDiscount : discountTable ) {     //dzielenie rabatów na stawki vat
      if( currentDiscount.getValue().isZero() )
        continue;

      // The printer's rate index for the discount's VAT rate becomes both the command field and
      // the grouping key in summed mode.
      int vatIndex = initialStatus.getVatIndex( currentDiscount.getVatRate() );

      // SEPARATE mode sends each discount at once, with its own description. Any other mode value
      // groups discounts by rate and sends them after the loop.
      if( this.cfgPrintLineDiscountMode.equals( "SEPARATE" ) ) {  //osobne rabaty
        INumber myTotalizer = initialStatus.getTotalizer( currentDiscount.getVatRate() );            
        // The totalizer must stay strictly positive after the discount. For example, a totalizer
        // of 10.00 with a discount of 10.00 leaves 0.00 and is refused before anything is sent.
        if( !myTotalizer.subtract( currentDiscount.getValue() ).isPositive() )
          throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Wartosc_totalizera_drukarki_w_stawce_VAT_po_odjeciu_rabatu_musi_byc_dodatnia" ) );

        initialStatus.setTotalizer( currentDiscount.getVatRate(), myTotalizer.subtract( currentDiscount.getValue() ) );                
        // A negative value, which is a surcharge, uses code 4; any other value uses code 3. The
        // amount itself is always sent as an absolute value.
        int rabat = currentDiscount.getValue().isNegative() ? 4 : 3;    //rabat
        sendAndCheckWithoutSleep( calculateChecksum( 
          String.format( "", 
            vatIndex, 
            rabat, 
            myTotalizer.toStringFormatted( "0.00" ), 
            currentDiscount.getValue().abs().toStringFormatted( "0.00" ), 
            convertPl( TTools.strMax( TTools.strJoinWords( currentDiscount.getDescription(), currentDiscount.getName() ), 20 ) ) 
          ) 
        ) );                                                                                  
      }        
      else {  //sumowanie rabatów   
        // Summed mode merges discounts per rate index by replacing the stored entry with one
        // holding the added value. For example, 2.00 and 3.00 in one rate become a single 5.00
        // entry.
        TFPItemDiscount d = discounts.get( vatIndex );

        if( d != null ) {  //dodaj
          INumber newValue = d.getValue().add( currentDiscount.getValue() );
          d = new TFPItemDiscount( "", "", newValue, currentDiscount.getVatRate() );  //skasuj i podmien
          discounts.put( vatIndex, d );
        }
        else  //brak rabatu w tej stawce, wiec dodaj
          discounts.put( vatIndex, new TFPItemDiscount( "", "", currentDiscount.getValue(), currentDiscount.getVatRate() ) );
      }

      // Both modes lower the running total and grow totalDiscount for every nonzero discount.
      // sendAdditionalLines later prints totalDiscount.
      total = total.subtract( currentDiscount.getValue() );      
      totalDiscount = totalDiscount.add( currentDiscount.getValue() );
    }

    // Summed discounts are sent one per rate index, in HashMap iteration order.
    if( !this.cfgPrintLineDiscountMode.equals( "SEPARATE" ) ) {  //zsumowane rabaty w stawkach

      for( Integer vatIndex : discounts.keySet() ) {

        INumber myTotalizer = initialStatus.getTotalizer( discounts.get( vatIndex ).getVatRate() );
        if( !myTotalizer.subtract( discounts.get( vatIndex ).getValue() ).isPositive() )
          throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Wartosc_totalizera_drukarki_w_stawce_VAT_po_odjeciu_rabatu_musi_byc_dodatnia" ) );
        initialStatus.setTotalizer( discounts.get( vatIndex ).getVatRate(), myTotalizer.subtract( discounts.get( vatIndex ).getValue() ) );

        int rabat = discounts.get( vatIndex ).getValue().isNegative() ? 4 : 3;    //rabat
        // A generic description is used when only one rate had discounts. With several rates, the
        // description names the rate percent so the lines can be told apart.
        String opis = convertPl( "towarów" );
        if( discounts.size() > 1 )
          opis = convertPl( "towarów w stawce " ) + discounts.get( vatIndex ).getVatRate().getValue().toStringFormatted( "0" ) + "%";
          
        // The totalizer sent is the value before this discount, matching the SEPARATE branch.
        sendAndCheckWithoutSleep( calculateChecksum( String.format( "", vatIndex, rabat, myTotalizer.toStringFormatted( "0.00" ), discounts.get( vatIndex ).getValue().abs().toStringFormatted( "0.00" ), convertPl( opis ) ) ) );  
      }
    }

  }
  
  @Override
  public void vatInvoice(IInvoiceData data, IFPPayment[] payments, boolean printCopy) throws EFiscalPrinterException {  //IInvoiceData to Object Invoice 
    String line = new String();
    try {
        
      // A copy waits 3 seconds before printing starts.
      if (printCopy) 
        TTools.sleep(3000); //jesli mamy wydrukowac kopie faktury to daj 3s
        
      // The whole invoice is printed between printExStart(42, 1) and printExStop(42) as line type
      // 19. Most text is fitted to 38 characters by the two prepareLine19 helpers.
      printExStart( 42, 1 );   //wydruk niefiskalny linii typu 19
      printExLine( 42, 19, TTools.strCenter( convertPl("FAKTURA VAT"), 38, ' ') );

      // A duplicate carries today's date, not the invoice date.
      if( data.isDuplicate() == true ) 
        printExLine( 42, 19, TTools.strCenter( convertPl("DUPLIKAT Z DNIA " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy")), 38, ' ') );
          
      printExLine( 42, 19, "" );
      // Labels are padded by prepareLine19Left before the value is appended, so a long value makes
      // the line longer than 38 characters.
      printExLine( 42, 19, prepareLine19Left( "Numer dokumentu: " ) + data.getDocumentNumber() );

      if( data.getDocumentDate() != null )
        printExLine( 42, 19, prepareLine19Left( "Data wystawienia: " ) + data.getDocumentDate().toStringFormatted( "dd-MM-yyyy" ) );

      if( data.getDocumentDateOfSale() != null ) {
        printExLine( 42, 19, prepareLine19Left( "Data dokonania dostawy" ));
        printExLine( 42, 19, prepareLine19Left( "" ) + data.getDocumentDateOfSale().toStringFormatted( "dd-MM-yyyy" ) );
      }

      printExLine( 42, 19, prepareLine19Left( "Numer kasy: " ) + data.getPosName() );
      
      // W polu systemowym sa przecinki, dodajemy po nich spację
      if( data.getBaseReceiptDocumentNumber() != null && !data.getBaseReceiptDocumentNumber().isEmpty() ) {
        // A space is added after each comma so that the wrap at 21 characters can break there.
        // Continuation lines are indented with a blank label of the same width.
        String systemNo[ ] = TTools.wrapWordsToStrings( data.getBaseReceiptDocumentNumber().replace( "," , ", " ), 21 );
        for( int i = 0; i < systemNo.length; i++ ) {
          if( i == 0 )
            printExLine( 42, 19, prepareLine19Left( "Numer systemowy: " ) + systemNo[ i ] );
          else
            printExLine( 42, 19, prepareLine19Left( "                 " ) + systemNo[ i ] );
        }
      }
      
      printExLine( 42, 19, "" );
      
      // The copy marker line is centred in 38 characters; an original gets a centred empty marker
      // instead.
      if( printCopy ) 
        printExLine( 42, 19, TTools.strCenter( convertPl( "KOPIA" ), 38, ' ') );
      else
        printExLine( 42, 19, TTools.strCenter( convertPl( "" ), 38, ' ') );
      
      printExLine( 42, 19, "" );
      printExLine( 42, 19, prepareLine19Left( "--------------------------------------" ) );
      printExLine( 42, 19, prepareLine19Center( "Sprzedawca:" ) );

      // Dane sprzedawcy (utworzone na podstawie ustawien sklepu)
      String[ ] shopName = TTools.wrapWordsToStrings( data.getShopInfo().getName(), 38 );
      // The shop name is wrapped at 38 and each piece is centred on its own line.
      for( int i = 0; i < shopName.length; i++ )
        printExLine( 42, 19, prepareLine19Center( shopName[ i ] ) );
      
      printExLine( 42, 19, prepareLine19Center( data.getShopInfo().getUlicaDomLokal() ) );
      printExLine( 42, 19, prepareLine19Center( data.getShopInfo().getMiastoPoczta() ) );
      printExLine( 42, 19, prepareLine19Center( ""+data.getShopInfo().getNip() ) );
      
      // The bank account block prints only when the account is non-null and non-empty.
      if( data.getShopInfo().getBankAccount() != null && data.getShopInfo().getBankAccount().length() > 0 ) {
        printExLine( 42, 19, prepareLine19Center( "Numer konta bankowego:" ) );
        printExLine( 42, 19, prepareLine19Center( data.getShopInfo().getBankAccount() ) );
      }
  
      // Dane platnika faktury vat
      if( data.getTaxPayerInfo() != null ) {
        
        // The payer block prints only when payer info exists. Its address lines are cut to 38
        // characters before centring.
        printExLine( 42, 19, prepareLine19Left( "--------------------------------------" ) );
        printExLine( 42, 19, prepareLine19Center( "Płatnik:" ) );

        String[ ] taxPayerName = TTools.wrapWordsToStrings( data.getTaxPayerInfo().getName(), 38 );
        for( int i = 0; i < taxPayerName.length; i++ )
          printExLine( 42, 19, prepareLine19Center( taxPayerName[ i ] ) );
        
        printExLine( 42, 19, prepareLine19Center( TTools.strMax( data.getTaxPayerInfo().getStreetBuildingApartment(), 38 ) ) );
        printExLine( 42, 19, prepareLine19Center( TTools.strMax( data.getTaxPayerInfo().getMiastoPoczta(), 38 ) ) );
        printExLine( 42, 19, prepareLine19Center( ""+data.getTaxPayerInfo().getNip() ) );    
      }
      
      // Dane odbiorcy
      printExLine( 42, 19, prepareLine19Left( "--------------------------------------" ) );
      // The heading of the customer block depends on whether a payer block was printed above.
      if( data.getTaxPayerInfo() != null )
        printExLine( 42, 19, prepareLine19Center( "" ) );
      else
        printExLine( 42, 19, prepareLine19Center( "Odbiorca:" ) );             

      // The customer name is wrapped at 38 like the shop name. The address lines after it are
      // centred without a cut.
      String[ ] customerName = TTools.wrapWordsToStrings( data.getCustomerInfo().getName(), 38 );
      for( int i = 0; i < customerName.length; i++ ) {
        printExLine( 42, 19, prepareLine19Center( customerName[ i ] ) );
      }
      
      printExLine( 42, 19, prepareLine19Center( data.getCustomerInfo().getStreetBuildingApartment() ) );
      printExLine( 42, 19, prepareLine19Center( data.getCustomerInfo().getMiastoPoczta() ) );

      // Drukowanie dodatkowych danych
      
      // - Imie nazwisko kierowcy
      if( data.getCustomerInfo().getDriveName() != null )
        if( !data.getCustomerInfo().getDriveName().isEmpty( ))
            printExLine( 42, 19, prepareLine19Center( "Kierowca: " + data.getCustomerInfo().getDriveName() ) );
      
      // - Numer rejestracyjny samochodu
      if( data.getCustomerInfo().getRegistrationNumber() != null )
        if( !data.getCustomerInfo().getRegistrationNumber().isEmpty( ))
          printExLine( 42, 19, prepareLine19Center( "Numer rejestracyjny: " + data.getCustomerInfo().getRegistrationNumber() ) );
      
      // - Stan licznika
      if( data.getCustomerInfo().getMeterInfo() != null )
        if( !data.getCustomerInfo().getMeterInfo().isEmpty( ))
          printExLine( 42, 19, prepareLine19Center( "" + data.getCustomerInfo().getMeterInfo() ) );
    
      // - Model samochodu
      if( data.getCustomerInfo().getCarType() != null )
        if( !data.getCustomerInfo().getCarType().isEmpty( ))
          printExLine( 42, 19, prepareLine19Center( "Typ samochodu: " + data.getCustomerInfo().getCarType() ) );
        
      // - Komentarz
      if( data.getCustomerInfo().getComment() != null )  
        if( !data.getCustomerInfo().getComment().isEmpty( ))
          printExLine( 42, 19, prepareLine19Center( "" + data.getCustomerInfo().getComment() ) );
                
      // The customer NIP is always printed, turned into text by string concatenation.
      printExLine( 42, 19, prepareLine19Center( ""+data.getCustomerInfo().getNip() ) );
      // Koniec drukowania dodatkowych danych  
      
      
     // - [Nazwa]Ilosc*[Wartość jednostkowa w PLN] CENABRUTTO   [Wartość netto]Stawka VAT PODATEK  [Wartosc brutto w PLN]
      printExLine( 42, 19, prepareLine19Left( "--------------------------------------" ) );
      printExLine( 42, 19, prepareLine19Left( "Nazwa        Ilość*Cena Jedn. Brutto  " ) );
      printExLine( 42, 19, prepareLine19Left( " Wart.Netto Stawka Podatek Wart.Brutto" ) );
      printExLine( 42, 19, prepareLine19Left( "--------------------------------------" ) );

      
      // Each item takes two lines: name, quantity and price, then net, rate, VAT and gross.
      for( IInvoiceData.IInvoiceVATItem item : data.getItems() ) {
        
        // With line discounts on and a nonzero discount, the base gross price is shown and the
        // discount follows on its own line. A positive discount is printed negated under its
        // label, and a negative one, which is a surcharge, prints only when cfgPrintNarzut is set.
        if( item.getDiscountValue().isZero() == false && this.cfgPrintLineDiscount ) {
          String userString1 = TTools.strMinMax( item.getProductName(), 18, 18, ' ' ) + TTools.strPadRight( item.getQuantity().toStringFormatted( "0.000" ), 7, ' ') + "*";

          printExLine( 42, 19, prepareLine19Left(userString1 + TTools.strMinMax( item.getPriceBaseBrutto().toStringFormatted( "0.00" ), 12, 12, ' ')) );

          if( item.getDiscountValue().isPositive() ) 
            printExLine( 42, 19, prepareLine19Left(TTools.strMinMax( "Rabat:", 24, 24, ' ' ) + TTools.strMinMax( item.getDiscountValue().negate().toStringFormatted( "0.00" ), 12, 12, ' ') ));
          
          else {
            if( this.cfgPrintNarzut ) 
              printExLine( 42, 19, prepareLine19Left(TTools.strMinMax( "", 24, 24, ' ' ) + TTools.strMinMax( item.getDiscountValue().negate().toStringFormatted( "0.00" ), 12, 12, ' ')) );
          } //else
        } //if jest rabat
        else {
          // Without a shown discount, the final gross price is printed in 8 characters instead of
          // 12.
          String userString1 = TTools.strMinMax( item.getProductName(), 18, 18, ' ' ) + TTools.strPadRight( item.getQuantity().toStringFormatted( "0.000" ), 7, ' ') + "*";
          printExLine( 42, 19, prepareLine19Left(userString1 + TTools.strMinMax( item.getPriceBrutto().toStringFormatted( "0.00" ), 8, 8, ' ')) );
        } //if nie ma rabatu

        //pozostale info
        String userString2 = "" + TTools.strMinMax( item.getAmountNetto().toStringFormatted( "0.00" ), 9, 9, ' ');
        // The rate is padded to 3 characters and followed by '%'.
        userString2 += TTools.strPadRight( item.getVatRate(), 3, ' ' ) + "%";
        userString2 += TTools.strPadRight( item.getVatAmount().toStringFormatted( "0.00" ), 8, ' ');
        printExLine( 42, 19, prepareLine19Left(userString2 + ( TTools.strPadRight( item.getAmountBrutto().toStringFormatted( "0.00" ), 15, ' '))) );
      }  
      
      printExLine( 42, 19, prepareLine19Left( "--------------------------------------" ));
      printExLine( 42, 19, prepareLine19Left( "St.VAT Wart.Netto Wart.VAT Wart.Brutto" ));
      printExLine( 42, 19, prepareLine19Left( "--------------------------------------" ));
      
      // [Stawka] [Wart netto w PLN] [Wartosc VAT w PLN]  [Wartosc brutto w PLN]
      for( int i = 0; i < data.getVatInfo().length; i++ ) {
        
          // One summary line per VAT rate: the rate name with '%' fitted to 3 characters, then
          // net, VAT and gross, right-padded to 12, 11 and 12.
          ISingleVatRateInfo item = data.getVatInfo()[i];
          String vatLine = TTools.strMinMax(item.getVatRate().getName() + "%", 3, 3, ' ') + TTools.strPadRight(item.getNetto().toStringFormatted("0.00"), 12, ' ');
          vatLine += TTools.strPadRight( item.getVat().toStringFormatted("0.00"), 11, ' ');
          vatLine += TTools.strPadRight( item.getBrutto().toStringFormatted("0.00" ), 12, ' ');
          printExLine( 42, 19, prepareLine19Left(vatLine));
      }	
		
      // [Suma] [WartNet] [WartVAT] [WartBrutto]
			
      String sumLine = "" + TTools.strPadRight( data.getVatTotalNetto().toStringFormatted( "0.00" ), 12, ' ');
      // The totals line keeps the column widths of the per-rate lines so the amounts line up.
      sumLine += TTools.strPadRight( data.getVatTotalVat().toStringFormatted( "0.00" ), 11, ' ');
      sumLine += TTools.strPadRight( data.getVatTotalBrutto().toStringFormatted( "0.00" ), 12, ' ');
      
      printExLine( 42, 19, prepareLine19Left(sumLine));
      printExLine( 42, 19, prepareLine19Left( "--------------------------------------" ));
			
      // [Razem] [kwota]
			
      String summaryText = data.getTotal().toStringFormatted( "0.00" );
      // The label is padded so that label plus amount fill 38 characters. For example, 123.45 has
      // 6 characters, so the label takes 32 and the amount ends at the right edge.
      printExLine( 42, 19, prepareLine19Left(TTools.strMinMax( "Razem: ", 38 - summaryText.length(), 38 - summaryText.length(), ' ') + summaryText));
			
      
      // Jesli zwroty lub sprzedaz kaucji na wydruku
      if( !data.getPackagesReturnedAmount().isZero() || !data.getPackagesSoldAmount().isZero() ) {
          
        // Odstep
        printExLine( 42, 19, prepareLine19Left( "" ));
        // The deposit section prints only when returned or sold package amounts are nonzero.
        printExLine( 42, 19, prepareLine19Left( "" ));
        printExLine( 42, 19, prepareLine19Left( "--------------------------------------" ));
          
        // kaucje zwrocone
        if( !data.getPackagesReturnedAmount().isZero() ) {
          // Returned packages show negated quantity and amount, so they read as credits.
          for( IInvoiceData.IVatInvoicePackageItem pkgItem : data.getPackagesReturned() ) {

            String itemLine = "" + TTools.strMinMax( pkgItem.getProductName(), 12, 12, ' ' );
            itemLine += TTools.strPadRight( pkgItem.getQuantity().negate().toStringFormatted( "0" ), 4, ' ' ) + "*";
            itemLine += TTools.strMinMax( pkgItem.getPrice().toStringFormatted( "0.00" ), 7, 7, ' ' );
            itemLine += TTools.strPadRight( pkgItem.getAmount().negate().toStringFormatted( "0.00" ), 8, ' ' );

            printExLine( 42, 19, prepareLine19Left( itemLine ));
          }
        }
          
        // kaucje pobrane
        if( !data.getPackagesSoldAmount().isZero() ) {          
          // Sold packages show quantity and amount as they are.
          for( IInvoiceData.IVatInvoicePackageItem pkgItem : data.getPackagesSold() ) {
            
            String itemLine = "" + TTools.strMinMax( pkgItem.getProductName(), 12, 12, ' ' );
            itemLine += TTools.strPadRight(pkgItem.getQuantity().toStringFormatted("0"), 4, ' ' ) + "*";
            itemLine += TTools.strMinMax( pkgItem.getPrice().toStringFormatted( "0.00" ), 7, 7, ' ' );
            itemLine += TTools.strPadRight( pkgItem.getAmount().toStringFormatted("0.00" ), 8, ' ' );
            
            printExLine( 42, 19, prepareLine19Left( itemLine ));
          }
        }
          
        String endLineText2 = data.getTotalPackages().toStringFormatted("0.00");
        // The package total is right-aligned to 38 characters in the same way as the invoice
        // total.
        printExLine( 42, 19, prepareLine19Left( TTools.strMinMax("Razem: ", 38 - endLineText2.length(), 38 - endLineText2.length(), ' ') + endLineText2 ));
        printExLine( 42, 19, prepareLine19Left( "--------------------------------------" ));
      } 
				
      printExLine( 42, 19, "" );

      // [Do zaplaty]
      String zaplataText = data.getValueToPay().toStringFormatted("0.00");
      // The amount to pay is right-aligned, and the words line below is cut to 38 characters.
      printExLine( 42, 19, prepareLine19Left(TTools.strMinMax("Do zapłaty: ", 38 - zaplataText.length(), 38 - zaplataText.length(), ' ') + zaplataText));
      printExLine( 42, 19, prepareLine19Left("Słownie:"));
      printExLine( 42, 19, prepareLine19Left(TTools.strMax( TNumbersFactory.numberToText( data.getValueToPay() ) , 38 ) ) );
      
      // [Rabat] lub [Naliczono odsetki]
      printExLine(42, 19, "");
      
      // A positive total discount is printed with the discount label, and a negative one with a
      // different label.
      if( !data.getTotalDiscount().isZero() ) {

        String discountText = data.getTotalDiscount().toStringFormatted("0.00");
        printExLine( 42, 19, prepareLine19Left( data.getTotalDiscount().isPositive() ? TTools.strMinMax( "Rabat: ", 38 - discountText.length(), 38 - discountText.length(), ' ') + discountText : TTools.strMinMax( "", 38 - discountText.length(), 38 - discountText.length(), ' ' ) + discountText));
      }

      // [Data platnosci]
      if( data.getPaymentDate() != null ) {

        // The payment date line differs only in its label: DAY type versus any other type.
        if( data.getPaymentType().equals( IInvoiceData.PAYMENT_DATE_TYPE.DAY ))
        {
          String paymentDateText = data.getPaymentDate().toStringFormatted("dd.MM.yyyy");
          printExLine( 42, 19, prepareLine19Left(TTools.strMinMax("", 38 - paymentDateText.length(), 38 - paymentDateText.length(), ' ') + paymentDateText));
        }
        else
        {
          String paymentDateText = data.getPaymentDate().toStringFormatted("dd.MM.yyyy");
          printExLine( 42, 19, prepareLine19Left(TTools.strMinMax("Płatne w terminie: ", 38 - paymentDateText.length(), 38 - paymentDateText.length(), ' ') + paymentDateText));
        }
      }
      
      // Zaplacono
      String endLineText3 = data.getValuePaid().toStringFormatted("0.00");
      // The paid amount is right-aligned to 38 characters like the other totals.
      printExLine( 42, 19, prepareLine19Left(TTools.strMinMax("Zapłacono: ", 38 - endLineText3.length(), 38 - endLineText3.length(), ' ') + endLineText3));
			
			
      printExLine( 42, 19, prepareLine19Left("Forma płatności:"));
			
      // The payment method is wrapped at 38 and every piece is printed.
      String[] pm = TTools.wrapWordsToStrings( data.getPaymentMethod(), 38 );
      for( String w : pm )
          printExLine( 42, 19, prepareLine19Left(w) );
      
      printExLine( 42, 19, "" );
      
      // Podpisy
      if( this.cfgIsVatInvoiceSignature ) {
      
        // The signature block prints only when cfgIsVatInvoiceSignature is set. The cashier's name
        // is centred above the two signature lines.
        printExLine( 42, 19, prepareLine19Left( TTools.strCenter( data.getCashierName(), 38, ' ') ));
                     
        printExLine( 42, 19, prepareLine19Left( ""));
        printExLine( 42, 19, prepareLine19Left( ""));
        printExLine( 42, 19, prepareLine19Left( "  ..................................  "));
        printExLine( 42, 19, prepareLine19Left( "     imię, nazwisko, podpis osoby     "));
        printExLine( 42, 19, prepareLine19Left( " upoważnionej do wystaw. faktury VAT  "));
        printExLine( 42, 19, prepareLine19Left( ""));
        printExLine( 42, 19, prepareLine19Left( ""));
        printExLine( 42, 19, prepareLine19Left( "  ..................................  "));
        printExLine( 42, 19, prepareLine19Left( "     imię, nazwisko, podpis osoby     "));
        printExLine( 42, 19, prepareLine19Left( " upoważnionej do odbioru faktury VAT  "));
      }
      
      // A 1.5-second pause follows the end of non-fiscal printing before the method returns.
      printExStop( 42 );
      TTools.sleep( 1500 ); //pauza po zakonczeniu wydruku

    } //try
    catch( EFiscalPrinterException e ) {
        // Printer errors are wrapped with a fixed message; other exception types pass through
        // unchanged.
        throw new EFiscalPrinterException("Błąd podczas wydruku faktury", e);
    }
  }
  
  /**
   * Converts Polish letters, removes newlines and fits the text to 38 characters through
   * strMinMax, with both bounds set to 38.
   */
  private String prepareLine19Left( String text ) {
    return TTools.strMinMax( convertPl( text ).replace( "\n", "" ) , 38, 38, ' ' );
  }
  
  /**
   * Same conversion and newline removal as the left variant, but centred in 38 characters.
   */
  private String prepareLine19Center( String text ) {
    return TTools.strCenter( convertPl( text ).replace( "\n", "" ) , 38, ' ' );
  }
  
  @Override
  public IFPTransactionId beginFiscalReceipt( IFPOperator operator, String posNumber, String systemNumber, 
          boolean isPrintHeader, IFPAirlineTicketInfo airlineTicketData, String shopNumber ) throws EFiscalPrinterException {
    String barCode;

    debugIt( "", Messages.getInstance().getString( "" ) + systemNumber + " #################", 1 );
    
    // jesli drukarka jest w transakcji, anuluj ja
    if( isInTransaction() )
      sendOnly( calculateChecksum( "" ) );
    
    // zapamietaj obiekty ( przydadza sie przy nastepno wywolywanej metodzie "endFiscalReceipt")
    this.operator = operator;
    this.ecrNumber = posNumber;
    this.shopNumber = shopNumber;
    // The fresh status supplies the printer's current receipt counter, which the check below
    // compares against.
    readStatus();
    debugIt( "", Messages.getInstance().getString( "TFiscalPrinterThermal102.###_Numer_ostatniego_par._na_drukarce_" ) + status.parNum, 1 );
        
    // An id left unclosed from an earlier call is resolved first. With the same system number and
    // an unchanged counter, the earlier receipt never printed, so the id is dropped. With the same
    // system number and a changed counter, it did print, so the id is kept in simulation mode. A
    // different system number drops the id. For example, a stored 120 against a current 121 turns
    // on simulation.
    if( openedReceiptId != null ) {
      debugIt(  "", Messages.getInstance().getString( "TFiscalPrinterThermal102.___###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu" ), 0 );         
      if( systemNumber.compareTo( ( (TTransactionId)openedReceiptId ).systemNo ) == 0 ) {
        debugIt( "", Messages.getInstance().getString( "TFiscalPrinterThermal102.___#_-_numer_systemowy_zgadza_sie_z_biezacym" ), 0 );
        if( status.parNum == ( (TTransactionId)openedReceiptId ).dfParNum ) {
          debugIt( "", Messages.getInstance().getString( "TFiscalPrinterThermal102.___#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal" ), 0 ); 
          openedReceiptId = null;
        } //brak zmiany numeru paragonu
        else {
          debugIt( "", Messages.getInstance().getString( "TFiscalPrinterThermal102.___#_-_zmiana_numeru_paragonu_na_drukarce_" ) + ( (TTransactionId)openedReceiptId ).dfParNum + Messages.getInstance().getString( "TFiscalPrinterThermal102._na_" ) + status.parNum, 0 ); 
          debugIt( "", Messages.getInstance().getString( "TFiscalPrinterThermal102.___#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac" ), 0 );
          ( (TTransactionId)openedReceiptId ).simulateMode = true;                    
        }//zmiana numeru paragonu
      } //zgadza sie nr systemowy
      else {
        debugIt( "", Messages.getInstance().getString( "TFiscalPrinterThermal102.___#_-_numer_systemowy_sie_nie_zgadza" ), 0 );     
        openedReceiptId = null;
      } //nie zgadza sie nr systemowy
    } //sprawdzenie poprzedniego obiektu    
    
    // A new receipt is started only when no id survived the check. The airline-ticket variant
    // replaces the normal begin command when ticket data is present.
    if( openedReceiptId == null ) {
      // Stworz kod kreskowy
      barCode = this.createBarCode( systemNumber, posNumber );
      
      if( airlineTicketData == null )
        sendBeginReceipt( barCode );
      else
        sendBeginReceiptTF( airlineTicketData );
      
      // The id records the counter read before this receipt begins, and a later retry compares
      // against that value.
      openedReceiptId = new TTransactionId( systemNumber, status.parNum );
    }
    // Runs on every path, including simulation, so each call starts with fresh per-receipt state.
    resetReceipt();  
    
    return openedReceiptId;
  }
  
  @Override 
  protected void sendBeginReceipt( String barCode ) throws EFiscalPrinterException {
    // The barcode, followed by "#\r", is added to the begin command only when
    // cfgPrintBarcodeSystemNo is set.
    if( cfgPrintBarcodeSystemNo ) 
      sendAndCheck( calculateChecksum( "" + barCode + "#\r" ) );
    else
      sendAndCheck( calculateChecksum( "" ) );
  }
  
  @Override
  public boolean isVatInvoiceSupported() {
    // Always reports VAT invoice support, which enables the invoice methods above.
    return true;
  }
  
  //******************************************************************************************************
}
