/*
 * Holds one entry of a receipt's payment plan: a payment date, a payment type and whether the
 * payment is completed. An entry is built from values or from a UDR struct. It is exported as
 * named parameters for the insert from toSQLInsert, with position and receipt ids taken from the
 * owning document when the parameters are built.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Plan płatności paragonu
 */
public class TBillerReceiptPaymentPlan {
	private final ADoc doc;
	private final IDateTime date;
	private final IDatabase.EPaymentType pmtType;
	private final boolean completed;
	
	public TBillerReceiptPaymentPlan(ADoc doc, IDateTime date, IDatabase.EPaymentType pmtType,
			boolean completed) {
		this.doc = doc;
		this.date = date;
		this.pmtType = pmtType;
		this.completed = completed;
	}

	/**
	 * Reads PaymentDate, PaymentFormType and Completed, mapping the type code through
	 * IDatabase.EPaymentType.createEnum. Position and receipt ids come from doc instead.
	 */
	public TBillerReceiptPaymentPlan(ADoc doc, UdrStruct udrPaymentPlan) throws UdrException {
		this.doc = doc;

		date = TDateTimeFactory.createDateTime(udrPaymentPlan.getFieldDateValue("PaymentDate"));
		pmtType = IDatabase.EPaymentType.createEnum(udrPaymentPlan.getFieldIntegerValue("PaymentFormType"));
		completed = udrPaymentPlan.getFieldBooleanValue("Completed");
	}

	public IDateTime getDate() {
		return date;
	}

	public IDatabase.EPaymentType getPaymentType() {
		return pmtType;
	}

	public boolean isCompleted() {
		return completed;
	}

	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		ArrayList<ISqlDbStatementNamedParam> result = new ArrayList<>();
		result.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));
		result.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
		// Ordinal and Type are fixed at 1, since the class holds no ordinal or plan type of its
		// own.
		result.add(TSqlDbNamedFactory.createParam("Ordinal", 1));
		result.add(TSqlDbNamedFactory.createParam("Type", 1));
		result.add(TSqlDbNamedFactory.createParam("PaymentDate", date));
		result.add(TSqlDbNamedFactory.createParam("PaymentFormType", pmtType.getValue()));
		// Completed is written as the integer 1 or 0, not as a boolean.
		result.add(TSqlDbNamedFactory.createParam("Completed", completed ? 1 : 0));

		return result;		
	}

	
	@SuppressWarnings("SpellCheckingInspection")
	public static HashMap<String, UdrStruct.FieldType> getFields() {
		HashMap<String, UdrStruct.FieldType> result = new HashMap<>();
    	result.put("PosId", UdrStruct.FieldType.INTEGER);
    	result.put("ReceiptId", UdrStruct.FieldType.INTEGER);
    	result.put("Ordinal", UdrStruct.FieldType.INTEGER);
    	result.put("Type", UdrStruct.FieldType.INTEGER);
    	result.put("PaymentDate", UdrStruct.FieldType.DATE);
    	result.put("PaymentFormType", UdrStruct.FieldType.INTEGER);
    	result.put("Completed", UdrStruct.FieldType.BOOLEAN);
		return result;
	}
	
	public String toSQLInsert() {
		return "INSERT INTO PaymentPlan (" + 
				"PosId, " + 
				"ReceiptId, " + 
				"Ordinal, " + 
				"Type, " + 
				"PaymentDate, " + 
				"PaymentFormType, " +
				"Completed) VALUES(" +
				":PosId, " +
				":ReceiptId, " +
				":Ordinal, " +
				":Type, " +
				":PaymentDate, " +
				":PaymentFormType, " +
				":Completed)";
	}
}
