/*
 * Holds a coupon's rule id, rule type, names and two image names, all set once in the constructor
 * and only read afterwards through the getters.
 */
package pl.com.galnolix.coupons;

public class TCouponAdditionalInfo implements ICouponsPmtCouponAddionalInfo {

  private int ruleId = -1;
  private int ruleType = -1;
  private String ruleName = "";
  private String ruleExtId = "";
  private String imgName1 = "";
  private String imgName2 = "";

  /**
   * ruleId is an Integer unboxed into an int field, so passing null throws NullPointerException
   * before any field is set.
   */
  public TCouponAdditionalInfo(Integer ruleId, int ruleType, String ruleName, String ruleExtId, String imgName1, String imgName2) {

    this.ruleId = ruleId;
    this.ruleName = ruleName;
    this.ruleExtId = ruleExtId;
    this.imgName1 = imgName1;
    this.imgName2 = imgName2;
    this.ruleType = ruleType;
  }

  @Override
  public int getRuleId() {
    return this.ruleId;
  }

  @Override
  public int getRuleType() {
    return this.ruleType;
  }

  @Override
  public String getRuleName() {
    return this.ruleName;
  }

  @Override
  public String getRuleExtId() {
    return this.ruleExtId;
  }

  @Override
  public String getImgName1() {
    return this.imgName1;
  }

  @Override
  public String getImgName2() {
    return this.imgName2;
  }
}
