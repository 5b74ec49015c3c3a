/*
 * Builds every text value for a daily-report printout once, in the constructor, and stores it in
 * one string map keyed by section and field, with a row number for repeated sections; the print
 * engine reads the values back through the IDocumentPrintData getters. Shop details go under
 * ds_General and the wrapped shop name under ds_ShopName rows. Each totalizer gets one ds_VatTable
 * row, sorted from the highest VAT rate to the lowest, and grand totals follow. The counts in
 * count_shopName and count_vatLines tell the engine how often to repeat each section, so each row
 * it asks for has keys written for it.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TAdapterFiscalDailyReport implements IDocumentPrintData {

	/**
	 * Width used when wrapping the shop name into ds_ShopName rows.
	 */
	private final static int PRINTER_LINE_LEN = 32;
	
	private int	   		    count_shopName 		= 0;
	private int		        count_vatLines 		= 0;
	private String 			ds_General 			= "ds_General";
	/**
	 * Holds every value: single fields use section + "_" + field and repeated rows use section +
	 * "_" + row + "_" + field, which are the key formats getField and getFieldRepeatable rebuild.
	 */
	private HashMap<String, String>	valMap 		= new HashMap<String, String>();
	private String 			ds_ShopName 		= "ds_ShopName";
	private String 			ds_VatTable 		= "ds_VatTable";
	
	TAdapterFiscalDailyReport(IShopInfo shopInfo,
							  IFiscalPrinter.IFPTotalizer [] totalizers) {
		String[] lines;

        // dane sklepu
        valMap.put( ds_General + "_uf_ShopName", shopInfo.getName().replace("\n", " "));
        valMap.put( ds_General + "_uf_ShopStreet", shopInfo.getUlicaDomLokal());
        valMap.put( ds_General + "_uf_ShopPostalCode", shopInfo.getZIPCode());
        valMap.put( ds_General + "_uf_ShopCity", shopInfo.getCity());
        valMap.put( ds_General + "_uf_ShopNip", shopInfo.getNip());
		
        // podzial nazwy sklepu na wiersze - umieszczenie ich w tabeli
        lines = TTools.wrapWordsToStrings(shopInfo.getName(), PRINTER_LINE_LEN);
        count_shopName = lines.length;
        for( int ii=0; ii<lines.length; ii++) {
        	valMap.put( ds_ShopName + "_" + ii + "_uf_ShopName", lines[ii]); 
        }

        // posegregowanie wpisów sumujących według stawek VAT malejąco
        Arrays.sort(totalizers, new Comparator<IFiscalPrinter.IFPTotalizer>() {
			public int compare(IFiscalPrinter.IFPTotalizer o1, IFiscalPrinter.IFPTotalizer o2) {
				return o1.getVatRate().getValue().compareTo(o2.getVatRate().getValue()) * (-1);
			}
		});

        // sumowanie danych dla tabelki stawek VAT
        INumber brutto;
        INumber vat;
        INumber net;
        INumber sumBrutto 	= TNumbersFactory.ZERO;
        INumber sumVat 		= TNumbersFactory.ZERO;
        INumber sumNet 		= TNumbersFactory.ZERO;
        for( int ii=0; ii<totalizers.length; ii++) {
        	// wyznaczenie sum i ich umieszczenie w tabeli
        	brutto 	= totalizers[ii].getTotalBrutto();
        	vat 	= totalizers[ii].getTotalVat();
        	// Net is derived rather than read: brutto 123.00 with vat 23.00 gives net 100.00.
        	net 	= brutto.subtract(vat);
        	
            // A negative rate value prints as "---" instead of a number in the rate column.
            String s = "---";
            if (!totalizers[ii].getVatRate().getValue().isNegative()) {
            	s = totalizers[ii].getVatRate().getValue().toStringFormatted("0.00");
            }
            valMap.put( ds_VatTable + "_" + ii + "_if_VatRate", 	s);
            valMap.put( ds_VatTable + "_" + ii + "_if_VatBrt", 		brutto.toStringFormatted("0.00"));
            valMap.put( ds_VatTable + "_" + ii + "_if_VatNet", 		net.toStringFormatted("0.00"));
            valMap.put( ds_VatTable + "_" + ii + "_if_VatVat", 		vat.toStringFormatted("0.00"));
            // aktualizacja sum wyjściowych
            sumBrutto 	= sumBrutto.add(brutto);
            sumVat 		= sumVat.add(vat);
            sumNet 		= sumNet.add(net);
        }		
    	count_vatLines = totalizers.length;
        
        // wyznaczenie sum ogólnych i ich umieszczenie w tabeli
        valMap.put( ds_VatTable + "_0_uf_SumVatBrt", sumBrutto.toStringFormatted("0.00"));
        valMap.put( ds_VatTable + "_0_uf_SumVatNet", sumNet.toStringFormatted("0.00"));
        valMap.put( ds_VatTable + "_0_uf_SumVatVat", sumVat.toStringFormatted("0.00"));

        // data paragonu
        valMap.put( ds_General + "_uf_DocDate", TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy"));
	}
	
	@Override
	public boolean isSubsectionVisible(String sectionName) {
		return true;
	}

	@Override
	public int getSectionRepetitionY(String sectionName) {
        // Section names match here regardless of case; any other section prints once.
        if( sectionName.compareToIgnoreCase( ds_General) == 0)
        	return 1;        	
        if( sectionName.compareToIgnoreCase( ds_ShopName) == 0)
        	return count_shopName;
        if( sectionName.compareToIgnoreCase( ds_VatTable) == 0)
            return count_vatLines;
		return 1;
	}

	@Override
	public int getSectionRepetitionX(String sectionName) {
		return 1;
	}

	@Override
	public String getFieldRepeatable(String sectionName,
			int repetitionItemY, int repetitionItemX, String fieldName) {
		// A missing key, including a row past the counts, yields an empty string rather than null.
		String key = sectionName + "_" + repetitionItemY + "_" + fieldName;
        String s = valMap.get( key);
        if( s == null)
        	return "";
		return s;
	}

	@Override
	public String getField(String sectionName, String fieldName) {
		String key = sectionName + "_" + fieldName;
        String s = valMap.get( key);
        if( s == null)
        	return "";
		return s;
	}

	@Override
	public Object getImage(String sectionName, String fieldName) {
		return null;
	}

}
