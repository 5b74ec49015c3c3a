/*
 * Holds the result of a loyalty rule calculation: the applied rules, a list of
 * TRoznicaWWartosciRabatu entries, an all-items discount flag and a TLoyaltyRuleCalculatedType
 * status. The getters return the stored lists themselves, so callers fill and read the same
 * objects. The TRoznicaWWartosciRabatu list has no setter and starts empty, so the getter is the
 * only way to add to it. debug() prints each applied rule with its trigger and discounted items to
 * standard output.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;

public class TLoyaltyRuleCalculated {

    private List<IPCLRuleUsed> usedRuleList = new ArrayList<>();
    private List<TRoznicaWWartosciRabatu> rozniceWRabatachKwotowychList = new ArrayList<>();
    private boolean isDiscountOnAllItems = false;
    /**
     * Defaults to PRZELICZONO, and only the single-argument constructor sets another value.
     */
    private TLoyaltyRuleCalculatedType calculatedType = TLoyaltyRuleCalculatedType.PRZELICZONO;

    public TLoyaltyRuleCalculated() {
    }

    /**
     * Stores the given list without copying it, so later changes by the caller show up here. A
     * null list would make debug() throw.
     */
    public TLoyaltyRuleCalculated(List<IPCLRuleUsed> usedRuleList, boolean isDiscountOnAllItems) {
        this.usedRuleList = usedRuleList;
        this.isDiscountOnAllItems = isDiscountOnAllItems;
    }

    public TLoyaltyRuleCalculated(TLoyaltyRuleCalculatedType calculatedType) {
        this.calculatedType = calculatedType;
    }

    public List<IPCLRuleUsed> getUsedRuleList() {
        return usedRuleList;
    }

    public List<TRoznicaWWartosciRabatu> getRozniceWRabatachKwotowychList() {
        return rozniceWRabatachKwotowychList;
    }

    public boolean isDiscountOnAllItems() {
        return isDiscountOnAllItems;
    }

    public TLoyaltyRuleCalculatedType getCalculatedType() {
        return calculatedType;
    }

    /**
     * For each rule, items are split by mode into trigger and discounted lists. Items of any other
     * mode are not printed, and each section is printed only when its list is not empty.
     */
    public void debug() {
        for (IPCLRuleUsed r : usedRuleList) {
            System.out.println("Zadziałała reguła: [" + r.getRuleName() + "], wartość rabatów: [" + r.getDiscount() + "], ile razy: [" + r.getHitCount() + "]");
            ArrayList<TPCLRuleUsedItem> poz_wyz = new ArrayList<>();
            ArrayList<TPCLRuleUsedItem> poz_rab = new ArrayList<>();

            for (TPCLRuleUsedItem tmp : r.getUsedItemList()) {
                if (tmp.getMode() == TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT) {
                    poz_rab.add(tmp);
                } else if (tmp.getMode() == TPCLRuleUsedItem.TPCLRuleUsedItemMode.TRIGGER) {
                    poz_wyz.add(tmp);
                }
            }
            if (poz_wyz.size() > 0) {
                System.out.println(" Pozycje wyzwalające: " + poz_wyz.size());
                for (TPCLRuleUsedItem tmp : poz_wyz) {
                    System.out.println("  poz = " + tmp.getKolejnosc() + " ilosc = " + tmp.getQuantity());
                }
            }
            if (poz_rab.size() > 0) {
                System.out.println(" Pozycje rabatowane: " + poz_rab.size());
                for (TPCLRuleUsedItem tmp : poz_rab) {
                    String rabat_proc = "";
                    // Percentage text is added only for RATE discounts, showing the expected rate
                    // beside the computed discount value.
                    if (tmp.getDiscountType() == IDiscount.DiscountType.RATE) {
                        rabat_proc = " rabat procentowy = " + tmp.getDiscountExpected() + "%";
                    }
                    System.out.println("  poz = " + tmp.getKolejnosc() + " ilość = " + tmp.getQuantity() + " rabat = " + tmp.getDiscountValue() + rabat_proc);
                }
            }
        }
    }

    @SuppressWarnings("ProtectedField")
    public enum TLoyaltyRuleCalculatedType {

        PRZELICZ_JESZCZE_RAZ, ROZBIJ, NIE_UDALO_ROZBIC_SIE_POZYCJI, PRZELICZONO
    }
}
