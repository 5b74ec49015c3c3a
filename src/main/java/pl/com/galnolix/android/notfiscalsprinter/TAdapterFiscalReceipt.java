/*
 * Collects the lines, packages, payments and extra info of one receipt and serves them, by section
 * and field name, to a document template through IDocumentPrintData. During a sale the
 * package-private printRecItem, stornoRecItem, printRecPackage and stornoRecPackage add and remove
 * rows in the recItems and package lists. endFiscalReceipt then stores the total, builds the
 * per-rate VAT table and records payment forms, foreign-currency rows and extra lines. After that,
 * getSectionRepetitionY gives how many rows each ds_ section has, getFieldRepeatable fills the uf_
 * fields of row aIndex, and getField fills single-valued fields. Line values are recomputed on
 * each request through calculateItemValue with ROUNDUP_METHOD, so line, discount, total and VAT
 * figures all use the same rounding.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.FPDiscountType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.FPRecItemRoundupMethod;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPAirlineTicketInfo;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPDiscount;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPOperator;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionExtInfo;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionExtInfo.FPTransactionExtInfoType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionId;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPVatRate;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * Holds the whole receipt state in the lists and maps below; template field names beginning with
 * ds_ select sections and uf_ select fields.
 */
public class TAdapterFiscalReceipt implements IDocumentPrintData, IFPTransactionId {

  /**
   * Keys of recPaymentForm; each constant has its own ds_Pmt section, shown once when the map
   * holds that key, and its own uf_Pmt field.
   */
  public enum EPaymentForm {
    Cash,
    Card,
    Credit,
    Check,
    Coupon,
    MoneyTransfer,
    Residual,
    Change
  }

  /**
   * Width, in characters, the shop name is wrapped to in the constructor; each wrapped piece
   * becomes one ds_ShopName row.
   */
  protected static final int PRINTER_LINE_LEN = 32;

  /**
   * Immutable discount; calculateLineValueBeforeDiscount builds one with type NONE and a zero
   * value to get a line's undiscounted value from the same calculateItemValue code.
   */
  protected class TAfrDiscount implements IFPDiscount {

    private final INumber value;
    private final FPDiscountType type;
    private final String name;

    private TAfrDiscount(INumber aValue, FPDiscountType aType, String aName) {
      value = aValue;
      type = aType;
      name = aName;
    }

    @Override
    public INumber getValue() {
      return value;
    }

    @Override
    public FPDiscountType getType() {
      return type;
    }

    @Override
    public String getName() {
      return name;
    }
  }

  /**
   * One row of the VAT summary: the gross, net and tax amounts for one rate. All tax-free rates
   * share a single row whatever their value, because calculateVatTable matches them on the
   * tax-free flag alone.
   */
  protected class TAfrRecVat implements Comparable<TAfrRecVat> {

    /**
     * Copies the rate value and tax-free flag into vr, which add uses to split gross into net. The
     * vr field initializer runs before this body, so vr already exists here.
     */
    public TAfrRecVat(IFPVatRate aVatRate, INumber aVatBrt, INumber aVatNet, INumber aVatVat) {
      vatRate = aVatRate;
      vatBrt = aVatBrt;
      vatNet = aVatNet;
      vatVat = aVatVat;
      vr.setValue(vatRate.getValue());
      vr.setTaxFree(vatRate.isTaxFree());
    }

    /**
     * Adds to the gross, then recomputes net from the whole accumulated gross, rounded to 2
     * places, and takes VAT as gross minus net. Net plus VAT therefore always equals gross, and
     * net is rounded once per rate rather than once per line.
     */
    private void add(INumber aValue) {
      vatBrt = vatBrt.add(aValue);
      vatNet = vr.computeNettoFrom(vatBrt).round(2);
      vatVat = vatBrt.subtract(vatNet);
    }

    private TVatRate vr = new TVatRate(TNumbersFactory.ZERO);

    private IFPVatRate vatRate;

    private INumber vatBrt;

    private INumber vatNet;

    private INumber vatVat;

    /**
     * Orders rows by descending rate with tax-free rows last, e.g. 23, 8, 5, zw; two tax-free rows
     * compare equal. Note the reversed operands in the final comparison, which produce the
     * descending order.
     */
    @Override
    public int compareTo(TAfrRecVat o) {
      if (vatRate.isTaxFree() && o.vatRate.isTaxFree()) {
        return 0;
      }
      if (vatRate.isTaxFree()) {
        return 1;
      }
      if (o.vatRate.isTaxFree()) {
        return -1;
      }
      return o.vatRate.getValue().compareTo(vatRate.getValue());
    }

  }

  /**
   * One foreign-currency payment row built in endFiscalReceipt: amount from getCashInCurrency,
   * name from the currency code, rate, and value from getCash; printed by the uf_Curr fields.
   */
  protected class TAfrRecCurrency {

    public TAfrRecCurrency(INumber aAmount, String aName, INumber aRate, INumber aValue) {
      amount = aAmount;
      name = aName;
      rate = aRate;
      value = aValue;
    }

    private final INumber amount;
    private final String name;
    private final INumber rate;
    private final INumber value;
  }

  /**
   * Amount for one payment form; the form itself is the key under which endFiscalReceipt stores
   * the object in recPaymentForm.
   */
  protected class TAfrRecPaymentForm {

    public TAfrRecPaymentForm(EPaymentForm aPaymentForm, INumber aValue) {
      value = aValue;
    }

