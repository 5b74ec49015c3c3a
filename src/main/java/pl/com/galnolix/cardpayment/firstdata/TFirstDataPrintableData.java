package pl.com.galnolix.cardpayment.firstdata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TEFTPrintableData;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa przechowująca dane o transakcji FirstData i udostępniająca je w formacie do wydruku.
 *
 */
public class TFirstDataPrintableData {

	/**
	 * The constructor and setData fill this single object, and getObjectAsPrintableData returns it
	 * directly.
	 */
	TEFTPrintableData pd = new TEFTPrintableData();

	/**
	 * Konstruktor przyjmuje przygotowany {@link ICardPaymentEditor} i wypełnia przygotowane pola bazowego TEFTPrintableData.
	 * 
	 * @param editor obiekt wysyłany przy okazji tworzenia transakcji.
	 */
	TFirstDataPrintableData(ICardPaymentEditor editor) {
		// The amount is stored in hundredths: 12.34 becomes 1234. Integer.parseInt throws if the
		// formatted text is not a plain int.
		pd.setAmountTransaction(Integer.parseInt(editor.getAmount().multiply(TNumbersFactory.HUNDRED).toStringFormattedNoTrailingZeros(0)));
		pd.setPOSCashierName(Integer.toString(editor.getCashierNumber()));
		pd.setPOSNumber(editor.getPOSNumber());
		pd.setPOSShopInfo(editor.getShopInfo());
		pd.setPOSTransactionNumber(editor.getPOSTransactionNumber());
		// Every direction other than refund is recorded as a sale.
		pd.setTransactionType(editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Refund ? "R" : "S");
	}


