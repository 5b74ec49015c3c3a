/*
 * Supplies the text for an operator log-in or log-out slip: shop details, the register identifier,
 * the cashier and the current time. The logIn flag set at construction makes one of the two header
 * sections repeat once and the other zero times, so one layout serves both slips. The shop name is
 * wrapped into 32-character rows once, and those rows are served by index.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

class TAdapterFiscalLogInOut implements IDocumentPrintData {

	private final static int PRINTER_LINE_LEN 	= 32;
	private String[] 		 stringsShopName	= null;
	private final IShopInfo  shopInfo;
	private final IFiscalPrinter.IFPOperator operator;
	private final String ecrNo;
	private final boolean logIn;
	
	TAdapterFiscalLogInOut(IShopInfo shopinfo, IFiscalPrinter.IFPOperator operator,
						   String ecrNo,
						   boolean logIn) {
		shopInfo = shopinfo;
		this.operator = operator;
		this.ecrNo = ecrNo;
		this.logIn = logIn;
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
		// Zero repetitions hide the log-out header on a log-in slip, and the reverse.
		if( sectionName.equals("ds_HeaderLogIn"))
			return logIn ? 1 : 0;
		if( sectionName.equals("ds_HeaderLogOut"))
			return logIn ? 0 : 1;
		return 1;
	}

	@Override
	public int getSectionRepetitionX(String sectionName) {
		return 1;
	}

	@Override
	public String getFieldRepeatable(String sectionName, int repetitionItemY,
			int repetitionItemX, String fieldName) {
		
		// Matched on the section name, so any field in ds_ShopName returns the same row; the row
		// index must be below stringsShopName.length.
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

		if( fieldName.equals("uf_DocDateTime"))
			return TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss");

		if( fieldName.equals("uf_DocPosName"))
			return ecrNo;

		// First and family name are joined with one space; uf_CashierId uses the operator's
		// getName value instead.
		if( fieldName.equals("uf_CashierName"))
			return operator.getFirstName() + " " + operator.getFamilyName();

		if( fieldName.equals("uf_CashierId"))
			return operator.getName();

		return "@" + fieldName + "?";
	}

	@Override
	public Object getImage(String sectionName, String fieldName) {
		return null;
	}

}
