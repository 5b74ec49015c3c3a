/*
 * Holds the point balances before and after a transaction, plus the list of rules applied in it.
 * createFromXML reads both balances as subelement text and builds a TRPCLRegulaInfo for each given
 * rule element. getPointsOutcome and getPointsIncome derive point totals from the rule list alone,
 * by summing per-rule differences for specific type codes.
 */
package pl.com.galnolix.pcloyaltyinterface;

import java.util.ArrayList;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLTransInfoEntry {

	// Punkty - stan przed transakcją
	private INumber pointsBefore = null;

	// Punkty - stan po transakcji
	private INumber pointsAfter = null;

	private ArrayList<TRPCLRegulaInfo> regulaInfoList = new ArrayList<TRPCLRegulaInfo>();

	private TRPCLTransInfoEntry( INumber pointsBefore, INumber pointsAfter, ArrayList<TRPCLRegulaInfo> regulaInfoList ) {
		this.regulaInfoList = regulaInfoList;
		this.pointsBefore = pointsBefore;
		this.pointsAfter = pointsAfter;
	}

	static TRPCLTransInfoEntry createFromXML( IXMLElement xml, IXMLElement[] rulesElements) throws NoSuchFieldException {
		// The NoThrow variant is used, so absent balances do not throw here; whatever it returns
		// goes straight to createNumber.
		String pointsBefore = xml.getSubelementValueNoThrow("pointsBefore");
		String pointsAfter = xml.getSubelementValueNoThrow("pointsAfter");

		ArrayList<TRPCLRegulaInfo> regulaInfoList = new ArrayList<TRPCLRegulaInfo>();
		for( IXMLElement el : rulesElements ) {
			regulaInfoList.add( TRPCLRegulaInfo.createFromXML(el) );
		}

		return new TRPCLTransInfoEntry( TNumbersFactory.createNumber(pointsBefore), TNumbersFactory.createNumber(pointsAfter), regulaInfoList );
	}

	public INumber getPointsBefore() {
		return pointsBefore;
	}

	public INumber getPointsAfter() {
		return pointsAfter;
	}
	
	/**
	 * Sums before minus after over rules of type 2061 or 2066. For example, before 100 and after
	 * 70 on a 2066 rule adds 30; other types add nothing.
	 */
	public INumber getPointsOutcome() {
		INumber outcome = TNumbersFactory.ZERO;
		for( TRPCLRegulaInfo reguInf : regulaInfoList  ) {
			switch( reguInf.getTyp() ) {
			 case 2061:
			 case 2066:
				outcome = outcome.add( reguInf.getPointsBefore().subtract( reguInf.getPointsAfter() ) );
				break;
			}
		}
		return outcome;
	}

	/**
	 * Sums after minus before over rules of type 2011, 2012 or 2013. For example, before 50 and
	 * after 80 on a 2012 rule adds 30; any other type contributes nothing.
	 */
	public INumber getPointsIncome() {
		INumber income = TNumbersFactory.ZERO;
		for( TRPCLRegulaInfo reguInf : regulaInfoList  ) {
			switch( reguInf.getTyp() ) {
			 case 2011:
			 case 2012:
			 case 2013:
				income = income.add( reguInf.getPointsAfter().subtract( reguInf.getPointsBefore() ) );
				break;
			}
		}
		return income;
	}

}
