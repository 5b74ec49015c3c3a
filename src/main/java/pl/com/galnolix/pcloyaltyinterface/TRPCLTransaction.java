/*
 * Holds one receipt for the loyalty service. A constructor sets the header fields once, and
 * callers fill seven lists through the add methods before serializing. toXML turns the header and
 * lists into a nameless wrapper whose children are the header values, an items section that is
 * always present, and one section per non-empty list; toXMLtransInfo appends the receipt amount to
 * that result. Item discounts are attached afterwards by looking up the target item by its UUID.
 * compareTo checks whether two transactions share card, UUID and receipt number and hold the same
 * list contents in the same order.
 */
package pl.com.galnolix.pcloyaltyinterface;

import java.util.ArrayList;
import java.util.UUID;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Informacje o transakcji
 */
public class TRPCLTransaction implements Comparable<TRPCLTransaction>{
    private String cardCode = null;                     //<cardCode>
    private String transUUid = null;                    //<transUUID>
    private String receiptNo = null;                    //<receiptNo>
    private String sysNo = null;                        //<sysNo>
    private IDateTime receiptTime = null;               //<receiptTime>
    /**
     * Stays null when the five-argument constructor is used; only toXMLtransInfo reads it.
     */
    private INumber receiptAmount = null;               /// wartość transakcji
    /**
     * Every list keeps insertion order, and compareTo pairs entries by index, so order matters
     * both for equality and for the generated XML.
     */
    private ArrayList<TRPCLTransactionItem> listTransactionItem = new ArrayList<>();
    private ArrayList<TRPCLTransactionDiscountCorrection> listDiscountCorrectionItem = new ArrayList<>();
    private ArrayList<TRPCLTransactionVoucher> voucherEmissionList = new ArrayList<>();
    private ArrayList<TRPCLTransactionVoucher> voucherRealizationList = new ArrayList<>();
    private ArrayList<TRPCLTransactionCoupon> couponEmissionList = new ArrayList<>();
    private ArrayList<TRPCLTransactionCoupon> couponRealizationList = new ArrayList<>();
    private ArrayList<TRPCLPayment> paymentList = new ArrayList<>();

    public TRPCLTransaction(String cardCode, String transUUid, String receiptNo, String sysNo, IDateTime receiptTime, INumber receiptAmount) {
        this.cardCode = cardCode;
        this.transUUid = transUUid;
        this.receiptNo = receiptNo;
        this.sysNo = sysNo;
        this.receiptTime = receiptTime;
        this.receiptAmount = receiptAmount;
    }

    /**
     * Leaves the receipt amount null, so a transaction built this way must not be passed through
     * toXMLtransInfo.
     */
    public TRPCLTransaction(String cardCode, String transUUid, String receiptNo, String sysNo, IDateTime receiptTime) {
        this(cardCode, transUUid, receiptNo, sysNo,  receiptTime, null);
    }

    /**
     * Writes receiptAmount after every section that toXML produced, with two decimals, e.g. 12.5
     * becomes 12.50; the amount must be non-null here.
     */
    public TXMLElement toXMLtransInfo(){
         TXMLElement retValue = toXML();
         retValue.addSubElement("receiptAmount", receiptAmount.toStringFormatted("0.00"));
         return retValue;
    }

    /**
     * Requires a non-null receiptTime, which is written to millisecond precision. A null cardCode
     * becomes the text null through String.valueOf, while the other string fields are passed as
     * they are.
     */
    TXMLElement toXML(){
        TXMLElement retValue = new TXMLElement("","");//nie tworzmy elementu nadrzędnego
        retValue.addSubElement("cardCode", String.valueOf(cardCode));
        retValue.addSubElement("transUUID", transUUid);
        retValue.addSubElement("receiptNo", receiptNo);
        retValue.addSubElement("sysNo", sysNo);
        retValue.addSubElement("receiptTime", receiptTime.toStringFormatted("yyyy-MM-dd HH:mm:ss.SSS"));
        // The items section is written even when no item was added, unlike every section below,
        // which is omitted while its list is empty.
        TXMLElement itemsSubElem = new TXMLElement("items","");
        for (TRPCLTransactionItem item : listTransactionItem) {
            itemsSubElem.addSubElement(item.toXML());
        }
        retValue.addSubElement(itemsSubElem);
        /// Dodaj korekty rabatów
        if (listDiscountCorrectionItem.size() > 0) {
            TXMLElement discountCorrectionSubElem = new TXMLElement("discountCorrectionItems", "");
            for (TRPCLTransactionDiscountCorrection discountCorrectionItem : listDiscountCorrectionItem) {
                discountCorrectionSubElem.addSubElement(discountCorrectionItem.toXML());
            }
            retValue.addSubElement(discountCorrectionSubElem);
        }
        if (voucherEmissionList.size() > 0) {
            TXMLElement voucherEmissionSubElem = new TXMLElement("voucherEmItems", "");
            for (final TRPCLTransactionVoucher ve : voucherEmissionList) {
                // Both voucher lists hold the same type but are serialized differently: emission
                // entries by tmpId, realization entries by code; the coupon lists follow the same
                // split.
                voucherEmissionSubElem.addSubElement(ve.toEmissionXML());
            }
            retValue.addSubElement(voucherEmissionSubElem);
        }
        if (voucherRealizationList.size() > 0) {
            TXMLElement voucherRealizationSubElem = new TXMLElement("voucherReItems", "");
            for (final TRPCLTransactionVoucher vr : voucherRealizationList) {
                voucherRealizationSubElem.addSubElement(vr.toRealizationXML());
            }
            retValue.addSubElement(voucherRealizationSubElem);
        }
        if (couponEmissionList.size() > 0) {
            TXMLElement couponEmissionSubElem = new TXMLElement("couponEmItems", "");
            for (final TRPCLTransactionCoupon ce : couponEmissionList) {
                couponEmissionSubElem.addSubElement(ce.toEmissionXML());
            }
            retValue.addSubElement(couponEmissionSubElem);
        }
        if (couponRealizationList.size() > 0) {
            TXMLElement couponRealizationSubElem = new TXMLElement("couponReItems", "");
            for (final TRPCLTransactionCoupon cr : couponRealizationList) {
                couponRealizationSubElem.addSubElement(cr.toRealizationXML());
            }
            retValue.addSubElement(couponRealizationSubElem);
        }
        /// PAYMENTS
        if (paymentList.size() > 0) {
            TXMLElement paymentItems = new TXMLElement("paymentItems", "");
            for (final TRPCLPayment pay : paymentList) {
                paymentItems.addSubElement(pay.toXML());
            }
            retValue.addSubElement(paymentItems);
        }
        return retValue;
    }