	/**
	 * Przetwarza tagi otrzymane z terminala i wypełnia nimi pola bazowego TEFTPrintableData. <br>
	 * Metoda nie zwraca żadnych wartości, dane są przechowane wewnątrz obiektu do odbioru gdy będą potrzebne.
	 * 
	 * @param tags lista tablic tagów otrzymanych z terminala.
	 */
	public void setData(ArrayList<TFirstDataTag[]> tags) {
		// The date and time are joined as yyMMdd + HHmmss and parsed after the loop.
		String _CreatedDate = "";
		String _CreatedTime = "";
		// Zero means no DCC amount arrived. The DCC amount is set only when this becomes non-zero.
		INumber _DccCurrencyAmount = TNumbersFactory.ZERO;
		boolean isContactless = false;
		boolean isEMV = false;
		// The exponent is used when the exponent tag is absent, so 1234 becomes 12.34.
		int _DCC_CurrencyExponent = 2;

		// przetwarzanie pól z tabeli przekazanych jako parametr.
		Iterator<TFirstDataTag[]> iterator = tags.iterator();
		// Each array is one group of tags. A later tag overwrites an earlier one, so when several
		// tags carry the PAN, the last one wins.
		while (iterator.hasNext()) {
			for (TFirstDataTag tag : iterator.next()) {
				switch (tag.getTag()) {
					case 0x00009A: { // Data
						_CreatedDate = Integer.toString(tag.getValueAsNumber());
						break;
					}
	
					case 0x00009F02: { // 40706 TRANSACTION_AMOUNT
						// This BCD value replaces the amount set from the editor in the
						// constructor.
						pd.setAmountTransaction(Integer.parseInt(TNumbersFactory.createNumber(tag.getValueAsNumber()).toStringFormattedNoTrailingZeros( 0 )));
						break;
					}
	
					case 0x00009F03: { // 40707 cashback
						// The BCD value is in hundredths: 500 becomes 5.00.
						pd.setCashbackAmountAuthorized(TNumbersFactory.createNumber(tag.getValueAsNumber()).divideStd(TNumbersFactory.HUNDRED,  2));
						break;
					}
	
					case 0x00009F21: { // 40737 Godzina
						_CreatedTime = String.format("%06d", tag.getValueAsNumber());
						break;
					}
	
					//* * * * * * * * EMV	
	
					case 0x0000004F: { // 79 - AID
						pd.setEMV_AID(tag.getValuesAsHexString());
						break;
					}
	
					case 0x00009F26: { // 40742 EMV TC
						pd.setEMV_TC(tag.getValuesAsHexString());
						break;
					}
	
					case 0x00009F36: { // 40758 EMV ATC
						pd.setEMV_ATC(tag.getValuesAsHexString());
						break;
					}
	
					//* * * * * * * * PCD
	
					case 0x00001A04: {  // 6660 CZNAWCA
						pd.setCardName(tag.getValueAsString());
						break;
					}
	
					case 0x00001A05: { // 6661 NRTRANSAKCJI
						pd.setPrimaryAccountNumber_Receipt(tag.getValueAsString());
						break;
					}
	
					case 0x00001A06: { // 6662 KARTWPROWADZONA
						pd.setCardDataInputModeIndicator(tag.getValueAsString());
						// These mode codes drive two steps after the loop: the "Contactless"
						// suffix on the card name and clearing of the EMV TC.
						isContactless = (tag.getValueAsString().equals("A") || tag.getValueAsString().equals("M"));
						isEMV = (tag.getValueAsString().equals("A") || tag.getValueAsString().equals("C") || tag.getValueAsString().equals("F"));
						break;
					}
	
					case 0x00001A07: { // 6663 KODZRODLO
						pd.setAuthorizationSourceCode(tag.getValueAsString());
						break;
					}
	
					case 0x00001A08: { // 6664 KODAUTYZACJI
						pd.setApprovalCode(tag.getValueAsString());
						break;
					}
	
					case 0x00001A0A: { // 6666 DCC Conversion Rate
						// A malformed DCC field is ignored and leaves that field unset instead of
						// ending setData.
						try {
							pd.setDCC_ConversionRate(TNumbersFactory.createNumber(tag.getValueAsString()));
						} catch (Exception e) {
						}
						break;
					}
	
					case 0x00001A0B: { // 6667 DCC Currency shortcut
						try {
							pd.setDCC_CurrencyShortcut(tag.getValueAsString());
						} catch (Exception e) {
						}
						break;
					}
	
					case 0x00001A0C: { // 6668 DCC Currency amount
						try {
							_DccCurrencyAmount = TNumbersFactory.createNumber(tag.getValueAsString());
						} catch (Exception e) {
						}
						break;
					}
	
					case 0x00001A0E: {
						pd.setPrimaryAccountNumber_Receipt(tag.getValueAsString());   // 6670 PAN_KONT
						break;
					}
	
					case 0x00001A14: { // 6676 DCC Conversion Commision
						try {
							pd.setDCC_ConversionCommision(TNumbersFactory.createNumber(tag.getValueAsString()).divideStd(TNumbersFactory.HUNDRED, 2));
						} catch (Exception e) {
						}
						break;
					}
	
					case 0x00001A15: {
						pd.setDCC_Statement(tag.getValueAsString());   // 6677 DCC_OSWIADCZENIE
						break;
					}
	
					case 0x00001A1F: {
						pd.setCardAcceptorIdentificationCodeMID(tag.getValueAsString());   //6687 MID
						break;
					}
	
					case 0x00001A20: {
						pd.setCardAcceptorTerminalIdentification(tag.getValueAsString());   //6688 TID
						break;
					}
	
					case 0x00001B01: {
						// Unlike the DCC fields, a non-numeric value here is not caught, and the
						// exception ends setData.
						pd.setTransactionNumber(Integer.parseInt(tag.getValueAsString()));   //6913 NRTRKARTY
						break;
					}
	
					case 0x00001B03: {
						pd.setMessageReceipt(tag.getValueAsString());   //6915 KOMUNIKATRCPT
						break;
					}
	
					case 0x00001B08: { // 6920 METODAWERYFIKACJI
						String weryfikacja = tag.getValueAsString();
						// Shorter strings leave the authorization method unchanged. Index 6 is
						// checked first, so MOBILE wins when both positions hold '1'.
						if (weryfikacja != null && weryfikacja.length() >= 7) {
							if (weryfikacja.charAt(6) == '1') {
								pd.setAuthorizationMethod(ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.MOBILE);
							} else if (weryfikacja.charAt(5) == '1') {
								pd.setAuthorizationMethod(ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.BLIK);
							} 
						} 
						break;
					}
					
					case 0x00001B09: { // 6921 EMV TC
						pd.setEMV_TC(tag.getValueAsString());
						break;
					}
	
					case 0x00001B10: {
						pd.setPrimaryAccountNumber_Receipt(tag.getValueAsString());   // 6928 PAN_ZNIEKSZTALC
						break;
					}
	
					case 0x00001B11: {
						pd.setCardDataInputModeIndicator(tag.getValueAsString());   // 6929 KARTASPOSOBWPROWADZENIA
						break;
					}
	
					case 0x00001C05: {
						pd.setAuthorizationText(tag.getValueAsString());   // 7173 KOMUNIKATAUTORYZACJI
						break;
					}
	
					case 0x00001C07: {
						_DCC_CurrencyExponent = TTools.parseInt(tag.getValueAsString(), 1);   // 7175 wykładnik waluty DCC
						break;
					}
				}
			}
		}

		// The expiration date is always this fixed value and never comes from terminal data.
		SimpleDateFormat formatdateexpiration = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			pd.setDateExpiration(formatdateexpiration.parse("20000101120000"));
		} catch (ParseException e) {
		}

