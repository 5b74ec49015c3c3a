/*
 * Builds a cash-in or cash-out document holding one payment in one currency, and turns it into an
 * insert into the Receipt table. The constructor fills the header fields inherited from ADoc and
 * converts the amount into the default currency by the currency rate. It wraps the amount in a
 * single payment entry and a single currency entry, passes both to the base class, then reads the
 * stored value back from the currency entry. toSQLInsert and toSQLInsertParams are used as a pair:
 * the statement names placeholders that the parameter list fills by name. getDescriptions turns
 * the comment text into description records.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;

import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TPaymentForm;
import pl.com.galnolix.retail.currency.ICurrency;
import pl.com.galnolix.retail.document.sale.shared.ICurrencyPayment;
import pl.com.galnolix.retail.paymentform.IPaymentForm;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TDocCashInOut extends ADoc implements ICurrencyPayment {

	private final TCurrency currency;
	/**
	 * Amount in the document's own currency, as reported by the currency entry; it feeds both
	 * TotalBrutto and TotalToPay in the insert.
	 */
	private final INumber value;
	/**
	 * Amount converted into the default currency; it is only passed into the payment and currency
	 * entries.
	 */
	private final INumber valueInDefaultCurrency;
	
	private final int extType;
	private final String comment;
	
	
	public TDocCashInOut(	int hPosId, int hOperatorId, int hShiftId, int hDocCounter, String hDocNr,
							boolean cashIn, INumber value, TCurrency currency, TPaymentForm paymentForm, 
							int extType, String comment) {
		super();
		this.hPosId = hPosId;
		this.hOperatorId = hOperatorId;
		this.hShiftId = hShiftId;
		this.hDocCounter = hDocCounter;
		this.hDocNr = hDocNr;
		// The boolean alone picks between the two document types, so one class serves both
		// directions of cash movement.
		this.hType = cashIn ? IDatabase.DocType.dtCashIn : IDatabase.DocType.dtCashOut;
		this.currency = currency;
		// Multiplies by the rate, e.g. 100 at a rate of 4.5 gives 450; currency and value must be
		// non-null or this line throws a NullPointerException.
		this.valueInDefaultCurrency = value.multiply(currency.getRate());
		this.extType = extType;
		this.comment = comment;
		
	    ArrayList<TBillerReceiptPayment> bPaymentList = new ArrayList<TBillerReceiptPayment>();
	    ArrayList<TBillerReceiptCurrency> bCurrencyList = new ArrayList<TBillerReceiptCurrency>();        
	
	    // One payment entry carries both the default-currency and document-currency amounts for
	    // the given payment form.
	    TBillerReceiptPayment bPayment = new TBillerReceiptPayment(this, currency, paymentForm, valueInDefaultCurrency, value, TNumbersFactory.ZERO, TNumbersFactory.ZERO, "");
	    TBillerReceiptCurrency bCurrency = new TBillerReceiptCurrency(this, currency, valueInDefaultCurrency, value);
	    bPaymentList.add(bPayment);
	    bCurrencyList.add(bCurrency);        
	
	    // The single-element lists become the document's whole payment and currency breakdown.
	    super.paymentSetAll(bPaymentList, bCurrencyList);

	    // Taken from the currency entry rather than the argument, so getTotalInCurrency and the
	    // SQL totals match what that entry reports.
	    this.value = bCurrency.getTotalInCurrency();
	}
	
	/**
	 * OperationDate, Creation and LastUpdate come from the database's GETDATE(), and the customer,
	 * discount, deposit and printer columns are fixed to zero or empty text; each named
	 * placeholder must have a same-named entry in toSQLInsertParams.
	 */
	public String toSQLInsert() {
		String sql = "INSERT INTO "
						+ "Receipt (PosId, OperatorId, ShiftId, IsActive, Type, "
						+ "DocCounter, DocNr, OperationDate, "
						+ "CustomerCard, PostalCode, "
						+ "TotalBrutto, TotalNetto, TotalDiscount, "
						+ "DepositSold, DepositReturned, TotalPrepaid, "
						+ "TotalBill, TotalToPay, "
						+ "PrinterStatus, ValueDiscount, DiscountRoundupMethod, "
						+ "Creation, LastUpdate, ExtType) VALUES "
						+ "(:PosId, :OperatorId, :ShiftId, :IsActive, :Type, "
						+ ":DocCounter, :DocNr, GETDATE(), "
						+ "'', '', :TotalBrutto, 0, 0, "
						+ "0, 0, 0, "
						+ "0, :TotalToPay, "
						+ "0, 0, '', "
						+ "GETDATE(), GETDATE(), :ExtType)";

		return sql;
	}	

	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();		
		params.add(TSqlDbNamedFactory.createParam("PosId", hPosId));
		params.add(TSqlDbNamedFactory.createParam("OperatorId", hOperatorId));
		params.add(TSqlDbNamedFactory.createParam("ShiftId", hShiftId));
		// The boolean active flag is stored as 1 or 0.
		params.add(TSqlDbNamedFactory.createParam("IsActive", hIsActive ? 1 : 0));
		params.add(TSqlDbNamedFactory.createParam("Type", hType.getValue()));
		params.add(TSqlDbNamedFactory.createParam("DocCounter", hDocCounter));
		params.add(TSqlDbNamedFactory.createParam("DocNr", hDocNr));
		// TotalBrutto and TotalToPay both receive the same amount.
		params.add(TSqlDbNamedFactory.createParam("TotalBrutto", value));				
		params.add(TSqlDbNamedFactory.createParam("TotalToPay", value));				
		params.add(TSqlDbNamedFactory.createParam("ExtType", extType));				
		
		return params;		
	}
	
	@Override	
	public ISinglePaymentFormInfo[] getForms() {
		return null;
	}

	@Override
	public void setForms(ISinglePaymentFormInfo[] paymentFormList) {}

	@Override	
	public INumber getChangeInCurrency() {
		return null;
	}

	@Override	
	public void setChangeInCurrency(INumber changeInCurrency) {}

	@Override	
	public INumber getCurrencyRate() {
		return null;
	}

	@Override	
	public ICurrency getCurrency() {
		return currency;
	}

	/**
	 * Returns the amount in the document's own currency, the same value the currency entry
	 * reports as its total in currency.
	 */
	@Override	
	public INumber getTotalInCurrency() {
		return value;
	}

	@Override
	public INumber getTotal() {
		return null;
	}

	@Override
	public INumber getChange() {
		return null;
	}

	@Override
	public ISinglePaymentFormInfo getSinglePaymentFormInfo(IPaymentForm paymentForm,
			String currencySymbol, INumber amount) {
		return null;
	}	

	/**
	 * Returns an empty array when the comment is null or empty; otherwise each piece produced by
	 * TTools.split with the limit 255 becomes one description record, indexed from 0 in order.
	 */
	public UdrStruct[] getDescriptions() {
		ArrayList<UdrStruct> structs = new ArrayList<UdrStruct>();		
		if ((comment != null) && !comment.isEmpty()) {
			String[] commentL = TTools.split(comment, 255);
			for (int i=0; i<commentL.length; ++i) {
				structs.add(new TBillerReceiptDescription(this, EReceiptDescriptionType.DescReceipRefundCashOutDescription,
						i, commentL[i]).toUdr());
			}			
		}
		return structs.toArray(new UdrStruct[structs.size()]);
	}	
}
