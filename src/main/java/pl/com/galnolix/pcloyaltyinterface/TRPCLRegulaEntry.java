/*
 * Models one loyalty rule read from an XML message and turns it into a UDR structure.
 * createFromXML reads the scalar fields through TPCLoyaltyXMLParser and builds three child arrays
 * of product, parameter and assortment entries, passing the rule id down to each child factory.
 * The constructor stores everything as given. asUdr writes the fields under fixed keys and nests
 * each child's own asUdr result as a table of structs. getRegulaId and getZmiana expose the id and
 * the change timestamp.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLRegulaEntry {

	Integer regulaId = null;
	Integer typ = null;
	Integer priorytet = null;
	Integer typKarty = null;
	Integer aktywny = null;
	INumber number1 = null;
	INumber number2 = null;
	INumber number3 = null;
	INumber number4 = null;
	Integer int1 = null;
	Integer int2 = null;
	Integer int3 = null;
	Integer int4 = null;
	String str1 = null;
	String str2 = null;
	Integer branch = null;
	String nazwa = null;
	IDateTime dataCzasOd = null;
	IDateTime dataCzasDo = null;
	IDateTime zmiana = null;

	/**
	 * createFromXML always fills these with arrays, and leaves assortTab empty when its section is
	 * absent. asUdr loops over towarTab and paramTab without a null check, so a directly
	 * constructed entry needs non-null arrays for those two.
	 */
	TRPCLRegulaTowarEntry[] towarTab = null;
	TRPCLRegulaParamEntry[] paramTab = null;
	TRPCLRegulaAsortEntry[] assortTab = null;

	public TRPCLRegulaEntry(Integer regulaId, Integer typ, Integer priorytet,
			Integer typKarty, Integer aktywny, String nazwa, IDateTime dataCzasOd,
			IDateTime dataCzasDo, IDateTime zmiana, Integer int1, Integer int2,
			Integer int3, Integer int4, INumber number1, INumber number2,
			INumber number3, INumber number4,
			TRPCLRegulaTowarEntry[] towarTab,
			TRPCLRegulaParamEntry[] paramTab,
			TRPCLRegulaAsortEntry[] assortTab,
			Integer branch, String str1, String str2 ) {
		super();
		this.regulaId = regulaId;
		this.priorytet = priorytet;
		this.typKarty = typKarty;
		this.aktywny = aktywny;
		this.typ = typ;
		this.nazwa = nazwa;
		this.branch = branch;
		this.dataCzasOd = dataCzasOd;
		this.dataCzasDo = dataCzasDo;
		this.zmiana = zmiana;
		this.int1 = int1;
		this.int2 = int2;
		this.int3 = int3;
		this.int4 = int4;
		this.number1 = number1;
		this.number2 = number2;
		this.number3 = number3;
		this.number4 = number4;
		this.towarTab = towarTab;
		this.paramTab = paramTab;
		this.assortTab = assortTab;
		this.str1 = str1;
		this.str2 = str2;
	}

	/**
	 * Returns null instead of a rule when a NoSuchFieldException comes out of the child-section
	 * parsing, so callers must handle a null result.
	 */
	static TRPCLRegulaEntry createFromXML( IXMLElement xml, boolean isSHopRule ) {
		TRPCLRegulaTowarEntry towarItemTab[];
		TRPCLRegulaAsortEntry asortItemTab[];
		TRPCLRegulaParamEntry paramItemTab[];

		Integer regulaId = TPCLoyaltyXMLParser.getIntegerValue(xml, "regulaId");
		Integer typ = TPCLoyaltyXMLParser.getIntegerValue(xml, "typ");
		String nazwa = TPCLoyaltyXMLParser.getStringValue(xml, "nazwa");
		Integer typKarty = TPCLoyaltyXMLParser.getIntegerValue(xml, "typKarty");
		IDateTime dataOd = TPCLoyaltyXMLParser.getIDateTimeValue(xml, "dataCzasOd");
		IDateTime dataDo = TPCLoyaltyXMLParser.getIDateTimeValue(xml, "dataCzasDo");
		IDateTime zmiana = TPCLoyaltyXMLParser.getIDateTimeValue(xml, "zmiana");
		Integer priorytet = TPCLoyaltyXMLParser.getIntegerValue(xml, "priorytet");
		Integer aktywny = TPCLoyaltyXMLParser.getIntegerValue(xml, "aktywny");
		Integer aktywnyRegulaSklep = TPCLoyaltyXMLParser.getIntegerValue(xml, "aktywnyRegulaSklep");
		// A shop-level flag overrides the global one only when the global flag is 1. For example,
		// aktywny=1 and aktywnyRegulaSklep=0 gives 0. aktywny=0 stays 0 whatever the shop value
		// is, and a missing shop value keeps aktywny.
		aktywny = (aktywny.intValue() == 1 && aktywnyRegulaSklep != null ) ? aktywnyRegulaSklep : aktywny;
		INumber number1 = TPCLoyaltyXMLParser.getINumberValue(xml, "number1");
		INumber number2 = TPCLoyaltyXMLParser.getINumberValue(xml, "number2");
		INumber number3 = TPCLoyaltyXMLParser.getINumberValue(xml, "number3");
		INumber number4 = TPCLoyaltyXMLParser.getINumberValue(xml, "number4");
		Integer int1 = TPCLoyaltyXMLParser.getIntegerValue(xml, "int1");
		Integer int2 = TPCLoyaltyXMLParser.getIntegerValue(xml, "int2");
		Integer int3 = TPCLoyaltyXMLParser.getIntegerValue(xml, "int3");
		Integer int4 = TPCLoyaltyXMLParser.getIntegerValue(xml, "int4");
		String str1 = TPCLoyaltyXMLParser.getStringValue(xml, "str1");
		String str2 = TPCLoyaltyXMLParser.getStringValue(xml, "str2");

		try {
			// regulaTowarItems and regulaParamItems are read with getSubelement, which is
			// unguarded, so a NoSuchFieldException from either jumps to the catch and drops the
			// whole rule.
			IXMLElement regulaTowarItemsElements = xml.getSubelement("regulaTowarItems");
			IXMLElement towarItemsElements[] = regulaTowarItemsElements.getSubelements();
			towarItemTab = new TRPCLRegulaTowarEntry[towarItemsElements.length];
			for (int idx = 0; idx < towarItemsElements.length; idx++) {
				// Each child is given the parent's regulaId instead of reading its own, which
				// keeps all children tied to this rule.
				towarItemTab[idx] = TRPCLRegulaTowarEntry.createFromXML(towarItemsElements[idx], regulaId );
			}
			IXMLElement regulaAsortItemsElements = null;
			// Starts as an empty array so an absent assortment section still yields a non-null,
			// zero-length array.
			asortItemTab = new TRPCLRegulaAsortEntry[0];
			IXMLElement regulaParamItemsElements = xml.getSubelement("regulaParamItems");
			IXMLElement paramItemsElements[] = regulaParamItemsElements.getSubelements();
			paramItemTab = new TRPCLRegulaParamEntry[paramItemsElements.length];
			for (int idx = 0; idx < paramItemsElements.length; idx++) {
				paramItemTab[idx] = TRPCLRegulaParamEntry.createFromXML(paramItemsElements[idx], regulaId );
			}
			// The assortment section is optional: hasSubelement is checked first, so its absence
			// never reaches the catch.
			if( xml.hasSubelement("regulaAsortItems") ) {
				regulaAsortItemsElements = xml.getSubelement("regulaAsortItems");
				IXMLElement asortItemsElements[] = regulaAsortItemsElements.getSubelements();
				asortItemTab = new TRPCLRegulaAsortEntry[asortItemsElements.length];
				for (int idx = 0; idx < asortItemsElements.length; idx++) {
					asortItemTab[idx] = TRPCLRegulaAsortEntry.createFromXML(asortItemsElements[idx], regulaId );
				}
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return null;
		}
		Integer branch = Integer.valueOf( 1 );
		if( isSHopRule ) {
			branch = Integer.valueOf( 1 );
		}
		return new TRPCLRegulaEntry( regulaId, typ, priorytet, typKarty, aktywny, nazwa,
				dataOd, dataDo, zmiana, int1, int2, int3, int4, number1, number2, number3, number4,
				towarItemTab, paramItemTab, asortItemTab, branch, str1, str2 );
	}

	/**
	 * Returns null instead of a partial struct if any step throws, since the catch below nulls
	 * regulaStruct. Number5 and Int5 are always written as null, so the struct carries those keys
	 * regardless of content.
	 */
	public UdrStruct asUdr() {
		TBasicUdrStruct regulaStruct = new TBasicUdrStruct();
		try {
			// String.valueOf on a null Integer yields the text "null", so a missing id becomes
			// that string rather than an absent value.
			regulaStruct.addStringValue("RuleExtId", String.valueOf( this.regulaId) );
			regulaStruct.addIntegerValue("IsActive", aktywny );
			regulaStruct.addIntegerValue("CardType", typKarty );
			regulaStruct.addIntegerValue("Priority", priorytet );

			regulaStruct.addIntegerValue("Branch", branch );
			regulaStruct.addIntegerValue("Type", typ );

			// Each optional number is converted only when present; a null INumber is written as a
			// null BigDecimal.
			regulaStruct.addBigDecimalValue("Number1", number1 == null ? null : number1.asBigDecimal() );
			regulaStruct.addBigDecimalValue("Number2", number2 == null ? null : number2.asBigDecimal() );
			regulaStruct.addBigDecimalValue("Number3", number3 == null ? null : number3.asBigDecimal() );
			regulaStruct.addBigDecimalValue("Number4", number4 == null ? null : number4.asBigDecimal() );
			regulaStruct.addBigDecimalValue("Number5", null );
			regulaStruct.addIntegerValue("Int1", int1 );
			regulaStruct.addIntegerValue("Int2", int2 );
			regulaStruct.addIntegerValue("Int3", int3 );
			regulaStruct.addIntegerValue("Int4", int4 );
			regulaStruct.addIntegerValue("Int5", null );
			regulaStruct.addStringValue("str1", str1 );
			regulaStruct.addStringValue("str2", str2 );

			regulaStruct.addStringValue("Name", this.nazwa );
			// The timestamps are handed over through getTime, and a missing one is written as
			// null.
			regulaStruct.addDateValue("Date1", dataCzasOd == null ? null : dataCzasOd.getTime() );
			regulaStruct.addDateValue("Date2", dataCzasDo == null ? null : dataCzasDo.getTime() );
			regulaStruct.addDateValue("LastUpdate", zmiana == null ? null : zmiana.getTime() );

			// The products and params tables are always added, even when empty.
			TBaseUdrTable productsTable = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
			for( int i = 0; i < this.towarTab.length; i++ ) {
				productsTable.addElement(towarTab[i].asUdr());
			}
			regulaStruct.addTableValue("products", productsTable);

			TBaseUdrTable paramsTable = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
			for( int i = 0; i < this.paramTab.length; i++ ) {
				paramsTable.addElement(paramTab[i].asUdr());
			}
			regulaStruct.addTableValue("params", paramsTable);

			// Unlike products and params, ExcludedAsort is added only when there is at least one
			// entry, so consumers must allow for the key being absent.
			if( assortTab != null && assortTab.length > 0 ) {
				TBaseUdrTable assortTable = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
				for( int i = 0; i < this.assortTab.length; i++ ) {
					assortTable.addElement(assortTab[i].asUdr());
				}
				regulaStruct.addTableValue("ExcludedAsort", assortTable);
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
			regulaStruct = null;
		}
		return regulaStruct;
	}

	public Integer getRegulaId() {
		return regulaId;
	}

	public IDateTime getZmiana() {
		return zmiana;
	}


}
