/*
 * Holds the shared state of a web loyalty rule together with static helpers for its rule type. The
 * static methods translate between numeric rule codes and WebLoyaltyRuleType, give a Polish
 * display label for a type, and map an import origin to an integer source code. Instance state
 * lives in protected loc* fields and collections. Nothing in this class assigns them beyond their
 * defaults, so subclasses are left to fill them, and the interface getters return them as they
 * are. useCode, isActual and the text lookups read that state, so their answers depend on what a
 * subclass has stored.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Abstrakcyjna klasa lojalności (czyli zestaw reguł przypisany do klienta)
 *
 */
abstract public class AWebLoyaltyDiscountRule implements IWebLoyaltyDiscountRule {

    
    /**
     * Origin of an imported rule; convertImportRuleTypeAsInt turns each constant into the matching
     * TWebLoyaltyRuleSource integer.
     */
    public enum ImportRuleType{
        DATA_EXCHANGE,
        PCLOYALTY_ONLINE,
        LOYALTY_POINT
    }
    
    /**
     * Integer source codes 0 to 2, one for each ImportRuleType constant;
     * convertImportRuleTypeAsInt is the only code here that returns them.
     */
    public static class TWebLoyaltyRuleSource {

        public static final int PCLOYALTY = 0;
        public static final int PCLOYALTY_WEBSERVICE = 1;
        public static final int LOYALTY_POINT = 2;
    }
    
    /**
     * Discount kinds as plain int constants 0, 1 and 2; nothing in this class reads them, so the
     * code that evaluates a rule decides what they mean.
     */
    public static class TWebLoyaltyTypUpustu {

        public static final int procentowy = 0;
        public static final int kwotowy = 1;
        public static final int cenaKoncowa = 2;
    }

    /**
     * Int mode constants 0 to 3 for quantity discounts; like the discount kinds, they are only
     * declared here.
     */
    public static class TWebLoyaltyTrybRabatowaniaRabatOdIlosci {

        public static final int KOMPAT = 0;
        public static final int TYLKO_WIELOKR = 1;
        public static final int TYLKO_PROG = 2;
        public static final int WIELOKR_PROG = 3;
    }

    /**
     * Maps a stored numeric rule code to its WebLoyaltyRuleType; a code without a case, such as 0
     * or 9999, yields NotDefined instead of failing. Two codes feed each voucher type: 1130 and
     * 2070 both give Regula_BonKwotowyEmisja, and 1131 and 2071 both give
     * Regula_BonKwotowyRealizacja.
     */
    public static WebLoyaltyRuleType convertToType(int ruleType) {
        WebLoyaltyRuleType result = WebLoyaltyRuleType.NotDefined;
        switch (ruleType) {
            case 10:
                result = WebLoyaltyRuleType.Regula_FiskalneWydaniePrezentu;
                break;
            //zakup i prezent
            case 1000:
                result = WebLoyaltyRuleType.Regula_Rabat_na_najtansze;
                break;
            case 1001:
                result = WebLoyaltyRuleType.Regula_Towary_plus_gratis;
                break;
            case 1003:
                result = WebLoyaltyRuleType.Regula_Wielopak;
                break;
            
            case 1110:
                result  = WebLoyaltyRuleType.Regula_KuponKwotowyEmisja;                
                break;
            case 1111:
                result  = WebLoyaltyRuleType.Regula_KuponKwotowyRealizacja;                
                break;
                
            case 1120:
                result  = WebLoyaltyRuleType.Regula_KuponProcentowyEmisja;                
                break;
            case 1121:
                result  = WebLoyaltyRuleType.Regula_KuponProcentowyRealizacja;                
                break;
                
            //zakup
            case 1010:
                result = WebLoyaltyRuleType.Regula_RabatOdWartosciPar;
                break;
            case 1020:
                result = WebLoyaltyRuleType.Regula_RabatOdIlosciTow;
                break;

            case 1030:
                result = WebLoyaltyRuleType.Regula_ZestawZaKwote;
            break;

            //punkty
            case 2065:
                result = WebLoyaltyRuleType.Regula_RabatZaPunkty;
                break;
            case 2066:
                result = WebLoyaltyRuleType.Regula_PlatnoscPunktami;
                break;
            // Shared case labels select the same type for either code, so converting back with
            // convertFromType is not a round trip for 2070 or 2071, which come back as 1130 and
            // 1131.
            case 1130:
            case 2070:
                result = WebLoyaltyRuleType.Regula_BonKwotowyEmisja;
                break;
            case 1131:
            case 2071:
                result = WebLoyaltyRuleType.Regula_BonKwotowyRealizacja;
            break;
            case 2075:
                result = WebLoyaltyRuleType.Regula_KuponKwotowyOnlineEmisja;
            break;
            case 2076:
                result = WebLoyaltyRuleType.Regula_KuponKwotowyOnlineRealizacja;
            break;
                
            case 2061:
                result = WebLoyaltyRuleType.Regula_KuponPunktowy;
            break;
            
            case 1500:
                result = WebLoyaltyRuleType.Regula_KomunikatDlaKasjera;
                break;
            
            
            // Mplatform
            case 5000:
                result=WebLoyaltyRuleType.Regula_MPlatform_OkresowaObnizka;
                break;
            case 5001:
                result=WebLoyaltyRuleType.Regula_MPlatform_Procentowa;
                break;
            case 5002:
                result=WebLoyaltyRuleType.Regula_MPlatform_PromosztukaZaCene;
                break;
            case 5003:
                result=WebLoyaltyRuleType.Regula_MPlatform_PromosztukaZProduktem;
                break;
            case 5004:
                result=WebLoyaltyRuleType.Regula_MPlatform_ZestawWirtualny;
                break;

        }
        return result;
    }

