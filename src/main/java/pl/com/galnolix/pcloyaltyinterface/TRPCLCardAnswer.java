/*
 * Wraps the answer to a card lookup. createFromXML builds the result from the "result" subelement
 * and builds a card entry, points included, only when the result code is OK, so getCard returns
 * null on any other code.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLCardAnswer {

    private TRPCLResult result = null;
    private TRPCLCardEntry card = null;

    public TRPCLCardAnswer(TRPCLResult result, TRPCLCardEntry card) {
        this.result = result;
        this.card = card;
    }

    static TRPCLCardAnswer createFromXML(IXMLElement body) throws NoSuchFieldException {
        TRPCLResult result = TRPCLResult.createFromXML(body.getSubelement("result"));
        // The comparison uses == because the result code is an enum constant.
        TRPCLCardEntry card = result.getResultCode() == EPCLoyaltyWSError.EWSError.OK ? 
                TRPCLCardEntry.createFromXmlCardInfo(body.getSubelement("body")) : null;

        return new TRPCLCardAnswer(result, card);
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
    public TRPCLCardEntry getCard() {
        return card;
    }
}
