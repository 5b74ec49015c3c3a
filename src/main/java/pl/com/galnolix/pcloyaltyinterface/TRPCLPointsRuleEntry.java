/*
 * Lists how each applied rule changed the point balance of a card or wallet. createFromXML turns
 * every child of a ruleApplItems element into one entry. Values are read from the child's
 * attributes rather than from sub-elements.
 */
package pl.com.galnolix.pcloyaltyinterface;

import java.util.ArrayList;

import org.xml.sax.Attributes;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Zestawienie punktów dla klucza (karty lub portfela) po wykonaniu operacji i wykonaniu reguł.
 */
public class TRPCLPointsRuleEntry {

	// attributes
	
	private Integer id = null;
	//Id reguły

	private String name = null;
	//nazwa reguły

	private INumber pointsBefore = null;
	//Liczba zgromadzonych punktów przed wykonaniem reguły

	private INumber pointsAfter = null;
	//Liczba zgromadzonych punktów po wykonaniu reguły	
	
	private TRPCLPointsRuleEntry(Integer id, String name, INumber pointsBefore, INumber pointsAfter) {

		this.id = id;
		this.name = name;
		this.pointsBefore = pointsBefore;
		this.pointsAfter = pointsAfter;
	}

	public Integer getId() {
		
		return id;
	}

	public String getName() {
		
		return name;
	}
	
	public INumber getPointsBefore() {
		
		return pointsBefore;
	}

	public INumber getPointsAfter() {
		
		return pointsAfter;
	}
	
	static ArrayList<TRPCLPointsRuleEntry> createFromXML(IXMLElement ruleApplItems) throws NoSuchFieldException {
		
		ArrayList<TRPCLPointsRuleEntry> arrayList = new ArrayList<TRPCLPointsRuleEntry>();
		
		// Children are not filtered by name, so every child becomes an entry, in document order.
		IXMLElement[] items = ruleApplItems.getSubelements();
		
		for (IXMLElement item : items) {
			
			Attributes ruleAppl = item.getAttributes();

			// For example, id="7" pointsBefore="10" pointsAfter="25" gives id 7 with balances 10
			// and 25. A missing or non-numeric id makes Integer.valueOf throw
			// NumberFormatException, which aborts the whole list.
			arrayList.add(new TRPCLPointsRuleEntry(Integer.valueOf(ruleAppl.getValue("id")), ruleAppl.getValue("name"), 
					TNumbersFactory.createNumber(ruleAppl.getValue("pointsBefore")), 
					TNumbersFactory.createNumber(ruleAppl.getValue("pointsAfter"))));
			
		}
		
		return arrayList;
	}
}
