package pl.com.galnolix.retail.loyalty;

import java.util.ArrayList;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs dostępowy do zmiany danych sprzedaży
 *
 */
public interface ILoyaltyDiscountSetter extends ISaleTransactionInfo {

    /**
     * Źródła rabatu
     */
    public enum DefaultDiscountFrom implements IDiscountFrom {

        /**
         * Rabat procentowy na pozycję
         */
        RABAT_PROCENTOWY_NA_POZYCJE,
        /**
         * Rabat procentowy na cały paragon
         */
        RABAT_PROCENTOWY_NA_CALY_PARAGON,
        /**
         * Rabat kontrahenta
         */
        RABAT_KONTRAHENTA,
        /**
         * Rabat procentowy z kartoteki towaru
         */
        RABAT_PROCENTOWY_Z_KARTOTEKI_TOWARU,
        /**
         * Amount-based sources come after the percentage ones. Append new constants at the end so
         * the ordinal() of existing ones does not change.
         */
        RABAT_KWOTOWY_NA_CALY_PARAGON,
        RABAT_KWOTOWY_KUPONOWY,
        /**
         * DiscountModeType also declares NOT_DEFINED, so qualify this one with its enum where both
         * are in scope.
         */
        NOT_DEFINED,
    }

    /**
     * Rabat przypisany do pozycji przez regułę
     */
    public static interface IDiscountItemRule {

        /**
         * Zwraca id reguły rabatowej
         *
         * @return id reguły
         */
        public UdrIdentifier getRuleId();

        /**
         * The value is a DiscountModeType, so callers must also handle BOTH and NOT_DEFINED.
         */
        public DiscountModeType getType();

        public IDiscount getDiscount();

        /**
         * This is the only setter on the rule. Through this interface only the discount value can
         * change after the rule is assigned.
         */
        public void setDiscountValue(INumber discountValue);

        /**
         * Wartość rabatu
         *
         * @return wartość rabatu
         */
        public INumber getDiscountValue();

        public String getDiscountText();

        public INumber getPointsUsed();

        public String getExternalId();

        /**
         * ServiceType declares only DEFAULT and PC_LOYALTY.
         */
        public ServiceType getServiceType();

        /**
         * This is typed as the IDiscountFrom marker, so it may be a DefaultDiscountFrom or an
         * IWebLoyaltyDiscountRule.WebLoyaltyRuleType constant.
         */
        public IDiscountFrom getDiscountFrom();

        /**
         * Returns the same interface type. This interface does not say whether the result shares
         * state with this object.
         */
        public IDiscountItemRule duplicate();
    }

    /**
     * A voucher bound to one receipt line, added per item through addPCLoyaltyVoucher.
     */
    public static interface IVoucherItemRule {

        /**
         * Kod vouchera
         *
         * @return kod vouchera
         */
        public String getCode();

        public String getExternalId();

        /**
         * Wartość vouchera
         *
         * @return wartość vouchera
         */
        public INumber getValue();

        public INumber getOryginalValue();

        /**
         * Nazwa reguły
         *
         * @return nazwa reguły
         */
        public String getRuleName();

        public IVoucherItemRule duplicate();
    }

    /**
     * Only the used value has a setter. Every other field is read-only through this interface.
     */
    public static interface IVoucherInfo {

        /**
         * Id vouchera
         *
         * @return id vouchera
         */
        public String getId();

        /**
         * Wartość vouchera
         *
         * @return wartość vouchera
         */
        public INumber getNom();

        /**
         * Kod vouchera
         *
         * @return kod vouchera
         */
        public String getCode();

        /**
         * data początkowa vouchera
         *
         * @return dataOd
         */
        public IDateTime getValidFrom();

        /**
         * data końcowa vouchera
         *
         * @return dataDo
         */
        public IDateTime getValidTo();

        /**
         * Zużyta wartość vouchera
         *
         * @return zużyta wartość
         */
        public INumber getUsedValue();

        /**
         * Ustawia zużytą wartość vouchera
         *
         * @param usedValue zużyta wartość
         */
        public void setUsedValue(INumber usedValue);
    }

    public static enum ServiceType {

        DEFAULT,
        PC_LOYALTY
    }

    /**
     * A marker with no methods. DefaultDiscountFrom and WebLoyaltyRuleType both implement it, so a
     * switch over one enum does not cover every source.
     */
    public static interface IDiscountFrom {
    }

    /**
     * A discount that also carries its source as the IDiscountFrom marker.
     */
    public static interface IDiscountWithFrom extends IDiscount {

        /**
         * Źródło rabatu
         *
         * @return źródło rabatu
         */
        public IDiscountFrom getRuleType();
    }

    /**
     * These constants are spelled as written. Renaming one changes what name() returns and what
     * valueOf() accepts.
     */
    public static enum DiscountModeType {
        TRIGER,
        DISCOUNTED,
        BOTH,
        NOT_DEFINED,
    }

