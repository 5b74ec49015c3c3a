/*
 * Describes a voucher that a transaction issues or redeems. It mirrors the coupon type but can
 * also be compared. Outgoing vouchers come from the public constructors and are written by
 * toEmissionXML, keyed by tmpId, or by toRealizationXML, keyed by code. Replies are parsed by the
 * static factories, and createFromXMLVoucherCheck is what TRPCLVoucherCheckAnswer uses. compareTo,
 * which TRPCLTransaction.compareTo relies on, looks only at the value and the rules.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Generowany lub realizowany voucher
 */
public class TRPCLTransactionVoucher implements Comparable<TRPCLTransactionVoucher> {
    private String code = null;
    private INumber nom = null;
    private IDateTime validTo = null;
    private IDateTime validFrom = null;
    private TRPCLRegulaInfo regulaInfo = null;
    // tmpID reguły emisji, przekazywane do PCL, PCL zwraca to pole razem z wygenerowanym kodem
    private String tmpId;
    private String errCode;

    /**
     * All-fields constructor, used only by the two factories below.
     */
    private TRPCLTransactionVoucher(String tmpId, String code, INumber nom, IDateTime validFrom, IDateTime validTo,
                                    TRPCLRegulaInfo regulaInfo, String errCode) {
        this.tmpId = tmpId;
        this.code = code;
        this.nom = nom;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.regulaInfo = regulaInfo;
        this.errCode = errCode;

    }

    /**
     * Voucher to issue: code, dates and errCode stay null.
     */
    public TRPCLTransactionVoucher(String tmpId, INumber value, TRPCLRegulaInfo regulaInfo) {
        this.tmpId = tmpId;
        this.nom = value;
        this.regulaInfo = regulaInfo;
    }

    /**
     * Voucher to redeem. It is told apart from the constructor above only by parameter order
     * (number first, then string).
     */
    public TRPCLTransactionVoucher(INumber value, String code, TRPCLRegulaInfo regulaInfo) {
        this.nom = value;
        this.code = code;
        this.regulaInfo = regulaInfo;
    }

    //<voucher>
    //    <tmpId>111</tmpId>
    //    <code>111321</code>
    //    <nom>11.10</nom>
    //    <validFrom>2019-01-01</validFrom>
    //    <validTo>2019-12-31 23:59:59.999</validTo>
    //    <err type="error">Nieznany voucher</err>
    //</voucher>
    static TRPCLTransactionVoucher createFromXML(IXMLElement transVoucherXML) {
        String tmpId = transVoucherXML.getSubelementValueNoThrow("tmpId");
        String code = transVoucherXML.getSubelementValueNoThrow("code");
        INumber nom = TNumbersFactory.createNumber(transVoucherXML.getSubelementValueNoThrow("nom"));
        IDateTime validFrom = TPCLoyaltyXMLParser.getIDateTimeValue(transVoucherXML, "validFrom");
        IDateTime validTo = TPCLoyaltyXMLParser.getIDateTimeValue(transVoucherXML, "validTo");
        String errCode = transVoucherXML.getSubelementValueNoThrow("err");
        // regulaInfo is null here, so the result cannot be serialized or used as either side of
        // compareTo.
        return new TRPCLTransactionVoucher(tmpId, code, nom, validFrom, validTo, null, errCode);
    }

    /**
     * Parsuje voucher z odpowiedzi na sprawdzenie vouchera.
     */
    static TRPCLTransactionVoucher createFromXMLVoucherCheck(IXMLElement voucherForCheckXLM) {
        String code = voucherForCheckXLM.getSubelementValueNoThrow("code");
        INumber nom = TNumbersFactory.createNumber(voucherForCheckXLM.getSubelementValueNoThrow("nom"));
        IDateTime validFrom = TPCLoyaltyXMLParser.getIDateTimeValue(voucherForCheckXLM, "validFrom");
        IDateTime validTo = TPCLoyaltyXMLParser.getIDateTimeValue(voucherForCheckXLM, "validTo");
        TRPCLRegulaInfo voucherRegula = null;
        try {
            //<ruleAppl>
            //      <ruleID>566</ruleID>
            //      <ruleID>899</ruleID>
            //</ruleAppl>
            voucherRegula = TRPCLRegulaInfo.createFromXML(voucherForCheckXLM.getSubelement("ruleAppl"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new TRPCLTransactionVoucher("", code, nom, validFrom, validTo, voucherRegula, null);
    }

    public String getCode() {
        return code;
    }

    public INumber getNom() {
        return nom;
    }

    public IDateTime getValidTo() {
        return validTo;
    }

    public IDateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(IDateTime validFrom) {
        this.validFrom = validFrom;
    }

    public String getTmpId() {
        return tmpId;
    }

    public TRPCLRegulaInfo getRegulaInfo() {
        return regulaInfo;
    }

    public String getErrCode() {
        return errCode;
    }

    //-------------------------------------------------------------------- XML
    public TXMLElement toEmissionXML() {
        // Both XML forms write nom with two decimals, e.g. 11.1 as 11.10, followed by the rule
        // element from regulaInfo.
        TXMLElement ret = new TXMLElement("voucher", "");
        ret.addSubElement("tmpId", tmpId);
        ret.addSubElement("nom", nom.toStringFormatted("0.00"));
        ret.addSubElement(regulaInfo.toXML());
        return ret;
    }

    public TXMLElement toRealizationXML() {
        TXMLElement ret = new TXMLElement("voucher", "");
        ret.addSubElement("code", code);
        ret.addSubElement("nom", nom.toStringFormatted("0.00"));
        ret.addSubElement(regulaInfo.toXML());
        return ret;
    }

    //---------------------------------------------------------------------------
    /**
     * porównuje bez tmpId !!!
     */
    @Override
    public int compareTo(TRPCLTransactionVoucher toCompare) {
        // Unequal values always give -1, even when this value is larger, so the sign carries no
        // ordering. Equal values defer to the rule comparison. Code, dates and errCode are ignored
        // along with tmpId, and both nom and regulaInfo must be non-null on this side.
        if (nom.compareTo(toCompare.nom) != 0) return -1;
        int res = regulaInfo.compareTo(toCompare.regulaInfo);
        if (res != 0) return res;
        return 0;
    }

}
//class TRPCLTransactionVoucher
