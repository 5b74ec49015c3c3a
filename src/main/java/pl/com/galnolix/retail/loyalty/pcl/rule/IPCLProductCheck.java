/*
 * Contract for a predicate that decides whether one sale line qualifies for a loyalty rule.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import pl.com.galnolix.udr.UdrIdentifier;

public interface IPCLProductCheck {

    boolean check(boolean isStorno, UdrIdentifier productId, String productCode, UdrIdentifier assortId, boolean priceClosed);
}
