package pl.com.galnolix.coupons;

/**
 * isCouponPrinterAvailable reports whether printing can be attempted. printCoupon failures arrive
 * as ECouponsException, carrying a retry flag.
 */
public interface ICouponsPmtPrinter {

  /**
   * Sprawdza, czy drukarka kuponów jest dostępna.
   *
   * @return
   */
  boolean isCouponPrinterAvailable();

  /**
   * Drukuje kupon
   *
   * @param coupon Coupon
   * @param saleTransactionId Numer transakcji sprzedaży
   * @throws pl.com.galnolix.coupons.ECouponsException
   */
  void printCoupon(ICouponsPmtCoupon coupon, String saleTransactionId) throws ECouponsException;
}
