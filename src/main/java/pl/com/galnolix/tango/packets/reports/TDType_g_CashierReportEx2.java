/*
 * Per-cashier cash report record of task type "g". It has the same sign and twelve totals as the
 * cash report, preceded by a cashier number, and is built either as a fixed-width serial frame or
 * a semicolon-separated FTP line. The caller sets the last-packet flag, so several records can be
 * sent as a series with only the final one marked; the flag is forwarded to both forms. The
 * constructor validates the serial frame against 240 characters and throws EXCEPTION_0E otherwise.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_g_CashierReportEx2 implements ITangoResult {

	private final String packetPrefix = "D";

	private final String Typ_zadania = "g";

	/**
	 * One more than the cash report's 239 because of the %1d cashier column. With a one-digit
	 * cashier and a one-character sign the body is 1+1+1+1+11*20+10 = 234 characters.
	 */
	private final int packetLenght = 240;

	/**
	 * Must stay in 0..9 for the serial form. Cashier 12 prints as two digits and the length check
	 * throws, and a negative number such as -1 also takes two columns.
	 */
	public final int Numer_kasjera;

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

	/**
	 * Final here, unlike the deposit record, so the flag cannot change after construction.
	 */
	private final boolean isLastPacket;

	public TDType_g_CashierReportEx2(int frameCashierNumber, String frameCashSign, double frameCashAmount,
			double frameCheckAmount, double frameBankCardAmount, double frameCreditAmount, double frameVoucherAmount,
			double frameReverted, double frameEncashmentAmount, double frameDisbursementAmount, double frameCancelAmount,
			double frameDiscount, double frameMarkup, double frameCancelledFiscalReceiptAmount, boolean frameIsLast)
			throws ETangoDataProcessException {
		Numer_kasjera = frameCashierNumber;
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

		// Assigned before the validation call because getPacket passes it to createPacket.
		isLastPacket = frameIsLast;

		final String packetAsString = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();

		if (packetAsString.length() != packetLenght) {

			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packetAsString);

		}

	}

	@Override
	public TTangoPacket getPacket(final ITangoEngine.TANGO_TYPE tangoType) {
		if (tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// The cashier digit comes before the sign, and the cancelled-receipts amount is
			// left-aligned in 10 columns while the other amounts are right-aligned in 20.
			final String filledData = String.format(
					"%s%s%1d%s%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%-10.0f", packetPrefix,
					Typ_zadania, Numer_kasjera, Znak_wartosci_gotowki, Gotowka, Czeki, Karty_kredytowe, Kredyt, Talony,
					Zwroty, Wplaty, Wyplaty, Storno, Rabaty, Narzuty, Paragony_anulowane);

			return new TTangoPacket(TTangoTools.createPacket(filledData, isLastPacket));

		} else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {

			// FTP form puts the task type, cashier number and sign first, then the twelve amounts
			// in the same order as the serial frame.
			final String filledData = String.format("%s;%d;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;",
					Typ_zadania, Numer_kasjera, Znak_wartosci_gotowki, Gotowka, Czeki, Karty_kredytowe, Kredyt, Talony,
					Zwroty, Wplaty, Wyplaty, Storno, Rabaty, Narzuty, Paragony_anulowane);

			return new TTangoPacket(filledData, isLastPacket);

		} else {

			return new TTangoPacket();
		}

	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
