/*
 * Accumulates net, VAT and gross totals for one VAT rate on a receipt. Amounts are added as gross
 * through addValues, which recomputes net and VAT from the running gross total on each call. The
 * totals go out as named SQL parameters for toSQLInsert, as a UDR struct, or through
 * TSingleVatRateInfo, a view that reads the live fields. compareTo orders instances by their VAT
 * rate.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;

import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Sumy VAT paragonu dla jednej stawki
 */
public class TBillerReceiptVat implements Comparable<TBillerReceiptVat> {
	private final TBillerReceipt receipt;
	private final TVatRate vatRate;
	private INumber vNetto, vVat, vBrutto;
	private final int type;					// Obsługiwany typ to VATRATETYPE_RECEIPT

	private static final int VATRATETYPE_RECEIPT = 0;
	
	public TBillerReceiptVat(TBillerReceipt receipt, TVatRate vatRate) {
		this.receipt = receipt;
		this.vatRate = vatRate;
		vNetto = TNumbersFactory.ZERO;
		vVat = TNumbersFactory.ZERO;
		vBrutto = TNumbersFactory.ZERO;
		type = VATRATETYPE_RECEIPT;
	}

	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		ArrayList<ISqlDbStatementNamedParam> result = new ArrayList<>();

		result.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
		result.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
		result.add(TSqlDbNamedFactory.createParam("VatRate", vatRate.asIntValue()));
		result.add(TSqlDbNamedFactory.createParam("Type", type));
		result.add(TSqlDbNamedFactory.createParam("Netto", vNetto));
		result.add(TSqlDbNamedFactory.createParam("Vat", vVat));
		result.add(TSqlDbNamedFactory.createParam("Brutto", vBrutto));
		
		return result;
	}

	/**
	 * Adds each of the three components as given, without the recomputation done by the public
	 * one-argument overload.
	 */
	private void addValues(INumber vNetto, INumber vVat, INumber vBrutto) {
		this.vNetto = this.vNetto.add(vNetto);
		this.vVat = this.vVat.add(vVat);
		this.vBrutto = this.vBrutto.add(vBrutto);
	}

	/**
	 * Net is derived from the whole gross total and rounded to 2 places, and VAT is the remainder,
	 * so net plus VAT equals gross. For example, adding 10.00 and then 5.00 leaves gross at 15.00
	 * and computes net once from 15.00, not as a sum of two rounded nets.
	 */
	public void addValues(INumber value) {
		vBrutto = vBrutto.add(value);
		vNetto = vatRate.computeNettoFrom(vBrutto).round(2);
		vVat = vBrutto.subtract(vNetto);
	}
	
	@Override
	public String toString() {
		return vatRate.toString()
				+ " = " + vNetto.toStringFormatted("0.00")
				+ "/" + vVat.toStringFormatted("0.00")
				+ "/" + vBrutto.toStringFormatted("0.00");
	}

	public UdrStruct toUdr() {
		TBasicUdrStruct vatInfo = new TBasicUdrStruct();
		vatInfo.addBigDecimalValue("netto", vNetto.asBigDecimal());
		vatInfo.addBigDecimalValue("vat", vVat.asBigDecimal());
		vatInfo.addBigDecimalValue("brutto", vBrutto.asBigDecimal());
		// vatvalue is the rate's numeric value from asNumValue; it is sent together with the
		// rate's external id.
		vatInfo.addBigDecimalValue("vatvalue", vatRate.asNumValue().asBigDecimal());
		vatInfo.addStringValue("vatRateExtId", vatRate.getExternalId());
		return vatInfo;
	}

	public INumber getvVat() {
		return vVat;
	}

	public INumber getvNetto() {
		return vNetto;
	}

	public INumber getvBrutto() {
		return vBrutto;
	}

	public TVatRate getVatRate() {
		return vatRate;
	}

	@Override
	public int compareTo(TBillerReceiptVat another) {
		return this.vatRate.compareTo(another.vatRate);
	}

	/**
	 * Returns a new view on each call. The view reads the fields when asked, so later addValues
	 * calls show through a view obtained earlier.
	 */
	public TSingleVatRateInfo getSingleVatRateInfo() {
		return new TSingleVatRateInfo();
	}
	
	public String toSQLInsert() {
		return "INSERT INTO ReceiptVat (" + 
				"ReceiptId, " + 
				"PosId, " + 
				"VatRate, " + 
				"Type, " + 
				"Netto, " + 
				"Vat, " +
				"Brutto) VALUES(" +
				":ReceiptId, " +
				":PosId, " +
				":VatRate, " +
				":Type, " +
				":Netto, " +
				":Vat, " +
				":Brutto)";
	}

	class TSingleVatRateInfo implements ISingleVatRateInfo {

		private TSingleVatRateInfo() {}

		@Override
		public IVatRate getVatRate() {
			// Returns the rate's monitorable form from getMonitorableVatRate, not the TVatRate
			// itself.
			return vatRate.getMonitorableVatRate();		
		}

		@Override
		public INumber getBrutto() {
			return vBrutto;
		}

		@Override
		public INumber getVat() {
			return vVat;
		}

		@Override
		public INumber getNetto() {
			return vNetto;
		}
		
	} // TSingleVatRateInfo

} // TBillerReceiptVat