    /**
     * Inverse of convertToType: returns the code for a type, or -1 for any type without a case,
     * NotDefined included. A null argument throws NullPointerException at the switch, as every
     * Java enum switch does.
     */
    public static int convertFromType(WebLoyaltyRuleType ruleType) {
        int result; 
        switch (ruleType) {
            case Regula_FiskalneWydaniePrezentu:
                result = 10;
                break;
            case Regula_Rabat_na_najtansze:
                result = 1000;
                break;
            case Regula_Towary_plus_gratis:
                result = 1001;
                break;
            case Regula_Wielopak:
                result = 1003;
                break;
            case Regula_RabatOdWartosciPar:
                result = 1010;
                break;
            case Regula_RabatOdIlosciTow:
                result = 1020;
                break;
            case Regula_KuponKwotowyEmisja:
                 result = 1110;
                break;    
            case Regula_KuponKwotowyRealizacja:
                 result = 1111;
                break;    
            case Regula_KuponProcentowyEmisja:
                result = 1120;
            break;        
            case Regula_KuponProcentowyRealizacja:
                 result = 1121;
            break;
                
            case Regula_ZestawZaKwote:
                result = 1030;
            break;
            // Only 1130 is produced here, although convertToType also reads 2070 as this type; for
            // example 2070 → Regula_BonKwotowyEmisja → 1130.
            case Regula_BonKwotowyEmisja:
                result = 1130;
            break;
            case Regula_BonKwotowyRealizacja:
                 result = 1131;
            break;
            case Regula_KomunikatDlaKasjera:
                result = 1500;
            break;

            case Regula_RabatZaPunkty:
                result = 2065;
            break;    
            case Regula_PlatnoscPunktami:
                result = 2066;
            break;
            case Regula_KuponKwotowyOnlineEmisja:
                result = 2075;
            break;  
            case Regula_KuponKwotowyOnlineRealizacja:
                result = 2076;
            break;  
            case Regula_KuponPunktowy:
                 result = 2061;
            break;    

             
            
            //MPLATFORM
            case Regula_MPlatform_OkresowaObnizka:
                result = 5000;
            break;
            case Regula_MPlatform_Procentowa:
                result = 5001;
            break;
            case Regula_MPlatform_PromosztukaZaCene:
                result = 5002;
            break;
            case Regula_MPlatform_PromosztukaZProduktem:
                result = 5003;
            break;
            case Regula_MPlatform_ZestawWirtualny:
                result = 5004;
            break;
            
            // Reached by NotDefined and by any other constant not listed above, so -1 means the
            // type has no numeric code.
            default:
                result = -1;
        }
        return result;
    }

