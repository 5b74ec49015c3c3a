/*
 * Wraps the answer to a card registration request. createFromXML reads the "result" subelement
 * first and parses the "body" subelement into a registration entry only when the code is OK.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLCardRegAnswer {

    private TRPCLResult result = null;
    private TRPCLCardRegEntry card = null;

    public TRPCLCardRegAnswer(TRPCLResult result, TRPCLCardRegEntry card) {
        this.result = result;
        this.card = card;
    }

    static TRPCLCardRegAnswer createFromXML(IXMLElement body) throws NoSuchFieldException {
        TRPCLResult result = TRPCLResult.createFromXML(body.getSubelement("result"));
        // On any code other than OK the card stays null, so callers should check getResult before
        // calling getCard.
        TRPCLCardRegEntry card = result.getResultCode() == EPCLoyaltyWSError.EWSError.OK ?
                TRPCLCardRegEntry.createFromXML(body.getSubelement("body")) : null;
        
        return new TRPCLCardRegAnswer(result, card);
    }

    /**
     * @return the result
     */
    public TRPCLResult getResult() {
        return result;
    }

    /**
     * @return the card
     */
    public TRPCLCardRegEntry getCard() {
        return card;
    }
}
