/*
 * Cashier notification rule description: display mode (icon or question), message text, rule
 * identifier and two image names.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.udr.UdrIdentifier;

public interface IUsedNotifyRuleDesc {

    public static enum NotifyRuleShowMode {
        ICON,
        QUESTION
    }

    public NotifyRuleShowMode getMode();

    public String getMessage();

    public UdrIdentifier getRuleId();

    public String getImgName1();

    public String getImgName2();
}
