/*
 * Gives loyalty processing access to a sale transaction. It exposes header data such as cashier,
 * ECR and system numbers, customer, cards, car details and totals, plus per-item data selected by
 * an index that pairs with getItemsCount. Every per-item accessor declares ELoyaltyException,
 * while most header getters do not. Nested types describe loyalty coupons, coupon kinds and
 * subtotal state. A few methods write back: extra end text, the loyalty transaction and service
 * request ids, a recalculation flag, and a two-step item split in which the object returned by
 * przygotujRozbiciePozycji is passed to rozbijPozycje.
 */
package pl.com.galnolix.retail.document.sale.shared;

import java.util.ArrayList;
import java.util.UUID;

import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.product.IProduct;
import pl.com.galnolix.retail.product.IProductGroup;
import pl.com.galnolix.retail.unitname.IUnitName;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

public interface ISaleTransactionInfo
{
  /**
   * Groups the loyalty coupons that share one SaleCouponType.
   */
  public interface ILoyaltyCouponInfo
  {
    public SaleCouponType getCouponType();
    public ILoyaltyDiscountCoupon[] getCoupons();
  }
  /**
   * Only coupon type and priority can be changed; rule id, discount, validity window and code are
   * read-only. getRuleId returns Integer here, so it can be null, unlike the int in
   * ILoyaltyDiscountCouponUsed.
   */
  public interface ILoyaltyDiscountCoupon
  {
    public Integer getRuleId();
    public IDiscount.DiscountType getCouponType();
    public void setCouponType(IDiscount.DiscountType couponType);
    public IDiscount getDiscount();
    public IDateTime getValidFrom();
    public IDateTime getValidTo();
    public int getCouponPriority();
    public void setCouponPriority(int priority);
    public String getCouponCode();
  }  

  public enum SaleCouponType
  {
    None,
    StandardCoupon,
    DiscountCoupon,
    PcloyaltyCoupon,
    ShellCoupon
  }

  /**
   * Pairs a coupon with the int rule id it is recorded against.
   */
  public interface ILoyaltyDiscountCouponUsed
  {
    public int getRuleId();
    public ILoyaltyDiscountCoupon getCoupon();
  }

  /**
   * Three read-only facts about a subtotal: its comment and whether calculations are done or it
   * was cancelled.
   */
  public interface ISaleSubtotalInfo
  {
    public String getComment();
    public boolean isCalculationsDone();
    public boolean isCancelled();
  }

  public void addAdditionalTextEnd(String text);

  public void clearAdditionalTextEnd();
  
  public UdrIdentifier getAccountId();

  public UdrIdentifier getAccountMotherId();

  public String getCarDriverName();

  public String getCarLicensePlate();

  public String getCarMileageValue();

  public UdrIdentifier getCashierId();

  /**
   * Cashier name and number can fail with ELoyaltyException, while getCashierId cannot.
   */
  public String getCashierName()
  throws ELoyaltyException;

  public String getCashierNumber()
  throws ELoyaltyException;

  public ICustomer getCustomer();

  public String getCustomerCard();

  public String getEcrNumber();

  /**
   * First of the per-item accessors; each takes the same item index and may throw
   * ELoyaltyException.
   */
  public String getItemBarcode( int nIndex )
  throws ELoyaltyException;
  
  public INumber getItemBasePrice( int nIndex )
  throws ELoyaltyException;
  
  public INumber getItemBaseValue( int nIndex )
  throws ELoyaltyException;

  public IDiscount getItemDiscount( int nIndex )
  throws ELoyaltyException;

  public boolean getItemIsExcisable( int nIndex )
  throws ELoyaltyException;

  public INumber getItemProductAdditionalDiscount( int nIndex )
  throws ELoyaltyException;

  /**
   * Returns an int rather than a boolean, unlike the other item flags.
   */
  public int getItemProductAgeRestricted( int nIndex )
  throws ELoyaltyException;

  public UdrIdentifier getItemProductCode( int nIndex )
  throws ELoyaltyException;

  public String getItemProductDefaultBarcode( int nIndex )
  throws ELoyaltyException;

  public String[] getItemProductDescriptionTab( int nIndex )
  throws ELoyaltyException;

  public String getItemProductExternalId( int nIndex )
  throws ELoyaltyException;

  public IProductGroup getItemProductGroup( int nIndex )
  throws ELoyaltyException;

