package pl.com.galnolix.cardpayment.uposeft;

import pl.com.galnolix.retail.shopinfo.IShopInfo;

/**
 *
 * Interfejs obiektu wejściowego dla metod Sale, Auth i Refund client-a UPOS eft
 *
 */
interface ISaleInput {

    /**
     * Typy identyfikacji karty
     */
    enum EEFTClientAPI_CardDataInputMode {

        /**
         * This mode decides which card fields below are meaningful: track data for magnetic stripe
         * reads, account number and dates for key entry.
         */
        eEFTClientAPI_CDIM_Unspecified, // Wartość niekreślona
        eEFTClientAPI_CDIM_MagneticStripeRead, // Dane pochodzą z paska magnetycznego
        eEFTClientAPI_CDIM_KeyEntered, // Dane wprowadzone klawiaturą
        eEFTClientAPI_CDIM_ICC, // Karta z chipem (smart card)
        eEFTClientAPI_CDIM_ManualNoTerminal, // Transakcja wykonana ręcznie - nie na terminalu
        eEFTClientAPI_CDIM_BarCode, //Dane pochodzę z kodu kreskowego
        eEFTClientAPI_CDIM_OCR, //Dane pochodzą może być OCR Optyczne rozponawanie danych
        eEFTClientAPI_CDIM_MSRTrack1, // Wykorzystany jest paska magnetyczny track 1
        eEFTClientAPI_CDIM_MSRTrack2 // Wykorzystany jest paska magnetyczny track 2
    };

    /**
     * Tryb identyfikacji karty
     *
     * @return wartość wyliczenia typu EEFTClientAPI_CardDataInputMode
     */
    EEFTClientAPI_CardDataInputMode getCardDataInputMode();

    /**
     * Wartość transakcji w kopiejkach
     *
     * @return kwota transakcji
     */
    int getAmountTransaction();

    /**
     * Informacja z paska 1 jeśli CardDataInputMode ==
     * eEFTClientAPI_CDIM_MagneticStripeRead (B==B)
     *
     * @return dane z paska 1
     */
    String getTrack1Data();

    /**
     * Informacja z paska 2 jeśli CardDataInputMode ==
     * eEFTClientAPI_CDIM_MagneticStripeRead REF ISO/IEC 7813 and ISO/IEC 4909
     * (B==B)
     *
     * @return informacja z paska 2
     */
    String getTrack2Data();

    /**
     * Informacja z paska 3 jeśli CardDataInputMode ==
     * eEFTClientAPI_CDIM_MagneticStripeRead REF ISO/IEC 4909 (B==B)
     *
     * @return informacja z paska 3
     */
    String getTrack3Data();

    /**
     * Numer karty, ustawia EFTClientAPI tylko wtedy gdy CardDataInputMode ==
     * eEFTClientAPI_CDIM_KeyEntered (B==B)
     *
     * @return numer karty
     */
    String getPrimaryAccountNumber();

    /**
     * Okres ważności karty na awersie "MM/RR gdy CardDataInputMode ==
     * eEFTClientAPI_CDIM_KeyEntered (M==B)
     *
     * @return data ważności
     */
    String getDateExpiration();

    /**
     * Numer kasy z RCP (M==M)
     *
     * @return numer kasy
     */
    int getCashierNumber();

    /**
     * Nazwa kasjera z RCP (M==M)
     *
     * @return nazwa kasjera
     */
    String getCashierName();

    /**
     * Data początku ważności karty gdy CardDataInputMode ==
     * eEFTClientAPI_CDIM_KeyEntered (M==B)
     *
     * @return data efektywna karty
     */
    String getDateEffective();

    /**
     * Ograniczenie czasowe procesu, jeśli 0 wtedy klient EFTClientAPI nie
     * ustawia żadnych ograniczeń czasowych. W sekundach (M==B)
     *
     * @return ograniczenie czasowe
     */
    int getTimeout();

    /**
     * Transaction number assigned on the POS side, separate from the terminal's sequential number
     * returned by ISaleOutput.getTransactionNumber.
     */
    int getPOSTransactionNumber();

    /**
     * Number of the POS issuing the request; IPrintInput carries a field of the same name for the
     * printed confirmation.
     */
    int getPOSNumber();

    IShopInfo getShopInfo();

    String getAddress();
}
