package pl.com.galnolix.coupons;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * TCouponsPmtServiceSpoof is the inactive implementation: isActive is false and every coupon
 * operation throws ECouponsException.
 */
public interface ICouponsPmtService extends IServiceInfo {

  boolean isActive();

  /**
   * Return true, jeśli kasa udostępnia obsługę z klawiatury.
   *
   * @return
   */
  boolean isKeyboardEnabled();

  /**
   * Return true, jeśli operacja wystawienia kuponu wymaga podania wartości
   * przez kasjera (ręcznie).
   *
   * @return
   */
  boolean isValueOfCouponNeeded();

  /**
   * Tworzy transakcję obsługi kuponów.
   *
   * @param transactionId
   * @return
   */
  public ICouponsPmtTransaction createTransaction(String transactionId);

  /**
   * Operacja wystawia kupon z wartością.
   *
   * @param authId Identyfikator autoryzacji danej kasy.
   * @param amount Wartość kuponu.
   * @param couponId Identyfikator kuponu.
   * @param barcode
   * @return
   * @throws ECouponsException
   */
  public ICouponsPmtCoupon issueCoupon(String authId, INumber amount, String couponId, String barcode) throws ECouponsException;

  /**
   * Operacja sprawdza wartość kuponu.
   *
   * @param authId Identyfikator autoryzacji danej kasy.
   * @param code
   * @return
   * @throws ECouponsException
   */
  public INumber checkCouponBalance(String authId, String code) throws ECouponsException;

  /**
   * Redeclared from the parent service interface. The spoof implementation does nothing here.
   */
  @Override
  public void dispose();

  /**
   * Return icon for 64x64 pixels. Return null, if not defined.
   *
   * @return
   */
  JavaAwt_Image getImageIcon64x64();

  /**
   * Return logo image for 200x200 pixels. Return null, if not
   * defined.
   *
   * @return
   */
  JavaAwt_Image getImageLogo200x200();
}
