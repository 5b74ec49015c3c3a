/*
 * Holds one card's registration data taken from a loyalty-service XML body: card code and type, an
 * active flag, a validity range, points and an optional comment. Instances come only from
 * createFromXML, which reads each child element through TPCLoyaltyXMLParser and hands the values
 * to the private constructor. Of these values, only the card code and the comment are exposed.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLCardRegEntry {

	// attributes

	private String cardCode = null;
	private Integer cardType = null;

	private boolean isActive = false;
	//Jeśli false - karta nieaktywna.
	//Inna wartość - aktywna:
	//1 – aktywna,

	private IDateTime validFrom = null;
	//Zakres okresu ważności karty 
	private IDateTime validTo = null;

	private IDateTime invalidated = null;
	//Data informująca o czasie, kiedy karta została uznana za zła (zdezaktywowana),
	//jeżeli użyto jej w nadużywający sposób.
	//Nie funkcjonuje.

	private INumber points = null;
	private TRPCLCardRegCommentEntry comment = null;

	private TRPCLCardRegEntry(String cardCode, Integer cardType, boolean isActive, IDateTime validFrom, IDateTime validTo, INumber points, TRPCLCardRegCommentEntry comment) {

		this.cardCode = cardCode;
		this.cardType = cardType;
		this.isActive = isActive;

		this.validFrom = validFrom;
		this.validTo = validTo;

		this.points = points;
		this.comment = comment;
	}
	
	public String getCardCode() {
		return cardCode;
	}

	public TRPCLCardRegCommentEntry getComment() {
		return comment;
	}
	
	static TRPCLCardRegEntry createFromXML(IXMLElement body) {

		String cardCode = TPCLoyaltyXMLParser.getStringValue(body, "cardCode");
		Integer cardType = TPCLoyaltyXMLParser.getIntegerValue(body, "cardType");
		// Only the value 1 counts as active; 0 or any other number gives false.
		boolean isActive = (TPCLoyaltyXMLParser.getIntegerValue(body, "accountActive") == 1);
		IDateTime validFrom = TPCLoyaltyXMLParser.getIDateTimeValue(body, "validFrom");
		IDateTime validTo = TPCLoyaltyXMLParser.getIDateTimeValue(body, "validTo");
		INumber points = TPCLoyaltyXMLParser.getINumberValue(body, "points");

		TRPCLCardRegCommentEntry comment = null;

		// A failure while parsing the optional comment element is printed and swallowed, so the
		// entry is still built with the comment left null.
		try {
			
			if(body.hasSubelement("comment")) {
				comment = TRPCLCardRegCommentEntry.createFromXML(body.getSubelement("comment"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return new TRPCLCardRegEntry(cardCode, cardType, isActive, validFrom, validTo, points, comment);
	}
}
