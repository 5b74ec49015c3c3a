/*
 * Supplies the text for a transport-order slip: shop details, the print time and the customer's
 * name, phone and address. The shop name is wrapped into 32-character rows at construction and
 * served by row index in the ds_ShopName section. Every other value is read from the shop or
 * customer objects at each call. Missing customer data yields empty strings rather than null.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

class TAdapterFiscalTransportOrder  implements IDocumentPrintData {

	private final static int PRINTER_LINE_LEN 	= 32;
	private String[] 		 stringsShopName	= null;
	private final IShopInfo  shopInfo;
	private final IPropertyCustomerDef customer; 
	
	
	TAdapterFiscalTransportOrder(IShopInfo shopinfo,
								 IPropertyCustomerDef customer) {
		shopInfo = shopinfo;
		this.customer = customer;
		// podzial nazwy sklepu na segmenty
		stringsShopName 	= TTools.wrapWordsToStrings(shopInfo.getName(), PRINTER_LINE_LEN);
	}
	
	
	@Override
	public boolean isSubsectionVisible(String sectionName) {
		return false;
	}

	@Override
	public int getSectionRepetitionY(String sectionName) {
		if( sectionName.equals("ds_ShopName"))
			return stringsShopName.length;
		return 1;
	}

	@Override
	public int getSectionRepetitionX(String sectionName) {
		return 1;
	}

	@Override
	public String getFieldRepeatable(String sectionName, int repetitionItemY,
			int repetitionItemX, String fieldName) {
		
		if( sectionName.equals("ds_ShopName"))
			return stringsShopName[repetitionItemY];

		return "%" + fieldName + "?";
	}

	@Override
	public String getField(String sectionName, String fieldName) {

		if( fieldName.equals("uf_ShopAddress"))
			return shopInfo.getUlicaDomLokal();

		if( fieldName.equals("uf_ShopPostalCode"))
			return shopInfo.getZIPCode();
		
		if( fieldName.equals("uf_ShopCity"))
			return shopInfo.getCity();

		if( fieldName.equals("uf_ShopNip"))
			return shopInfo.getNip();

		if( fieldName.equals("uf_DocDate"))
			return TDateTimeFactory.createDateTime().toStringFormatted("HH:mm dd-MM-yyyy");

		if (fieldName.equals("uf_CustomerName")) {
			return this.customer.getCustomerName() != null ? this.customer.getCustomerName() : "";
		}

		// Fetched for every field not matched above, including unknown ones; a null customer
		// record makes all three customer fields below empty.
		final ICustomer customerData = this.customer.getCustomer();
		
		if (fieldName.equals("uf_CustomerPhone")) {
			return customerData != null ? customerData.getPhoneNumber() : "";
		}
		
		if (fieldName.equals("uf_CustomerAddressLine1")) {
			// City and postal code are joined with one space, city first.
			return customerData != null ? customerData.getCity() + " " + customerData.getZIPCode() : "";
		}

		if (fieldName.equals("uf_CustomerAddressLine2")) {
			return customerData != null ? customerData.getStreet() : "";
		}
		
		// An unknown field returns an "@name?" marker, so a misnamed field shows up on the
		// printout.
		return "@" + fieldName + "?";
	}

	@Override
	public Object getImage(String sectionName, String fieldName) {
		return null;
	}

}
