/*
 * Builds the receipt data for one card payment in a TEFTPrintableData object. The constructor
 * seeds it from the cashier's editor, and setData then overwrites and extends it from the tags of
 * a terminal reply packet. setData takes online authorization fields when isOnLine is true and EMV
 * chip fields when it is false, while amount, cashback and DCC tags are used in both modes.
 * Because setData clears the receipt message at its end, setMessageReceipt must be called after
 * it. getObjectAsPrintableData then hands the same internal object to the printing side.
 */
package pl.com.galnolix.cardpayment.pep;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TEFTPrintableData;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa TPePPrintableData jest klasą pomocniczą przekazującą dane wydruku obsługi płatności EFT.
 */

public class TPePPrintableData {

    /** Obiekt klasy TEFTPrintableData przekazujacy potrzebne dane */
	TEFTPrintableData printableData;
	
	/**
	 * The amount is stored in minor units: 12.34 times 100 is formatted as "1234" and parsed to
	 * 1234. Any direction other than CPD_Sale is recorded as "R".
	 */
	TPePPrintableData(ICardPaymentEditor cardPaymentEditor) {
		printableData = new TEFTPrintableData();
		
		// ustawiamy dane zawarte w obiekcie edytora ICardPayment
		printableData.setAmountTransaction(Integer.parseInt(
				cardPaymentEditor.getAmount().multiply(TNumbersFactory.HUNDRED).toStringFormattedNoTrailingZeros(0)));
		printableData.setPOSCashierName(Integer.toString(cardPaymentEditor.getCashierNumber()));
		printableData.setPOSNumber(cardPaymentEditor.getPOSNumber());
		printableData.setPOSShopInfo(cardPaymentEditor.getShopInfo());
		printableData.setPOSTransactionNumber(cardPaymentEditor.getPOSTransactionNumber());
		printableData.setTransactionType(cardPaymentEditor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Sale ? "S" : "R" );
		
	}
	
