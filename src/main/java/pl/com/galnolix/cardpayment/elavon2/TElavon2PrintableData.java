/*
 * Gathers receipt data for one Elavon2 card transaction into a TEFTPrintableData. The constructor
 * fills the POS side from the editor: amount, cashier, POS, shop, transaction number and type.
 * setData then adds the terminal side from a parsed response packet. The two optional setters add
 * the fiscal receipt message and cashback amount, and getObjectAsPrintableData hands the same
 * object to the printer interface.
 */
package pl.com.galnolix.cardpayment.elavon2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TCardPaymentCurrency;
import pl.com.galnolix.cardpayment.TEFTPrintableData;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa dostarczająca danych do druku
 *
 */
public class TElavon2PrintableData{
	TEFTPrintableData printableData = new TEFTPrintableData();
	
	TElavon2PrintableData(ICardPaymentEditor editor){
		// Amount times 100 formatted with no decimals gives minor units, so 12.34 becomes 1234. A
		// result beyond the int range makes parseInt throw.
		int nettoAmount = Integer.parseInt(editor.getAmount().multiply(TNumbersFactory.HUNDRED).toStringFormattedNoTrailingZeros(0));
		printableData.setAmountTransaction(nettoAmount);
		printableData.setPOSCashierName(Integer.toString(editor.getCashierNumber()));
		printableData.setPOSNumber(editor.getPOSNumber());
		printableData.setPOSShopInfo(editor.getShopInfo());
		printableData.setPOSTransactionNumber(editor.getPOSTransactionNumber());	
		// CPD_Sale gives "S"; every other direction gives "R".
		printableData.setTransactionType(editor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Sale ? "S" : "R");
	}

	/**
	 * 
	 * @param resPacket Pakiet z danymi
	 */
	public void setData(TElavon2Packet resPacket){
		// Tags are matched by id and unknown ids are ignored. A conversion failure on one tag is
		// swallowed, leaving that field unset while later tags are still processed.
		for(TElavon2Tag tag : resPacket.getTags()){
			try{
				switch(tag.getTag()){
					case 0x10002 :{printableData.setCardAcceptorIdentificationCodeMID(Integer.toString(tag.getDataNC()));break;}		
					case 0x10008 :{printableData.setCardAcceptorTerminalIdentification(Integer.toString(tag.getDataNC()));break;}	
					// Value divided by 100 to 2 decimals: 250 becomes 2.50.
					case 0x1000A :{printableData.setDCC_ConversionCommision(TNumbersFactory.createNumber(tag.getDataC()).divideStd(TNumbersFactory.HUNDRED, 2));break;}										
					case 0x20011 :{printableData.setCardName(tag.getDataS());break;}					
					case 0x20012 :{
						String data = tag.getDataS();
						// Only values longer than 4 characters are masked. strPadRight keeps the
						// last four characters and pads them with '*' back to the original length.
						// Shorter values pass unchanged.
						if(data.length() > 4)
							data = TTools.strPadRight(data.substring(data.length()-4, data.length()), data.length(), '*');
						printableData.setPrimaryAccountNumber_Receipt(data);break;}
					case 0x20015 :{printableData.setApprovalCode(tag.getDataS());break;}			
					case 0x20016 :{printableData.setResponseCode(tag.getDataC());break;}	
					case 0x20017 :{
						// Numeric currency code turned into the currency information selected by
						// CURRENCY_DATA.CODE.
						printableData.setDCC_CurrencyShortcut(TCardPaymentCurrency.getCurrencyInformation(TCardPaymentCurrency.CURRENCY_DATA.CODE, tag.getDataNC()));break;}
					case 0x2001f :{printableData.setEMV_AID(tag.getDataHC());break;}
					case 0x20023 :{printableData.setEMV_TC(tag.getDataHC());break;}
					case 0x20025 :{printableData.setBatchNumber(tag.getDataNC());break;}
					
					
					
					// Shares its target with 0x3000D, so whichever of the two comes later in the
					// packet wins.
					case 0x2002B :{printableData.setDCC_CurrencyAmount(TNumbersFactory.createNumber(tag.getDataNC()).divideStd(TNumbersFactory.HUNDRED, 2));break;}	
					// Scaled by 100000 to 5 decimals: 421530 becomes 4.21530. This shares its
					// target with 0x30002, so the later tag wins.
					case 0x2002C :{printableData.setDCC_ConversionRate(TNumbersFactory.createNumber(tag.getDataNC()).divideStd(TNumbersFactory.createNumber(100000), 5));break;}
					
					// Scaled by 1000000 to 6 decimals.
					case 0x30002 :{printableData.setDCC_ConversionRate(TNumbersFactory.createNumber(tag.getDataNC()).divideStd(TNumbersFactory.createNumber(1000000), 6));break;}	
					// Stored as text: 325 divided by 100 gives "3.25".
					case 0x30008 :{printableData.setDCC_ConversionMarkUp(TNumbersFactory.createNumber(tag.getDataNC()).divideStd(TNumbersFactory.HUNDRED, 2).toStringFormatted("0.00"));break;}
					// Same scaling as 0x2002B: 12345 becomes 123.45.
					case 0x3000D :{printableData.setDCC_CurrencyAmount(TNumbersFactory.createNumber(tag.getDataNC()).divideStd(TNumbersFactory.HUNDRED, 2));break;}									
				}
			}catch(Exception ex){


			}
		}
		
		// A second pass, so the suffix is added after the card name from 0x20011 is set, whatever
		// the tag order. A value of 4 appends " Contactless".
		for(TElavon2Tag tag : resPacket.getTags()){
			if(tag.getTag() == 0x2000F){
				try{
					if(tag.getDataNC() == 4){
						String data = printableData.getCardName();
						printableData.setCardName(data + " Contactless");
					}
				}catch(Exception ex){}
			}
		}
		
		// The expiration date is always the constant 2000-01-01 12:00:00, not a value from the
		// packet. The parse of the fixed text is not expected to fail, so its exception is
		// ignored.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    Date date;
		try {
			date = dateFormat.parse("20000101120000");
			printableData.setDateExpiration(date);
		} catch (ParseException e) {}
		// Fixed DCC service label, set after every tag is read.
		printableData.setDCC_Service("Elavon");
	}
	
	public void setMessageReceipt(String messageFiscalReceipt){
		printableData.setMessageReceipt(messageFiscalReceipt);
	}
	
	public void setCashBackAmount(INumber setCashBackAmount){
		printableData.setCashbackAmountAuthorized(setCashBackAmount);
	}
	
	/**
	 * Returns the held instance, so later setter calls still change what the printer sees.
	 */
	ICardPaymentPrinter.IEFTPrintableData getObjectAsPrintableData(){
		return printableData;
	}
}
