/*
 * Editing side of a currency payment. The editor exposes the currency, rate, totals and change,
 * and hands out one value editor per payment by index, next to getPaymentCount. Each value editor
 * covers one payment form's description, in-currency value and coupon list. Both levels offer
 * acceptChanges, cancelChanges and isModified, and their setters and accept calls may throw.
 */
package pl.com.galnolix.retail.document.sale.shared;

import pl.com.galnolix.retail.currency.ICurrency;
import pl.com.galnolix.retail.paymentform.IPaymentForm;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

public interface ICurrencyPaymentEditor
{
  public interface ISinglePaymentValueEditor
  {
    public void acceptChanges()
    throws Exception;
    
    public void cancelChanges();

    public void couponInfoAdd( ICouponInfo couponInfo );

    public ICouponInfo[] couponInfoGet();

    public boolean couponInfoRemove( ICouponInfo couponInfo );

    public String getDescription();

    public IPaymentForm getPaymentForm();

    public INumber getValue();

    public INumber getValueInCurrency();

    public boolean isModified();

    public void setDescription( String sValue );

    public void setValueInCurrency( INumber nValue )
    throws Exception;
  }

  public interface ICouponInfo
  {
    
    public enum ECouponType
    {
      cpValue,
      cpGift,
      cpOther
    }
    
    /**
     * Redeclared so coupon equality is part of the coupon contract rather than left to Object's
     * identity default.
     */
    @Override
    public boolean equals( Object obj );

    public String getBarcode();

    public ECouponType getCouponType();

    public String getDescription();

    public String getServiceName();
    
    public String getTransactionId();

    public IDateTime getTransactionTime();

    public INumber getValue();

    public boolean isAccepted();
  }

  public void cancelChanges();

  public void acceptChanges()
  throws Exception;
  
  public INumber getChange();

  public INumber getChangeInCurrency();

  public ICurrency getCurrency();

  public String getCurrencyCode();

  public INumber getCurrencyRate();

  public int getPaymentCount();

  /**
   * Declared to throw, so callers must handle an index the implementation rejects.
   */
  public ISinglePaymentValueEditor getPaymentValueEditor( int nIndex )
  throws Exception;

  public INumber getTotal();

  public INumber getTotalInCurrency();

  public boolean isChangeAllowed();

  public boolean isDefaultCurrency();

  public boolean isModified();

  /**
   * Unlike ICurrencyPayment.setChangeInCurrency, this setter declares a checked exception.
   */
  public void setChangeInCurrency( INumber nValue )
  throws Exception;
}
