/*
 * Shared base for a loyalty customer session. It holds the identified card, name, price level,
 * validity and acceptance state, a card discount, a manual receipt-wide discount and per-item
 * manual discounts, and an exception explaining a rejection. Subclasses fill the protected fields,
 * and this class answers queries from them. setManualDiscount can wipe what setManualItemDiscount
 * stored, so their call order matters. When a payment form with a rate restriction is reported,
 * the session recalculates through calculateDiscount and logs any failure.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;

import pl.com.galnolix.coupons.ICouponsPmtPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.customers.ICustomerCard;
import pl.com.galnolix.retail.customers.ICustomerCardInfo;
import pl.com.galnolix.retail.customers.TCustomersFactory;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.paymentform.IPaymentForm;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa abstrakcyjna "defaultowo" obslugujaca logowanie i konto klienta.
 */
public abstract class ALoyaltyCustomerSession implements ILoyaltyCustomerSession
{
  /**
   * Null means no customer is identified; isCustomerInfo and getCardInfo branch on it.
   */
  protected ICustomerCard locCard;
  protected ILoyaltyUserInterface locLoyaltyUserInterface = null;
  protected ICouponsPmtPrinter locCouponPrinter = null;
  /**
   * -1 is the no-level value, also returned whenever price-level handling is off.
   */
  protected int locDefaultPriceLevel = -1;
  protected String locName = "";
  protected IEventJournal locLog = null;
  protected ILoyaltyCustomerSession locAddCustSessionForPoints = null;
  protected boolean locEnableClearDiscount = true;
  /**
   * Keys are item indexes written as decimal strings, so item 3 is stored under "3".
   */
  protected HashMap<String, ILoyaltyDiscountSetter.IDiscountWithFrom> locManualItemDiscount = new HashMap<String, ILoyaltyDiscountSetter.IDiscountWithFrom>();
  /**
   * Both discounts start as NONE with zero value, so isManualDiscountSet is false and
   * getDefaultDiscountRate returns zero until a subclass or setter changes them.
   */
  protected ILoyaltyDiscountSetter.IDiscountWithFrom locManualDiscount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.NONE, TNumbersFactory.ZERO, ILoyaltyDiscountSetter.DefaultDiscountFrom.NOT_DEFINED );
  protected ILoyaltyDiscountSetter.IDiscountWithFrom locDiscount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.NONE, TNumbersFactory.ZERO, ILoyaltyDiscountSetter.DefaultDiscountFrom.NOT_DEFINED );
  protected IDateTime locValidUntil = null;
  protected boolean locAccepted = false;
  /**
   * Source of getRejectionReason; null means no reason.
   */
  protected Exception locE = null;
  protected boolean isCardDiscountDisabled = false;
  protected boolean isPCLRuleDisabled = false;
  protected boolean isManyCustomerService = false;
  protected IDefaultLoyaltyServiceDataProvider locDataProv;
  /**
   * Must not be null when notifyPaymentFormUsed runs, because its length is read there.
   */
  protected IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction[] locForbiddenPaymentTypes;
  /**
   * Gates getCustomerDefaultPriceLevel.
   */
  protected boolean locCzyObslugaPoziomuCen;
  /**
   * Gates isAdditionalDiscountAllowed, which returns false whenever this is false.
   */
  protected boolean locIsManualDiscountOverride;
  
  
  public ALoyaltyCustomerSession(ILoyaltyUserInterface aLui, IEventJournal aLog, 
          IDefaultLoyaltyServiceDataProvider aDataProv, ICouponsPmtPrinter aCouponPrinter, 
          IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction[] aForbiddenPaymentTypes, boolean aCzyObslugaPoziomuCen, boolean aIsManualDiscountOverride, Exception aE)
  {
    this.locLoyaltyUserInterface = aLui;
    this.locLog = aLog;
    this.locDataProv = aDataProv;
    this.locCouponPrinter = aCouponPrinter;
    this.locForbiddenPaymentTypes = aForbiddenPaymentTypes;
    this.locCzyObslugaPoziomuCen = aCzyObslugaPoziomuCen;
    this.locIsManualDiscountOverride = aIsManualDiscountOverride;
    this.locE = aE;
  }

  @Override
  public boolean isDiscountRulesDisabled() 
  {
    return this.isPCLRuleDisabled;
  }

  @Override
  public void setDiscountRulesDisabled(boolean flag) 
  {
    this.isPCLRuleDisabled = flag;
  }

  @Override
  public void setIsCardDiscountDisabled( boolean flag )
  {
    this.isCardDiscountDisabled = flag;
  }

  @Override
  public INumber getDefaultDiscountRate()
  		throws ELoyaltyException
  {
    // A manual discount wins only if it is a nonzero RATE. For example, a manual VALUE of 10 falls
    // through, and the card discount's value is returned whatever its type.
    if (locManualDiscount.getType() == IDiscount.DiscountType.RATE && !locManualDiscount.getValue().isZero())
      return locManualDiscount.getValue();
    return locDiscount.getValue();
  }

  @Override
  public int getCustomerDefaultPriceLevel()
  {
    if (this.locCzyObslugaPoziomuCen)
      return locDefaultPriceLevel;
    else
      return -1;
  }

  @Override
  public boolean isCustomerInfo()
  {
    return this.locCard != null;
  }

  @Override
  public String getCustomerName()
  		throws ELoyaltyException
  {
    return locName;
  }

  @Override
  public boolean isAccepted()
  		throws ELoyaltyException
  {
    return locAccepted;
  }

  @Override
  public boolean isAdditionalDiscountAllowed(IDiscount.DiscountType aDiscountType, INumber aValue)
  {
    // Besides the override flag, one of three must hold: no per-item manual discounts, no manual
    // receipt discount, or the same type. With override on, item discounts stored, manual RATE and
    // a VALUE request, the result is false.
    return locIsManualDiscountOverride &&
        (locManualItemDiscount.isEmpty() || locManualDiscount.getType() == IDiscount.DiscountType.NONE || locManualDiscount.getType() == aDiscountType);
  }

  @Override
  public ICustomerCardInfo getCardInfo()
  {
    // With no card the codes are empty and the validity is a newly created date-time, not
    // locValidUntil.
    if (locCard == null)
      return TCustomersFactory.createCustomerCardInfo("","",TDateTimeFactory.createDateTime());
    else
      return TCustomersFactory.createCustomerCardInfo(locCard.getCardCode(), locCard.getCustomerCode(), locValidUntil);
  }

  @Override
  public void setManualItemDiscount( int aIndex, IDiscount aDiscount, ILoyaltyDiscountSetter.IDiscountFrom aDiscountFrom )
  		throws ELoyaltyException
  {
    // A later call for the same index replaces the earlier entry; entries stay until
    // setManualDiscount clears them.
    locManualItemDiscount.put(Integer.toString(aIndex), TDiscountFactory.createDiscountAdapter(aDiscount,aDiscountFrom));
  }

  @Override
  public void setManualDiscount(IDiscount aDiscount)
  		throws ELoyaltyException
  {
    // A NONE type or zero value wipes every per-item manual discount before the new receipt
    // discount is stored.
    if (aDiscount.getType() == IDiscount.DiscountType.NONE || aDiscount.getValue().isZero() )
      locManualItemDiscount.clear();
    ILoyaltyDiscountSetter.DefaultDiscountFrom df = ILoyaltyDiscountSetter.DefaultDiscountFrom.NOT_DEFINED;
    // The origin is set only for a positive VALUE or RATE. For example, RATE 5 gets the percentage
    // origin, while MARKUP_RATE 5 or RATE -5 stays NOT_DEFINED.
    if (aDiscount.getValue().isPositive())
    {
      if (aDiscount.getType() == IDiscount.DiscountType.VALUE)
        df = ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KWOTOWY_NA_CALY_PARAGON;
      else if (aDiscount.getType() == IDiscount.DiscountType.RATE)
        df = ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_PROCENTOWY_NA_CALY_PARAGON;
    }
    locManualDiscount = TDiscountFactory.createDiscountAdapter(aDiscount,df);
  }

  @Override
  public IDiscount getManualDiscount()
  {
    return locManualDiscount;
  }

  @Override
  public boolean isManualDiscountOverride()
  {
    return locIsManualDiscountOverride;
  }

  @Override
  public boolean isManualDiscountSet()
  {
    // Only the value is checked, so a RATE of 0 counts as not set whatever its type.
    return !locManualDiscount.getValue().isZero();
  }

  @Override
  public String getRejectionReason()
  {
    String rr = "";
    if (locE != null)
    {
      // Joins the message of the exception and of each cause with newlines; "A" caused by "B"
      // gives "A\nB".
      rr = locE.getMessage();
      Throwable subRej = locE.getCause();
      while (subRej != null)
      {
        rr = rr + "\n" + subRej.getMessage();
        subRej = subRej.getCause();
      }
    }
    return rr;
  }

  @Override
  public void clearRateDiscounts(ILoyaltyDiscountSetter aSv)
  		throws ELoyaltyException
  {
    // Storno items are skipped and every other item has its discount reset.
    for (int i = 0; i < aSv.getItemsCount(); i++)
      if (!aSv.isItemStorno(i))
      {
        aSv.resetDiscount(i);
      }
    locEnableClearDiscount = false;
	}

  @Override
  public void notifyPaymentFormUsed(IPaymentForm.PaymentType aPaymentType, String aPaymentDescription, ILoyaltyDiscountSetter aSv)
  {
    boolean wyczysc = false;
    // Only the first restriction matching both the type and a forbidden rate decides; later
    // entries are ignored even if they match.
    for (int i=0;i<locForbiddenPaymentTypes.length;i++)
    {
      IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction ptdr = locForbiddenPaymentTypes[i];
      if (aPaymentType == ptdr.getType() && ptdr.isDiscountRateForbidden())
      {
        // decyduje pierwsze pasujace ograniczenie
        if (!isPfException(aPaymentDescription,ptdr.getExceptionsFromForbidden()))
          wyczysc=true;
        break;
      } 
    }
    if (wyczysc)
    {
      try
      {
        // Failures are logged at SEVERE and not rethrown, so the payment notification itself never
        // fails on a recalculation error.
        calculateDiscount(aSv);
      }
      catch (ELoyaltyException e)
      {
        locLog.logEvent(Level.SEVERE, e.getMessage(), e);
      }
    }
  }

  protected boolean isPfException(String aPaymentDescription, String[] aExceptionsFromForbidden)
  {
    // Case-sensitive substring match against each exception text; an empty array gives false.
    for (int i=0;i<aExceptionsFromForbidden.length;i++)
    {
      if (aPaymentDescription.contains(aExceptionsFromForbidden[i]))
        return true;   
    }
    return false;
  }

  @Override
  public void receiptCompleted(boolean aChanged, ISaleTransactionInfo aPayments)
  {
    //Do nothing
  }

  @Override
  public void clearUsedPaymentFormInfo(ILoyaltyDiscountSetter aSv)
  {
    //Do nothing
  }

  @Override
  public void setRabatProcKDR( INumber nRate )
  throws ELoyaltyException
  {
    // Do nothing
  }

  public void setManyCustomerService(boolean aIsManyCustomerService)
  {
    this.isManyCustomerService = aIsManyCustomerService;
  }
  
  /**
   * Rules are skipped when disabled, and in many-customer service they run only at the end, when
   * aIsEndOfManyCust is true.
   */
  protected boolean isCalculateRule(boolean aIsEndOfManyCust)
  {
    if (isPCLRuleDisabled)
      return false;
    else
      if (isManyCustomerService && !aIsEndOfManyCust)
        return false;
      else
        return true;
  }

  protected ArrayList<IPCLRuleUsed> createNewRulesFromTransaction(ILoyaltyDiscountSetter aSv)
  {
    ArrayList<IPCLRuleUsed> giftCardRules = new ArrayList<IPCLRuleUsed>();
    // Keeps, in their original order, the used rules whose type is in the set from
    // AWebLoyaltyDiscountRule; the result is a new list and the transaction's list is not changed.
    HashSet<IWebLoyaltyDiscountRule.WebLoyaltyRuleType> ruleTypes = AWebLoyaltyDiscountRule.getMPlatformRuleTypeSet();
    for ( IPCLRuleUsed rr : aSv.getUsedRules() )
      if (ruleTypes.contains(rr.getRuleType() ))
        giftCardRules.add(rr);
    return giftCardRules;
  }
  
}
