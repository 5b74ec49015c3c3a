/*
 * Declares the calls a client makes to the store-chain server: session control, local parameters,
 * reading and initialising reference data, sending documents and master records, and POS
 * registration and exchange requests. Almost every call takes or returns UdrStruct records. Lists
 * of rows come back as UdrClosableIterator instead. Every method reports failure by throwing
 * EStoreServerDsException, so callers handle one checked exception type for the whole service.
 */
package pl.com.galnolix.android.retail.storechainclient;

import java.util.UUID;

import pl.com.galnolix.android.retail.storechainworker.EStoreServerDsException;
import pl.com.galnolix.remoteresources.client.IBaseClientService;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;

public interface IStoreChainClientService extends IBaseClientService {
		
	// Uogólnione
	//-------------------------------
	void stopSession() throws EStoreServerDsException;
	/**
	 * Takes a UdrStruct describing the parameter and returns a UdrStruct. The write counterpart
	 * below takes the same kind of struct and returns nothing.
	 */
	UdrStruct localParamRead(UdrStruct _localParameter) throws  EStoreServerDsException; 
	void localParamWrite(UdrStruct _localParameter) throws EStoreServerDsException; 
	/**
	 * Unlike most methods here, takes plain Java values instead of a UdrStruct: a printer code and
	 * name, two boolean flags, an int array of service instances and a function-number string. The
	 * session result comes back as a UdrStruct.
	 */
	UdrStruct startSessionAsPrinter( int logonPrinterCode, String logonPrinterName, 
										boolean printAsFiscalPrinter, boolean printEcrj,
								   		int[] printEcrjServicesInstance, 
								   		String inFunctionNumber) throws EStoreServerDsException;
	UdrStruct readDataForGastroSet( int productId ) throws EStoreServerDsException;
	
	// Synchronizacja baz danych
	//--------------------------------
	UdrClosableIterator readPaymentForms() throws EStoreServerDsException;
	UdrStruct initDbPaymentForm(UdrStruct _paramDbPayment) throws EStoreServerDsException;
	UdrClosableIterator readProductGroups() throws EStoreServerDsException;
	UdrStruct initDbProductGroup(UdrStruct _paramDbProdGr) throws EStoreServerDsException;
	/**
	 * Unlike the neighbouring initDb calls, this one returns nothing, so the caller only learns of
	 * failure through the exception.
	 */
	void initDbProductGroupTree(UdrStruct paramDbTree) throws EStoreServerDsException;
	UdrClosableIterator readUnitNames() throws EStoreServerDsException;
	UdrStruct initDbUnitName(UdrStruct _paramDbUnitName) throws EStoreServerDsException;
	UdrClosableIterator readVatRates() throws EStoreServerDsException;
	UdrStruct initDbVatRate(UdrStruct _paramDbVatRate) throws EStoreServerDsException;
	UdrStruct initDbBarcodeFormat(UdrStruct _paramDbBarcode) throws EStoreServerDsException;
	UdrClosableIterator readBarcodeFormats() throws EStoreServerDsException;
	UdrStruct initDbCustomerCardFormat(UdrStruct paramDbCustoFor) throws EStoreServerDsException;
	/**
	 * Returns a single UdrStruct rather than an iterator, unlike the other format and currency
	 * reads.
	 */
	UdrStruct readCustomerCardFormats() throws EStoreServerDsException;
	UdrStruct initDbCurrency(UdrStruct _paramDbCurrency) throws EStoreServerDsException;
	UdrClosableIterator readCurrencies() throws EStoreServerDsException;
	
	UdrClosableIterator readProfiles() throws EStoreServerDsException;	
	UdrClosableIterator readOperators() throws EStoreServerDsException;
	/**
	 * Both time-based reads take an IDateTime and a changeTimeDb flag. The product variant also
	 * takes maxItemCount.
	 */
	UdrClosableIterator readCustomersByTime( IDateTime dateTime, boolean changeTimeDb ) throws EStoreServerDsException;
	UdrClosableIterator readDocNumberFormats() throws EStoreServerDsException;
	UdrClosableIterator readDiscountLevel() throws EStoreServerDsException;
	UdrClosableIterator readProductsByTime( IDateTime dateTime, int maxItemCount, boolean changeTimeDb ) throws EStoreServerDsException;
	
	UdrStruct initDbRegula(UdrStruct _paramRegula) throws EStoreServerDsException;	
	UdrStruct readReceiptFooter() throws EStoreServerDsException;
	
	void initDbGastroSet( UdrStruct paramGastroSet ) throws EStoreServerDsException;
	void deleteEKopieRaportFiskalny(UdrStruct paramDb) throws EStoreServerDsException;
	
	void initDbDiscountLevel( UdrStruct paramDiscountLevel ) throws EStoreServerDsException;
	
	//----------------------------------------------------------------------------------------------
	
	UdrStruct dbxSendDailyFiscalReport(UdrStruct _docBuilder) throws EStoreServerDsException;
	/**
	 * Each dbx send takes one document or record as a UdrStruct and returns the server's UdrStruct
	 * reply. The exception is dbxSendDbUUID, which takes a java.util.UUID.
	 */
	UdrStruct dbxSendReceipt(UdrStruct _docBuilder) throws EStoreServerDsException;
	UdrStruct dbxSendReceiptRefund(UdrStruct _docBuilder) throws EStoreServerDsException;
	UdrStruct dbxSendInvoice(UdrStruct _docBuilder) throws EStoreServerDsException;	
	UdrStruct dbxSendInvoiceVat( UdrStruct _docBuilder) throws EStoreServerDsException;
	UdrStruct dbxSendInventory( UdrStruct _docBuilder) throws EStoreServerDsException;
	UdrStruct dbxSendExternalIssue( UdrStruct _docBuilder) throws EStoreServerDsException;
	UdrStruct dbxSendEKopiaRaportuFiskalnego( UdrStruct _docBuilder ) throws EStoreServerDsException;
	UdrStruct dbxSendOperator( UdrStruct _UdrOperator ) throws EStoreServerDsException;
	UdrStruct dbxSendProduct( UdrStruct _UdrProduct ) throws EStoreServerDsException;
	UdrStruct dbxSendCustomer( UdrStruct _UdrCustomer ) throws EStoreServerDsException;
	UdrStruct dbxSendDbUUID( UUID _dbUUID ) throws EStoreServerDsException; 

	/**
	 * Takes the local current time as an IDateTime and returns the server's reply as a UdrStruct.
	 */
	UdrStruct sendAndReadTime(IDateTime nowLocal) throws EStoreServerDsException;
	UdrClosableIterator readWebRulesDiscountLoyaltySystem(UdrStruct params) throws EStoreServerDsException;
	/**
	 * The id is a boxed Integer, so at the type level null can be passed.
	 */
	UdrStruct readShopInfo(Integer paramId) throws EStoreServerDsException;
	
	// udr-i
	UdrStruct clPosVerifyConnect(UdrStruct locParams) throws EStoreServerDsException;
	/**
	 * Each POS exchange call takes a UdrStruct of local parameters and returns a UdrStruct reply.
	 */
	UdrStruct clPosStartDataExchange(UdrStruct locParams) throws EStoreServerDsException;
	UdrStruct clPosInitExchangeSession(UdrStruct locParams) throws EStoreServerDsException;
	UdrStruct clPosRegister(UdrStruct locParams) throws EStoreServerDsException;
	UdrStruct clPosUnRegister(UdrStruct locParams) throws EStoreServerDsException;
	UdrStruct clPosLoginRequest(UdrStruct locParams) throws EStoreServerDsException;
	
}
