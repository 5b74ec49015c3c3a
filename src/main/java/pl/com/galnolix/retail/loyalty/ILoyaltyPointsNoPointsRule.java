package pl.com.galnolix.retail.loyalty;

/**
 * Reguła braku naliczania punktów: transakcja dostaje zero punktów.
 */
public interface ILoyaltyPointsNoPointsRule extends ILoyaltyPointsRule {
}
