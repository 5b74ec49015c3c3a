package pl.com.galnolix.coupons;

import java.util.ArrayList;
import java.util.UUID;

import pl.com.galnolix.monitoring.IMonTypeDef;
import pl.com.galnolix.monitoring.TFactoryMonitoring;
import pl.com.galnolix.monitoring.TMonConstants;
import pl.com.galnolix.service.IServiceContainer;
import pl.com.galnolix.service.TServiceContainer;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Fabryka serwisów płatności bonami.
 *
 */
public class TFactoryCouponsPmt {

    /**
     * Registers the monitoring operation types for coupon payments. All instances share the static
     * fields and the static list below.
     */
    public static class TMonCouponsPmtOperationTypes implements TMonConstants.IMonOperationTypes {

        /**
         * The three fields stay null until initialize() runs, through the constructor or a direct
         * call.
         */
        public static IMonTypeDef AddCoupon;
        public static IMonTypeDef CancelTransaction;
        public static IMonTypeDef DeleteCoupon;

        /**
         * Construction runs initialize() only if it has not run yet. Each run creates the three
         * definitions anew and appends them to the shared list.
         */
        public TMonCouponsPmtOperationTypes() {
            super();
            if (AddCoupon == null) {
                initialize();
            }
        }

        /**
         * Numeric codes 200001 to 200003 identify add, delete and cancel. Each definition goes
         * into operTypes right after it is created, so list order is add, delete, cancel.
         */
        static void initialize() {
            TMonConstants.TMonCategories c = new TMonConstants.TMonCategories();
            AddCoupon = TFactoryMonitoring.createOperation(200001, "Akceptacja zapłaty bonem", "Serwisy płatności",
                    Messages.getInstance().getString("TFactoryCouponsPmt.Akceptacja_zaplaty_bonem"), c.LNG_PAYMENT, null); //$NON-NLS-1$
            operTypes.add(AddCoupon);
            DeleteCoupon = TFactoryMonitoring.createOperation(200002, "Anulowanie zapłaty bonem", "Serwisy płatności",
                    Messages.getInstance().getString("TFactoryCouponsPmt.Anulowanie_zaplaty_bonem"), c.LNG_PAYMENT, null); //$NON-NLS-1$
            operTypes.add(DeleteCoupon);
            CancelTransaction = TFactoryMonitoring.createOperation(200003, "Anulowanie transakcji z wszystkimi bonami",
                    "Serwisy płatności", Messages.getInstance().getString("TFactoryCouponsPmt.Anulowanie_transakcji_z_wszystkimi_bonami"), c.LNG_PAYMENT, null); //$NON-NLS-1$
            operTypes.add(CancelTransaction);
        }

        /**
         * Static and shared by every instance. Its initializer runs at class load, so it already
         * exists when the constructor calls initialize().
         */
        static ArrayList<IMonTypeDef> operTypes = new ArrayList<IMonTypeDef>();

        @Override
        public IMonTypeDef[] getOperationTypes() {
            // Returns a snapshot array. Types added later do not appear in an array returned
            // earlier.
            return operTypes.toArray(new IMonTypeDef[operTypes.size()]);
        }

        @Override
        public void addOperationTypes(IMonTypeDef[] monOperationTypes) {
            // Only entries of type OperationType are kept; other definitions are dropped without
            // notice. A null array throws NullPointerException.
            for (IMonTypeDef def : monOperationTypes) {
                if (def.getType() == IMonTypeDef.EType.OperationType) {
                    operTypes.add(def);
                }
            }
        }

    }

    /**
     * Ta metoda stworzy nowy, pusty zbiór serwisów płatności bonami.
     *
     * @return obiekt <code>IServiceContainer</code> dla serwisów płatności bonami.
     */
    public static IServiceContainer<ICouponsPmtService> getServicePoll() {
        // Returns a new, separate, empty container on every call. Nothing is cached.
        return new TServiceContainer<ICouponsPmtService>();
    }

    /**
     * Stworzy atrapę serwisu płatności bonami. Do testów.
     *
     * @return obiekt <code>ICouponsPmtService</code> testowy.
     */
    public static ICouponsPmtService createServiceSpoof() {
        return new TCouponsPmtServiceSpoof();
    }

    /**
     * Ta metoda stworzy obiekt opisujący użyty bon.
     *
     * @param couponId
     *            -- ID bonu wewnątrz sieci
     * @param amount
     *            -- liczba określająca wartość bonu
     * @param validFrom
     *            -- data od której bon obowiązuje
     * @param validTo
     *            -- data do kiedy bon obowiązuje
     * @param operationId
     *            -- tekstowe ID operacji w bramce płatności
     * @param cancelationIsPossible
     *            -- parametr określający czy istnieje w bramce możliwość usunięcia bonu.
     * @param statusDescription
     *            -- opis statusu uzyskany z bramki dla tego bonu.
     * @param statusDate
     *            -- data ostaniej zmiany statusu
     * @param transaction
     *            -- transakcja powiązana z bonem
     * @param uuid
     *            -- unikalny identyfikator transakcji płatności w bramce
     *
     *
     * @return obiekt <code>ICouponsPmtCoupon</code> opisujący bon.
     */
    public static ICouponsPmtCoupon createCoupon(String couponId, INumber amount, IDateTime validFrom, IDateTime validTo,
            String operationId, boolean cancelationIsPossible, String statusDescription, IDateTime statusDate,
            ICouponsPmtTransaction transaction, UUID uuid) {
        // Overload without displayableCode. The arguments go to TCoupon in the same order as the
        // parameters.
        return new TCoupon(couponId, amount, validFrom, validTo, operationId, cancelationIsPossible,
                statusDescription, statusDate, transaction, uuid);
    }

