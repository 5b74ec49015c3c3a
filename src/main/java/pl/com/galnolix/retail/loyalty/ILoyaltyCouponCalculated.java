package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Result of checking a coupon against a sale: its type, status and amounts. The setters make it
 * mutable, so type, status and values can change after creation.
 */
public interface ILoyaltyCouponCalculated {
    public static enum TPCLoyaltyCouponType {
        UNKOWN,
        OFFLINE_VALUE,      //kupon offline
        OFFLINE_RATE,       //kupon rabatowy offline
        ONLINE_DISCOUNT,    //kupon online kwotowy
        ONLINE_POINTS       //kupon punktowy online   do użycia bądź do wydania
    }
    /**
     * OK and OK_NOT_FULL_USED both mean the coupon applies. The second means part of its value was
     * left over, so compare getValue with getValueUsed.
     */
    public static enum TPCLoyaltyCouponStatus {
        //nie ustawiony
        UNKOWN,        
        //niewłaściwy format kodu kuponu
        WRONG_CODE,        
        //nie znaleziono reguły
        RULE_NOT_FIND,
        //niezapewniona ilość wartości sumy dokumentu
        TRANSACTIONVALUE_IS_TOO_LOW,
        //przekroczona wartość wartości sumy dokumentu
        TRANSACTIONVALUE_IS_TOO_HIGH,
        //nie odnaleziono produktów lub grup produktowych obniżających
        NO_ITEMS_TO_DISCOUNT,
        //poprawnie skonfigurowany
        OK,
        //poprawnie skonfigurowany, ale nie wykorzystano do końca
        OK_NOT_FULL_USED
    }
    
    public ISaleTransactionInfo.ILoyaltyDiscountCoupon getCoupon();
    public TPCLoyaltyCouponType getCouponType();
    public void setCouponType(TPCLoyaltyCouponType type);
    public TPCLoyaltyCouponStatus getStatus();
    //statusy z wartościami
    public String getStatusAsString();
    public void setStatus(TPCLoyaltyCouponStatus couponStatus);
    public INumber getValue();
    public INumber getValueUsed();
    public void setValue( INumber value);
    public void setValueUsed(INumber valueUsed);
    /**
     * Returned as a boxed Integer, so unboxing a null here throws NullPointerException.
     */
    public Integer getRuleId();
}
