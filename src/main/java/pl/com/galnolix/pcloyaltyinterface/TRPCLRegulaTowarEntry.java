/*
 * Holds one product line of a loyalty rule, read from an XML product element and written out as a
 * UDR struct. createFromXML takes every field except the rule id from the element. asUdr emits the
 * same fields plus that rule id, converting the two numeric amounts to BigDecimal.
 */
package pl.com.galnolix.pcloyaltyinterface;

import java.math.BigDecimal;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Towar reguły (wiersz tabeli products reguły): kod towaru, typ (0 - wyzwalający, 1 - rabatowany,
 * 2 - wyzwalający i rabatowany lub zwalniający), ilość, cena i parametr.
 */
public class TRPCLRegulaTowarEntry {

	private Integer regulaid = null;
	private String kod = null;
	private Integer typ = null;
	private INumber ilosc = null;
	private INumber cena = null;
	private Integer param1 = null;

	public TRPCLRegulaTowarEntry(Integer regulaid, String kod, Integer typ, INumber ilosc, INumber cena, Integer param1) {
		this.regulaid = regulaid;
		this.kod = kod;
		this.typ = typ;
		this.ilosc = ilosc;
		this.cena = cena;
		this.param1 = param1;
	}

	/**
	 * The rule id comes from the parent rule, not from the product element.
	 */
	static TRPCLRegulaTowarEntry createFromXML(IXMLElement xml, Integer regulaId) {
		String kod = TPCLoyaltyXMLParser.getStringValue(xml, "kod");
		Integer typ = TPCLoyaltyXMLParser.getIntegerValue(xml, "typ");
		INumber ilosc = TPCLoyaltyXMLParser.getINumberValue(xml, "ilosc");
		INumber cena = TPCLoyaltyXMLParser.getINumberValue(xml, "cena");
		Integer param1 = TPCLoyaltyXMLParser.getIntegerValue(xml, "param1");
		return new TRPCLRegulaTowarEntry(regulaId, kod, typ, ilosc, cena, param1);
	}

	UdrStruct asUdr() {
		TBasicUdrStruct towarStruct = new TBasicUdrStruct();
		towarStruct.addStringValue("kod", kod);
		towarStruct.addIntegerValue("typ", typ);
		// A null quantity or price is written as a null BigDecimal rather than as zero.
		towarStruct.addBigDecimalValue("ilosc", ilosc == null ? null : ilosc.asBigDecimal());
		towarStruct.addBigDecimalValue("cena", cena == null ? null : cena.asBigDecimal());
		towarStruct.addIntegerValue("param1", param1);
		// The rule id must be non-null, because it is unboxed with intValue. It is stored as a
		// BigDecimal, so rule id 7 is written as 7 with scale 0.
		towarStruct.addBigDecimalValue("regulaid", BigDecimal.valueOf(regulaid.intValue()));
		return towarStruct;
	}
}
