package pl.com.galnolix.pcloyaltyinterface;

import java.util.ArrayList;

import pl.com.galnolix.pcpos7dataexchange.base.IPosImportData;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.AWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Storage and configuration access used by the loyalty service; implementations supply the
 * database side. The two request-id methods carry the same documented contract and differ only in
 * the declared exception. Callers that must react to a failed id generation use
 * getRequestIdWithThrow and catch TPCLoyaltyRequestIdException. Rule ids for incomplete imports
 * and for missing graphics are written as Integer[] and read back as ArrayList<Integer>. Each
 * write/read pair must therefore use the same stored form, or ids saved by one run are lost to the
 * next. readConfigValue and writeConfigValue address a parameter by group and name, matching the
 * ConfigParamGroup and ConfigParamName values in TPCLoyaltyConstants. writeOfflinePoints takes
 * points and purchase amount as INumber together with shop, cash desk and time. writeWebRule
 * returns one import status per rule, the same type IPCLoyaltyServiceListener receives for
 * incomplete rules.
 */
public interface IPCLoyaltyServiceDataProvider {

    /**
     * Zwraca pierwszy znaleziony kod waluty domyślnej
     * 
     * @return String
     */
    String getFirstDefaultCurrencyCode();

    /**
     * Generuje unikalny identyfikator żądania.
     *
     * @return Identyfikator żądania
     * 
     * @throws Exception Wyjątek informacyjny
     */
    INumber getRequestId() throws Exception;

    /**
     * Generuje unikalny identyfikator żądania.
     *
     * @return Identyfikator żądania
     * @throws TPCLoyaltyRequestIdException Wyjątek informacyjny
     */
    INumber getRequestIdWithThrow() throws TPCLoyaltyRequestIdException;

    /**
     * Przygotowuje numer dokumentu
     * 
     * @param saleTransactionInfo Obiekt zawierający informacje o transakcji
     * @return Numer dokumentu
     */
    String prepareDocNumber(ISaleTransactionInfo saleTransactionInfo);

    /**
     * Odczytuje z bazy danych konfiguracji parametr
     * 
     * @param groupName Nazwa grupy w ktorej znajduje się parametr
     * @param name      Nazwa parametru
     * @return Wartość parametru
     * 
     * @throws Exception Wyjątek informacyjny
     */
    String readConfigValue(String groupName, String name) throws Exception;

    /**
     * Odczytuje identyfikatory reguł które nie zostały w pełni zaimportowane
     * 
     * @return Identyfikatory reguł
     */
    ArrayList<Integer> readInCompletedImportedRule();

    /**
     * Odczytuje identyfikatory reguł dla których nie zostały pobrane grafiki
     * 
     * @return Identyfikatory reguł
     */
    ArrayList<Integer> readIncompletedImportedGraphicsForRule();

    /**
     * Odczytuje z bazy danych transakcje offline
     *
     * @return Iterator do listy
     */
    UdrClosableIterator readOfflineTransaction();

    /**
     * Odczytuje z bazy danych reguły promocyjne
     * 
     * @param ruleId Identyfikator reguły promocyjnej
     * @return Tablica obiektów promocji
     */
    IWebLoyaltyDiscountRule[] readWebLoyaltyDiscountRules(Integer ruleId);

    /**
     * Zwraca czas importu ostatnich danych
     * 
     * @return Czas importu
     * @throws Exception Wyjątek informacyjny
     */
    IDateTime readWebRuleTimeImport() throws Exception;

    /**
     * Usuwa wszystkie reguły web
     * 
     * @throws Exception Wyjątek informacyjny
     */
    void removeAllWebRule() throws Exception;

    /**
     * Wyczyszczenie pola ExternalId przy regule sumowania punktów
     */
    void repairInvalidExternalIdInt5OnPointsRule();

    /**
     * Ustawia parametry wewnątrz obiektu implementującego interface
     *
     * @param isBusyReloadImage Czy zajęta jest usługa przeladowywania obrazów
     * @param forceLoad         Wymuszenie ładowania
     */
    void setParams(boolean isBusyReloadImage, boolean forceLoad);

    /**
     * Zapisuje do bazy danych konfiguracji parametr
     * 
     * @param groupName Nazwa grupy w ktorej znajduje się parametr
     * @param name      Nazwa parametru
     * @param value     Wartość parametru
     * 
     * @throws Exception Wyjątek informacyjny
     */
    void writeConfigValue(String groupName, String name, String value) throws Exception;

    /**
     * Zapisuje grafiki dla zapisanych reguł
     * 
     * @param list Lista reguł
     */
    void writeImagesForSavedRules(String list);

    /**
     * Zapisuje identyfikatory reguł które nie zostały w pełni zaimportowane
     * 
     * @param ruleIds Identyfikatory reguł
     */
    void writeInCompletedImportedRule(Integer[] ruleIds);

    /**
     * Zapisuje identyfikatory reguł dla których nie zostały pobrane grafiki
     * 
     * @param ruleIds Identyfikatory reguł
     */
    void writeIncompletedImportedGraphicsForRule(Integer[] ruleIds);

    /**
     * Zapisuje offline wyliczone punkty
     * 
     * @param shopId           Identyfikator sklepu
     * @param cashDeskId       Numer kasy
     * @param points           Ilość punktów
     * @param dateTime         Czas operacji
     * @param purchaseAmount   Kwota zakupionych towarów
     * @throws Exception Wyjątek informacyjny
     */
    void writeOfflinePoints(int shopId, int cashDeskId, INumber points, IDateTime dateTime, 
                            INumber purchaseAmount) throws Exception;

    /**
     * Zapis reguły
     *
     * @param typeRule   Dane reguły
     * @param importRuleType      Tryb importowania
     * 
     * @return Status importu reguły
     * 
     * @throws Exception Wyjątek informacyjny
     */
    IPosImportData.IRuleImportStatus writeWebRule(UdrStruct typeRule, AWebLoyaltyDiscountRule.ImportRuleType importRuleType) 
            throws Exception;

    /**
     * Zapisuje czas importu reguł promocyjnych
     * 
     * @param timeImport Czas importu
     * @throws Exception Wyjątek informacyjny
     */
    void writeWebRuleTimeImport(IDateTime timeImport) throws Exception;
} // IPCLoyaltyServiceDataProvider