    private INumber value;

    public INumber getValue() {
      return value;
    }
  }

  /**
   * One sold line, stored as passed to printRecItem; its value, discount and VAT share are
   * computed from amount, price and discount whenever they are asked for.
   */
  protected class TAfrRecItem {

    public TAfrRecItem(String aName, String aUnitName, IFPVatRate aVatRate, INumber aAmount, INumber aPrice, IFPDiscount aDiscount) {
      name = aName;
      unitName = aUnitName;
      vatRate = aVatRate;
      amount = aAmount;
      price = aPrice;
      discount = aDiscount;
    }

    private final String name;
    private final String unitName;
    private final IFPVatRate vatRate;
    private final INumber amount;
    private final INumber price;
    private final IFPDiscount discount;
  }

  /**
   * One package line; printRecPackage puts it in recPackagesSold when the amount is positive and
   * in recPackagesReturned otherwise.
   */
  protected class TAfrRecPackage {

    public TAfrRecPackage(String aName, INumber aAmount, INumber aPrice, IFPDiscount aDiscount) {
      name = aName;
      amount = aAmount;
      price = aPrice;
      discount = aDiscount;
    }

    private final String name;
    private final INumber amount;
    private final INumber price;
    private final IFPDiscount discount;
  }

  protected final IShopInfo shopInfo;
  protected final IFPOperator operator;
  protected final String ecrNumber;
  protected final String systemNo;
  /**
   * Shop name as wrapped by TTools.wrapWordsToStrings to PRINTER_LINE_LEN; uf_ShopName returns
   * piece aIndex.
   */
  protected final String stringsShopName[];
  /**
   * Footer lines; ds_Footer repeats once per element and uf_Footer returns element aIndex.
   */
  protected final String cfgAddLines[];
  /**
   * When true and some line has a discount, items print in the ds_LineWithDiscount layout and
   * ds_TotalDiscount is hidden; otherwise the plain layout is used and a nonzero total discount
   * gets its own line.
   */
  protected boolean cfgPrintLineDiscount;
  protected boolean cfgPrintVatOnReceipt;

  /**
   * Stays null until endFiscalReceipt sets it, so uf_Total can only be filled after that call.
   */
  private INumber endTotal = null;
  /**
   * Every value calculation in this class passes this method to calculateItemValue, so all figures
   * agree on how discounts are rounded.
   */
  static final FPRecItemRoundupMethod ROUNDUP_METHOD = FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;

  protected final ArrayList<TAfrRecItem> recItems = new ArrayList<TAfrRecItem>();
  protected final ArrayList<TAfrRecPackage> recPackagesSold = new ArrayList<TAfrRecPackage>();
  protected final ArrayList<TAfrRecPackage> recPackagesReturned = new ArrayList<TAfrRecPackage>();
  /**
   * Rebuilt by calculateVatTable from recItems only; empty until endFiscalReceipt runs.
   */
  protected final ArrayList<TAfrRecVat> recVatTable = new ArrayList<TAfrRecVat>();
  /**
   * Holds an entry only for forms whose amount was nonzero; a form given by several payments keeps
   * the last one's amount.
   */
  protected final HashMap<EPaymentForm, TAfrRecPaymentForm> recPaymentForm = new HashMap<EPaymentForm, TAfrRecPaymentForm>();
  protected final ArrayList<TAfrRecCurrency> recCurrency = new ArrayList<TAfrRecCurrency>();
  /**
   * Extra info text by type; only non-empty texts are stored, and the matching ds_Add section is
   * shown only when its type is present.
   */
  protected final HashMap<FPTransactionExtInfoType, String> recAddLines = new HashMap<FPTransactionExtInfoType, String>();

  /**
   * True while at least one item in recItems has a discount type other than NONE; set in
   * printRecItem and recomputed from scratch in stornoRecItem.
   */
  private boolean isAnyLineDiscount = false;

  public TAdapterFiscalReceipt(IShopInfo aShopInfo,
      IFPOperator aOperator, String aEcrNumber, String aSystemNo, boolean aSimplifiedInvoice, IFPAirlineTicketInfo aAirlineTicketInfo,
      String aCfgAddLines[],
      boolean aCfgPrintLineDiscount, boolean aCfgPrintVatOnReceipt) {
    shopInfo = aShopInfo;
    operator = aOperator;
    ecrNumber = aEcrNumber;
    systemNo = aSystemNo;
    // Wrapping happens once here, so the ds_ShopName row count is fixed for the life of this
    // object.
    stringsShopName = TTools.wrapWordsToStrings(shopInfo.getName(), PRINTER_LINE_LEN);
    cfgAddLines = aCfgAddLines;
    cfgPrintLineDiscount = aCfgPrintLineDiscount;
    cfgPrintVatOnReceipt = aCfgPrintVatOnReceipt;
  }

  /**
   * Sums, over items only, the undiscounted value minus the discounted value of each line;
   * surcharges give negative terms and reduce the sum. Package lines are not included.
   */
  private INumber calculateTotalDiscount() {
    INumber result = TNumbersFactory.ZERO;
    for (TAfrRecItem item : recItems) {
      result = result.add(calculateLineDiscountValue(item.amount, item.price, item.discount));
    }
    return result;
  }

  @Override
  public boolean isSubsectionVisible(String aSectionName) {
    return true;
  }

  @Override
  public int getSectionRepetitionX(String aSectionName) {
    return 1;
  }

