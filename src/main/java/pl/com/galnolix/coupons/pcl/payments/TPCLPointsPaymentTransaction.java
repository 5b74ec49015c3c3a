/*
 * Coupon transaction kept in memory for the points service. addCoupon builds a coupon through
 * TFactoryCouponsPmt and appends it, deleteCoupon removes one by id, and cancelTransaction empties
 * the list. The total and the coupon array are computed from the list on each call. No external
 * service is called here, and adding is always allowed.
 */
package pl.com.galnolix.coupons.pcl.payments;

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

class TPCLPointsPaymentTransaction implements ICouponsPmtTransaction
{
  /**
   * Coupons in insertion order; the only state the methods share.
   */
  private final ArrayList<ICouponsPmtCoupon> coupons;
  private final TPCLPaymentService service;

  TPCLPointsPaymentTransaction(TPCLPaymentService service)
  {
    coupons = new ArrayList<ICouponsPmtCoupon>();
    this.service = service;
  }


  @Override
  public ICouponsPmtService getService()
  {
    return service;
  }


  @Override
  public ICouponsPmtCoupon[] getCoupons()
  {
    // Returns a new array, so a caller changing it does not alter the list.
    return coupons.toArray(new ICouponsPmtCoupon[coupons.size()]);
  }


  @Override
  public INumber getTotalValue()
  {
    // Starts from zero, so an empty transaction totals 0.
    INumber rc = TNumbersFactory.ZERO;
    
    for(ICouponsPmtCoupon c : coupons)
      rc = rc.add(c.getAmount());
    
    return rc;
  }


  @Override
  public ICouponsPmtCoupon addCoupon(ICouponsVisualEditorListener callback,
      String couponCode, ISaleTransactionInfo docInfo, INumber value, UUID couponId)
      throws ECouponsException
  {
    IDateTime t = TDateTimeFactory.createDateTime();
    t.addDays(14);
    
    // The callback, docInfo and couponId arguments are not used. The coupon is created as
    // accepted, with the current time minus ten minutes as the first date, t after addDays(14) as
    // the second date, and a new random UUID string.
    ICouponsPmtCoupon coup = TFactoryCouponsPmt.createCoupon(couponCode, value,
        TDateTimeFactory.createDateTime().subtractMinutes(10), t, UUID.randomUUID().toString(), 
        true, "Bon zaakceptowany", TDateTimeFactory.createDateTime(), this, null);
    coupons.add(coup);
    
    return coup;
  }


  @Override
  public ICouponsPmtCoupon deleteCoupon(String couponId) throws ECouponsException
  {
    ICouponsPmtCoupon coupon = null;
    // The loop does not stop at a match, so if two coupons share an id, the last one is the one
    // removed.
    for(ICouponsPmtCoupon c : coupons)
      if(c.getCouponId().equals(couponId))
        coupon = c;

    if(coupon == null)
      throw new ECouponsException(Messages.getInstance().getString("TPCLService.Nie_znaleziono_transakcji_bonem_o_id") + 
          couponId, false);

    coupons.remove(coupon);

    return coupon;
  }


  @Override
  public void cancelTransaction() throws ECouponsException
  {
    // Waits half a second before clearing the list.
    TTools.sleep(500);
    coupons.clear();
  }


  @Override
  public boolean isAddCouponAllowed()
  {
    return true;
  }


}
