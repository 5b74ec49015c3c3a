package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Punktacja proporcjonalna do wartości zakupu
 *
 */
public interface ILoyaltyPointsProportionalRule extends ILoyaltyPointsRule {

    /**
     * Czy określono minimalną wartość
     *
     * @return true gdy określono
     */
    public boolean isMinimalValue();

    /**
     * Czy określono maksymalną wartość
     *
     * @return true gdy określono
     */
    public boolean isMaximalValue();

    /**
     * Czy wartość opakowań jest wyłączona
     *
     * @return true gdy wyłączona
     */
    public boolean isPackageValueExcluded();

    /**
     * Minimalna wartość
     *
     * @return minimalna wartość
     */
    public INumber getMinimalValue();

    /**
     * Use this only when isMaximalValue() is true, in the same way as the documented minimum pair.
     */
    public INumber getMaximalValue();

    public INumber getPointsOffset();

    /**
     * Wartość zakupu, za którą przyznawane są punkty
     *
     * @return wartość
     */
    public INumber getValueForPoints();

    /**
     * Liczba punktów za wartość
     *
     * @return liczba punktów
     */
    public INumber getPointsForValue();

    /**
     * Tryb zaokrąglania punktów
     *
     * @return tryb zaokrąglania
     */
    public LoyaltyPointsRoundingMode getRoundingMode();

    public boolean isMinMaxWithExcludedAsort();

    public boolean isProgessiveCalculation();

    public boolean isGroupExcluded(final UdrIdentifier goupAsort);

    /**
     * isEndDate() and isStartDate() say whether the matching date getter applies.
     */
    public boolean isEndDate();

    public IDateTime getEndDate();

    public boolean isStartDate();

    public IDateTime getStartDate();

    public boolean isCalculatePointsOnAccountMother();

    /**
     * Example with 2.4 computed points: lprmAlwaysDown gives 2, lprmAlwaysUp gives 3, lprmMath
     * gives 2, and lprmFractional keeps 2.4.
     */
    public enum LoyaltyPointsRoundingMode {

        /**
         * Zaokrąglanie zawsze w dół
         */
        lprmAlwaysDown,
        /**
         * Zaokrąglanie zawsze w górę
         */
        lprmAlwaysUp,
        /**
         * Zaokrąglanie matematyczne
         */
        lprmMath,
        /**
         * Punkty ułamkowe
         */
        lprmFractional;
    }

}