  /**
   * Tells the template how many rows each section has; sections not named here get 1 row.
   */
  @Override
  public int getSectionRepetitionY(String aSectionName) {
    // stringsShopName
    if (aSectionName.equals("ds_ShopName")) {
      return stringsShopName.length;
    } else
      if (aSectionName.equals("ds_LineWithoutDiscount")) {
      // recItems not empty && !(any discount && cfgPrintLineDiscount)
      return (isAnyLineDiscount && cfgPrintLineDiscount) ? 0 : recItems.size();
    } else
        if (aSectionName.equals("ds_LineWithDiscount")) {
      // recItems not empty && any discount && cfgPrintLineDiscount
      return (isAnyLineDiscount && cfgPrintLineDiscount) ? recItems.size() : 0;
    } else
          if (aSectionName.equals("ds_VatLine")) {
      // recVatTable not empty
      return recVatTable.size();
    } else
            if (aSectionName.equals("ds_Summa")) {
      // One summary row whenever any package line exists, sold or returned.
      return ((recPackagesSold.size() + recPackagesReturned.size()) != 0) ? 1 : 0;
    } else
              if (aSectionName.equals("ds_PackageLineSold")) {
      // recPackageSold not empty
      return recPackagesSold.size();
    } else
                if (aSectionName.equals("ds_PackageLineReturned")) {
      // recPackagesReturned not empty
      return recPackagesReturned.size();
    } else
                  if (aSectionName.equals("ds_PmtCash")) {
      // Shown exactly when endFiscalReceipt stored a nonzero cash amount; the other payment
      // sections below follow the same rule for their own form.
      return recPaymentForm.get(EPaymentForm.Cash) != null ? 1 : 0;
    } else
                    if (aSectionName.equals("ds_PmtCard")) {
      return recPaymentForm.get(EPaymentForm.Card) != null ? 1 : 0;
    } else
                      if (aSectionName.equals("ds_PmtCredit")) {
      return recPaymentForm.get(EPaymentForm.Credit) != null ? 1 : 0;
    } else
                        if (aSectionName.equals("ds_PmtCheck")) {
      return recPaymentForm.get(EPaymentForm.Check) != null ? 1 : 0;
    } else
                          if (aSectionName.equals("ds_PmtMoneyTransfer")) {
      return recPaymentForm.get(EPaymentForm.MoneyTransfer) != null ? 1 : 0;
    } else
                            if (aSectionName.equals("ds_PmtResidual")) {
      return recPaymentForm.get(EPaymentForm.Residual) != null ? 1 : 0;
    } else
                              if (aSectionName.equals("ds_PmtCoupon")) {
      return recPaymentForm.get(EPaymentForm.Coupon) != null ? 1 : 0;
    } else
                                if (aSectionName.equals("ds_PmtChange")) {
      return recPaymentForm.get(EPaymentForm.Change) != null ? 1 : 0;
    } else
                                  if (aSectionName.equals("ds_Currency")) {
      return recCurrency.size();
    } else
                                    if (aSectionName.equals("ds_TotalDiscount")) {
      // Hidden when line discounts are printed per line or when discounts and surcharges sum to
      // zero, e.g. a 4.50 discount and a 4.50 surcharge.
      return cfgPrintLineDiscount || calculateTotalDiscount().isZero() ? 0 : 1;
    } else
                                      if (aSectionName.equals("ds_AddTransactionNo")) {
      return recAddLines.get(FPTransactionExtInfoType.TRANSACTION_NUMBER) != null ? 1 : 0;
    } else
                                        if (aSectionName.equals("ds_AddPoints")) {
      return recAddLines.get(FPTransactionExtInfoType.LS_POINTS) != null ? 1 : 0;
    } else
                                          if (aSectionName.equals("ds_AddPointsTotal")) {
      return recAddLines.get(FPTransactionExtInfoType.LS_POINTS_TOTAL) != null ? 1 : 0;
    } else
                                            if (aSectionName.equals("ds_AddCustomerCard")) {
      return recAddLines.get(FPTransactionExtInfoType.CUSTOMER_CARD) != null ? 1 : 0;
    } else
                                              if (aSectionName.equals("ds_AddCarLicensePlate")) {
      return recAddLines.get(FPTransactionExtInfoType.CAR_LICENSE_PLATE) != null ? 1 : 0;
    } else
                                                if (aSectionName.equals("ds_AddCarDriverName")) {
      return recAddLines.get(FPTransactionExtInfoType.CAR_DRIVER_NAME) != null ? 1 : 0;
    } else
                                                  if (aSectionName.equals("ds_AddCarMileage")) {
      return recAddLines.get(FPTransactionExtInfoType.CAR_MILEAGE) != null ? 1 : 0;
    } else
                                                    if (aSectionName.equals("ds_AddNip")) {
      return recAddLines.get(FPTransactionExtInfoType.NIP_NUMBER) != null ? 1 : 0;
    } else
                                                      if (aSectionName.equals("ds_Footer")) {
      // One row per configured footer line; an empty array hides the footer.
      return cfgAddLines.length;
    } else {
      // Unknown sections print once.
      return 1;
    }
  }

