/*
 * Default discount rule: identifier, integer rule type, an active flag changed through
 * setIsActive, and duplicate.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.udr.UdrIdentifier;

public interface IPcmDefaultDiscountRule {

    public UdrIdentifier getId();

    public int getRuleType();

    public boolean isActive();

    public void setIsActive(boolean active);

    public IPcmDefaultDiscountRule duplicate();

}
