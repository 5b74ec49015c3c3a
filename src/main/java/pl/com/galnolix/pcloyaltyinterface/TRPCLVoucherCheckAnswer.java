/*
 * Pairs the result of a voucher check with the voucher the server returned. createFromXML parses
 * result first and reads body and voucher only when the code is OK, so any other code leaves the
 * voucher null.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Odpowiedź serwera dotycząca sprawdzenia vouchera
 */
public class TRPCLVoucherCheckAnswer {
    private TRPCLResult result = null;
    private TRPCLTransactionVoucher voucher = null;

    public TRPCLVoucherCheckAnswer(TRPCLResult result, TRPCLTransactionVoucher voucher) {
        this.result = result;
        this.voucher = voucher;
    }


    static TRPCLVoucherCheckAnswer createFromXML(IXMLElement voucherCheckXML) throws NoSuchFieldException {
        TRPCLResult res = TRPCLResult.createFromXML(voucherCheckXML.getSubelement("result"));
        TRPCLTransactionVoucher voucher = null;
        if (res.getResultCode() == EPCLoyaltyWSError.EWSError.OK) {
            // These lookups are not caught here, so any exception they raise on an OK reply goes
            // to the caller instead of producing a null voucher.
            IXMLElement bodyXML = voucherCheckXML.getSubelement("body");
            //           <voucher>
            //              <code>111321</code>
            //              <nom>11.10</nom>
            //              <ruleAppl>
            //                  <ruleID>566</ruleID>
            //                  <ruleID>899</ruleID>
            //              </ruleAppl>
            //           </voucher>
            voucher = TRPCLTransactionVoucher.createFromXMLVoucherCheck(bodyXML.getSubelement("voucher"));
        }
        return new TRPCLVoucherCheckAnswer(res, voucher);
    }


    public TRPCLResult getResult() {
        return result;
    }

    public TRPCLTransactionVoucher getVoucher() {
        return voucher;
    }

}// class TRPCLVoucherCheckAnswer
