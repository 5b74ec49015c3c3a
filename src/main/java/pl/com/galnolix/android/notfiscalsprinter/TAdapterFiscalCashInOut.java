/*
 * Supplies a print template with the data for a cash-in or cash-out document. The constructor
 * wraps the shop name and the comment into 32-character lines and keeps the currency payments. The
 * template engine then asks getSectionRepetitionY how many rows each section has. It fetches each
 * row with getFieldRepeatable and single values with getField. Payments are split into at most one
 * default-currency row and a list of non-default rows. getcurrencyPayment indexes that list the
 * same way getSectionRepetitionY counts it.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCurrencyPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPOperator;
import pl.com.galnolix.fiscalprinter.TFiscalPrinterFactory;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TAdapterFiscalCashInOut implements IDocumentPrintData {
	/**
	 * Each wrapped line becomes one row of ds_ShopName or ds_Comment.
	 */
	private static final int PRINTER_LINE_LEN = 32;
	private final IShopInfo shopInfo;
	private final IFPOperator operator;
	private final String customerName;
	private final boolean cashIn;
	private final IFPCurrencyPayment[] payments;
	private final String comment;
	private final String[] stringsShopName;
	private final String[] stringsComment;
	private final String ecrNo;
	/**
	 * Only the second constructor sets these. The first leaves false and an empty number, so
	 * ds_DocNumber gets zero rows.
	 */
	private boolean isMatrixPrinterDataAdapter;
	private String docNumber;
	
	TAdapterFiscalCashInOut(IShopInfo shopInfo, IFPOperator operator, String ecrNo, String customerName, String comment, boolean cashIn, IFPCurrencyPayment[] payments) {
		this.shopInfo = shopInfo;
		this.operator = operator;
		this.ecrNo = ecrNo;
		this.customerName	= customerName;
		this.comment = comment;
		this.cashIn = cashIn;
		this.payments = payments;

		// The lines are wrapped once here, so the row count and the row indexes both read the same
		// arrays.
		this.stringsShopName	= TTools.wrapWordsToStrings(this.shopInfo.getName(), PRINTER_LINE_LEN);
		this.stringsComment	= TTools.wrapWordsToStrings(this.comment, PRINTER_LINE_LEN);
		
		this.isMatrixPrinterDataAdapter = false;
		this.docNumber = "";
	}
	
	TAdapterFiscalCashInOut(IShopInfo shopInfo, IFPOperator operator, String ecrNo, INumber cashIn, String isoCurrencyName, String customerName, String comment, boolean isCashIn, String docNumber, boolean isMatrixPrinterDataAdapter) {
		// Builds a single payment that is marked default only when the currency name is PLN,
		// ignoring case. Any other currency gets no ds_DefaultCurrencyValue row and appears as the
		// one ds_CurrencyValue row instead. A null currency name throws here.
		this(shopInfo, operator, ecrNo, customerName, comment, isCashIn, new IFPCurrencyPayment[] {
			TFiscalPrinterFactory.createFPCurrencyPayment("", "", isoCurrencyName, isoCurrencyName.equalsIgnoreCase("PLN"), cashIn, TNumbersFactory.ONE, cashIn)
		});
		
		this.docNumber = docNumber;
		this.isMatrixPrinterDataAdapter = isMatrixPrinterDataAdapter;
	}

	@Override
	public int getSectionRepetitionX(String sectionName) {
		return 1;
	}

	@Override
	public int getSectionRepetitionY(String sectionName) {
		// The template must ask getFieldRepeatable only for rows 0 to count-1 of each section.
		// Sections not named here get one row.
		if (sectionName.equals("ds_ShopName")) {
			return stringsShopName.length;
		} 
		else if (sectionName.equals("ds_Comment")) {
			return stringsComment.length;
		} 
		else if (sectionName.equals("ds_HeaderCashIn")) {
			return cashIn ? 1 : 0;
		} 
		else if (sectionName.equals("ds_HeaderCashOut")) {
			return cashIn ? 0 : 1;
		} 
		else if (sectionName.equals("ds_DocNumber")) {
			return isMatrixPrinterDataAdapter ? 1 : 0;
		} 
		else if (sectionName.equals("ds_DefaultCurrencyValue")) {
			// Returns at most 1 even if several payments are default. getDefaultCurrencyPayment
			// also picks the first.
			for(IFPCurrencyPayment o: this.payments)
				if (o.isDefault())
					return 1;
			return 0;
		} 
		else if (sectionName.equals("ds_CurrencyValue")) {
			// This count must match how getcurrencyPayment skips default payments. Otherwise a row
			// index has no payment and the row prints an error text.
			int count = 0;
			for(IFPCurrencyPayment o: this.payments) 
				if (!o.isDefault()) count++;
			return count;
		}
		
		return 1;
	}

	@Override
	public String getField(String sectionName, String fieldName) {
		if (fieldName.equals("uf_ShopAddress")) {
			return this.shopInfo.getUlicaDomLokal();
		} 
		else if (fieldName.equals("uf_ShopPostalCode")) {
			return this.shopInfo.getZIPCode();
		} 
		else if (fieldName.equals("uf_ShopCity")) {
			return this.shopInfo.getCity();
		} 
		else if (fieldName.equals("uf_ShopNip")) {
			return this.shopInfo.getNip();
		} 
		else if (fieldName.equals("uf_DocNumber")) {
			return this.docNumber;
		} 
		else if (fieldName.equals("uf_DocDate")) {
			// Uses the moment of the call, not a stored document date.
			return TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd");
		} 
		else if (fieldName.equals("uf_DocPosName")) {
			return this.ecrNo;
		} 
		else if (fieldName.equals("uf_Value")) {
			// Tries the default payment first, then the first payment of any currency. With no
			// payments at all it gives zero unformatted.
			try {
				return getDefaultCurrencyPayment().getValue().toStringFormatted("0.00");
			} 
			catch (ENotFiscalPrinterException e) {
				if (payments.length > 0)
					return this.payments[0].getValue().toStringFormatted("0.00");
				return TNumbersFactory.ZERO.toString();
			}
		} 
		else if (fieldName.equals("uf_DocRightCashierName")) {
			return this.operator.getFirstName() + " " + this.operator.getFamilyName();
		} 
		else if (fieldName.equals("uf_DocRightCustomerName")) {
			return this.customerName;
		} 
		
		// An unknown field prints as "@name?", so a template typo shows on paper.
		return "@" + fieldName + "?";
	}

	@Override
	public String getFieldRepeatable(String sectionName, int repetitionY, int repetitionX, String fieldName) {
		// Only the missing-payment exception is caught here. A row index beyond the wrapped lines
		// still throws.
		try {
			if (sectionName.equals("ds_ShopName")) {
				return this.stringsShopName[repetitionY];
			} 
			else if (sectionName.equals("ds_Comment")) {
				return this.stringsComment[repetitionY];
			} 
			else if (sectionName.equals("ds_DefaultCurrencyValue")) {
				IFPCurrencyPayment payment = getDefaultCurrencyPayment();
				if (fieldName.equals("uf_DefaultCurrencyValue")) {
					return payment.getValue().toStringFormatted("0.00");
				} 
				else if (fieldName.equals("uf_DefaultCurrencyName")) {
					return payment.getName();
				} 
				else if (fieldName.equals("uf_DefaultCurrencyNameAbbrev")) {
					return payment.getNameAbbrev();
				} 
				else if (fieldName.equals("uf_DefaultCurrencyCode")) {
					return payment.getCode();
				} 
				return "%" + fieldName + "?";
			} 
			else if (sectionName.equals("ds_CurrencyValue")) {
				IFPCurrencyPayment payment = getcurrencyPayment(repetitionY);
				IFPCurrencyPayment defaultPayment;
				// When no payment is default, the default-currency fields fall back to a fixed PLN
				// payment with zero amounts.
				try { defaultPayment = getDefaultCurrencyPayment(); }
				catch (ENotFiscalPrinterException e) {
					defaultPayment = TFiscalPrinterFactory.createFPCurrencyPayment("", "zł", "PLN", true, TNumbersFactory.ZERO, TNumbersFactory.ONE, TNumbersFactory.ZERO);
				}

				if (fieldName.equals("uf_CurrencyRate")) {
					return payment.getRate().toStringFormattedNoTrailingZeros(4);
				} 
				else if (fieldName.equals("uf_CurrencyName")) {
					return payment.getName();
				} 
				else if (fieldName.equals("uf_CurrencyNameAbbrev")) {
					return payment.getNameAbbrev();
				} 
				else if (fieldName.equals("uf_CurrencyCode")) {
					return payment.getCode();
				} 
				else if (fieldName.equals("uf_CurrencyValue")) {
					return payment.getValue().toStringFormatted("0.00");
				} 
				else if (fieldName.equals("uf_DefaultCurrencyName")) {
					return defaultPayment.getName();
				} 
				else if (fieldName.equals("uf_DefaultCurrencyNameAbbrev")) {
					return defaultPayment.getNameAbbrev();
				} 
				else if (fieldName.equals("uf_DefaultCurrencyCode")) {
					return defaultPayment.getCode();
				} 
				return "%" + fieldName + "?";
			} 
			return "%" + fieldName + "?";
		}
		catch (ENotFiscalPrinterException e) {
			// The error message becomes the printed field text instead of stopping the print.
			return "Błąd: " + e.getMessage();
		}
	}

	@Override
	public Object getImage(String sectionName, String objectName) {
		return null;
	}

	@Override
	public boolean isSubsectionVisible(String sectionName) {
		return false;
	}

	private IFPCurrencyPayment getDefaultCurrencyPayment() throws ENotFiscalPrinterException {
		for(IFPCurrencyPayment o: this.payments)
			if (o.isDefault())
				return o;
		throw new ENotFiscalPrinterException("Błąd programisty - nie ma waluty domyślnej");
	}

	/**
	 * Returns the repetitionY-th non-default payment, counting from 0. For example, with EUR,
	 * PLN(default), USD and repetitionY 1: EUR raises i to 1, PLN is skipped, and USD matches.
	 */
	private IFPCurrencyPayment getcurrencyPayment(int repetitionY) throws ENotFiscalPrinterException {
		int i = 0;
		for(IFPCurrencyPayment o: this.payments)
			if (!o.isDefault())
				if (i != repetitionY)
					i++;
				else
					return o;
		throw new ENotFiscalPrinterException("Błąd programisty - źle policzone waluty niedomyślne");
	}

}