		SimpleDateFormat formatdatetime = new SimpleDateFormat("yyMMddHHmmss");
		try {
			// A parse failure leaves the transaction date unset.
			pd.setDateTimeTransaction(formatdatetime.parse(_CreatedDate + _CreatedTime));
		} catch (ParseException e) {
		}

		// This runs after the loop, so the suffix is added once whichever order the card name and
		// mode tags came in.
		if( isContactless ) {
			String name = pd.getCardName();
			pd.setCardName(name + " Contactless");
		}
		
		// Kwota wyrażona w walucie DCC
		if( _DccCurrencyAmount.isZero() == false ) {
			try {
				// kwota podana jest w jednostkach 10^-wykładnik waluty DCC
				pd.setDCC_CurrencyAmount( _DccCurrencyAmount.divideStd( TNumbersFactory.createNumber(Math.pow( 10,  _DCC_CurrencyExponent )), 2 ) );
			} catch (Exception e) {
			}
		}
		
		// dla kart EMV TC jest czyszczone
		if( isEMV ) {
			// This runs after the loop, so it also clears a TC set by either TC tag.
			pd.setEMV_TC("");
		}
		
		pd.setDCC_Service("FirstData");
		pd.setBatchNumber(0);
		pd.setCommercialCode(""); // brak kodu handlowca
		pd.setResponseCode("");  // pole nieużywane dla FirstData nie kontrolujemy!
	}

	/**
	 * Metoda zwraca przechowywane w obiekcie dane. <br>
	 * Zależnie od parametru numer karty może zostać zamaskowany znakami *.
	 * @param maskCardNumber z flagą prawda maskuje numer karty.
	 * @returns wszystkie dane zebrane z transakcji.
	 */
	ICardPaymentPrinter.IEFTPrintableData getObjectAsPrintableData(boolean maskCardNumber) {
		// Masking modifies the stored object in place, and later calls see the masked number.
		TEFTPrintableData r_pd = pd;
		// BLIK and mobile payments, and card names containing "BLIK", are never masked.
		if (r_pd.getAuthorizationMethod() != ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.BLIK && r_pd.getAuthorizationMethod() != ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.MOBILE) {
			if (r_pd.getCardName().toUpperCase().contains("BLIK") == false && maskCardNumber == true) {
				String pan = r_pd.getPrimaryAccountNumber_Receipt();
				// Keeps the last four characters and pads with '*' to the original length. A value
				// of four characters or fewer is left as is.
				pan = pan.length() > 4 ? TTools.strPadRight(pan.substring(pan.length() - 4), pan.length(), '*') : pan;
				r_pd.setPrimaryAccountNumber_Receipt(pan);
			}
		}
		return r_pd;
	}
}
