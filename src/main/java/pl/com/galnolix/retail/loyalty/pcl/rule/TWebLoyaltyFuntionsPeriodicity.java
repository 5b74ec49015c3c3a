/*
 * Keeps only the loyalty rules that are active at the current moment, judged by the rule's days of
 * the week and an optional daily time window. Only the clock part of timeFrom and timeTo is used,
 * because the method copies each value and sets its date to today before comparing. A window whose
 * end is earlier than its start is treated as wrapping past midnight. Rules whose date handling
 * throws are silently dropped, and the survivors are returned in their original order.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import java.util.ArrayList;

import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TWebLoyaltyFuntionsPeriodicity {

	public static IWebLoyaltyDiscountRule[] filtrRuleActiveNow(IWebLoyaltyDiscountRule[] ruleTable) {
		
		ArrayList<IWebLoyaltyDiscountRule> activeRuleList = new ArrayList<IWebLoyaltyDiscountRule>();
		// Every rule is compared against this single instant.
		IDateTime now = TDateTimeFactory.createDateTime();
		
		for (IWebLoyaltyDiscountRule ruleIt : ruleTable) {
			
			boolean activeThisRule = false;
			boolean checkTimeTo = true;
			try {

				// A rule whose day set lacks today is never added, regardless of its times.
				if (ruleIt.getDayOfWeek().contains(now.getDayInWeek())) {
					
					activeThisRule = true;
					
					if (ruleIt.getTimeFrom() != null) {
						
						// For example, with from 22:00 and to 06:00, at 23:00 now is not between
						// 06:00 and 22:00, so the rule stays active; at 12:00 it is between them,
						// so the rule becomes inactive.
						if ((ruleIt.getTimeTo() != null) && (ruleIt.getTimeTo().compareTo(ruleIt.getTimeFrom())<0)) {
							
							// time range passes midnight: inactive only between timeTo and timeFrom
							IDateTime godzFrom = ruleIt.getTimeFrom().duplicate();
							godzFrom.setDate(now.getYear(), now.getMonth(), now.getDay());
							
							IDateTime godzTo = ruleIt.getTimeTo().duplicate();
							godzTo.setDate(now.getYear(), now.getMonth(), now.getDay());

							if((now.compareTo(godzTo) > 0) && (now.compareTo(godzFrom) < 0)) {
								activeThisRule = false;
							}
							// The wrapped window has already been fully checked, so the separate
							// end-time test below must be skipped.
							checkTimeTo = false;
							
						} else {
							
							IDateTime godz = ruleIt.getTimeFrom().duplicate();
							godz.setDate(now.getYear(), now.getMonth(), now.getDay());
							
							// In an ordinary window, any time before the start makes the rule
							// inactive.
							if (now.compareTo(godz) < 0) {
								activeThisRule = false;
								
							} 
						}
					}
					
					if (activeThisRule && checkTimeTo) {
						if (ruleIt.getTimeTo() != null) {
							
							IDateTime godz = ruleIt.getTimeTo().duplicate();
							godz.setDate(now.getYear(), now.getMonth(), now.getDay());

							// Any time after the end makes the rule inactive; with only timeTo
							// set, the rule is active from midnight until timeTo.
							if (now.compareTo(godz) > 0) {
								activeThisRule = false;
							}
						}
					}
					
					
					if (activeThisRule) {
						activeRuleList.add(ruleIt);
					}
				}
			} catch (EInvalidDateTimeException e) {
				e.toString();
			}
		}
		
		
		return activeRuleList.toArray(new IWebLoyaltyDiscountRule[activeRuleList.size()]);
	}	

}