    /**
     * Returns a Polish display label for the type. It starts from ruleType.toString(), so any type
     * without a case, NotDefined among them, falls back to that text. A null type throws before
     * the switch because toString is called on it.
     */
    public static String getRuleTypeName(WebLoyaltyRuleType ruleType) {
        String result = ruleType.toString();
        switch (ruleType) {
            case Regula_Rabat_na_najtansze:
                result = "Rabat na najta\u0144sze";
                break;
            case Regula_Towary_plus_gratis:
                result = "Towary plus gratis";
                break;
            case Regula_Wielopak:
                result = "Wielopak";
                break;
            case Regula_RabatOdWartosciPar:
                result = "Rabat od warto\u015bci paragonu";
                break;
            case Regula_RabatOdIlosciTow:
                result = "Rabat od ilo\u015bci towar\u00f3w";
                break;
            case Regula_ZestawZaKwote:
                result = "Zestaw za kwot\u0119";
            break;
            case Regula_KuponKwotowyEmisja:
                result = "Kupon kwotowy emisja";
            break;
            case Regula_KuponKwotowyRealizacja:
                result = "Kupon kwotowy realizacja";
            break;
            case Regula_KuponProcentowyEmisja:
                result = "Kupon procentowy emisja";
            break;
            case Regula_KuponProcentowyRealizacja:
                result = "Kupon procentowy realizacja";
            break;
                
                
            case Regula_BonKwotowyEmisja:
                result = "Bon kwotowy emisja";
            break;
            case Regula_BonKwotowyRealizacja:
                result = "Bon kwotowy realizacja";
            break;
            case Regula_FiskalneWydaniePrezentu:
                result = "Fiskalne wydanie prezentu";
            break;
           
            case Regula_KomunikatDlaKasjera:
                result = "Komunikat dla kasjera";
            break;

            case Regula_RabatZaPunkty:
                result = "Rabat za punkty";
            break;
            case Regula_PlatnoscPunktami:
                result = "P\u0142atno\u015b\u0107 punktami";
            break;
            case Regula_KuponKwotowyOnlineEmisja:
                result = "Kupon kwotowy online emisja";
            break;  
            case Regula_KuponKwotowyOnlineRealizacja:
                result = "Kupon kwotowy online realizacja";
            break;  
            case Regula_KuponPunktowy:
                result = "Kupon punktowy";
            break;    

            
            //MPLATFORM
            case Regula_MPlatform_OkresowaObnizka:
                result = "Okreoswa obni\u017cka";
            break;
            case Regula_MPlatform_Procentowa:
                result = "Procentowa";
            break;
            case Regula_MPlatform_PromosztukaZaCene:
                result = "Promosztuka za cen\u0119";
            break;
            case Regula_MPlatform_PromosztukaZProduktem:
                result = "Promosztuka z produktem";
            break;
            case Regula_MPlatform_ZestawWirtualny:
                result = "Zestaw wirtualny";
            break;
            
        }
        return result;
    }
    
    /**
     * Translates the import origin into the int stored as a rule source: DATA_EXCHANGE → 0,
     * PCLOYALTY_ONLINE → 1, LOYALTY_POINT → 2. None of the three constants reaches the default
     * branch, and a null argument throws NullPointerException at the switch before reaching it.
     */
    public static int convertImportRuleTypeAsInt(ImportRuleType importType){
        switch(importType){
            case DATA_EXCHANGE:
                return TWebLoyaltyRuleSource.PCLOYALTY;
            case PCLOYALTY_ONLINE:    
                return TWebLoyaltyRuleSource.PCLOYALTY_WEBSERVICE;
            case LOYALTY_POINT:
                return TWebLoyaltyRuleSource.LOYALTY_POINT;
            default:
                return TWebLoyaltyRuleSource.PCLOYALTY;
        }
    }

    /**
     * Filter that IDefaultLoyaltyServiceDataProvider takes when reading rules, choosing which rule
     * sources the read includes.
     */
    public enum TWebLoyaltyRuleSourceRead {
        ALL,
        ALL_WITHOUT_LOYALTY_POINT,
        ONLY_LOYALTY_POINT
    }
    
    
    
