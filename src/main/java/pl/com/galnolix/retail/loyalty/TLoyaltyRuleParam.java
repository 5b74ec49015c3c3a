/*
 * Holds one loyalty rule parameter as a type code, an integer value and a string value. The string
 * can be read as is, parsed as a number through TNumbersFactory, or parsed as a date-time with a
 * fixed pattern; each parse returns null when the string is null instead of failing.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TLoyaltyRuleParam {

    /**
     * The -1 defaults mark a parameter made with the no-argument constructor whose fields have not
     * been set yet.
     */
    private int paramType = -1;
    private Integer param1  = -1; // parametr całkowity
    private String param2 = null;

    public TLoyaltyRuleParam() {
        super();
    }

    public TLoyaltyRuleParam(int paramType, Integer param1, String param2) {
        super();
        this.paramType = paramType;
        this.param1 = param1;
        this.param2 = param2;
    }

    public int getParamType() {
        return paramType;
    }

    public void setParamType(int paramType) {
        this.paramType = paramType;
    }

    /**
     * setParam1 accepts a null Integer, but this getter unboxes it to int, so a null value here
     * throws NullPointerException.
     */
    public int getParam1() {
        return param1;
    }

    public void setParam1(Integer param1) {
        this.param1 = param1;
    }

    public String getParam2() {
        return param2;
    }

    public INumber getParam2AsINumber() {
        if (param2 != null) {
            return TNumbersFactory.createNumber(param2);
        } else {
            return null;
        }
    }

    public IDateTime getParam2AsDate() throws EInvalidDateTimeException {
        if (param2 != null) {
            // The string must match year-month-day, hours, minutes, seconds and milliseconds; text
            // in any other shape comes back as EInvalidDateTimeException.
            return TDateTimeFactory.createDateTime("yyyy-MM-dd HH:mm:ss.SSS", param2);
        } else {
            return null;
        }
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

}
