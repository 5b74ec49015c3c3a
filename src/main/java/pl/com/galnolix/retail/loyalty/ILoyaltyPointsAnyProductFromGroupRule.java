package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Naliczenie punktów za dowolny produkt z grupy
 *
 */
public interface ILoyaltyPointsAnyProductFromGroupRule extends ILoyaltyPointsRule {

    /**
     * Liczba punktów za dowolny produkt z grupy
     *
     * @return liczba punktów
     */
    public INumber getPointsNumberForAnyProduct();

    /**
     * Grupa produktów
     *
     * @return produkty grupy
     */
    public ILoyaltyProductDef[] getProductGroup();

    /**
     * isEndDate() says whether getEndDate() applies. isStartDate() does the same for
     * getStartDate().
     */
    public boolean isEndDate();

    public IDateTime getEndDate();

    public boolean isStartDate();

    public IDateTime getStartDate();

    /**
     * The product-mix and proportional rules declare the same flag.
     */
    public boolean isCalculatePointsOnAccountMother();
}
