/*
 * Describes a loyalty discount rule read from a REST API: a type, dates, times and weekdays,
 * numbered number, string and integer values, product and parameter lists, and assortment and
 * product key sets. Nested types enumerate the read modes, the rule kinds, the role codes of a
 * product within a rule, and the data of a points-for-discount rule.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs definicji reguł loyalty z rest api
 */
public interface IWebLoyaltyDiscountRule {

    /**
     * Six read modes, from NONE through card-based and customer-based selectors to ALL.
     */
    static public enum PCLoyaltyDiscountRuleReadType {
        NONE,
        BY_CARD_CODE,
        BY_CARD_TYPE,
        BY_CUSTOMER_CODE,
        BY_CUSTOMER_CODE_AND_ACCOUNT_ID,
        ALL
    }

    public WebLoyaltyRuleType getType();

    /**
     * Key collections are returned as HashSet<String>, so a membership test by key costs constant
     * time on average.
     */
    public HashSet<String> getAssortSet();

    public Integer getCardType();

    public IDateTime getDate1();

    public IDateTime getDate2();

    public Set<Integer> getDayOfWeek();

    public INumber getNumber1();

    public INumber getNumber2();

    public INumber getNumber3();

    public INumber getNumber4();

    public String getStr1();

    public String getStr2();

    public String getExternalId();

    public String getExternalIdOrg();

    public IDateTime getLastUpdate();

    public ArrayList<TWebProductDiscountRule> getProductList();

    public ArrayList<TWebParamDiscountRule> getParamList();

    public String getTextDiscount();

    public String getTextReceiptEnd();

    public int getInt1();

    public int getInt2();

    public int getInt3();

    public int getInt4();

    public int getInt5();

    public IDateTime getTimeFrom();

    public IDateTime getTimeTo();

    public HashSet<String> getProductKeySet();

    public HashSet<String> getReleaseProductIdSet();

    public HashSet<String> getReleaseAssortSet();

    public boolean isActive();

    /**
     * Unlike isActive, this takes the transaction date, so the check is made against a given date
     * rather than with no argument.
     */
    public boolean isActual(final IDateTime transactionDate);

    public boolean useCode();

    public int getPriority();

    public UdrIdentifier getRuleId();

    public String getName();

    public TWebProductDiscountRule getProductDiscountRuleByCode(String code);

    /**
     * Implementing IDiscountFrom lets a rule kind stand as the source of a discount, the type
     * returned by IDiscountWithFrom.getRuleType and IDiscountItemRule.getDiscountFrom.
     */
    public static enum WebLoyaltyRuleType implements ILoyaltyDiscountSetter.IDiscountFrom {
        NotDefined,
        Regula_FiskalneWydaniePrezentu,
        Regula_Rabat_na_najtansze,
        Regula_Towary_plus_gratis,
        Regula_Wielopak,
        Regula_RabatOdWartosciPar,
        Regula_RabatOdIlosciTow,
        Regula_KuponKwotowyEmisja,
        Regula_KuponKwotowyRealizacja,
        Regula_KuponProcentowyEmisja,
        Regula_KuponProcentowyRealizacja,
        Regula_ZestawZaKwote,
        Regula_BonKwotowyEmisja,
        Regula_BonKwotowyRealizacja,
        Regula_KomunikatDlaKasjera,
        Regula_KuponPunktowy,
        Regula_RabatZaPunkty,
        Regula_PlatnoscPunktami,
        Regula_KuponKwotowyOnlineEmisja,
        Regula_KuponKwotowyOnlineRealizacja,
        Regula_MPlatform_OkresowaObnizka,
        Regula_MPlatform_Procentowa,
        Regula_MPlatform_PromosztukaZaCene,
        Regula_MPlatform_PromosztukaZProduktem,
        Regula_MPlatform_ZestawWirtualny
    }

    /**
     * Plain int constants rather than an enum: 0 for a triggering product, 1 for a discounted one,
     * 2 for both.
     */
    static public class WebLoyaltyRuleProductType {

        public static final int Wyzwalajacy = 0;
        public static final int Rabatowany = 1;
        public static final int WyzwalajacyRabatowany = 2;
    }

    // interfejs danych reguły rabatu za punkty loyalty
    public static interface IPCLoyaltyDiscountForPoints {

        /**
         * Exchanged through IReceiptStatusNotifyItemPCLPointDiscount and
         * IWebLoyaltyCheckerRuleRabatZaPunkty; carries the expected and the actual discount value
         * and a rejection flag, with setters for everything except getPoints and
         * getPointsAvailable.
         */
        public UdrIdentifier getRuleId();

        public void setRuleId(UdrIdentifier ruleIdentifier);

        public INumber getPoints();

        public INumber getPointsAvailable();

        public INumber getDiscountValue();

        public INumber getDiscountExpected();

        public void setDiscountExpected(INumber value);

        public void setDiscountValue(INumber value);

        public void setPointsUsed(INumber value);

        public boolean isDiscountRejected();

        public void setDiscountRejected(boolean value);
    }

}
