/*
 * Holds one customer wallet read from a card-info reply: total points, an active flag and the
 * cards assigned to it. createFromXmlCardInfo is the only way to build one and is called once per
 * accountItems child by the customer parser.
 */
package pl.com.galnolix.pcloyaltyinterface;

import java.util.ArrayList;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Portfel klienta.
 */
public class TRPCLCustomerAccount {

	// attributes
	
	private INumber points = null;
	//Aktualna sumaryczna pula punktów
	private boolean isAccountActive = true;
	//Czy portfel jest aktywny
	private ArrayList<TRPCLCardEntry> cardList = new ArrayList<TRPCLCardEntry>();
	//Lista kart przypisanych do portfela	
		
	private TRPCLCustomerAccount(INumber points, boolean isAccountActive, ArrayList<TRPCLCardEntry> cardList) {

		this.points = points;
		this.isAccountActive = isAccountActive;
		this.cardList = cardList;
	}

	public boolean isAccountActive() {
	
		return isAccountActive;
	}
		
	public ArrayList<TRPCLCardEntry> getCardList() {

		return cardList;
	}

	public static TRPCLCustomerAccount createFromXmlCardInfo(IXMLElement xmlAccount) throws NoSuchFieldException {

		INumber points = TPCLoyaltyXMLParser.getINumberValue(xmlAccount, "points");
		int accountActive = TPCLoyaltyXMLParser.getIntegerValue(xmlAccount, "accountActive");
		// Only 1 marks the wallet active; 0 or any other value gives false, replacing the field's
		// default of true.
		boolean isActive = (accountActive == 1 ? true : false);

		ArrayList<TRPCLCardEntry> cardList = new ArrayList<TRPCLCardEntry>();

		// cardItems is optional: without it the wallet has an empty card list, and otherwise each
		// child is parsed as a card in document order.
		if(xmlAccount.hasSubelement("cardItems")) {
			
			IXMLElement cardItems = xmlAccount.getSubelement("cardItems");
			IXMLElement[] cards = cardItems.getSubelements();
			
			for(IXMLElement card : cards) {
				
				cardList.add(TRPCLCardEntry.createFromXML(card));
			}
		}

		return new TRPCLCustomerAccount(points, isActive, cardList);
	}
}
