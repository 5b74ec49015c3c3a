/*
 * Package-private immutable value object. Each of the five constructor arguments is stored in a
 * final field and returned unchanged by its getter, so only code in this package can build one,
 * while other callers see it through IUsedNotifyRuleDesc.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import pl.com.galnolix.retail.loyalty.IUsedNotifyRuleDesc;
import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Komunikat dla kasjera z reguły: treść, sposób pokazania (ikona lub pytanie) i dwie dodatkowe
 * pozycje reguły (parametry 70 i 71).
 */
class TUsedNotifyRuleDesc implements IUsedNotifyRuleDesc {

	private final UdrIdentifier ruleId;
	private final String message;
	private final NotifyRuleShowMode mode;
	/**
	 * Both names are kept as given, with no check, so either may be null.
	 */
	private final String imgName1;
	private final String imgName2;

	TUsedNotifyRuleDesc(UdrIdentifier ruleId, String message, NotifyRuleShowMode mode, String imgName1, String imgName2) {
		this.ruleId = ruleId;
		this.message = message;
		this.mode = mode;
		this.imgName1 = imgName1;
		this.imgName2 = imgName2;
	}

	@Override
	public NotifyRuleShowMode getMode() {
		return mode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public UdrIdentifier getRuleId() {
		return ruleId;
	}

	@Override
	public String getImgName1() {
		return imgName1;
	}

	@Override
	public String getImgName2() {
		return imgName2;
	}
}