  /**
   * Returns the text of field aFieldName in row aIndex of section aSectionName; aIndex indexes the
   * list whose size getSectionRepetitionY reported for that section. Unknown fields return the
   * field name prefixed with %.
   */
  @Override
  public String getFieldRepeatable(String aSectionName, int aIndex, int aSubSectionId, String aFieldName) {
    if (aFieldName.equals("uf_ShopName")) {
      return stringsShopName[aIndex];
    } else
      if (aFieldName.equals("uf_ProdName")) {
      return recItems.get(aIndex).name;
    } else
        if (aFieldName.equals("uf_ProdQuantity")) {
      // Quantity with up to 3 decimals and trailing zeros dropped, so 2.500 prints as 2.5.
      return recItems.get(aIndex).amount.toStringFormattedNoTrailingZeros(3);
    } else
          if (aFieldName.equals("uf_ProdUnitName")) {
      return recItems.get(aIndex).unitName;
    } else
            if (aFieldName.equals("uf_ProdPrice")) {
      return recItems.get(aIndex).price.toStringFormatted("0.00");
    } else
              if (aFieldName.equals("uf_ProdValue")) {
      // Undiscounted line value, amount times price rounded to 2 places, e.g. 3 × 10.00 gives
      // 30.00.
      return calculateLineValueBeforeDiscount(recItems.get(aIndex).amount,
          recItems.get(aIndex).price).toStringFormatted("0.00");
    } else
                if (aFieldName.equals("uf_ProdVatRate")) {
      return cfgPrintVatOnReceipt ? getVatRate(recItems.get(aIndex).vatRate) : "";
    } else
                  if (aFieldName.equals("uf_ProdDiscountRate")) {
      IFPDiscount discount = recItems.get(aIndex).discount;
      // A RATE discount of 15 prints as 15.00%, a VALUE discount prints nothing here, and NONE
      // prints --.
      switch (discount.getType()) {
        case RATE:
          return discount.getValue().toStringFormatted("0.00") + "%";
        case VALUE:
          return "";
        case NONE:
          return "--";
      }
    } else
                    if (aFieldName.equals("uf_ProdDiscountValue")) {
      IFPDiscount discount = recItems.get(aIndex).discount;
      switch (discount.getType()) {
        case RATE:
          // For RATE the amount is derived from the line, e.g. 3 × 10.00 at 15% gives 30.00 −
          // 25.50 = 4.50. A positive discount prints with a leading minus through the -0.00
          // pattern, as -4.50; a negative amount (a surcharge) is negated and printed without a
          // sign.
          INumber lineDiscount = calculateLineDiscountValue(
              recItems.get(aIndex).amount, recItems.get(aIndex).price, discount);
          return lineDiscount.isPositive()
              ? lineDiscount.toStringFormatted("-0.00")
              : lineDiscount.negate().toStringFormatted("0.00");
        case VALUE:
          // For VALUE the stored amount is printed directly, with the same sign handling as the
          // RATE case.
          return discount.getValue().isPositive()
              ? discount.getValue().toStringFormatted("-0.00")
              : discount.getValue().negate().toStringFormatted("0.00");
        case NONE:
          return "";
      }
    } else
                      if (aFieldName.equals("uf_ProdDiscountDescription")) {
      IFPDiscount discount = recItems.get(aIndex).discount;
      switch (discount.getType()) {
        case RATE:
          // A positive value picks the discount text; zero or negative picks the surcharge text.
          // Both strings come from the application resources.
          return discount.getValue().signum() > 0
              ? TApp.getContext().getResources().getString(R.string.notfisalprinter_tAdapterFiscalReceipt_discount)
              : TApp.getContext().getResources().getString(R.string.notfisalprinter_tAdapterFiscalReceipt_surcharge);
        case VALUE:
          return discount.getValue().signum() > 0
              ? TApp.getContext().getResources().getString(R.string.notfisalprinter_tAdapterFiscalReceipt_discount)
              : TApp.getContext().getResources().getString(R.string.notfisalprinter_tAdapterFiscalReceipt_surcharge);
        case NONE:
          return "---";
        default:
          return "---";
      }
    } else
                        if (aFieldName.equals("uf_PackQuantity")) {
      // selectPackRec picks the sold or returned list from the section name, so the same uf_Pack
      // fields serve both package sections.
      ArrayList<TAfrRecPackage> recPackages = selectPackRec(aSectionName);
      return recPackages.get(aIndex).amount.toStringFormattedNoTrailingZeros(3);
    } else
                          if (aFieldName.equals("uf_PackPrice")) {
      ArrayList<TAfrRecPackage> recPackages = selectPackRec(aSectionName);
      return recPackages.get(aIndex).price.toStringFormatted("0.00");
    } else
                            if (aFieldName.equals("uf_PackValue")) {
      ArrayList<TAfrRecPackage> recPackages = selectPackRec(aSectionName);
      // A discounted package value is marked with a trailing !, e.g. 1.80!.
      boolean isDisc = recPackages.get(aIndex).discount.getType() != FPDiscountType.NONE;
      INumber value = calculateLineValueAfterDiscount(recPackages.get(aIndex).amount,
          recPackages.get(aIndex).price, recPackages.get(aIndex).discount);
      return value.toStringFormatted("0.00") + (isDisc ? "!" : "");
    } else
                              if (aFieldName.equals("uf_VatRate")) {
      return getVatRate(recVatTable.get(aIndex).vatRate);
    } else
                                if (aFieldName.equals("uf_VatBrt")) {
      return recVatTable.get(aIndex).vatBrt.toStringFormatted("0.00");
    } else
                                  if (aFieldName.equals("uf_VatNet")) {
      return recVatTable.get(aIndex).vatNet.toStringFormatted("0.00");
    } else
                                    if (aFieldName.equals("uf_VatVat")) {
      return recVatTable.get(aIndex).vatVat.toStringFormatted("0.00");
    } else
                                      if (aFieldName.equals("uf_CurrAmount")) {
      return recCurrency.get(aIndex).amount.toStringFormatted("0.00");
    } else
                                        if (aFieldName.equals("uf_CurrRate")) {
      return recCurrency.get(aIndex).rate.toStringFormatted("0.0000");
    } else
                                          if (aFieldName.equals("uf_CurrValue")) {
      return recCurrency.get(aIndex).value.toStringFormatted("0.00");
    } else
                                            if (aFieldName.equals("uf_CurrName")) {
      return recCurrency.get(aIndex).name;
    } else
                                              if (aFieldName.equals("uf_Footer")) {
      return cfgAddLines[aIndex];
    } else {
      // A field not named here falls back to its name prefixed with %.
      return "%" + aFieldName;
    }
    // Reached when a discount switch above matches none of its listed types and so returns no
    // value.
    return "%" + aFieldName;
  }

