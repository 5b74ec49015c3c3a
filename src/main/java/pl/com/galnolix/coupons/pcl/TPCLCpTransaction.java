/*
 * Keeps an in-memory list of coupons for one PC-Loyalty payment transaction made by
 * TPCLService.createTransaction. addCoupon builds each coupon through TFactoryCouponsPmt and
 * appends it, deleteCoupon removes one by id, cancelTransaction empties the list, and getCoupons
 * and getTotalValue read it. No gateway is contacted here.
 */
package pl.com.galnolix.coupons.pcl;

import java.util.ArrayList;
import java.util.UUID;

import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtService;
import pl.com.galnolix.coupons.ICouponsPmtTransaction;
import pl.com.galnolix.coupons.ICouponsVisualEditorListener;
import pl.com.galnolix.coupons.TFactoryCouponsPmt;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Przykładowa transakcja płatności bonem.
 *
 *
 */
class TPCLCpTransaction implements ICouponsPmtTransaction {

    /**
     * Keeps insertion order, so getCoupons returns coupons in the order they were added.
     */
    private final ArrayList<ICouponsPmtCoupon> coupons = new ArrayList<ICouponsPmtCoupon>();

    private final TPCLService service;

    TPCLCpTransaction(TPCLService service) {
        this.service = service;
    }

    @Override
    public ICouponsPmtService getService() {
        return service;
    }

    @Override
    public ICouponsPmtCoupon[] getCoupons() {
        // A fresh array, so callers that change it leave the list untouched.
        return coupons.toArray(new ICouponsPmtCoupon[coupons.size()]);
    }

    @Override
    public INumber getTotalValue() {
        // Starts at ZERO, so an empty transaction totals zero; coupons of 10 and 15.50 give 25.50.
        // Each add result is reassigned to value.
        INumber value = TNumbersFactory.ZERO;
        for (ICouponsPmtCoupon coupon : coupons) {
            value = value.add(coupon.getAmount());
        }
        return value;
    }

    @Override
    public ICouponsPmtCoupon addCoupon(ICouponsVisualEditorListener visualEditorListener, String pinCode,
            ISaleTransactionInfo saleTransaction, INumber amount, UUID parentUuid) throws ECouponsException {
        IDateTime dateTo = TDateTimeFactory.createDateTime();
        dateTo.addDays(14);
        // The pin code becomes the coupon id, so deleteCoupon must later get that pin; a random
        // UUID string is the operation id, validity starts ten minutes before now, and
        // cancellation is marked possible.
        ICouponsPmtCoupon res = TFactoryCouponsPmt.createCoupon(pinCode, amount, TDateTimeFactory.createDateTime().subtractMinutes(10), dateTo, UUID.randomUUID().toString(),
                true, "Bon zaakceptowany", TDateTimeFactory.createDateTime(), this, null); //$NON-NLS-1$
        coupons.add(res);
        return res;
    }

    @Override
    public ICouponsPmtCoupon deleteCoupon(String couponId) throws ECouponsException {
        ICouponsPmtCoupon toDel = null;
        // The scan does not stop at a match, so with duplicate ids the last one added is removed.
        for (ICouponsPmtCoupon coupon : coupons) {
            if (coupon.getCouponId().equals(couponId)) {
                toDel = coupon;
            }
        }
        // An unknown id throws and leaves the list unchanged.
        if (toDel == null) {
            throw new ECouponsException(Messages.getInstance().getString("TPCLService.Nie_znaleziono_transakcji_bonem_o_id") + couponId, false); //$NON-NLS-1$
        }
        coupons.remove(toDel);

        return toDel;
    }

    @Override
    public void cancelTransaction() throws ECouponsException {
        // Pauses through TTools.sleep(500), then drops all coupons at once.
        TTools.sleep(500);
        coupons.clear();
    }

    @Override
    public boolean isAddCouponAllowed() {
        return true;
    }

}