    /**
     * Ta metoda stworzy obiekt opisujący użyty bon.
     *
     * @param couponId
     *            -- ID bonu wewnątrz sieci
     * @param amount
     *            -- liczba określająca wartość bonu
     * @param validFrom
     *            -- data od której bon obowiązuje
     * @param validTo
     *            -- data do kiedy bon obowiązuje
     * @param operationId
     *            -- tekstowe ID operacji w bramce płatności
     * @param cancelationIsPossible
     *            -- parametr określający czy istnieje w bramce możliwość usunięcia bonu.
     * @param statusDescription
     *            -- opis statusu uzyskany z bramki dla tego bonu.
     * @param statusDate
     *            -- data ostaniej zmiany statusu
     * @param transaction
     *            -- transakcja powiązana z bonem
     * @param uuid
     *            -- unikalny identyfikator transakcji płatności w bramce
     * @param displayableCode
     *            -- kod bonu sformatowany do wyświetlania
     *
     *
     * @return obiekt <code>ICouponsPmtCoupon</code> opisujący bon.
     */
    public static ICouponsPmtCoupon createCoupon(String couponId, INumber amount, IDateTime validFrom, IDateTime validTo,
            String operationId, boolean cancelationIsPossible, String statusDescription, IDateTime statusDate,
            ICouponsPmtTransaction transaction, UUID uuid, String displayableCode) {
        // Same as the overload above, with displayableCode passed last.
        return new TCoupon(couponId, amount, validFrom, validTo, operationId, cancelationIsPossible,
                statusDescription, statusDate, transaction, uuid, displayableCode);
    }

    /**
     * Ta metoda stworzy obiekt opisujący kupon z pustymi informacjami dodatkowymi.
     *
     * @param serviceDescription
     *            -- opis serwisu
     * @param amount
     *            -- liczba określająca wartość bonu
     * @param validFrom
     *            -- data od której bon obowiązuje
     * @param validTo
     *            -- data do kiedy bon obowiązuje
     * @param code
     *            -- kod bonu
     * @param note
     *            -- notatka
     * @param amountType
     *            -- typ wartości bonu
     * @param isCouponNameNeeded
     *            -- czy wymagana jest nazwa bonu
     * @param isCodeUnique
     *            -- czy kod bonu jest unikalny
     * @param unformatedCode
     *            -- niesformatowany kod bonu
     *
     *
     * @return obiekt <code>ICouponsPmtCoupon</code> opisujący bon.
     */
    public static ICouponsPmtCoupon createCoupon(String serviceDescription, INumber amount, IDateTime validFrom,
            IDateTime validTo, String code, String note, ICouponsPmtCoupon.CouponAmountType amountType,
            boolean isCouponNameNeeded, boolean isCodeUnique, String unformatedCode) {
        // Always creates a coupon of type kupon. Its additional info is a placeholder: externalId
        // -1, state -1 and four empty strings.
        return new TCoupon(ICouponsPmtCoupon.CouponType.kupon, serviceDescription, amount, validFrom, validTo, code,
                amountType, note, isCouponNameNeeded, isCodeUnique,
                new TCouponAdditionalInfo(Integer.valueOf(-1), -1, "", "", "", ""), unformatedCode); //$NON-NLS-1$
    }

    /**
     * Ta metoda stworzy obiekt opisujący bon bez dat obowiązywania.
     *
     * @param couponTypeName
     *            -- typ bonu
     * @param amount
     *            -- liczba określająca wartość bonu
     * @param serviceDescription
     *            -- opis serwisu
     * @param note
     *            -- notatka
     * @param code
     *            -- kod bonu
     * @param additionalInfo
     *            -- dodatkowe informacje o bonie
     *
     *
     * @return obiekt <code>ICouponsPmtCoupon</code> opisujący bon.
     */
    public static ICouponsPmtCoupon createBon(ICouponsPmtCoupon.CouponType couponTypeName, INumber amount,
            String serviceDescription, String note, String code, ICouponsPmtCouponAddionalInfo additionalInfo) {
        // Creates a coupon with no validity dates (both null), an empty second argument, amount
        // type kwota, and both boolean flags false.
        return new TCoupon(couponTypeName, "", amount, null, null, serviceDescription, //$NON-NLS-1$
                ICouponsPmtCoupon.CouponAmountType.kwota, note, false, false, additionalInfo, code);

    }

    /**
     * Ta metoda stworzy obiekt opisujący dodatkowe informacje o bonze.
     *
     * @param externalId
     *            -- id bonu
     * @param name
     *            -- nazwa bonu
     * @param persistenceId
     *            -- persistenceId bonu.
     * @param marketingInfo
     *            -- informacje marketingowe
     * @param offerInfo
     *            -- informacja o kempanii
     * @param state
     *            -- stan bonu
     * @return obiekt <code>ICouponsPmtCouponAddionalInfo</code> z informacjami dodatkowymi.
     */
    public static ICouponsPmtCouponAddionalInfo createAddtionalInfo(Integer externalId, String name,
            String persistenceId, String marketingInfo, String offerInfo, int state) {
        // The constructor takes state second, so it sits in a different position from this
        // method's parameter list. Keep the mapping when reordering either one.
        return new TCouponAdditionalInfo(externalId, state, name, persistenceId, marketingInfo, offerInfo);
    }

}