  @Override
  public String getField(String aSectionName, String aFieldName) {
    // A new IDateTime is created on every call, so uf_DocDate and uf_DocTime are not stored with
    // the receipt but taken each time a field is asked for.
    IDateTime dt = TDateTimeFactory.createDateTime();
    if (aFieldName.equals("uf_ShopAddress")) {
      return shopInfo.getUlicaDomLokal();
    } else
      if (aFieldName.equals("uf_ShopPostalCode")) {
      return shopInfo.getZIPCode();
    } else
        if (aFieldName.equals("uf_ShopCity")) {
      return shopInfo.getCity();
    } else
          if (aFieldName.equals("uf_ShopNip")) {
      return shopInfo.getNip();
    } else
            if (aFieldName.equals("uf_DocDate")) {
      return dt.toStringFormatted("yyyy-MM-dd");
    } else
              if (aFieldName.equals("uf_DocTime")) {
      return dt.toStringFormatted("HH:mm:ss");
    } else
                if (aFieldName.equals("uf_DocNumber")) {
      return systemNo;
    } else
                  if (aFieldName.equals("uf_DocPosName")) {
      return ecrNumber;
    } else
                    if (aFieldName.equals("uf_DocCashierName")) {
      // First and family name joined by one space.
      return operator.getFirstName() + " " + operator.getFamilyName();
    } else
                      if (aFieldName.equals("uf_Barcode")) {
      // Fixed-width digits: the first and third parts are the literal 1, with ecrNumber and
      // systemNo parsed through TTools.parseInt with 0 as the second argument. For ecrNumber 3 and
      // systemNo 125 the result is 0001 03 01 0000125, written without spaces as 000103010000125.
      return String.format("%04d%02d%02d%07d", 1, TTools.parseInt(ecrNumber, 0), 1, TTools.parseInt(systemNo, 0));
    } else
                        if (aFieldName.equals("uf_VatTotal")) {
      return calculateVatTotal().toStringFormatted("0.00");
    } else
                          if (aFieldName.equals("uf_Total")) {
      // endTotal is null before endFiscalReceipt, so this field must only be asked for after it.
      return endTotal.toStringFormatted("0.00");
    } else
                            if (aFieldName.equals("uf_TotalWithPackages")) {
      // Unlike uf_Total, which is the total passed to endFiscalReceipt, this value is recomputed
      // from items and all package lines.
      return calculateTotalWithPackage().toStringFormatted("0.00");
    } else
                              if (aFieldName.equals("uf_PmtCash")) {
      // The map holds a form only when its amount was nonzero, and the matching ds_Pmt section
      // gets zero rows when it is absent; the payment fields below all rely on this.
      return recPaymentForm.get(EPaymentForm.Cash).value.toStringFormatted("0.00");
    } else
                                if (aFieldName.equals("uf_PmtCard")) {
      return recPaymentForm.get(EPaymentForm.Card).value.toStringFormatted("0.00");
    } else
                                  if (aFieldName.equals("uf_PmtCredit")) {
      return recPaymentForm.get(EPaymentForm.Credit).value.toStringFormatted("0.00");
    } else
                                    if (aFieldName.equals("uf_PmtCheck")) {
      return recPaymentForm.get(EPaymentForm.Check).value.toStringFormatted("0.00");
    } else
                                      if (aFieldName.equals("uf_PmtCoupon")) {
      return recPaymentForm.get(EPaymentForm.Coupon).value.toStringFormatted("0.00");
    } else
                                        if (aFieldName.equals("uf_PmtMoneyTransfer")) {
      return recPaymentForm.get(EPaymentForm.MoneyTransfer).value.toStringFormatted("0.00");
    } else
                                          if (aFieldName.equals("uf_PmtResidual")) {
      return recPaymentForm.get(EPaymentForm.Residual).value.toStringFormatted("0.00");
    } else
                                            if (aFieldName.equals("uf_PmtChange")) {
      return recPaymentForm.get(EPaymentForm.Change).value.toStringFormatted("0.00");
    } else
                                              if (aFieldName.equals("uf_TotalDiscount")) {
      return calculateTotalDiscount().toStringFormatted("0.00");
    } else
                                                if (aFieldName.equals("uf_AddTransactionNo")) {
      // Returns null when that info type was not given; the matching ds_Add section then has zero
      // rows.
      return recAddLines.get(FPTransactionExtInfoType.TRANSACTION_NUMBER);
    } else
                                                  if (aFieldName.equals("uf_AddPoints")) {
      return recAddLines.get(FPTransactionExtInfoType.LS_POINTS);
    } else
                                                    if (aFieldName.equals("uf_AddPointsTotal")) {
      return recAddLines.get(FPTransactionExtInfoType.LS_POINTS_TOTAL);
    } else
                                                      if (aFieldName.equals("uf_AddCustomerCard")) {
      return recAddLines.get(FPTransactionExtInfoType.CUSTOMER_CARD);
    } else
                                                        if (aFieldName.equals("uf_AddCarLicensePlate")) {
      return recAddLines.get(FPTransactionExtInfoType.CAR_LICENSE_PLATE);
    } else
                                                          if (aFieldName.equals("uf_AddCarDriverName")) {
      return recAddLines.get(FPTransactionExtInfoType.CAR_DRIVER_NAME);
    } else
                                                            if (aFieldName.equals("uf_AddCarMileage")) {
      return recAddLines.get(FPTransactionExtInfoType.CAR_MILEAGE);
    } else
                                                              if (aFieldName.equals("uf_AddNip")) {
      return recAddLines.get(FPTransactionExtInfoType.NIP_NUMBER);
    } else {
      return "@" + aFieldName + "?";
    }

  }

