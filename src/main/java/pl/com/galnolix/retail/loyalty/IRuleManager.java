package pl.com.galnolix.retail.loyalty;

import java.util.List;
import java.util.Set;

/**
 * Dostęp do reguł rabatowych według kodu produktu.
 */
public interface IRuleManager {

    /**
     * Reguły, których typ jest w ruleTypes i które obejmują produkt o podanym kodzie. Pusta lista,
     * gdy żadna nie pasuje. Pierwsza na liście jest tą, którą wybiera sesja.
     */
    public List<IWebLoyaltyDiscountRule> getRulesForProductCode(String productCode, Set<IWebLoyaltyDiscountRule.WebLoyaltyRuleType> ruleTypes);
}
