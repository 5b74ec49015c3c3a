package pl.com.galnolix.cardpayment.uposeft;

import pl.com.galnolix.cardpayment.ICardPaymentPrinter;

/**
 * Interfejs zwrotnego wywołania użytkownika komponentu UPOS eft
 *
 */
interface IUposEftCallback {

    /**
     * Obiekt wejściowy callback Info
     *
     * Czyli jak będziemy porzebowali informacji trzeba dany parametr ustawic
     * na wartość true
     */
    interface IInfoInput {

        /**
         * Potrzebny potwierdzenie bossa -> true/false(zwraca boolean)
         *
         * @return true/false
         */
        boolean isBossPasswordNeeded();

        /**
         * Potrzebna wartość autoryzacji -> true/false(zwraca boolean)
         *
         * @return true/false
         */
        boolean isApprovalCodeNeeded();

        /**
         * Potrzebny kod handlowy - > true/false(zwraca boolean)
         *
         * @return true/false
         */
        boolean isCommercialCodeNeeded();

        /**
         * Kod PAN/PAT
         *
         * @return zwraca PAN/PAT
         */
        String getPrimaryAccountNumber();

        /**
         * Data ważności -> ddmmrr(zwraca string)
         *
         * @return data ważności
         */
        String getDateExpiration();

        /**
         * Data efektywna -> ddmmrr(zwraca string)
         *
         * @return date efektywna
         */
        String getDateEffective();

        /**
         * Numer telefonu do autoryzacji telefonicznej
         *
         * @return zwraca numer telefonu
         */
        String getReferralPhoneNumber();

        /**
         * Kod autoryzyjny acceptanta
         *
         * @return zwraca kod autoryzyjny
         */
        String getCardAcceptorBusinessCode();

        /**
         * miastro
         *
         * @return zwraca miasto
         */
        String getCardAcceptorCity();

        /**
         * Kod kraju w standardzie ISO 3166
         *
         * @return zwraca kod kraju
         */
        String getCardAcceptorCountryCode();

        /**
         * Kod identyfikujący akceptanta
         *
         * @return zwraca kod identyfikacyjny
         */
        String getCardAcceptorIdentificationCodeMID();

        /**
         * Kod identyfikacyjny pkt sprzedaży
         *
         * @return zwraca kid identyfikacyjny
         */
        String getCardAcceptorIdentificationCodeUID();

        /**
         * Nazwa akceptanta
         *
         * @return zwraca nazwę akceptanta
         */
        String getCardAcceptorName();

        /**
         * Kod pocztowy
         *
         * @return zwraca kod pocztowy
         */
        String getCardAcceptorPostalCode();

        /**
         * zwraca kod sklepu
         *
         * @return zwraca pod sklepu
         */
        String getCardAcceptorStoreNumber();

        /**
         * zwraca nazwę ulicy
         *
         * @return nazwę ulicy
         */
        String getCardAcceptorStreet();

        /**
         * kod identyfikacji terminala
         *
         * @return zwraca string
         */
        String getCardAcceptorTerminalIdentification();

        /**
         * zwraca kod terminala
         *
         * @return zwraca kod termianla
         */
        String getCardAcceptorTerminalNumber();

        /**
         * Nazwa wydawcy transakcji
         *
         * @return zwraca nazwę agenta/wydawcy
         */
        String getCardName();

        /**
         * zwraca kod MCC
         *
         * @return kod MCC
         */
        TUposEftEnums.EEFTClientAPI_CommercialCodeType getCommercialCodeType();
    }

    /**
     * Obiekt wyjściowy callback Info
     */
    interface IInfoOutput {

        /**
         * Haslo boss
         *
         * @return zwraca boss passwd
         */
        String getBossPassword();

        /**
         * kod autoryzacji
         *
         * @return zwraca numer autoryzacji
         */
        String getApprovalCode();

        /**
         * zwraca true/false
         *
         * @return zwraca true/false
         */
        boolean getReverse();

        /**
         * przyczyna reverse
         *
         * @return zwraca przyczyne reverse
         */
        TUposEftEnums.EEFTClientAPI_ReverseReason getReverseReason();

