/*
 * Drives a thermal fiscal printer reached through a serial port, reusing helpers inherited from
 * TFiscalPrinterThermal201 (sendOnly, calculateChecksum, the printEx* family, convertPl) and
 * overriding how receipt extras, card terminal slips, prepaid and bill confirmations, cash-out
 * slips, the daily report and VAT invoices are laid out. Most printouts follow one order:
 * printExStart opens a numbered block, printExLine and printExEmptyLine fill it by line id, and
 * printExStop closes it. Printer errors in the card, prepaid and bill printouts are rethrown as
 * those modules' exception types, while the extra receipt lines only log failures. The daily
 * report polls the printer status itself, raising the serial timeout while it waits for the first
 * acknowledgement and restoring it afterwards.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Uses port, locEventJournal, configuration flags such as cfgPrintLineDiscount and the logged-on
 * operator fields from its superclasses; it adds one constant of its own and the printouts below.
 */
public class TFiscalPrinterThermal202 extends TFiscalPrinterThermal201 implements IFiscalPrinter {

	// czas przewidywania wykonywania raportu dobowego przez drukarkę
	private static final long TIMEOUT_MS_WAIT_FOR_DAILY_REPORT = 30000;

	/**
	 * konstruktor obiektu sterownika drukarki fiskalnej.
	 * 
	 * @param cfg
	 *            parametry konfiguracyjne sterownika
	 * @param ecrcfg
	 *            parametry zarejestrowanej kasy
	 * @param eventjournal
	 *            dziennik zdarzen
	 * @param port
	 *            port szeregowy drukarki
	 * @throws EFiscalPrinterException
	 */
	public TFiscalPrinterThermal202(ISIngleSectionConfigParams cfg, ISIngleSectionConfigParams ecrcfg,
			IEventJournal eventjournal, ISerialPort port) throws EFiscalPrinterException {
		// All configuration and port setup is done by the superclass; this constructor adds no
		// state.
		super(cfg, ecrcfg, eventjournal, port);
	}

