/*
 * Turns one IDocDisplay order into a string map of template fields that a document printer reads
 * through IDocumentPrintData. The constructor does all the work: it stores general, document-info
 * and item rows under keys of the form section_field or section_row_field, counts the rows for
 * each section, and wraps the kitchen comment. The print engine then asks getSectionRepetitionY
 * how many rows each section has and fetches each cell with getField or getFieldRepeatable. Both
 * return "" for any key that was never stored.
 */
package pl.com.galnolix.android.kitchenprinter;

import android.media.Image;

import java.util.HashMap;

import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;

class TDocDisplayPrintData implements IDocumentPrintData {
	/**
	 * These section names are used both as key prefixes and as the names that
	 * getSectionRepetitionY matches, ignoring case.
	 */
	private String ds_General = "ds_General";
	private String ds_DocInfo = "ds_DocInfo";
	private String ds_DocInfo2 = "ds_DocInfo2";
	private String ds_Items = "ds_Items";
	private String ds_ItemsHeader = "ds_Items_Header";
	private String ds_KitchenCommentHeader = "ds_Kitchen_Comment_Header";
	private String ds_KitchenCommentContent = "ds_Kitchen_Comment_Content";
	private String ds_KitchenCommentFooter = "ds_Kitchen_Comment_Footer";
	
	public static final int PRINTER_LINE_LENGTH_POSNET_WTP150 = 20;		//	Wydruk tekstowy - kuchnia - liczba znakow w wierszu
	public static final int PRINTER_LINE_LENGTH_TALOS_AND_EPSON_TMT88 = 30;	//	Wydruk tekstowy - kuchnia na terminalu i drukarce TM-T88 ESCPOS- liczba znakow w wierszu
	public static final int PRINTER_LINE_LENGTH_SYSTEM = 28;	//	Wydruk tekstowy- liczba znakow w wierszu
	public static final int PRINTER_LINE_LENGTH_80MM = 28;		//	Wydruk tekstowy - liczba znakow w wierszu
	public static final int PRINTER_LINE_LENGTH_TXT = 40;		//	Wydruk tekstowy - kuchnia TXT - liczba znakow w wierszu
	
	/**
	 * Holds every printable value. Repeated rows carry their index in the key, so row 3 of the
	 * items section has the name key "ds_Items_3_if_product_Name".
	 */
	private HashMap<String, String> valMap = new HashMap<String, String>();
	/**
	 * One product can take several rows: wrapped name lines, description lines, a comment row and
	 * one row per gastro comment.
	 */
	private int countItems=0;
	private int countInfo=0;
	/**
	 * Is 1 when a table number exists and 0 otherwise, so the ds_DocInfo2 section prints once or
	 * not at all.
	 */
	private int docInfo2=0;


	/**
	 * Lines of the kitchen comment, served by repetitionY and also deciding whether the comment
	 * header is shown.
	 */
	String[] kitchenCommentContentLines;

