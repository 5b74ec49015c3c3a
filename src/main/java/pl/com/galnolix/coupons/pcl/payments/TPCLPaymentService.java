/*
 * Points payment service for the coupons framework. It gives each caller a new
 * TPCLPointsPaymentTransaction and refuses to issue coupons or check balances. It also supplies an
 * icon and a logo read from the classpath. It reports itself active, with keyboard entry enabled
 * and no coupon value needed.
 */
package pl.com.galnolix.coupons.pcl.payments;

import java.io.IOException;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.androshared.TAndroSharedTools;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtService;
import pl.com.galnolix.coupons.ICouponsPmtTransaction;
import pl.com.galnolix.utilities.numbers.INumber;

public class TPCLPaymentService implements ICouponsPmtService
{

  /**
   * Also returned as the configurable device's unique name, so the device entry and the service
   * share this one key.
   */
  public static final String serviceName = "PCLPointsPmtService"; 

  /**
   * Images are read on first request and cached here; null means not loaded yet or the last read
   * failed.
   */
  private JavaAwt_Image img64 = null;
  private JavaAwt_Image img200 = null;
  
  
  @Override
  public void dispose()
  {

  }


  @Override
  public String getName()
  {
    return serviceName;
  }


  @Override
  public String getDescription()
  {
    return "PC-Loyalty punkty";
  }


  @Override
  public boolean isActive()
  {
    return true;
  }


  @Override
  public boolean isValueOfCouponNeeded()
  {
    return false;
  }

  @Override
  public boolean isKeyboardEnabled()
  {
    return true;
  }


  @Override
  public ICouponsPmtTransaction createTransaction(String clientComputerName)
  {
    // The client computer name is not used. Each call returns a fresh transaction with its own
    // coupon list, tied to this service.
    return new TPCLPointsPaymentTransaction(this);
  }


  @Override
  public ICouponsPmtCoupon issueCoupon(String couponTypeId, INumber amount,
      String extIndex, String cashregister) throws ECouponsException
  {
    // Always throws, with the text looked up under this bundle key; checkCouponBalance does the
    // same.
    throw new ECouponsException(Messages.getInstance().getString("TPCLService.Funkcja_nieobslugiwana"), false);
  }


  @Override
  public INumber checkCouponBalance(String couponNumber, String couponTypeId) throws ECouponsException
  {
    throw new ECouponsException(Messages.getInstance().getString("TPCLService.Funkcja_nieobslugiwana"), false);
  }


  @Override
  public JavaAwt_Image getImageIcon64x64()
  {
    if (img64 == null)
    {
      try
      {
        img64 = TAndroSharedTools.readImage(TPCLPaymentService.class, "/pl/com/galnolix/coupons/pcl/CpBonyDemo_64x64.png");
      }
      catch (IOException ex)
      {
        // On a read error the trace is printed, the field stays null and null is returned, so the
        // next call tries to read the file again.
        ex.printStackTrace();
      }
    }
    
    return img64;
  }

  
  @Override
  public JavaAwt_Image getImageLogo200x200()
  {
    if (img200 == null)
    {
      try
      {
        img200 = TAndroSharedTools.readImage(TPCLPaymentService.class, "/pl/com/galnolix/coupons/pcl/CpBonyDemo_200x200.png");
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    
    return img200;
  }



}
