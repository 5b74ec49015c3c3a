/*
 * Groups receipt status items for the GUI, one getter per item: coupon emission, coupon
 * realization, invalid coupons, cashier notification and a points discount. The base item carries
 * an exists flag and a settable message. Subtypes add offline, online and voucher coupons, a
 * notify rule description, or calculated coupon lists grouped by source.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;

/**
 * Statusy paragonu do GUI
 *
 */
public interface IReceiptStatusNotify {

    public static interface IReceiptStatusNotifyItem {

        public boolean isExists();

        public void setMessage(String message);

        public String getMessage();
    }

    public static interface IReceiptStatusNotifyItemCouponEmission extends IReceiptStatusNotifyItem {

        public void setCouponOffline(ICouponsPmtCoupon coupons);

        public ICouponsPmtCoupon getCouponOffline();

        public void setCouponsOnLine(ICouponsPmtCoupon[] coupons);

        public ICouponsPmtCoupon[] getCouponsOnLine();

        public ICouponsPmtCoupon[] getVouchers();

        public void setVoucherOnLine(ICouponsPmtCoupon[] coupons);
    }

    /**
     * Does not extend IReceiptStatusNotifyItem, so it has no exists flag or message; isShow takes
     * their place.
     */
    public static interface IReceiptStatusNotifyItemCouponRealisation {

        public boolean isShow();

        public ILoyaltyCouponCalculated[] getCpnOnlineIncompletelyUsed();

        public ILoyaltyCouponCalculated[] getCpnOnlineNotUsed();

        public ILoyaltyCouponCalculated[] getCpnOfflineIncompletelyUsed();

        public ILoyaltyCouponCalculated[] getCpnOfflineNotUsed();

        public ILoyaltyCouponCalculated[] getCpnPointsIncompletelyUsed();

        public ILoyaltyCouponCalculated[] getCpnPointsNotUsed();

        /**
         * Takes one array per source (online, offline, points), the same three sources the getters
         * above report as incompletely used or not used.
         */
        public void setLoyaltyCouponCalculated(ILoyaltyCouponCalculated[] cpnOnlineUsed, ILoyaltyCouponCalculated[] cpnOfflineUsed, ILoyaltyCouponCalculated[] pointsOfflineUsed);

    }

    public static interface IReceiptStatusNotifyItemCashier extends IReceiptStatusNotifyItem {

        public IUsedNotifyRuleDesc getNotifyRuleDesc();

        public void setNotifyRuleDesc(IUsedNotifyRuleDesc modeType);
    }

    /**
     * Also not an IReceiptStatusNotifyItem subtype; it only holds one points-for-discount record.
     */
    public static interface IReceiptStatusNotifyItemPCLPointDiscount {

        public void setDiscountForPoints(IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints p);

        public IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints getDiscountForPoints();
    }

    public IReceiptStatusNotifyItemCouponEmission getCouponEmissionInformation();

    public IReceiptStatusNotifyItemCouponRealisation getCouponRealizationInformation();

    public IReceiptStatusNotifyItem getInvalidCouponInformation();

    public IReceiptStatusNotifyItemCashier getNotifyCashierInformation();

    public IReceiptStatusNotifyItemPCLPointDiscount getNotifyPcLPointDiscount();

}
