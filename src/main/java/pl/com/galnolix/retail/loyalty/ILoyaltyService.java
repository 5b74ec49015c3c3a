/*
 * Declares a loyalty program service: overloaded factories open an ILoyaltyCustomerSession from a
 * card code, a pinpad verification, a customer record or with no input, while the other methods
 * handle the async listener, coupon printing, naming, the pinpad and disposal.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtPrinter;
import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Serwis programu lojalnościowego
 */
public interface ILoyaltyService {

    ILoyaltyCustomerSession createCustomerSession(final String cardCode, boolean checkInCardOnlyMode);

    ILoyaltyCustomerSession createCustomerSession(final IPinpad.IPinpadVerifyInfo verifyInfo, boolean rfidOnly) throws ELoyaltyException;

    ILoyaltyCustomerSession createCustomerSession(final ICustomer customer) throws ELoyaltyException;

    ILoyaltyCustomerSession createDefaultCustomerSession() throws ELoyaltyException;

    void dispose();

    boolean isCardCodeSupported(final String address);

    void setLoyaltyAsyncListener(final ILoyaltyAsyncListener asyncListener);

    /**
     * Returns an action that tells whether a new customer registration is expected for the given
     * transaction, together with its discount level, rate and cashier messages.
     */
    ILoyaltyNewCustomerAction getActionForNewCustomer(final UdrIdentifier transId, final ILoyaltyDiscountSetter discountSetter);

    void setCouponPrinter(final ICouponsPmtPrinter couponPrinter);

    /**
     * Printing takes the coupons, a transaction id and a mode; the online variant below takes no
     * transaction id.
     */
    void printCoupon(final ICouponsPmtCoupon[] coupons, final int tranId, final int mode) throws ECouponsException;

    void printCouponsAndVouchersOnline(final ICouponsPmtCoupon[] coupons, final int mode) throws ECouponsException;

    String getNameTitle();

    String getNameUnique();

    IPinpad getPinpad();
}
