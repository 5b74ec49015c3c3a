/*
 * Supplies field values and section repeat counts for a bill document template, reading each value
 * from the wrapped bill data and answering by field or section code. The marketing notices are
 * wrapped into 32-character lines once, in the constructor. getSectionRepetitionY reports the line
 * count for ds_MarketingNotices, and getFieldRepeatable returns one line per row index.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.stela.tools.TTools;

final class TAdapterBill implements IDocumentPrintData {

	private static final int PRINTER_LINE_LEN = 32;

	private final IBillPrintableData printable;
	private final boolean copy;
	private String[] marketingNotices;


	TAdapterBill(IBillPrintableData _printable, boolean _copy) {
		
		printable = _printable;
		copy = _copy;

		String notices = printable.getMarketingNotices();
		// Surrounding each $l marker with line breaks separates it from neighbouring text before
		// the notices are wrapped.
		notices = notices.replace("$l", "\n$l\n");
		String[] noticesLines = TTools.wrapWordsToStrings(notices, PRINTER_LINE_LEN);
		marketingNotices = new String[noticesLines.length];
		for (int idx = 0; idx < noticesLines.length; idx++)
			marketingNotices[idx] = TAdapterTools.convertPrepaidInstrLine(noticesLines[idx], PRINTER_LINE_LEN);		

	}

	@Override
	public String getField(String _dsCode, String _ufCode) {

		if (_ufCode.equals("uf_OrygCopy")) {
			return copy? "KOPIA":"ORYGINAŁ";
		}

		if (_ufCode.equals("uf_DateTimeCurrent")) {
			// Formats the current date-time as yyyy-MM-dd HH:mm:ss.
			return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", printable.getDateTimeCurrent());
		}

		if (_ufCode.equals("uf_Tid")) {
			return printable.getTID();
		}

		if (_ufCode.equals("uf_Cashier")) {
			return printable.getCashierName();
		}

		if (_ufCode.equals("uf_HashCode")) {
			return printable.getHashCode();
		}

		if (_ufCode.equals("uf_ProductName")) {
			return printable.getProductName();
		}

		if (_ufCode.equals("uf_BillerName")) {
			return printable.getBillerName();
		}

		if (_ufCode.equals("uf_ProductBarcode")) {
			return printable.getProductBarcode();
		}

		if (_ufCode.equals("uf_ValOriginalAmount")) {
			// Amounts are formatted with two decimals and the zł currency suffix.
			return printable.getValOriginalAmount().toStringFormatted("0.00 zł");
		}

		if (_ufCode.equals("uf_ValInterest")) {
			return printable.getValInterest().toStringFormatted("0.00 zł");
		}

		if (_ufCode.equals("uf_ValCommission")) {
			return printable.getValCommission().toStringFormatted("0.00 zł");
		}

		if (_ufCode.equals("uf_ValTotal")) {
			return printable.getValTotal().toStringFormatted("0.00 zł");
		}

		if (_ufCode.equals("uf_InvoiceNo")) {
			return String.valueOf(printable.getTransactionNo());
		}

		if (_ufCode.equals("uf_ShopName")) {
			// Line breaks in the shop name become spaces so the name stays on one line.
			return printable.getShopInfo().getName().replace('\n', ' ');
		}

		if (_ufCode.equals("uf_ShopAddress1")) {
			return printable.getShopInfo().getUlicaDomLokal();
		}

		if (_ufCode.equals("uf_ShopAddress2")) {
			return printable.getShopInfo().getZIPCode() + ", " + printable.getShopInfo().getCity();
		}

		if (_ufCode.equals("uf_PosNo")) {
			return String.valueOf(printable.getPOSNumber());
		}

		// Unknown field codes come back as @ followed by the code, not as null.
		return "@" + _ufCode;
	}

	@Override
	public String getFieldRepeatable(String _dsCode, int _rowIdx, int _colIdx, String _ufCode) {
		// Rows past the last wrapped notice line, and any other code, yield $ followed by the
		// code.
		if (_ufCode.equals("uf_MarketingNotices") && _rowIdx < marketingNotices.length) {
			return marketingNotices[_rowIdx];
		}

		return "$" + _ufCode;
	}

	@Override
	public int getSectionRepetitionY(String _dsCode) {

		// An amount section repeats zero times when its amount is zero, which hides it. Every
		// other section appears once, except the notices, which repeat once per wrapped line.
		if (_dsCode.equals("ds_ValOriginalAmount"))
			return printable.getValOriginalAmount().isZero()? 0 : 1;

		if (_dsCode.equals("ds_ValInterest"))
			return printable.getValInterest().isZero()? 0 : 1;

		if (_dsCode.equals("ds_ValCommission"))
			return printable.getValCommission().isZero()? 0 : 1;

		if (_dsCode.equals("ds_ValTotal"))
			return printable.getValTotal().isZero()? 0 : 1;

		if (_dsCode.equals("ds_MarketingNotices"))
			return marketingNotices.length;

		return 1;
	}
	
	@Override
	public boolean isSubsectionVisible(String _dsCode) {
		return true;
	}

	@Override
	public Object getImage(String _dsCode, String _ufCode) {
		return null;
	}

	@Override
	public int getSectionRepetitionX(String _dsCode) {
		return 1;
	}

}