    /**
     * Items must be added here before addDiscountItem can reach them by UUID.
     */
    public void addTransactionItem(TRPCLTransactionItem transactionItem){
        listTransactionItem.add(transactionItem);
    }
    ///    dodanie rabatu do wskazanego uuid
    public void addDiscountItem(UUID transItemUUID, TRPCLTransactionItemDiscount discount){
        // Only the first item whose UUID compares equal gets the discount; if no item matches, the
        // discount is dropped without any signal.
        for ( TRPCLTransactionItem ti : listTransactionItem) {
            if (0 == ti.getUuid().compareTo(transItemUUID)){
                ti.addDiscount(discount);
                break;
            }
        }
    }
    ///    dodanie korekty rabatu
    public void addDiscountsCorrectionItems(TRPCLTransactionDiscountCorrection discountCorrectionItem){
        listDiscountCorrectionItem.add(discountCorrectionItem);
    }

    public void addVoucherToEmission(TRPCLTransactionVoucher voucher){
        voucherEmissionList.add(voucher);
    }

    public void addVoucherToRealization(TRPCLTransactionVoucher voucher){
        voucherRealizationList.add(voucher);
    }
    public void addCouponToEmission(TRPCLTransactionCoupon coupon){
        couponEmissionList.add(coupon);
    }
    public void addCouponToRealization(TRPCLTransactionCoupon coupon){
        couponRealizationList.add(coupon);
    }
    public void addPayments(TRPCLPayment payment){
        paymentList.add(payment);
    }

    @Override
    public int compareTo(TRPCLTransaction toCompare) {
        // Any mismatch returns 1 whichever value is greater, so the result only tells equal from
        // unequal. sysNo, receiptTime and receiptAmount take no part, and cardCode must be
        // non-null on this side.
        if (!cardCode.equals(toCompare.cardCode)) return 1;
        if (!transUUid.equals(toCompare.transUUid)) return 1;
        if (!receiptNo.equals(toCompare.receiptNo)) return 1;
        /// ilości elementów kolekcji (bez kuponów)
        if (listTransactionItem.size() != toCompare.listTransactionItem.size())return 1;
        if (listDiscountCorrectionItem.size() != toCompare.listDiscountCorrectionItem.size())return 1;
        if (voucherEmissionList.size() != toCompare.voucherEmissionList.size())return 1;
        if (voucherRealizationList.size() != toCompare.voucherRealizationList.size())return 1;
        if (paymentList.size() != toCompare.paymentList.size())return 1;
        /// listy
        for (int i = 0; i < listTransactionItem.size(); i++) {
            // Comparison is positional: the same items in another order can give a non-zero
            // result, which is returned as is.
            int res = listTransactionItem.get(i).compareTo(toCompare.listTransactionItem.get(i));
            if (res != 0) return res;
        }
        for (int i = 0; i < listDiscountCorrectionItem.size(); i++) {
            int res = listDiscountCorrectionItem.get(i).compareTo(toCompare.listDiscountCorrectionItem.get(i));
            if (res != 0) return res;
        }
        for (int i = 0; i < voucherEmissionList.size(); i++) {
            int res = voucherEmissionList.get(i).compareTo(toCompare.voucherEmissionList.get(i));
            if (res != 0) return res;
        }
        for (int i = 0; i < voucherRealizationList.size(); i++) {
            int res = voucherRealizationList.get(i).compareTo(toCompare.voucherRealizationList.get(i));
            if (res != 0) return res;
        }
        for (int i = 0; i < paymentList.size(); i++) {
            int res = paymentList.get(i).compareTo(toCompare.paymentList.get(i));
            if (res != 0) return res;
        }
        return 0;
    }

}// class TRPCLTransaction
