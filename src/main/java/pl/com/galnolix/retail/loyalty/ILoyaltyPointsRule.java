/*
 * Base contract for points rules: an identifier and a name, plus a nested product definition
 * pairing a product identifier with a quantity.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs reguły naliczania punktów
 *
 */
public interface ILoyaltyPointsRule {

    public UdrIdentifier getRuleId();

    public String getRuleName();

    public static interface ILoyaltyProductDef {

        public UdrIdentifier getProductId();

        public INumber getProductQuantity();
    }

}
