package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Obsługa faktury.
 * <p>
 * Wydruk faktury odbywa się w ramach transakcji, którą "otwieramy" metodą
 * <code>vatInvoiceBegin()</code> i "zamykamy" metodą <code>vatInvoiceEnd()</code>,
 * drukując pozycje metodą <code>vatInvoicePrintItem()</code>.
 */
public interface IVatInvoicePrinter {				
	
	/** 
	 * Zwraca true gdy faktura jest wspierana.
	 */
	public boolean isVatInvoiceSupported(); 

	
	/**
	 * Wydruk faktury sprzedaży w jednej operacji.
	 * 
	 * @param invoiceDataIn 
	 *        dane faktury
	 * @param paymentsIn 
	 *        tablica dekretów płatnosci
	 * @param duplicate
	 * 		  marker wskazujący, czy to ma być kopia faktury
 	 * @throws <code>EFiscalPrinterException</code> rzucany gdy wystąpi problem 
 	 * z drukarką fiskalną.
     */
	public void vatInvoice(IInvoiceData invoiceDataIn, 
    					   IFiscalPrinter.IFPPayment[] paymentsIn,
    					   boolean duplicate) throws EFiscalPrinterException;


	/**
	 * Rozpoczyna wydruk faktury sprzedaży.
	 * 
	 * @param operatorIn
	 *        operator, kt. wykonuje operację
	 * @param decrLineOneIn
	 *        opis wiersza gł. na dokumencie
	 * @param decrLineTwoIn
	 *        opis wiersza gł. na dokumencie
	 * @param shopInfoIn
	 *        informacje o sklepie
	 * @param paymentNameIn
	 *        nazwa dekretu płatności
	 * @param paymentMeansIn
	 *        środek płatnosci 
	 * @param timeOfSalePrintoutIn
	 *        czas wydruku
	 * @param loyalityCardIn
	 *        numer karty lojalnosciowej konsumenta
	 * @param chequeIdentifierIn
	 *        nr wydruku
	 * @param sellerNameIn
	 *        nazwa sprzedawcy
	 * @param paymentExpirationDateIn
	 *        termin płatności faktury
	 * @param shopCodeIn
	 *        identyfikator sklepu
	 * @param clientCodeIn
	 *        identyfikator klienta
	 * @return <code>IFPTransactionId</code> identyfikator transakcji sprzedaży
	 * @throws <code>EFiscalPrinterException</code> rzucany gdy wystąpi problem z 
	 * drukarką fiskalną.
	 */
	public IFiscalPrinter.IFPTransactionId vatInvoiceBegin(IFiscalPrinter.IFPOperator operatorIn,
                                            String decrLineOneIn,
                                            String decrLineTwoIn,
                                            IShopInfo shopInfoIn,
                                            String paymentNameIn,
                                            String paymentMeansIn,
                                            IDateTime timeOfSalePrintoutIn,
                                            String loyalityCardIn,
                                            String chequeIdentifierIn,
                                            String sellerNameIn,
                                            String paymentExpirationDateIn,
                                            String shopCodeIn,
                                            String clientCodeIn) throws EFiscalPrinterException;

	
	/**
	 * Kończy wydruk faktury sprzedaży.
	 * 
	 * @param transactionIdIn
	 *        identyfikator transakcji sprzedaży
	 * @param chargeIn
	 *        wartość obciążenia
	 * @param discountIn
	 *        rabat obciążający całą transakcję
	 * @param paymentsIn
	 *        tablica dekretów płatności
	 * @param extTransInfosIn
	 *        tablica informacji dodatkowych o transakcji sprzedaży
	 * @throws <code>EFiscalPrinterException</code> rzucany gdy wystąpi problem z 
	 * drukarką fiskalną.
	 */
	public void vatInvoiceEnd(IFiscalPrinter.IFPTransactionId transactionIdIn,
						      INumber chargeIn,
                              IFiscalPrinter.IFPDiscount discountIn,
							  IFiscalPrinter.IFPPayment[] paymentsIn,
						      IFiscalPrinter.IFPTransactionExtInfo[] extTransInfosIn) throws EFiscalPrinterException;


	 /** Wydruk pozycji faktury.
	 */
	public void vatInvoicePrintItem( IFiscalPrinter.IFPTransactionId transactionIdIn,
    								 String itemNameIn,
									 String itemCodeIn,
									 IFiscalPrinter.IFPVatRate vatRateIn,
									 INumber quantityIn,
									 INumber unitPriceIn,
									 IFiscalPrinter.IFPDiscount discountIn,
									 String[] messagesIn,
									 String qttyMsgIn) throws EFiscalPrinterException;
									 
}
