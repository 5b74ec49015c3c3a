/*
 * Prints card-payment receipts, prepaid top-up confirmations and a cashier shift report on an
 * FPT-260FV2 fiscal printer, reusing the connection and helpers of the FPT-260FV parent class.
 * Card receipts go out as a fixed sequence of sendPredefinedPrint calls with first argument 45.
 * The sequence is the opening entry 1, the shared header from printRTHeader, amount entries, an
 * optional DCC block, EMV values and closing entries, and a finally block then sends
 * sendStandardPacket("N"). Prepaid confirmations and the shift report instead build one text with
 * "$c"/"$l" markers and "\n" breaks, which printInstructions wraps to 26 columns and sends as
 * entries with first argument 35. Printer failures are rethrown wrapped in the exception type each
 * caller interface declares.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.Calendar;
import java.util.GregorianCalendar;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Wzorce wydruków dotyczących transakcji kart płatniczych
 * do drukarek fiskalnych FPT-260FV2
 */
class TFiscalPrinterUposFPT260FV2 extends TFiscalPrinterUposFPT260FV {

	/**
	 * All four collaborators are passed unchanged to the FPT-260FV constructor, which owns the
	 * configuration, event journal and serial port used by every print call below.
	 */
	TFiscalPrinterUposFPT260FV2( ISIngleSectionConfigParams configParams, 
			ISIngleSectionConfigParams extraConfigParams, 
			IEventJournal journal, 
			ISerialPort serialPort ) 
	{
		super( configParams, extraConfigParams, journal, serialPort );
	}
	
	// ---------------------------------------------------------------------------
	
	@Override
	protected void printRTHeader( ICardPaymentPrinter.IEFTPrintableData ccPaymentData ) throws EFiscalPrinterException {
		// Sends the header entries shared by every card receipt; it must run after entry 1 has
		// opened the printout and before any amount entries, and it throws EFiscalPrinterException
		// for the caller to wrap. Empty strings are sent for entries whose text needs no data from
		// the transaction.
		ICardPaymentPrinter.IEFTPrintableData cpd = ccPaymentData;
		
		sendPredefinedPrint( 45, 2, "" );
		sendPredefinedPrint( 45, 3, "" );
		sendPredefinedPrint( 45, 4, "" );
		// The transaction time is rendered as two-digit year, month and day separated by dashes,
		// followed by 24-hour hours and minutes.
		sendPredefinedPrint( 45, 5, String.format( "%1$ty-%1$tm-%1$td %1$tR", cpd.getDateTimeTransaction() ) );
		sendPredefinedPrint( 45, 6, "" );
		// Each value is fitted by formatRepField to its column width before concatenation, so the
		// POS transaction number always takes 16 positions and the POS number 4, keeping the
		// combined line aligned.
		sendPredefinedPrint( 45, 8, formatRepField( String.valueOf( cpd.getPOSTransactionNumber() ), 16 ) 
				+ formatRepField( String.valueOf( cpd.getPOSNumber() ), 4 ) );
		sendPredefinedPrint( 45, 9, formatRepField( cpd.getCardAcceptorTerminalIdentification(), 11 ) 
				+ formatRepField( cpd.getCardAcceptorIdentificationCodeMID(), 18 ) );
		sendPredefinedPrint( 45, 10, formatRepField( String.valueOf( cpd.getBatchNumber() ), 8 ) 
				+ formatRepField( String.valueOf( cpd.getTransactionNumber() ), 20 ) );
		// The cashier name is converted by convertPl first and then cut to 31 characters, so the
		// length limit applies to the converted text.
		sendPredefinedPrint( 45, 12, TTools.strMax( convertPl( cpd.getPOSCashierName() ), 31 ) );
		sendPredefinedPrint( 45, 13, "" );
		// The card name is fitted to 27 positions and followed by the input-mode indicator in
		// parentheses; convertPl is applied to the whole assembled string.
		sendPredefinedPrint( 45, 14, convertPl( String.format( "%s (%s)"
				, formatRepField( cpd.getCardName(), 27 )
				, cpd.getCardDataInputModeIndicator() ) ) );
		sendPredefinedPrint( 45, 15, formatRepField( cpd.getPrimaryAccountNumber_Receipt(), 20 ) 
				+ ( String.format( "%02d"
						, cpd.getDateExpiration().get( Calendar.YEAR ) % 100 ).equals( "00" )
						? String.format( "**/**", cpd.getDateExpiration() )
						: String.format( "%1$tY/%1$tm", cpd.getDateExpiration() ) ) );
		sendPredefinedPrint( 45, 31, "" );
		// Approval code, authorization source, cardholder verification indicator and STAN are
		// joined into one string first, and formatRepField then fits the whole string to 23
		// positions rather than each part separately.
		sendPredefinedPrint( 45, 32, formatRepField( String.format( "%s (%s)(%s) STAN: %d"
				, cpd.getApprovalCode()
				, cpd.getAuthorizationSourceCode()
				, cpd.getCardHolderVerificationIndicator()
				, cpd.getSTAN() ), 23 ) );
		sendPredefinedPrint( 45, 34, "" );		
	}

