/*
 * Wraps the reply to a fiscal-present operation: result status, card data, present data and the
 * list of applied point rules. The body is read only when the status is OK, and it must then name
 * at least one applied rule to count as a success.
 */
package pl.com.galnolix.pcloyaltyinterface;

import java.util.ArrayList;

import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyWSError.EWSError;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLFiscalPresentAnswer {

	private TRPCLResult result = null;
	private TRPCLCardEntry cardEntry = null;
	private TRPCLFiscalPresentEntry fiscalPresentEntry = null;
	private ArrayList<TRPCLPointsRuleEntry> ruleList = new ArrayList<TRPCLPointsRuleEntry>();
	
	private TRPCLFiscalPresentAnswer(TRPCLResult result, TRPCLCardEntry cardEntry, TRPCLFiscalPresentEntry fiscalPresentEntry, ArrayList<TRPCLPointsRuleEntry> ruleList) {

		this.result = result;
		this.cardEntry = cardEntry;
		this.fiscalPresentEntry = fiscalPresentEntry;
		this.ruleList = ruleList;
	}

	public TRPCLResult getResult() {
		return result;
	}

	public TRPCLCardEntry getCardEntry() {
		return cardEntry;
	}

	public TRPCLFiscalPresentEntry getFiscalPresentEntry() {
		return fiscalPresentEntry;
	}

	static TRPCLFiscalPresentAnswer createFromXML(IXMLElement response) throws NoSuchFieldException {

		TRPCLFiscalPresentEntry entry = null;
		TRPCLCardEntry cardEntry = null;
		// Starts as an empty list so that any non-OK path still passes a non-null list.
		ArrayList<TRPCLPointsRuleEntry> list = new ArrayList<TRPCLPointsRuleEntry>();

		TRPCLResult result = TRPCLResult.createFromXML(response.getSubelement("result"));
		
		
		if (result.getResultCode() == EWSError.OK) {
			
			IXMLElement body = response.getSubelement("body");
			IXMLElement ruleApplItems = body.getSubelement("ruleApplItems");
			
			// An OK reply with no ruleAppl child is turned into a BRAK_PRZYPISANEJ_REGULY result
			// whose message is the enum's own text, and the card and present entries stay null.
			if (!ruleApplItems.hasSubelement("ruleAppl")) {

				result = new TRPCLResult(EWSError.BRAK_PRZYPISANEJ_REGULY,
						EWSError.BRAK_PRZYPISANEJ_REGULY.toString());
			}
			else {
				
				// Card and present data are both parsed from the same body element, and rules from
				// the ruleApplItems child.
				cardEntry = TRPCLCardEntry.createFromXML(body);
				entry = TRPCLFiscalPresentEntry.createFromXML(body);
				list = TRPCLPointsRuleEntry.createFromXML(ruleApplItems);				
			}
		}
		
		return new TRPCLFiscalPresentAnswer(result, cardEntry, entry, list);
	}
}