    //parametry
    protected Integer locCardType = null;
    /**
     * Validity window, compared inclusively by isActual; when either end is null the rule counts
     * as current.
     */
    protected IDateTime locDate1 = null;
    protected IDateTime locDate2 = null;
    protected IDateTime locLastUpdate = null;
    /**
     * Time-of-day bounds are only stored and returned here; no method in this class checks them
     * against a time.
     */
    protected IDateTime locTimeFrom = null;
    protected IDateTime locTimeTo = null;
    /**
     * Starts as an empty set rather than null, so getDayOfWeek returns null only if a subclass
     * replaces it with null.
     */
    protected java.util.Set<Integer> locDayOfWeek = new java.util.HashSet<Integer>();
    /**
     * Generic integer parameters default to -1; locInt5 also decides useCode, where the value 2
     * turns code use on.
     */
    protected int locInt1 = -1;
    protected int locInt2 = -1;
    protected int locInt3 = -1;
    protected int locInt4 = -1;
    protected int locInt5 = -1;
    protected int locPriority = -1;
    /**
     * Stays NotDefined until a subclass sets the real type; useCode compares it against the
     * MPlatform set.
     */
    protected WebLoyaltyRuleType locType = WebLoyaltyRuleType.NotDefined;
    protected UdrIdentifier locRuleId = null;
    /**
     * Stored as an int; isActive treats only 1 as active, so 0, -1 or 2 all read as inactive.
     */
    protected int locIsActive = 0;
    protected String locName = "";
    //strin1, dodatkowe info zależne od reguły
    protected String locStr1 = "";
    protected String locStr2 = "";
    //numer zewnętrzny
    protected String locExternalId = "";
    //numer oznaczający którego systemu
    protected String locExternalIdOrg = "";
    /**
     * Numeric parameters start as null, unlike the int ones, so readers must handle a missing
     * value.
     */
    protected INumber locNumber1 = null;
    protected INumber locNumber2 = null;
    protected INumber locNumber3 = null;
    protected INumber locNumber4 = null;
    /**
     * Product entries that getProductDiscountRuleByCode searches in order; the list does not
     * prevent two entries with the same code, and the search finds only the first.
     */
    protected ArrayList<TWebProductDiscountRule> productList = new ArrayList<TWebProductDiscountRule>();
    /**
     * Key sets for products and assortment, in ordinary and release variants. They stay empty
     * until filled from outside this class, and the getters hand out these same instances.
     */
    protected HashSet<String> productKeySet = new HashSet<String>();
    protected HashSet<String> releaseProductKeySet = new HashSet<String>();
    /**
     * Parameter rows that getTextReceiptEnd and getTextDiscount scan for entries of type 51 and
     * 52.
     */
    protected ArrayList<TWebParamDiscountRule> paramList = new ArrayList<TWebParamDiscountRule>();
    protected HashSet<String> assortSet = new HashSet<String>();
    protected HashSet<String> assortReleaseSet = new HashSet<String>();

    @Override
    public boolean useCode(){
        // Every MPlatform type uses a code regardless of locInt5. Other types need locInt5 equal
        // to 2, so the default of -1 leaves code use off.
        if(getMPlatformRuleTypeSet().contains(locType))
            return true;
        
        return locInt5==2;
    }
    
    /**
     * Builds a new set on each call, so a caller may change the returned set without affecting
     * later calls; useCode allocates one each time it runs.
     */
    public static HashSet<WebLoyaltyRuleType> getMPlatformRuleTypeSet(){
        HashSet<WebLoyaltyRuleType> set = new HashSet<WebLoyaltyRuleType>();
        set.add(WebLoyaltyRuleType.Regula_MPlatform_OkresowaObnizka);
        set.add(WebLoyaltyRuleType.Regula_MPlatform_Procentowa);
        set.add(WebLoyaltyRuleType.Regula_MPlatform_PromosztukaZaCene);
        set.add(WebLoyaltyRuleType.Regula_MPlatform_PromosztukaZProduktem);
        set.add(WebLoyaltyRuleType.Regula_MPlatform_ZestawWirtualny);
        return set;
    }
    
    @Override
    public Integer getCardType() {
        return locCardType;
    }

    @Override
    public IDateTime getDate1() {
        return locDate1;
    }

    @Override
    public IDateTime getDate2() {
        return locDate2;
    }

    @Override
    public IDateTime getTimeFrom() {
        return locTimeFrom;
    }

