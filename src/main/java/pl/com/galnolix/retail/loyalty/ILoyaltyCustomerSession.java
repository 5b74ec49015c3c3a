package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.retail.customers.ICustomerCardInfo;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.paymentform.IPaymentForm;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * ILoyaltyCustomerSession Interfejs obsługi transakcji programu lojalnościowego
 *
 */
public interface ILoyaltyCustomerSession {

    /**
     * Zwraca informacje o karcie klienta skojarzonej z sesją
     *
     * @return informacje o karcie
     */
    public ICustomerCardInfo getCardInfo();

    /**
     * Nazwa kontrahenta
     *
     * @return Zwraca nazwę kontrahenta
     */
    public String getCustomerName() throws ELoyaltyException;

    /**
     * Czy udało się poprawnie przeanalizować kartę lub uwierzytelnić kontrahenta. Oznacza to że sesja będzie już prawidłowa. false znaczy, że dane
     * identyfikacyjne podane nie są poprawne
     *
     * @return true gdy zaakceptowano
     */
    public boolean isAccepted() throws ELoyaltyException;

    /**
     * Informacje o koncie klienta
     *
     * @return informacje o koncie
     */
    public ILoyaltyAccountInfo getAccountInfo() throws ELoyaltyException;

    /**
     * Tworzy sesję punktów
     *
     * @param id identyfikator systemu punktowego
     * @param transactionInfo informacje o transakcji
     * @return obiekt realizujący sesje punktową
     */
    public ILoyaltyPointsSession createPointsSession(UdrIdentifier id, ISaleTransactionInfo transactionInfo);

    /**
     * Jeśli nie jest rzucany wyjątek to znaczy, że transakcja jest zgodna z wymogami programu lojalnościowego.
     *
     * @param transactionInfo informacje o paragonie
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public void transactionVerify(ISaleTransactionInfo transactionInfo) throws ELoyaltyException;

    /**
     * Podsumowanie paragonu
     *
     * @param discountSetter interface zmiany rabatu
     * @return podsumowanie paragonu
     */
    public ISaleTransactionInfo.ISaleSubtotalInfo receiptSubtotal(ILoyaltyDiscountSetter discountSetter);

    /**
     * Oblicza rabaty dla transakcji programu lojalnościowego.
     *
     * @param discountSetter interface do zmiany rabatu
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public void calculateDiscount(ILoyaltyDiscountSetter discountSetter) throws ELoyaltyException;

    /**
     * Obsługa zdarzenia użycia formy płatności
     *
     * @param paymentType typ płatności
     * @param paymentCode kod płatności
     * @param discountSetter interface zmiany rabatu
     */
    public void notifyPaymentFormUsed(IPaymentForm.PaymentType paymentType, String paymentCode, ILoyaltyDiscountSetter discountSetter);

    /**
     * Powiadomienie o zakończeniu paragonu
     *
     * @param receiptCompleted true jeśli paragon został zakończony
     * @param transactionInfo informacje o transakcji
     */
    public void receiptCompleted(boolean receiptCompleted, ISaleTransactionInfo transactionInfo);

    /**
     * Czy dostępne są informacje o kliencie
     *
     * @return true gdy są informacje o kliencie
     */
    boolean isCustomerInfo();

    /**
     * Czy ustawiony jest rabat manualny
     *
     * @return true istnieje manualny rabat
     */
    public boolean isManualDiscountSet();

    /**
     * Rabat manualny
     *
     * @return rabat manualny
     */
    public IDiscount getManualDiscount();

    /**
     * Ustawienie rabatu manualnego
     *
     * @param discount dane rabatu
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public void setManualDiscount(IDiscount discount) throws ELoyaltyException;

    /**
     * Czy rabat manualny nadpisuje rabat automatyczny
     *
     * @return true gdy rabat manualny nadpisuje rabat automatyczny
     */
    public boolean isManualDiscountOverride();

