/*
 * Holds one rule applied in a transaction: its name, id, type code and point balances before and
 * after. createFromXML reads these from the attributes of a single element, defaulting type to 0
 * and both balances to zero. toXML writes back only name, id and a non-zero type.
 * TRPCLTransInfoEntry sums the before/after differences of these records by type.
 */
package pl.com.galnolix.pcloyaltyinterface;

import org.xml.sax.Attributes;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.TXMLElement;

public class TRPCLRegulaInfo implements Comparable<TRPCLRegulaInfo> {

	private String name = "";
	private String id = "";
	private int typ = 0;
	// Punkty - stan przed zdarzeniem
	private INumber pointsBefore = TNumbersFactory.ZERO;
	// Punkty - stan po zdarzeniu
	private INumber pointsAfter = TNumbersFactory.ZERO;
	
	public TRPCLRegulaInfo(String name, String id, int typ) {
		super();
		this.name = name;
		this.id = id;
		this.typ = typ;
	}

	public TRPCLRegulaInfo(String name, String id, int typ, INumber pointsBefore, INumber pointsAfter) {
		this( name, id, typ );
		this.pointsBefore = pointsBefore;
		this.pointsAfter = pointsAfter;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public int getTyp() {
		return typ;
	}
	
	public INumber getPointsBefore() {
		return pointsBefore;
	}

	public INumber getPointsAfter() {
		return pointsAfter;
	}

	public TXMLElement toXML() {
		TXMLElement result = new TXMLElement( "ruleAppl", "" );
		result.addAttribute("name", name);
		result.addAttribute("id", id);
		// Type 0 is left out, so reading the element back with createFromXML yields 0 again.
		if( typ != 0 )
			result.addAttribute("type", String.valueOf(typ));
		return result;
	}
	
	public static TRPCLRegulaInfo createFromXML( IXMLElement el ) {
		Attributes atrs = el.getAttributes();
		String name = atrs.getValue("name");
		String id = atrs.getValue("id");
		// A present but non-numeric type attribute makes Integer.valueOf throw
		// NumberFormatException, and nothing here catches it.
		int typ = (atrs.getValue("type") != null) ? Integer.valueOf( atrs.getValue("type") ).intValue() : 0;
		INumber pointsBefore = (atrs.getValue("pointsBefore") != null) ? TNumbersFactory.createNumber( atrs.getValue("pointsBefore") ) : TNumbersFactory.ZERO;
		INumber pointsAfter = (atrs.getValue("pointsAfter") != null) ? TNumbersFactory.createNumber( atrs.getValue("pointsAfter") ) : TNumbersFactory.ZERO;
		return new TRPCLRegulaInfo( name, id, typ, pointsBefore, pointsAfter );
	}
	
	/**
	 * Returns 0 only when both name and id are equal, and -1 otherwise. Type and points are
	 * ignored.
	 */
	@Override
	public int compareTo(TRPCLRegulaInfo regula ) {
		if( !name.equals(regula.name) ) return -1;
		if( !id.equals(regula.id) ) return -1;
		return 0;
	}
}
