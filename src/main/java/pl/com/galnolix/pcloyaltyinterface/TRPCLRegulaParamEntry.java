/*
 * Holds one parameter row of a loyalty rule. createFromXML reads znaczenie, param1 and param2 from
 * XML and takes the owning rule id from its caller, TRPCLRegulaEntry. asUdr writes all four values
 * into a flat UDR struct for that parent's params table.
 */
package pl.com.galnolix.pcloyaltyinterface;

import java.math.BigDecimal;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLRegulaParamEntry {

	private Integer regulaid = null;
	private Integer znaczenie = null;
	private Integer param1 = null;
	private String param2 = null;
	
	public TRPCLRegulaParamEntry( Integer regulaid, Integer znaczenie, Integer param1, String param2 ) {
		this.regulaid = regulaid;
		this.znaczenie = znaczenie;
		this.param1 = param1;
		this.param2 = param2;
	}

	static TRPCLRegulaParamEntry createFromXML( IXMLElement xml, Integer regulaId ) { 
		Integer znaczenie = TPCLoyaltyXMLParser.getIntegerValue(xml, "znaczenie");
		Integer param1 = TPCLoyaltyXMLParser.getIntegerValue(xml, "param1");
		String param2 = TPCLoyaltyXMLParser.getStringValue(xml, "param2");
		return new TRPCLRegulaParamEntry( regulaId, znaczenie, param1, param2);
	}

	UdrStruct asUdr() {
		TBasicUdrStruct paramStruct = new TBasicUdrStruct();
		paramStruct.addIntegerValue("param1", param1 );
		paramStruct.addStringValue("param2", param2 );
		// regulaid must be non-null here, because intValue on null throws. Within
		// TRPCLRegulaEntry.asUdr that exception is caught and the whole rule struct becomes null.
		paramStruct.addBigDecimalValue("regulaid", BigDecimal.valueOf(regulaid.intValue()) );
		paramStruct.addIntegerValue("znaczenie", znaczenie );
		return paramStruct;
	}
}
