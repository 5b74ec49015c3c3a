package pl.com.galnolix.fiscalprinter;

import java.util.Locale;
import pl.com.galnolix.coupons.pcl.confirmation.EConfirmationException;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationAddNewCardPrintData;
import pl.com.galnolix.pcm72db.TPcmTypWplatWyplat;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * 
 * Interface class to Combo101 fiscal printer
 * 
 *
 */
class TFiscalPrinterCombo101 extends AFiscalPrinter implements IFiscalPrinter {
	
	@Override
	public void printCustomReportExtended(IFPCustomShiftReportDef rep) throws EFiscalPrinterException {
		
		try {
			
			// The language is read once per report. Only "en", in any case, selects the English
			// cash in/out type names; every other locale gets the Polish names.
			String lang = Locale.getDefault().getLanguage();
						
		    // print shift report
			printFormStart(42, 1);
							
	    	// Report lines in form 42 are laid out to 38 columns, and every prepareLine and
	    	// strCenter call below uses the same width.
	    	printFormLine(42, 19, TTools.strCenter(convertPl("RAPORT KASJERA"), 38, ' '));
	     	printFormLine(42, 19,"");	
		  	printFormLine(42, 19, prepareLine("Kasjer:", formatCashierName(rep.getOperator()), 38));
	     	// This is the time of printing, not the shift start or end time.
	     	printFormLine(42, 19, prepareLine("Data:", TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), 38));
	    	printFormLine(42, 19, prepareLine("Numer kasy:", rep.getECRNumber(), 38));
	    	printFormLine(42, 19, prepareLine("Zmianę otwarto:", rep.getShiftBeginTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 38));	
	    	printFormLine(42, 19, prepareLine("Zmianę zamknięto:", rep.getShiftEndTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 38));		    	
		  	printFormLine(42, 19, "");
		  	printFormLine(42, 19, "--------------------------------------");
		  	printFormLine(42, 19, prepareLine("Ilość parg. wystawionych:", String.valueOf(rep.getTotalReceiptCount()), 38));
		  	printFormLine(42, 19, prepareLine("Ilość parg. anulowanych:", String.valueOf(rep.getTotalCanceledReceiptCount()), 38));
		  	printFormLine(42, 19, prepareLine("Ilość pozycji wystornowanych:", String.valueOf(rep.getTotalStornoCount()), 38));
		  	// The quantity can be fractional. It is shown with up to 4 decimals and trailing zeros
		  	// dropped, so 12.5000 prints as 12.5.
		  	printFormLine(42, 19, prepareLine("Ilość sprz. sztuk na parg.:", rep.getTotalReceiptItemsCount().toStringFormattedNoTrailingZeros(4), 38));
	    	printFormLine(42, 19, prepareLine("Ilość faktur VAT wyst.:", String.valueOf(rep.getTotalInvoiceVATCount()), 38));
	    	printFormLine(42, 19, "--------------------------------------");
	    	
	     	// print cash in/out as summary
	     	
	     	printFormLine(42, 19, prepareLine("Wpłaty (ilość/wartość):", rep.getTotalCashIn().toStringFormatted("0.00"), 38));
			    	
	    	// Each external cash-in type prints as "count / value". With an empty list, only the
	    	// total line above appears.
	    	for(IFPCashInOutByExtType cashIn : rep.getCashInByExtType() ) {
	    		
			    printFormLine(42, 19, prepareLine( 
																				 ( lang.equalsIgnoreCase("en") ? " - " + TPcmTypWplatWyplat.getNameEN(cashIn.getExtType()) : " - " + TPcmTypWplatWyplat.getNamePL(cashIn.getExtType()) ),
																				 Integer.toString(cashIn.getCount()) + " / " + cashIn.getValue().toStringFormatted("0.00"), 
																				 38
																			  )
	    				  );
	     	}
	     		     	
	    	printFormLine(42, 19, prepareLine("Wypłaty (ilość/wartość):", rep.getTotalCashOut().toStringFormatted("0.00"), 38));
		    			
		    for(IFPCashInOutByExtType cashOut : rep.getCashOutByExtType() ) {
		    			    	
	    		printFormLine(42, 19, prepareLine( 
	    												( lang.equalsIgnoreCase("en") ? " - " + TPcmTypWplatWyplat.getNameEN((cashOut.getExtType())) : " - " + TPcmTypWplatWyplat.getNamePL((cashOut.getExtType())) ),
	    												Integer.toString(cashOut.getCount()) + " / " + cashOut.getValue().toStringFormatted("0.00"), 
	    		  										38
	    		  								  )
	    					  );	    	
	    	}
		    			    	 	     	 	     	
	    	printFormLine(42, 19, prepareLine("Gotówka ze sprzedaży det.:", rep.getTotalCashSale().toStringFormatted("0.00"), 38));
	     	printFormLine(42, 19, prepareLine("Wydane reszty:", rep.getTotalChange().toStringFormatted("0.00"), 38));
	    	printFormLine(42, 19, prepareLine("Ilość sprz. doładowań:", String.valueOf(rep.getTotalPrepaidCount()), 38));
	    	printFormLine(42, 19, prepareLine("Wartość doładowań:", rep.getTotalPrepaid().toStringFormatted("0.00"), 38));
		    printFormLine(42, 19, prepareLine("Ilość sprz. rachunków:", String.valueOf(rep.getTotalBillCount()), 38));	    
		    printFormLine(42, 19, prepareLine("Wartość rachunków:", rep.getTotalBill().toStringFormatted("0.00"), 38));
		    printFormLine(42, 19, prepareLine("Gotówka z rachunków:", rep.getTotalCashInForBill().toStringFormatted("0.00"), 38));
		    printFormLine(42, 19, prepareLine("Opakowania sprzedane:", rep.getTotalDeposit().toStringFormatted("0.00"), 38));
		    printFormLine(42, 19, prepareLine("Opakowania zwrócone:", rep.getTotalDepositReturned().toStringFormatted("0.00"), 38));		    	    	
	    	printFormLine(42, 19, prepareLine("Sprzedaż całk. det.:", rep.getTotalSale().toStringFormatted("0.00"), 38));
	    	// Deposits are taken out of the sale total, and returned deposits are added back. For
	    	// example, a sale of 100.00 with 5.00 deposits sold and 2.00 returned prints 97.00.
	    	printFormLine(42, 19, prepareLine("Sprzedaż całk.(bez opk) det.:", rep.getTotalSale().subtract(rep.getTotalDeposit()).add(rep.getTotalDepositReturned()).toStringFormatted("0.00"), 38));
	    	// Cash paid out for returns is subtracted from the sale total. For example, 100.00
	    	// with 10.00 paid out for returns prints 90.00.
	    	printFormLine(42, 19, prepareLine("Utarg bez zwrotów:", rep.getTotalSale().subtract(rep.getTotalCashOutConnectedWithReturns()).toStringFormatted("0.00"), 38));
			printFormLine(42, 19, "");
			printFormLine(42, 19, prepareLine("Rabaty łącznie (sprz. det.):", rep.getTotalDiscount().toStringFormatted("0.00"), 38));
	    	printFormLine(42, 19, prepareLine("Rabaty kwotowe (sprz. det.):", rep.getTotalValueDiscount().toStringFormatted("0.00"), 38));
	    	printFormLine(42, 19, prepareLine("Rabaty procentowe (sprz. det.):", rep.getTotalPercentDiscount().toStringFormatted("0.00"), 38));    	
	    	printFormLine(42, 19, prepareLine("Ilość paragonów z rabatami:", rep.getReceiptWithDiscountCount().toString(), 38));
			printFormLine(42, 19, prepareLine("Wartość faktur VAT:", rep.getTotalInvoiceVat().toStringFormatted("0.00"), 38));
			printFormLine(42, 19, prepareLine(" - zapłacone gotówką", rep.getTotalInvoiceVatCash().toStringFormatted("0.00"), 38));
			printFormLine(42, 19, prepareLine(" - zapłacone kartą", rep.getTotalInvoiceVatPaymentCard().toStringFormatted("0.00"), 38));
			printFormLine(42, 19, prepareLine(" - zapłacone przelewem", rep.getTotalInvoiceVatMoneyTransfer().toStringFormatted("0.00"), 38));			
	    	printFormLine(42, 19, "--------------------------------------");
		    		    
	    	// The payment list is walked twice, so the default-currency block always prints before
	    	// every foreign-currency block, whatever the list order. If several entries are
	    	// flagged default, each gets its own block.
	    	for (IFPPayment payment : rep.getPaymentInfo()) {
	    	
	    		if(payment.isDefaultCurrency()) {
	    	    			
		    		printFormLine(42, 19, TTools.strCenter(convertPl("Waluta domyślna"), 38, ' '));
		    	   	printFormLine(42, 19, prepareLine("Karty płatnicze:", payment.getCardInCurrency().toStringFormatted("0.00"), 38));
		    	   	printFormLine(42, 19, prepareLine("Karty kredytowe:", payment.getCreditInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("Czeki:", payment.getCheckInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("Bony:", payment.getCouponInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("Przelewy (paragony):", payment.getMoneyTransferInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("Inne f. płat.:", payment.getResidualInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("Wydane reszty gotówką:", payment.getChangeInCurrency().toStringFormatted("0.00"), 38));
		    	    printFormLine(42, 19, prepareLine("STAN KASY:", payment.getCashInCurrency().toStringFormatted("0.00"), 38));
		    	
	    		}
	    	}
	    			    	
	    	// The second pass covers only non-default currencies. It prints the rate, change and
	    	// cash state, not the payment-form breakdown.
	    	for (IFPPayment payment : rep.getPaymentInfo()) {
	    		
	    		if(!payment.isDefaultCurrency()) {
	    	    			
    			    printFormLine(42, 19, TTools.strCenter(convertPl(payment.getCurrencyCode()), 38, ' '));
    	    	    // The exchange rate is shown with 4 decimals, while amounts use 2.
    	    	    printFormLine(42, 19, prepareLine("Aktualny kurs:", payment.getCurrencyRate().toStringFormatted("0.0000"), 38));
			    	printFormLine(42, 19, prepareLine("Wydane reszty tą walutą:", payment.getChangeInCurrency().toStringFormatted("0.00"), 38));
			    	printFormLine(42, 19, prepareLine("STAN KASY:", payment.getCashInCurrency().toStringFormatted("0.00"), 38));
			    	
	    		}
	    	}
	    		    	
			printFormLine(42, 19, "");
		
		} finally {
			
			// The form is closed even when a line fails, so the printer is not left in form mode.
			// The exception still propagates after this call. If printFormStart itself throws,
			// this still runs.
			printFormEnd(42);
			
		}
		
	}
	
	@Override
	public void printConfirmation(IConfirmationAddNewCardPrintData data) throws EConfirmationException {

		try {
							
				printFormStart(3, 0);
				
				try {
		
					printFormCommand(3, 0);
					
					printFormLine(3, 0,"", "");
					// Confirmation lines in form 3 are centred or wrapped to 26 columns.
					printFormLine(3, 0,"", TTools.strCenter(convertPl("POTWIERDZENIE"), 26, ' '));
					printFormLine(3, 0,"", TTools.strCenter(convertPl("WYDANIA KARTY"), 26, ' '));
					printFormLine(3, 0,"", TTools.strCenter(convertPl("NR: ") + data.getCardNumber(), 26, ' '));
					printFormLine(3, 0,"", TTools.strCenter(TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), 26, ' '));
		
					printFormLine(3, 0,"", "");
									
					String[] lines = TTools.wrapWordsToStrings(data.getHeader(), 26); 
										
					// The trailing blank line is printed only when the wrapped text produced at
					// least one line. Empty text adds no block and no extra spacing.
					if(lines.length > 0) {
					
						for(String line : lines)
							printFormLine(3, 0,"", convertPl(line));
											
						printFormLine(3, 0,"", "");
					}
					
					lines = TTools.wrapWordsToStrings(data.getContent(), 26);
					
					if(lines.length > 0) {
					
						for(String line : lines)
							printFormLine(3, 0,"", convertPl(line));
											
						printFormLine(3, 0,"", "");
					}
					
					
					lines = TTools.wrapWordsToStrings(data.getFooter(), 26);
					
					if(lines.length > 0) {
					
						for(String line : lines)
							printFormLine(3, 0,"", convertPl(line));
											
						printFormLine(3, 0,"", "");
					}
					
		        } finally {
		        	
		        	// This inner finally closes form 3 before the error reaches the outer catch.
		        	// It only runs once printFormStart has succeeded, so a failed start never
		        	// sends an end without a matching start.
		        	printFormEnd(3);  	
		        }	
					
		} catch (EFiscalPrinterException e) {
			
			// Only EFiscalPrinterException is converted, and the original is kept as the cause.
			// Other exceptions pass through unchanged.
			throw new EConfirmationException(e.getMessage(), e);
			
		}
		
	}
	
	@Override
	public int getMaxLinesCount() {
		
		return 250;
	}
	
	@Override
	public boolean isAdditionalDiscountAllowed() {
		
		return true;

	}

	@Override
	public boolean isDiscountLinesCountLimited() {
	
		return false;
		
	}

	@Override
	public boolean isCashCalculated() {
				
		return false;
	}

	@Override
	public void displayMessage(String message, boolean beep) throws EFiscalPrinterException {
		// no display on this printer
				
	}

	@Override
	public void printSubTotal() throws EFiscalPrinterException {
		// this printer does not print subtotal
				
	}

	@Override
	public void printTotalCash() throws EFiscalPrinterException {
		// this printer does not print total
		
	}
	
	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		return true;
	}
	
	@Override
	public boolean isDepositReturnedInFirstLineAllowed() {
		return true;
	}
	
	@Override
	public boolean isDepositInFirstLineAllowed() {
		return true;
	}

	@Override
	public boolean isCouponPrinterAvailable() {
		
		return true;
	}
	
	@Override
	public boolean isVatInvoiceSupported() {
		return true;
	}
	
	@Override
	public boolean isPackageFractionalQuantityAllowed() {
		return true;
	}
	
	/**
	 * Fiscal printer internal transaction Id
	 * 
	 *
	 */
	protected class TCombo101TransactionId implements IFPTransactionId {
	
		protected boolean simulateMode = false;
				
		/**
		 * The running totals start at zero for each new transaction id.
		 */
		protected INumber total = TNumbersFactory.ZERO;
		
		protected INumber totalDiscount = TNumbersFactory.ZERO;
		
		protected INumber totalFV = TNumbersFactory.ZERO;
		
		/**
		 * Each transaction gets its own sold and returned package lists.
		 */
		protected TPackagesList packagesSold = new TPackagesList();
		
		protected TPackagesList packagesReturned = new TPackagesList();
		
		protected final String systemNo;
		
		protected final int dfParNum;		
											
		/**
		 * Inits class object
		 * 
		 * @param systemNumber
		 */			
		protected TCombo101TransactionId(String systemNumber, int dfParNum) {
			
			// The systemNumber argument must not be null, because the String copy constructor
			// throws NullPointerException on null.
			this.systemNo = new String(systemNumber);
			this.dfParNum = dfParNum;
		}
		
	}
	
	
	/**
	 * High level error
	 *
	 */
	protected class EHighLevelError extends Exception {
		
		private static final long serialVersionUID = 1L;

		private final int errorNo;
		
		private final TFPErrorDescription errorDescription;
		
		/**
		 * Inits class object
		 */
		protected EHighLevelError(String errorNo) {
			
			int value = -1;
			
			try {
								
				// A code that is not a number, including null, falls into the catch and becomes
				// -1.
				value = Integer.valueOf(errorNo);
			
			} catch(NumberFormatException e) {
				
				value = -1;
				
			}
			
			this.errorNo = value;
			
			
			// The description text is looked up by the parsed number, so every unparsable code
			// shares the text for -1.
			errorDescription = new TFPErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, this.errorNo, getHighErrorText(this.errorNo));
			
		}
		
		protected EFiscalPrinterException.IFPErrorDescription getDescription() {
			
			return errorDescription;
			
		}
		
		protected int getNo() {
			return errorNo;
		}
										
	}
			
}
