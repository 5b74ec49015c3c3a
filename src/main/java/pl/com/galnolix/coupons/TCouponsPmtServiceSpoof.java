/*
 * Coupon service that reports itself inactive. It answers informational queries with fixed values
 * and refuses every coupon operation with an ECouponsException whose retry flag is false. Its
 * transactions are anonymous objects that report a zero total and no coupons and allow adding, yet
 * throw the same localized error from every mutating call.
 */
package pl.com.galnolix.coupons;

import java.util.UUID;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TCouponsPmtServiceSpoof implements ICouponsPmtService {

  @Override
  public String getDescription() {
    // The description text comes from the coupons message bundle through Messages.
    return Messages.getInstance().getString("TCouponsPmtServiceSpoof.brak_serwisu"); //NON-NLS
  }

  @Override
  public boolean isActive() {
    return false;
  }

  @Override
  public boolean isKeyboardEnabled() {
    // Reports keyboard support as enabled even though isActive returns false.
    return true;
  }

  @Override
  public boolean isValueOfCouponNeeded() {
    return false;
  }

  @Override
  public ICouponsPmtTransaction createTransaction(String transactionId) {
    // Captures this so that the anonymous transaction's getService can return the owning service.
    final ICouponsPmtService locService = this;
    return new ICouponsPmtTransaction() {

      @Override
      public ICouponsPmtService getService() {
        return locService;
      }

      @Override
      public INumber getTotalValue() {
        return TNumbersFactory.ZERO;
      }

      @Override
      public boolean isAddCouponAllowed() {
        // Adding is reported as allowed, so a caller learns of the refusal only when addCoupon
        // throws.
        return true;
      }

      @Override
      public ICouponsPmtCoupon[] getCoupons() {
        return new ICouponsPmtCoupon[0];
      }

      @Override
      public ICouponsPmtCoupon addCoupon(ICouponsVisualEditorListener listener, String barcode, ISaleTransactionInfo saleTransactionInfo, INumber value, UUID transactionId) throws ECouponsException {
        // The retry flag is false because repeating the call always fails the same way.
        throw new ECouponsException(Messages.getInstance().getString("TCouponsPmtServiceSpoof.Funkcja_nieobslugiwana"), false); //NON-NLS
      }

      @Override
      public ICouponsPmtCoupon deleteCoupon(String couponId) throws ECouponsException {
        throw new ECouponsException(Messages.getInstance().getString("TCouponsPmtServiceSpoof.Funkcja_nieobslugiwana"), false); //NON-NLS
      }

      @Override
      public void cancelTransaction() throws ECouponsException {
        throw new ECouponsException(Messages.getInstance().getString("TCouponsPmtServiceSpoof.Funkcja_nieobslugiwana"), false); //NON-NLS
      }
    };
  }

  @Override
  public ICouponsPmtCoupon issueCoupon(String authId, INumber amount, String couponId, String barcode) throws ECouponsException {
    throw new ECouponsException(Messages.getInstance().getString("TCouponsPmtServiceSpoof.Funkcja_nieobslugiwana"), false); //NON-NLS
  }

  @Override
  public INumber checkCouponBalance(String authId, String code) throws ECouponsException {
    throw new ECouponsException(Messages.getInstance().getString("TCouponsPmtServiceSpoof.Funkcja_nieobslugiwana"), false); //NON-NLS
  }

  /**
   * Holds no resources, so there is nothing to release.
   */
  @Override
  public void dispose() {
  }

  @Override
  public JavaAwt_Image getImageIcon64x64() {
    return null;
  }

  @Override
  public JavaAwt_Image getImageLogo200x200() {
    return null;
  }

  @Override
  public String getName() {
    return "Spoof"; //NON-NLS
  }
}