	TDocDisplayPrintData(IDocDisplay pDocDisplay, IPrinterFacet printerFacet){
		
		// A printer id of -1 marks a kitchen ticket: the position field shows "Kuchnia" and the
		// first info line reads "[Wszystkie zamówienia]".
		final boolean isKitchen=pDocDisplay.getPosPrinterId()==-1 ? true:false;
		docInfo2 = pDocDisplay.getGastroTableNo().length()>0 ? 1:0;
		
		// Informacje o dokumencie
		valMap.put(ds_DocInfo2+"_uf_dokid", ""+pDocDisplay.getDocId().toString());
		// These ds_DocInfo2 values are single-row keys with no index and are read through
		// getField.
		valMap.put(ds_DocInfo2+"_uf_name", ""+pDocDisplay.getDocName());
		
		// Nazwa pozycji fiskalnej
		valMap.put(ds_General+"_uf_pos", ""+(!isKitchen ? ""+pDocDisplay.getPosPrinterId() : "Kuchnia"));	// Podawane w formie liczby
	    // Czas i data wygenarowania dokumentu
        valMap.put(ds_General+"_uf_time",""+pDocDisplay.getTime().toStringFormatted("HH:mm:ss"));
        // The document's own time is stored separately from the current print time set below.
        valMap.put(ds_General+"_uf_date",""+pDocDisplay.getTime().toStringFormatted("dd.MM.yyyy"));
        // Czas i data wydruku dokumentu
        IDateTime printDateTime = TDateTimeFactory.createDateTime();	// Aktualny czas i dat wydruku
        valMap.put(ds_General+"_uf_printtime",""+printDateTime.toStringFormatted("HH:mm:ss"));
        valMap.put(ds_General+"_uf_printdate",""+printDateTime.toStringFormatted("dd.MM.yyyy"));
        
        
		// "## " marks a changed comment, the same marker that changed items get further down.
		if(pDocDisplay.isKitchenCommentChanged()){
		    valMap.put(ds_KitchenCommentHeader+"_uf_Kitchen_Comment_Header", "## KOMENTARZ");
		}else{
		    valMap.put(ds_KitchenCommentHeader+"_uf_Kitchen_Comment_Header", "KOMENTARZ");			
		}
		 
		// Informacja o dokumencie
		boolean cancelled = false;
        // Dodatkowe informacje o dokumencie
		String strInfo= isKitchen ? "[Wszystkie zamówienia]" : "ZAMÓWIENIE";
		// With table "5" the first info line becomes "ZAMÓWIENIE   Stolik nr 5".
		String strTable = pDocDisplay.getGastroTableNo();
		if (strTable != null && strTable.length() > 0)
			strInfo += "   Stolik nr " + strTable;
		else
			strTable = new String();
		// This first info line is always written, so the ds_DocInfo section has at least one row;
		// each later line takes the next index.
		valMap.put(ds_DocInfo+"_"+countInfo+"_if_info", strInfo);
		countInfo++;
		
        String strUserName = pDocDisplay.getUserName();
		if (strUserName != null && strUserName.length() > 0) {
			strInfo = strUserName;
			valMap.put(ds_DocInfo+"_"+countInfo+"_if_info", strInfo); 
			countInfo++;
		}

		// Ostrzeżenia
		if (pDocDisplay.isDeleted())
		{
			// The cancelled flag later makes every item print "Anulowano !" instead of its
			// quantity.
			strInfo = "ANULOWANO !!!";
			valMap.put(ds_DocInfo+"_"+countInfo+"_if_info", strInfo); 
			countInfo++;
			cancelled = true;
		}
		// The change warning is left out for a deleted document, so a cancelled order shows only
		// the cancel line.
		if (pDocDisplay.isChanged() && !pDocDisplay.isDeleted())
		{
			strInfo = "Nastąpiły zmiany !!!";
			valMap.put(ds_DocInfo+"_"+countInfo+"_if_info", strInfo); 
			countInfo++;
		}
		if (pDocDisplay.isError())
		{
			strInfo = "Przerwa w łączności !!!";
			valMap.put(ds_DocInfo+"_"+countInfo+"_if_info", strInfo); 
			countInfo++;
		}
		countItems=0;
		// Dokument

		String lastItemOrder=""; // zmienna do obslugi kolejnosci produktow na wydruku

		String itemOrder;
		
		String ds_items = ds_Items;

		for (int i = 0; i < pDocDisplay.getItemCount(); i++)
		{
			boolean itemDone = false;
			// An item counts as done when its UUID equals the UUID of any entry in getItemsDone().
			// An item with a null UUID never counts as done.
			for (int n = 0; n < pDocDisplay.getItemsDone().length; n++)
			{
				if (pDocDisplay.getItem(i).getUUID() != null) {
					if (pDocDisplay.getItem(i).getUUID().equals(pDocDisplay.getItemsDone()[n].getUUID())) {
						itemDone = true;
					}
				}
			}
			String[] gastroDetails = pDocDisplay.getItem(i).getSelectedGastroComments();

			// Nazwa produktu
			String strItem = pDocDisplay.getItem(i).getName();

			// Done items do not get the changed marker even if they were changed.
			if (pDocDisplay.getItem(i).isChanged() && !itemDone)
				strItem = "## "+strItem;

			// The "-" goes in front of any "## ", so a changed set component reads "-## name".
			// Formula items get it only when the facet enables them.
			if (pDocDisplay.getItem(i).isGastroSetItem())
				strItem = "-"+strItem;
			else if (pDocDisplay.getItem(i).isFormulaItem() && printerFacet.isPrintFormulaItems())
				strItem = "-"+strItem;
			// Cena produktu
			String strPrice = pDocDisplay.getItem(i).getPrice().toStringFormatted("0.00");
			String description1 = pDocDisplay.getItem(i).getDescription1();
			String description2 = pDocDisplay.getItem(i).getDescription2();
			String description3 = pDocDisplay.getItem(i).getDescription3();
			String description4 = pDocDisplay.getItem(i).getDescription4();
			String description5 = pDocDisplay.getItem(i).getDescription5();

			// kolejnosc przygotowywania produktu na kuchni, domyslnie 999
			itemOrder = (pDocDisplay.getItem(i).getItemOrder() == 999) ? "" : String.valueOf(pDocDisplay.getItem(i).getItemOrder());

			String sToItem = pDocDisplay.getItem(i).getCommentsToItem();

			String qty, quantity_val, qtyAddi, qty_val;
			String newItemMarker;

			// Cases are tried in order: a cancelled item (Normal storno or a cancelled document),
			// then a done item, then a normal quantity. An item with id -6, an item whose only
			// change is its gastro comment, or an item with no quantity gets blank quantity
			// fields.
			if (pDocDisplay.getItem(i).getQuantity() != null)
			{
				if ((pDocDisplay.getItem(i).isItemStorno() && "Normal".equals(pDocDisplay.getItem(i).getStornoType())) || cancelled)
				{
					quantity_val = "Anulowano !";
					qty_val = "Anul."; // Wydruk na wyswietlaczu
					qtyAddi = qty_val;
					newItemMarker = "";

				} else if (itemDone)
				{
					quantity_val = "Wykonano !";
					qty_val = "Wyk.";
					qtyAddi = qty_val;
					newItemMarker = "";

				} else
				{
					if (!(pDocDisplay.getItem(i).getItemId() == -6) && !pDocDisplay.getItem(i).isChangedOnlyGastroComment())
					{
						INumber quantity = pDocDisplay.getItem(i).getQuantity();

						newItemMarker = "";
						// Only when the facet prints changes alone and the document changed does
						// the sign go into its own marker, with the quantity made positive. A
						// quantity of -2 gives marker "-" and the number 2.
						if (printerFacet.isPrintOnlyChanged())
						{
							if (pDocDisplay.isChanged())
							{
								if (quantity.isPositive())
									newItemMarker = "+";
								else
									newItemMarker = "-";
								if (quantity.isNegative())
									quantity = quantity.negate();
							}
						}
						// quantity_val uses the pattern "0.000", while qty_val is the short form
						// with at most three decimals.
						quantity_val = quantity.toStringFormatted("0.000");
						qty_val = quantity.toStringFormattedNoTrailingZeros(3);
						// The space stays even when the marker is empty, so a plain quantity is
						// stored with a leading blank.
						qtyAddi = newItemMarker + " " + qty_val;

					}else{
							quantity_val = "";
							qty_val = "";
							newItemMarker = "";
							qtyAddi = "";
						
					}
				}

			}else{
					quantity_val = "";
					qty_val = "";
					newItemMarker = "";
					qtyAddi = "";
			}

			strItem = strItem.trim();
			// Long names are cut to their first 255 characters plus "...", so a 300-character name
			// becomes 258 characters.
			if (strItem.length() > 256)
				strItem = strItem.substring(0, 255)+"...";

			String orderLong = "";

			// A separator line is written only when a non-formula item's order differs from the
			// last one seen. A first item with no order matches the initial "" and gets none,
			// order 2 gives "--------- 2 ---------", and a later item with no order gets a plain
			// dash line.
			if (!pDocDisplay.getItem(i).isFormulaItem()) {
				if (!itemOrder.equals(lastItemOrder)) {
					if (itemOrder.length() == 0)
						orderLong = "--------------------";
					else
						orderLong = String.format("--------- %s ---------", itemOrder);

					lastItemOrder = itemOrder;
				}
			}

			// NONE leaves description empty, so no extra description row is added; all five
			// descriptions are still stored in their own fields.
			String description="";
			switch (printerFacet.getDescriptionType()) {
				case DESCRIPTION_1 : description=description1;break;
				case DESCRIPTION_2 : description=description2;break;
				case DESCRIPTION_3 : description=description3;break;
				case DESCRIPTION_4 : description=description4;break;
				case DESCRIPTION_5 : description=description5;break;
			}

			// In multi-line mode the name is wrapped into several rows. Quantity, order and
			// separator appear only on the first row, the descriptions only on the last row, and
			// the price on every row.
			if (printerFacet.isMultiLine()) {

				String[] SlipToItem = TTools.wrapWordsToStrings(strItem, printerFacet.getMultiLineLength());

				for (int j = 0; j < SlipToItem.length; j++) {
					valMap.put(ds_items+"_"+countItems+"_if_product_Name", SlipToItem[j]); 
					valMap.put(ds_items+"_"+countItems+"_if_product_Quantity",  ( j > 0 ) ? "" : quantity_val); 
					valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShort", ( j > 0 ) ? "" : qty_val);
					valMap.put(ds_items+"_"+countItems+"_if_product_QuantitySign", ( j > 0 ) ? "" : newItemMarker);
					valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShortWithSign", ( j > 0 ) ? "" : qtyAddi);
					valMap.put(ds_items+"_"+countItems+"_if_product_Price", strPrice);
					valMap.put(ds_items+"_"+countItems+"_if_product_Description1", ( j != SlipToItem.length-1  ) ? "" : description1);
					valMap.put(ds_items+"_"+countItems+"_if_product_Description2", ( j != SlipToItem.length-1  ) ? "" : description2);
					valMap.put(ds_items+"_"+countItems+"_if_product_Description3", ( j != SlipToItem.length-1  ) ? "" : description3);
					valMap.put(ds_items+"_"+countItems+"_if_product_Description4", ( j != SlipToItem.length-1  ) ? "" : description4);
					valMap.put(ds_items+"_"+countItems+"_if_product_Description5", ( j != SlipToItem.length-1  ) ? "" : description5);
					valMap.put(ds_items+"_"+countItems+"_if_item_order",( j > 0 ) ? "" : itemOrder);
					valMap.put(ds_items+"_"+countItems+"_if_product_OrderLong",( j > 0 ) ? "" : orderLong);
					countItems++;
				}
				if (description!=null && description.length()>0) {
					String[] SlipToItemDesc;
					
					// Wraps 4 characters narrower because each line gets a 4-character prefix ("
					// - " on the first line, spaces after that), which keeps rows within the set
					// width.
					SlipToItemDesc = TTools.wrapWordsToStrings(description, printerFacet.getMultiLineLength()-4);

					for (int j = 0; j < SlipToItemDesc.length; j++) {
						valMap.put(ds_items+"_"+countItems+"_if_product_Name", ( j > 0 ) ? "    "+SlipToItemDesc[j] :  "  - "+SlipToItemDesc[j]); 
						valMap.put(ds_items+"_"+countItems+"_if_product_Quantity", ""); 
						valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShort", "");
						valMap.put(ds_items+"_"+countItems+"_if_product_QuantitySign", "");
						valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShortWithSign", "");
						valMap.put(ds_items+"_"+countItems+"_if_product_Price", strPrice);
						valMap.put(ds_items+"_"+countItems+"_if_product_Description1", "");
						valMap.put(ds_items+"_"+countItems+"_if_product_Description2", "");
						valMap.put(ds_items+"_"+countItems+"_if_product_Description3", "");
						valMap.put(ds_items+"_"+countItems+"_if_product_Description4", "");
						valMap.put(ds_items+"_"+countItems+"_if_product_Description5", "");
						valMap.put(ds_items+"_"+countItems+"_if_item_order", "");
						valMap.put(ds_items+"_"+countItems+"_if_product_OrderLong", "");					
						countItems++;
					}
				}
			} else {
				// Single-line mode writes the whole name in one row and the chosen description
				// unwrapped in one following row.
				valMap.put(ds_items+"_"+countItems+"_if_product_Name", strItem); 
				valMap.put(ds_items+"_"+countItems+"_if_product_Quantity", quantity_val); 
				valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShort", qty_val);
				valMap.put(ds_items+"_"+countItems+"_if_product_QuantitySign", newItemMarker);
				valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShortWithSign", qtyAddi);
				valMap.put(ds_items+"_"+countItems+"_if_product_Price", strPrice);
				valMap.put(ds_items+"_"+countItems+"_if_product_Description1", description1);
				valMap.put(ds_items+"_"+countItems+"_if_product_Description2", description2);
				valMap.put(ds_items+"_"+countItems+"_if_product_Description3", description3);
				valMap.put(ds_items+"_"+countItems+"_if_product_Description4", description4);
				valMap.put(ds_items+"_"+countItems+"_if_product_Description5", description5);
				valMap.put(ds_items+"_"+countItems+"_if_item_order", itemOrder);
				valMap.put(ds_items+"_"+countItems+"_if_product_OrderLong",  orderLong);
				countItems++;
				
				if (description!=null && description.length()>0) {
					valMap.put(ds_items+"_"+countItems+"_if_product_Name",  "  - "+description);
					valMap.put(ds_items+"_"+countItems+"_if_product_Quantity", ""); 
					valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShort","");
					valMap.put(ds_items+"_"+countItems+"_if_product_QuantitySign", "");
					valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShortWithSign", "");
					valMap.put(ds_items+"_"+countItems+"_if_product_Price", strPrice);
					valMap.put(ds_items+"_"+countItems+"_if_product_Description1","");
					valMap.put(ds_items+"_"+countItems+"_if_product_Description2","");
					valMap.put(ds_items+"_"+countItems+"_if_product_Description3","");
					valMap.put(ds_items+"_"+countItems+"_if_product_Description4","");
					valMap.put(ds_items+"_"+countItems+"_if_product_Description5","");
					valMap.put(ds_items+"_"+countItems+"_if_item_order","");
					valMap.put(ds_items+"_"+countItems+"_if_product_OrderLong","");
					countItems++;
				}
			}
			// This row sets only the name and quantity fields; its other fields read back as ""
			// through getFieldRepeatable.
			if (sToItem != null && sToItem.length() > 0) {
				valMap.put(ds_items+"_"+countItems+"_if_product_Name", "  * "+sToItem);
				valMap.put(ds_items+"_"+countItems+"_if_product_Quantity", ""); 
				valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShort","");
				valMap.put(ds_items+"_"+countItems+"_if_product_QuantitySign", "");
				valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShortWithSign","");
				countItems++;
			}
			// Gastro comments are skipped for formula items, and each comment takes its own row.
			if (!pDocDisplay.getItem(i).isFormulaItem())
			{
				if (gastroDetails != null) {
					for (int n = 0; n < gastroDetails.length; n++) {
						valMap.put(ds_items+"_"+countItems+"_if_product_Name", "  * "+gastroDetails[n]); 
						valMap.put(ds_items+"_"+countItems+"_if_product_Quantity", ""); 
						valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShort","");
						valMap.put(ds_items+"_"+countItems+"_if_product_QuantitySign", "");
						valMap.put(ds_items+"_"+countItems+"_if_product_QuantityShortWithSign","");
						countItems++;
					}
				}
			}
		} // for countItems

		// When wrapping yields no lines, the comment header and content sections get zero rows.
		kitchenCommentContentLines = TTools.wrapWordsToStrings(pDocDisplay.getKitchenComment(), printerFacet.getMaxLineLength());

	}