	/**
	 * Sends the lines under a receipt as raw checksummed commands: an opening command, one
	 * attribute line per supported entry, an optional discount summary and a closing command.
	 * Every step catches EFiscalPrinterException and only logs a warning, so one failed line does
	 * not stop the rest and the method never throws into the receipt flow. Only the closing
	 * command goes through sendAndCheckOnlyOnce; the others use sendOnly.
	 */
	@Override
	protected void sendAdditionalLines(IFPTransactionExtInfo[] lines) {

		try {
			// The opening command comes before the attribute lines; if it fails, the lines are
			// still sent.
			sendOnly(calculateChecksum("\u001bP12$z"));
		}
		catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.WARNING,
					Messages.getInstance().getString("TFiscalPrinterThermal202.Blad_podczas_drukowania_linii_platnosci"),
					e);
		}

		for(IFPTransactionExtInfo line : lines) {

			// -1 means nothing to print; any case that leaves attr negative is skipped by the
			// check below.
			int attr = -1;
			String info = line.getInfo();
			switch (line.getType()) {
				// With cfgPrintNipNumberOnCashierField set, attr stays -1, so the NIP line is not
				// sent here at all.
				case NIP_NUMBER:
					// zmieniamy typ atrybutu i formatujemy tekst
					if(!cfgPrintNipNumberOnCashierField) {
						attr = 0x1E;
						// The tax number gets a prefix, so an info of "1234567890" becomes "NIP
						// 1234567890" before the 25-character limit is applied.
						info = String.format("NIP %s", line.getInfo());
					}
					break;
				case CUSTOMER_CARD:
					attr = 0x06;
					break;
				case TRANSACTION_NUMBER:
					attr = 0x00;
					break;
				case LS_POINTS:
					attr = 0x01;
					break;
				case LS_POINTS_TOTAL:
					attr = 0x02;
					break;
				// Types without an attribute code are skipped entirely.
				default:
					continue;
			}
			if(attr >= 0) {
				try {
					// The attribute goes into the command as a decimal number, e.g. 0x1E is
					// written as "30", followed by the text passed through TTools.strMax with 25
					// and a carriage return, before the checksum is added.
					sendOnly(calculateChecksum(String.format("\u001bP20;%d$z%s\r",
							attr, TTools.strMax(info, 25))));
				}
				catch (EFiscalPrinterException e) {
					locEventJournal
							.logEvent(
									Level.WARNING,
									Messages.getInstance().getString(
											"TFiscalPrinterThermal202.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
									e);
				}
			}
		}

		// The summed discount is printed here only when per-line discounts are off, so a discount
		// is not shown both per line and as a total; a zero total prints nothing.
		if(!cfgPrintLineDiscount && ! totalDiscount.isZero()) {
			try {
				// The label, converted by convertPl, is limited to 40 characters, wider than the
				// 25 used for attribute lines.
				sendOnly(calculateChecksum(String.format("\u001bP20;%d$z%s\r", 0x18,
						TTools.strMax(convertPl(Messages.getInstance().getString("TFiscalPrinterThermal202.UDZIELONO_RABATU")), 40))));

				sendOnly(calculateChecksum(String.format("\u001bP20;%d$z%s\r", 0x11,
						totalDiscount.toStringFormatted("0.00"), 25)));
				
			} catch (EFiscalPrinterException e) {
				locEventJournal
						.logEvent(
								Level.WARNING,
								Messages.getInstance().getString(
										"TFiscalPrinterThermal202.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
								e);
			}
		}

		String s;
		// The closing command is sent even when every earlier line failed, and its failure is
		// logged under the same message key as the info lines.
		s = String.format("\u001bP28;0$z");
		try {
			sendAndCheckOnlyOnce(calculateChecksum(s));
		}
		catch (EFiscalPrinterException e) {
			locEventJournal
					.logEvent(
							Level.WARNING,
							Messages.getInstance()
									.getString(
											"TFiscalPrinterThermal202.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
							e);
		}
	}

	@Override
	public void printRTAS(ICardPaymentPrinter.IEFTPrintableData data, boolean copy) throws ECardPaymentPrinterException {
		
		if (data.getDCC_CurrencyAmount()!=null && !data.getDCC_CurrencyAmount().isZero() && 
			data.getDCC_ConversionRate()!=null && !data.getDCC_ConversionRate().isZero())
		{
			printRTASDCC(data, copy);
		} 
		else {
			try {

				if (data.getTransactionType().compareTo("R") == 0)
					printExStart(22, 3);
				else
					printExStart(22, 0);

				printEFTHeader(22, data);

				if (data.getTransactionType().compareTo("R") == 0)
					printExLine(22, 22, new String[0]);
				else
					printExLine(22, 21, new String[0]);

				printExEmptyLine(22);
				printExEmptyLine(22);
				printExLine(22, 25, new String[0]);
				printExLine(22, 26, new String[0]);
				printExEmptyLine(22);
				if (copy)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				// EMV fields go after the copy mark and before printExStop closes the block.
				printEMVFields(data, 22);

				printExStop(22);
			}
			catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(Messages.getInstance().getString(
						"TFiscalPrinterThermal202.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}

	@Override
	public void printRTAP(ICardPaymentPrinter.IEFTPrintableData data, boolean copy) throws ECardPaymentPrinterException {

		if (data.getDCC_CurrencyAmount()!=null && !data.getDCC_CurrencyAmount().isZero() &&
			data.getDCC_ConversionRate()!=null && !data.getDCC_ConversionRate().isZero())
		{
			printRTAPDCC(data, copy);
		} else {
			try {

				if (data.getTransactionType().compareTo("R") == 0)
					printExStart(22, 3);
				else
					printExStart(22, 0);

				printEFTHeader(22, data);

				if (data.getTransactionType().compareTo("R") == 0)
					printExLine(22, 22, new String[0]);
				else
					printExLine(22, 21, new String[0]);
				printExEmptyLine(22);
				printExLine(22, 24, new String[0]);
				printExEmptyLine(22);
				if (copy)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printEMVFields(data, 22);

				printExStop(22);
			}
			catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(Messages.getInstance().getString(
						"TFiscalPrinterThermal202.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}

	@Override
	public void printRTAN(ICardPaymentPrinter.IEFTPrintableData data, boolean copy) throws ECardPaymentPrinterException {
		
		if (data.getDCC_CurrencyAmount()!=null && !data.getDCC_CurrencyAmount().isZero() &&
			data.getDCC_ConversionRate()!=null && !data.getDCC_ConversionRate().isZero())
		{
			printRTANDCC(data, copy);
		} else {

			try {
				if (data.getTransactionType().compareTo("R") == 0)
					printExStart(22, 3);
				else
					printExStart(22, 0);

				printEFTHeader(22, data);

				if (data.getTransactionType().compareTo("R") == 0)
					printExLine(22, 22, new String[0]);
				else
					printExLine(22, 21, new String[0]);

				if (data.getAuthorizationMethod() == ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.SIGNATURE) {

					printExEmptyLine(22);
					printExEmptyLine(22);
					printExLine(22, 25, new String[0]);
					printExLine(22, 26, new String[0]);
					printExEmptyLine(22);
				}
				else if (data.getAuthorizationMethod() == ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.PIN) {
					printExEmptyLine(22);
					printExLine(22, 24, new String[0]);
					printExEmptyLine(22);
				}
				else {
					printExEmptyLine(22);
					printExLine(22, 14,
							convertPl(" Podpis niewymagany            "));
					printExEmptyLine(22);
				}

				// The test is a case-insensitive substring match, so "VISA", "Visa Debit" or "visa
				// electron" select the first text; every other name, including an empty one, gets
				// the second. getCardName must be non-null.
				if (data.getCardName().toLowerCase().contains("visa"))
					printExLine(22, 14,
							convertPl("  VISA Contactless             "));
				else
					printExLine(22, 14,
							convertPl("Paypass Contactless            "));
				printExEmptyLine(22);
				if (copy)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printEMVFields(data, 22);

				printExStop(22);
			}
			catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(Messages.getInstance().getString(
						"TFiscalPrinterThermal202.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}

	@Override
	public void printRTD(ICardPaymentPrinter.IEFTPrintableData data, boolean copy) throws ECardPaymentPrinterException {
		
		if (data.getDCC_CurrencyAmount()!=null && !data.getDCC_CurrencyAmount().isZero() &&
			data.getDCC_ConversionRate()!=null && !data.getDCC_ConversionRate().isZero())
		{
			printRTADDCC(data, copy);
		} else {

			try {
				printExStart(22, 4);

				printEFTHeader(22, data);

				printExLine(22, 23, new String[0]);
				printExEmptyLine(22);
				if (copy)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printEMVFields(data, 22);

				printExStop(22);
			}
			catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(Messages.getInstance().getString(
						"TFiscalPrinterThermal202.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}

	@Override
	public void printRTE(ICardPaymentPrinter.IEFTPrintableData data, boolean copy) throws ECardPaymentPrinterException {

		if (data.getDCC_CurrencyAmount()!=null && !data.getDCC_CurrencyAmount().isZero() &&
			data.getDCC_ConversionRate()!=null && !data.getDCC_ConversionRate().isZero())
		{
			printRTADDCC(data, copy);
		} else {

			try {
				printExStart(22, 4);

				printExLine(
						22,
						0,
						new String[] { new Integer(data.getPOSNumber()).toString(),
								TTools.strMax(convertPl(data.getPOSCashierName()), 7) });
				printExEmptyLine(22);
				printExLine(22, 5,
						new Integer(data.getPOSTransactionNumber()).toString());

				printExLine(22, 23, new String[0]);
				printExEmptyLine(22);
				if (copy)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printEMVFields(data, 22);

				printExStop(22);
			}
			catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(Messages.getInstance().getString(
						"TFiscalPrinterThermal202.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}

	/**
	 * Delegates unchanged to printRTD, so both slips print identically.
	 */
	@Override
	public void printRTC(ICardPaymentPrinter.IEFTPrintableData data, boolean copy) throws ECardPaymentPrinterException {
		printRTD(data, copy);
	}

	/**
	 * Prints each non-empty EMV value on its own line in the given block, then one blank line only
	 * if at least one value was printed. Every getter must return a non-null string, since
	 * length() is called on each. ARQC shares line id 37 with TC; its 6-character "ARQC: " prefix
	 * plus the 29-character limit gives 35, the same limit TC uses.
	 */
	protected void printEMVFields(ICardPaymentPrinter.IEFTPrintableData data, int bid) throws EFiscalPrinterException {

		if (data.getEMV_AID().length() != 0)
			printExLine(bid, 36, TTools.strMax(data.getEMV_AID(), 33));

		if (data.getEMV_TC().length() != 0)
			printExLine(bid, 37, TTools.strMax(data.getEMV_TC(), 35));

		if (data.getEMV_AAC().length() != 0)
			printExLine(bid, 38, TTools.strMax(data.getEMV_AAC(), 35));

		if (data.getEMV_ARQC().length() != 0)
			printExLine(bid, 37, "ARQC: " + TTools.strMax(data.getEMV_ARQC(), 29));

		if (data.getEMV_AID().length() != 0 || data.getEMV_TC().length() != 0 || data.getEMV_AAC().length() != 0
				|| data.getEMV_ARQC().length() != 0) {
			printExEmptyLine(bid);
		}

	}

	/**
	 * Builds the whole confirmation as one text with "$c" and "$l" markers and newlines, taking
	 * labels and format patterns from Messages, and prints it through printInstructions at width
	 * 35, so header, data and instructions go out as one block. Printer failures are rethrown as
	 * EPrepaidPrinterException.
	 */
	@Override
	public void printPrepaid(IPrepaidPrintableData data, boolean copy) throws EPrepaidPrinterException {

		try {

			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append(Messages.getInstance().getString("TFiscalPrinterThermal202.$cPOTWIERDZENIE_DOLADOWANIA"));
			sb.append(String.format(
					Messages.getInstance().getString("TFiscalPrinterThermal202.$c%s_NR"),
					copy ? Messages.getInstance().getString("TFiscalPrinterThermal202.KOPIA") : Messages
							.getInstance().getString("TFiscalPrinterThermal202.ORYGINAL")));
			// The hash code is limited to 33 characters and carries the same "$c" marker as the
			// title lines.
			sb.append("$c" + TTools.strMax(data.getHashCode(), 33) + "\n");
			sb.append(" \n");			
			sb.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal202.Kasa__%27d"), data.getPOSNumber()));
			sb.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal202.Kasjer%27s"),
					TTools.strMax(convertPl(data.getCashierName()), 27)));			
			sb.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal202.Data_trans.___%1$tF_%1$tT"),
					data.getDateTimeCurrent()));
			// The expiration line is omitted when its date is null.
			if (data.getDateTimeExpiration() != null)
				sb.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal202.Data_waznosci_%tF"),
						data.getDateTimeExpiration()));

			// TID and serial number are printed only when non-empty; each is limited to 29
			// characters and right-aligned in a 29-wide field after a 5-character label, 34
			// characters in all.
			if(data.getTID().length()!=0)
				sb.append(String.format("TID: %29s\n", TTools.strMax(data.getTID(), 29)));
			if(data.getSerialNo().length()!=0)
				sb.append(String.format("SN:  %29s\n", TTools.strMax(data.getSerialNo(), 29)));

			if(data.getProductName().length()!=0)
				sb.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal202.Tytulem_%25s"),
						TTools.strMax(convertPl(data.getProductName()), 25)));

			sb.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal202.Wartosc_PLN_%21s"),
					data.getValue().toStringFormatted("0.00")));

			// The code is cut by TTools.split with 25, and each piece is right-aligned in a
			// 25-wide field after the 9-character "TELEKOD: " label; the newline comes before each
			// piece, so the first piece starts on a fresh line.
			if(data.getCode().length()!=0) {
				String lines[] = TTools.split(data.getCode(), 25);
				for(int i=0 ; i<lines.length ; i++) {			
					sb.append(String.format("\nTELEKOD: %25s", lines[i]));
				}
			}
			
			// "$l" separates the confirmation from the instructions; printInstructions isolates
			// each "$l" before wrapping.
			printInstructions(sb.append("$l").append(data.getInstructions()).toString(), 35);
		}
		catch (EFiscalPrinterException e) {
			throw new EPrepaidPrinterException(Messages.getInstance().getString(
					"TFiscalPrinterThermal202.Blad_podczas_wydruku_potwierdzenia"), e);
		}
	}

	/**
	 * Prints a bill-payment confirmation in block 22 (start variant 1), then the marketing notices
	 * as a second block through printInstructions. Printer errors become EPrepaidPrinterException.
	 */
	@Override
	public void printBill(IBillPrintableData data, boolean copy) throws EPrepaidPrinterException {

		try {

			printExStart(22, 1);

			printExLine(22, 0, new String[] {String.valueOf(data.getPOSNumber()), TTools.strMax(convertPl(data.getCashierName()), 7) } );

			printExLine(22, 2, TTools.strMax(data.getHashCode(), 15)+"\n" );
			if(data.getHashCode().length()>15 ) 
				printExLine(22, 2, data.getHashCode().substring(15)+"\n" );

			// The terminal line appears only with a non-empty TID and pairs it, up to 8
			// characters, with the UID, up to 16.
			if(data.getTID().length()!=0)
				printExLine(22, 3, new String[] { TTools.strMax(data.getTID(), 8), TTools.strMax(data.getUID(), 16)});

			printExLine(22, 5, TTools.strMax(convertPl(data.getProductName()), 19));
			printExLine(22, 6, TTools.strMax(convertPl(data.getBillerName()), 35));

			printExLine(22, 10, String.format("%22s", data.getValOriginalAmount().toStringFormatted("0.00")));

			// Commission and interest both use line id 15 and each appears only when non-zero, so
			// a bill may show neither, one or both.
			if(!data.getValCommission().isZero())
				printExLine(22, 15, String.format("%18s", data.getValCommission().toStringFormatted("0.00")));
			if(!data.getValInterest().isZero())
				printExLine(22, 15, String.format("%18s", data.getValInterest().toStringFormatted(Messages.getInstance().getString("TFiscalPrinterThermal202.(odsetki)_0.00"))));

			printExLine(22, 16, String.format("%18s", data.getValTotal().toStringFormatted("0.00")) );

			// Copy mark as in the card slips: 30 for a copy, 29 for the original.
			printExLine(22, copy?30:29, new String[0]);

			// The due date line appears only when the date is set.
			if(data.getDateInvoicePayment()!=null) 
				printExLine(22, 37, convertPl(String.format(Messages.getInstance().getString("TFiscalPrinterThermal202.Termin_platn_%-21tF"), data.getDateInvoicePayment())));

			printExLine(22, 37, TTools.strMax(data.getProductBarcode(), 35));

			printExStop(22);

			// Notices are printed after printExStop, so they form a block of their own; if
			// wrapping yields nothing, no block is opened.
			printInstructions(data.getMarketingNotices(), 35);

		} catch (EFiscalPrinterException e) {
			throw new EPrepaidPrinterException(Messages.getInstance().getString(
					"TFiscalPrinterThermal202.Blad_podczas_wydruku_potwierdzenia"), e);
		}
	}

	/**
	 * Wraps the converted text to the given width and prints each piece on line id 37 of a block
	 * 22 opened with start variant 2, passing it through convertPrepaidInstrLine first. Each "$l"
	 * is surrounded by newlines beforehand so the marker is separated from neighbouring words
	 * before wrapping. With no lines the method returns before printExStart, so no empty block is
	 * printed.
	 */
	private void printInstructions(String instructions, int length ) throws EFiscalPrinterException {

		String lines[] = TTools.wrapWordsToStrings(convertPl(instructions).replace("$l", "\n$l\n"), length);

		if(lines.length==0) return;

		printExStart(22, 2);

		for(String l : lines) {
			printExLine(22, 37, convertPrepaidInstrLine(l, length));
		}

		printExStop(22);

	}

	@Override
	public void cashOut(IFPOperator operator, String cashSource, INumber amount, String reason, String comment)
			throws EFiscalPrinterException
	{
		printExStart(29, 1);
		printExEmptyLine(29);
		printExLine(29, 14, amount.toStringFormatted("0.00"));
		printExEmptyLine(29);
		printExLine(29, 16, "");
		printExEmptyLine(29);
		printExEmptyLine(29);
		printExLine(29, 17, "");
		printExLine(29, 18, "");
		printExStop(29);
	}

	/**
	 * Drukuje raport dobowy na drukarce
	 * 
	 * @param totalizers
	 *            tablica liczników fiskalnych
	 * @throws EFiscalPrinterException
	 */
	@Override
	public void printDailyReport(IFPTotalizer[] totalizers) throws EFiscalPrinterException {

		// The connection is opened before the clock is read, because the report date comes from
		// the printer, not from the PC.
		openConnection();

		// pobierz czas z drukarki
		IDateTime d = getDeviceDateTime();
		// The ECR number (up to 8 characters) and converted operator name (up to 17), each ended
		// by a carriage return, are appended only when both log-on values are set and
		// cfgPrintCashierLogins is off; otherwise the command ends right after "#r".
		String cashier = "";
		if (ecrNumberLogOn != null && operatorLogOn != null)
			cashier = String.format("%s\r%s\r", TTools.strMax(ecrNumberLogOn, 8), TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
		// The year is sent as two digits: year % 2000 turns 2000 + 7 into 7. Month and day use %d,
		// so they carry no leading zeros.
		sendAndCheckDailyReport(calculateChecksum(String.format("\u001bP1;%d;%d;%d#r%s",
				d.getYear() % 2000, d.getMonth(), d.getDay(), cfgPrintCashierLogins ? "" : cashier
				)));

		try {
			// The clock is corrected only after the report succeeded; a failure here is logged and
			// does not fail the report.
			correctPrinterClock(true);
		}
		catch (EFiscalPrinterException e) {
			locEventJournal
					.logEvent(
							Level.WARNING,
							Messages.getInstance()
									.getString(
											"TFiscalPrinterThermal202.Nie_powiodla_sie_korekta_czasu_na_drukarce._") + e.getMessage());
		}

	}

	/**
	 * Wysyła komendę drukowania raportu dobowego i czeka na jego zakończenie
	 * bądź błąd.
	 * 
	 * @param command
	 *            komenda do wysłania
	 * @throws EFiscalPrinterException
	 */
	private void sendAndCheckDailyReport(String command) throws EFiscalPrinterException {

		// state must be filled by the polling loop before the status bit is tested; errorNo keeps
		// the last printer error for the final exception.
		byte state;
		int errorNo = 0;
		final long startTime = System.currentTimeMillis();
		long lastReportTime = startTime;
		// The normal port timeout is saved so it can be restored after the longer wait inside
		// checkDLE.
		final int cash_timeout = port.getTimeout(); // pobierz timeout kasowy

		// At most two attempts: printer errors 0x02 and 0x04 resend the command once, and every
		// other outcome returns or throws inside or right after the loop.
		retry_loop: for (int attempt = 0; attempt < 2; attempt++) {
			sendOnly(command);

			// A 100 ms pause comes before checkDLE, which runs with the timeout raised to
			// TIMEOUT_MS_WAIT_FOR_DAILY_REPORT (30000 ms); the cash timeout is restored right
			// after.
			TTools.sleep(100);
			port.setTimeout((int) TIMEOUT_MS_WAIT_FOR_DAILY_REPORT);
			checkDLE();
			port.setTimeout(cash_timeout);

			try {
				/* sprawdzamy czy drukarka zakończyła raport etc. */
				while (true) {
					debugIt("PC:", "<ENQ>", 0);
					// Each poll sends ENQ (byte 5) and reads the reply, discarding 0x11 bytes so
					// that only a status byte is kept.
					port.put((byte) 5, true);
					do {
						state = port.get();
					} while (state == 0x11);

					// No bytes received means the printer did not answer, which is expected while
					// it is still printing the report; the loop keeps polling instead of failing.
					if (port.bytesReceived() == 0) {
						debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterThermal202.(drukarka_nie_odpowiada)"), 0);

						// A true checkDLE result restarts the poll at once, skipping the
						// busy-message check.
						if (checkDLE())
							continue;

						// The operator is shown a message after each 30 seconds without an answer;
						// resetting lastReportTime measures the next 30 seconds from when the
						// message call returns.
						if (System.currentTimeMillis() > (lastReportTime + TIMEOUT_MS_WAIT_FOR_DAILY_REPORT)) {

							debugIt("PC:", Messages.getInstance().getString("TFiscalPrinterThermal202.(okienko_DRUKARKA_ZAJETA_RAPORTEM)"), 0);
							errorMessageListener
									.showErrorMessage(Messages.getInstance().getString("TFiscalPrinterThermal202.Drukarka_jest_zajeta_wykonywaniem_raportu_fiskalnego._Poczekaj_chwile_i_nacisnij_OK"));
							lastReportTime = System.currentTimeMillis();
						}
					}
					else
						break;
				}
			}
			catch (ESerialPortException e) {
				// A serial port failure while polling ends the report with an IO_ERROR description
				// and no retry.
				throw new EFiscalPrinterException(Messages.getInstance().getString(
						"TFiscalPrinterThermal202.71"),
						getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
			}

			// Bit 0x04 of the status byte means success: status 0b110 (6) has it and returns,
			// 0b010 (2) lacks it and leads to reading the error number. The debug line shows the
			// status in binary.
			boolean cmd_f = (state & 0x04) != 0;
			debugIt("DF:", String.format("%s (CMD=%b)", Integer.toString(state, 2), cmd_f), 0);

			if (cmd_f)
				return; // OK

			// odczytaj błąd
			errorNo = readErrorNo();

			// 0x02 and 0x04 restart the outer loop, 0x00 throws at once, and any other code leaves
			// the loop and is reported below with its number.
			switch (errorNo) {
			case 0x02:
			case 0x04: // spróbuj jeszcze raz
				continue retry_loop;
			case 0x00:
				throw new EFiscalPrinterException(Messages.getInstance().getString(
						"TFiscalPrinterThermal202.Drukarka_nie_odpowiada"),
						getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorNo));
			default:
				break retry_loop;
			}
		}

		// Reached after an error code that is not retried, or after two failed attempts, e.g. 0x04
		// then 0x02, which throws TRANSACTION_ERROR with errorNo 2.
		if (errorNo != 0)
			throw new EFiscalPrinterException(Messages.getInstance().getString(
					"TFiscalPrinterThermal202.Blad_komunikacji_z_drukarka"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorNo));
		else
			throw new EFiscalPrinterException(Messages.getInstance().getString(
					"TFiscalPrinterThermal202.Blad_komunikacji_z_drukarka"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
	}

	/**
	 * Prints a VAT invoice as one block 42 opened with start variant 1, sending every text line to
	 * line id 19 and laying it out for a 38-character width: header, seller, optional taxpayer,
	 * buyer, items, VAT summary, optional returnable packages, amounts due and paid, payment
	 * method and an optional signature area. Any EFiscalPrinterException is rewrapped under a
	 * fixed message.
	 */
	@Override
	public void vatInvoice(IInvoiceData invoiceData, IFPPayment[] payments, boolean forCopy) throws EFiscalPrinterException {
		
		try {
			printExStart(42, 1);


			printExLine(42, 19,
					TTools.strCenter(convertPl("FAKTURA VAT"), 38, ' '));
			
			// The duplicate line carries the current date from TDateTimeFactory, not the document
			// date.
			if (invoiceData.isDuplicate()) {
				printExLine(42, 19,
						TTools.strCenter(convertPl("DUPLIKAT Z DNIA "+TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy")), 38, ' '));
			}
			
			printExLine(42, 19, "");
			
			printExLine(42, 19,
					convertPl("Numer dokumentu: ") + invoiceData.getDocumentNumber());
			// Issue and sale dates are each optional; the sale date takes two lines because its
			// label is long.
			if(invoiceData.getDocumentDate()!=null)
				printExLine(42, 19,
						convertPl("Data wystawienia: ")+invoiceData.getDocumentDate().toStringFormatted("dd-MM-yyyy"));
			if(invoiceData.getDocumentDateOfSale()!=null) {
				printExLine(42, 19,
						convertPl("Data dokonania dostawy"));
				printExLine(42, 19,
						convertPl("lub wykonania usługi: ")+invoiceData.getDocumentDateOfSale().toStringFormatted("dd-MM-yyyy"));
			}
			printExLine(42, 19,
					convertPl("Numer kasy: ") + invoiceData.getPosName());
			
			if(invoiceData.getBaseReceiptDocumentNumber() != null && !invoiceData.getBaseReceiptDocumentNumber().isEmpty()) {
				
				// Commas get a following space so the wrapper can break between receipt numbers;
				// pieces are wrapped to 21 characters so that, after the 17-character label or the
				// 17 spaces aligning later lines under it, each line is 38 wide.
				String[] docNumbers = TTools.wrapWordsToStrings(invoiceData
																	.getBaseReceiptDocumentNumber()
																	.replace(",", ", "), 21);
				
				for (int i = 0; i < docNumbers.length; i++) { 
					if(i == 0) {
						printExLine(42, 19,
								convertPl("Numer systemowy: ")  + docNumbers[i]);
					} else {
						printExLine(42, 19,
								convertPl("                 ") + docNumbers[i]);
					}
				}
					
			}
			
			printExLine(42, 19, "");
			
			if(forCopy)
				printExLine(42, 19,
						TTools.strCenter(convertPl("KOPIA"), 38, ' '));
			else
				printExLine(42, 19,
					TTools.strCenter(convertPl("ORYGINAŁ"), 38, ' '));
			
			printExLine(42, 19, "");

			printExLine(42, 19,
					convertPl("--------------------------------------"));
			
			printExLine(42, 19,
					convertPl("Sprzedawca:"));
			
			// Seller name is word-wrapped to 38 characters, one printed line per piece.
			String[]shopNames=TTools.wrapWordsToStrings(invoiceData.getShopInfo().getName(),38);
			for (int i=0; i<shopNames.length; i++) {
				printExLine(42, 19,
						convertPl(shopNames[i]));
			}
	
			printExLine(42, 19,
					convertPl(invoiceData.getShopInfo().getUlicaDomLokal()));
			
			printExLine(42, 19,
					convertPl(invoiceData.getShopInfo().getMiastoPoczta()));
			
			printExLine(42, 19,
					convertPl("NIP: " + invoiceData.getShopInfo().getNip()));
			
			if(invoiceData.getShopInfo().getBankAccount()!=null && invoiceData.getShopInfo().getBankAccount().length()>0) {
				printExLine(42, 19,
						convertPl("Numer konta bankowego:"));
				printExLine(42, 19,
						convertPl(invoiceData.getShopInfo().getBankAccount()));
			}
			
			// The taxpayer section is printed only when present, and its presence also changes the
			// buyer heading below.
			if (invoiceData.getTaxPayerInfo() != null) {
				printExLine(42, 19,
						convertPl("--------------------------------------"));

				printExLine(42, 19, convertPl("Płatnik:"));
				String[]taxpayerNames=TTools.wrapWordsToStrings(invoiceData.getTaxPayerInfo().getName(),38);
				for (int i=0; i<taxpayerNames.length; i++) {
					printExLine(42, 19,
						convertPl(taxpayerNames[i]));
				}
				printExLine(42, 19,
						convertPl(TTools.strMax(invoiceData.getTaxPayerInfo().getStreetBuildingApartment(),38)));
				printExLine(42, 19,
						convertPl(TTools.strMax(invoiceData.getTaxPayerInfo().getMiastoPoczta(),38)));
				printExLine(42, 19,
						convertPl("NIP: " + invoiceData.getTaxPayerInfo().getNip()));
			}
			
			printExLine(42, 19,
					convertPl("--------------------------------------"));
			if (invoiceData.getTaxPayerInfo() != null) {
				printExLine(42, 19,
						convertPl("Nabywca / Płatnik:"));
			}
			else
				printExLine(42, 19,
						convertPl("Odbiorca:"));
			
			String[]customerNames=TTools.wrapWordsToStrings(invoiceData.getCustomerInfo().getName(),38);
			for (int i=0; i<customerNames.length; i++) {
				printExLine(42, 19,
						convertPl(customerNames[i]));
			}
			printExLine(42, 19,
					convertPl(invoiceData.getCustomerInfo().getStreetBuildingApartment()));
			printExLine(42, 19,
					convertPl(invoiceData.getCustomerInfo().getMiastoPoczta()));
			// Driver, registration number, meter reading, car type and comment are each printed
			// only when non-null and non-empty.
			if (invoiceData.getCustomerInfo().getDriveName()!=null && !invoiceData.getCustomerInfo().getDriveName().isEmpty()) {
				printExLine(42, 19,
						convertPl("Kierowca: "+invoiceData.getCustomerInfo().getDriveName()));
			}
			
			if (invoiceData.getCustomerInfo().getRegistrationNumber()!=null && !invoiceData.getCustomerInfo().getRegistrationNumber().isEmpty()) {
				printExLine(42, 19,
						convertPl("Numer rejestracyjny: "+invoiceData.getCustomerInfo().getRegistrationNumber()));
			}
			
			if (invoiceData.getCustomerInfo().getMeterInfo()!=null && !invoiceData.getCustomerInfo().getMeterInfo().isEmpty()) {
				printExLine(42, 19,
						convertPl("Stan licznika: "+invoiceData.getCustomerInfo().getMeterInfo()));
			}
			
			if (invoiceData.getCustomerInfo().getCarType()!=null && !invoiceData.getCustomerInfo().getCarType().isEmpty()) {
				printExLine(42, 19,
						convertPl("Typ samochodu: "+invoiceData.getCustomerInfo().getCarType()));
			}
			
			if (invoiceData.getCustomerInfo().getComment()!=null && !invoiceData.getCustomerInfo().getComment().isEmpty()) {
				printExLine(42, 19,
						convertPl("Uwagi: "+invoiceData.getCustomerInfo().getComment()));
			}
			
			printExLine(42, 19,
								convertPl("NIP: " + invoiceData.getCustomerInfo().getNip()));

			printExLine(42, 19,
					convertPl("--------------------------------------"));
	
			
			printExLine(42, 19,
					convertPl("Nazwa        Ilość*Cena Jedn. Brutto  "));
			printExLine(42, 19,
					convertPl(" Wart.Netto Stawka Podatek Wart.Brutto"));
			printExLine(42, 19,
					convertPl("--------------------------------------"));

			
			for (IInvoiceData.IInvoiceVATItem i : invoiceData.getItems()) {

				// With a non-zero discount and per-line discounts on, the first line shows the
				// base price (18 + 7 + 1 + 12 = 38 characters) and a discount line follows;
				// otherwise it shows the final price in an 8-wide field, 34 characters in all.
				if(!i.getDiscountValue().isZero() && cfgPrintLineDiscount) { 
					printExLine(42, 19,
							convertPl(TTools.strMinMax(i.getProductName(), 18, 18, ' ') + TTools.strPadRight(i.getQuantity().toStringFormatted("0.000"), 7, ' ')
									+ "*" 
									+ 	TTools.strMinMax(i.getPriceBaseBrutto().toStringFormatted("0.00"), 12, 12, ' '))
							);
					// A positive discount gets the discount label and a negative one the markup
					// label, the latter only with cfgPrintNarzut; both are negated, so 5.00 prints
					// as -5.00 and -2.00 as 2.00.
					if(i.getDiscountValue().isPositive())
						printExLine(42, 19,
								convertPl(TTools.strMinMax("Rabat:", 24, 24, ' ')
										+ TTools.strMinMax(i.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' '))
										);
					else if(cfgPrintNarzut)
						printExLine(42, 19,
								convertPl(TTools.strMinMax("Narzut:", 24, 24, ' ')
										+ TTools.strMinMax(i.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' '))
										);
					
				}
				else {
					printExLine(42, 19,
					convertPl(TTools.strMinMax(i.getProductName(), 18, 18, ' ') + TTools.strPadRight(i.getQuantity().toStringFormatted("0.000"), 7, ' ')
						+ "*" + TTools.strMinMax(i.getPriceBrutto().toStringFormatted("0.00"), 8, 8, ' ')));
				}

				// The second item line is 2 spaces, net 9, rate 3 plus "%", VAT 8 and gross 15,
				// i.e. 38 characters.
				String s = "  " + TTools.strMinMax(i.getAmountNetto().toStringFormatted("0.00"), 9, 9, ' ');
				s += TTools.strPadRight(i.getVatRate(), 3, ' ') + "%";
				s += TTools.strPadRight(i.getVatAmount().toStringFormatted("0.00"), 8, ' ');
				s += TTools.strPadRight(i.getAmountBrutto().toStringFormatted("0.00"), 15, ' ');
				
				printExLine(42, 19,
						convertPl(s));
	
			}

			printExLine(42, 19,
					convertPl("--------------------------------------"));
			printExLine(42, 19,
					convertPl("St.VAT Wart.Netto Wart.VAT Wart.Brutto"));
			printExLine(42, 19,
					convertPl("--------------------------------------"));

			// One line per VAT rate with widths 3 + 12 + 11 + 12 = 38; the totals line uses 3
			// spaces in place of the rate.
			for (int i = 0; i < invoiceData.getVatInfo().length; i++) {
				ISingleVatRateInfo vi = invoiceData.getVatInfo()[i];
				String s = TTools.strMinMax(vi.getVatRate().getName() + "%", 3, 3, ' ')
						+ TTools.strPadRight(vi.getNetto().toStringFormatted("0.00"), 12, ' ');
				s += TTools.strPadRight(vi.getVat().toStringFormatted("0.00"), 11, ' ');
				s += TTools.strPadRight(vi.getBrutto().toStringFormatted("0.00"), 12, ' ');

				printExLine(42, 19,
						convertPl(s));
			}

			String s = "   " + TTools.strPadRight(invoiceData.getVatTotalNetto().toStringFormatted("0.00"), 12, ' ');
			s += TTools.strPadRight(invoiceData.getVatTotalVat().toStringFormatted("0.00"), 11, ' ');
			s += TTools.strPadRight(invoiceData.getVatTotalBrutto().toStringFormatted("0.00"), 12, ' ');

			printExLine(42, 19,
					convertPl(s));
			
			printExLine(42, 19,
					convertPl("--------------------------------------"));

			// Right-aligned totals pad the label to 38 minus the value length: "123.45" (6
			// characters) pads "Razem: " to 32, giving 38.
			s = invoiceData.getTotal().toStringFormatted("0.00");
			
			printExLine(42, 19, TTools.strMinMax("Razem: ", 38 - s.length(), 38 - s.length(), ' ') + s);

			// The packages section appears when either returned or sold amount is non-zero, and
			// each list is printed only when its own amount is non-zero.
			if(!invoiceData.getPackagesReturnedAmount().isZero() || !invoiceData.getPackagesSoldAmount().isZero()) {

				printExLine(42, 19,
						convertPl(""));
				printExLine(42, 19,
						convertPl("        Opakowania zwrotne            "));
				printExLine(42, 19,
						convertPl("--------------------------------------"));
				
				if(!invoiceData.getPackagesReturnedAmount().isZero()) {

					for (IInvoiceData.IVatInvoicePackageItem i : invoiceData.getPackagesReturned()) {

						// Returned quantities and amounts are negated for printing; the line is 6
						// + 12 + 4 + 1 + 7 + 8 = 38 characters, like the sold-package line.
						s  = "Zwrot " + TTools.strMinMax(i.getProductName(), 12, 12, ' ');
						s += TTools.strPadRight(i.getQuantity().negate().toStringFormatted("0"), 4, ' ') + "*";
						s += TTools.strMinMax(i.getPrice().toStringFormatted("0.00"), 7, 7, ' ');
						s += TTools.strPadRight(i.getAmount().negate().toStringFormatted("0.00"), 8, ' ');
								printExLine(42, 19,
								convertPl(s));
					}

				}

				if(!invoiceData.getPackagesSoldAmount().isZero()) {

					for (IInvoiceData.IVatInvoicePackageItem i : invoiceData.getPackagesSold()) {

						s  = "Sprz. " + TTools.strMinMax(i.getProductName(), 12, 12, ' ');
						s += TTools.strPadRight(i.getQuantity().toStringFormatted("0"), 4, ' ') + "*";
						s += TTools.strMinMax(i.getPrice().toStringFormatted("0.00"), 7, 7, ' ');
						s += TTools.strPadRight(i.getAmount().toStringFormatted("0.00"), 8, ' ');
						printExLine(42, 19,
								convertPl(s));
					}
				}

				s = invoiceData.getTotalPackages().toStringFormatted("0.00");
				printExLine(42, 19, convertPl(TTools.strMinMax("Razem: ", 38 - s.length(), 38 - s.length(), ' ') + s));

				printExLine(42, 19,
						convertPl("--------------------------------------"));

			}

			printExLine(42, 19, "");
						
			s = invoiceData.getValueToPay().toStringFormatted("0.00");			
			printExLine(42, 19, convertPl(TTools.strMinMax("Do zapłaty: ", 38 - s.length(), 38 - s.length(), ' ') + s));

			printExLine(42, 19,
					convertPl("Słownie:"));
			
			// The amount in words from TNumbersFactory.numberToText is cut to 38 characters, so
			// long text loses its end instead of wrapping.
			printExLine(42, 19,
					convertPl(TTools.strMax(TNumbersFactory.numberToText(invoiceData.getValueToPay()),38)));
			
			printExLine(42, 19, "");

			// A positive total discount gets the discount label and any other non-zero value the
			// markup label; unlike item lines, the value is printed without negation.
			if(!invoiceData.getTotalDiscount().isZero()) {
				s = invoiceData.getTotalDiscount().toStringFormatted("0.00");
				printExLine(42, 19,
						invoiceData.getTotalDiscount().isPositive()?
								  TTools.strMinMax("Rabat: ", 38 - s.length(), 38 - s.length(), ' ') + s
								: TTools.strMinMax("Narzut: ", 38 - s.length(), 38 - s.length(), ' ') + s	);
			}
			
			// The payment date line appears only with a date; type DAY uses one label, every other
			// type the other.
			if (invoiceData.getPaymentDate() != null) {

				if (invoiceData.getPaymentType().equals(IInvoiceData.PAYMENT_DATE_TYPE.DAY)) {

					s = invoiceData.getPaymentDate().toStringFormatted("dd.MM.yyyy");
					printExLine(42, 19,
							convertPl(TTools.strMinMax("Płatne w dniu: ", 38 - s.length(), 38 - s.length(), ' ') + s));
				}
				else {

					s = invoiceData.getPaymentDate().toStringFormatted("dd.MM.yyyy");

					printExLine(42, 19,
							convertPl(TTools.strMinMax("Płatne w terminie: ", 38 - s.length(), 38 - s.length(), ' ') + s));
				}
			}
			
			s = invoiceData.getValuePaid().toStringFormatted("0.00");
			
			printExLine(42, 19,
					convertPl(TTools.strMinMax("Zapłacono: ", 38 - s.length(), 38 - s.length(), ' ') + s));
			
			printExLine(42, 19,
					convertPl("Forma płatności:"));
			
			// The payment method is word-wrapped to 38 characters, one printed line per piece.
			String[]paymentMehodLines=TTools.wrapWordsToStrings(invoiceData.getPaymentMethod(),38);
			for (String l : paymentMehodLines) {
				printExLine(42, 19,
						convertPl(l));
			}
			
			
			printExLine(42, 19, "");
			
			// With cfgIsVatInvoiceSignature set, the cashier name is centred, followed by two
			// dotted signature lines with captions, each after two empty lines.
			if(cfgIsVatInvoiceSignature) {
				printExLine(42, 19, convertPl(TTools.strCenter(invoiceData.getCashierName(), 38, ' ')));
				printExLine(42, 19, convertPl(""));
				printExLine(42, 19, convertPl(""));
				printExLine(42, 19, convertPl("  ..................................  "));
				printExLine(42, 19, convertPl("     imię, nazwisko, podpis osoby     "));
				printExLine(42, 19, convertPl(" upoważnionej do wystaw. faktury VAT  "));
				printExLine(42, 19, convertPl(""));
				printExLine(42, 19, convertPl(""));
				printExLine(42, 19, convertPl("  ..................................  "));
				printExLine(42, 19, convertPl("     imię, nazwisko, podpis osoby     "));
				printExLine(42, 19, convertPl(" upoważnionej do odbioru faktury VAT  "));
			}
			
			// printExStop closes block 42 only when every line before it succeeded.
			printExStop(42);
		}
		catch (EFiscalPrinterException e) {
			// The original exception is kept as the cause.
			throw new EFiscalPrinterException("Błąd podczas wydruku faktury", e);
		}
	}

}
