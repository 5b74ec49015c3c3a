package pl.com.galnolix.cardpayment.uposeft;

import pl.com.galnolix.cardpayment.ICardPaymentPrinter;

/**
 *
 * Interfejs obiektu wyjściowego dla metod Sale, Auth i Refund client-a UPOS eft
 *
 */
interface ISaleOutput {

    /**
     * Status transakcji
     *
     * @return zwraca status transakcji
     */
    TUposEftEnums.EEFTClientAPI_ResultCode getResultCode();

    /**
     * Sekwencyjny numer transakcji w bieżącej dobie rozrachunkowej (B==M)
     *
     * @return zwraca numer transakcji
     */
    int getTransactionNumber();

    /**
     * Podstawowy Numer konta (M==M)
     *
     * @return zwraca numer karty
     */
    String getPrimaryAccountNumber();

    /**
     * Numer autoryzacyjny (M==M)
     *
     * @return zwraca numer autoryzacji
     */
    String getApprovalCode();

    /**
     * Data ważności karty (M==B)
     *
     * @return zwraca date ważności karty
     */
    String getDateExpiration();

    /**
     * Data efektywna karty (M==B)
     *
     * @return zwraca date efektywności
     */
    String getDateEffective();

    /**
     * Data autoryzacji w formacie MMDD (M==M)
     *
     * @return zwraca date autoryzacji
     */
    String getDateTimeAuthorization();

    /**
     * Data zrealizowania transakcji w formacie MMDD (M==M)
     *
     * @return zwraca date transakcji
     */
    String getDateTimeTransaction();

    /**
     * Kwota autoryzacji > 0 musi być umieszczona na zestawieniu
     *
     * @return zwraca kwote autoryzacji
     */
    int getAmountAuthorized();

    /**
     * Wskaźnik Weryfikacji Użytkownika (M==M)
     *
     * @return zwraca wskaźnik weryfikacji
     */
    String getCardHolderVerificationIndicator();

    /**
     * Numer karty ze wskaźnikiem PAN/PAT (M==M)
     *
     * @return zwraca numer karty
     */
    int getCardSequenceNumber();

    /**
     * Kod kraju karty (?==B)
     *
     * @return zwraca kod kraju
     */
    String getCardCountryCode();

    /**
     * Wskaźnik sposobu wprowadzania danych karty (M==M)
     *
     * @return zwraca wskaźnik wprowadzania danych
     */
    String getCardDataInputModeIndicator();

    /**
     * Kod MCC / SIC (?==?)
     *
     * @return kod MCC
     */
    String getCommercialCode();

    /**
     * User-Friendly Name (M==M)
     *
     * @return zwraca nazwe karty
     */
    String getCardName();

    /**
     * Numer partii /dnia rozrachunkowego (M==M)
     *
     * @return zwraca numer dnia rozrachunkowego
     */
    int getBatchNumber();

    /**
     * Numer śladu audytowego (BigIndex!) Gdzie: 1..99999 - Syste Trace Audit
     * Number, 100000..999999 - Batch Trace Audit Number, 1000000..9999999 -
     * Transaction Trace Audit Number (M==M)
     *
     * @return zwraca numer śladu
     */
    int getSTAN();

    /**
     * Kod autoryzacji transakcji (M==M)
     *
     * @return zwraca kod autoryzacji
     */
    TUposEftEnums.EEFTClientAPI_AuthorizationSource getAuthorizationSourceCode();

    /**
     * Numer ref transakcji (M==M)
     *
     * @return zwraca numer referencji transackji
     */
    String getRetrievalReferenceNumber();

    /**
     * Przyczyna niezrealizowanej transakcji (M==B)
     *
     * @return zwraca niezrealizowane transakcje
     */
    TUposEftEnums.EEFTClientAPI_NonRealizedReason getNonRealizedReason();

    /**
     * Przyczyna nieudanej autoryzacji (M==B)
     *
     * @return zwraca przyczyne odmowy
     */
    TUposEftEnums.EEFTClientAPI_DeclineReason getDeclineReason();

    /**
     * Komunikat administratora A message of general characteristic (M==M)
     *
     * @return zwraca komunikat
     */
    String getMessage();

    /**
     * Informacja zwrotna dla Nabywcy lub Użytkownika / Komunikat POS“ powinien
     * być drukowany na kopii Receipt klienta (M==M)
     *
     * @return zwraca komunikat potwierdzający
     */
    String getMessage_Receipt();

    /**
     * Numer karty do wydruku na potwierdzeniu (M==M)
     *
     * @return zwraca numer karty do wydruku
     */
    String getPrimaryAccountNumber_Receipt();

    /**
     * odczytaj ten obiekt jako IEFTPrintableData
     *
     * @return zwraca dane możliwe do wydrukowania
     */
    ICardPaymentPrinter.IEFTPrintableData getObjectAsPrintableData();

    /**
     * Returns result code as a User-Friendly Message
     * Gets message related to returned ResultCode (M==B)
     *
     * @return code as message
     */
    String getResultCodeAsMessage();

    /**
     * Authorization type reported for this transaction, alongside getAuthorizationSourceCode.
     */
    TUposEftEnums.EEFTClientAPI_AuthorizationType getAuthorizationType();

    TUposEftEnums.EEFTClientAPI_AuthorizationType getAcquirerResponseReason();

    /**
     * Enum form of the cardholder verification method; getCardHolderVerificationIndicator returns
     * it as a string.
     */
    TUposEftEnums.EEFTClientAPI_CardHolderVerification getCardHolderVerification();

    /**
     * Whether the transaction was carried out. When it was not, getNonRealizedReason and
     * getDeclineReason hold the cause.
     */
    boolean getRealized();

    /**
     * Kod atorysacyjny transakcji
     * @return zwraca kod autoryzacyjny transakcji
     */
    String getCardAcceptorBusinessCode();
    /**
     * miejscowoś
     * @return zwraca miejscowość
     */
    String getCardAcceptorCity();
    /**
     * kod kraju podany przez acceptanta
     * @return zwraca kod kraju
     */    
    String getCardAcceptorCountryCode();
    /**
     * zwraca identyfikacje MID (merchant identyication)
     * @return zwraca MID
     */    
    String getCardAcceptorIdentificationCodeMID();
    /**
     * Unikalny identyfikator (punktu sprzedaży)
     * @return zwraca UID
     */
    String getCardAcceptorIdentificationCodeUID();
    /**
     * zwraca nazwę acceptanta
     * @return nazwę acceptanta
     */
    String getCardAcceptorName();
    /**
     * zwraca kod pocztowy
     * @return zwraca kod pocztowy
     */
    String getCardAcceptorPostalCode();
    /**
     * zwraca numer sklepu podany przez acceptanta
     * @return zwraca numer sklepu
     */
    String getCardAcceptorStoreNumber();
    /**
     * zwraca nazwę ulicy
     * @return zwraca nazwę ulicy
     */
    String getCardAcceptorStreet();
    /**
     * zwraca identyifkacje terminala
     * @return zwraca identyficayjną terminala
     */
    String getCardAcceptorTerminalIdentification();
    /**
     * zwraca numer terminala acceptanta
     * @return zwraca numer terminala
     */
    String getCardAcceptorTerminalNumber();
}