  @Override
  public Object getImage(String aSectionName, String aFieldName) {
    return null;
  }

  /**
   * Any section other than ds_PackageLineSold, including ds_PackageLineReturned, reads the
   * returned list.
   */
  private ArrayList<TAfrRecPackage> selectPackRec(String aSectionName) {
    if (aSectionName.equals("ds_PackageLineSold")) {
      return recPackagesSold;
    } else {
      return recPackagesReturned;
    }
  }

  /**
   * Tax-free rates print as zw; others print the value with up to 2 decimals and trailing zeros
   * dropped, e.g. 23.00 as 23% and 5.50 as 5.5%.
   */
  private String getVatRate(IFPVatRate aVatRate) {
    return aVatRate.isTaxFree() ? "zw" : aVatRate.getValue().toStringFormattedNoTrailingZeros(2) + "%";
  }

  /**
   * Undiscounted minus discounted value, rounded to 2 places; e.g. amount 3, price 10.00, rate 15
   * gives 30.00 − 25.50 = 4.50. A negative rate or value gives a negative result, a surcharge.
   */
  private INumber calculateLineDiscountValue(INumber aAmount, INumber aPrice, IFPDiscount aDiscount) {
    return calculateLineValueBeforeDiscount(aAmount, aPrice)
        .subtract(calculateLineValueAfterDiscount(aAmount, aPrice, aDiscount)).round(2);
  }

  /**
   * Passes a NONE discount so the undiscounted value goes through the same rounding as the
   * discounted one.
   */
  private INumber calculateLineValueBeforeDiscount(INumber aAmount, INumber aPrice) {
    return calculateItemValue(aAmount, aPrice,
        new TAfrDiscount(TNumbersFactory.ZERO, FPDiscountType.NONE, ""),
        ROUNDUP_METHOD);
  }

  private INumber calculateLineValueAfterDiscount(INumber aAmount, INumber aPrice, IFPDiscount aDiscount) {
    return calculateItemValue(aAmount, aPrice, aDiscount, ROUNDUP_METHOD);
  }

  /**
   * Computes a line value after discount with the rounding given by aRoundupMethod; all results
   * use 2-place rounding, so printed values and sums agree.
   */
  private INumber calculateItemValue(INumber aAmount, INumber aPrice, IFPDiscount aDiscount, FPRecItemRoundupMethod aRoundupMethod) {
    INumber valueBeforeDiscount = TNumbersFactory.createNumber(0);
    INumber valueDiscount = TNumbersFactory.createNumber(0);
    INumber valueAfterDiscount = TNumbersFactory.createNumber(0);

    switch (aRoundupMethod) {
      // The discount is applied to the unit price, which is rounded before it is multiplied by the
      // amount.
      case DISCOUNT_IN_PRICE:
        switch (aDiscount.getType()) {
          case RATE:
            // Rate 15 becomes fraction 0.15; price 10.00 × 0.85 = 8.50, then 3 × 8.50 = 25.50.
            INumber fraction = aDiscount.getValue().divideStd(TNumbersFactory.createNumber(100), 4);
            return aAmount.multiply(aPrice
                .multiply(TNumbersFactory.createNumber(1).subtract(fraction)).round(2)).round(2);
          case VALUE:
            // A VALUE discount is subtracted from the rounded line value, e.g. 3 × 10.00 − 4.00 =
            // 26.00; a negative value adds a surcharge.
            return aAmount.multiply(aPrice).round(2).subtract(aDiscount.getValue());
          case NONE:
            return aAmount.multiply(aPrice).round(2);
        }
        break;
      // The rate is applied to the rounded line value instead of the unit price, e.g. 30.00 × 0.85
      // = 25.50.
      case DISCOUNT_IN_VALUE_1:
        valueBeforeDiscount = aAmount.multiply(aPrice).round(2);
        switch (aDiscount.getType()) {
          case RATE:
            INumber fraction = aDiscount.getValue().divideStd(TNumbersFactory.createNumber(100), 4);
            valueAfterDiscount = valueBeforeDiscount
                .multiply(TNumbersFactory.createNumber(1).subtract(fraction)).round(2);
            break;
          case VALUE:
            valueAfterDiscount = valueBeforeDiscount.subtract(aDiscount.getValue());
            break;
          case NONE:
            valueAfterDiscount = valueBeforeDiscount;
            break;
        }
        return valueAfterDiscount;
      // The discount amount is computed first, as line value × rate / 100 at 2 places, then
      // subtracted; e.g. 20.00 at 10 gives 2.00 and 18.00.
      case DISCOUNT_IN_VALUE_2:
        valueBeforeDiscount = aAmount.multiply(aPrice).round(2);
        switch (aDiscount.getType()) {
          case RATE:
            INumber fraction = aDiscount.getValue();
            valueDiscount = valueBeforeDiscount.multiply(fraction)
                .divideStd(TNumbersFactory.createNumber(100), 2);
            valueAfterDiscount = valueBeforeDiscount.subtract(valueDiscount);
            break;
          case VALUE:
            valueAfterDiscount = valueBeforeDiscount.subtract(aDiscount.getValue());
            break;
          case NONE:
            valueAfterDiscount = valueBeforeDiscount;
        }
        return valueAfterDiscount;
    }
    // Returned when a method and type pair matches no case above.
    return TNumbersFactory.createNumber(0);
  }