    @Override
    public String getField(String surogaseKey, String fieldName) {
    	// Missing keys give "" rather than null, so templates can name fields this object never
    	// fills.
    	String retVal=valMap.get(surogaseKey+"_"+fieldName);
    	if(retVal==null)
    		return "";
    	else
        	return retVal;
    }

    @Override
    public Image getImage(String surogaseKey, String fieldName) {
        return null;
    }

    @Override
    public String getFieldRepeatable(String surogaseKey, int repetitionY, int repetitionX, String fieldName) {
    	String retVal="";
    	
    	// Comment lines are served from the wrapped array by row index alone, and the surrogate
    	// key is ignored. A row past the end gives "".
    	if(fieldName.equals("uf_Kitchen_Comment_Content_Lines"))	// Wiersze komentarza kuchennego (wydajemy niezaleznie od repetitionX.
    	{
    		if(repetitionY<kitchenCommentContentLines.length)
    			retVal=kitchenCommentContentLines[repetitionY];
        	else
        		retVal="";

    	}else{
    		// Looks up keys like "ds_Items_3_if_product_Name", matching the layout written by the
    		// constructor.
    		retVal=valMap.get(surogaseKey+"_"+repetitionY+"_"+fieldName);
    		if(retVal==null)
    			retVal="";
    	}

    	return retVal;
    }