    @Override
    public IDateTime getTimeTo() {
        return locTimeTo;
    }

    /**
     * Returns the field itself rather than a copy, so adding to it changes this rule's weekdays.
     */
    @Override
    public Set<Integer> getDayOfWeek() {
        return locDayOfWeek;
    }

    @Override
    public IDateTime getLastUpdate() {
        return locLastUpdate;
    }

    @Override
    public int getInt1() {
        return locInt1;
    }

    @Override
    public int getInt2() {
        return locInt2;
    }

    @Override
    public int getInt3() {
        return locInt3;
    }

    @Override
    public int getInt4() {
        return locInt4;
    }

    @Override
    public int getInt5() {
        return locInt5;
    }

    @Override
    public String getName() {
        return locName;
    }

    @Override
    public INumber getNumber1() {
        return locNumber1;
    }

    @Override
    public INumber getNumber2() {
        return locNumber2;
    }

    @Override
    public INumber getNumber3() {
        return locNumber3;
    }

    @Override
    public INumber getNumber4() {
        return locNumber4;
    }

    @Override
    public int getPriority() {
        return locPriority;
    }

    @Override
    public String getStr1() {
        return locStr1;
    }

    @Override
    public String getStr2() {
        return locStr2;
    }

    @Override
    public WebLoyaltyRuleType getType() {
        return locType;
    }

    @Override
    public boolean isActive() {
        return locIsActive == 1;
    }

    @Override
    public UdrIdentifier getRuleId() {
        return locRuleId;
    }

    /**
     * This getter and the other collection getters below return the internal lists and sets
     * themselves, so changes made by callers show up in the rule.
     */
    @Override
    public ArrayList<TWebProductDiscountRule> getProductList() {
        return productList;
    }

    /**
     * Scans the list in order and returns the first entry whose product code equals the argument,
     * or null when none matches. A null argument matches nothing, because equals(null) is false.
     */
    @Override
    public TWebProductDiscountRule getProductDiscountRuleByCode(String productCode) {
        for (TWebProductDiscountRule pr : productList) {
            if (pr.getProductCode().equals(productCode)) {
                return pr;
            }
        }
        return null;
    }

    @Override
    public HashSet<String> getProductKeySet() {
        return productKeySet;
    }

    @Override
    public ArrayList<TWebParamDiscountRule> getParamList() {
        return paramList;
    }

    /**
     * Returns param2 of the first parameter of type 51, or null when the list has none; later
     * entries of the same type are ignored.
     */
    @Override
    public String getTextReceiptEnd() {
        for (TWebParamDiscountRule param : paramList) {
            if (param.getParamType() == 51) {
                return param.getParam2();
            }
        }
        return null;
    }

    /**
     * Same first-match lookup as getTextReceiptEnd, but for parameter type 52.
     */
    @Override
    public String getTextDiscount() {
        for (TWebParamDiscountRule param : paramList) {
            if (param.getParamType() == 52) {
                return param.getParam2();
            }
        }
        return null;
    }

    /**
     * A rule with either date missing counts as current without consulting isActive. With both
     * dates set, the date must lie between them inclusively and the rule must be active. For
     * example, with date1 on the 1st and date2 on the 10th, a date on the 10th compares as 0,
     * passes the < 1 test and is current.
     */
    @Override
    public boolean isActual(IDateTime date) {

        if (this.getDate1() == null || this.getDate2() == null) {
            return true;
        }
        // compareTo > -1 accepts dates on or after date1, and < 1 accepts dates on or before
        // date2.
        return (date.compareTo(this.getDate1()) > -1 && date.compareTo(this.getDate2()) < 1) && this.isActive();

    }

    @Override
    public HashSet<String> getAssortSet() {
        return assortSet;
    }

    /**
     * Returns releaseProductKeySet, the release product key set, despite the Id wording in the
     * method name.
     */
    @Override
    public HashSet<String> getReleaseProductIdSet() {
        return releaseProductKeySet;
    }

    @Override
    public HashSet<String> getReleaseAssortSet() {
        return assortReleaseSet;
    }

    @Override
    public String getExternalId() {
        return locExternalId;
    }
    
    @Override
    public String getExternalIdOrg(){
        return locExternalIdOrg;
    }

}
