/*
 * Describes a coupon issued for points within a transaction. toXml writes it as flat subelements.
 * compareTo never returns a negative value, so it works as an equality test, not as an ordering.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Emisja kuponu za punkty w transakcji: karta, transakcja i nominał kuponu zaproponowany przez
 * serwis.
 */
public class TRPCLCoupon implements Comparable<TRPCLCoupon> {

	private String cardCode = null;
	private String transUUid = null;
	private String receiptNo = null;
	private String sysNo = null;
	private IDateTime receiptTime = null;
	private INumber nom = null;

	public TRPCLCoupon(String cardCode, String transUUid, String receiptNo, String sysNo, IDateTime receiptTime,
			INumber nom) {
		this.cardCode = cardCode;
		this.transUUid = transUUid;
		this.receiptNo = receiptNo;
		this.sysNo = sysNo;
		this.receiptTime = receiptTime;
		this.nom = nom;
	}

	TXMLElement toXml() {
		// Has no parent element; only the subelements are emitted.
		TXMLElement retValue = new TXMLElement("", "");// nie tworzymy elementu nadrzędnego
		// String.valueOf writes a null card code as the text "null" instead of failing;
		// receiptTime and nom have no such guard and must be non-null.
		retValue.addSubElement("cardCode", String.valueOf(cardCode));
		retValue.addSubElement("transUUID", transUUid);
		retValue.addSubElement("receiptNo", receiptNo);
		retValue.addSubElement("sysNo", sysNo);
		retValue.addSubElement("receiptTime", receiptTime.toStringFormatted("yyyy-MM-dd HH:mm:ss.SSS"));
		// The nominal value uses the pattern 0.00, the same pattern TRPCLPayment uses for its
		// value.
		retValue.addSubElement("nom", nom.toStringFormatted("0.00"));
		return retValue;
	}

	/**
	 * 0 gdy karta, transakcja, paragon i nominał są jednakowe, 1 w przeciwnym razie.
	 */
	@Override
	public int compareTo(TRPCLCoupon toCompare) {
		// Through String.valueOf, two null fields count as equal because both become "null". sysNo
		// and receiptTime are not compared, so coupons that differ only in those fields give 0.
		if (!String.valueOf(cardCode).equals(String.valueOf(toCompare.cardCode))) return 1;
		if (!String.valueOf(transUUid).equals(String.valueOf(toCompare.transUUid))) return 1;
		if (!String.valueOf(receiptNo).equals(String.valueOf(toCompare.receiptNo))) return 1;
		// nom must be non-null on both coupons.
		if (nom.compareTo(toCompare.nom) != 0) return 1;
		return 0;
	}
}
