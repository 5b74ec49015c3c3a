package pl.com.galnolix.fiscalprinter;

import java.util.Iterator;

import pl.com.galnolix.coupons.pcl.confirmation.EConfirmationException;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationAddNewCardPrintData;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.EOrderNumberException;
import pl.com.galnolix.kitchenserverdisplay.ETransportOrderException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Drukarka fiskalna Thermal102.
 * <p>
 * Wydruki niefiskalne (zlecenie transportu, paragon wstępny, zamówienie
 * kuchenne, numer zlecenia, potwierdzenie wydania karty) realizowane są
 * sekwencją: <code>
 * printExStart(3, 0);
 * ...
 * printExLine(3, 0, new String[] {"", aLine});
 * ...
 * printExStop(3);
 * </code>
 * przy szerokości linii 26 znaków.
 */
class TFiscalPrinterThermal102
   extends AFiscalPrinter
   implements IFiscalPrinter
{

  /**
   * Carries the system number and the receipt number of one transaction, plus a simulate flag and
   * an invoice total that start as false and zero.
   */
  protected class TTransactionId
     implements IFPTransactionId
  {

    final String systemNo;

    final int dfParNum;

    boolean simulateMode = false;

    INumber totalFV = TNumbersFactory.ZERO;


    TTransactionId( String systemNumber, int dfParNum )
    {
      // The copy is taken from systemNumber, so a null argument throws NullPointerException here
      // and never reaches the field.
      this.systemNo = new String( systemNumber );
      this.dfParNum = dfParNum;
    }
  };


  /**
   * Keeps the printer's state in memory. The seven VAT slots in ptu, brutto and bruttoFV share one
   * index, so slot i of each array describes the same rate.
   */
  protected class TStatusThermal
  {

    int lastErrorNo = 0;

    int fiscalMode = 0;

    int workMode = 0;

    int transactionFlag = 0;

    int ramResetCounter = 0;

    int lastRecordingPy = 0;

    int lastRecordingPm = 0;

    int lastRecordingPd = 0;

    /**
     * An empty slot holds 101. That matches neither the tax-free value of 100 nor any ordinary
     * rate, so lookups skip it.
     */
    INumber ptu[] = new INumber[] {
       TNumbersFactory.createNumber( 101 ), TNumbersFactory.createNumber( 101 ), TNumbersFactory.createNumber( 101 ),
       TNumbersFactory.createNumber( 101 ), TNumbersFactory.createNumber( 101 ), TNumbersFactory.createNumber( 101 ),
       TNumbersFactory.createNumber( 101 ) };

    int parNum = 0;

    int fvNum = 0;

    INumber brutto[] = new INumber[] {
       TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ),
       TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ),
       TNumbersFactory.createNumber( 0 ) };

    INumber bruttoFV[] = new INumber[] {
       TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ),
       TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ), TNumbersFactory.createNumber( 0 ),
       TNumbersFactory.createNumber( 0 ) };

    INumber totalCash = TNumbersFactory.createNumber( 0 );

    String serialNo = "";

    int printNum = 0;


    /**
     * The bound of 7 must match the array sizes above. Each slot gets a new number instead of
     * being reset in place.
     */
    void clear()
    {
      lastErrorNo = 0;
      fiscalMode = 0;
      workMode = 0;
      transactionFlag = 0;
      ramResetCounter = 0;
      lastRecordingPy = 0;
      lastRecordingPm = 0;
      lastRecordingPd = 0;
      for( int i = 0; i < 7; i++ ) {
        ptu[i] = TNumbersFactory.createNumber( 101 );
        brutto[i] = TNumbersFactory.createNumber( 0 );
        bruttoFV[i] = TNumbersFactory.createNumber( 0 );
      }
      parNum = 0;
      fvNum = 0;
      totalCash = TNumbersFactory.createNumber( 0 );
      serialNo = "";
      printNum = 0;
    }


    /**
     * A tax-free rate is found by the slot whose rate equals 100, not by its own value. The first
     * matching slot wins, so a duplicate rate in a later slot is never used. Throws if no slot
     * matches.
     */
    INumber getTotalizer( IFiscalPrinter.IFPVatRate aVatRate )
       throws EFiscalPrinterException
    {
      if( aVatRate.isTaxFree() ) {
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( TNumbersFactory.HUNDRED ) == 0 ) return brutto[i];
        }
      }
      else {
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( aVatRate.getValue() ) == 0 ) return brutto[i];
        }
      }
      throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Na_drukarce_nie_ma_zdefiniowanej_odpowieniej_stawki_VAT" ) );
    }


    /**
     * Uses the same slot matching as getTotalizer and replaces only brutto. bruttoFV is left
     * unchanged.
     */
    void setTotalizer( IFiscalPrinter.IFPVatRate aVatRate, INumber aValue )
       throws EFiscalPrinterException
    {
      if( aVatRate.isTaxFree() ) {
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( TNumbersFactory.HUNDRED ) == 0 ) {
            brutto[i] = aValue;
            return;
          }
        }
      }
      else{
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( aVatRate.getValue() ) == 0 ) {
            brutto[i] = aValue;
            return;
          }
        }
      }
      throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Na_drukarce_nie_ma_zdefiniowanej_odpowieniej_stawki_VAT" ) );
    }


    /**
     * Returns a slot index from 0 to 6 for the rate, using the same matching and exception as
     * getTotalizer.
     */
    int getVatIndex( IFiscalPrinter.IFPVatRate aVatRate )
       throws EFiscalPrinterException
    {
      if( aVatRate.isTaxFree() ) {
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( TNumbersFactory.HUNDRED ) == 0 ) return i;
        }
      }
      else {
        for( int i = 0; i < 7; i++ ) {
          if( ptu[i] != null  &&  ptu[i].compareTo( aVatRate.getValue() ) == 0 ) return i;
        }
      }
      throw new EFiscalPrinterException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Na_drukarce_nie_ma_zdefiniowanej_odpowieniej_stawki_VAT" ) );
    }
  }

  protected interface ISuplementaryMessage
  {

    String getMessage();

    boolean consumed();
  }


  @Override
  public boolean isDepositReturnedInFirstLineAllowed()
  {
    return true;
  }


  @Override
  public boolean isDepositAsOnlyItemAllowed()
  {
    return true;
  }


  @Override
  public boolean isDepositInFirstLineAllowed()
  {
    return true;
  }


  @Override
  public boolean isDiscountLinesCountLimited()
  {
    return false;
  }


  @Override
  public boolean isPackageFractionalQuantityAllowed()
  {
    return true;
  }


  @Override
  public int getMaxLinesCount()
  {
    return 250;
  }


  @Override
  public boolean isCashCalculated()
  {
    return true;
  }


  @Override
  public boolean isAdditionalDiscountAllowed()
  {
    return true;
  }


  @Override
  public boolean isCouponPrinterAvailable()
  {
    return true;
  }


  @Override
  public boolean checkRecItem( String aDocLineNo, IFiscalPrinter.IFPVatRate aVATRate )
     throws EFiscalPrinterException
  {
    return true;
  }


  @Override
  public void printSubTotal()
     throws EFiscalPrinterException
  {
  }


  @Override
  public void displayMessage( String aText, boolean alwaysDisplay )
     throws EFiscalPrinterException
  {
  }


  @Override
  public void printTransportOrder( IPropertyCustomerDef aCustomerProperties, String aKitchenOrderNum )
     throws ETransportOrderException
  {
    try {
      printExStart( 3, 0 );
      printExLine( 3, 0, new String[]{ "", convertPl( "   ZLECENIE TRANSPORTU    " ) } );
      printExLine( 3, 0, new String[]{ "", "    " + TDateTimeFactory.createDateTime().toStringFormatted( "dd.MM.yyyy HH:mm" ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      if( aCustomerProperties.getCustomerName() != null ) {
        printExLine( 3, 0, new String[]{ "", "Nazwa klienta:" } );
        // The name is cut to the 26-character line. The phone number below is printed as given.
        printExLine( 3, 0, new String[]{ "", TTools.strMax( convertPl( aCustomerProperties.getCustomerName() ), 26 ) } );
      }
      ICustomer aCustomer = aCustomerProperties.getCustomer();
      if( aCustomer != null ) {
        if( aCustomer.getPhoneNumber() != null ) {
          printExLine( 3, 0, new String[]{ "", "Numer telefonu:" } );
          printExLine( 3, 0, new String[]{ "", aCustomer.getPhoneNumber() } );
        }
        // Street and city are joined with no separator and then word-wrapped to 26. When both are
        // null, the "Adres:" caption still prints and the wrap input is an empty string.
        String aAddress = "";
        if( aCustomer.getUlicaDomLokal() != null ) aAddress = aAddress + aCustomer.getUlicaDomLokal();
        if( aCustomer.getMiastoPoczta() != null ) aAddress = aAddress + aCustomer.getMiastoPoczta();
        printExLine( 3, 0, new String[]{ "", "Adres:" } );
        String aAddressLines[] = TTools.wrapWordsToStrings( aAddress, 26 );
        int length = aAddressLines.length;
        for( int i = 0 ; i < length; i++ ) {
          printExLine( 3, 0, new String[]{ "", convertPl( aAddressLines[i] ) } );
        }
      }
      if( aKitchenOrderNum != null  &&  aKitchenOrderNum.length() > 0 ) {
        printExLine( 3, 0, new String[]{ "", "" } );
        // The 20-character caption plus a number padded to 6 fills the 26-character line. A longer
        // number makes the line longer than that.
        printExLine( 3, 0, new String[]{ "", convertPl( String.format( "Zamówienie kuchenne:%-6s", aKitchenOrderNum ) ) } );
      }
      printExStop( 3 );
    }
    catch( EFiscalPrinterException ex ) {
      throw new ETransportOrderException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia" ), ex );
    }
  }


  @Override
  public void printPreliminaryBill( IFiscalPrinter.IFPPreliminaryBill aPreliminaryBill )
     throws EFiscalPrinterException
  {
    // Not wrapped in try: printer errors reach the caller as EFiscalPrinterException.
    printExStart( 3, 0 );
    printExLine( 3, 0, new String[]{ "", convertPl( "         PARAGON          " ) } );
    INumber wartZ = TNumbersFactory.ZERO; // wartość Z
    Iterator<IFiscalPrinter.IFPReceiptItem> iterator = aPreliminaryBill.getRecItems().iterator();
    while( iterator.hasNext() ) {
      IFiscalPrinter.IFPReceiptItem fIIE = iterator.next();
      printExLine( 3, 0, new String[]{ "", TTools.strMinMax( convertPl( fIIE.getName() ), 26, 26, ' ' ) } );
      // Each line is rounded to 2 places before it is added to the sum, so the total equals the
      // sum of the printed values.
      INumber wartA = fIIE.getPrice().multiply( fIIE.getAmount() ).round( 2 ); // wartość A
      // The widths add up to 26. For example, amount 2, price 3.50 and value 7.00 print as "
      // 2.00 x    3.50     7.00".
      printExLine( 3, 0, new String[]{ "", String.format( "  %5s x %7s  %7s",
         new Object[]{
            fIIE.getAmount().toStringFormatted( "0.00" ),
            fIIE.getPrice().toStringFormatted( "0.00" ),
            wartA.toStringFormatted( "0.00" ) } ) } );
      wartZ = wartZ.add( wartA );
    }
    INumber sPTU = TNumbersFactory.ZERO;
    printExLine( 3, 0, new String[]{ "", "__________________________" } );
    IFPVatRecord vrr;
    Iterator<IFiscalPrinter.IFPVatRecord> iterator1 = aPreliminaryBill.getRecVatTable().iterator();
    while( iterator1.hasNext() ) {
      vrr = iterator1.next();
      // The widths add up to 26. For example, rate 23, gross 123.00 and tax 23.00 print as "SP.
      // OP. 23%  123.00  23.00".
      printExLine( 3, 0, new String[]{ "", String.format( "SP. OP. %2s%% %7s %6s",
         new Object[]{
            vrr.getRate().getValue().toStringFormatted( "0" ),
            vrr.getBrutto().toStringFormatted( "0.00" ),
            vrr.getValue().toStringFormatted( "0.00" ) } ) } );
      // The tax sum comes from the VAT table values as given and is not recomputed from the items.
      sPTU = sPTU.add( vrr.getValue() );
    }
    printExLine( 3, 0, new String[]{ "", String.format( "        Suma PTU: %8s", new Object[]{ sPTU.toStringFormatted( "0.00" ) } ) } );
    printExLine( 3, 0, new String[]{ "", "__________________________" } );
    printExLine( 3, 0, new String[]{ "", String.format( "        Suma PLN: %8s", new Object[]{ wartZ.toStringFormatted( "0.00" ) } ) } );
    printExStop( 3 );
  }


  @Override
  public void printKitchenDoc( IDocDisplay aDocDisplay )
    throws EKitchenDocException
  {
    try {
      printExStart( 3, 0 );
      printExLine( 3, 0, new String[]{ "", "" } );
      printExLine( 3, 0, new String[]{ "", convertPl( "   ZAMÓWIENIE KUCHENNE    " ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      // A printer id of -1 marks the kitchen printer. It changes both the "Kasa" line and the
      // order line below.
      boolean isKitchenPrinter = (aDocDisplay.getPosPrinterId() == -1);
      printExLine( 3, 0, new String[]{ "", "Kasa: " + (isKitchenPrinter ? "Kuchnia" : "" + aDocDisplay.getPosPrinterId()) } );
      printExLine( 3, 0, new String[]{ "", "Dok.: " + aDocDisplay.getDocName() } );
      printExLine( 3, 0, new String[]{ "", "Czas: " + aDocDisplay.getTime().toStringFormatted( "HH:mm:ss" ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      printExLine( 3, 0, isKitchenPrinter ? new String[]{ "", convertPl( "Wszystkie zamówienia" ) } : new String[]{ "", convertPl( "Zlecenie nr " ) + aDocDisplay.getOrderNo() } );
      // The table and user lines print blank when absent, so the header always has the same number
      // of lines.
      printExLine( 3, 0, aDocDisplay.getGastroTableNo() != null  &&  aDocDisplay.getGastroTableNo().length() > 0 ? new String[]{ "", "Stolik nr " + aDocDisplay.getGastroTableNo() } : new String[]{ "", "" } );
      printExLine( 3, 0, aDocDisplay.getUserName() != null  &&  aDocDisplay.getUserName().length() > 0 ? new String[]{ "", convertPl( aDocDisplay.getUserName() ) } : new String[]{ "", "" } );
      boolean canceled = false;
      if( aDocDisplay.isDeleted() ) {
        printExLine( 3, 0, new String[]{ "", "Anulowano" } );
        canceled = true;
      }
      if( aDocDisplay.isChanged()  &&  !aDocDisplay.isDeleted() ) {
        printExLine( 3, 0, new String[]{ "", convertPl( "Nastąpiły zmiany" ) } );
      }
      if( aDocDisplay.isError() ) printExLine( 3, 0, new String[]{ "", convertPl( "Przerwa w łączności" ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      printExLine( 3, 0, new String[]{ "---", TTools.strMinMax( "", 26, 26, '-' ) } );
      printExLine( 3, 0, new String[]{ "LP", convertPl( " PRODUKT          | ILOŚĆ " ) } );
      printExLine( 3, 0, new String[]{ "---", TTools.strMinMax( "", 26, 26, '-' ) } );
      aDocDisplay.sortItems();
      for( int i = 0; i < aDocDisplay.getItemCount(); i++ ) {
        boolean itemDone = false;
        // An item with a null UUID is never treated as done.
        for( int j = 0; j < aDocDisplay.getItemsDone().length; j++ ) {
          if( aDocDisplay.getItem( i ).getUUID() != null  &&  aDocDisplay.getItem( i ).getUUID().equals( aDocDisplay.getItemsDone()[j].getUUID() ) ) itemDone = true;
        }
        String selectedGastroComments[] = aDocDisplay.getItem( i ).getSelectedGastroComments();
        // An item order of 999 prints an empty position number.
        String itemOrderNum = aDocDisplay.getItem( i ).getItemOrder() == 999 ? "" : Integer.toString( aDocDisplay.getItem( i ).getItemOrder() );
        String itemName = convertPl( aDocDisplay.getItem( i ).getName() );
        if( aDocDisplay.getItem( i ).isChanged()  &&  !itemDone ) itemName = "# " + itemName;
        // This runs after the "#" prefix, so a changed set item prints as "-# name".
        if( aDocDisplay.getItem( i ).isGastroSetItem() )  itemName = "-" + itemName;
        else if( aDocDisplay.getItem( i ).isFormulaItem() )  itemName = "-" + itemName;
        String qtySign = "";
        String qtyString2 = "";
        if( aDocDisplay.getItem( i ).getQuantity() != null ) {
          // This parses as (storno && Normal) || canceled, so a deleted document marks every item
          // "anu.", whatever its storno state.
          if( aDocDisplay.getItem( i ).isItemStorno()  &&  "Normal".equals( aDocDisplay.getItem( i ).getStornoType() )  ||  canceled ) qtyString2 = "anu.";
          else if( itemDone ) qtyString2 = "wyk.";
          else if( aDocDisplay.getItem( i ).getItemId() == -6 ) {
            qtyString2 = "";
            qtySign = "";
          }
          else {
            INumber itemQty = aDocDisplay.getItem( i ).getQuantity();
            // On a changed document the sign goes in its own character and the quantity is printed
            // as a magnitude, e.g. -2 shows as "-2.00".
            if( aDocDisplay.isChanged() ) {
              qtySign = itemQty.isPositive() ? "+" : "-";
              if( itemQty.isNegative() ) itemQty = itemQty.negate();
            }
            qtyString2 = itemQty.toStringFormatted( "0.00" );
          }
        }
        String itemNameStr = TTools.strMinMax( itemName.trim(), 18, 18, ' ' );
        String outputStr   = "";
        outputStr += "|";
        outputStr += qtySign;
        // The width is 8 minus what outputStr already holds. A sign therefore takes space from the
        // quantity, and the name (18) plus this column (8) stays at 26.
        outputStr += TTools.strPadRight( qtyString2, 8 - outputStr.length(), ' ' );
        printExLine( 3, 0, new String[]{ itemOrderNum, convertPl( itemNameStr + outputStr ) } );
        // Komentarz do pozycji
        String comment = aDocDisplay.getItem( i ).getCommentsToItem();
        if( comment != null  &&  comment.length() > 0 ) {
          // The wrap width is 14 so that the 4-character prefix plus the text fills the
          // 18-character name column. Continuation lines are indented with 4 spaces instead of the
          // asterisk.
          String tempComment[] = TTools.wrapWordsToStrings( comment, 14 );
          String leftStr = "  * ";
          for( int k = 0; k < tempComment.length; k++ ) {
            leftStr += convertPl( tempComment[k].replaceAll( "(\\r|\\n)", "" ) );
            leftStr = TTools.strMinMax( leftStr, 18, 18, ' ');
            outputStr  = leftStr + "|       ";
            printExLine( 3, 0, new String[]{ "", outputStr } );
            leftStr = "    ";
          }
        }
        // Formula items never print their selected gastro comments.
        if( !aDocDisplay.getItem( i ).isFormulaItem()  &&  selectedGastroComments != null ) {
          for( int k = 0; k < selectedGastroComments.length; k++ ) {
            String leftStr = TTools.strMinMax( "  * " + convertPl( selectedGastroComments[k].replaceAll( "(\\r|\\n)", "" ) ), 18, 18, ' ' );
            outputStr  = leftStr + "|       ";
            printExLine( 3, 0, new String[]{ "", outputStr } );
          }
        }
      }
      printExLine( 3, 0, new String[]{ "---", TTools.strMinMax( "", 26, 26, '-' ) } );
      if( aDocDisplay.getKitchenComment() != null  &&  aDocDisplay.getKitchenComment().length() > 0 ) {
        if( aDocDisplay.isKitchenCommentChanged() ) printExLine( 3, 0, new String[]{ "", "# Komentarz" } );
        else printExLine( 3, 0, new String[]{ "", "Komentarz" } );
        // Here the text is converted before wrapping. Address and confirmation text are wrapped
        // first and converted line by line.
        String commentLines[] = TTools.wrapWordsToStrings( convertPl( aDocDisplay.getKitchenComment() ), 26 );
        int length = commentLines.length;
        for( int i = 0 ; i < length; i++ ) {
          printExLine( 3, 0, new String[]{ "", commentLines[i] } );
        }
      }
      printExLine( 3, 0, new String[]{ "", "" } );
      printExStop( 3 );
    }
    catch( EFiscalPrinterException ex ) {
      throw new EKitchenDocException( "Błąd podczas wydruku zamówienia kuchennego", ex );
    }
  }


  @Override
  public void printOrderNumber( int aOrderNumber, String aCashierName, String aTableNumber )
      throws EOrderNumberException
  {
    try {
      printExStart( 3, 0 );
      printExLine( 3, 0, new String[]{ "", convertPl( "      NUMER ZLECENIA      " ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      printExLine( 3, 0, new String[]{ "", "Data:     " + TDateTimeFactory.createDateTime().toStringFormatted( "dd.MM.yyyy HH:mm" ) } );
      // The 8-character caption plus the name padded to 18 gives 26. The table and "Numer:" lines
      // below split the width as 14+12 and 6+20.
      printExLine( 3, 0, new String[]{ "", "Kasjer: " + TTools.strPadRight( aCashierName, 18, ' ' ) } );
      if( aTableNumber != null  &&  aTableNumber.length() > 0 ) printExLine( 3, 0, new String[]{ "", "Numer stolika:" + TTools.strPadRight( aTableNumber, 12, ' ' ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      // With the limit on, both the large digits and the "Numer:" line keep only the last two
      // digits, e.g. 1234 prints as 34. Numbers with two or fewer characters are unchanged.
      String bigNumberLines[] = TTools.parseNumberToASCII( aOrderNumber, cfgOrderNumberLimit ? 2 : -1 );
      for( int i = 0 ; i < bigNumberLines.length; i++ ) {
        printExLine( 3, 0, new String[]{ "", TTools.strCenter( bigNumberLines[i], 26, ' ' ) } );
      }
      printExLine( 3, 0, new String[]{ "", "" } );
      String numberWithLimit = Integer.toString( aOrderNumber );
      if( cfgOrderNumberLimit ) numberWithLimit = numberWithLimit.substring( numberWithLimit.length() > 2 ? numberWithLimit.length() - 2 : 0 );
      printExLine( 3, 0, new String[]{ "", "Numer:" + TTools.strPadRight( numberWithLimit, 20, ' ' ) } );
      printExStop( 3 );
    }
    catch( EFiscalPrinterException ex ) {
      throw new EOrderNumberException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia" ), ex );
    }
  }


  @Override
  public void printConfirmation(IConfirmationAddNewCardPrintData aConfirmationPrintData)
      throws EConfirmationException
  {
    try {
      printExStart( 3, 0 );
      printExLine( 3, 0, new String[]{ "", "" } );
      printExLine( 3, 0, new String[]{ "", TTools.strCenter(convertPl( "POTWIERDZENIE WYDANIA" ), 26, ' ' ) } );
      printExLine( 3, 0, new String[]{ "", TTools.strCenter(convertPl( "KARTY" ), 26, ' ' ) } );
      // The card number is added after convertPl, so it is not converted.
      printExLine( 3, 0, new String[]{ "", TTools.strCenter(convertPl( "NR: " ) + aConfirmationPrintData.getCardNumber(), 26, ' ' ) } );
      printExLine( 3, 0, new String[]{ "", TDateTimeFactory.createDateTime().toStringFormatted( "dd.MM.yyyy HH:mm" ) } );
      printExLine( 3, 0, new String[]{ "", "" } );
      String header[] = TTools.wrapWordsToStrings(aConfirmationPrintData.getHeader(), 26);
      // A section and its trailing blank line print only when wrapping gives at least one line.
      if( header.length > 0 ) {
        int length = header.length;
        for( int i = 0 ; i < length; i++ ) {
          printExLine( 3, 0, new String[]{ "", convertPl( header[i] ) } );
        }
        printExLine( 3, 0, new String[]{ "", "" } );
      }
      String content[] = TTools.wrapWordsToStrings(aConfirmationPrintData.getContent(), 26);
      if( content.length > 0 ) {
        int length = content.length;
        for( int i = 0 ; i < length; i++ ) {
          printExLine( 3, 0, new String[]{ "", convertPl( content[i] ) } );
        }
        printExLine( 3, 0, new String[]{ "", "" } );
      }
      String footer[] = TTools.wrapWordsToStrings(aConfirmationPrintData.getFooter(), 26);
      if( footer.length > 0 ) {
        int length = footer.length;
        for( int i = 0 ; i < length; i++ ) {
          printExLine( 3, 0, new String[]{ "", convertPl( footer[i] ) } );
        }
        printExLine( 3, 0, new String[]{ "", "" } );
      }
      printExStop( 3 );
    }
    catch( EFiscalPrinterException ex ) {
      throw new EConfirmationException( Messages.getInstance().getString( "TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia" ), ex );
    }
  }

}
