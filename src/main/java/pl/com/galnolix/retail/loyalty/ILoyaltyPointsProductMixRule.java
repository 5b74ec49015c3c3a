package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Naliczenie punktów za zestaw produktów
 */
public interface ILoyaltyPointsProductMixRule extends ILoyaltyPointsRule {

    /**
     * Liczba punktów za zestaw
     *
     * @return liczba punktów
     */
    public INumber getPointsNumberForMix();

    /**
     * Produkty zestawu
     *
     * @return produkty zestawu
     */
    public ILoyaltyProductDef[] getProductMix();

    /**
     * isEndDate() says whether getEndDate() applies. isStartDate() plays the same role for
     * getStartDate().
     */
    public boolean isEndDate();

    public IDateTime getEndDate();

    public boolean isStartDate();

    public IDateTime getStartDate();

    public boolean isCalculatePointsOnAccountMother();
}