    /**
     * Ustalenie rabatu manualnego na konkretną pozycję
     *
     * @param itemIndex indeks pozycji
     * @param discount nowy rabat
     * @param discountFrom źródło rabatu
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    void setManualItemDiscount(int itemIndex, IDiscount discount, ILoyaltyDiscountSetter.IDiscountFrom discountFrom) throws ELoyaltyException;

    /**
     * Czy obowiązuje ta sama reguła rabatowa
     *
     * @return true gdy reguła rabatowa jest ta sama
     */
    boolean isTheSameDiscountRule();

    /**
     * Ponowne wczytanie reguły rabatowej
     *
     * @return true gdy się udało
     */
    public boolean reloadDiscountRule();

    /**
     * Przeliczenie rabatów dla zmienionych pozycji paragonu
     *
     * @param discountSetter interface zmiany rabatu
     * @param changedLines numery zmienionych pozycji
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public void calculateDiscountChangedLines(ILoyaltyDiscountSetter discountSetter, int[] changedLines) throws ELoyaltyException;

    /**
     * Czyszczenie rabatów
     *
     * @param discountSetter interface zmiany rabatu
     */
    public void clearRateDiscounts(ILoyaltyDiscountSetter discountSetter) throws ELoyaltyException;

    /**
     * Przekazanie informacji o kuponach
     *
     * @param loyaltyCouponInfo info o kuponach do użycia
     */
    public void setCouponsList(ISaleTransactionInfo.ILoyaltyCouponInfo loyaltyCouponInfo);

    /**
     * Wyłączenie rabatu z karty
     *
     * @param isIgnore true wyłącza rabat z karty
     */
    public void setIsCardDiscountDisabled(boolean isIgnore);

    /**
     * Kupony sesji
     *
     * @return kupony
     */
    public ICouponsPmtCoupon[] getCoupon();

    /**
     * Kupony i vouchery online
     *
     * @return kupony do druku
     */
    public ICouponsPmtCoupon[] getCouponsAndVouchersOnline();

    /**
     * Czy dozwolony jest dodatkowy rabat danego typu i wysokości
     *
     * @param discountType typ rabatu
     * @param discountRate wysokość rabatu
     * @return true gdy rabat jest dozwolony
     */
    public boolean isAdditionalDiscountAllowed(IDiscount.DiscountType discountType, INumber discountRate);

    /**
     * Wyłączenie reguł rabatowych
     *
     * @param disabled true znaczy, że reguły rabatowe mają być ignorowane
     */
    public void setDiscountRulesDisabled(boolean disabled);

    /**
     * Czy reguły rabatowe są wyłączone
     *
     * @return true znaczy, że reguły rabatowe są ignorowane
     */
    public boolean isDiscountRulesDisabled();

    /**
     * Domyślna stawka rabatu
     *
     * @return domyślny rabat w transakcji
     * @throws pl.com.galnolix.retail.loyalty.ELoyaltyException
     */
    public INumber getDefaultDiscountRate() throws ELoyaltyException;

    /**
     * Ustalenie wartości rabatu procentowego
     *
     * @param discount nowa wartość rabatu
     */
    public void setRabatProcKDR(INumber discount) throws ELoyaltyException;

    /**
     * Powód odrzucenia
     *
     * @return powód odrzucenia
     */
    public String getRejectionReason();

    /**
     * Usuwa info o wykorzystanych płatnościach
     *
     * @param discountSetter interface zmiany rabatu
     */
    public void clearUsedPaymentFormInfo(ILoyaltyDiscountSetter discountSetter);

    /**
     * Domyślny poziom ceny klienta
     *
     * @return poziom ceny
     */
    public int getCustomerDefaultPriceLevel();

    /**
     * Ustawienie tablicy reguł rabatowych
     *
     * @param webLoyaltyDiscountRules reguły rabatowe
     */
    public void setWebRuleTab(IWebLoyaltyDiscountRule[] webLoyaltyDiscountRules);

}
