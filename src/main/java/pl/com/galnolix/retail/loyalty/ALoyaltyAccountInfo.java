/*
 * Base loyalty account info that answers every fleet query with an empty default. It returns no
 * messages, a zero current payment limit, empty strings for fleet and car texts, and false for
 * every availability and mandatory flag. A subclass overrides only the fleet values it actually
 * has.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public abstract class ALoyaltyAccountInfo implements ILoyaltyAccountInfo
{
  @Override
  public ILoyaltyMessage[] getMessage()
  {
    // A fresh zero-length array instead of null, so callers can loop over the result without a
    // null check.
    return new ILoyaltyMessage[ 0 ];
  }

  @Override
  public INumber getFleetPaymentCurrentLimit()
  {
    // limit dostępny
    return TNumbersFactory.ZERO;
  }

  @Override
  public String getFleetCarDriverName()
  {
    return "";
  }

  @Override
  public String getFleetCarLicencePlate()
  {
    return "";
  }

  @Override
  public String getFleetCarMileage()
  {
    return "";
  }

  @Override
  public String getFleetContract()
  {
    return "";
  }

  @Override
  public String getFleetName()
  {
    return "";
  }
  
  @Override
  public boolean getIsFleetMandatoryCarCounterValue()
  {
    return false;
  }

  @Override
  public boolean getIsFleetMandatoryCarDriverName()
  {
    return false;
  }

  @Override
  public boolean getIsFleetMandatoryCarRegNo()
  {
    return false;
  }

  @Override
  public boolean isFleetCarDriverName()
  {
    return false;
  }

  @Override
  public boolean isFleetCarLicencePlate()
  {
    return false;
  }

  @Override
  public boolean isFleetCarMileage()
  {
    return false;
  }

  @Override
  public boolean isFleetContract()
  {
    return false;
  }

  @Override
  public boolean isFleetName() 
  {
    return false;
  }
  
  @Override
  public boolean isFleetPaymentCurrentLimit()
  {
    return false;
  }
}
