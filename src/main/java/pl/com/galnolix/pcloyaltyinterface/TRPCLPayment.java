/*
 * Holds a payment made with points and writes it as a payment element containing value, points and
 * the rule's XML. compareTo returns 0 only when value, points and rule all match.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Płatność punktami: wartość płatności, umorzone punkty i reguła płatności.
 */
public class TRPCLPayment implements Comparable<TRPCLPayment> {

	private INumber value = null;
	private INumber points = null;
	private TRPCLRegulaInfo regulaInfo = null;

	public TRPCLPayment(INumber value, INumber points, TRPCLRegulaInfo regulaInfo) {
		this.value = value;
		this.points = points;
		this.regulaInfo = regulaInfo;
	}

	TXMLElement toXML() {
		TXMLElement ret = new TXMLElement("payment", "");
		ret.addSubElement("value", value.toStringFormatted("0.00"));
		// Points use the pattern 0.0000 and value uses 0.00.
		ret.addSubElement("points", points.toStringFormatted("0.0000"));
		ret.addSubElement(regulaInfo.toXML());
		return ret;
	}

	/**
	 * 0 gdy płatności są jednakowe, 1 lub -1 (reguła) w przeciwnym razie.
	 */
	@Override
	public int compareTo(TRPCLPayment toCompare) {
		if (value.compareTo(toCompare.value) != 0) return 1;
		if (points.compareTo(toCompare.points) != 0) return 1;
		// This is reached only when value and points match, so here the rule's own comparison,
		// which may be negative, decides the result.
		return regulaInfo.compareTo(toCompare.regulaInfo);
	}
}
