/*
 * Cash report record of task type "f": a sign string plus twelve money totals, rendered as a
 * fixed-width serial frame or a semicolon-separated FTP line. The constructor assigns all fields,
 * builds the serial frame once, and throws EXCEPTION_0E unless it is 239 characters long. Every
 * amount is rounded to a whole number by %.0f in both forms, and the record always reports itself
 * as the last packet.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_f_CashReportEx2 implements ITangoResult {

	private final String packetPrefix = "D";

	private final String Typ_zadania = "f";

	private final boolean isLastPacket = true;
	/**
	 * The sign is formatted with plain %s, so its length counts directly. With a one-character
	 * sign the body is 1+1+1+11*20+10 = 233, leaving 6 for createPacket. An empty or two-character
	 * sign fails the check.
	 */
	private final int packetLenght = 239;

	public final String Znak_wartosci_gotowki;
	public final double Gotowka;
	public final double Czeki;
	public final double Karty_kredytowe;
	public final double Kredyt;
	public final double Talony;
	public final double Zwroty;
	public final double Wplaty;
	public final double Wyplaty;
	public final double Storno;
	public final double Rabaty;
	public final double Narzuty;
	public final double Paragony_anulowane;

	public TDType_f_CashReportEx2(String frameCashSign, double frameCashAmount, double frameCheckAmount,
			double frameBankCardAmount, double frameCreditAmount, double frameVoucherAmount, double frameReverted,
			double frameEncashmentAmount, double frameDisbursementAmount, double frameCancelAmount, double frameDiscount,
			double frameMarkup, double frameCancelledFiscalReceiptAmount) throws ETangoDataProcessException {

		Znak_wartosci_gotowki = frameCashSign;
		Gotowka = frameCashAmount;
		Czeki = frameCheckAmount;
		Karty_kredytowe = frameBankCardAmount;
		Kredyt = frameCreditAmount;
		Talony = frameVoucherAmount;
		Zwroty = frameReverted;
		Wplaty = frameEncashmentAmount;
		Wyplaty = frameDisbursementAmount;
		Storno = frameCancelAmount;

		Rabaty = frameDiscount;
		Narzuty = frameMarkup;

		Paragony_anulowane = frameCancelledFiscalReceiptAmount;

		// Follows every assignment, because getPacket reads all twelve amounts and the sign.
		final String packetAsString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();

		if (packetAsString.length() != packetLenght) {

			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);

		}

	}

	@Override
	public TTangoPacket getPacket(final ITangoEngine.TANGO_TYPE tangoType) {
		if (tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// Eleven right-aligned 20-wide totals are followed by the cancelled-receipts amount,
			// which the minus flag left-aligns in 10 columns. For example, 42.0 becomes "42"
			// followed by eight spaces, and a value needing more than 10 characters overflows the
			// column.
			final String filledData = String.format(
					"%s%s%s%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%-10.0f", packetPrefix,
					Typ_zadania, Znak_wartosci_gotowki, Gotowka, Czeki, Karty_kredytowe, Kredyt, Talony, Zwroty,
					Wplaty, Wyplaty, Storno, Rabaty, Narzuty, Paragony_anulowane);

			return new TTangoPacket(TTangoTools.createPacket(filledData, true));
		} else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

			// FTP form: task type, sign and the twelve amounts, each followed by a semicolon and
			// none padded.
			final String filledData = String.format("%s;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;",
					Typ_zadania, Znak_wartosci_gotowki, Gotowka, Czeki, Karty_kredytowe, Kredyt, Talony, Zwroty, Wplaty,
					Wyplaty, Storno, Rabaty, Narzuty, Paragony_anulowane);

			return new TTangoPacket(filledData, true);
		} else {

			// Engine types other than serial port and FTP get a TTangoPacket built with no
			// arguments.
			return new TTangoPacket();
		}

	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
