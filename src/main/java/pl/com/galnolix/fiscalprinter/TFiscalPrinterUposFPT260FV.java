package pl.com.galnolix.fiscalprinter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.EOrderNumberException;
import pl.com.galnolix.kitchenserverdisplay.ETransportOrderException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.CommunicationConstants;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TBitSet;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TFiscalPrinterUposFPT260FV extends AFiscalPrinter implements IFiscalPrinter {

	protected static final byte MFB = (byte) 0x80;
	protected static final byte MFE = (byte) 0x83;
	protected static final byte MFB1 = (byte) 0x81;
	protected static final byte MFB2 = (byte) 0x82;
	protected static final byte SEP = (byte) 0x00;

	protected final TBytes tMFB = new TBytes(MFB);
	protected final TBytes tMFE = new TBytes(MFE);
	protected final TBytes tMFB1 = new TBytes(MFB1);
	protected final TBytes tMFB2 = new TBytes(MFB2);
	protected final TBytes tSEP = new TBytes(SEP);
	protected final TBytes tESC = new TBytes((byte) 27); // ESC

	protected boolean initialized;
	protected IFPOperator operator;
	protected String ecrNumber;
	protected String shopNumber;
	protected INumber total;
	protected INumber totalDiscount;

	private static final int CNT_VAT_RATES = 7;
	private static final int VAT_UNDEFINED = -2;
	private static final int VAT_ZW = -1;
	protected int vatRates[];

	TFiscalPrinterUposFPT260FV( ISIngleSectionConfigParams cfgRoot,
								ISIngleSectionConfigParams cfgSubstitute,
								IEventJournal eventJournal,
								ISerialPort port ) {
		super( cfgRoot, cfgSubstitute, eventJournal, port );
		initialized = false;
		total = TNumbersFactory.ZERO;
		totalDiscount = TNumbersFactory.ZERO;
		vatRates = new int[CNT_VAT_RATES];
		for( int i = 0; i < vatRates.length; i++ )
			vatRates[i] = VAT_UNDEFINED;
	}

	@Override
	public boolean isInTransaction() throws EFiscalPrinterException {
		byte packet [][] = new byte[3][];
		int ix = 0;
		boolean result = false;
		packet[ix++] = tESC.asTab();
		packet[ix++] = new TBytes( "+" ).asTab();
		packet[ix++] = new TBytes( (byte) 1 ).asTab();
		byte [] resp = sendAndReceive( new TPacket( packet ) );
		try {
			if( resp[1] == 8 ) {
				debugIt("PC:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.anulowanie_wydruku_predefiniowanego_raportu"), 0);
				sendStandardPacket( "N" );
			}

		} catch( EFiscalPrinterException e ) {
		}

		if( resp[0] != (byte) 0 || resp[1] != (byte) 0 )
			result = true; // w trakcie paragonu

		return result;
	}

	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod() {
		if( cfgPrintLineDiscount )
			return FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_1;

		return FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
	}

	@Override
	public void initialize() throws EFiscalPrinterException {

		if( initialized )
			return;

		initialized = true;
		try {
			openConnection();
			readVatRates();
		} catch( EFiscalPrinterException e ) {
			initialized = false;
			throw e;
		}
		try {
			correctPrinterClock( false );
		} catch( EFiscalPrinterException e ) {
			debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_podczas_korygowania_czasu_na_drukarce"), 0);
		}

	}

	@Override
	public void closeConnection() {
		if( port != null )
			port.close();
		initialized = false;
	}


	@Override
	public IFPStatus getPrinterStatus( int flags ) throws EFiscalPrinterException {
		String step = "?";
		initialize();
		
		int cnt = 0;
		for( int rate : vatRates )
			if( rate != VAT_UNDEFINED )
				cnt++;
		
		TFPStatus stat = new TFPStatus( cnt, "UPOS FP-T260FV" );

		// liczniki
		if( (flags & STATUS_RQ_RECEIPT_NUMBER) > 0 ) {
			try {
				stat.receiptCount = readSingleCounter( "day_n.rcpt_clos" );
				stat.isReceiptCount = true;
			} catch( EFiscalPrinterException e ) {
				debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_odczytu_licznika_day_n.rcpt_clos"), 0);
			}

			try {
				stat.invoiceCount = readSingleCounter( "day_n.inv_clos" );
				stat.isInvoiceCount = true;
			} catch( EFiscalPrinterException e ) {
				debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_odczytu_licznika_day_n.inv_clos"), 0);
			}

			try {
				stat.reportCount = readSingleCounter( "grn_n.day_clos" );
				stat.isReportCount = true;
			} catch( EFiscalPrinterException e ) {
				debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_odczytu_licznika_grn_n.day_clos"), 0);
			}
		}

		// stan gotowki
		if( (flags & STATUS_RQ_CASH) > 0 ) {
			stat.isCash = false;
		}

		// totalizery paragonow
		if( (flags & STATUS_RQ_TOTALIZERS) > 0 ) {
			INumber[] total = readCounters( "day.tot.v" );
			INumber[] totalVat = readCounters( "day.vat.v" );
			int t = 0;
			for( int i = 0; i < vatRates.length; i++ )
				if( vatRates[i] != VAT_UNDEFINED ) {
					INumber vatRate = vatRates[i] == VAT_ZW ? TNumbersFactory.ZERO : TNumbersFactory.createNumber( vatRates[i] ).divideStd( TNumbersFactory.HUNDRED, 2 );
					INumber sale = total[i];
					INumber vat = sale.subtract( totalVat[i] );

					stat.setTotalizer( t++, vatRate, vatRates[i] == VAT_ZW, (char) (i + 'A'), vat, sale );
				}
			stat.isTotalizers = true;
		}

		// totalizery faktur
		if( (flags & STATUS_RQ_TOTALIZERS_FV) > 0 ) {
			INumber[] total = readCounters( "day.inv_tot.v" );
			INumber[] totalVat = readCounters( "day.inv_vat.v" );
			int t = 0;
			for( int i = 0; i < vatRates.length; i++ )
				if( vatRates[i] != VAT_UNDEFINED ) {
					INumber vatRate = vatRates[i] == VAT_ZW ? TNumbersFactory.ZERO : TNumbersFactory.createNumber( vatRates[i] ).divideStd( TNumbersFactory.HUNDRED, 2 );
					INumber sale = total[i];
					INumber vat = sale.subtract( totalVat[i] );

					stat.setTotalizerFV( t++, vatRate, vatRates[i] == VAT_ZW, (char) (i + 'A'), vat, sale );
				}
			stat.isTotalizersFV = true;
		}

		// pozostale informacje
		if( (flags & STATUS_RQ_SERVICEINFO) > 0 ) {
			try {
				step = "grn_n.fm_serv";
				stat.ramClearCount = readSingleCounter( "grn_n.fm_serv" );

				step = "uniueNumber";
				String uniqueNumber = new String( sendAndReceive( "LP" ) );
				int p = uniqueNumber.indexOf( '\n' );
				stat.uniqueNumber = uniqueNumber.substring( 0, p );

				step = "firmwareVersion";
				String firmwareVersion = new String( sendAndReceive( "Lcsoftware.version" ) );
				stat.firmwareVersion = TTools.selectWord( firmwareVersion, 1, "\n" );
				
				step = "fiscalMode";
				stat.workMode = readLongStatusBit( 3, 0 ) ? FPWorkMode.FISCAL : FPWorkMode.TRAINING;

				stat.isRAMClearCount = true;
				stat.isUniqueNumber = true;
				stat.isVersionInfo = true;
				stat.isWorkMode = true;

			} catch( EFiscalPrinterException e ) {
				debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_odczytu_tiotalizera/licznika_") + step, 0);
			}
		}
		return stat;
	}


	@Override
	public IFPTransactionId beginFiscalReceipt( IFPOperator operator, String ecrNumber, String sysNumer, boolean withNip, IFPAirlineTicketInfo ticketInfo, String shopNumber ) throws EFiscalPrinterException {
		debugIt( "", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.#############_Rozpoczecie_transakcji_nr_sys._") + sysNumer + " #################", 1 );
		cancelReceiptLow();
		this.operator = operator;
		this.ecrNumber = ecrNumber;
		this.shopNumber = shopNumber;

		int receiptNo = readSingleCounter( "day_n.rcpt_clos" );

		debugIt( "", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.###_Licznik_zakonczonych_paragonow_na_drukarce_") + receiptNo, 1 );

		if( openedReceiptId != null ) {
			debugIt( "", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.___###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu"), 0 );
			if( sysNumer.compareTo( ((TTransactionId) openedReceiptId).systemNo ) == 0 ) {
				debugIt( "", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.___#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0 );
				if( receiptNo == ((TTransactionId) openedReceiptId).dfParNum ) {
					debugIt( "", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.___#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0 );
					openedReceiptId = null;
				} else {
					debugIt( "", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.___#_-_zmiana_numeru_paragonu_na_drukarce_") + ((TTransactionId) openedReceiptId).dfParNum + Messages.getInstance().getString("TFiscalPrinterUposFPT260FV._na_") + receiptNo, 0 );
					debugIt( "", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.___#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"), 0 );
					((TTransactionId) openedReceiptId).simulateMode = true;
				}
			} else {
				debugIt( "", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.___#_-_numer_systemowy_sie_nie_zgadza"), 0 );
				openedReceiptId = null;
			}
		}
		if( openedReceiptId == null ) {
			sendStandardPacket( "C" ); // rozpoczecie drukowania paragonu
			openedReceiptId = new TTransactionId( sysNumer, receiptNo );
		}
		resetReceipt();
		return openedReceiptId;
	}


	@Override
	public void printRecItem( IFPTransactionId id, String name, String group, IFPVatRate vatRate, INumber amount, INumber price, IFPDiscount discount, String[] addText, String refInfo, boolean descriptionOnly ) throws EFiscalPrinterException {
		printRecItem( id, name, group, vatRate, amount, price, discount, false );
	}


	@Override
	public void stornoRecItem( IFPTransactionId id, String name, String group, IFPVatRate vatRate, INumber amount, INumber price, IFPDiscount discount ) throws EFiscalPrinterException {
		printRecItem( id, name, group, vatRate, amount, price, discount, true );
	}



	protected void printRecItem( IFPTransactionId id, String name, String group, IFPVatRate vatRate, INumber amount, INumber price, IFPDiscount discount, boolean storno ) throws EFiscalPrinterException {
		String lineDescr, lineFor, lineValue, lineVat, parameter;
		parameter = "a";
		INumber fPrice = price;
		IFPDiscount fHarmonizedDiscount = discount;
		INumber lineDiscount = TNumbersFactory.ZERO;

		throwBadReceiptId( id );
		if( id != null && ((TTransactionId) id).simulateMode )
			return;
		

		if( cfgPrintLineDiscount == true ) {
			if( discount.getType() == FPDiscountType.RATE ) {
				fHarmonizedDiscount = new TDiscount( price, amount, discount );
			}
			lineDiscount = fHarmonizedDiscount.getValue();
		} else {
			fPrice = calculateItemValue( TNumbersFactory.ONE, price, discount, FPRecItemRoundupMethod.DISCOUNT_IN_PRICE );
			fHarmonizedDiscount = new TDiscount();
			lineDiscount = amount.multiply( price ).round( 2 ).subtract( amount.multiply( fPrice ).round( 2 ) );
		}

		lineDescr = String.format( "%s\0", formatItemName( convertPl( name ), vatRate, 1, 40, ' ' ) );
		lineFor = String.format( "%s%s * %s", amount.toStringFormattedNoTrailingZeros( 3 ), group, fPrice.toStringFormatted( "0.00" ) );
		INumber value = amount.multiply( fPrice ).round( 2 );

		if( storno ) {
			value = value.negate();
			lineDiscount = lineDiscount.negate();
		}

		lineValue = value.toStringFormatted( "0.00" );

		lineVat = String.valueOf( getVatDigit( vatRate ) ).toUpperCase();

		if( storno )
			parameter = "c";


		// Stornowanie pozycji rabatowej
		if( cfgPrintLineDiscount == true && storno == true ) {
			if( fHarmonizedDiscount.getType() == FPDiscountType.VALUE ) {
				String actionDiscount = "a";
				if( storno )
					actionDiscount = "c";

				if( discount.getValue().signum() > 0 ) {
					String lineDiscountV = fHarmonizedDiscount.getValue().toStringFormatted( "0.00" );
					sendStandardPacket( "d" + lineDescr + actionDiscount, "A" + lineDiscountV, lineVat );
				} else {
					String lineDiscountV = fHarmonizedDiscount.getValue().negate().toStringFormatted( "0.00" );
					sendStandardPacket( "d" + lineDescr + actionDiscount, "U" + lineDiscountV, lineVat );
				}
			}

			value = calculateItemValue( amount, fPrice, fHarmonizedDiscount, getRecItemRoundupMethod() ).negate();
		}


		sendStandardPacket( "D" + lineDescr + lineFor, parameter + lineValue, lineVat );

		if( cfgPrintLineDiscount == true && storno == false ) {
			// Sprzedaz bez storna - rabat drukowany po pozycji
			if( fHarmonizedDiscount.getType() == FPDiscountType.VALUE ) {
				String actionDiscount = "a";
				if( storno )
					actionDiscount = "c";

				if( discount.getValue().signum() > 0 ) {
					String lineDiscountV = fHarmonizedDiscount.getValue().toStringFormatted( "0.00" );
					sendStandardPacket( "d" + lineDescr + actionDiscount, "A" + lineDiscountV, lineVat );
				} else {
					String lineDiscountV = fHarmonizedDiscount.getValue().negate().toStringFormatted( "0.00" );
					sendStandardPacket( "d" + lineDescr + actionDiscount, "U" + lineDiscountV, lineVat );
				}
			}
			value = calculateItemValue( amount, fPrice, fHarmonizedDiscount, getRecItemRoundupMethod() );
		}

		total = total.add( value );
		totalDiscount = totalDiscount.add( lineDiscount );
	}


	@Override
	public void printRecPackage( IFPTransactionId id, String name, INumber amount, INumber unitPrice, IFPDiscount discount ) throws EFiscalPrinterException {
		throwBadReceiptId( id );
		if( id != null && ((TTransactionId) id).simulateMode )
			return;
		
		boolean sale = amount.signum() >= 0;

		if( sale == true ) {
			packagesSold.add( name, amount, unitPrice );
		} else {
			packagesReturned.add( name, amount.abs(), unitPrice );
		}

		if( cfgShowPackagesOnDisplay ) {
			INumber value = amount.abs().multiply( unitPrice ).round( 2 );
			try {
				sendStandardPacket( "O", sale ? "a" : "c", value.toStringFormatted( "0.00" ) );
			} catch( EFiscalPrinterException e ) {
				debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_podczas_drukowania_linii_opakowania"), 0 );
			}
		}
	}


	@Override
	public void stornoRecPackage( IFPTransactionId id, String name, INumber amount, INumber unitPrice ) throws EFiscalPrinterException {
		throwBadReceiptId( id );
		if( id != null && ((TTransactionId) id).simulateMode )
			return;
		
		boolean sale = amount.signum() >= 0;

		if( sale == true ) {
			packagesSold.sub( name, amount, unitPrice );
		} else {
			packagesReturned.sub( name, amount.abs(), unitPrice );
		}

		if( cfgShowPackagesOnDisplay ) {
			INumber value = amount.abs().multiply( unitPrice ).round( 2 );
			try {
				sendStandardPacket( "O", sale ? "c" : "a", value.toStringFormatted( "0.00" ) );
			} catch( EFiscalPrinterException e ) {
				debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_podczas_drukowania_linii_opakowania"), 0 );
			}
		}
	}


	@Override
	public void endFiscalReceipt( IFPTransactionId id, INumber paid, IFPDiscount discount, IFPPayment[] payments, IFPTransactionExtInfo[] infos ) throws EFiscalPrinterException {
		String s, r, q;

		throwBadReceiptId( id );
		if( id != null && ((TTransactionId) id).simulateMode ) {
			openedReceiptId = null;
			return;
		}

		// Sprawdzenie czy mozna wydrukowac opakowania
		int receiptNo = readSingleCounter( "day_n.rcpt_clos" );
		boolean packagesPrinted = false;
		if( cfgShowPackagesOnDisplay == false && (packagesSold.count() + packagesReturned.count()) != 0 ) {
			packagesPrinted = true;
		}

		s = "a" + (paid != null ? paid : total).toStringFormatted( "0.00" );

		sendStandardPacket( "T", s );
		printReceiptAddLine( 'f', "" );

		// Rabaty
		if( totalDiscount.isZero() == false ) {
			printReceiptAddLine( 'k', totalDiscount );
		}

		for( IFPTransactionExtInfo i : infos ) {
			switch( i.getType() ) {
			case CUSTOMER_CARD:
				printReceiptAddLine( 'o', i.getInfo() );
				break;
			case LS_POINTS:
				printReceiptAddLine( 'q', i.getInfo() );
				break;
			case LS_POINTS_TOTAL:
				printReceiptAddLine( 'n', i.getInfo() );
				break;
			case TRANSACTION_NUMBER:
				printReceiptAddLine( 'R', i.getInfo() );
				break;
			default:
				break;
			}
		}


		printReceiptAddLine( 'f', "" );
		String defaultCurrencyCode = "PLN";
		for( IFPPayment pay : payments ) {
			if( pay.isDefaultCurrency() ) {
				defaultCurrencyCode = pay.getCurrencyCode();
				printReceiptAddLine( 'E', pay.getCash() );
				if( pay.getCard().isZero() == false )
					printReceiptAddLine( 't', pay.getCard() );
				if( pay.getCheck().isZero() == false )
					printReceiptAddLine( 'F', pay.getCheck() );
				if( pay.getCoupon().isZero() == false )
					printReceiptAddLine( 'a', pay.getCoupon() );
				if( pay.getCredit().isZero() == false )
					printReceiptAddLine( 'G', pay.getCredit() );
				if( pay.getMoneyTransfer().isZero() == false )
					printReceiptAddLine( 'a', pay.getMoneyTransfer() );
				if( pay.getResidual().isZero() == false )
					printReceiptAddLine( 'a', pay.getResidual() );
				if( pay.getChange().isZero() == false ) {
					printReceiptAddLine( 'B', pay.getChange() );
				}
			}
		}

		// Reszta walut
		for( IFPPayment pay : payments ) {
			if( pay.isDefaultCurrency() == false ) {
				if( pay.getTotalInCurrency().isZero() == false ) {
					r = pay.getCurrencyRate().toStringFormatted( "0.0000" );
					q = defaultCurrencyCode + "-" + pay.getCurrencyCode();
					r = "c" + r + "\n" + q;
					sendStandardPacket( r );
				}
			}
		}

		// Opakowania
		if( packagesPrinted == true ) {
			if( (packagesSold.count() + packagesReturned.count()) != 0 )
				printReceiptAddLine( 'f', "" );

			for( int i = 0; i < packagesSold.count(); i++ ) {
				AFiscalPrinter.TPackagesList.TPackage p = packagesSold.get( i );
				sendStandardPacket( "ra", p.getAmount().toStringFormatted( "0.00" ) + " x " + p.getPrice().toStringFormatted( "0.00" ), p.getValue().toStringFormatted( "0.00" ) );
			}

			for( int i = 0; i < packagesReturned.count(); i++ ) {
				AFiscalPrinter.TPackagesList.TPackage p = packagesReturned.get( i );
				sendStandardPacket( "rc", p.getAmount().toStringFormatted( "0.00" ) + " x " + p.getPrice().toStringFormatted( "0.00" ), p.getValue().toStringFormatted( "0.00" ) );
			}
		}

		// Dodatkowe linie z konfiguracji

		if( cfgDodLinia[0].isEmpty() == false ) {
			printReceiptAddLine( 'h', cfgDodLinia[0] );
		}
		if( cfgDodLinia[1].isEmpty() == false ) {
			printReceiptAddLine( 'h', cfgDodLinia[1] );
		}
		if( cfgDodLinia[2].isEmpty() == false ) {
			printReceiptAddLine( 'h', cfgDodLinia[2] );
		}

		sendStandardPacket( "E" ); // koniec paragonu

		// Sprawdzenie czy licznik zwiekszyl sie o ile zostal naliczony paragon
		if( readSingleCounter( "day_n.rcpt_clos" ) != receiptNo + 1 ) {
			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_podczas_drukowania_zakonczenia_transakcji") );
		}
		debugIt( "", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.###_Zakonczono_poprawnie"), 0 );

		// Zniszcz uchwyt do transakcji
		openedReceiptId = null;
	}

	@Override
	public void cancelReceipt() throws EFiscalPrinterException {
		if( openedReceiptId != null ) {
			int receiptNum = readSingleCounter( "day_n.rcpt_clos" );
			if( ((TTransactionId) openedReceiptId).dfParNum == receiptNum - 1 ) {
				// Paragon zostal juz wydrukowany na drukarce.
				debugIt( "", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0 );
				throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."), getErrorDescription( EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, 0 ) );
			}
		}
		cancelReceiptLow();
		resetReceipt();
	}


	protected void cancelReceiptLow() throws EFiscalPrinterException {
		if( isInTransaction() == false )
			return;

		sendStandardPacket( "T", "c" );
	}

	@Override
	public void cashIn( IFPOperator operator, String ecrNumber, INumber amount, String docTitle, String description ) throws EFiscalPrinterException {
		cashInOut( operator, amount, description, true, "" );
	}


	@Override
	public void cashOut( IFPOperator operator, String ecrNumber, INumber amount, String docTitle, String description ) throws EFiscalPrinterException {
		cashInOut( operator, amount, description, false, "" );
	}


	@Override
	public void cashIn( IFPOperator operator, String ecrNumber, String docTitle, String description, IFPCurrencyPayment[] payments ) throws EFiscalPrinterException {
		for( IFPCurrencyPayment payment : payments ) {
			cashInOut( operator, payment.getValue(), description, true, payment.getCode() );
		}
	}


	@Override
	public void cashOut( IFPOperator operator, String ecrNumber, String docTitle, String description, IFPCurrencyPayment[] payments ) throws EFiscalPrinterException {
		for( IFPCurrencyPayment payment : payments ) {
			cashInOut( operator, payment.getValue(), description, false, payment.getCode() );
		}
	}


	protected void cashInOut( IFPOperator operator, INumber amount, String description, boolean cashIn, String currCode ) throws EFiscalPrinterException {
		String a = "";
		int cList = 8;
		sendPredefinedPrint( cList, 1, "" );
		sendPredefinedPrint( cList, cashIn ? 2 : 3, "" );
		sendPredefinedPrint( cList, 4, String.format( "%1$tF %1$tR", new GregorianCalendar() ) );
		sendPredefinedPrint( cList, 4, "" );
		if( description.length() != 0 )
			a = String.format( "%s (%s)", TTools.strMax( formatCashierName( operator ), 3 ), TTools.strMax( description, 19 ) );
		else
			a = String.format( "%25s", TTools.strMax( formatCashierName( operator ), 25 ) );
		sendPredefinedPrint( cList, 6, convertPl( a ) );

		// Kwota

		if( currCode.length() == 0 )
			a = String.format( "%25s", amount.toStringFormatted( "0.00" ) );
		else {
			String currCodeAligned = TTools.strMax( currCode, 3 );
			a = String.format( "%22s%3s", amount.toStringFormatted( "0.00" ), convertPl( currCodeAligned ) );
		}
		sendPredefinedPrint( cList, 7, a );
		sendPredefinedPrint( cList, 8, "" );
		sendStandardPacket( "N" );
	}


	@Override
	public IDateTime getDeviceDateTime() throws EFiscalPrinterException {
		int day, mon, year, hour, min, sec;
		String response = new String( sendAndReceive( "LG" ) );
		hour = Integer.valueOf( response.substring( 0, 2 ) );
		min = Integer.valueOf( response.substring( 2, 4 ) );
		day = Integer.valueOf( response.substring( 4, 6 ) );
		mon = Integer.valueOf( response.substring( 6, 8 ) );
		year = Integer.valueOf( response.substring( 8, 10 ) ) + 2000;
		sec = Integer.valueOf( response.substring( 10, 12 ) );

		try {
			return TDateTimeFactory.createDateTime( year, mon, day, hour, min, sec );
		} catch( EInvalidDateTimeException e ) {
			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_podczas_odczytu_czasu_z_drukarki"), e );
		}
	}


	@Override
	public void operatorLogOn( IFPOperator operator, String ecrNumber ) throws EFiscalPrinterException {
		int op = 0;
		try {
			op = Integer.valueOf( ecrNumber );
		} catch( NumberFormatException e ) {
		}
		String name = TTools.strMax( convertPl( formatCashierName( operator ) ), 21 );
		sendStandardPacket( String.format( "J%03d%s", op, name ) );
		if( cfgPrintCashierLogins ) {
			operatorLogOnOff( operator, ecrNumber, true );
		}

	}


	@Override
	public void operatorLogOff( IFPOperator operator, String ecrNumber ) throws EFiscalPrinterException {
		if( cfgPrintCashierLogins ) {
			operatorLogOnOff( operator, ecrNumber, false );
		}
	}


	protected void operatorLogOnOff( IFPOperator operator, String ecrNumber, boolean logOn ) throws EFiscalPrinterException {
		int cList = 6;
		sendPredefinedPrint( cList, 1, "" );
		sendPredefinedPrint( cList, logOn ? 2 : 3, "" );
		sendPredefinedPrint( cList, 4, "" );
		{
			String s = String.format( "%15s", ecrNumber );
			sendPredefinedPrint( cList, 7, s );
		}
		{
			String s = String.format( "%15s", TTools.strMax( convertPl( formatCashierName( operator ) ), 15 ) );
			sendPredefinedPrint( cList, 10, s );
		}
		sendStandardPacket( "N" );
	}


	@Override
	public void openDrawer(){
		try {
			sendStandardPacket( "X00" );
		} catch( EFiscalPrinterException e ) {
			debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_podczas_otwierania_szuflady"), 0 );
		}
	}


	@Override
	public void paperFeed( int lines ) throws EFiscalPrinterException {
		sendStandardPacket( "sFR1" );
	}


	@Override
	public void printCustomReport( IFPCustomShiftReportDef def ) throws EFiscalPrinterException {
		String name = TTools.strMax( convertPl( formatCashierName( def.getOperator() ) ), 20 );

		try {

			int clist = 11;
			sendPredefinedPrint( clist, 1, "" );
			sendPredefinedPrint( clist, 3, "" );
			sendPredefinedPrint( clist, 4, String.format( "%1$tF %1$tR", new GregorianCalendar() ) );
			sendPredefinedPrint( clist, 5, "" );
			sendPredefinedPrint( clist, 7, name );
			sendPredefinedPrint( clist, 8, String.format( "%1$tF %1$tR", def.getShiftBeginTime().getCalendar() ) );
			sendPredefinedPrint( clist, 9, String.format( "%1$tF %1$tR", def.getShiftEndTime().getCalendar() ) );

			sendPredefinedPrint( clist, 16, "" );
			sendPredefinedPrint( clist, 23, "-----------------------" );
			sendPredefinedPrint( clist, 23, Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.|______OPERACJE_______|") );
			sendPredefinedPrint( clist, 23, "-----------------------" );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.ILOSC_PARAGONOW") ) );
			sendPredefinedPrint( clist, 25, String.valueOf( def.getTotalReceiptCount() ) );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.ILOSC_PAR._ANULOWANYCH") ) );
			sendPredefinedPrint( clist, 25, String.valueOf( def.getTotalCanceledReceiptCount() ) );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.ILOSC_STORNO") ) );
			sendPredefinedPrint( clist, 25, String.valueOf( def.getTotalStornoCount() ) );


			sendPredefinedPrint( clist, 23, "-----------------------" );
			sendPredefinedPrint( clist, 23, Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.|_______OBROTY________|") );
			sendPredefinedPrint( clist, 23, "-----------------------" );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.SPRZEDAZ_CALKOWITA") ) );
			sendPredefinedPrint( clist, 25, formatRepVal2( def.getTotalSale() ) );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.SPRZEDAZ_GOTOWKOWA") ) );
			sendPredefinedPrint( clist, 25, formatRepVal2( def.getTotalCashSale() ) );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.ZAPLATY_ZA_RACHUNKI") ) );
			sendPredefinedPrint( clist, 25, formatRepVal2( def.getTotalBill() ) );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.GOTOWKA_ZA_RACHUNKI") ) );
			sendPredefinedPrint( clist, 25, formatRepVal2( def.getTotalCashInForBill() ) );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.ZAKUP_DOLADOWAN") ) );
			sendPredefinedPrint( clist, 25, formatRepVal2( def.getTotalPrepaid() ) );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.OPAKOWANIA_SPRZEDANE") ) );
			sendPredefinedPrint( clist, 25, formatRepVal2( def.getTotalDeposit() ) );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.OPAKOWANIA_ZWROCONE") ) );
			sendPredefinedPrint( clist, 25, formatRepVal2( def.getTotalDepositReturned() ) );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.WPLATY") ) );
			sendPredefinedPrint( clist, 25, formatRepVal2( def.getTotalCashIn() ) );

			sendPredefinedPrint( clist, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.WYPLATY") ) );
			sendPredefinedPrint( clist, 25, formatRepVal2( def.getTotalCashOut() ) );

			sendPredefinedPrint( clist, 23, "-----------------------" );
			sendPredefinedPrint( clist, 23, Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.|______STAN_KASY______|") );
			sendPredefinedPrint( clist, 23, "-----------------------" );

			for( IFPPayment payment : def.getPaymentInfo() ) {
				if( payment.isDefaultCurrency() )
					printPaymentSection( payment );
			}

			for( IFPPayment payment : def.getPaymentInfo() ) {
				if( payment.isDefaultCurrency() == false )
					printPaymentSection( payment );
			}

			sendPredefinedPrint( clist, 18, "" );

		} finally {
			sendStandardPacket( "N" );
		}
	}


	private void printPaymentSection( IFPPayment payment ) throws EFiscalPrinterException {
		int c = 11;
		String name = TTools.strMinMax( convertPl( payment.getCurrencyCode() ), 3, 3, ' ' );
		sendPredefinedPrint( c, 23, String.format( "--------- %s ---------", name ) );

		sendPredefinedPrint( c, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.STAN_KASY_GOTOWKA") ) );
		sendPredefinedPrint( c, 25, formatRepVal2( payment.getCash() ) );

		if( payment.isDefaultCurrency() == false ) {
			sendPredefinedPrint( c, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.AKTUALNY_KURS") ) );
			sendPredefinedPrint( c, 25, formatRepVal2( payment.getCurrencyRate() ) );
		}

		if( payment.isDefaultCurrency() ) {
			sendPredefinedPrint( c, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.KARTY_PLATNICZE") ) );
			sendPredefinedPrint( c, 25, formatRepVal2( payment.getCard() ) );

			sendPredefinedPrint( c, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.KARTY_KREDYTOWE") ) );
			sendPredefinedPrint( c, 25, formatRepVal2( payment.getCredit() ) );

			sendPredefinedPrint( c, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.CZEKI") ) );
			sendPredefinedPrint( c, 25, formatRepVal2( payment.getCheck() ) );

			sendPredefinedPrint( c, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.BONY") ) );
			sendPredefinedPrint( c, 25, formatRepVal2( payment.getCoupon() ) );

			sendPredefinedPrint( c, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.PRZELEWY") ) );
			sendPredefinedPrint( c, 25, formatRepVal2( payment.getMoneyTransfer() ) );

			sendPredefinedPrint( c, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.INNE_FORMY_PLATN.") ) );
			sendPredefinedPrint( c, 25, formatRepVal2( payment.getResidual() ) );
		}

		sendPredefinedPrint( c, 23, convertPl( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.WYDANA_RESZTA_GOT.") ) );
		sendPredefinedPrint( c, 25, formatRepVal2( payment.getChange() ) );
	}


	@Override
	public void printDailyReport( IFPTotalizer[] requestedTotalizers ) throws EFiscalPrinterException {
		// Wystawienie raportu moze trwac dluzej niz standardowy timeout portu,
		// dlatego na czas raportu timeout jest zwiekszany do 30 sekund,
		// a potem przywracana jest oryginalna wartosc.
		openConnection();
		int originalTimeout = port.getTimeout();
		try {
			port.setTimeout( 30000 );
			sendStandardPacket( "B" );
		} catch( EFiscalPrinterException e ) {
			port.setTimeout( originalTimeout );
			throw e;
		}
		port.setTimeout( originalTimeout );
	}


	@Override
	public void printPeriodicReport( IDateTime from, IDateTime to, FPPeriodicReportType reportType ) throws EFiscalPrinterException {
		String daty = "Hi" +
				from.toStringFormatted( "dd-MM-yy" ),
				zdaty = to.toStringFormatted( "dd-MM-yy" );
		sendStandardPacket( daty, zdaty );
	}

	@Override
	public boolean checkRecItem( String name, IFPVatRate vatRate ) throws EFiscalPrinterException {
		return true;
	}

	@Override
	public void printSubTotal() {
		String s;
		try {
			if( isInTransaction() == true ) {
				s = total.toStringFormatted( "0.00" );
				sendStandardPacket( "Q", s );
			}
		} catch( EFiscalPrinterException e ) {

		}

	}

	@Override
	public void freePrinter( boolean mayCloseTransaction, boolean printTransactionIncomplete, String info ) {
	}


	@Override
	public void printTotalCash() throws EFiscalPrinterException {
	}


	@Override
	public boolean isCashCalculated() {
		return false;
	}


	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		return false;
	}


	@Override
	public boolean isDepositReturnedInFirstLineAllowed() {
		return false;
	}


	@Override
	public boolean isDepositInFirstLineAllowed() {
		return false;
	}


	@Override
	public boolean isDiscountLinesCountLimited() {
		return true;
	}


	@Override
	public void printRTAP( ICardPaymentPrinter.IEFTPrintableData data, boolean repeat ) throws ECardPaymentPrinterException {
		try {
			int cList = 7;
			try {
				sendPredefinedPrint( cList, 1, "" );

				printRTHeader( data );

				String tAmount;
				{
					INumber amount;
					// Kwota przetwarzanej transakcji
					amount = TNumbersFactory.createNumber( data.getAmountTransaction() ).divideStd( TNumbersFactory.HUNDRED, 2 );
					tAmount = amount.toStringFormatted( "0.00" );
					sendPredefinedPrint( cList, (data.getTransactionType().equals( "R" )) ? 37 : 23, tAmount );
				}

				if( data.getCashbackAmountAuthorized().isZero() == false ) {
					String s = TNumbersFactory.createNumber( data.getCashbackAmountAuthorized() ).toStringFormatted( "0.00" );
					sendPredefinedPrint( cList, 37, s );
				}

				sendPredefinedPrint( cList, 40, "" );

				sendPredefinedPrint( cList, 52, "" );
				sendPredefinedPrint( cList, 56, "" );
				sendPredefinedPrint( cList, 71, "" );
				sendPredefinedPrint( cList, 80, "" );
				sendPredefinedPrint( cList, 82, formatRepField( data.getApprovalCode(), 13 ) + formatRepField( String.valueOf( data.getSTAN() ), 6 ) );
				sendPredefinedPrint( cList, 88, "" );
				sendPredefinedPrint( cList, 89, "" );
				sendPredefinedPrint( cList, 96, "" );
				sendPredefinedPrint( cList, 97, "" );
			} finally {
				sendStandardPacket( "N" );
			}
		} catch( EFiscalPrinterException e ) {
			throw new ECardPaymentPrinterException( e.getMessage(), e );
		}
	}


	@Override
	public void printRTAN( ICardPaymentPrinter.IEFTPrintableData data, boolean repeat ) throws ECardPaymentPrinterException {
		try {
			int cList = 7;
			try {
				sendPredefinedPrint( cList, 1, "" );

				printRTHeader( data );

				String tAmount;
				{
					INumber amount;
					// Kwota przetwarzanej transakcji
					amount = TNumbersFactory.createNumber( data.getAmountTransaction() ).divideStd( TNumbersFactory.HUNDRED, 2 );
					tAmount = amount.toStringFormatted( "0.00" );
					sendPredefinedPrint( cList, (data.getTransactionType().equals( "R" )) ? 37 : 23, tAmount );
				}

				if( data.getCashbackAmountAuthorized().isZero() == false ) {
					String s = TNumbersFactory.createNumber( data.getCashbackAmountAuthorized() ).toStringFormatted( "0.00" );
					sendPredefinedPrint( cList, 37, s );
				}

				sendPredefinedPrint( cList, 40, "" );

				sendPredefinedPrint( cList, 52, "" );
				sendPredefinedPrint( cList, 56, "" );

				sendPredefinedPrint( cList, 82, formatRepField( data.getApprovalCode(), 13 ) + formatRepField( String.valueOf( data.getSTAN() ), 6 ) );
				sendPredefinedPrint( cList, 88, "" );
				sendPredefinedPrint( cList, 89, "" );
				sendPredefinedPrint( cList, 96, "" );
				sendPredefinedPrint( cList, 97, "" );
			} finally {
				sendStandardPacket( "N" );
			}
		} catch( EFiscalPrinterException e ) {
			throw new ECardPaymentPrinterException( e.getMessage(), e );
		}
	}


	@Override
	public void printRTAS( ICardPaymentPrinter.IEFTPrintableData data, boolean repeat ) throws ECardPaymentPrinterException {
		try {
			int cList = 7;
			try {
				sendPredefinedPrint( cList, 1, "" );

				printRTHeader( data );

				String tAmount;
				{
					INumber amount;
					// Kwota przetwarzanej transakcji
					amount = TNumbersFactory.createNumber( data.getAmountTransaction() ).divideStd( TNumbersFactory.HUNDRED, 2 );
					tAmount = amount.toStringFormatted( "0.00" );
					sendPredefinedPrint( cList, (data.getTransactionType().equals( "R" )) ? 37 : 23, tAmount );
				}

				if( data.getCashbackAmountAuthorized().isZero() == false ) {
					String s = TNumbersFactory.createNumber( data.getCashbackAmountAuthorized() ).toStringFormatted( "0.00" );
					sendPredefinedPrint( cList, 37, s );
				}

				sendPredefinedPrint( cList, 40, "" );

				sendPredefinedPrint( cList, 52, "" );
				sendPredefinedPrint( cList, 56, "" );

				sendPredefinedPrint( cList, 56, "" );
				sendPredefinedPrint( cList, 68, "" );
				sendPredefinedPrint( cList, 69, "" );

				sendPredefinedPrint( cList, 80, "" );
				sendPredefinedPrint( cList, 82, formatRepField( data.getApprovalCode(), 13 ) + formatRepField( String.valueOf( data.getSTAN() ), 6 ) );
				sendPredefinedPrint( cList, 88, "" );
				sendPredefinedPrint( cList, 89, "" );
				sendPredefinedPrint( cList, 96, "" );
				sendPredefinedPrint( cList, 97, "" );
			} finally {
				sendStandardPacket( "N" );
			}
		} catch( EFiscalPrinterException e ) {
			throw new ECardPaymentPrinterException( e.getMessage(), e );
		}

	}


	@Override
	public void printRTC( ICardPaymentPrinter.IEFTPrintableData data, boolean repeat ) throws ECardPaymentPrinterException {
		printRTCD( data, true );
	}


	@Override
	public void printRTD( ICardPaymentPrinter.IEFTPrintableData data, boolean repeat ) throws ECardPaymentPrinterException {
		printRTCD( data, false );
	}

	protected void printRTCD( ICardPaymentPrinter.IEFTPrintableData data, boolean cDecline ) throws ECardPaymentPrinterException {
		try {
			int cList = 7;
			try {
				sendPredefinedPrint( cList, 1, "" );
				printRTHeader( data );
				String tAmount;
				{
					INumber amount;
					// Kwota przetwarzanej transakcji
					amount = TNumbersFactory.createNumber( data.getAmountTransaction() ).divideStd( TNumbersFactory.HUNDRED, 2 );
					tAmount = amount.toStringFormatted( "0.00" );
					sendPredefinedPrint( cList, (data.getTransactionType().equals( "R" )) ? 37 : 23, tAmount );
				}

				if( data.getCashbackAmountAuthorized().isZero() == false ) {
					String s = TNumbersFactory.createNumber( data.getCashbackAmountAuthorized() ).toStringFormatted( "0.00" );
					sendPredefinedPrint( cList, 37, s );
				}

				sendPredefinedPrint( cList, 40, "" );

				if( cDecline ) {
					sendPredefinedPrint( cList, 67, "" );
				} else {
					sendPredefinedPrint( cList, 65, "" );
					sendPredefinedPrint( cList, 72, "" );
					sendPredefinedPrint( cList, 73, TTools.strMax( convertPl( data.getMessageReceipt() ), 33 ) );
					sendPredefinedPrint( cList, 80, "" );
					sendPredefinedPrint( cList, 87, formatRepField( data.getResponseCode(), 9 ) + formatRepField( String.valueOf( data.getSTAN() ), 6 ) );
				}

				sendPredefinedPrint( cList, 88, "" );
				sendPredefinedPrint( cList, 89, "" );
				sendPredefinedPrint( cList, 96, "" );
				sendPredefinedPrint( cList, 97, "" );
			} finally {
				sendStandardPacket( "N" );
			}
		} catch( EFiscalPrinterException e ) {
			throw new ECardPaymentPrinterException( e.getMessage(), e );
		}
	}


	@Override
	public void printRTE( ICardPaymentPrinter.IEFTPrintableData data, boolean repeat ) throws ECardPaymentPrinterException {

		try {
			int cList = 7;
			try {
				sendPredefinedPrint( cList, 1, "" );
				sendPredefinedPrint( cList, 2, String.format( "%1$ty-%1$tm-%1$td %1$tR", new GregorianCalendar() ) );
				sendPredefinedPrint( cList, 3, "" );
				sendPredefinedPrint( cList, 9, formatRepField( String.valueOf( data.getPOSTransactionNumber() ), 12 ) + formatRepField( String.valueOf( data.getPOSNumber() ), 4 ) );
				sendPredefinedPrint( cList, 17, TTools.strMax( convertPl( data.getPOSCashierName() ), 32 ) );
				sendPredefinedPrint( cList, 18, "" );

				// Kwota transakcji oraz kwota cashback;
				{
					INumber amount;
					String s;

					amount = TNumbersFactory.createNumber( data.getAmountTransaction() ).divideStd( TNumbersFactory.HUNDRED, 2 );
					s = amount.toStringFormatted( "0.00" );
					sendPredefinedPrint( cList, (data.getTransactionType().equals( "R" )) ? 37 : 23, s );

					if( data.getCashbackAmountAuthorized().isZero() == false ) {
						s = TNumbersFactory.createNumber( data.getCashbackAmountAuthorized() ).toStringFormatted( "0.00" );
						sendPredefinedPrint( cList, 37, s );
					}
				}

				sendPredefinedPrint( cList, 40, "" );
				sendPredefinedPrint( cList, 66, "" );
				sendPredefinedPrint( cList, 72, "" );
				sendPredefinedPrint( cList, 73, TTools.strMax( convertPl( data.getMessageReceipt() ), 33 ) );
				sendPredefinedPrint( cList, 88, "" );
				sendPredefinedPrint( cList, 89, "" );
				sendPredefinedPrint( cList, 96, "" );
				sendPredefinedPrint( cList, 97, "" );
			} finally {
				sendStandardPacket( "N" );
			}
		} catch( EFiscalPrinterException e ) {
			throw new ECardPaymentPrinterException( e.getMessage(), e );
		}
	}


	/**
	 * Metoda wysyla naglowek dla rachunku autoryzacyjnego, pozostawiajac przy tym otwarty bufor druku.
	 * 
	 */
	protected void printRTHeader( ICardPaymentPrinter.IEFTPrintableData data ) throws EFiscalPrinterException {
		int cList = 7;
		sendPredefinedPrint( cList, 2, String.format( "%1$ty-%1$tm-%1$td %1$tR", data.getDateTimeTransaction() ) );
		sendPredefinedPrint( cList, 3, "" );
		sendPredefinedPrint( cList, 6, formatRepField( data.getCardAcceptorTerminalIdentification(), 8 ) + formatRepField( data.getCardAcceptorIdentificationCodeMID(), 15 ) );
		sendPredefinedPrint( cList, 7, formatRepField( String.valueOf( data.getTransactionNumber() ), 12 ) + formatRepField( String.valueOf( data.getBatchNumber() ), 6 ) );
		sendPredefinedPrint( cList, 9, formatRepField( String.valueOf( data.getPOSTransactionNumber() ), 12 ) + formatRepField( String.valueOf( data.getPOSNumber() ), 4 ) );
		sendPredefinedPrint( cList, 17, TTools.strMax( convertPl( data.getPOSCashierName() ), 32 ) );

		sendPredefinedPrint( cList, 18, "" );

		// Nazwa karty i rodzaj odczytu karty
		sendPredefinedPrint( cList, 19, TTools.strMax( convertPl( String.format( "%s (%s)", data.getCardName(), data.getCardDataInputModeIndicator() ) ), 32 ) );

		// numer karty i data ważności
		sendPredefinedPrint( cList, 20,
				formatRepField( data.getPrimaryAccountNumber_Receipt(), 25 ) + (String.format( "%02d", data.getDateExpiration().get( Calendar.YEAR ) % 100 ).equals( "00" ) ? String.format( "****", data.getDateExpiration() ) : String.format( "%1$ty%1$tm", data.getDateExpiration() )) );

		sendPredefinedPrint( cList, 22, "" );
	}


	@Override
	public void printBill( IBillPrintableData data, boolean isDuplicate ) throws EPrepaidPrinterException {
		try {
			int cList = 12;
			try {
				sendPredefinedPrint( cList, 1, "" );

				if( data.getHeaderType() == IBillPrintableData.HeaderTypes.ACCEPT_BILL )
					sendPredefinedPrint( cList, 4, "" );
				else
					sendPredefinedPrint( cList, 7, "" );

				sendPredefinedPrint( cList, 16, String.format( "%1$ty-%1$tm-%1$td %1$tR", data.getDateTimeCurrent() ) );
				sendPredefinedPrint( cList, 17, formatRepField( data.getUID(), 15 ) + formatRepField( data.getTID(), 8 ) );
				sendPredefinedPrint( cList, 20, String.valueOf( data.getTransactionSetNo() ) );
				sendPredefinedPrint( cList, 21, String.valueOf( data.getTransactionNo() ) );

				sendPredefinedPrint( cList, 23, TTools.strMax( convertPl( data.getBillerName() ), 22 ) );

				if( data.getDateInvoicePayment() != null )
					sendPredefinedPrint( cList, 34, String.format( "%1$tF", data.getDateInvoicePayment() ) );

				sendPredefinedPrint( cList, 35, data.getValOriginalAmount().toStringFormatted( "0.00" ) );

				if( data.getValInterest().isZero() == false )
					sendPredefinedPrint( cList, 36, data.getValInterest().toStringFormatted( "0.00" ) );

				if( data.getValCommission().isZero() == false )
					sendPredefinedPrint( cList, 38, data.getValCommission().toStringFormatted( "0.00" ) );

				sendPredefinedPrint( cList, 39, data.getValTotal().toStringFormatted( "0.00" ) );

				sendPredefinedPrint( cList, 69, TTools.strMax( convertPl( data.getProductName() ), 40 ) );
				sendPredefinedPrint( cList, 80, "" );
				sendPredefinedPrint( cList, 81, "" );
				sendPredefinedPrint( cList, 84, "" );
				sendPredefinedPrint( cList, 85, "" );
			} finally {
				sendStandardPacket( "N" );
			}

			if( data.getMarketingNotices().length() > 0 )
				printInstructions( data.getMarketingNotices() );
		} catch( EFiscalPrinterException e ) {
			throw new EPrepaidPrinterException( e.getMessage(), e );
		}
	}


	@Override
	public void printPrepaid( IPrepaidPrintableData data, boolean isDuplicate ) throws EPrepaidPrinterException {
		try {

			int cList = 13;
			try {
				sendPredefinedPrint( cList, 1, "" );
				sendPredefinedPrint( cList, 2, "" );
				sendPredefinedPrint( cList, 81, "" );
				sendPredefinedPrint( cList, 86, "" );
			} finally {
				sendStandardPacket( "N" );
			}

			if( data.getInstructions().length() > 0 )
				printInstructions( data.getInstructions() );
		} catch( EFiscalPrinterException e ) {
			throw new EPrepaidPrinterException( e.getMessage(), e );
		}
	}


	protected void printInstructions( String instrText ) throws EFiscalPrinterException {
		instrText = convertPl( instrText );
		instrText = instrText.replace( "$l", "\n$l\n" );

		String[] l = TTools.wrapWordsToStrings( instrText, 26 );

		int cList = 11;
		try {
			sendPredefinedPrint( cList, 1, "" );
			for( String s : l )
				sendPredefinedPrint( cList, 23, TTools.strMax( convertPrepaidInstrLine( s, 26 ), 23 ) );
		} finally {
			sendStandardPacket( "N" );
		}

	}


	@Override
	public void printCashStatusReport( IFPCustomShiftReportDef def ) throws EFiscalPrinterException {
		INumber cashPLN = null;
		INumber cashEUR = null;
		INumber cashUSD = null;
		INumber cashGBP = null;

		for( IFPPayment payment : def.getPaymentInfo() ) {
			if( payment.isDefaultCurrency() || payment.getCurrencyCode().equals( "PLN" ) ) {
				cashPLN = payment.getCashInCurrency();
			} else if( payment.getCurrencyCode().equals( "EUR" ) ) {
				cashEUR = payment.getCashInCurrency();
			} else if( payment.getCurrencyCode().equals( "USD" ) ) {
				cashUSD = payment.getCashInCurrency();
			} else if( payment.getCurrencyCode().equals( "GBP" ) ) {
				cashGBP = payment.getCashInCurrency();
			}
		}

		try {
			int cList = 0;
			try {
				sendPredefinedPrint( cList, 1, "" );
				if( cashPLN != null )
					sendPredefinedPrint( cList, 34, formatRepVal( cashPLN ) );
				if( cashEUR != null )
					sendPredefinedPrint( cList, 38, formatRepVal( cashEUR ) );
				if( cashUSD != null )
					sendPredefinedPrint( cList, 42, formatRepVal( cashUSD ) );
				if( cashGBP != null )
					sendPredefinedPrint( cList, 45, formatRepVal( cashGBP ) );
				sendPredefinedPrint( cList, 58, "" );
			} finally {
				sendStandardPacket( "N" );
			}
		} catch( EFiscalPrinterException e ) {
			throw new EFiscalPrinterException( e.getMessage(), e );
		}
	}


	@Override
	public void printCardPaymentDailyReport( ICardPaymentPrinter.IEFTDailyReportPrintableData noReminderData, ICardPaymentPrinter.REPORT_MODE reportMode ) throws ECardPaymentPrinterException {
		try {
			int cList = 44;
			try {
				sendPredefinedPrint( cList, 1, "" );
				sendPredefinedPrint( cList, 3, "" );
				sendPredefinedPrint( cList, 24, "                                " );
				sendPredefinedPrint( cList, 24, convertPl( "        ZAMKNIĘCIE DNIA         " ) );
				sendPredefinedPrint( cList, 24, "       " + noReminderData.getDate().toStringFormatted( "dd.MM.yyyy HH:mm" ) + "         " );
				sendPredefinedPrint( cList, 24, "                                " );
				sendPredefinedPrint( cList, 24, "od rach.: " + noReminderData.getReceiptBegin() );
				sendPredefinedPrint( cList, 24, "do rach.: " + noReminderData.getReceiptEnd() );
				sendPredefinedPrint( cList, 24, "TID: " + noReminderData.getTID() );
				sendPredefinedPrint( cList, 24, "MID: " + noReminderData.getMID() );
				sendPredefinedPrint( cList, 24, "                                " );
				sendPredefinedPrint( cList, 24, convertPl( "              ilość       kwota" ) );

				sendPredefinedPrint( cList, 24, convertPl( "Sprzedaż       " ) + TTools.strPadRight( Integer.toString( noReminderData.getSaleNumber() ), 3, ' ' ) + "  " + TTools.strPadRight( noReminderData.getSaleAmount().toStringFormatted( "0.00" ), 11, ' ' ) );
				sendPredefinedPrint( cList, 24, convertPl( "Sprzedaż anul. " ) + TTools.strPadRight( Integer.toString( noReminderData.getSaleCancelNumber() ), 3, ' ' ) + "  " + TTools.strPadRight( noReminderData.getSaleCancelAmount().toStringFormatted( "0.00" ), 11, ' ' ) );
				sendPredefinedPrint( cList, 24, "Zwrot          " + TTools.strPadRight( Integer.toString( noReminderData.getRefundNumber() ), 3, ' ' ) + "  " + TTools.strPadRight( noReminderData.getRefundAmount().toStringFormatted( "0.00" ), 11, ' ' ) );
				sendPredefinedPrint( cList, 24, "Zwrot anul.    " + TTools.strPadRight( Integer.toString( noReminderData.getRefundCancelNumber() ), 3, ' ' ) + "  " + TTools.strPadRight( noReminderData.getRefundCancelAmount().toStringFormatted( "0.00" ), 11, ' ' ) );
				sendPredefinedPrint( cList, 24, "--------------------------------" );
				sendPredefinedPrint( cList, 24, "Razem          " + TTools.strPadRight( Integer.toString( noReminderData.getTotalNumber() ), 3, ' ' ) + "  " + TTools.strPadRight( noReminderData.getTotalAmount().toStringFormatted( "0.00" ), 11, ' ' ) );

				sendPredefinedPrint( cList, 24, "                                " );
				sendPredefinedPrint( cList, 24, convertPl( "Wypłata gotówki" ) + TTools.strPadRight( Integer.toString( noReminderData.getCashBackNumber() ), 3, ' ' ) + "  " + TTools.strPadRight( noReminderData.getCashBackAmount().toStringFormatted( "0.00" ), 11, ' ' ) );
				sendPredefinedPrint( cList, 24, "                                " );

				if( cfgPrintTransactionsOnSPReport || reportMode != ICardPaymentPrinter.REPORT_MODE.SIMPLIFIED ) {
					sendPredefinedPrint( cList, 24, "----------TRANSAKCJE------------" );
					for( TCardPaymentDailyReportData.TDailyReportTransaction trans : noReminderData.getTransactions() ) {
						String rtTyp;
						switch( trans.getType() ) {
						case SALE:
							rtTyp = "S";
							break;
						case SALE_CANCEL:
							rtTyp = "SC";
							break;
						case REFUND:
							rtTyp = "R";
							break;
						case REFUND_CANCEL:
							rtTyp = "RC";
							break;
						default:
							rtTyp = "UN";
							break;
						}

						if( reportMode == ICardPaymentPrinter.REPORT_MODE.EXTENDED || (reportMode == ICardPaymentPrinter.REPORT_MODE.UNKNOWN && cfgPrintTransactionsOnSPReport) ) {
							sendPredefinedPrint( cList, 24, TTools.strMax( String.format( "%-2s %7s  %20s", rtTyp, trans.getTransactionNumber(), trans.getDate().toStringFormatted( "HH:mm dd.MM.yy" ) ), 32 ) );
							sendPredefinedPrint( cList, 24, TTools.strMax( String.format( "%-20s %11s", trans.getCardNumber(), trans.getAmount().toStringFormatted( "0.00" ) ), 32 ) );
							sendPredefinedPrint( cList, 24, TTools.strMax( String.format( "%-15s  %15s", trans.getCardName(), trans.getCashback().toStringFormatted( "0.00" ) ), 32 ) );

							if( trans.getAuthorizationCode().length() > 0 || trans.getAuthorizationMethod().length() > 0 || trans.getCardReadMethod().length() > 0 ) {
								sendPredefinedPrint( cList, 24, TTools.strMax( String.format( "%-18s %-6s %6s", TTools.strMax( trans.getAuthorizationCode(), 18 ), TTools.strMax( trans.getAuthorizationMethod(), 6 ), TTools.strMax( trans.getCardReadMethod(), 6 ) ), 32 ) );
							}
							sendPredefinedPrint( cList, 24, "                                " );
						} else if( reportMode == ICardPaymentPrinter.REPORT_MODE.NORMAL ) {
							sendPredefinedPrint( cList, 24, TTools.strMax( String.format( "%-2s %9s %9s %9s", rtTyp, trans.getTransactionNumber(), trans.getCashback().toStringFormatted( "0.00" ), trans.getAmount().toStringFormatted( "0.00" ) ), 32 ) );
						}
					}
					sendPredefinedPrint( cList, 24, "--------------------------------" );
				}
			} finally {
				sendStandardPacket( "N" );
			}
		} catch( EFiscalPrinterException e ) {
			throw new ECardPaymentPrinterException( e.getMessage(), e );
		}
	}

	protected void resetReceipt() {
		total = TNumbersFactory.ZERO;
		totalDiscount = TNumbersFactory.ZERO;
		packagesSold.clear();
		packagesReturned.clear();
	}


	protected void openConnection() throws EFiscalPrinterException {
		if( port.isActive() )
			return;
		try {
			if( cfgPortName.contains( ":" ) ) {
				port.open( cfgPortName );
			} else {
				port.open( cfgPortName, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8, ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_NONE );
			}
			port.setTimeout( 5000 );
		} catch( ESerialPortException e ) {
			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_otwarcia_portu_komunikacyjnego"), getErrorDescription( EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0 ) );
		}

		if( openedReceiptId == null )
			cancelReceiptLow();

		initialize();
	}

	protected boolean getACK() throws EFiscalPrinterException, ESerialPortException {
		byte r = port.get();
		throwIfNoResponse();

		byte rb[] = new TBytes( r ).asTab();
		debugIt( "DF:", rb, 0 );

		boolean result = false;
		if( r != 6 ) // ACK
			checkStatus();
		else {
			result = true;
		}
		return result;
	}


	protected void checkStatus() throws EFiscalPrinterException {
		// odczyt numeru bledu
		byte[] error = sendAndReceive( new TPacket( tESC.asTab(), (new TBytes( "+e" )).asTab() ) );
		int ErrNo = (error[0] & 0xff) * 256 + (error[1] & 0xff);

		// odczyt tekstu
		byte[] reperr = sendAndReceive( new TPacket( tESC.asTab(), (new TBytes( "+o" )).asTab() ) );
		String s = TTools.convertPl( new String( reperr, 0 ), TTools.PlCharSet.LATINII, TTools.PlCharSet.UTF8 );
		{
			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Drukarka_zwrocila_blad"), new TFPErrorDescription( EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, ErrNo, s ) );
		}
	}


	protected void throwIfNoResponse() throws EFiscalPrinterException, ESerialPortException {
		if( port.bytesReceived() == 0 ) {
			debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.drukarka_nie_odpowiada"), 0 );
			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Drukarka_nie_odpowiada") );
		}
	}

	protected void waitForCTS( ISerialPort port, int maxMiliseconds ) throws ESerialPortException {
		long start = System.currentTimeMillis();
		while( true ) {
			if( this.port.isCTSHigh() ) {
				break;
			}

			if( System.currentTimeMillis() > start + maxMiliseconds ) {
				throw new ESerialPortException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Uplynal_czas_oczekiwania_na_zwolnienie_drukarki_(CTS)") );
			}

			try {
				Thread.sleep( 20 );
			} catch( InterruptedException e ) {
			}
		}
	}

	@Override
	protected String convertPl( String source ) {
		return TTools.convertPl( source, TTools.PlCharSet.UTF8, TTools.PlCharSet.LATINII );
	}


	@Override
	protected void setPrinterRTC( GregorianCalendar c ) throws EFiscalPrinterException {
		String time = String.format( "I%1$tS,%1$tM,%1$tH;%1$td,%1$tm,%1$ty", c );
		TPacket packet = new TPacket( tESC.asTab(), tMFB.asTab(), (new TBytes( time )).asTab(), tESC.asTab(), tMFE.asTab() );
		sendAndCheck( packet, true );
	}


	@Override
	protected char vatLetter( IFPVatRate vatRate ) throws EFiscalPrinterException {
		int vr = vatRate.isTaxFree() ? VAT_ZW : vatRate.getValue().multiply( TNumbersFactory.HUNDRED ).asInt();

		// Poszukiwanie litery po stawce
		for( int l = 0; l < vatRates.length; l++ ) {
			if( vatRates[l] == vr ) {
				return (char) (l + 'A');
			}
		}

		// Wysyłanie wyjątku, gdy po stawce nie znaleziono odpowiedniej litery
		String r = vatRate.isTaxFree() == false ? vatRate.getValue().toStringFormatted( "0.00" ) + "%" : "zw";
		throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Brak_zdefiniowanej_stawki_VAT_na_drukarce_") + r );
	}



	protected void debugIt( String tag, byte[] bytes, int place ) {
		super.debugIt( tag, bytes2String( bytes ), place );
	}



	protected class TTransactionId implements IFPTransactionId {
		boolean simulateMode = false;
		final String systemNo;
		final int dfParNum;

		TTransactionId( String systemNo, int drcNum ) {
			this.systemNo = new String( systemNo );
			this.dfParNum = drcNum;
		}
	}


	private class TBytes {
		private final byte[] bytes;

		TBytes( String s ) {
			bytes = TTools.strLSBBytes( s );
		}


		TBytes( byte b ) {
			bytes = new byte[1];
			bytes[0] = b;
		}


		byte[] asTab() {
			return bytes;
		}

		@Override
		public String toString() {
			return bytes2String( bytes );
		}

	}


	private class TDiscount implements IFPDiscount {
		private final FPDiscountType type;
		private final INumber discountValue;
		@SuppressWarnings("unused")
		private INumber valueAfter;
		@SuppressWarnings("unused")
		private INumber valueBefore;

		TDiscount() {
			type = FPDiscountType.NONE;
			discountValue = TNumbersFactory.ZERO;
		}

		TDiscount( INumber price, INumber quantity, IFPDiscount discount ) {
			type = FPDiscountType.VALUE;
			valueAfter = calculateItemValue( quantity, price, discount, getRecItemRoundupMethod() );
			valueBefore = price.multiply( quantity ).round( 2 );
			discountValue = valueBefore.subtract( valueAfter );
		}

		@Override
		public FPDiscountType getType() {
			return type;
		}

		@Override
		public INumber getValue() {
			return discountValue;
		}

		@Override
		public String getName() {
			return "";
		}
	}

	private class TPacket {
		private final byte[] packet;

		TPacket( byte[]... packetTabs ) {
			packet = TTools.joinTables( packetTabs );
		}

		@Override
		public String toString() {
			return bytes2String( packet );
		}


		public byte[] asTab() {
			return packet;
		}

	}


	protected String bytes2String( byte[] bytes ) {
		String s = new String( bytes, 0 );
		s = s.replaceAll( "\u001b", "<ESC>" );
		s = s.replaceAll( "\r", "<CR>" );
		s = s.replaceAll( "\n", "<LF>" );

		s = s.replaceAll( "\u0080", "<MFB>" );
		s = s.replaceAll( "\u0083", "<MFE>" );
		s = s.replaceAll( "\u0081", "<MFB1>" );
		s = s.replaceAll( "\u0082", "<MFB2>" );

		s = s.replaceAll( "\u0082", "<MFB2>" );
		s = s.replaceAll( "\u0006", "<ACK>" );
		s = s.replaceAll( "\u0015", "<NAK>" );

		return s;
	}


	protected void readVatRates() throws EFiscalPrinterException {
		String reply;
		for( int wy = 0; wy < 2; wy++ ) {
			// Ustawianie wszystkim stawkom VAT wartosci niezdefiniowanej
			for( int j = 0; j < vatRates.length; j++ ) {
				vatRates[j] = VAT_UNDEFINED;
			}

			// Odczyt definicji stawek VAT z drukarki
			reply = new String( sendAndReceive( "LN" ) ).substring( 1 );

			// Sprawdzenie czy odebrany ciag ma odpowiednia dlugosc
			if( reply.length() != CNT_VAT_RATES * 4 ) {
				continue;
			}

			// Przypisywanie stawkom VAT wartosci (jezeli jest pole poprawne)
			for( int k = 0; k < CNT_VAT_RATES; k++ ) {
				final int counter = k * 4;
				final String subS = reply.substring( counter, counter + 4 );
				if( subS.equals( "????" ) ) {
					vatRates[k] = VAT_UNDEFINED;
				} else if( subS.equals( "====" ) ) {
					vatRates[k] = VAT_ZW;
				} else {
					try {
						vatRates[k] = Integer.valueOf( subS );
					} catch( NumberFormatException e ) {
						continue;
					}
				}
			}

			return;
		}
		throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Odczytano_z_drukarki_nieprawidlowy_rekord_z_definicja_stawek_VAT") );
	}


	protected void sendPredefinedPrint( int cList, int cLine, String data ) throws EFiscalPrinterException {
		TBytes tPRINT_VALUE = new TBytes( String.format( "Z%02X%02X", cList, cLine ) );
		sendStandardPacket( tPRINT_VALUE + data );
	}


	protected void sendAndCheck( TPacket packet, boolean receiveACK ) throws EFiscalPrinterException {
		openConnection();
		try {
			byte[] bytes = packet.asTab();
			debugIt( "PC:", bytes, 1 );

			for( int i = 0; i < bytes.length; i++ ) {
				port.put( bytes[i], true );
			}

			if( receiveACK == true )
				getACK();
		} catch( ESerialPortException e ) {
			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_komunikacji_z_drukarka_") + e.getMessage() );
		}
	}


	protected byte[] sendAndReceive( String command ) throws EFiscalPrinterException {
		return sendAndReceive( new TPacket( tESC.asTab(), tMFB.asTab(), new TBytes( command ).asTab(), tESC.asTab(), tMFE.asTab() ) );
	}


	protected byte[] sendAndReceive( TPacket tPacket ) throws EFiscalPrinterException {

		for( int i = 0; i < 2; i++ ) {
			sendAndCheck( tPacket, false );

			try {
				byte firstByte = port.get();
				debugIt( "DF:", CommunicationConstants.toString( firstByte ), 0 );

				if( port.bytesReceived() == 0 ) {
					debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.drukarka_nie_odpowiada"), 0 );
				} else if( firstByte == 21 ) {
					// NAK
				} else if( firstByte != 27 ) {
					debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.(drukarka_powinna_przeslac_ESC)"), 0 );
				} else {
					byte[] retColumn = port.readBytes( 3 );
					debugIt( "DF:", retColumn, 0 );

					if( port.bytesReceived() != 3 ) {
						debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.(drukarka_przeslala_za_malo_znakow)"), 0 );
					} else {
						final int len = (retColumn[1] & 0xff) * 256 + (retColumn[2] & 0xff);
						byte[] res = port.readBytes( len );
						debugIt( "DF:", res, 0 );

						if( port.bytesReceived() != len ) {
							debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.(drukarka_przeslala_za_malo_znakow)"), 0 );
						} else {
							return res;
						}
					}
				}
			} catch( ESerialPortException e ) {
				throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_komunikacji_z_drukarka_") + e.getMessage() );
			}
		}
		throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_podczas_komunikacji_z_drukarka") );
	}


	protected void sendStandardPacket( String... parameters ) throws EFiscalPrinterException {
		TPacket tPacket = null;
		if( parameters.length == 1 )
			tPacket = new TPacket( tESC.asTab(), tMFB.asTab(), new TBytes( parameters[0] ).asTab(), tESC.asTab(), tMFE.asTab() );
		else if( parameters.length == 2 )
			tPacket = new TPacket( tESC.asTab(), tMFB.asTab(), new TBytes( parameters[0] ).asTab(), tESC.asTab(), tMFB1.asTab(), new TBytes( parameters[1] ).asTab(), tESC.asTab(), tMFE.asTab() );
		else if( parameters.length == 3 )
			tPacket = new TPacket( tESC.asTab(), tMFB.asTab(), new TBytes( parameters[0] ).asTab(), tESC.asTab(), tMFB1.asTab(), new TBytes( parameters[1] ).asTab(), tESC.asTab(), tMFB2.asTab(), new TBytes( parameters[2] ).asTab(), tESC.asTab(), tMFE.asTab() );
		else {
			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Nieprawidlowa_ilosc_rekordow__order_w_funkcji_sendStandardPacket()") );
		}
		sendAndCheck( tPacket, true );
	}


	protected void printReceiptAddLine( char lineType, INumber... values ) {
		String cmd, parameter = "";
		cmd = String.format( "R%c", lineType );
		if( values.length == 0 )
			parameter = "";
		else if( values.length == 1 ) {
			parameter = values[0].toStringFormatted( "0.00" );
		} else {
			String t1 = values[0].toStringFormatted( "0.00" );
			String t2 = values[1].toStringFormatted( "0.00" );
			parameter = String.format( "%s\n%s", t1, t2 );
		}
		try {
			sendStandardPacket( cmd + parameter );
		} catch( EFiscalPrinterException e ) {
			debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_podczas_drukowania_linii_stopki"), 0 );
		}
	}


	protected void printReceiptAddLine( char lineType, String... texts ) {
		String cmd, parameter = "";
		cmd = String.format( "R%c", lineType );
		if( texts.length == 0 )
			parameter = "";
		else if( texts.length == 1 ) {
			parameter = texts[0];
		} else {
			String t1 = texts[0];
			String t2 = texts[1];
			parameter = String.format( "%s\n%s", t1, t2 );
		}
		try {
			sendStandardPacket( cmd + parameter );
		} catch( EFiscalPrinterException e ) {
			debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_podczas_drukowania_linii_stopki"), 0 );
		}
	}


	protected boolean readLongStatusBit( int statusByteId, int bitId ) throws EFiscalPrinterException {
		String command = "+\f"; // Odczyt detalu 12
		byte[] fieldBytes = sendAndReceive( new TPacket( tESC.asTab(), new TBytes( command ).asTab() ) );
		TBitSet statusArray = new TBitSet( fieldBytes[statusByteId - 1] );
		return statusArray.get( bitId );
	}


	protected INumber readSingleTotalizer( String command ) throws EFiscalPrinterException {
		INumber[] result = readCounters( command );
		if( result.length == 0 )
			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Drukarka_nie_przeslala_zero_totalizerow_o_nazwie_") + command );
		return result[0];
	}

	protected int readSingleCounter( String command ) throws EFiscalPrinterException {
		INumber[] result = readCounters( command );
		if( result.length == 0 )
			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Drukarka_nie_przeslala_zero_licznikow_o_nazwie_") + command );
		return result[0].asInt();
	}

	protected INumber[] readCounters( String command ) throws EFiscalPrinterException {
		EFiscalPrinterException exception = null;
		for( int i = 0; i < 2; i++ ) {
			String total = new String( sendAndReceive( "LT" + command ) );

			total = total.substring( 1 );
			try {
				if( total.contains( "," ) )
					return parseCounters( total, 19 );
				else
					return parseCounters( total, 11 );
			} catch( EFiscalPrinterException e ) {
				exception = e;
			}
		}

		if( exception != null ) {
			throw exception;
		}

		throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Blad_podczas_komunikacji_z_drukarka") );
	}


	protected INumber[] parseCounters( String totalizersString, int maxTot ) throws EFiscalPrinterException {
		if( totalizersString.length() % maxTot != 0 ) {
			debugIt( "DF:", Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.(rozmiar_totalizerow_niepodzielny_przez_") + maxTot + ")", 0 );
			throw new EFiscalPrinterException( "" );
		}

		INumber[] result = new INumber[totalizersString.length() / maxTot];

		for( int i = 0; i < result.length; i++ ) {
			final int offset = i * maxTot;
			final String subS = totalizersString.substring( offset, offset + maxTot );
			try {
				result[i] = TNumbersFactory.createNumber( subS );
			} catch( NumberFormatException e ) {
				debugIt( "DF:", String.format( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.nieprawidlowy_format_totalizera_nr_%d_%s)"), i + 1, subS ), 0 );
				throw new EFiscalPrinterException( "" );
			}
		}

		return result;
	}


	protected char getVatDigit( IFPVatRate vatRate ) throws EFiscalPrinterException {
		byte v;
		if( vatRate.isTaxFree() ) {
			for( byte i = 0; i < vatRates.length; i++ ) {
				if( vatRates[i] == VAT_ZW ) {
					v = (byte) (i + 10);
					return Character.forDigit( v, 20 );
				}
			}

			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Na_drukarce_nie_ma_zdefiniowanej_stawki_zwolnionej_dla_tego_towaru") );
		} else {
			for( byte i = 0; i < vatRates.length; i++ ) {
				if( vatRates[i] == vatRate.getValue().multiply( TNumbersFactory.HUNDRED ).asInt() ) {
					v = (byte) (i + 10);
					return Character.forDigit( v, 20 );
				}
			}

			throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterUposFPT260FV.Na_drukarce_nie_ma_zdefiniowanej_stawki_dla_tego_towaru") );
		}
	}


	protected String formatRepField( String value, int valueLength ) {
		String result = TTools.strMax( value, valueLength );
		while( result.length() < valueLength )
			result = " " + result;
		return result;
	}


	protected String formatRepVal( INumber value ) {
		value = value.multiply( TNumbersFactory.HUNDRED );
		return value.toStringFormatted( "000" );
	}


	protected String formatRepVal2( INumber value ) {
		return value.toStringFormatted( "0.00" );
	}

	@Override
	public boolean isPackageFractionalQuantityAllowed() {
		return true;
	}

	@Override
	public int getMaxLinesCount() {
		return 300;
	}

	@Override
	public boolean isAdditionalDiscountAllowed() {
		return true;
	}



	@Override
	public boolean isVatInvoiceSupported() {
		return true;
	}



	@Override
	public void printAddItemDiscount( IFPTransactionId transactionId, IFPItemDiscount[] allocations, boolean overallPromotion, boolean answer ) throws EFiscalPrinterException {
		HashMap<String, TFPItemDiscount> vats = new HashMap<String, TFPItemDiscount>();

		// Przypisywanie rabatow do konkretnych stawek VAT
		for( IFPItemDiscount alloc : allocations ) {
			if( alloc.getValue().isZero() == false ) {
				// Wyliczanie stawki VAT

				final String vatKey = String.valueOf( getVatDigit( alloc.getVatRate() ) ).toUpperCase();

				// Jezeli ma drukowac kazdy rabat osobno
				if( cfgPrintLineDiscountMode.equals( "SEPARATE" ) ) {
					String drsc = String.format( "%s\0", formatItemName( convertPl( TTools.strMax( TTools.strJoinWords( alloc.getDescription(), alloc.getName() ), 20 ) ), alloc.getVatRate(), 1, 40, ' ' ) );
					String act = alloc.getValue().signum() < 0 ? "c" : "a";
					String drP = alloc.getValue().toStringFormatted( "0.00" );

					sendStandardPacket( "d" + drsc + act, "A" + drP, vatKey );
				}
				// Jezeli ma sumowac rabaty dla konkretnych stawek VAT
				else {
					TFPItemDiscount discForVat = vats.get( vatKey );
					if( discForVat != null ) {
						INumber value = discForVat.getValue();
						value = value.add( alloc.getValue() );
						discForVat = new TFPItemDiscount( "", "", value, alloc.getVatRate() );
					} else {
						discForVat = new TFPItemDiscount( "", "", alloc.getValue(), alloc.getVatRate() );
					}
					vats.put( vatKey, discForVat );
				}

				totalDiscount = totalDiscount.add( alloc.getValue() );
				total = total.subtract( alloc.getValue() );
			}
		}

		if( cfgPrintLineDiscountMode.equals( "SEPARATE" ) == false ) {
			for( String vatRate : vats.keySet() ) {
				String drsc = convertPl( "towarów" );
				if( vats.size() > 1 ) {
					drsc = convertPl( "towarów w stawce " ) + vats.get( vatRate ).getVatRate().getValue().toStringFormatted( "0" ) + "%";
				}
				drsc = String.format( "%s\0", drsc );

				String act = vats.get( vatRate ).getValue().signum() < 0 ? "c" : "a";
				String drP = vats.get( vatRate ).getValue().toStringFormatted( "0.00" );

				sendStandardPacket( "d" + drsc + act, "A" + drP, vatRate );
			}
		}
	}


	@Override
	public IFPTransactionId vatInvoiceBegin( IFPOperator operator, String ecrNo, String sysno, IShopInfo sd, String invno, String nip, IDateTime d, String invcust1, String invcust2, String invcust3, String bpname, String bpnip3, String buyerName ) throws EFiscalPrinterException {
		cancelReceiptLow();
		openedReceiptId = null;
		if( openedReceiptId == null ) {
			sendStandardPacket( "C" + invno ); // rozpoczecie drukowania rachunku + numer rachunku
			openedReceiptId = new TTransactionId( sysno, 0 );
		}

		// Nabywca
		sendStandardPacket( "i" + String.format( "%s\n%s\n%s", convertPl( TTools.strMax( invcust1, 40 ) ), convertPl( TTools.strMax( invcust2, 40 ) ), convertPl( TTools.strMax( invcust3, 40 ) ) ) );
		// Negocjator
		sendStandardPacket( "j" + bpname );
		// Numer NIP
		sendStandardPacket( "Ra" + nip );
		// Data sprzedazy/wykonania
		sendStandardPacket( "RITP: " + d.toStringFormatted( "dd-MM-yyyy" ) );

		resetReceipt();
		return openedReceiptId;
	}


	@Override
	public void vatInvoicePrintItem( IFPTransactionId transactionId, String name, String group, IFPVatRate vatRate, INumber amount, INumber price, IFPDiscount discount, String[] addText, String refInfo ) throws EFiscalPrinterException {
		printRecItem( transactionId, name, group, vatRate, amount, price, discount, false );
	}


	@Override
	public void vatInvoiceEnd( IFPTransactionId transactionId, INumber paid, IFPDiscount discount, IFPPayment[] payments, IFPTransactionExtInfo[] ext ) throws EFiscalPrinterException {
		if( paid == null ) {
			paid = total;
		}

		if( discount.getType() == FPDiscountType.VALUE ) {
			paid = paid.add( discount.getValue() );
		}

		String s = "a" + paid.toStringFormatted( "0.00" );
		sendStandardPacket( "T", s );
		sendStandardPacket( "E" ); // koniec paragonu
		openedReceiptId = null;
	}


	@Override
	public void displayMessage( String text, boolean clearScreen ) throws EFiscalPrinterException {
	}
	
	
	
	@Override
	public void printTransportOrder(IPropertyCustomerDef customerInfo,
			String numerZlecenia) throws ETransportOrderException {
		try {
			int cList = 44;
			try {
				sendPredefinedPrint( cList, 1, "" );
				sendPredefinedPrint( cList, 3, "" );
				sendPredefinedPrint( cList, 24, "                                " );
				sendPredefinedPrint( cList, 24, "      ZLECENIE TRANSPORTU       " );
				sendPredefinedPrint( cList, 24, "       " + TDateTimeFactory.createDateTime().toStringFormatted( "dd.MM.yyyy HH:mm" ) + "         " );
				sendPredefinedPrint( cList, 24, "                                " );
				
				if (customerInfo.getCustomerName() != null) {
					sendPredefinedPrint( cList, 24, "Nazwa klienta:" );
					sendPredefinedPrint( cList, 24, TTools.strMax(convertPl(customerInfo.getCustomerName()), 32) );
				}
				
				ICustomer customer = customerInfo.getCustomer();
				if (customer != null) {
					if (customer.getPhoneNumber() != null) {
						sendPredefinedPrint( cList, 24, "Numer telefonu:" );
						sendPredefinedPrint( cList, 24, customer.getPhoneNumber() );
					}
					
					String tempAddress = "";
					
					if (customer.getUlicaDomLokal() != null)
						tempAddress += customer.getUlicaDomLokal();
					
					if (customer.getMiastoPoczta() != null)
						tempAddress += (tempAddress.length() > 0 ? " " : "") + customer.getMiastoPoczta();
					
					sendPredefinedPrint( cList, 24, "Adres:" );
					String[] tempAddressLines = TTools.wrapWordsToStrings(tempAddress, 32 );
					for (String address : tempAddressLines)
						sendPredefinedPrint( cList, 24, convertPl(address) );
				}
				
				if (numerZlecenia != null && numerZlecenia.length() > 0) {
					sendPredefinedPrint( cList, 24, "                                " );
					sendPredefinedPrint( cList, 24, convertPl(String.format("Zamówienie kuchenne:%-12s", numerZlecenia)) );
				}
			} finally {
				sendStandardPacket( "N" );
			}
		} catch( EFiscalPrinterException e ) {
			throw new ETransportOrderException( e.getMessage(), e );
		}
		
	}


	@Override
	public void printPreliminaryBill( IFPPreliminaryBill preliminaryBill ) throws EFiscalPrinterException {
		try {
			int cList = 44;
			sendPredefinedPrint( cList, 1, "" );
			sendPredefinedPrint( cList, 3, "" );
			sendPredefinedPrint( cList, 24, "                                " );
			sendPredefinedPrint( cList, 24, "             PARAGON            " );
			sendPredefinedPrint( cList, 24, "                                " );

			INumber sumPLM = TNumbersFactory.ZERO;

			for( IFPReceiptItem recItem : preliminaryBill.getRecItems() ) {

				sendPredefinedPrint( cList, 24, TTools.strMinMax( convertPl( recItem.getName() ), 32, 32, ' ' ) );
				INumber recItemValue = recItem.getPrice().multiply( recItem.getAmount() ).round( 2 );
				sendPredefinedPrint( cList, 24, String.format( "     %5s x %7s     %7s", recItem.getAmount().toStringFormatted( "0.00" ), recItem.getPrice().toStringFormatted( "0.00" ), recItemValue.toStringFormatted( "0.00" ) ) );

				sumPLM = sumPLM.add( recItemValue );
			}

			INumber sumPTU = TNumbersFactory.ZERO;
			sendPredefinedPrint( cList, 24, "________________________________" );
			for( IFPVatRecord vatRecord : preliminaryBill.getRecVatTable() ) {
				sendPredefinedPrint( cList, 24, String.format( "SP. OP.    %2s%% %7s    %6s", vatRecord.getRate().getValue().toStringFormatted( "0" ), vatRecord.getBrutto().toStringFormatted( "0.00" ), vatRecord.getValue().toStringFormatted( "0.00" ) ) );
				sumPTU = sumPTU.add( vatRecord.getValue() );
			}
			sendPredefinedPrint( cList, 24, String.format( "              Suma PTU: %8s", sumPTU.toStringFormatted( "0.00" ) ) );
			sendPredefinedPrint( cList, 24, "________________________________" );
			sendPredefinedPrint( cList, 24, String.format( "              Suma PLN: %8s", sumPLM.toStringFormatted( "0.00" ) ) );
		} finally {
			sendStandardPacket( "N" );
		}

	}


	@Override
	public void printKitchenDoc( IDocDisplay docToPrint ) throws EKitchenDocException {
		int cList = 44;
		try {
			sendPredefinedPrint( cList, 1, "" );
			sendPredefinedPrint( cList, 3, "" );
			sendPredefinedPrint( cList, 24, "                                " );
			sendPredefinedPrint( cList, 24, convertPl("       ZAMÓWIENIE KUCHENNE      ") );
			sendPredefinedPrint( cList, 24, "                                " );
			sendPredefinedPrint( cList, 24, "Kasa: " + (docToPrint.getPosPrinterId() == -1 ? "Kuchnia" : (docToPrint.getPosPrinterId()+"")) );
			sendPredefinedPrint( cList, 24, "Dok.: " + docToPrint.getDocName() );
			sendPredefinedPrint( cList, 24, "Czas: " + docToPrint.getTime().toStringFormatted("HH:mm:ss") );
			sendPredefinedPrint( cList, 24, "" );

			boolean cancelled = false;

			sendPredefinedPrint( cList, 24, (docToPrint.getPosPrinterId() != -1 ? (convertPl("Zlecenie nr ") + docToPrint.getOrderNo() ) : convertPl("Wszystkie zamówienia")) );
			sendPredefinedPrint( cList, 24, ((docToPrint.getGastroTableNo() != null && docToPrint.getGastroTableNo().length() > 0) ? "Stolik nr " + docToPrint.getGastroTableNo() : "") );
			sendPredefinedPrint( cList, 24, ((docToPrint.getUserName() != null && docToPrint.getUserName().length() > 0) ? convertPl(docToPrint.getUserName()) : "") );

			if (docToPrint.isDeleted()) {
				sendPredefinedPrint( cList, 24, "Anulowano" );
				cancelled = true;
			}

			if (docToPrint.isChanged() && !docToPrint.isDeleted()) {
				sendPredefinedPrint( cList, 24, convertPl("Następiły zmiany") );
			}

			if (docToPrint.isError()) {
				sendPredefinedPrint( cList, 24, convertPl("Przerwa w łączności") );
			}

			sendPredefinedPrint( cList, 24, "" );
			sendPredefinedPrint( cList, 24, TTools.strMinMax( "", 32, 32, '-' ) );
			sendPredefinedPrint( cList, 24, convertPl("LP | PRODUKT            | ILOŚĆ ") );
			sendPredefinedPrint( cList, 24, TTools.strMinMax( "", 32, 32, '-' ) );
			docToPrint.sortItems();

			for( int i = 0; i < docToPrint.getItemCount(); i++ ) {
				boolean done = false;
				for (int j = 0; j < docToPrint.getItemsDone().length; j++) {
					if (docToPrint.getItem(i).getUUID() != null) {
						if (docToPrint.getItem(i).getUUID().equals(docToPrint.getItemsDone()[j].getUUID())) {
							done = true;
						}
					}
				}

				String[] comments = docToPrint.getItem(i).getSelectedGastroComments();

				String nPL = docToPrint.getItem(i).getItemOrder() == 999 ? "" : Integer.toString(docToPrint.getItem(i).getItemOrder());

				String rName = convertPl( docToPrint.getItem( i ).getName() );
				if( docToPrint.getItem( i ).isChanged() && !done ) {
					rName = "# " + rName;
				}

				if( docToPrint.getItem( i ).isGastroSetItem() )
					rName = "-" + rName;
				else if( docToPrint.getItem( i ).isFormulaItem() )
					rName = "-" + rName;

				String recAmount = "";
				String amountPrefix = "";
				if( docToPrint.getItem( i ).getQuantity() != null ) {
					if( (docToPrint.getItem( i ).isItemStorno() && "Normal".equals(docToPrint.getItem( i ).getStornoType())) || cancelled ) {
						recAmount = "anu.";
					} else if( done ) {
						recAmount = "wyk.";
					} else if ( docToPrint.getItem(i).getItemId() == -6) {
						recAmount = "";
						amountPrefix = "";
					} else {
						INumber quantity = docToPrint.getItem(i).getQuantity();

						if( docToPrint.isChanged()) {
							amountPrefix = quantity.isPositive() ? "+" : "-";
							if (quantity.isNegative())
								quantity = quantity.negate();
						}

						recAmount = quantity.toStringFormatted( "0.00" );
					}
				}

				rName = TTools.strMinMax( rName.trim(), 20, 20, ' ' );
				nPL = TTools.strMinMax( nPL, 3, 3, ' ' );

				String s = nPL + "|"+ rName+ "|"+ amountPrefix ;

				sendPredefinedPrint( cList, 24, convertPl( s + TTools.strPadRight( recAmount, 32 - s.length(), ' ' ) ) );

				String itemComments = docToPrint.getItem(i).getCommentsToItem();
				if ( (itemComments != null) && (itemComments.length() > 0) ) {
					String[] commentLines = TTools.wrapWordsToStrings(itemComments, 12);
					String prefix = "   |  * ";
					for( int k = 0; (k < commentLines.length) ; k++) {
						sendPredefinedPrint( cList, 24, TTools.strMinMax( prefix + convertPl(commentLines[k].replaceAll( "(\\r|\\n)", "" ) ), 24, 24, ' ' )+"|       " );
						prefix = "   |    ";
					}
				}

				if( docToPrint.getItem(i).isFormulaItem() == false && comments != null ) {
					for( int k = 0; k < comments.length; k++ ) {
						sendPredefinedPrint( cList, 24, TTools.strMinMax( "   |  * " + convertPl(comments[k].replaceAll( "(\\r|\\n)", "" ) ), 24, 24, ' ' ) + "|       " );
					}
				}
			}
			sendPredefinedPrint( cList, 24, TTools.strMinMax( "", 32, 32, '-' ) );

			if( docToPrint.getKitchenComment() != null && docToPrint.getKitchenComment().length() > 0 ) {
				if( docToPrint.isKitchenCommentChanged() ) {
					sendPredefinedPrint( cList, 24, "# Komentarz" );
				} else {
					sendPredefinedPrint( cList, 24, "Komentarz" );
				}

				String lines[] = TTools.wrapWordsToStrings( convertPl(docToPrint.getKitchenComment()), 32 );
				for( String ln: lines ) {
					sendPredefinedPrint( cList, 24, ln );
				}
			}

			sendPredefinedPrint( cList, 24, "" );
			sendStandardPacket( "N" );
		} catch (EFiscalPrinterException e) {
			throw new EKitchenDocException("Błąd podczas wydruku zamówienia kuchennego", e);
		}

	}


	@Override
	public void printOrderNumber( int orderNumber, String user, String gastroTableNumber ) throws EOrderNumberException {
		int cList = 44;
		try {
			try {
				sendPredefinedPrint( cList, 1, "" );
				sendPredefinedPrint( cList, 3, "" );
				sendPredefinedPrint( cList, 24, "                                " );
				sendPredefinedPrint( cList, 24, "         NUMER ZLECENIA         " );
				sendPredefinedPrint( cList, 24, "                                " );
				sendPredefinedPrint( cList, 24, "Data:           " + TDateTimeFactory.createDateTime().toStringFormatted( "dd.MM.yyyy HH:mm" ) );
				sendPredefinedPrint( cList, 24, "Kasjer:" + TTools.strPadRight( user, 25, ' ' ) );
				if( gastroTableNumber != null && gastroTableNumber.length() > 0 ) {
					sendPredefinedPrint( cList, 24, "Numer stolika:" + TTools.strPadRight( gastroTableNumber, 18, ' ' ) );
				}
				sendPredefinedPrint( cList, 24, "" );
				String ascii[] = TTools.parseNumberToASCII( orderNumber, cfgOrderNumberLimit ? 2 : -1 );
				for( int i = 0; i < ascii.length; i++ ) {
					sendPredefinedPrint( cList, 24, TTools.strCenter( ascii[i], 32, ' ' ) );
				}
				sendPredefinedPrint( cList, 24, "" );
				String orderNum = Integer.toString( orderNumber );
				orderNum = "Numer:" + TTools.strPadRight( cfgOrderNumberLimit ? orderNum.substring( orderNum.length() > 2 ? orderNum.length() - 2 : 0 ) : orderNum, 26, ' ' );
				sendPredefinedPrint( cList, 24, orderNum );
			} finally {
				sendStandardPacket( "N" );
			}
		} catch (EFiscalPrinterException e) {
			throw new EOrderNumberException("Błąd podczas wydruku numeru zlecenia", e);
		}

	}
}