  public String getItemProductName( int nIndex )
  throws ELoyaltyException;

  public IProduct.ProductType getItemProductType( int nIndex )
  throws ELoyaltyException;

  public IUnitName getItemProductUnitName( int nIndex )
  throws ELoyaltyException;

  public IVatRate getItemProductVatRate( int nIndex )
  throws ELoyaltyException;

  public INumber getItemPurchasePrice( int nIndex )
  throws ELoyaltyException;

  public INumber getItemQuantity( int nIndex )
  throws ELoyaltyException;

  public UUID getItemUUID( int nIndex )
  throws ELoyaltyException;

  public int getItemUniqueId( int nIndex )
  throws ELoyaltyException;

  public INumber getItemValue( int nIndex )
  throws ELoyaltyException;

  public INumber getItemValueNet( int nIndex )
  throws ELoyaltyException;

  public INumber getItemValueVat( int nIndex )
  throws ELoyaltyException;

  public int getItemsCount();

  /**
   * The three last-added totals take no index and do not throw.
   */
  public INumber getLastAddedItemsTransactionValue();

  public INumber getLastAddedItemsValue();

  public INumber getLastAddedPackagesItemsValue();
  
  public String getLoyaltyCardCode()
  throws ELoyaltyException;

  public INumber getLoyaltyCardPoints()
  throws ELoyaltyException;

  public String getLoyaltyTransactionId();

  /**
   * Returns a list of discount rules for one item, while getPCLoyaltyPointPayments below is
   * transaction-wide and takes no index.
   */
  public ArrayList<ILoyaltyDiscountSetter.IDiscountItemRule> getPCLoyaltyDiscount( int nIndex )
  throws ELoyaltyException;

  public ArrayList<ILoyaltyDiscountSetter.ILoyaltyPointsPayments> getPCLoyaltyPointPayments();

  public ArrayList<ILoyaltyDiscountSetter.IVoucherItemRule> getPCLoyaltyVoucher( int nIndex )
  throws ELoyaltyException;

  public INumber getPCLoyaltyVouchersValue( int nIndex )
  throws ELoyaltyException;

  public String getPaymentCardCode();

  public String getSystemNumber();

  public INumber getTotalLoyaltyPoints();

  /**
   * Base, package and final transaction values are separate figures, mirroring the item-level base
   * value, value and package flags.
   */
  public INumber getTransactionBaseValue();

  public int getTransactionNumber();

  public INumber getTransactionPackagesValue();

  public IDateTime getTransactionTime();

  public UUID getTransactionUUID();

  public INumber getTransactionValue();

  public ArrayList<IPCLRuleUsed> getUsedRules();

  public INumber getValueDiscount();

  public boolean isEditorModeWydaniePrezentu();

  public boolean isEditorModeWydaniePrezentuFiskalnego();
  
  public boolean isItemDiscountForCardAllowed( int nIndex )
  throws ELoyaltyException;
  
  public boolean isItemGastroSet( int nIndex )
  throws ELoyaltyException;

  public boolean isItemHasPackage( int nIndex )
  throws ELoyaltyException;

  public boolean isItemPackage( int nIndex )
  throws ELoyaltyException;

  public boolean isItemPrepaid( int nIndex )
  throws ELoyaltyException;
  
  public boolean isItemPriceChangeAllowed( int nIndex )
  throws ELoyaltyException;
    
  public boolean isItemPriceOpenOrOnlyDiscountFromCard( int nIndex )
  throws ELoyaltyException;

  public boolean isItemReturn( int nIndex )
  throws ELoyaltyException;
  
  public boolean isItemStorno( int nIndex )
  throws ELoyaltyException;

  public boolean isReceiptRefund();
  
  public boolean isSaveAsReceipt();

  /**
   * First step of the split: takes the candidate items, the discount value and its limit, and
   * returns a TRozbiciePozycji that rozbijPozycje then applies.
   */
  public TRozbiciePozycji przygotujRozbiciePozycji( ArrayList<TPozycjaDoRabatuKwotowego> listaPozycji, INumber nDiscountValue, INumber nDiscountLimit )
  throws ELoyaltyException;

  public void rozbijPozycje( TRozbiciePozycji rozbiciePozycji )
  throws ELoyaltyException;

  public void setLoyaltyTransactionId( String loyaltyId );

  public void setServiceRequestId( String requestId );

  public void setTurnOffRecalculate( boolean b );
}
