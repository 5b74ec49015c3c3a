package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Korekta rabatów transakcji: nadwyżka rabatów z kuponu ponad jego nominał albo punkty ponad
 * limit paragonu, przypisana do kodu kuponu lub identyfikatora reguły.
 */
public class TRPCLTransactionDiscountCorrection implements Comparable<TRPCLTransactionDiscountCorrection> {

	private TRPCLTransactionItemDiscount.DiscountSrc src = null;
	private String code = null;
	private INumber value = null;
	private INumber points = null;

	public TRPCLTransactionDiscountCorrection(TRPCLTransactionItemDiscount.DiscountSrc src, String code, INumber value,
			INumber points) {
		this.src = src;
		this.code = code;
		this.value = value;
		this.points = points;
	}

	TXMLElement toXML() {
		TXMLElement ret = new TXMLElement("discountCorrection", "");
		ret.addSubElement("src", src.name());
		ret.addSubElement("code", code);
		ret.addSubElement("value", value.toStringFormatted("0.00"));
		ret.addSubElement("points", points.toStringFormatted("0.0000"));
		return ret;
	}

	/**
	 * 0 gdy korekty są jednakowe, 1 w przeciwnym razie.
	 */
	@Override
	public int compareTo(TRPCLTransactionDiscountCorrection toCompare) {
		if (src != toCompare.src) return 1;
		if (!String.valueOf(code).equals(String.valueOf(toCompare.code))) return 1;
		if (value.compareTo(toCompare.value) != 0) return 1;
		if (points.compareTo(toCompare.points) != 0) return 1;
		return 0;
	}
}