  /**
   * Sums discounted values of items, sold packages and returned packages. Returned packages hold
   * non-positive amounts, so they lower the sum, e.g. 25.50 + 2 × 0.50 + (−1 × 0.50) = 26.00.
   */
  private INumber calculateTotalWithPackage() {
    INumber result = TNumbersFactory.ZERO;
    for (TAfrRecItem item : recItems) {
      result = result.add(calculateItemValue(item.amount, item.price, item.discount, ROUNDUP_METHOD));
    }
    for (TAfrRecPackage item : recPackagesSold) {
      result = result.add(calculateItemValue(item.amount, item.price, item.discount, ROUNDUP_METHOD));
    }
    for (TAfrRecPackage item : recPackagesReturned) {
      result = result.add(calculateItemValue(item.amount, item.price, item.discount, ROUNDUP_METHOD));
    }
    return result;
  }

  /**
   * Sum of the per-rate VAT amounts; zero until calculateVatTable has filled the table.
   */
  private INumber calculateVatTotal() {
    INumber result = TNumbersFactory.ZERO;
    for (TAfrRecVat item : recVatTable) {
      result = result.add(item.vatVat);
    }
    return result;
  }

  /**
   * Groups items by VAT rate and fills recVatTable with one accumulated row per rate, sorted for
   * printing. Packages are not part of the table.
   */
  private void calculateVatTable() {

    // Clearing first means that calling this method again rebuilds the table instead of adding to
    // old rows.
    recVatTable.clear();

    for (TAfrRecItem item : recItems) {
      TAfrRecVat vat = null;
      for (TAfrRecVat vatSrc : recVatTable) {
        // Tax-free rates match each other regardless of value; taxed rates match only on an equal
        // rate value, compared with compareTo so that 23 and 23.00 still match.
        if ((item.vatRate.isTaxFree() && vatSrc.vatRate.isTaxFree()) || (!item.vatRate.isTaxFree() && !vatSrc.vatRate.isTaxFree()
            && (item.vatRate.getValue().compareTo(vatSrc.vatRate.getValue()) == 0))) {
          vat = vatSrc;
          break;
        }
      }
      // The first item with a new rate opens a row with zero amounts, so add starts from zero.
      if (vat == null) {
        vat = new TAfrRecVat(item.vatRate, TNumbersFactory.ZERO, TNumbersFactory.ZERO, TNumbersFactory.ZERO);
        recVatTable.add(vat);
      }

      // Each row receives the discounted line value, so VAT is computed on what the customer pays.
      vat.add(calculateItemValue(item.amount, item.price, item.discount, ROUNDUP_METHOD));
    }

    // Sorting goes through an array and the list is refilled, leaving taxed rates in descending
    // order followed by the tax-free row.
    TAfrRecVat[] sortarray = recVatTable.toArray(new TAfrRecVat[recVatTable.size()]);
    Arrays.sort(sortarray);
    recVatTable.clear();
    for (TAfrRecVat item : sortarray) {
      recVatTable.add(item);
    }
  }

  /**
   * Records a sold line; called during the sale, before endFiscalReceipt.
   */
  void printRecItem(
      String aName,
      String aUnitName,
      IFPVatRate aVatRate,
      INumber aAmount,
      INumber aPrice,
      IFPDiscount aDiscount) {

    recItems.add(new TAfrRecItem(aName, aUnitName, aVatRate, aAmount, aPrice, aDiscount));

    // One discounted line is enough to switch every item to the ds_LineWithDiscount layout when
    // cfgPrintLineDiscount is set.
    if (aDiscount.getType() != FPDiscountType.NONE) {
      isAnyLineDiscount = true;
    }
  }