        /**
         * numer handlu
         *
         * @return zwraca kod
         */
        String getCommercialCode();

    }

    /**
     * Obiekt wejściowy callback Print -> dane do wydrukowania
     */
    interface IPrintInput {

        /**
         * Rodzaj transakcji -> IssuerIdentifactor
         *
         * @see EEFTClientAPI_TransactionType
         *
         * @return zwraca typ tranzacji
         */
        TUposEftEnums.EEFTClientAPI_TransactionType getTransactionType();

        /**
         * Kod atoryzacji transakcji
         *
         * @return zwraca kod transakcji
         */
        TUposEftEnums.EEFTClientAPI_AuthorizationSource getAuthorizationSourceCode();

        /**
         * Metoda weryfikacji posiadacza karty
         *
         * @return zwraca kod weryfikacji
         */
        TUposEftEnums.EEFTClientAPI_CardHolderVerification getCardHolderVerification();

        /**
         * Wskaźnik metody weryfikacji
         *
         * @return wskażnik weryfikacji
         */
        String getCardHolderVerificationIndicator();

        /**
         * Jak wprowadzneo dane do terminala
         *
         * @return zwraca dane wprowadzenia danych
         */
        String getCardDataInputModeIndicator();

        /**
         * PAN posiadacza karty wydrukowane przez POS
         *
         * @return zwraca pan pos
         */
        String getPrimaryAccountNumber_Receipt();

        /**
         * Data ważności
         *
         * @return zwraca date waznosci
         */
        String getDateExpiration();

        /**
         * Nazwa wydawcy transakcji
         *
         * @return zwraca nazwę wydawcy
         */
        String getCardName();

        /**
         * Kod handlu/transakcji
         *
         * @return zwraca kod handlu
         */
        String getCommercialCode();

        /**
         * Identyfikator MID akceptanta
         *
         * @return zwraca MID
         */
        String getCardAcceptorIdentificationCodeMID();

        /**
         * Identyfikator terminala
         *
         * @return zwraca terminal
         */
        String getCardAcceptorTerminalIdentification();

        /**
         * numer kasy
         *
         * @return zwraca numer kasy
         */
        int getPOSNumber();

        /**
         * Data i czas transakcji
         *
         * @return zwraca DT
         */
        String getDateTimeTransaction();

        /**
         * Numer partii
         *
         * @return zwraca numer partii
         */
        int getBatchNumber();

        /**
         * Numer sekwencyjny partii / transakcji od POSTransactionIdentifier
         *
         * @return zwraca liczbe partii/transakcji
         */
        int getPOSTransactionNumber();

        /**
         * STAN
         *
         * @return zwraca STAN
         */
        int getSTAN();

        /**
         * Numer transakcji dnia
         *
         * @return zwraca numer transakcji dnia
         */
        int getTransactionNumber();

        /**
         * Kwota transakcji
         *
         * @return zwraca kwote transakcji
         */
        int getAmountTransaction();

        /**
         * Approval code of the authorized transaction, for the printed confirmation.
         */
        String getApprovalCode();

        /**
         * Zwraca obiekt na potrzeby drukowania
         *
         * @return zwraca obiekt na potrzeby drukowania
         */
        ICardPaymentPrinter.IEFTPrintableData getObjectAsPrintableData();
    }

    /**
     * Metoda Callback CallbackInfo
     *
     * @param input obiekt wejściowy
     * @return output dane wyjściowe
     */
    IInfoOutput eftCallbackInfo(IInfoInput input);

    /**
     * Metoda Callback CallbackPrint
     *
     * @param input obiekt wejściowy
     * @return false gdzy błąd/przerwanie wydruku
     */
    boolean eftCallbackPrintApproval(IPrintInput input);

    /**
     * Callback CallbackStatus
     *
     * @param message komunikat
     * @param status identyfikator
     */
    void eftCallbackStatus(String message, int status);

    /**
     * Invoked by the EFT server through the listener given to IEftServer.setCallbackListener; the
     * server reads the boolean result.
     */
    boolean eftCallbackClose();
}
