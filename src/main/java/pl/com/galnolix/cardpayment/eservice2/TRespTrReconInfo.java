/*
 * Parses a terminal's reconciliation response, already split into fields, into final fields: total
 * amount, transaction count, batch status, acquirer and batch identifiers, timestamp and printing
 * indicator. At least 11 fields are required; fields 11 to 13 are optional. Numbers that do not
 * parse default to zero, and the date and time are combined as in TRespTrEnd.
 */
package pl.com.galnolix.cardpayment.eservice2;

import pl.com.galnolix.cardpayment.paytel2.PT2LoProtoException;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TRespTrReconInfo {

	final INumber totalAmount;
	final int transactionsCount;
	final int batchStatus;
	final String acquirerIdentifier;

	final String batchNumber;
	public final IDateTime dateTime;
	final int terminalPrintingIndicator;
	final String tid;
	final String activationSequenceNumber;
	final String cashierIdentifier;
	final String eVoucherModuleDaycloseInfo;
	
	public TRespTrReconInfo(String parts[]) throws PT2LoProtoException {

		if ( parts.length < 11) throw new PT2LoProtoException( "Nieprawid\u0142owy pakiet odpowiedzi \"trReconInfo\" przys\u0142any przez terminal");

		INumber totalAmountLocal = TNumbersFactory.ZERO;
		try {
			// Unlike the trEnd amounts, the total is taken as sent, without dividing by 100; a
			// NumberFormatException leaves ZERO.
			totalAmountLocal = TNumbersFactory.createNumber(parts[2]);
		} catch ( NumberFormatException e ) {};
		totalAmount = totalAmountLocal;
		
		transactionsCount = TTools.parseInt(parts[3], 0);
		
		int batchStatusLocal = TTools.parseInt(parts[4], 0);
		batchStatus = batchStatusLocal;
		
		acquirerIdentifier = parts[5];
		batchNumber = parts[6];
		
		IDateTime dateTimeLocal = null;
		String dateField = parts[7];
		String timeField = parts[8];
		
		// Uses the same layout as trEnd: year, month and day from offsets 0, 5 and 8, time as
		// hh?mm?ss. Fields that are too short or invalid fall back to the factory's no-argument
		// date.
		if ((dateField.length() >= 10) && (timeField.length() >= 8)) {
			StringBuilder unifiedDateTime = new StringBuilder();
			// Year
			unifiedDateTime.append(dateField.substring(0, 4));
	        //Month
			unifiedDateTime.append(dateField.substring(5, 7));
			//day 
			unifiedDateTime.append(dateField.substring(8, 10));
			//hour
			unifiedDateTime.append(timeField.substring(0, 2));
			//minutes
			unifiedDateTime.append(timeField.substring(3, 5));
			//seconds
			unifiedDateTime.append(timeField.substring(6, 8));
			//miliseconds
			unifiedDateTime.append("000");
			
			try {
				dateTimeLocal = TDateTimeFactory.createDateTimeUnified(unifiedDateTime.toString());
			} catch (EInvalidDateTimeException e) {
				dateTimeLocal = TDateTimeFactory.createDateTime();
			}							
		} else {
			dateTimeLocal = TDateTimeFactory.createDateTime();
		}
		
		dateTime = dateTimeLocal;
		
		// Unlike trEnd, the printing indicator is parsed as decimal, with 0 when it does not
		// parse.
		terminalPrintingIndicator = TTools.parseInt(parts[9], 0);
		if ( parts.length >= 11) {
			tid = parts[10];
		} else {
			tid = "";
		}
		
		// Parts 11 to 13 are optional and become "" when the response is shorter.
		if (parts.length >= 12) {
			activationSequenceNumber = parts[11];
		} else {
			activationSequenceNumber = "";
		}

		if (parts.length >= 13) {
			cashierIdentifier = parts[12];
		} else {
			cashierIdentifier = "";
		}

		if (parts.length >= 14) {
			eVoucherModuleDaycloseInfo = parts[13];
		} else {
			eVoucherModuleDaycloseInfo = "";
		}
	}

}
