/*
 * Reports sales made today, this week and this month next to daily, weekly and monthly limits,
 * plus monthly per-article quantity sales and limits looked up by identifier.
 */
package pl.com.galnolix.retail.storechainclient;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;

public interface IStoreChainSaleLimitInfo {
    INumber getTodaysSale();
    INumber getThisWeekSale();
    INumber getThisMonthSale();
    INumber getDailyLimit();
    INumber getWeeklyLimit();
    INumber getMonthlyLimit();
    boolean isProductQuantityLimit();
    INumber getMonthlyProductQuantitySale( UdrIdentifier articleId );
    INumber getMonthlyProductQuantityLimit( UdrIdentifier articleId );
}
