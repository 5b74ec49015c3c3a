/*
 * Describes a payment made in one currency: totals and change in both base and currency terms, the
 * exchange rate, and a list of per-payment-form entries. Each entry carries its form, coupons,
 * description and values. Only the description and the in-currency value of an entry can be set,
 * and the whole entry list can be replaced through setForms.
 */
package pl.com.galnolix.retail.document.sale.shared;

import pl.com.galnolix.retail.currency.ICurrency;
import pl.com.galnolix.retail.paymentform.IPaymentForm;
import pl.com.galnolix.utilities.numbers.INumber;

public interface ICurrencyPayment
{
  public interface ISinglePaymentFormInfo
  {
    public ICurrencyPaymentEditor.ICouponInfo[] getCoupons();

    public String getDescription();

    public IPaymentForm getPaymentForm();

    public INumber getValue();

    public INumber getValueInCurrency();

    public void setDescription( String sDescription );

    public void setValueInCurrency( INumber nValueInCurrency )
    throws Exception;
  }

  public INumber getChange();

  public INumber getChangeInCurrency();

  public ICurrency getCurrency();

  public INumber getCurrencyRate();

  public ISinglePaymentFormInfo[] getForms();

  /**
   * Produces an entry from a form, description and in-currency value, which can then be put into
   * the array given to setForms.
   */
  public ISinglePaymentFormInfo getSinglePaymentFormInfo( IPaymentForm paymentForm, String sDescription, INumber nValueInCurrency );

  public INumber getTotal();

  public INumber getTotalInCurrency();
  
  public void setChangeInCurrency( INumber nChangeInCurrency );

  public void setForms( ISinglePaymentFormInfo[] arrForms );
}