    /**
     * A points payment, stored for the whole transaction through addPCLoyaltyPointsPayments rather
     * than per item.
     */
    public static interface ILoyaltyPointsPayments {

        public INumber getPointsValue();

        public INumber getValue();

        public String getExternalId();

        public String getRuleName();
    }

    /**
     * Ustawienie rabatu kwotowego na całą transakcję
     *
     * @param discountValue wartość rabatu
     */
    public void setValueDiscountOnTransaction(INumber discountValue) throws ELoyaltyException;

    public enum LoyaltyPriceRoundup {
        NO,
        GR10,
        ZL1
    }

    /**
     * Takes the concrete ArrayList type, so other List implementations cannot be passed.
     */
    public void setUsedRules(ArrayList<IPCLRuleUsed> rules);

    /**
     * Ustalenie ceny pozycji
     *
     * @param itemIndex index transakcji w transactionInfo
     * @param newPrice nowa cena
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public void setPrice(int itemIndex, INumber newPrice) throws ELoyaltyException;

    /**
     * Ustalenie ceny pozycji z dodatkową flagą
     *
     * @param itemIndex numer pozycji
     * @param newPrice nowa cena
     * @param withDiscounts flaga rabatów
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public void setPrice(int itemIndex, INumber newPrice, boolean withDiscounts) throws ELoyaltyException;

    /**
     * Clears vouchers for the given itemIndex only. addPCLoyaltyVoucher works on the same index.
     */
    public void clearPcLoyaltyVouchers(int itemIndex) throws ELoyaltyException;

    /**
     * Acts on the whole transaction, unlike the per-item voucher methods, and declares no checked
     * exception.
     */
    public void clearPCLoyaltyPayments();

    public void addPCLoyaltyVoucher(int itemIndex, final ILoyaltyDiscountSetter.IVoucherItemRule voucher) throws ELoyaltyException;

    public void addPCLoyaltyPointsPayments(final ILoyaltyDiscountSetter.ILoyaltyPointsPayments payments);

    /**
     * Wartość podanej pozycji po odjęciu wszystkich rabatów
     *
     * @param itemIndex index transakcji w transactionInfo
     * @return wartość pozycji po rabatach
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public INumber getItemDiscountedValue(final int itemIndex) throws ELoyaltyException;

    public INumber getItemBasePriceMin(int itemIndex) throws ELoyaltyException;

    /**
     * Przywrócenie ceny pozycji
     *
     * @param itemIndex index transakcji w transactionInfo
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public void resetPrice(int itemIndex) throws ELoyaltyException;

    /**
     * Ustalenie rabatu pozycji
     *
     * @param itemIndex index transakcji w transactionInfo
     * @param newDiscount nowy rabat
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public void setDiscount(int itemIndex, IDiscount newDiscount) throws ELoyaltyException;

    public void setValue(int itemIndex, INumber newDiscount) throws ELoyaltyException;

    /**
     * Cena pozycji
     *
     * @param itemIndex index pozycji transakcji
     * @return cena
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public INumber getPrice(int itemIndex) throws ELoyaltyException;

    /**
     * Aktualna cena pozycji
     *
     * @param itemIndex index transakcji w transactionInfo
     * @return cena
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public INumber getPriceChanged(final int itemIndex) throws ELoyaltyException;

    /**
     * Ustalenie ilości
     *
     * @param itemIndex index transakcji w transactionInfo
     * @param newValue nowa ilość
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public void setQuanatity(int itemIndex, INumber newValue) throws ELoyaltyException;

    /**
     * Czy cena pozycji została zaokrąglona
     *
     * @param itemIndex index transakcji w transactionInfo
     * @return true jeśli cena jest po zaokrąglaniu
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public boolean isPriceRounded(final int itemIndex) throws ELoyaltyException;

    /**
     * The rule argument lets the added discount carry its rule id, source and points used.
     */
    public void addDiscount(int itemIndex, final IDiscountItemRule discountItems, boolean forcePointsType, boolean substractFromDiscount, boolean isPirvate) throws ELoyaltyException;

    public void resetDiscount(int itemIndex) throws ELoyaltyException;

    /**
     * Addressed by rule index. Unlike isUsedWebRule, it declares no checked exception.
     */
    public void setUsedWebRule(int ruleIndex, boolean isUsed);

    public boolean isUsedWebRule(int ruleIndex) throws ELoyaltyException;

    /**
     * Sposób zaokrąglania ceny przy rabacie kwotowym
     *
     * @return sposób zaokrąglania
     */
    public TDiscountRoundup.ValueDiscountPriceRoundup getValueDiscountPriceRoundupMethod();

    /**
     * Czy dzielić pozycje według wartości rabatu
     *
     * @return true gdy pozycje są dzielone
     */
    public boolean isSplitItemsByDiscountValue();

    /**
     * Receipt status for the GUI, as defined by IReceiptStatusNotify.
     */
    public IReceiptStatusNotify getStatusInfo();

}
