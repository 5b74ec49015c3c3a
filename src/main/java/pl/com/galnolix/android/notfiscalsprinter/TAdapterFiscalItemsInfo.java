/*
 * Turns a list of items into fixed-width text rows for an item-information printout and serves the
 * shop details alongside them. The constructor wraps the shop name and flattens all items into one
 * array of rows. getSectionRepetitionY reports the lengths of these arrays, and getFieldRepeatable
 * indexes them by row, so a row index must stay below the reported count. Unknown fields come back
 * as visible marker text.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.fiscalprinter.IItemInfoPrinter;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

class TAdapterFiscalItemsInfo  implements IDocumentPrintData {

	private final static int PRINTER_LINE_LEN 	= 40;
	private String[] 		 stringsItemLines 	= null;
	private String[] 		 stringsShopName	= null;
	private final IShopInfo  		shopInfo;

	
	TAdapterFiscalItemsInfo(IShopInfo shopinfo, IItemInfoPrinter.IItemPrintInfo [] printItems) {
		
		shopInfo = shopinfo;
		
		stringsShopName 	= TTools.wrapWordsToStrings(shopInfo.getName(), PRINTER_LINE_LEN);
		stringsItemLines 	= createItemLines(printItems);
	}
	
	/**
	 * Each item adds its name, its barcode, its wrapped description and a 40-character dash
	 * separator, each ended by a newline. The text is then split on newlines, so a description
	 * that wraps to three lines yields six rows for that item. In the name and barcode,
	 * apostrophes become double quotes and '@' becomes '*', and each is passed through strMax with
	 * the 40 limit.
	 */
	private String[] createItemLines(IItemInfoPrinter.IItemPrintInfo[] printItems) {
		
		// Formatowanie
		// zastąpienie wszystkich apostrofów cudzysłowem podwójnym w nazwie i numerze SKU

		StringBuilder sb = new StringBuilder();
		
		for(IItemInfoPrinter.IItemPrintInfo printItem : printItems) {
			sb.append( 
					String.format(	"%s", 
									TTools.strMax( printItem.getName().replace('\'', '"').replace('@', '*'), PRINTER_LINE_LEN))
					);
			sb.append( "\n");
			sb.append( 
					String.format(	"%s", 
									TTools.strMax( printItem.getBarcode().replace('\'', '"').replace('@', '*'), PRINTER_LINE_LEN))
				);
			sb.append( "\n");
			sb.append( TTools.wrapWordsToString( printItem.getDescription(), PRINTER_LINE_LEN));
			sb.append( "\n");
			sb.append( TTools.strMinMax("", PRINTER_LINE_LEN, PRINTER_LINE_LEN, '-'));
			sb.append( "\n");
		}

		return TTools.strSplit(sb.toString(), "\n");
	}
	
	@Override
	public boolean isSubsectionVisible(String sectionName) {
		return false;
	}

	@Override
	public int getSectionRepetitionY(String sectionName) {
		if( sectionName.equals("ds_ShopName"))
			return stringsShopName.length;
		if( sectionName.equals("ds_ItemLine"))
			return stringsItemLines.length;
		return 1;
	}

	@Override
	public int getSectionRepetitionX(String sectionName) {
		return 1;
	}

	@Override
	public String getFieldRepeatable(String sectionName, int repetitionItemY,
			int repetitionItemX, String fieldName) {
		
		// Selection goes by field name only; the section name is not checked.
		if( fieldName.equals("uf_ShopName"))
			return stringsShopName[repetitionItemY];

		if( fieldName.equals("uf_ItemLine"))
			return stringsItemLines[repetitionItemY];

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

		// The time is read at each call, so repeated reads can differ.
		if( fieldName.equals("uf_DocDateTime"))
			return TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss");

		return "@" + fieldName + "?";
	}

	@Override
	public Object getImage(String sectionName, String fieldName) {
		return null;
	}

}
