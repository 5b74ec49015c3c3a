/*
 * Holds one card registration and turns it into XML subelements for a PC-Loyalty request.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Rejestracja karty: kod karty, czas rejestracji na stanowisku i dane klienta.
 */
public class TRPCLCardReg {

	private String cardCode = null;
	private IDateTime regTime = null;
	private TRPCLCustomer customer = null;

	public TRPCLCardReg(String cardCode, IDateTime regTime, TRPCLCustomer customer) {
		this.cardCode = cardCode;
		this.regTime = regTime;
		this.customer = customer;
	}

	TXMLElement toXML() {
		// Empty name and value mean this element only groups its subelements and adds no parent
		// element of its own.
		TXMLElement retValue = new TXMLElement("", "");// nie tworzymy elementu nadrzędnego
		retValue.addSubElement("cardCode", cardCode);
		// regTime and customer must be non-null here, or a NullPointerException is thrown; the
		// time keeps milliseconds, e.g. 2019-12-31 23:59:59.999.
		retValue.addSubElement("regTime", regTime.toStringFormatted("yyyy-MM-dd HH:mm:ss.SSS"));
		retValue.addSubElement(customer.toXml());
		return retValue;
	}
}