	/** Metoda ustawiająca dane wypełniające paragon.
	 * @param receivedPacket - obiekt klasy TPePPacket, z którego tagów pobierane są dane, 
	 * @param isOnLine - ustawiony powoduje wypełnienie danych transakcji online (STAN, kod autoryzacji, data, TID, MID itd.);
	 * w przeciwnym razie wypełniane są dane EMV.
	 */
	public void setData(TPePTerminal.TPePPacket receivedPacket, boolean isOnLine){
		// These locals collect values during the tag loop and are combined only after it, because
		// related tags can arrive in any order. Examples are the amount and cashback, the DCC
		// amount and its exponent, and the two CVM parts.
		String cvmPart1 = "";
		String cvmPart2 = "";
		INumber transactionAmount = TNumbersFactory.ZERO;
		INumber cashBack = TNumbersFactory.ZERO;
		INumber amountDCC = TNumbersFactory.ZERO;
		INumber conversionRate = TNumbersFactory.ZERO;
		String dccShortcut = "";
		String CurrentDate = "";
		String authSource = "";
		String emvAC = "";
		int dccExponent = 0;
		int emvACtype = 0;
		String authCode = "";
		
		for(TTag t : receivedPacket._05tags) {
			switch (t.getField()) {
				case 0x4F:
					if (!isOnLine) {
						try {
							printableData.setEMV_AID(t.getValueAsN());
						} catch (Exception e) {
						}
					}
					break;
				case 0x50:
					if (!isOnLine) {
						try {
							printableData.setCardName(t.getValueAsAN());
						} catch (Exception e) {
						}
					}
					break;
				// The cryptogram and its type are only stored here. Which EMV field receives the
				// cryptogram is decided after the loop.
				case 0x9F26:
					if (!isOnLine) {
						try {
							emvAC = t.getValueAsN(); 	// EMV Application Cryptogram
						} catch (Exception e) {
						}
					}
					break;
				case 0x9F27:
					if (!isOnLine) {
						try {
							emvACtype = t.getValueAsBCDI(); // EMV Application Cryptogram Type
						} catch (Exception e) {
						}
					}
					break;
				case 0xDF02:
					transactionAmount = t.getValueAsBCD(); 	// amount
					break;
				case 0xDF03:
					if (isOnLine) {
						// STAN and transaction number both receive the same decoded value.
						printableData.setSTAN(t.getValueAsBCDI());
						printableData.setTransactionNumber(t.getValueAsBCDI());
					}
					break;
				case 0xDF04:
					if (isOnLine) {
						authCode = t.getValueAsAN();
						// The code is also kept in authCode because, after the loop, the approval
						// code is rebuilt as authCode(authSource)(cvmPart1cvmPart2).
						printableData.setApprovalCode(t.getValueAsAN());
					}
					break;
				case 0xDF07:
					// data w formacie YYYYMMDDHHMMSS
					if (isOnLine) {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
						try {
							printableData.setDateTimeTransaction(
								simpleDateFormat.parse(t.getValueAsN())); 
						} catch (ParseException e) {
						}
					}
					break;
				case 0xDF08:
					if (isOnLine) 
						printableData.setCardAcceptorTerminalIdentification(Integer.toString(t.getValueAsBCDI()));
					break;
				case 0xDF09:
					if (isOnLine)
						printableData.setPrimaryAccountNumber_Receipt(t.getValueAsAN());
					break;
				case 0xDF0C:
					cashBack = t.getValueAsBCD();
					printableData.setCashbackAmountAuthorized(t.getValueAsBCD()); // cashback amount
					break;
				case 0xDF50:
					if (isOnLine) 
						cvmPart1 = t.getValueAsAN(); // Card Holder Verification Indicator Part_1
					break;
				case 0xDF51:
					if (isOnLine) 
						printableData.setCardDataInputModeIndicator(t.getValueAsAN());
					break;
				case 0xDF52:
					if (isOnLine) 
						cvmPart2 = t.getValueAsAN(); // Card Holder Verification Indicator Part_2
					break;
				case 0xDF53:
					// authSource is kept in both modes because it feeds the rebuilt approval code.
					// It becomes a separate receipt field only online.
					authSource = t.getValueAsAN();
					if (isOnLine) 
						printableData.setAuthorizationSourceCode(t.getValueAsAN());
					break;
				case 0xDF55:
					if (isOnLine) {
						// A card name that is already set is kept, for example one taken from tag
						// 0x50 by an earlier offline call.
						if (printableData.getCardName().isEmpty()) 
							printableData.setCardName(t.getValueAsAN());
					}
					break;
				case 0xDF56:
					if (isOnLine) 
						printableData.setCardAcceptorIdentificationCodeMID(t.getValueAsAN());
					break;
				case 0xDF90:
					amountDCC = TNumbersFactory.createNumber(t.getValueAsN());
					break;
				case 0xDF91:
					// liczba miejsc dziesiętnych kwoty DCC
					dccExponent = t.getValueAsBCDI();
					break;
				case 0xDF92:
					dccShortcut = t.getValueAsAN();
					printableData.setDCC_CurrencyShortcut(t.getValueAsAN());
					break;
				case 0xDF93:
					// pierwsza cyfra to liczba miejsc dziesiętnych, reszta to wartość kursu
					String cursorConversionRate = Integer.toString(t.getValueAsBCDI());
					// Example: a value of 44321 gives scale 4 and digits 4321, so the rate is 4321
					// / 10^4 = 0.4321.
					int cursorScale = Integer.parseInt(cursorConversionRate.substring(0, 1));
					INumber rate = TNumbersFactory.createNumber(cursorConversionRate.substring(1, cursorConversionRate.length()));
					INumber diviser = TNumbersFactory.createNumber(Math.pow(10, cursorScale));
					conversionRate = rate.divideStd(diviser, cursorScale);
					printableData.setDCC_ConversionRate(conversionRate);
					break;
				case 0xDF94:
					printableData.setDCC_ConversionMarkUp(t.getValueAsAN());
					break;
				case 0xDF95:
					// This date is used only in the DCC service line built after the loop. If
					// parsing fails, it stays empty.
					try {
						// data w formacie rrrrMMdd
						CurrentDate = TDateTimeFactory.createDateTime("yyyyMMdd", t.getValueAsN()).toStringFormatted("dd.MM.yyyy");
					}
					catch (Exception e) {
						
					}
					break;
				default:
					break;
			}
		}
		

		// Fields with no tag source get fixed values: an expiry parsed from the constant below,
		// batch 0 and an empty commercial code.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			printableData.setDateExpiration(
				simpleDateFormat.parse("20000101120000")); 
		} catch (ParseException e) {
		}
		printableData.setBatchNumber(0);			
		printableData.setCommercialCode("");			
		
		if (isOnLine) 
			printableData.setCardHolderVerificationIndicator(cvmPart1 + cvmPart2); // Card Holder Verification Indicator

		// The editor amount is replaced only when tag 0xDF02 was present, and cashback is
		// subtracted first. For example, 110.00 with 10.00 cashback gives 10000.
		if (!transactionAmount.isZero())
			printableData.setAmountTransaction(
					Integer.parseInt(
					transactionAmount.subtract(cashBack).
						multiply(TNumbersFactory.HUNDRED).toStringFormattedNoTrailingZeros(0))); 
		
		if (!amountDCC.isZero()) { // DCC tags found 
			// The DCC amount is scaled by its exponent: DF90 "12345" with DF91 2 gives 123.45. The
			// commission is always set to zero.
			printableData.setDCC_CurrencyAmount(amountDCC.divideStd(TNumbersFactory.createNumber(Math.pow(10., dccExponent)), dccExponent));
			printableData.setDCC_Statement(String.format("I accept that I have been given a choice of currencies for payment. I accept the conversion rate, the final amount and that the selected transaction currency is \"%s\".",
					dccShortcut));
			printableData.setDCC_Service(String.format("Polskie ePłatności SA at %s", CurrentDate));
			printableData.setDCC_ConversionCommision(TNumbersFactory.ZERO);
		}
				
		
		// approval code part2
		printableData.setApprovalCode(String.format("%s(%s)(%s%s)", 
				authCode, 
				authSource,
				cvmPart1,
				cvmPart2));

		// emvAC is filled only when isOnLine is false, so online calls skip this block. Type 40
		// selects TC, 80 selects ARQC, and any other type selects AAC.
		if (emvAC.length() > 0) {
			if (emvACtype == 40) {
				printableData.setEMV_TC(emvAC);
			} else {
				if (emvACtype == 80) {
					printableData.setEMV_ARQC(emvAC);
				} else {
					printableData.setEMV_AAC(emvAC);
				}
				
			}
		}

		// This clears the message and response code, so a message set before setData is lost.
		printableData.setMessageReceipt("");			
		printableData.setResponseCode("");			

		
	}
	
	public void setMessageReceipt(String receiptMessage) {
		printableData.setMessageReceipt(receiptMessage);			
	}
     
	ICardPaymentPrinter.IEFTPrintableData getObjectAsPrintableData () {
		// Returns the internal object itself rather than a copy, so later setData or
		// setMessageReceipt calls change what the printer receives.
		return printableData;
	}
}