	/**
	 * Prints an approved card transaction receipt: header, amount with optional cashback total,
	 * optional DCC block, the entries 80 to 88, EMV data, then the DCC declaration when a DCC
	 * amount exists. The copyFlag argument does not change the output here.
	 */
	@Override
	public void printRTAP( ICardPaymentPrinter.IEFTPrintableData ccPaymentData, boolean copyFlag ) throws ECardPaymentPrinterException {
		ICardPaymentPrinter.IEFTPrintableData cpd = ccPaymentData;
		
		try {			
			sendPredefinedPrint( 45, 1, "" );
			
			printRTHeader( ccPaymentData );
			
			// The transaction amount arrives in minor units and is divided by 100 to two decimals,
			// e.g. 12345 becomes 123.45, printed as "123.45".
			INumber trValue = TNumbersFactory.createNumber( cpd.getAmountTransaction() ).divideStd( TNumbersFactory.HUNDRED, 2 );
			// Transaction type "R" sends the amount to entry 39, any other type to entry 35; the
			// comparison is case-sensitive, and a null type would throw NullPointerException.
			sendPredefinedPrint( 45, cpd.getTransactionType().equals( "R" ) ? 39 : 35, trValue.toStringFormatted( "0.00" ) );
			// Cashback entries 37 and 38 appear only for a strictly positive authorized cashback.
			// The cashback is printed and added exactly as returned, without the division by 100
			// applied to the transaction amount, e.g. 123.45 plus 20.00 gives a total of 143.45.
			if( cpd.getCashbackAmountAuthorized().isPositive() ) {
				INumber cashbackAmountAuthorized = cpd.getCashbackAmountAuthorized();
				INumber totalAmount = trValue.add( cashbackAmountAuthorized );
				
				sendPredefinedPrint( 45, 37, cashbackAmountAuthorized.toStringFormatted( "0.00" ) );
				sendPredefinedPrint( 45, 38, totalAmount.toStringFormatted( "0.00" ) );
			}
			sendPredefinedPrint( 45, 44, "" );
			
			// The same positive DCC currency amount test is repeated before the declaration below,
			// so both DCC blocks appear together or not at all.
			if( cpd.getDCC_CurrencyAmount().isPositive() ) printDCCTransaction( cpd );

			sendPredefinedPrint( 45, 80, "" );
			sendPredefinedPrint( 45, 81, "" );
			sendPredefinedPrint( 45, 82, "" );
			sendPredefinedPrint( 45, 83, "" );
			sendPredefinedPrint( 45, 84, "" );
			sendPredefinedPrint( 45, 85, "" );
			sendPredefinedPrint( 45, 86, "" );
			sendPredefinedPrint( 45, 87, "" );
			sendPredefinedPrint( 45, 88, "" );

			printEMVData( cpd );

			sendPredefinedPrint( 45, 119, "" );
			
			if( cpd.getDCC_CurrencyAmount().isPositive() ) printDCCDeclaration( cpd );
			
		} catch( EFiscalPrinterException e ) {
			// Printer errors are converted to the card-payment exception type declared by
			// ICardPaymentPrinter, keeping the original as the cause.
			throw new ECardPaymentPrinterException( e.getMessage(), e );
		} finally {
			// sendStandardPacket("N") runs even when an entry failed, so the printer always
			// receives the closing packet. If that packet itself fails, its exception replaces any
			// exception already thrown from the try block.
			try { sendStandardPacket( "N" ); } catch( EFiscalPrinterException e ) { throw new ECardPaymentPrinterException( e.getMessage(), e ); }			
		}		
	}

