package pl.com.galnolix.coupons;

import java.util.UUID;

import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Holds the coupons of one sale. getTotalValue and getCoupons reflect the coupons currently added.
 */
public interface ICouponsPmtTransaction {

  ICouponsPmtService getService();

  INumber getTotalValue();

  boolean isAddCouponAllowed();

  ICouponsPmtCoupon[] getCoupons();

  /**
   * Dodaje nowy kupon do transakcji.
   *
   * @param listener
   * @param barcode
   * @param saleTransactionInfo
   * @param value
   * @param transactionId
   * @return
   * @throws ECouponsException
   */
  ICouponsPmtCoupon addCoupon(ICouponsVisualEditorListener listener, String barcode, ISaleTransactionInfo saleTransactionInfo, INumber value, UUID transactionId) throws ECouponsException;

  /**
   * Removes the coupon with the given id and returns it.
   */
  ICouponsPmtCoupon deleteCoupon(String couponId) throws ECouponsException;

  /**
   * Kasuje wszystkie kupony dodane do transakcji
   *
   * @throws pl.com.galnolix.coupons.ECouponsException
   */
  void cancelTransaction() throws ECouponsException;

}
