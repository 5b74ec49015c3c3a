package pl.com.galnolix.retail.loyalty;

/**
 * Reguła punktów za fiskalne wydanie prezentu: pobiera z konta punkty wydane na prezent.
 */
public interface ILoyaltyPointsPresentIssue extends ILoyaltyPointsRule {
}
