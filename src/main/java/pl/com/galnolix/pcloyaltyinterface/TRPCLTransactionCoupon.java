/*
 * Describes a coupon that a transaction either issues or redeems. The public constructors build
 * outgoing coupons, set up for emission by tmpId or for realization by code. The static factories
 * read coupon elements from a server reply, filling code, validity dates and, in createFromXML,
 * the error text. toEmissionXML and toRealizationXML need nom and regulaInfo set, and
 * createFromXML always leaves regulaInfo null, so its results cannot be serialized as they stand.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Generowany lub realizowany kupon
 */
public class TRPCLTransactionCoupon {
    private String code = null;
    private INumber nom = null;
    private IDateTime validTo = null;
    private IDateTime validFrom = null;
    private TRPCLRegulaInfo regulaInfo = null;
    // tmpID reguły emisji, przekazywane do PCL, PCL zwraca to pole razem z wygenerowanym kodem
    private String tmpId;
    /**
     * Text of the err subelement in a reply; stays null for coupons from the public constructors
     * and from createFromXMLVoucherCheck.
     */
    private String errCode;

    private TRPCLTransactionCoupon(String tmpId, String code, INumber nom,
                               IDateTime validFrom, IDateTime validTo,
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
     * @param tmpId tymczasowe ID kuponu
     */
    public TRPCLTransactionCoupon(String tmpId, INumber nom, TRPCLRegulaInfo regulaInfo) {
        this.tmpId = tmpId;
        this.nom = nom;
        this.regulaInfo = regulaInfo;
    }

    /**
     * Coupon to redeem. It differs from the other public constructor only in parameter order
     * (number first, then string), so swapping the arguments selects the other overload.
     */
    public TRPCLTransactionCoupon(INumber value, String code, TRPCLRegulaInfo regulaInfo) {
        this.nom = value;
        this.code = code;
        this.regulaInfo = regulaInfo;
    }

    //<coupon>
    //    <tmpId>11123</tmpId>
    //    <code>1233</code>
    //    <nom>11.10</nom>
    //    <validFrom>2019-01-01</validFrom>
    //    <validTo>2019-12-31 23:59:59.999</validTo>
    //    <err type="error">Nieznany kupon promocyjny</err>
    //</coupon>
    static TRPCLTransactionCoupon createFromXML(IXMLElement transCouponXML) {
        String tmpId = transCouponXML.getSubelementValueNoThrow("tmpId");
        String code = transCouponXML.getSubelementValueNoThrow("code");
        INumber nom = TNumbersFactory.createNumber(transCouponXML.getSubelementValueNoThrow("nom"));
        IDateTime validFrom = TPCLoyaltyXMLParser.getIDateTimeValue(transCouponXML, "validFrom");
        IDateTime validTo = TPCLoyaltyXMLParser.getIDateTimeValue(transCouponXML, "validTo");
        String errCode = transCouponXML.getSubelementValueNoThrow("err");
        // No rule ids are read here, so regulaInfo is null in the result.
        return new TRPCLTransactionCoupon(tmpId, code, nom, validFrom, validTo, null, errCode);
    }

    static TRPCLTransactionCoupon createFromXMLVoucherCheck(IXMLElement couponForCheckXLM) {
        String code = couponForCheckXLM.getSubelementValueNoThrow("code");
        INumber nom = TNumbersFactory.createNumber(couponForCheckXLM.getSubelementValueNoThrow("nom"));
        IDateTime validFrom = TPCLoyaltyXMLParser.getIDateTimeValue(couponForCheckXLM, "validFrom");
        IDateTime validTo = TPCLoyaltyXMLParser.getIDateTimeValue(couponForCheckXLM, "validTo");
        TRPCLRegulaInfo couponRegula = null;
        // A missing or unreadable ruleAppl is only printed; the coupon is still returned, with
        // null regulaInfo, an empty tmpId and a null errCode.
        try {
            //<ruleAppl>
            //      <ruleID>566</ruleID>
            //      <ruleID>899</ruleID>
            //</ruleAppl>
            couponRegula = TRPCLRegulaInfo.createFromXML(couponForCheckXLM.getSubelement("ruleAppl"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new TRPCLTransactionCoupon("", code, nom, validFrom, validTo, couponRegula, null);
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

    ///-------------------------------------------------------------------- XML
    public TXMLElement toEmissionXML(){
        // Emission names the coupon by tmpId, realization below by code; nom is written with two
        // decimals, e.g. 11.1 as 11.10.
        TXMLElement ret = new TXMLElement("coupon","");
        ret.addSubElement("tmpId",tmpId);
        ret.addSubElement("nom", nom.toStringFormatted("0.00"));
        ret.addSubElement(regulaInfo.toXML());
        return ret;
    }

    public TXMLElement toRealizationXML(){
        TXMLElement ret = new TXMLElement("coupon","");
        ret.addSubElement("code",code);
        ret.addSubElement("nom", nom.toStringFormatted("0.00"));
        ret.addSubElement(regulaInfo.toXML());
        return ret;
    }
}//class TRPCLTransactionCoupon