  /**
   * Cancels a line previously recorded by printRecItem, found by name, amount, price, VAT rate and
   * discount type and value. When nothing matches, the list is left as it was.
   */
  void stornoRecItem(
      String aName,
      String aUnitName,
      IFPVatRate aVatRate,
      INumber aAmount,
      INumber aPrice,
      IFPDiscount aDiscount) {

    for (TAfrRecItem item : recItems) {
      if (item.amount.compareTo(aAmount) == 0
          && item.price.compareTo(aPrice) == 0
          && item.name.equals(aName)
          && (item.vatRate.isTaxFree() == aVatRate.isTaxFree())
          && (item.vatRate.getValue().compareTo(aVatRate.getValue()) == 0)
          && (item.discount.getType() == aDiscount.getType())
          && (item.discount.getValue().compareTo(aDiscount.getValue()) == 0)) {
        // Only the first match is removed, so of two identical lines one stays; leaving the loop
        // right after remove keeps the iterator from running over the changed list.
        recItems.remove(item);
        break;
      }
    }

    // Recomputed over the remaining items, since the removed line may have been the only
    // discounted one.
    isAnyLineDiscount = false;
    for (TAfrRecItem item : recItems) {
      if (item.discount.getType() != FPDiscountType.NONE) {
        isAnyLineDiscount = true;
        break;
      }
    }
  }

  /**
   * Records a package line; the sign of aAmount decides the list, and a zero amount goes to the
   * returned list.
   */
  void printRecPackage(
      String aName,
      INumber aAmount,
      INumber aPrice,
      IFPDiscount aDiscount) {

    if (aAmount.isPositive()) {
      recPackagesSold.add(new TAfrRecPackage(aName, aAmount, aPrice, aDiscount));
    } else {
      recPackagesReturned.add(new TAfrRecPackage(aName, aAmount, aPrice, aDiscount));
    }
  }

  /**
   * Removes the first package line with the same name, amount and price from the list chosen by
   * the sign of aAmount, the same way printRecPackage chose it; the discount is not compared.
   */
  void stornoRecPackage(
      String aName,
      INumber aAmount,
      INumber aPrice) {

    ArrayList<TAfrRecPackage> pacList;
    if (aAmount.isPositive()) {
      pacList = recPackagesSold;
    } else {
      pacList = recPackagesReturned;
    }

    for (TAfrRecPackage item : pacList) {
      if (item.amount.compareTo(aAmount) == 0
          && item.price.compareTo(aPrice) == 0
          && item.name.equals(aName)) {
        pacList.remove(item);
        break;
      }
    }
  }

  /**
   * Ends the sale: stores the total, builds the VAT table from the recorded items, and records
   * payments and extra info for the sections that depend on them. Must run after all item and
   * package calls and before the receipt fields are read.
   */
  void endFiscalReceipt(
      INumber aTotal,
      IFPDiscount aDiscount,
      IFPPayment[] aPayments,
      IFPTransactionExtInfo[] aExtInfos) {

    endTotal = aTotal;
    // Must run after every item call, because it reads recItems only once, at this point.
    calculateVatTable();

    // Only default-currency payments fill the payment forms; each nonzero amount replaces any
    // earlier entry of the same form.
    for (IFPPayment aPayment : aPayments) {
      if (aPayment.isDefaultCurrency()) {
        if (!aPayment.getCashInCurrency().isZero()) {
          recPaymentForm.put(EPaymentForm.Cash,
              new TAfrRecPaymentForm(EPaymentForm.Cash, aPayment.getCashInCurrency()));
        }
        if (!aPayment.getCardInCurrency().isZero()) {
          recPaymentForm.put(EPaymentForm.Card,
              new TAfrRecPaymentForm(EPaymentForm.Card, aPayment.getCardInCurrency()));
        }
        if (!aPayment.getCreditInCurrency().isZero()) {
          recPaymentForm.put(EPaymentForm.Credit,
              new TAfrRecPaymentForm(EPaymentForm.Credit, aPayment.getCreditInCurrency()));
        }
        if (!aPayment.getChangeInCurrency().isZero()) {
          recPaymentForm.put(EPaymentForm.Change,
              new TAfrRecPaymentForm(EPaymentForm.Change, aPayment.getChangeInCurrency()));
        }
        if (!aPayment.getCheckInCurrency().isZero()) {
          recPaymentForm.put(EPaymentForm.Check,
              new TAfrRecPaymentForm(EPaymentForm.Check, aPayment.getCheckInCurrency()));
        }
        if (!aPayment.getMoneyTransferInCurrency().isZero()) {
          recPaymentForm.put(EPaymentForm.MoneyTransfer,
              new TAfrRecPaymentForm(EPaymentForm.MoneyTransfer, aPayment.getMoneyTransferInCurrency()));
        }
        if (!aPayment.getCouponInCurrency().isZero()) {
          recPaymentForm.put(EPaymentForm.Coupon,
              new TAfrRecPaymentForm(EPaymentForm.Coupon, aPayment.getCouponInCurrency()));
        }
        if (!aPayment.getResidualInCurrency().isZero()) {
          recPaymentForm.put(EPaymentForm.Residual,
              new TAfrRecPaymentForm(EPaymentForm.Residual, aPayment.getResidualInCurrency()));
        }
      }
    }

    // Each non-default-currency payment with nonzero cash becomes one currency row, added in the
    // order the payments arrive.
    for (IFPPayment aPayment : aPayments) {
      if (!aPayment.isDefaultCurrency() && !aPayment.getCash().isZero()) {
        TAfrRecCurrency currency = new TAfrRecCurrency(aPayment.getCashInCurrency(),
            aPayment.getCurrencyCode(),
            aPayment.getCurrencyRate(),
            aPayment.getCash());
        recCurrency.add(currency);
      }
    }

    // Empty texts are skipped, so their sections get zero rows; a repeated type keeps the last
    // text given.
    for (IFPTransactionExtInfo info : aExtInfos) {
      if (info.getInfo().length() != 0) {
        recAddLines.put(info.getType(), info.getInfo());
      }
    }

  }

}
