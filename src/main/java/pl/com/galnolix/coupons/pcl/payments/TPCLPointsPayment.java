/*
 * Value holder for one points payment: the number of points, the money value they pay, and the
 * name and external id of the pricing rule. Fields are set once in the constructor and only read
 * afterwards.
 */
package pl.com.galnolix.coupons.pcl.payments;

import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.utilities.numbers.INumber;

class TPCLPointsPayment implements ILoyaltyDiscountSetter.ILoyaltyPointsPayments
{
  private String ruleName = "";
  private String externalId = "";
  private INumber pointsValue;
  private INumber value;

  public TPCLPointsPayment(INumber pointsValue, INumber value, String ruleName, String externalId)
  {
    this.pointsValue = pointsValue;
    this.value = value;
    this.ruleName = ruleName;
    this.externalId = externalId;
  }
  
  
  @Override
  public INumber getPointsValue()
  {
    return pointsValue;
  }

  
  @Override
  public INumber getValue()
  {
    return value;
  }
  

  @Override
  public String getRuleName()
  {
    return ruleName;
  }
  
  
  @Override
  public String getExternalId()
  {
    return externalId;
  }
  
  
}
