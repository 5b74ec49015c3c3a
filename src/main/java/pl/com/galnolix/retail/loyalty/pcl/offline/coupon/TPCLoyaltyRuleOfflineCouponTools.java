package pl.com.galnolix.retail.loyalty.pcl.offline.coupon;

import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Funkcje pomocnicze reguł kuponów offline.
 */
class TPCLoyaltyRuleOfflineCouponTools {

	/**
	 * Początek dnia podanej daty (00:00:00.000), gdy reguła realizacji kuponu liczy ważność od
	 * pełnych dni. Brak daty daje null; gdy daty nie da się przyciąć, zostaje podana data.
	 */
	static IDateTime createDateOnlyWithDefaultDate(IDateTime date) {
		if (date == null) {
			return null;
		}
		try {
			return date.asDateOnly();
		} catch (EInvalidDateTimeException ex) {
			return date;
		}
	}
}
