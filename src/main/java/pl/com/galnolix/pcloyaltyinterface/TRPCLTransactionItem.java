/*
 * Models one transaction line exchanged with the loyalty service. The till builds it with its
 * discounts, or it is parsed from a service reply. It is serialized as an item element and
 * compared field by field to detect differences between two items. Discounts can be given to the
 * constructor or appended later with addDiscount, and toXML and compareTo both walk them in list
 * order.
 */
package pl.com.galnolix.pcloyaltyinterface;

import java.util.ArrayList;
import java.util.UUID;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Pozycja transakcji: towar, ilość, wartość i rabaty naliczone w linii.
 */
public class TRPCLTransactionItem implements Comparable<TRPCLTransactionItem> {

	private UUID uuid = null;
	private String barcode = null;
	private String name = null;
	private String groupName = null;
	private INumber vatRate = null;
	private INumber quantity = null;
	private INumber amount = null;
	/**
	 * Never null: the constructor copies into this list, so later changes to the caller's list do
	 * not reach the item.
	 */
	private ArrayList<TRPCLTransactionItemDiscount> discountList = new ArrayList<>();

	/**
	 * @param discountList rabaty w linii; null - brak rabatów
	 */
	public TRPCLTransactionItem(UUID uuid, String barcode, String name, String groupName, INumber vatRate,
			INumber quantity, INumber amount, ArrayList<TRPCLTransactionItemDiscount> discountList) {
		this.uuid = uuid;
		this.barcode = barcode;
		this.name = name;
		this.groupName = groupName;
		this.vatRate = vatRate;
		this.quantity = quantity;
		this.amount = amount;
		if (discountList != null) {
			this.discountList.addAll(discountList);
		}
	}

	/**
	 * Pozycja odesłana przez serwis (np. prezent przy fiskalnym wydaniu). Brak ilości lub wartości
	 * daje zero.
	 */
	static TRPCLTransactionItem createFromXML(IXMLElement xml) {
		String uuidText = TPCLoyaltyXMLParser.getStringValue(xml, "itemUUID");
		// Absent or empty UUID text yields a null uuid. Any other text must be a valid UUID
		// string, or UUID.fromString throws IllegalArgumentException.
		UUID uuid = (uuidText == null || uuidText.length() == 0) ? null : UUID.fromString(uuidText);
		INumber vatRate = TPCLoyaltyXMLParser.getINumberValue(xml, "vatRate");
		INumber quantity = TPCLoyaltyXMLParser.getINumberValue(xml, "quantity");
		INumber amount = TPCLoyaltyXMLParser.getINumberValue(xml, "amount");
		// Items read from the service start with no discounts. A missing quantity or amount
		// becomes zero, so toXML and compareTo always have a number to format and compare.
		return new TRPCLTransactionItem(uuid, TPCLoyaltyXMLParser.getStringValue(xml, "barcode"),
				TPCLoyaltyXMLParser.getStringValue(xml, "name"), TPCLoyaltyXMLParser.getStringValue(xml, "groupName"),
				vatRate, quantity == null ? TNumbersFactory.ZERO : quantity, amount == null ? TNumbersFactory.ZERO : amount,
				null);
	}

	TXMLElement toXML() {
		TXMLElement ret = new TXMLElement("item", "");
		// String.valueOf writes a null uuid as the text null.
		ret.addSubElement("itemUUID", String.valueOf(uuid));
		ret.addSubElement("barcode", barcode);
		ret.addSubElement("name", name);
		ret.addSubElement("groupName", groupName);
		// The patterns give two decimals for the rate and the amount, and three for the quantity.
		ret.addSubElement("vatRate", vatRate.toStringFormatted("0.00"));
		ret.addSubElement("quantity", quantity.toStringFormatted("0.000"));
		ret.addSubElement("amount", amount.toStringFormatted("0.00"));
		// Element rabatów tylko, gdy pozycja je ma.
		if (discountList.size() > 0) {
			TXMLElement discounts = new TXMLElement("discountItems", "");
			for (TRPCLTransactionItemDiscount discount : discountList) {
				discounts.addSubElement(discount.toXML());
			}
			ret.addSubElement(discounts);
		}
		return ret;
	}

	/**
	 * Appends after any discounts given to the constructor; the position counts in compareTo.
	 */
	void addDiscount(TRPCLTransactionItemDiscount discount) {
		discountList.add(discount);
	}

	public UUID getUuid() {
		return uuid;
	}

	public INumber getQuantity() {
		return quantity;
	}

	public INumber getAmount() {
		return amount;
	}

	/**
	 * 0 gdy pozycje są jednakowe (identyfikator, kod, ilość, wartość, rabaty), 1 w przeciwnym razie.
	 */
	@Override
	public int compareTo(TRPCLTransactionItem toCompare) {
		// Works only as an equality test: any difference returns 1, and the result is never
		// negative. Null uuids or barcodes compare as the text null, so two null uuids match.
		// name, groupName and vatRate are not compared.
		if (!String.valueOf(uuid).equals(String.valueOf(toCompare.uuid))) return 1;
		if (!String.valueOf(barcode).equals(String.valueOf(toCompare.barcode))) return 1;
		if (quantity.compareTo(toCompare.quantity) != 0) return 1;
		if (amount.compareTo(toCompare.amount) != 0) return 1;
		// Discounts must match in count and in order, so the same two discounts in swapped
		// positions count as a difference.
		if (discountList.size() != toCompare.discountList.size()) return 1;
		for (int i = 0; i < discountList.size(); i++) {
			if (discountList.get(i).compareTo(toCompare.discountList.get(i)) != 0) return 1;
		}
		return 0;
	}
}
