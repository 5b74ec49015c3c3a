/*
 * Checked exception for coupon operations that carries a message, an optional cause and a flag
 * telling the caller whether retrying the operation makes sense.
 */
package pl.com.galnolix.coupons;

public class ECouponsException extends Exception {

  private static final long serialVersionUID = 1L;
  private final boolean retrySuggested;

  public ECouponsException(String msg, boolean retrySuggested) {
    super(msg);
    this.retrySuggested = retrySuggested;
  }

  public ECouponsException(String msg, Throwable e, boolean retrySuggested) {
    super(msg, e);
    this.retrySuggested = retrySuggested;
  }

  public boolean isRetrySuggested() {
    return retrySuggested;
  }
}