	/**
	 * Follows the same steps as printRTAP but sends entries 80, 81 and 85 to 88, leaving out 82 to
	 * 84.
	 */
	@Override
	public void printRTAN( ICardPaymentPrinter.IEFTPrintableData ccPaymentData, boolean copyFlag ) throws ECardPaymentPrinterException {
		ICardPaymentPrinter.IEFTPrintableData cpd = ccPaymentData;
		
		try {
			sendPredefinedPrint( 45, 1, "" );

			printRTHeader( ccPaymentData );

			INumber trValue = TNumbersFactory.createNumber( cpd.getAmountTransaction() ).divideStd( TNumbersFactory.HUNDRED, 2 );
			sendPredefinedPrint( 45, cpd.getTransactionType().equals( "R" ) ? 39 : 35, trValue.toStringFormatted( "0.00" ) );
			if( cpd.getCashbackAmountAuthorized().isPositive() ) {
				INumber cashbackAmountAuthorized = cpd.getCashbackAmountAuthorized();
				INumber totalAmount = trValue.add( cashbackAmountAuthorized );
				
				sendPredefinedPrint( 45, 37, cashbackAmountAuthorized.toStringFormatted( "0.00" ) );
				sendPredefinedPrint( 45, 38, totalAmount.toStringFormatted( "0.00" ) );
			}
			sendPredefinedPrint( 45, 44, "" );

			if( cpd.getDCC_CurrencyAmount().isPositive() ) printDCCTransaction( cpd );

			sendPredefinedPrint( 45, 80, "" );
			sendPredefinedPrint( 45, 81, "" );
			sendPredefinedPrint( 45, 85, "" );
			sendPredefinedPrint( 45, 86, "" );
			sendPredefinedPrint( 45, 87, "" );
			sendPredefinedPrint( 45, 88, "" );
			
			printEMVData( cpd );

			sendPredefinedPrint( 45, 119, "" );

			if( cpd.getDCC_CurrencyAmount().isPositive() ) printDCCDeclaration( cpd );
			
		} catch( EFiscalPrinterException e ) {
			throw new ECardPaymentPrinterException( e.getMessage(), e );
		} finally {
			try { sendStandardPacket( "N" ); } catch( EFiscalPrinterException e ) { throw new ECardPaymentPrinterException( e.getMessage(), e ); }			
		}		
	}

	/**
	 * Follows the same steps as printRTAP but sends entries 80 and 85 to 92 in place of 80 to 88.
	 */
	@Override
	public void printRTAS( ICardPaymentPrinter.IEFTPrintableData ccPaymentData, boolean copyFlag ) throws ECardPaymentPrinterException {
		ICardPaymentPrinter.IEFTPrintableData cpd = ccPaymentData;
		
		try {
			sendPredefinedPrint( 45, 1, "" );

			printRTHeader( ccPaymentData );

			INumber trValue = TNumbersFactory.createNumber( cpd.getAmountTransaction() ).divideStd( TNumbersFactory.HUNDRED, 2 );
			sendPredefinedPrint( 45, cpd.getTransactionType().equals( "R" ) ? 39 : 35, trValue.toStringFormatted( "0.00" ) );
			if( cpd.getCashbackAmountAuthorized().isPositive() ) {
				INumber cashbackAmountAuthorized = cpd.getCashbackAmountAuthorized();
				INumber totalAmount = trValue.add( cashbackAmountAuthorized );
				
				sendPredefinedPrint( 45, 37, cashbackAmountAuthorized.toStringFormatted( "0.00" ) );
				sendPredefinedPrint( 45, 38, totalAmount.toStringFormatted( "0.00" ) );
			}
			sendPredefinedPrint( 45, 44, "" );

			if( cpd.getDCC_CurrencyAmount().isPositive() ) printDCCTransaction( cpd );

			sendPredefinedPrint( 45, 80, "" );
			sendPredefinedPrint( 45, 85, "" );
			sendPredefinedPrint( 45, 86, "" );
			sendPredefinedPrint( 45, 87, "" );
			sendPredefinedPrint( 45, 88, "" );
			sendPredefinedPrint( 45, 89, "" );
			sendPredefinedPrint( 45, 90, "" );
			sendPredefinedPrint( 45, 91, "" );
			sendPredefinedPrint( 45, 92, "" );
			
			printEMVData( cpd );

			sendPredefinedPrint( 45, 119, "" );

			if( cpd.getDCC_CurrencyAmount().isPositive() ) printDCCDeclaration( cpd );
			
		} catch( EFiscalPrinterException e ) {
			throw new ECardPaymentPrinterException( e.getMessage(), e );
		} finally {
			try { sendStandardPacket( "N" ); } catch( EFiscalPrinterException e ) { throw new ECardPaymentPrinterException( e.getMessage(), e ); }			
		}		
	}

