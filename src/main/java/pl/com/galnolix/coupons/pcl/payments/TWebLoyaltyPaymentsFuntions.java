/*
 * Rule arithmetic for paying with loyalty points. number1 and number2 set the ratio, so points =
 * value * number1 / number2. number3 is a minimum transaction value, number4 is an optional
 * payment cap, and int1 picks how points are rounded. One method checks a requested payment and
 * books it on the setter. The other computes the largest payment the balance allows. Both use
 * calculatePunktyZaWartosc for the points.
 */
package pl.com.galnolix.coupons.pcl.payments;

import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TWebLoyaltyPaymentsFuntions {

    
  public static INumber obslugaPlatnosciPunktamiOdParagonu(
      IWebLoyaltyDiscountRule rule,
      ILoyaltyDiscountSetter setter,
      INumber paymentValue, 
      INumber pointsBalance) throws EPCLoyaltyPaymentCalculatePointException
  {
    
    // Sprawdza czy warunki instumentu zostały spełnione
    
    INumber transactionValue = TNumbersFactory.ZERO;
    // A missing minimum counts as zero.
    if(rule.getNumber3() != null)
      transactionValue = rule.getNumber3();

    if(setter.getTransactionValue().compareTo(transactionValue) < 0)
      throw new EPCLoyaltyPaymentCalculatePointException("Wartość transakcji jest mniejsza od minimalnej wartość paragonu zdefiniowanej w regule. "
          + "Minimalna wartość paragonu wynosi: " + transactionValue.toStringFormatted("0.0000"));

    // The cap is compared with the requested money value, not with the points.
    INumber maxPayment = rule.getNumber4();
    if(maxPayment != null && paymentValue.compareTo(maxPayment) > 0)
    {
      throw new EPCLoyaltyPaymentCalculatePointException("Wartość płatności przekracza ograniczenie płatności punktami. "
          + "Górne ograniczenie wartości płatności punktami: " + maxPayment.toStringFormatted("0.00"));
    }

    
    // Wyliczanie liczby punktów
    
    INumber pointsValue = calculatePunktyZaWartosc(
      rule,
      paymentValue, 
      rule.getNumber1(),
      rule.getNumber2()
      );
    
    if(!pointsValue.isPositive())
      throw new EPCLoyaltyPaymentCalculatePointException("Obliczona ilość 0. Zbyt mała wartość płatności punktami.");

    if(pointsValue.compareTo(pointsBalance) > 0)
      throw new EPCLoyaltyPaymentCalculatePointException("Liczba punktów do odjęcia przekracza ilość punktów "
          + "zgromadzonych na koncie klienta.");

    // Reached only after every check passes, so any exception leaves the setter unchanged; the
    // method returns the points count, not the money value.
    setter.addPCLoyaltyPointsPayments(TPCLoyaltyPointsPaymentFactory.
        createPCLPointsPayment(pointsValue, paymentValue, rule.getName(), rule.getExternalId()));

    return pointsValue;
  }

  
  public static INumber obliczWartoscZaPlatnoscPunktami(
      ILoyaltyDiscountSetter setter,
      IWebLoyaltyDiscountRule rule,
      INumber subtotalValue,
      INumber pointsBalance)
  {
    // Sprawdza warunki instumentu
    
    // Minimalna wartość transakcji
    INumber transactionValue = TNumbersFactory.ZERO;
    if(rule.getNumber3() != null)
      transactionValue = rule.getNumber3();

    if(setter.getTransactionValue().compareTo(transactionValue) < 0)
      return TNumbersFactory.ZERO;
    
    
    // Wartość płatności punktami dla podanej wartości rabatowanej
    
    INumber maxPointsValue = rule.getNumber1();
    INumber maxValue = rule.getNumber2();

    // Maksymalna wartość płatności, jaką pokrywają wszystkie zgromadzone punkty
    INumber zero = TNumbersFactory.ZERO;
    // Converts the whole balance to money, truncated to two decimals. Example: balance 250,
    // number1 100 and number2 10 give 250 * 10 / 100 = 25.00.
    INumber limit = pointsBalance.multiply(maxValue).divide(maxPointsValue, 2, INumber.ROUNDING_MODE.DOWN);
    INumber available = zero;

    // available is the smaller of that limit and the subtotal; with a subtotal of 30 it stays
    // 25.00.
    if(limit.compareTo(subtotalValue) > 0)
      available = subtotalValue;
    else
      available = limit;

    
    INumber maxPayment = rule.getNumber4(); 
    if(maxPayment != null && available.compareTo(maxPayment) > 0)
    {
      available = maxPayment;
    }

    // Points are recomputed from the capped amount so the int1 rounding applies: 25.00 gives 25 *
    // 100 / 10 = 250 points, within the 250 balance.
    INumber pointsValue = calculatePunktyZaWartosc(
      rule,
      available,
      rule.getNumber1(),
      rule.getNumber2());
    
    // Unlike the booking method, a failed check here returns zero instead of throwing, and nothing
    // is added to the setter; a success returns money, not points.
    if(!pointsValue.isPositive())
      return TNumbersFactory.ZERO;

    if(pointsValue.compareTo(pointsBalance) > 0)
      return TNumbersFactory.ZERO;

    return available;
  }

  
  private static INumber calculatePunktyZaWartosc(IWebLoyaltyDiscountRule rule, INumber wartosc, 
        INumber maxPointsValue, INumber maxValue)
  {
    // Four-decimal default, kept only when int1 is not 0, 1 or 2. Example: value 12.34, number1
    // 100 and number2 10 give 123.4 here, 123 with int1 0 and 124 with int1 1.
    INumber punkty = wartosc.multiply(maxPointsValue).divideStd(maxValue, 4);

    switch(rule.getInt1())
    {
      case 0:
        punkty = wartosc.multiply(maxPointsValue).divide(maxValue, 0, INumber.ROUNDING_MODE.DOWN);
        break;

      case 1:
        punkty = wartosc.multiply(maxPointsValue).divide(maxValue, 0, INumber.ROUNDING_MODE.UP);
        break;
      
      case 2:
        punkty = wartosc.multiply(maxPointsValue).divideStd(maxValue, 0);
        break;
    }
    
    return punkty;
  }


  
}
