/*
 * Decides whether a notification rule applies to the current transaction and, if it does, records
 * its use and builds the notification. The one static method checks the rule's value limits
 * against the transaction total, then against the summed value of matching non-voided items. It
 * then reads the message texts and show mode from the rule's parameters, appends a usage entry to
 * the caller's list and returns the notification. It returns null whenever a limit fails.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;

import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IUsedNotifyRuleDesc;
import pl.com.galnolix.retail.loyalty.IUsedNotifyRuleDesc.NotifyRuleShowMode;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TWebParamDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TRuleKomunikatDlaKasjera {

	public static IUsedNotifyRuleDesc komunikatDlaKasjera(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter setter,
			ArrayList<IPCLRuleUsed> rules_used) throws ELoyaltyException {

		INumber wartosc_min = rule.getNumber1();
		INumber wartosc_max = rule.getNumber2();
		// The total uses the threshold checker, which is separate from the item checker built
		// below, so the two can select different items.
		INumber value_total = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(setter,
				TPCLProductCheck.createCheckerTreshold(rule));

		// A null or zero limit disables that bound; with a minimum of 100 and a total of 80, no
		// notification is produced.
		if (isNotNullAndNotZero(wartosc_min) && value_total.compareTo(wartosc_min) < 0) {
			return null;
		}

		if (isNotNullAndNotZero(wartosc_max) && value_total.compareTo(wartosc_max) > 0) {
			return null;
		}

		IPCLProductCheck checker = TPCLProductCheck.createChecker(rule, false);
		INumber wartosc_pozycji = TNumbersFactory.ZERO;
		for (int idx = 0; idx < setter.getItemsCount(); ++idx) {
			boolean storno = setter.isItemStorno(idx);
			if (!storno) {
				INumber value = setter.getItemValue(idx);
				boolean openOrOnlyCard = setter.isItemPriceOpenOrOnlyDiscountFromCard(idx);
				UdrIdentifier id = setter.getItemProductCode(idx);
				UdrIdentifier productGroup = setter.getItemProductGroup(idx).getId();
				String barcode = setter.getItemBarcode(idx);
				// Storno is always false at this point, because voided items were skipped above.
				if (checker.check(storno, id, barcode, productGroup, openOrOnlyCard)) {
					wartosc_pozycji = wartosc_pozycji.add(value);
				}
			}
		}

		INumber min_www_order_line_value = rule.getNumber3();
		// The third number bounds the summed value of matching items, not the transaction total.
		if (isNotNullAndNotZero(min_www_order_line_value) && wartosc_pozycji.compareTo(min_www_order_line_value) < 0) {
			return null;
		}

		String message = "";
		NotifyRuleShowMode mode = NotifyRuleShowMode.QUESTION;
		String offline_message = "";
		String order_message = "";

		// 50: message, 55: show mode (1 = icon), 70/71: additional messages
		for (TWebParamDiscountRule param : rule.getParamList()) {
			switch (param.getParamType()) {
			case 50:
				message = param.getParam2();
				break;
			case 55:
				if (param.getParam1() == 1)
					mode = NotifyRuleShowMode.ICON;
				break;
			case 70:
				offline_message = param.getParam2();
				break;
			case 71:
				order_message = param.getParam2();
				break;
			}
		}
		// The usage entry carries zero amounts, and it is added only when every limit has passed.
		IPCLRuleUsed rule_desc = TWebLoyaltyFactory.createRuleDescDiscount(rule, TNumbersFactory.ZERO, null, null,
				TNumbersFactory.ZERO, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KomunikatDlaKasjera,
				new ArrayList<>(), 1);
		rules_used.add(rule_desc);

		return TWebLoyaltyFactory.createNotifyRule(rule.getRuleId(), message, mode, offline_message, order_message);
	}

	private static boolean isNotNullAndNotZero(INumber value) {
		return value != null && !value.isZero();
	}

}
