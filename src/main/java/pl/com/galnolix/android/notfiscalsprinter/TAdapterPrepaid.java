/*
 * Supplies the text for a prepaid-product printout, as either the original or a copy. The
 * constructor converts the instruction text into printable rows of 32 characters, held in
 * marketingNotices. The print engine repeats ds_MarketingNotices once per row and reads each row
 * through getFieldRepeatable. Optional sections repeat once when their value exists and zero times
 * otherwise, while single fields are read from the printable object at each call.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.stela.tools.TTools;

final class TAdapterPrepaid implements IDocumentPrintData {
	private static final int PRINTER_LINE_LEN = 32;
	private final IPrepaidPrintableData printable;
	private final boolean copy;
	private String[] marketingNotices;
	
	
	TAdapterPrepaid(IPrepaidPrintableData printable, boolean copy) {
		this.printable = printable;
		this.copy = copy;
		
		// "$n" becomes a line break and each "$l" is surrounded by line breaks before wrapping; a
		// row that still holds "$l" after wrapping is turned into a full dash line by
		// convertPrepaidInstrLine, which drops any other text on that row.
		String instructions = printable.getInstructions()
				.replace("$n", "\n")
				.replace("$l", "\n$l\n");
		final String [] instrStrings = TTools.wrapWordsToStrings(instructions, PRINTER_LINE_LEN);
		
		// Rozbicie instrukcji na wiersze i zamiana operatorów formatowania
		marketingNotices = new String[instrStrings.length];
		// Each row is converted on its own, so centring and hex codes apply per row.
		for(int idx = 0; idx < instrStrings.length; ++idx) {
			marketingNotices[idx] = TAdapterTools.convertPrepaidInstrLine(instrStrings[idx], PRINTER_LINE_LEN); 
		}
	}
	
	@Override
	public String getField(String sectionName, String fieldName) {
		if (fieldName.equals("uf_OrygCopy")) {
			// The copy flag from the constructor picks one of two fixed labels.
			return copy ? "KOPIA" : "ORYGINA\u0141";
		}
		else if (fieldName.equals("uf_DateTimeCurrent")) {
			return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS",  printable.getDateTimeCurrent());
		}
		else if (fieldName.equals("uf_Tid")) {
			return printable.getTID();
		}
		else if (fieldName.equals("uf_Cashier")) {
			return printable.getCashierName();
		}
		else if (fieldName.equals("uf_HashCode")) {
			return printable.getHashCode();
		}
		else if (fieldName.equals("uf_ValTotal")) {
			// The pattern adds a fixed suffix after the two decimals.
			return printable.getValue().toStringFormatted("0.00 z" + (char)0x142);
		}
		else if (fieldName.equals("uf_InvoiceNo")) {
			return String.valueOf(printable.getTransactionNo());
		}
		else if (fieldName.equals("uf_ShopName")) {
			return printable.getShopInfo().getName().replace('\n', ' ');
		}
		else if (fieldName.equals("uf_ShopAddress1")) {
			return printable.getShopInfo().getUlicaDomLokal();
		}
		else if (fieldName.equals("uf_ShopAddress2")) {
			return printable.getShopInfo().getZIPCode() + ", " + printable.getShopInfo().getCity();
		}
		else if (fieldName.equals("uf_PosNo")) {
			return String.valueOf(printable.getPOSNumber());
		}
		else if (fieldName.equals("uf_DateTimeExpiration")) {
			return String.format("%1$tY-%1$tm-%1$td",  printable.getDateTimeExpiration());
		}
		else if (fieldName.equals("uf_Code")) {
			return printable.getCode();
		}
		else if (fieldName.equals("uf_SerialNo")) {
			return printable.getSerialNo();
		}
		else if (fieldName.equals("uf_PhoneNo")) {
			return printable.getPhoneNo();
		}
		else if (fieldName.equals("uf_ProductName")) {
			return printable.getProductName();
		}
		else if (fieldName.equals("uf_PaymentName")) {
			return printable.getPaymentName();
		}
		// An unmatched field returns "@" plus its name, without the trailing "?" the other
		// adapters add.
		return "@" + fieldName;
	}

	@Override
	public Object getImage(String sectionName, String fieldName) {
		return null;
	}

	@Override
	public String getFieldRepeatable(String sectionName,
			int repetitionItemY, int repetitionItemX, String fieldName) {
		if (fieldName.equals("uf_MarketingNotices")) {
			// A row past the array falls through to the "$" marker instead of throwing.
			if (repetitionItemY < marketingNotices.length)
				return marketingNotices[repetitionItemY];
		}
		
		return "$" + fieldName;
	}

	@Override
	public boolean isSubsectionVisible(String sectionName) {
		return true;
	}

	public int getSectionRepetitionY(String sectionName) {
		if (sectionName.equals("ds_DateTimeExpiration")) {
			return printable.getDateTimeExpiration() != null ? 1 : 0;
		}
		else if (sectionName.equals("ds_Code")) {
			// Code, serial number and phone number must be non-null, since their length is read;
			// an empty value hides the section.
			return printable.getCode().length() != 0 ? 1 : 0;
		}
		else if (sectionName.equals("ds_SerialNo")) {
			return printable.getSerialNo().length() != 0 ? 1 : 0;
		}
		else if (sectionName.equals("ds_PhoneNo")) {
			return printable.getPhoneNo().length() != 0 ? 1 : 0;
		}
		else if (sectionName.equals("ds_MarketingNotices")) {
			return marketingNotices.length;
		}
		else if (sectionName.equals("ds_Instruction")) {
			// The instructions header prints once, and only when there is at least one notice row.
			return marketingNotices.length > 0 ? 1 : 0;
		}
		return 1;
	}

	public int getSectionRepetitionX(String sectionName) {
		return 1;
	}
}
