/*
 * Holds one payment made against a receipt: currency, payment form, amount in base and payment
 * currency, change in both, and a description. An instance comes either from explicit values or
 * from a UDR struct, where currency and payment form ids are resolved through the given lists. It
 * has three outputs: named parameters matching the placeholders of toSQLInsert, a UDR struct that
 * nests a description of the payment form, and a short text from toString. Position and receipt
 * ids are not stored; they are read from the owning document each time parameters are built.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TCurrencyList;
import pl.com.galnolix.android.db.product.TPaymentForm;
import pl.com.galnolix.android.db.product.TPaymentFormList;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Płatność paragonu
 */
public class TBillerReceiptPayment {
	/**
	 * Owning document. Its position and receipt ids are read when SQL parameters are built and are
	 * not copied into this object.
	 */
	private final ADoc doc;
	private final TCurrency currency;
	private final TPaymentForm paymentForm;
	private final INumber value, valueInCurrency, change, changeInCurrency;
	private final String description;
	
	public TBillerReceiptPayment(ADoc doc,
			TCurrency currency, TPaymentForm paymentForm, INumber value,
			INumber valueInCurrency, INumber change, INumber changeInCurrency, String description
			) {
		this.doc = doc;
		
		this.currency = currency;
		this.paymentForm = paymentForm;
		this.value = value;
		this.valueInCurrency = valueInCurrency;
		this.change = change;
		this.changeInCurrency = changeInCurrency;
		this.description = description;
	}

	public TBillerReceiptPayment(ADoc doc, UdrStruct udrReceiptPayment, TPaymentFormList paymentFormList, TCurrencyList currencyList) throws UdrException {
		this.doc = doc;
		
		// Ids in the struct are looked up in the supplied lists, so those lists must hold the
		// referenced currency and payment form. Whatever getById returns is stored as it is.
		this.currency = currencyList.getById(udrReceiptPayment.getFieldIntegerValue("CurrencyId"));
		this.paymentForm = paymentFormList.getById(udrReceiptPayment.getFieldIntegerValue("PaymentFormId"));
		// Each BigDecimal amount from the struct is wrapped as an INumber through TNumbersFactory.
		this.value = TNumbersFactory.createNumber(udrReceiptPayment.getFieldBigDecimalValue("Value"));
		this.valueInCurrency = TNumbersFactory.createNumber(udrReceiptPayment.getFieldBigDecimalValue("ValueInCurrency"));
		this.change = TNumbersFactory.createNumber(udrReceiptPayment.getFieldBigDecimalValue("Change"));
		this.changeInCurrency = TNumbersFactory.createNumber(udrReceiptPayment.getFieldBigDecimalValue("ChangeInCurrency"));
		this.description = udrReceiptPayment.getFieldStringValue("Description");
	}

