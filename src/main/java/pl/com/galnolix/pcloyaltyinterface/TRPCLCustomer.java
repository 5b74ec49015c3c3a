/*
 * Represents a loyalty customer in two directions. The public constructor builds a customer from
 * email and phone for requests, and toXml serializes it as a customer element.
 * createFromXmlCardInfo builds one from a reply, with default discount and the wallets found under
 * accountItems.
 */
package pl.com.galnolix.pcloyaltyinterface;

import java.util.ArrayList;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Klient.
 */
public class TRPCLCustomer {

	// attributes

	private String email = null;
	//Adres email klienta
	private String phoneNumber = null;
	//Numer telefonu klienta
	private INumber discount = null;
	//Domyślny rabat
	private ArrayList<TRPCLCustomerAccount> customerAccountList = new ArrayList<TRPCLCustomerAccount>();
	//Portfele klienta
	
	public TRPCLCustomer(String email,  String phoneNumber) {
		
		// The account list keeps its initializer, an empty list, so it is never null here.
		this.email = email;
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Used only by createFromXmlCardInfo, so phoneNumber stays null for customers read from XML.
	 */
	private TRPCLCustomer(String email,  INumber discount, ArrayList<TRPCLCustomerAccount> customerAccountList) {

		this.email = email;
		this.discount = discount;
		this.customerAccountList = customerAccountList;
	}

	public TXMLElement toXml() {

		// The element carries only the email child; phone number, discount and accounts are not
		// written.
		TXMLElement entryElement = new TXMLElement("customer", "");

		entryElement.addSubElement("email", this.email);

		return entryElement;
	}

	public static TRPCLCustomer createFromXmlCardInfo(IXMLElement customer) throws NoSuchFieldException {

		String email = TPCLoyaltyXMLParser.getStringValue(customer, "email");
		INumber discount = TPCLoyaltyXMLParser.getINumberValue(customer, "dflDiscount");

		ArrayList<TRPCLCustomerAccount> customerAccountList = new ArrayList<TRPCLCustomerAccount>();

		// accountItems is optional: without it the customer gets an empty list, and otherwise each
		// child becomes one account in document order.
		if(customer.hasSubelement("accountItems")) {
			
			IXMLElement accountItems = customer.getSubelement("accountItems");
			IXMLElement[] accounts = accountItems.getSubelements();
			
			for(IXMLElement account : accounts) {
				
				customerAccountList.add(TRPCLCustomerAccount.createFromXmlCardInfo(account));
			}
		}

		return new TRPCLCustomer(email, discount, customerAccountList);
	}

	/**
	 * Returns the internal list itself, so changes made by a caller alter this customer.
	 */
	public ArrayList<TRPCLCustomerAccount> getCustomerAccountList() {
		
		return customerAccountList;
	}
}
