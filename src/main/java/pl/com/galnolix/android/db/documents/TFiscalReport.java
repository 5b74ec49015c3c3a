/*
 * Holds one fiscal report header with its VAT totals, kept per rate in two lists, one for receipts
 * and one for invoices. A report is built either from plain values, with type fixed to 1 and no id
 * yet, or from a UDR record, where missing fields become -1, null or empty. addItem routes each
 * VAT entry by type into its list and merges entries with an equal rate. The getters sort the
 * lists by rate, and the totals sum them. The report renders SQL inserts for itself and for its
 * VAT rows, whose parameters take posId and fiscalReportId from the enclosing report, and
 * toUdrSCServer builds a UDR structure.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.product.TVatRateList;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TFiscalReport {

	/**
	 * Numeric codes stored in the Type columns; createEnum maps any unknown code to
	 * ft99_Undefined, e.g. 5 gives ft99_Undefined.
	 */
	public enum EFiscalReportVatType {
		ft00_Receipts(0),
		ft01_Invoices(1),
		ft99_Undefined(99);

		private final int value;
	
		EFiscalReportVatType(int value) {
			this.value = value;
		}
	
		public static final EFiscalReportVatType createEnum(int value) {
			for (EFiscalReportVatType operator : values()) {
                if (operator.value == value) {
                    return operator;
                }
            }
			return EFiscalReportVatType.ft99_Undefined;
		}		
	
		public int getValue() {
		    return value;
		}
	}
	
	/**
	 * An inner class, so each entry belongs to a report and its insert parameters read that
	 * report's posId and fiscalReportId. Ordering compares the VAT rate only, so two entries with
	 * the same rate but different amounts count as equal, which addItem2 relies on for merging.
	 */
	public class TFiscalReportVat implements Comparable<TFiscalReportVat>{
		
		private final EFiscalReportVatType type;
		private final INumber vatRateValue;
		private INumber brutto;
		private INumber vat;
		
		/**
		 * The rate comes from VatRateValue as given. Failing that, it comes from VatRate divided
		 * by 100, e.g. 2300 gives 23, while a negative code such as -1 is kept unscaled. With
		 * neither field, the rate is zero.
		 */
		public TFiscalReportVat(UdrStruct structVat) throws UdrException {
			if (structVat.hasField("VatRateValue")) {
				vatRateValue = TNumbersFactory.createNumber(structVat.getFieldBigDecimalValue("VatRateValue"));
			} else if (structVat.hasField("VatRate")) {
	            INumber vatRateL = TNumbersFactory.createNumber((int)structVat.getFieldIntegerValue("VatRate"));
	            if (vatRateL.isNegative()) {
	            	vatRateValue = vatRateL;
	            } else {
	            	vatRateValue = vatRateL.divideStd(TNumbersFactory.HUNDRED, 2);
	            }
			} else {
				vatRateValue = TNumbersFactory.ZERO;
			}

			// Missing Brutto or Vat fields default to zero, so merging and summing never meet a
			// null amount.
			if (structVat.hasField("Brutto")) brutto = TNumbersFactory.createNumber(structVat.getFieldBigDecimalValue("Brutto"));
			else brutto = TNumbersFactory.ZERO;
			if (structVat.hasField("Vat")) vat = TNumbersFactory.createNumber(structVat.getFieldBigDecimalValue("Vat"));
			else vat = TNumbersFactory.ZERO;

        	
			// DocType wins over Type. Invoices and invoice corrections go to the invoice list, and
			// every other document type goes to receipts. A Type code is mapped through
			// createEnum, so an unknown code yields ft99_Undefined, which addItem drops. With
			// neither field, the entry counts as a receipt.
			if (structVat.hasField("DocType")) {
				IDatabase.DocType docType = IDatabase.DocType.createEnum(structVat.getFieldIntegerValue("DocType"));
				switch (docType) {
					case dtInvoice:
					case dtInvoiceCorrection:
						type = EFiscalReportVatType.ft01_Invoices;
						break;
					case dtReturnToReceipt:
					case dtReceipt:
						type = EFiscalReportVatType.ft00_Receipts;
						break;
					default:
						type = EFiscalReportVatType.ft00_Receipts;
						break;
				}
			} else if (structVat.hasField("Type")) {
				type = EFiscalReportVatType.createEnum(structVat.getFieldIntegerValue("Type"));
			} else {
				type = EFiscalReportVatType.ft00_Receipts;
			}
			
		}
		
		public TFiscalReportVat(EFiscalReportVatType type, INumber vatRateValue, INumber brutto, INumber vat) {
			this.type = type;
			this.vatRateValue = vatRateValue;
			this.brutto = brutto;
			this.vat = vat;
		}

		public EFiscalReportVatType getType() {
			return type;
		}

		public INumber getVatRateValue() {
			return vatRateValue;
		}

		public INumber getBrutto() {
			return brutto;
		}

		public INumber getVat() {
			return vat;
		}
		
		/**
		 * Placeholders pair by name with toSQLInsertParams; the enclosing report's fiscalReportId
		 * should be set first, as it is null after the plain-value constructor.
		 */
		public String toSQLInsert() {
			return "INSERT INTO FiscalReportVat (PosId, FiscalReportId, Type, VatRateValue, Brutto, Vat) VALUES "
				 + "(:PosId, :FiscalReportId, :Type, :VatRateValue, :Brutto, :Vat)";
		}
		public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();		
			params.add(TSqlDbNamedFactory.createParam("PosId", posId));
			params.add(TSqlDbNamedFactory.createParam("FiscalReportId", fiscalReportId));
			params.add(TSqlDbNamedFactory.createParam("Type", type.getValue()));
			params.add(TSqlDbNamedFactory.createParam("VatRateValue", vatRateValue));				
			params.add(TSqlDbNamedFactory.createParam("Brutto", brutto));				
			params.add(TSqlDbNamedFactory.createParam("Vat", vat));				
			return params;
		}
		@Override
		public int compareTo(TFiscalReportVat o) {
			return vatRateValue.compareTo(o.vatRateValue);
		}
	}

	
    /**
     * Receipt entries; after addItem2 there is at most one entry per VAT rate.
     */
    private final ArrayList<TFiscalReportVat> items = new ArrayList<TFiscalReport.TFiscalReportVat>();	
    /**
     * Invoice entries, kept with the same one-per-rate rule.
     */
    private final ArrayList<TFiscalReportVat> itemsFV = new ArrayList<TFiscalReport.TFiscalReportVat>();
    private final Integer posId;
    private final Integer operatorId;
    private final IDateTime reportDate;
    private final Integer type;
    private final Integer fiscalReportNumber;
    private final Integer receiptCount;
    private final Integer invoiceCount;
    private final Integer printoutCount;
    private String externalId;
    
    /**
     * Null after the plain-value constructor until setFiscalReportId is called, and -1 when a UDR
     * record lacks it.
     */
    private Integer fiscalReportId;

	public TFiscalReport(int posId, int operatorId, IDateTime reportDate, int fiscalReportNumber,
			int receiptCount, int invoiceCount, int printoutCount) {
		super();
		this.posId = posId;
		this.operatorId = operatorId;
		this.reportDate = reportDate;
		// Reports built from plain values always get type 1.
		this.type = 1;
		this.fiscalReportNumber = fiscalReportNumber;
		this.receiptCount = receiptCount;
		this.invoiceCount = invoiceCount;
		this.printoutCount = printoutCount;
		this.externalId = "";
	}

	/**
	 * Every field absent from the record falls back to -1, except reportDate to null and
	 * externalId to empty text. PrintoutCount also falls back to -1 when the field exists but
	 * holds null.
	 */
	public TFiscalReport(UdrStruct structReport) throws UdrException {
		if (structReport.hasField("PosId")) posId = structReport.getFieldIntegerValue("PosId");
		else posId = -1;
		if (structReport.hasField("FiscalReportId")) fiscalReportId = structReport.getFieldIntegerValue("FiscalReportId");
		else fiscalReportId = -1;
		if (structReport.hasField("OperatorId")) operatorId = structReport.getFieldIntegerValue("OperatorId");
		else operatorId = -1;
		if (structReport.hasField("ReportDate")) reportDate = TDateTimeFactory.createDateTime(structReport.getFieldDateValue("ReportDate"));
		else reportDate = null;
		if (structReport.hasField("Type")) type = structReport.getFieldIntegerValue("Type");
		else type = -1;
		if (structReport.hasField("FiscalReportNumber")) fiscalReportNumber = structReport.getFieldIntegerValue("FiscalReportNumber");
		else fiscalReportNumber = -1;
		if (structReport.hasField("ReceiptCount")) receiptCount = structReport.getFieldIntegerValue("ReceiptCount");
		else receiptCount = -1;
		if (structReport.hasField("PrintoutCount") && structReport.getFieldIntegerValue("PrintoutCount")!=null) printoutCount = structReport.getFieldIntegerValue("PrintoutCount");
		else printoutCount = -1;
		if (structReport.hasField("InvoiceCount")) invoiceCount = structReport.getFieldIntegerValue("InvoiceCount");
		else invoiceCount = -1;
		if (structReport.hasField("ExternalId")) externalId = structReport.getFieldStringValue("ExternalId");
		else externalId = "";
	}	
	
	public void setFiscalReportId(int fiscalReportId) {
		this.fiscalReportId = fiscalReportId;
	}
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	
	/**
	 * Entries of type ft99_Undefined are silently dropped.
	 */
	public void addItem(TFiscalReportVat item) {
		switch (item.getType()) {
		case ft00_Receipts: {
			addItem2(items, item);
			break;
		}
		case ft01_Invoices: {
			addItem2(itemsFV, item);			
			break;
		}
		case ft99_Undefined:
			break;
		}
	};
	// merges the item into an existing entry with the same VAT rate, otherwise appends it
	private void addItem2(ArrayList<TFiscalReportVat> itemsL, TFiscalReportVat item) {
		for (TFiscalReportVat it : itemsL) {
			if (item.compareTo(it)==0) {
				// The existing entry absorbs the amounts and the new item is not stored, e.g. 100
				// and 18.70 plus 50 and 9.35 at the same rate give 150 and 28.05.
				it.brutto = it.brutto.add(item.brutto);
				it.vat = it.vat.add(item.vat);
				return;
			}
		}
		itemsL.add(item);
	}
	/**
	 * Sorts the report's own list in place by ascending rate and returns that same list, so
	 * changes by the caller change the report.
	 */
	public List<TFiscalReportVat> getItems() {
		Collections.sort(items);
		return items;
	}
	public List<TFiscalReportVat> getItemsFV() {
		Collections.sort(itemsFV);
		return itemsFV;
	}
	/**
	 * Sums only receipt entries; an empty list gives zero. The FV variants below sum invoice
	 * entries the same way.
	 */
	public INumber getTotalBrutto() {
		INumber total = TNumbersFactory.ZERO;
		for (TFiscalReportVat item : items) {
			total = total.add(item.brutto);
		}
		return total;
	}
	public INumber getTotalBruttoFV() {
		INumber total = TNumbersFactory.ZERO;
		for (TFiscalReportVat item : itemsFV) {
			total = total.add(item.brutto);
		}
		return total;
	}
	public INumber getTotalVat() {
		INumber total = TNumbersFactory.ZERO;
		for (TFiscalReportVat item : items) {
			total = total.add(item.vat);
		}
		return total;
	}
	public INumber getTotalVatFV() {
		INumber total = TNumbersFactory.ZERO;
		for (TFiscalReportVat item : itemsFV) {
			total = total.add(item.vat);
		}
		return total;
	}	
	public IDateTime getReportDate() {
		return reportDate;
	}	
	public Integer getFiscalReportNumber() {
		return fiscalReportNumber;
	}
	public Integer getReceiptCount() {
		return receiptCount;
	}
	public Integer getInvoiceCount() {
		return invoiceCount;
	}
	public Integer getPrintoutCount() {
		return printoutCount;
	}
	
	public Integer getFiscalReportId() {
		return fiscalReportId;
	}

	public Integer getPosId() {
		return posId;
	}

	public Integer getOperatorId() {
		return operatorId;
	}

	/**
	 * IsActive is fixed to 1, and Creation and LastUpdate come from GETDATE(); the placeholders
	 * match toSQLInsertParams by name.
	 */
	public String toSQLInsert() {
		return ""
				+ "INSERT INTO FiscalReport ("
					+"PosId, OperatorId, ReportDate, IsActive, Type,"
					+ " FiscalReportNumber, ReceiptCount, PrintoutCount, ExternalId,"
					+ " Creation, LastUpdate) VALUES "
					+"(:PosId, :OperatorId, :ReportDate, 1, :Type,"
					+" :FiscalReportNumber, :ReceiptCount, :PrintoutCount, :ExternalId,"
					+" GETDATE(), GETDATE())";
	}

	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();		
		params.add(TSqlDbNamedFactory.createParam("PosId", posId));
		params.add(TSqlDbNamedFactory.createParam("OperatorId", operatorId));
		params.add(TSqlDbNamedFactory.createParam("ReportDate", reportDate));
		params.add(TSqlDbNamedFactory.createParam("Type", type));
		params.add(TSqlDbNamedFactory.createParam("FiscalReportNumber", fiscalReportNumber));
		params.add(TSqlDbNamedFactory.createParam("ReceiptCount", receiptCount));
		params.add(TSqlDbNamedFactory.createParam("PrintoutCount", printoutCount));
		params.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));		
		return params;
	}
	
	/**
	 * reportDate must be non-null, as it is read directly. The POS id is turned into the POS
	 * number and the operator id into the operator's external id through the database.
	 * FRSystemNumber carries the database id, not the printed report number.
	 */
	public UdrStruct toUdrSCServer(IDatabase database) throws UdrException, EDatabaseException, Exception {
		TBasicUdrStruct report = new TBasicUdrStruct();
		report.addDateValue("ReportTime", getReportDate().getTime());
		report.addIntegerValue("PosId", database.getPosList().getById(getPosId()).getPosNo());
		report.addIntegerValue("FRSystemNumber", getFiscalReportId());
		report.addIntegerValue("Number", getFiscalReportNumber());
		TVatRateList vatRateList = database.getVatRateList(true, true, true);
		report.addStringValue("OperatorExtId",
				database.getOperatorList(false, true, true).getById(operatorId).getExternalId());

		// Going through getItems sorts the entries, so the VatInfo rows come out in ascending rate
		// order.
		ArrayList<UdrStruct> vatList = new ArrayList<UdrStruct>(getItems().size());
		for (TFiscalReportVat item : getItems()) {
			TBasicUdrStruct detail = new TBasicUdrStruct();
			// a rate of -1 is looked up as is, others in hundredths of a percent
			detail.addStringValue("VatExtId", vatRateList.getByVatRateValue(item.getVatRateValue().asInt()==-1 ? -1 : item.getVatRateValue().multiply(TNumbersFactory.HUNDRED).asInt()).getExternalId());
			// Amounts are rounded to two decimals before export.
			detail.addBigDecimalValue("Brutto", item.getBrutto().round(2).asBigDecimal());
			detail.addBigDecimalValue("VatValue", item.getVat().round(2).asBigDecimal());
			vatList.add(detail);
		}
		report.addTableValue("VatInfo", UdrFactory.collection2UdrTable(vatList));

		ArrayList<UdrStruct> vatFVList = new ArrayList<UdrStruct>(getItemsFV().size());
		for (TFiscalReportVat item : getItemsFV()) {
			TBasicUdrStruct detail = new TBasicUdrStruct();
			// Invoice entries use the same rate lookup as receipt entries.
			detail.addStringValue("VatExtId", vatRateList.getByVatRateValue(item.getVatRateValue().asInt()==-1 ? -1 : item.getVatRateValue().multiply(TNumbersFactory.HUNDRED).asInt()).getExternalId());
			detail.addBigDecimalValue("Brutto", item.getBrutto().round(2).asBigDecimal());
			detail.addBigDecimalValue("VatValue", item.getVat().round(2).asBigDecimal());
			vatFVList.add(detail);
		}
		// Invoice rows go in a separate table from the receipt rows in VatInfo.
		report.addTableValue("VatInfoInvoices", UdrFactory.collection2UdrTable(vatFVList));
		return report;
	}	
}