	/**
	 * Parameter names equal the placeholders in toSQLInsert. Adding a column means changing both
	 * methods, and getFields as well.
	 */
	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		ArrayList<ISqlDbStatementNamedParam> result = new ArrayList<>();
		result.add(TSqlDbNamedFactory.createParam("PaymentFormId", paymentForm.getPaymentFormId()));
		result.add(TSqlDbNamedFactory.createParam("CurrencyId", currency.getCurrencyId()));
		// PosId and ReceiptId are taken from the owning document at call time.
		result.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));
		result.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
		result.add(TSqlDbNamedFactory.createParam("Value", value));
		result.add(TSqlDbNamedFactory.createParam("ValueInCurrency", valueInCurrency));
		result.add(TSqlDbNamedFactory.createParam("Change", change));
		result.add(TSqlDbNamedFactory.createParam("ChangeInCurrency", changeInCurrency));
		result.add(TSqlDbNamedFactory.createParam("Description", description));

		return result;		
	}
	
	@SuppressWarnings("SpellCheckingInspection")
	public static HashMap<String, UdrStruct.FieldType> getFields() {
		HashMap<String, UdrStruct.FieldType> result = new HashMap<>();
    	result.put("PaymentFormId", UdrStruct.FieldType.INTEGER);
    	result.put("CurrencyId", UdrStruct.FieldType.INTEGER);
    	result.put("PosId", UdrStruct.FieldType.INTEGER);
    	result.put("ReceiptId", UdrStruct.FieldType.INTEGER);
    	result.put("Value", UdrStruct.FieldType.BIGDECIMAL);
    	result.put("ValueInCurrency", UdrStruct.FieldType.BIGDECIMAL);
    	result.put("Change", UdrStruct.FieldType.BIGDECIMAL);
    	result.put("ChangeInCurrency", UdrStruct.FieldType.BIGDECIMAL);
    	result.put("Description", UdrStruct.FieldType.STRING);
		return result;
	}
	
	public TCurrency getCurrency() {
		return currency;
	}


	public TPaymentForm getPaymentForm() {
		return paymentForm;
	}


	public INumber getValue() {
		return value;
	}


	public INumber getValueInCurrency() {
		return valueInCurrency;
	}

	public INumber getChange() {
		return change;
	}

	public INumber getChangeInCurrency() {
		return changeInCurrency;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// Shows the currency and payment form text followed by the amount in payment currency with
		// two decimals, so 12.5 is shown as 12.50.
		return currency.toString()
			+ "/"
			+ paymentForm.toString()
			+ " = " + valueInCurrency.toStringFormatted("0.00");
	}

	/**
	 * Builds the outgoing UDR form. Unlike the SQL form, it carries no currency, position or
	 * receipt ids, but it embeds the payment form and the form's external id.
	 */
	public UdrStruct toUdr() throws UdrException {
		TBasicUdrStruct receiptPayment = new TBasicUdrStruct();
		
		// UdrStruct for PaymentForm
		TBasicUdrStruct paymentForm = new TBasicUdrStruct();
		// IsReadOnly is always false. IsDeleted is the negation of isActive, so an inactive
		// payment form is reported as deleted.
		paymentForm.addBooleanValue("IsReadOnly", false);
		paymentForm.addBooleanValue("IsDeleted", !this.paymentForm.isActive());
		// The integer id is turned into a UDR identifier through the factory returned by
		// TUdrIdFactory.
		paymentForm.addIdentifierValue("PaymentFormId", TUdrIdFactory.createIdFactory().createFromInt(this.paymentForm.getPaymentFormId()));
		paymentForm.addBooleanValue("IsChangeAllowed", this.paymentForm.isChangeAllowed());
		paymentForm.addIntegerValue("Type", this.paymentForm.getType().getValue());
		paymentForm.addStringValue("Name", this.paymentForm.getName());
		
		// UdrStruct for receiptPayment
		receiptPayment.addStringValue("PaymentFormExtId", this.paymentForm.getExternalId());
		receiptPayment.addBigDecimalValue("Change", change.asBigDecimal());
		receiptPayment.addBigDecimalValue("ChangeInCurrency", changeInCurrency.asBigDecimal());
		receiptPayment.addBigDecimalValue("Value", value.asBigDecimal());
		receiptPayment.addBigDecimalValue("ValueInCurrency", valueInCurrency.asBigDecimal());
		// The payment form type is written both here and inside the nested PaymentForm struct.
		receiptPayment.addIntegerValue("PaymentFormType", this.paymentForm.getType().getValue());
		receiptPayment.addStringValue("Description", description);
        // Coupons gets the table returned by UdrFactory.array2UdrTable called with no arguments;
        // this class holds no coupon data of its own.
        receiptPayment.addTableValue("Coupons", UdrFactory.array2UdrTable());
        receiptPayment.addStructValue("PaymentForm", paymentForm);

		return receiptPayment;
	}

	public String toSQLInsert() {
		return "INSERT INTO ReceiptPayment (" + 
				"PaymentFormId, " +
				"CurrencyId, " + 
				"PosId, " + 
				"ReceiptId, " + 
				"Value, " + 
				"ValueInCurrency, " +
				"Change, " +
				"ChangeInCurrency, " +
				"Description) VALUES(" +
				":PaymentFormId, " +
				":CurrencyId, " +
				":PosId, " +
				":ReceiptId, " +
				":Value, " +
				":ValueInCurrency, " +
				":Change, " +
				":ChangeInCurrency, " +	
				":Description)";
	}
}