    @Override
    public int getSectionRepetitionX(String subsectionName) {
        // Every section has a single column.
        return 1;
    }

    @Override
    public int getSectionRepetitionY(String subsectionName) {
    	// Unknown sections, and the general, items header and comment footer sections, get one
    	// row. Sections that should not appear are hidden by returning zero rows, not by
    	// visibility.
    	if (subsectionName.compareToIgnoreCase(ds_General)==0 ) 
    		return 1;
    	else if ( subsectionName.compareToIgnoreCase(ds_DocInfo)==0 ) 
    		return countInfo;
    	else if ( subsectionName.compareToIgnoreCase(ds_DocInfo2)==0 ) 
    		return docInfo2;
    	else if ( subsectionName.compareToIgnoreCase(ds_ItemsHeader)==0 ) 
    		return 1;
    	else if ( subsectionName.compareToIgnoreCase(ds_Items)==0 ) 
    		return countItems;
    	else if (subsectionName.compareToIgnoreCase(ds_KitchenCommentHeader)==0)
    		return (kitchenCommentContentLines.length==0) ? 0:1;
    	else if (subsectionName.compareToIgnoreCase(ds_KitchenCommentContent)==0)
    		return kitchenCommentContentLines.length;
    	else if (subsectionName.compareToIgnoreCase(ds_KitchenCommentFooter)==0)
    		return 1;
    	else
    		return 1;
    }

    @Override
    public boolean isSubsectionVisible(String subsectionName) {
    	// Every subsection reports as visible; empty sections are left out through their row
    	// counts instead.
    	return true;
    	
    }
}

// Klasa wydruku dokumentu na drukarce kuchennej.
