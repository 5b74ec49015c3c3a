/*
 * Holds one coupon's data for the coupon interfaces and derives its printed barcode. The first two
 * constructors store the barcode as given and fix the type to kupon, the amount type to kwota and
 * the currency to PLN, with placeholder rule info. The third takes type, currency and rule info
 * from the caller and picks the barcode from its flags. Later, feelBarcodeWithAmount rebuilds the
 * barcode from locBaseBarcode, while fillCoupon replaces it from its own argument.
 */
package pl.com.galnolix.coupons;

import java.util.UUID;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.androshared.TAndroSharedTools;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;

class TCoupon implements ICouponsPmtCoupon {

  private JavaAwt_Image locImage = null;
  private boolean isBarcodeBasedOnAmount = false;
  private ICouponsPmtCouponAddionalInfo addtionalInfo = null;
  private String barcode;
  /**
   * The barcode as passed to the constructor; feelBarcodeWithAmount appends to this value, so
   * repeated calls never stack amount digits on top of each other.
   */
  private final String locBaseBarcode;
  private INumber amount;
  /**
   * validFrom, validTo and locImage stay non-final because fillCoupon sets them after
   * construction.
   */
  private IDateTime validFrom;
  private IDateTime validTo;
  private final String couponId;
  private final String description;
  private final boolean accepted;
  private final ICouponsPmtTransaction transaction;
  private final CouponAmountType couponAmountType;
  private final IDateTime transactionTime;
  private final UUID transactionUUID;
  private final CouponType couponType;
  private final String currencyCode;
  private final String couponAuthId;

  /**
   * Tworzy obiekt kuponu.
   *
   * @param barcode
   * @param amount
   * @param couponId
   * @param accepted
   * @param description
   * @param ttransactionTime
   * @param transaction
   * @param transactionUUID
   * @param couponAuthId
   */
  TCoupon(String barcode, INumber amount, IDateTime validFrom, IDateTime validTo, String couponId, boolean accepted,
      String description, IDateTime ttransactionTime, ICouponsPmtTransaction transaction, UUID transactionUUID, String couponAuthId) {
    this.barcode = barcode;
    locBaseBarcode = barcode;
    this.amount = amount;
    this.validFrom = validFrom;
    this.validTo = validTo;
    this.couponId = couponId;
    this.description = description;
    this.accepted = accepted;
    this.transaction = transaction;
    this.couponAmountType = CouponAmountType.kwota;
    this.transactionTime = ttransactionTime;
    this.transactionUUID = transactionUUID;
    this.couponType = CouponType.kupon;
    // Placeholder rule info with -1 ids and empty strings, because this constructor receives none.
    this.addtionalInfo = new TCouponAdditionalInfo(-1, -1, "", "", "", "");
    this.currencyCode = "PLN";
    this.couponAuthId = couponAuthId;
  }

  /**
   * Tworzy obiekt kuponu.
   *
   * @param barcode Bazowa pozycja barcode.
   * @param amount
   * @param couponId
   * @param accepted
   * @param description
   * @param ttransactionTime
   * @param transaction
   * @param transactionUUID
   */
  TCoupon(String barcode, INumber amount, IDateTime validFrom, IDateTime validTo, String couponId, boolean accepted,
      String description, IDateTime ttransactionTime, ICouponsPmtTransaction transaction, UUID transactionUUID) {
    this.barcode = barcode;
    locBaseBarcode = barcode;
    this.amount = amount;
    this.validFrom = validFrom;
    this.validTo = validTo;
    this.couponId = couponId;
    this.description = description;
    this.accepted = accepted;
    this.transaction = transaction;
    this.couponAmountType = CouponAmountType.kwota;
    this.transactionTime = ttransactionTime;
    this.transactionUUID = transactionUUID;
    this.couponType = CouponType.kupon;
    this.addtionalInfo = new TCouponAdditionalInfo(-1, -1, "", "", "", "");
    this.currencyCode = "PLN";
    // This variant has no auth id, so getCouponAuthId returns the empty string.
    this.couponAuthId = "";
  }

