package pl.com.galnolix.coupons;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

public interface ICouponsPmtCoupon {
  enum CouponType {

    kupon, bon
  };

  enum CouponAmountType {

    procent, kwota, upominek, inny
  };

  /**
   * Pobiera warość kuponu.
   *
   * @return
   */
  INumber getAmount();

  /**
   * Pobiera fragment opisu, który zostanie wydrukowany na dokumencie sprzedaży
   * związany z tym kuponem.
   *
   * @return
   */
  String getDescription();

  /**
   * Pobiera identyfikator kuponu.
   *
   * @return
   */
  String getCouponId();

  boolean isAccepted();

  void setAmount(INumber value);

  /**
   * Służy do dopasowania kodu kreskowego do wybranego nominału
   * kuponu.
   *
   * @param amount
   */
  void feelBarcodeWithAmount(INumber amount);

  ICouponsPmtTransaction getTransaction();

  String getBarcode();

  String getTransactionId();

  CouponAmountType getCouponAmountType();

  IDateTime getTtransactionTime();

  /**
   * When true, the barcode carries the amount. In TCoupon, setAmount alone does not change the
   * barcode; feelBarcodeWithAmount does.
   */
  boolean isBarcodeBasedOnAmount();

  JavaAwt_Image getLogo();

  CouponType getCouponType();

  IDateTime getValidFrom();

  IDateTime getValidTo();

  ICouponsPmtCouponAddionalInfo getAdditionalInfo();

  /**
   * TCoupon keeps a 16-character barcode as given and passes any other length through
   * TTools.calculateEAN13Sum.
   */
  void fillCoupon(String barcode, IDateTime validFrom, IDateTime validTo, JavaAwt_Image image);

  String getCurrencyCode();

  String getCouponAuthId();

}
