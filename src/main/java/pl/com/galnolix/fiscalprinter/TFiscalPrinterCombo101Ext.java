/*
 * Prints a payment coupon on the printer as form 42, with no gap before the form. It opens the
 * form, sends the coupon barcode as a configuration packet, and prints the validity dates and the
 * item code. It then prints the word-wrapped description and the amount as form lines before
 * closing the form. Any EFiscalPrinterException from these steps is rethrown as an
 * ECouponsException that keeps the original as its cause.
 */
package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

class TFiscalPrinterCombo101Ext extends TFiscalPrinterCombo101  {

	TFiscalPrinterCombo101Ext(ISIngleSectionConfigParams params, ISIngleSectionConfigParams extparams, IEventJournal eventJournal,	ISerialPort serialPort) {
		super(params, extparams, eventJournal, serialPort);
	}
	
	// Drukowanie kuponu
	// -----------------
	public void printCoupon(ICouponsPmtCoupon aCoupon, String anItemCode) throws ECouponsException {
		// A missing start or end date prints as "-", so a coupon with neither date set shows "-"
		// on both sides of the range text.
		String aDateFrom="-";
		String aDateTo="-";
		try {
			printFormStart(42, 2); // otwórz formularz brak przerwy
				// Przygotuj obrazek
			TParamOut aPOutput=new TParamOut("bc",aCoupon.getBarcode()); // ustaw
			sendAndReceive(new TPacketOut("ftrcfg",aPOutput) ); // wyślij

			if ( aCoupon.getValidFrom() != null )
				aDateFrom = aCoupon.getValidFrom().toStringFormatted("dd-MM-yyyy");
			if ( aCoupon.getValidTo() != null)
				aDateTo = aCoupon.getValidTo().toStringFormatted("dd-MM-yyyy");
			
			printFormLine(42, 3, convertPl(Messages.getInstance().getString("TFiscalPrinterCombo101.wazny_od_")+aDateFrom+Messages.getInstance().getString("TFiscalPrinterCombo101._do_")+aDateTo)); // Wydrukuj datę ważności

			printFormLine(42, 8, "",anItemCode); // Wydrukuj kod 

			if ( aCoupon.getDescription() != null && aCoupon.getDescription().length()>0 ) { //wydrukuj opis
				String[] aLines = TTools.wrapWordsToStrings(aCoupon.getDescription(),35);
				for (String aText :aLines)
					printFormLine(42,10,convertPl(aText));
			}
			// Percent coupons print the amount with two decimals and " %". Value coupons append
			// the currency code, or " PLN" when the code is null or empty, so an amount of 5 with
			// no code prints "5.00 PLN".
			if ( aCoupon.getCouponAmountType()==ICouponsPmtCoupon.CouponAmountType.procent )
				printFormLine(42,35,aCoupon.getAmount().toStringFormatted("0.00")+" %" ); // Wydrukuj wartosc
			else
				printFormLine(42,35,aCoupon.getAmount().toStringFormatted("0.00")+((aCoupon.getCurrencyCode()==null || aCoupon.getCurrencyCode().length()<=0)?" PLN":" "+aCoupon.getCurrencyCode()) ); // Wydrukuj wartosc
			printFormEnd(42); // nacisnij przycisk
		} catch (EFiscalPrinterException e) {
			throw new ECouponsException(e.getMessage(),e,false);
		}
	}

}