	/**
	 * Prints the DCC block used by the approved-receipt methods. It assumes the caller has already
	 * checked that the DCC currency amount is positive and that the printout is open.
	 */
	protected void printDCCTransaction( final ICardPaymentPrinter.IEFTPrintableData cpd ) throws EFiscalPrinterException {		
		sendPredefinedPrint( 45, 50, "" );		
		INumber trValue = TNumbersFactory.createNumber( cpd.getAmountTransaction() ).divideStd( TNumbersFactory.HUNDRED, 2 );
		// Same split on type "R" as the main amount, but here "R" selects entry 52 and any other
		// type entry 53; the amount is again divided by 100 to two decimals.
		sendPredefinedPrint( 45, cpd.getTransactionType().equals( "R" ) ? 52 : 53, trValue.toStringFormatted( "0.00" ) );
		// The conversion rate keeps four decimals (for example 4.2817), while the commission and
		// the foreign currency amount keep two.
		sendPredefinedPrint( 45, 54, cpd.getDCC_ConversionRate().toStringFormatted( "0.0000" )  );
		sendPredefinedPrint( 45, 56, cpd.getDCC_ConversionCommision().toStringFormatted( "0.00" )  );
		// The mark-up value is sent exactly as the payment data returns it, without number
		// formatting.
		sendPredefinedPrint( 45, 57, cpd.getDCC_ConversionMarkUp()  );
		sendPredefinedPrint( 45, 66, "" );
		sendPredefinedPrint( 45, 68, "" );
		sendPredefinedPrint( 45, 69, cpd.getDCC_CurrencyAmount().toStringFormatted( "0.00" ) );
	}
	
	/**
	 * Prints the DCC declaration, choosing extra entries by card scheme. Entry 128 is always sent
	 * first and entries 224 to 228 always last; cards whose name matches neither scheme get only
	 * these.
	 */
	protected void printDCCDeclaration( final ICardPaymentPrinter.IEFTPrintableData cpd ) throws EFiscalPrinterException {		
		
		sendPredefinedPrint( 45, 128, "" );
		
		// The scheme is found by a case-insensitive substring search of the card name, and VISA is
		// tested before MASTERCARD. A name containing both words therefore takes the VISA entries,
		// and a null card name would throw NullPointerException.
		if( cpd.getCardName().toUpperCase().contains( "VISA" ) ) {
			if( "CARDPOINT".toUpperCase().equals( "CARDPOINT" ) ) {
				sendPredefinedPrint( 45, 129, "" );
				sendPredefinedPrint( 45, 130, "" );
				sendPredefinedPrint( 45, 131, "" );
				sendPredefinedPrint( 45, 132, "" );
				sendPredefinedPrint( 45, 133, "" );
				sendPredefinedPrint( 45, 134, "" );
				sendPredefinedPrint( 45, 135, "" );
				sendPredefinedPrint( 45, 136, "" );
				sendPredefinedPrint( 45, 137, "" );
				sendPredefinedPrint( 45, 138, "" );
				sendPredefinedPrint( 45, 139, "" );
				sendPredefinedPrint( 45, 140, "" );
				sendPredefinedPrint( 45, 160, "" );
				sendPredefinedPrint( 45, 161, "" );
				sendPredefinedPrint( 45, 162, "" );
				sendPredefinedPrint( 45, 163, "" );
				sendPredefinedPrint( 45, 164, "" );
				sendPredefinedPrint( 45, 165, "" );
				sendPredefinedPrint( 45, 166, "" );
				sendPredefinedPrint( 45, 167, "" );
			} else if( "CARDPOINT".toUpperCase().equals( "POLCARD" ) ) {
				sendPredefinedPrint( 45, 192, "" );
				sendPredefinedPrint( 45, 193, "" );
				sendPredefinedPrint( 45, 194, "" );
				sendPredefinedPrint( 45, 195, "" );
				sendPredefinedPrint( 45, 196, "" );
				sendPredefinedPrint( 45, 197, "" );
				sendPredefinedPrint( 45, 198, "" );
				sendPredefinedPrint( 45, 199, "" );
				sendPredefinedPrint( 45, 200, "" );
			}
		} else if( cpd.getCardName().toUpperCase().contains( "MASTERCARD" ) ) {
			if( "CARDPOINT".toUpperCase().equals( "CARDPOINT" ) ) {				
				sendPredefinedPrint( 45, 129, "" );
				sendPredefinedPrint( 45, 130, "" );
				sendPredefinedPrint( 45, 131, "" );
				sendPredefinedPrint( 45, 132, "" );
				sendPredefinedPrint( 45, 133, "" );
				sendPredefinedPrint( 45, 134, "" );
				sendPredefinedPrint( 45, 135, "" );
				sendPredefinedPrint( 45, 136, "" );
				sendPredefinedPrint( 45, 137, "" );
				sendPredefinedPrint( 45, 138, "" );
				sendPredefinedPrint( 45, 139, "" );
				sendPredefinedPrint( 45, 140, "" );
				sendPredefinedPrint( 45, 141, "" );
				sendPredefinedPrint( 45, 142, "" );
				sendPredefinedPrint( 45, 143, "" );
				sendPredefinedPrint( 45, 144, "" );
				sendPredefinedPrint( 45, 145, "" );
				sendPredefinedPrint( 45, 146, "" );
				sendPredefinedPrint( 45, 147, "" );
				sendPredefinedPrint( 45, 148, "" );
				sendPredefinedPrint( 45, 160, "" );
				sendPredefinedPrint( 45, 168, "" );
				sendPredefinedPrint( 45, 169, "" );
				sendPredefinedPrint( 45, 176, "" );
				sendPredefinedPrint( 45, 177, "" );
				sendPredefinedPrint( 45, 178, "" );
				sendPredefinedPrint( 45, 179, "" );
				sendPredefinedPrint( 45, 180, "" );
				sendPredefinedPrint( 45, 181, "" );
				sendPredefinedPrint( 45, 182, "" );
				sendPredefinedPrint( 45, 183, "" );
				sendPredefinedPrint( 45, 184, "" );				
			} else if( "CARDPOINT".toUpperCase().equals( "POLCARD" ) ) {
				sendPredefinedPrint( 45, 208, "" );
				sendPredefinedPrint( 45, 209, "" );
				sendPredefinedPrint( 45, 210, "" );
				sendPredefinedPrint( 45, 211, "" );
				sendPredefinedPrint( 45, 212, "" );
			}
		}
				
		// These closing entries are sent for every card, whichever scheme branch ran above.
		sendPredefinedPrint( 45, 224, "" );
		sendPredefinedPrint( 45, 225, "" );
		sendPredefinedPrint( 45, 226, "" );
		sendPredefinedPrint( 45, 227, "" );
		sendPredefinedPrint( 45, 228, "" );
	}

