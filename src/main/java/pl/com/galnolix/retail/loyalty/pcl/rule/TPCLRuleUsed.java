/*
 * Records the result of one evaluated loyalty rule. The constructor fixes the rule's identity and
 * type, the granted, expected and percent discount, the per-item breakdown and the hit count.
 * Coupon data, account and status are filled in afterwards through setters, and callers read
 * everything back through the IPCLRuleUsed getters. The account, item list and status setters are
 * public, while the coupon, coupon-use and discount setters are package-private, so only code in
 * this package can change those.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TPCLRuleUsed implements IPCLRuleUsed {

    // ----- opis karnetu wykorzystanego do udzielenia rabatu ----
    private ISaleTransactionInfo.ILoyaltyDiscountCoupon coupon = null;

    // ----- ilosc rozbić pozycjy na rabaty ----
    private int hitCount = 0;
    // ----- lista pozycji użytych do obliczenia rabatu
    private List<TPCLRuleUsedItem> usedItemList = new ArrayList<TPCLRuleUsedItem>();
    // ----- kod karnetu wykorzystanego do udzielenia rabatu ---
    private String couponCode = "";
    // ----- status wykorzystania karnetu -----
    private CouponUseType couponUsedType = CouponUseType.None;
    // ---- udzielony rabat (lub naliczone punkty) ---
    private INumber discount = TNumbersFactory.ZERO;
    // ---- oczekiwany rabat (lub naliczone punkty) ---
    private INumber discountExpected = null;
    // ---- oczekiwany rabat w procentach---
    private INumber discountPercent = null;
    // ---- wartosc karnetu wykorzystanego do udzielenia rabatu ----
    private INumber couponValue = TNumbersFactory.ZERO;
    // ---- typ reguły ----
    private IWebLoyaltyDiscountRule.WebLoyaltyRuleType ruleType = null;
    // ----- identyfikator konta -----
    private UdrIdentifier accountId = null;
    // ----- status karnetu -----
    private TPCLRuleUsedStatus status = TPCLRuleUsedStatus.OK;
    // ----- identyfikator obliczonej reguly
    private UdrIdentifier ruleId = UdrFactory.createNullIdentifier();
    // ----- nazwa reguły -----
    private String ruleName;
    // ----- zewnetrzny identyfikator reguły -----
    private String ruleExternalId;

    /**
     * Values this constructor does not receive keep their field defaults: no coupon, empty coupon
     * code, use type None, coupon value zero, no account and status OK. The list argument is
     * stored as given, not copied, so later changes to it by the caller show through
     * getUsedItemList.
     */
    TPCLRuleUsed(
            UdrIdentifier ruleId,
            String ruleName,
            String ruleExternalId,
            IWebLoyaltyDiscountRule.WebLoyaltyRuleType ruleType,
            INumber discount,
            INumber discountExpected,
            INumber discountPercent,
            List<TPCLRuleUsedItem> usedItemList,
            int hitCount) {
        super();
        // The defaults declared on ruleId, discount, usedItemList and hitCount are replaced here,
        // so a null ruleId argument yields null rather than the null identifier.
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.ruleExternalId = ruleExternalId;
        this.discount = discount;
        this.discountExpected = discountExpected;
        this.discountPercent = discountPercent;
        this.ruleType = ruleType;

        this.usedItemList = usedItemList;
        this.hitCount = hitCount;
    }

    void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    @Override
    public String getCouponCode() {
        return couponCode;
    }

    void setCouponUse(IPCLRuleUsed.CouponUseType couponUsedType) {
        this.couponUsedType = couponUsedType;
    }

    @Override
    public IPCLRuleUsed.CouponUseType getCouponUse() {
        return couponUsedType;
    }

    /**
     * Replaces the granted discount set by the constructor; discountExpected stays unchanged, so
     * the two can differ afterwards.
     */
    void setDiscount(INumber discount) {
        this.discount = discount;
    }

    @Override
    public INumber getDiscount() {
        return discount;
    }

    @Override
    public INumber getDiscountExpected() {
        return discountExpected;
    }

    @Override
    public INumber getDiscountPercent() {
        return discountPercent;
    }

    @Override
    public UdrIdentifier getRuleId() {
        return ruleId;
    }

    @Override
    public String getRuleName() {
        return ruleName;
    }

    @Override
    public IWebLoyaltyDiscountRule.WebLoyaltyRuleType getRuleType() {
        return ruleType;
    }

    @Override
    public String getRuleExternalId() {
        return ruleExternalId;
    }

    @Override
    public UdrIdentifier getAccountId() {
        return accountId;
    }

    public void setAccountId(UdrIdentifier accountId) {
        this.accountId = accountId;
    }

    @Override
    public INumber getCouponValue() {
        return couponValue;
    }

    void setCouponValue(INumber couponValue) {
        this.couponValue = couponValue;
    }

    @Override
    public ISaleTransactionInfo.ILoyaltyDiscountCoupon getCoupon() {
        return coupon;
    }

    void setCoupon(ISaleTransactionInfo.ILoyaltyDiscountCoupon coupon) {
        this.coupon = coupon;
    }

    /**
     * Swaps the whole list by reference; hitCount is not touched, so it need not match the new
     * list's size.
     */
    public void setUsedItemList(List<TPCLRuleUsedItem> usedItemList) {
        this.usedItemList = usedItemList;
    }

    @Override
    public List<TPCLRuleUsedItem> getUsedItemList() {
        return usedItemList;
    }

    @Override
    public int getHitCount() {
        return hitCount;
    }

    public TPCLRuleUsedStatus getStatus() {
        return status;
    }

    /**
     * Maps NOTIFY_READ to 1 and every other status, including the default OK, to 0; the return
     * after the switch supplies that 0 because the switch has no default branch. Status must not
     * be null here, since switching on a null enum throws NullPointerException.
     */
    @Override
    public int getStatusAsInteger() {
        switch (status) {
            case NOTIFY_READ:
                return 1;
        }
        return 0;
    }

    /**
     * Only place the status changes after construction; getStatus and getStatusAsInteger report
     * whatever was last passed here.
     */
    @Override
    public void setOption(TPCLRuleUsedStatus status) {
        this.status = status;
    }

    /**
     * Writes the rule id, hit count and both discount amounts to standard output, then six lines
     * per used item, so usedItemList must not be null. Coupon data, account and status are not
     * printed.
     */
    @Override
    public void debug() {
        System.out.println("<TPCLRuleUsed>");
        System.out.println(" ruleId           = " + ruleId);
        System.out.println(" hitCount         = " + hitCount);
        System.out.println(" discount         = " + discount);
        System.out.println(" discountExpected = " + discountExpected);

        for (TPCLRuleUsedItem ruleUsedItem : usedItemList) {
            System.out.println("    kolejnosc        =" + ruleUsedItem.getKolejnosc());
            System.out.println("    typ              =" + ruleUsedItem.getMode());
            System.out.println("    discountType     =" + ruleUsedItem.getDiscountType());
            System.out.println("    discountValue    =" + ruleUsedItem.getDiscountValue());
            System.out.println("    discountExpected =" + ruleUsedItem.getDiscountExpected());
            System.out.println("    quantity         =" + ruleUsedItem.getQuantity());
            System.out.println();
        }
        System.out.println("</TPCLRuleUsed>");
    }
}
