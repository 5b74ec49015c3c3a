/*
 * Adapts the Thermal202 protocol to a Temo printer that lacks several operations. Additional line
 * discounts, bill receipts and prepaid top-up prints always throw, and isAdditionalDiscountAllowed
 * reports false. The sale report does nothing. The multi-currency cash-in and cash-out calls use
 * only the default-currency payment.
 */
package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Klasa reprezentuje niektóre drukarki Temo
 */
class TFiscalPrinterTemo101 extends TFiscalPrinterThermal202
		implements IFiscalPrinter {

	public TFiscalPrinterTemo101(ISIngleSectionConfigParams cfg,
			ISIngleSectionConfigParams nodefCfg, IEventJournal locJournal,
			ISerialPort serPort) throws EFiscalPrinterException {
		super(cfg, nodefCfg, locJournal, serPort);
	}
	

	@Override
	public void printAddItemDiscount(final IFPTransactionId transactionId,
			final IFPItemDiscount[] items,
			final boolean isTaxBase,
			final boolean alwaysPrint) 
	throws EFiscalPrinterException 
	{
		// Always throws; callers can check isAdditionalDiscountAllowed, which returns false,
		// before calling.
		throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterTemo101.Ta_drukarka_nie_obsluguje_wydruku_dodatkowego_rabatu_w_liniach"));
	}				

	@Override
	public void printBill(final IBillPrintableData bill, final boolean negativeValueSignum) 
	throws EPrepaidPrinterException
	{
		throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterTemo101.Ta_drukarka_nie_obsluguje_pokwitowan_zaplaty_za_rachunek"));
	}			
	
	@Override
	public void printPrepaid(final IPrepaidPrintableData prepaid, final boolean negativeValueSignum) throws EPrepaidPrinterException 
	{
		throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterTemo101.Ta_drukarka_nie_obsluguje_wydrukow_doladowan"));
	}

	
	@Override
	public void cashIn(final IFPOperator operator, final String accesspass, 
			final String name, final String docno, final IFPCurrencyPayment[] payments) 
	throws EFiscalPrinterException 
	{
		// Only the value of the default-currency payment is passed to the single-amount cashIn
		// overload; other payments are ignored.
		IFPCurrencyPayment cPayment = getDefaultPayment(payments);
		cashIn(operator, accesspass, cPayment.getValue(), name, docno);
	}	
	
	@Override
	public void cashOut(final IFPOperator operator, final String accesspass, 
			final String name, final String docno, final IFPCurrencyPayment[] payments)
			throws EFiscalPrinterException 
	{
		IFPCurrencyPayment cPayment = getDefaultPayment(payments);
		
		//Dane operatora drukowane są tylko wtedy, gdy są dostępne
		String sOperator = (ecrNumberLogOn != null && operatorLogOn != null) 
			? String.format("%s\r%s\r", 
				TTools.strMax(ecrNumberLogOn,8), 
				TTools.strMax(convertPl(formatCashierName(operatorLogOn)),17))
			: "";
		sendAndCheck(calculateChecksum(
				"\u001B" + "P0#d"+cPayment.getValue().toStringFormatted("0.00")+"/"+
				(cfgPrintCashierLogins ? "" : sOperator)
		));
	}
	
	@Override
	public boolean isAdditionalDiscountAllowed() {
		
		//Ta drukarka nie obsluguje rabatow w liniach w trakcie transakcji
		return false;	
	}

	/**
	 * Sends no command and throws nothing, so a requested sale report silently produces no output.
	 */
	@Override
	protected void printSaleReport(IFPCustomShiftReportDef options) throws EFiscalPrinterException {
		
		//Ta drukarka nie obsługuje tej operacji.		
	}		
}