	/**
	 * Sends each EMV value only when it is non-empty, each to its own entry (113, 116, 117, 118).
	 * A null value would throw NullPointerException on length().
	 */
	protected void printEMVData( final ICardPaymentPrinter.IEFTPrintableData ccPaymentData ) throws EFiscalPrinterException {
		if( ccPaymentData.getEMV_AID().length() != 0 ) sendPredefinedPrint( 45, 113, ccPaymentData.getEMV_AID() );
		if( ccPaymentData.getEMV_AAC().length() != 0 ) sendPredefinedPrint( 45, 116, ccPaymentData.getEMV_AAC() );
		if( ccPaymentData.getEMV_TC().length() != 0 ) sendPredefinedPrint( 45, 117, ccPaymentData.getEMV_TC() );
		if( ccPaymentData.getEMV_ARQC().length() != 0 ) sendPredefinedPrint( 45, 118, ccPaymentData.getEMV_ARQC() );
	}

	/**
	 * The cancelled (C), declined (D) and not-executable (E) receipt methods all delegate to
	 * printRTCDE with their status letter, and copyFlag is not passed on.
	 */
	@Override
	public void printRTC( ICardPaymentPrinter.IEFTPrintableData ccPaymentData, boolean copyFlag ) throws ECardPaymentPrinterException {
		printRTCDE( ccPaymentData, 'C' );
	}

	@Override
	public void printRTD( ICardPaymentPrinter.IEFTPrintableData ccPaymentData, boolean copyFlag ) throws ECardPaymentPrinterException {
		printRTCDE( ccPaymentData, 'D' );
	}

	@Override
	public void printRTE( ICardPaymentPrinter.IEFTPrintableData ccPaymentData, boolean copyFlag ) throws ECardPaymentPrinterException {
		printRTCDE( ccPaymentData, 'E' );
	}
	
