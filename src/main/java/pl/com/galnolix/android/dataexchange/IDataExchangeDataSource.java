/*
 * Declares the calls that read data from the exchange partner and send data to it, each method
 * carrying UdrStruct values or returning a UdrClosableIterator. The interface itself fixes no
 * order of calls.
 */
package pl.com.galnolix.android.dataexchange;

import java.util.UUID;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;

public interface IDataExchangeDataSource {
	/**
	 * The only method here with no checked exception; every other one can fail with
	 * EDataExchangeException.
	 */
	void releaseConnection();

	/**
	 * Pobieranie pełnej struktury zestawu gastronomicznego
	 * 
	 * @param gastroSetId
	 *            id zestawu gastronomicznego
	 */
	UdrStruct readDataForGastroSet(int gastroSetId)
			throws EDataExchangeException;

	/**
	 * Synchronizacja zegara między pos-em a serwerem
	 * 
	 * @param posTime
	 *            czas lokalny stacji roboczej Pos-a
	 * @return czas serwera
	 */
	IDateTime sendAndReadTime(IDateTime posTime) throws EDataExchangeException;

	/**
	 * Takes a UdrStruct and returns one, while localParamWrite below takes a UdrStruct and returns
	 * nothing.
	 */
	UdrStruct localParamRead(UdrStruct param) throws EDataExchangeException;

	void localParamWrite(UdrStruct param) throws EDataExchangeException;

	/**
	 * @param uuid
	 *            unikalny identyfikator bazy danych
	 */
	UdrStruct sendDbUUID(UUID uuid) throws EDataExchangeException;

	/**
	 * Takes one UdrStruct and returns one, like the send methods below.
	 */
	UdrStruct sendEKopiaRaportuFiskalnego(UdrStruct listEKopiaRaportu)
			throws EDataExchangeException;

	/**
	 * Takes no argument but returns a UdrStruct; stopExchangeSession returns nothing.
	 */
	public UdrStruct startExchangeSession() throws EDataExchangeException;

	/**
	 * Each send method from here to sendDailyReport takes one UdrStruct and returns one UdrStruct.
	 */
	public UdrStruct sendProduct(UdrStruct listaTowarow)
			throws EDataExchangeException;

	public UdrStruct sendCustomer(UdrStruct listOfClients)
			throws EDataExchangeException;

	public UdrStruct sendInventory(UdrStruct listaAktualizacjiDokumentu)
			throws EDataExchangeException;

	public UdrStruct sendReceipt(UdrStruct listOfReceipt)
			throws EDataExchangeException;

	public UdrStruct sendReceiptRefund(UdrStruct listOfReceiptRefunds)
			throws EDataExchangeException;

	public UdrStruct sendInvoice(UdrStruct listaZam)
			throws EDataExchangeException;

	public UdrStruct sendExternalIssue(UdrStruct listaZam)
			throws EDataExchangeException;

	public UdrStruct sendOperator(UdrStruct listaZam)
			throws EDataExchangeException;

	public UdrStruct sendInvoiceVat(UdrStruct listaZam)
			throws EDataExchangeException;

	public UdrStruct sendDailyReport(UdrStruct listaZam)
			throws EDataExchangeException;

	public void stopExchangeSession() throws EDataExchangeException;

	/**
	 * Returns nothing, so only an EDataExchangeException shows that the call failed.
	 */
	void deleteEKopieRaportFiskalny(UdrStruct ListOfEKopie)
			throws EDataExchangeException;

	/**
	 * The initDb methods each take a UdrStruct reqDataTyp; most return a UdrStruct.
	 */
	UdrStruct initDbUnitName(UdrStruct reqDataTyp)
			throws EDataExchangeException;

	UdrStruct initDbCurrency(UdrStruct reqDataTyp)
			throws EDataExchangeException;

	UdrStruct initDbProductGroup(UdrStruct reqDataTyp)
			throws EDataExchangeException;

	/**
	 * Returns nothing, like initDbGastroSet and initDbDiscountLevel, so a failure shows only as an
	 * exception.
	 */
	void initDbProductGroupTree(UdrStruct reqDataTyp)
			throws EDataExchangeException;

	UdrStruct initDbPaymentForm(UdrStruct reqDataTyp)
			throws EDataExchangeException;

	UdrStruct initDbVatRate(UdrStruct reqDataTyp) throws EDataExchangeException;

	void initDbGastroSet(UdrStruct reqDataTyp)
			throws EDataExchangeException;

	UdrStruct initDbBarcodeFormat(UdrStruct reqDataTyp)
			throws EDataExchangeException;

	UdrStruct initDbCustomerCardFormat(UdrStruct reqDataTyp)
			throws EDataExchangeException;

	/**
	 * Pobiera informacje o sklepie
	 * 
	 * @param aShopNumber
	 *            id sklepu
	 */
	UdrStruct readShopInfo(Integer aShopNumber) throws EDataExchangeException;

	/**
	 * Takes and returns a UdrStruct, matching the other initDb methods that have results.
	 */
	UdrStruct initDbRegula(UdrStruct reqDataTyp)
			throws EDataExchangeException;
 
	void initDbDiscountLevel(UdrStruct reqDataTyp)
			throws EDataExchangeException;

	/**
	 * Pobiera formaty kart kupieckich
	 */
	UdrStruct readCustomerCardFormats() throws EDataExchangeException;

	/**
	 * Pobiera zmienione od danej chwili Customery
	 */
	UdrClosableIterator readCustomersByTime(IDateTime dateTime, boolean b)
			throws EDataExchangeException;

	/**
	 * Pobiera formaty numerów dokumentów
	 */
	UdrClosableIterator readDocNumberFormats() throws EDataExchangeException;

	/**
	 * Pobieranie zmienionych /nowych produktów od podanej daty
	 */
	UdrClosableIterator readProductsByTime(IDateTime aDate, int oId,
			boolean aFlag) throws EDataExchangeException;

	/**
	 * The only method returning a UdrClosableIterator that takes a UdrStruct argument; the list
	 * reads below take no arguments.
	 */
	UdrClosableIterator readWebRulesDiscountLoyaltySystem(UdrStruct listOfProducts)
			throws EDataExchangeException;

	/**
	 * From here the reads return a UdrClosableIterator, except readReceiptFooter, which returns a
	 * single UdrStruct.
	 */
	UdrClosableIterator readCurrencies() throws EDataExchangeException;

	UdrClosableIterator readPaymentForms() throws EDataExchangeException;

	UdrClosableIterator readProductGroups() throws EDataExchangeException;

	UdrClosableIterator readBarcodeFormats() throws EDataExchangeException;

	/**
	 * Returns a single UdrStruct instead of an iterator, unlike the other argument-free reads
	 * around it.
	 */
	UdrStruct readReceiptFooter() throws EDataExchangeException;

	UdrClosableIterator readUnitNames() throws EDataExchangeException;

	UdrClosableIterator readVatRates() throws EDataExchangeException;

	UdrClosableIterator readDiscountLevel() throws EDataExchangeException;

	UdrClosableIterator readOperators() throws EDataExchangeException;

	/**
	 * Like the other list reads, takes no argument and returns a UdrClosableIterator.
	 */
	UdrClosableIterator readProfiles() throws EDataExchangeException;

}
