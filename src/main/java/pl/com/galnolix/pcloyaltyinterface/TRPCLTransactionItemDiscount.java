package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Rabat w linii transakcji: rabat za punkty z reguły (DISCOUNT), realizacja bonu (VOUCHERRE) lub
 * kuponu (COUPONRE), z wartością i umorzonymi punktami.
 */
public class TRPCLTransactionItemDiscount implements Comparable<TRPCLTransactionItemDiscount> {

	/**
	 * Źródło rabatu; w pakiecie zapisywane nazwą stałej.
	 */
	public enum DiscountSrc {
		DISCOUNT,
		VOUCHERRE,
		COUPONRE
	}

	private DiscountSrc src = null;
	private boolean applied = true;
	// identyfikator zewnętrzny reguły (DISCOUNT) albo kod bonu lub kuponu
	private String code = null;
	private INumber value = null;
	private INumber points = null;

	public TRPCLTransactionItemDiscount(DiscountSrc src, boolean applied, String code, INumber value, INumber points) {
		this.src = src;
		this.applied = applied;
		this.code = code;
		this.value = value;
		this.points = points;
	}

	TXMLElement toXML() {
		TXMLElement ret = new TXMLElement("discount", "");
		ret.addSubElement("src", src.name());
		ret.addSubElement("applied", applied ? "1" : "0");
		ret.addSubElement("code", code);
		ret.addSubElement("value", value.toStringFormatted("0.00"));
		ret.addSubElement("points", points.toStringFormatted("0.0000"));
		return ret;
	}

	/**
	 * 0 gdy rabaty są jednakowe, 1 w przeciwnym razie.
	 */
	@Override
	public int compareTo(TRPCLTransactionItemDiscount toCompare) {
		if (src != toCompare.src) return 1;
		if (applied != toCompare.applied) return 1;
		if (!String.valueOf(code).equals(String.valueOf(toCompare.code))) return 1;
		if (value.compareTo(toCompare.value) != 0) return 1;
		if (points.compareTo(toCompare.points) != 0) return 1;
		return 0;
	}
}