	/**
	 * Prints a receipt for a transaction that did not complete. It sends the header and amount,
	 * one status entry 42 with an optional message, then entry 44, EMV data and entry 119; no
	 * cashback or DCC entries are sent.
	 */
	protected void printRTCDE( ICardPaymentPrinter.IEFTPrintableData ccPaymentData, char paymentStatus ) throws ECardPaymentPrinterException {
		ICardPaymentPrinter.IEFTPrintableData cpd = ccPaymentData;

		try {
			sendPredefinedPrint( 45, 1, "" );
			
			printRTHeader( ccPaymentData );

			INumber trValue = TNumbersFactory.createNumber( cpd.getAmountTransaction() ).divideStd( TNumbersFactory.HUNDRED, 2 );
			sendPredefinedPrint( 45, cpd.getTransactionType().equals( "R" ) ? 39 : 35, trValue.toStringFormatted( "0.00" ) );
			
			// An unknown status character matches no case, so the receipt is printed without
			// entries 42 and 43.
			switch( paymentStatus ) {
				case 'C':
					// The status texts come from the Messages bundle. Only the declined and
					// not-executable cases add the processor's receipt message, converted and cut
					// to 29 characters, as entry 43.
					sendPredefinedPrint( 45, 42, Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.OPERACJA_PRZERWANA" ));
					break;
				case 'D':
					sendPredefinedPrint( 45, 42, Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.ODMOWA!" ));
					sendPredefinedPrint( 45, 43, TTools.strMax( convertPl( cpd.getMessageReceipt() ), 29 ) );
					break;
				case 'E':
					sendPredefinedPrint( 45, 42, Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.OPERACJA_NIEWYKONALNA" ));
					sendPredefinedPrint( 45, 43, TTools.strMax( convertPl( cpd.getMessageReceipt() ), 29 ) );
					break;
			}

			sendPredefinedPrint( 45, 44, "" );

			printEMVData( cpd );

			sendPredefinedPrint( 45, 119, "" );
			
		} catch( EFiscalPrinterException e ) {
			throw new ECardPaymentPrinterException( e.getMessage(), e );
		} finally {
			try { sendStandardPacket( "N" ); } catch( EFiscalPrinterException e ) { throw new ECardPaymentPrinterException( e.getMessage(), e ); }
		}
	}

	@Override
	public void printPrepaid( IPrepaidPrintableData ppytData, boolean copyFlag ) throws EPrepaidPrinterException {
		IPrepaidPrintableData pd = ppytData;
		
		try {
			
			StringBuilder sb = new StringBuilder();
			
			sb.append( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.POTWIERDZENIE_DOLADOWANIA_" ) ).append( "\n" );
			// The "$c" prefix is kept in the text and handed on to convertPrepaidInstrLine when
			// the text is printed; copyFlag only chooses between the copy and original labels.
			sb.append( String.format( "$c%s NR:\n"
					, copyFlag 
						? Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.KOPIA" )
						: Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.ORYGINAŁ" ) ) );
			
			// A non-empty hash code is cut by TTools.split with length 24, and every piece goes on
			// its own "$c"-prefixed line.
			if( pd.getHashCode().length() != 0 ) {
				String[] hashCodeTab = TTools.split( pd.getHashCode(), 24 );
				for( int i = 0; i < hashCodeTab.length; ++i ) {
					sb.append( String.format( "$c%s\n", hashCodeTab[i] ) );
				}
			}
			
			sb.append( "\n" );
			// Each field line uses a format pattern from the Messages bundle. Free-text values are
			// cut with strMax to the width shown in their key (19 for the cashier, 17 for the
			// product) so that the padded line does not grow past that width.
			sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Kasa__%19d" ), pd.getPOSNumber() ) );
			sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Kasjer%19s" ), TTools.strMax( convertPl( pd.getCashierName() ), 19 ) ) );
			sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Data_trans.____%10s" ), String.format( "%1$tF", pd.getDateTimeCurrent() ) ) );
			// Expiration date, TID, serial number and product name lines are optional, added only
			// when the value is present or non-empty; TID and serial number are cut to 21
			// characters.
			if( pd.getDateTimeExpiration() != null )
				sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Data_waznosci__%tF" ), pd.getDateTimeExpiration() ) );
			if( pd.getTID().length() != 0 )
				sb.append( String.format( "TID: %21s\n", TTools.strMax( pd.getTID(), 21 ) ) );
			if( pd.getSerialNo().length() != 0 )
				sb.append( String.format( "SN:  %21s\n", TTools.strMax( pd.getSerialNo(), 21 ) ) );
			if( pd.getProductName().length() != 0 )
				sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Tytulem_%17s" ), TTools.strMax( convertPl( pd.getProductName() ), 17 ) ) );
			sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Wartosc_PLN_%13s" ), pd.getValue().toStringFormatted( "0.00" ) ) );
			// A non-empty code is split with length 17, and each piece gets its own line with the
			// same bundle pattern.
			if( pd.getCode().length() != 0 ) {
				String[] telecodeTab = TTools.split( pd.getCode(), 17 );
				for( int i = 0; i < telecodeTab.length; ++i ) {
					sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.TELEKOD_%17s" ), telecodeTab[i] ) );
				}
			}
			// The "$l" marker separates the instructions from the fields; printInstructions later
			// puts this marker on its own line before word-wrapping.
			sb.append( "$l" ).append( pd.getInstructions() );
			
			System.out.println( pd.getCashierName() );
			
			printInstructions( sb.toString(), 26 );
			
		} catch( EFiscalPrinterException e ) {
			throw new EPrepaidPrinterException( e.getMessage(), e );
		} 
				
	}
	
	/**
	 * Converts the whole text with convertPl, wraps it into lines at most maxInstrLineWidth wide
	 * and prints them as entries with first argument 35. Entry 1 opens the printout, each line
	 * goes out as entry 3, and the closing packet follows.
	 */
	protected void printInstructions( final String instrStr, int maxInstrLineWidth ) throws EFiscalPrinterException {
		// Replacing "$l" with "\n$l\n" isolates the marker on a line of its own, so wrapping never
		// joins it to the surrounding words.
		String[] instrTab = TTools.wrapWordsToStrings( convertPl( instrStr ).replace( "$l", "\n$l\n" ), maxInstrLineWidth );

		// When wrapping yields no lines, the method returns before the opening entry, so nothing
		// is sent, not even the closing packet.
		if( instrTab.length == 0 )
			return;

		try {
		
			sendPredefinedPrint( 35, 1, "" );
			
			// Each printed line gets three leading spaces and is then passed to
			// convertPrepaidInstrLine with the same width, which receives any "$c" or "$l" markers
			// still in the line.
			for( String line : instrTab ) 
				sendPredefinedPrint( 35, 3, "   " + convertPrepaidInstrLine( line, maxInstrLineWidth ) );
		
		} finally {
			// The closing packet is sent even when a line fails, so the printer always receives
			// "N" after the opening entry.
			sendStandardPacket( "N" );
		}
	
	}
	
	@Override
	public void printCustomReport( final IFiscalPrinter.IFPCustomShiftReportDef customShiftReport ) throws EFiscalPrinterException {
		
		// The formatted operator name is converted and cut to 20 characters before being placed in
		// its report line.
		String cashier = TTools.strMax( convertPl( (formatCashierName( customShiftReport.getOperator() ) ) ), 20 );
		
		try {
		
			StringBuilder sb = new StringBuilder();
			sb.append( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.ROZLICZENIE_ZMIANY_KASJERA" ) );
			// The report's own print time is taken from a new GregorianCalendar at the moment of
			// building, separate from the shift begin and end times.
			sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Data_%1$tF_%1$tR" ), new GregorianCalendar() ) );
			sb.append( "\n" );
			sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Nazwisko_%20s" ), cashier ) );
			sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Poczatek_%1$tF_%1$tR" ), customShiftReport.getShiftBeginTime().getCalendar() ) );
			sb.append( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Koniec___%1$tF_%1$tR" ), customShiftReport.getShiftEndTime().getCalendar() ) );
			sb.append( "\n" );
			
			sb.append( "--------------------------\n" );
			sb.append( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.|________OPERACJE________|") );
			sb.append( "--------------------------\n" );
			
			// Counts are turned into strings first and then formatted with the bundle pattern's
			// string width; the whole line is converted by convertPl after formatting.
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.ILOSC_PARAGONOW_%9s" )
					, String.valueOf( customShiftReport.getTotalReceiptCount() ) ) ) );
			
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.ILOSC_PAR._ANUL._%8s" )
					, String.valueOf( customShiftReport.getTotalCanceledReceiptCount() ) ) ) );

			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.ILOSC_STORNO_%12s" )
					, String.valueOf( customShiftReport.getTotalStornoCount() ) ) ) );

			sb.append( "--------------------------\n" );
			sb.append( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.|_________OBROTY_________|") );
			sb.append( "--------------------------\n" );
			
			// Monetary totals are formatted by formatRepVal2 before being right-aligned in the
			// width given by each bundle pattern.
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.SPRZEDAZ_CAL._%11s" )
					, formatRepVal2( customShiftReport.getTotalSale() ) ) ) );
			
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.SPRZEDAZ_GOT._%11s" )
					, formatRepVal2( customShiftReport.getTotalCashSale() ) ) ) );

			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.ZAP._ZA_RACHUNKI%9s" )
					, formatRepVal2( customShiftReport.getTotalBill() ) ) ) );

			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.GOT._ZA_RACHUNKI%9s" )
					, formatRepVal2( customShiftReport.getTotalCashInForBill() ) ) ) );

			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.ZAKUP_DOLADOWAN_%9s" )
					, formatRepVal2( customShiftReport.getTotalPrepaid() ) ) ) );

			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.OPAK._SPRZEDANE_%9s" )
					, formatRepVal2( customShiftReport.getTotalDeposit() ) ) ) );

			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.OPAK._ZWROCONE_%10s" )
					, formatRepVal2( customShiftReport.getTotalDepositReturned() ) ) ) );

			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.WPLATY_%18s" )
					, formatRepVal2( customShiftReport.getTotalCashIn() ) ) ) );

			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.WYPLATY_%17s" )
					, formatRepVal2( customShiftReport.getTotalCashOut() ) ) ) );
			
			sb.append( "--------------------------\n" );
			sb.append( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.|_______STAN_KASY________|") );
			sb.append( "--------------------------\n" );
			
			// Sekcja dla waluty domyślnej
			//
			for( IFiscalPrinter.IFPPayment payment : customShiftReport.getPaymentInfo() ) {
				if( payment.isDefaultCurrency() ) sb.append( printPaymentSection( payment ) );
			}
			// Sekcje dla walut obcych
			//
			for( IFiscalPrinter.IFPPayment payment : customShiftReport.getPaymentInfo() ) {
				if( ! payment.isDefaultCurrency() ) sb.append( printPaymentSection( payment ) );
			}
			
			// Three blank lines leave room above the centered dotted signature line and its
			// caption.
			sb.append( "\n" );
			sb.append( "\n" );
			sb.append( "\n" );
			
			sb.append( String.format( "$c%s\n", "...................." ) );
			sb.append( String.format( "$c%s\n", Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.Podpis" ) ) );
			
			printInstructions( sb.toString(), 26 );
			
		} catch( EFiscalPrinterException e ) {
			throw new EFiscalPrinterException( e.getMessage(), e );
		}		
	}

	/**
	 * Builds the text of one currency section for the shift report. The cash line and the change
	 * line are always present; the remaining lines depend on whether the currency is the default
	 * one.
	 */
	private StringBuilder printPaymentSection( final IFiscalPrinter.IFPPayment paymentInfo ) throws EFiscalPrinterException {
		StringBuilder sb = new StringBuilder();

		// The currency code is converted, then padded or cut with spaces to exactly three
		// characters. The dashed title is right-aligned in 26 columns, so a code of any length
		// gives a title of the same width.
		sb.append( String.format( "%26s\n", String.format( "----------- %s ----------", TTools.strMinMax( convertPl( paymentInfo.getCurrencyCode() ), 3, 3, ' ' ) ) ) );
		sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.GOTOWKA_%17s" ), formatRepVal2( paymentInfo.getCash() ) ) ) );
		
		// Only foreign currencies print their current rate, and only the default currency prints
		// the card, credit, check, coupon, transfer and other payment lines.
		if( ! paymentInfo.isDefaultCurrency() )
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.AKTUALNY_KURS_%11s" ), formatRepVal2( paymentInfo.getCurrencyRate() ) ) ) );
		
		if( paymentInfo.isDefaultCurrency() ) {
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.KARTY_PLATNICZE_%9s" ), formatRepVal2( paymentInfo.getCard() ) ) ) );
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.KARTY_KREDYTOWE_%9s" ), formatRepVal2( paymentInfo.getCredit() ) ) ) );
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.CZEKI_%19s" ), formatRepVal2( paymentInfo.getCheck() ) ) ) );
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.BONY_%20s" ), formatRepVal2( paymentInfo.getCoupon() ) ) ) );
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.PRZELEWY_%16s" ), formatRepVal2( paymentInfo.getMoneyTransfer() ) ) ) );
			sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.INNE_%20s" ), formatRepVal2( paymentInfo.getResidual() ) ) ) );
		}

		// Change is appended last, after whichever of the two line sets was chosen above.
		sb.append( convertPl( String.format( Messages.getInstance().getString( "TFiscalPrinterUposFPT260FV2.RESZTA_GOT._%13s" ), formatRepVal2( paymentInfo.getChange() ) ) ) );
		
		return sb;
	}
	
}
