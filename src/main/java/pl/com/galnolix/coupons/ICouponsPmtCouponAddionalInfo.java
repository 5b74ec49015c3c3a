/*
 * Read-only view of the rule data attached to a coupon.
 */
package pl.com.galnolix.coupons;

public interface ICouponsPmtCouponAddionalInfo {

  int getRuleId();

  int getRuleType();

  String getRuleName();

  String getRuleExtId();

  String getImgName1();

  String getImgName2();

}