  TCoupon(CouponType couponType, String barcode, INumber amount, IDateTime validFrom,
      IDateTime validTo, String couponId, CouponAmountType couponAmountType, String description,
      boolean isBarcodeBasedOnAmount, boolean feelBarcode, ICouponsPmtCouponAddionalInfo addtionalInfo, String currencyCode) {
    this.couponType = couponType;
    this.barcode = barcode;
    this.locBaseBarcode = barcode;
    this.amount = amount;
    this.validFrom = validFrom;
    this.validTo = validTo;
    this.couponId = couponId;
    this.description = description;
    // Coupons built this way are always accepted and belong to no transaction, so getTransaction
    // returns null.
    this.accepted = true;
    this.transaction = null;
    this.isBarcodeBasedOnAmount = isBarcodeBasedOnAmount;

    // feelBarcode keeps the base barcode unchanged. Otherwise an amount-based coupon gets five
    // amount digits appended, and any other coupon gets the base passed through
    // TTools.calculateEAN13Sum. feelBarcode wins when both flags are true.
    if (feelBarcode == true) {
      this.barcode = locBaseBarcode;
    } else if (this.isBarcodeBasedOnAmount == true) {
      // Runs before couponAmountType and the later fields are assigned, which works because it
      // reads only amount and locBaseBarcode, both already set.
      feelBarcodeWithAmount(amount);
    } else {
      this.barcode = TTools.calculateEAN13Sum(locBaseBarcode);
    }

    this.couponAmountType = couponAmountType;
    // The transaction time is the moment of construction.
    this.transactionTime = TDateTimeFactory.createDateTime();
    this.transactionUUID = null;
    this.addtionalInfo = addtionalInfo;
    this.currencyCode = currencyCode;
    this.couponAuthId = "";
  }

  /**
   * Pobiera barkode nominału.
   *
   * @return
   */
  @Override
  public String getBarcode() {
    return barcode;
  }

  @Override
  public void fillCoupon(String barcode, IDateTime validFrom, IDateTime validTo, JavaAwt_Image locImage) {
    // A 16-character barcode is stored unchanged; any other length goes through
    // TTools.calculateEAN13Sum. locBaseBarcode is left as it was.
    if (barcode.length() == 16) {
      this.barcode = barcode;
    } else {
      this.barcode = TTools.calculateEAN13Sum(barcode);
    }

    this.validFrom = validFrom;
    this.validTo = validTo;
    this.locImage = locImage;
  }

  @Override
  public INumber getAmount() {
    return amount;
  }

  @Override
  public IDateTime getValidFrom() {
    return validFrom;
  }

  @Override
  public IDateTime getValidTo() {
    return validTo;
  }

  @Override
  public String getCouponId() {
    return couponId;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public ICouponsPmtTransaction getTransaction() {
    return transaction;
  }

  @Override
  public void setAmount(INumber value) {
    this.amount = value;
  }

  @Override
  public void feelBarcodeWithAmount(INumber amount) {
    // Converts the amount to an int, caps it at 99999 and left-pads it to five digits before
    // appending it to the base; for example, 250 becomes 00250 and 123456 becomes 99999.
    int val = amount.asInt();
    String sVal = "00000" + ((val > 99999) ? (99999) : (val));
    sVal = sVal.substring(sVal.length() - 5);
    this.barcode = TTools.calculateEAN13Sum(locBaseBarcode + sVal);
  }

  @Override
  public CouponAmountType getCouponAmountType() {
    return couponAmountType;
  }

  @Override
  public boolean isAccepted() {
    return accepted;
  }

  @Override
  public IDateTime getTtransactionTime() {
    return transactionTime;
  }

  @Override
  public String getTransactionId() {
    return this.transactionUUID.toString();
  }

  @Override
  public boolean isBarcodeBasedOnAmount() {
    return this.isBarcodeBasedOnAmount;
  }

  @Override
  public JavaAwt_Image getLogo() {
    // A logo set by fillCoupon takes precedence. Otherwise the bundled coupon_logo.png resource is
    // read on every call, and any Throwable during the read yields null.
    if (locImage != null) {
      return locImage;
    }
    try {
      return TAndroSharedTools.readImage(TCoupon.class, "/pl/com/galnolix/coupons/coupon_logo.png");
    } catch (Throwable ex) {
      return null;
    }
  }

  @Override
  public CouponType getCouponType() {
    return this.couponType;
  }

  @Override
  public ICouponsPmtCouponAddionalInfo getAdditionalInfo() {
    return this.addtionalInfo;
  }

  @Override
  public String getCurrencyCode() {
    return this.currencyCode;
  }

  @Override
  public String getCouponAuthId() {
    return this.couponAuthId;
  }
}
