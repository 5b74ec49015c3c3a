package pl.com.galnolix.retail.loyalty;

/**
 * Dodatkowy parametr reguły rabatowej (ParamType, Param1, Param2), czytany z definicji reguły.
 * To ten sam parametr co TLoyaltyRuleParam, pod nazwą, której używają reguły.
 */
public class TWebParamDiscountRule extends TLoyaltyRuleParam {

    public TWebParamDiscountRule(int paramType, Integer param1, String param2) {
        super(paramType, param1, param2);
    }
}
