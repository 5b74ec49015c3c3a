package pl.com.galnolix.pcloyaltyinterface;

import java.math.BigDecimal;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Asortyment wyłączony z reguły (wiersz tabeli ExcludedAsort reguły): identyfikator i nazwa grupy
 * towarowej.
 */
public class TRPCLRegulaAsortEntry {

	private Integer regulaid = null;
	private Integer asortId = null;
	private String nazwa = null;

	public TRPCLRegulaAsortEntry(Integer regulaid, Integer asortId, String nazwa) {
		this.regulaid = regulaid;
		this.asortId = asortId;
		this.nazwa = nazwa;
	}

	/**
	 * The rule id comes from the parent rule, not from the assortment element.
	 */
	static TRPCLRegulaAsortEntry createFromXML(IXMLElement xml, Integer regulaId) {
		Integer asortId = TPCLoyaltyXMLParser.getIntegerValue(xml, "asortId");
		String nazwa = TPCLoyaltyXMLParser.getStringValue(xml, "nazwa");
		return new TRPCLRegulaAsortEntry(regulaId, asortId, nazwa);
	}

	UdrStruct asUdr() {
		TBasicUdrStruct asortStruct = new TBasicUdrStruct();
		asortStruct.addIntegerValue("asortId", asortId);
		asortStruct.addStringValue("nazwa", nazwa);
		asortStruct.addBigDecimalValue("regulaid", BigDecimal.valueOf(regulaid.intValue()));
		return asortStruct;
	}
}
