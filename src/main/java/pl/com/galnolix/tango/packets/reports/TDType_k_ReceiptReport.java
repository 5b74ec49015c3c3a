/*
 * Receipt report entry that wraps exactly one record object, chosen by which constructor is
 * called: a plain position, a position with a department, the receipt end, or a discount line.
 * getPacket is delegated to the wrapped record, so the packet text comes from that record. Any
 * validation error its constructor throws propagates from here. This class only adds its own
 * last-packet flag.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_End;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_Position;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_PositionWithShortCode;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_k_Receipt_Rabate;

public class TDType_k_ReceiptReport implements ITangoResult {

	/**
	 * Only the end-of-receipt constructor can set this to true; the position and discount
	 * constructors fix it to false. A receipt's packets can therefore be marked as finished only
	 * by its end record.
	 */
	private final boolean isLastPacket;

	/**
	 * Assigned once in whichever constructor runs and never replaced afterwards.
	 */
	private ITangoResult result;

	public TDType_k_ReceiptReport(int frameArticleNumber, String frameItem, String frameName, int frameQuantity,
			double frameSinglePriceBrutto, double frameTotalPrice, double frameTax) throws ETangoDataProcessException {

		isLastPacket = false;

		result = new TDType_k_Receipt_Position(frameArticleNumber, frameItem, frameName, frameQuantity,
				frameSinglePriceBrutto, frameTotalPrice, frameTax);
	}

	/**
	 * Differs from the first overload only by the trailing department argument, which selects the
	 * short-code position record.
	 */
	public TDType_k_ReceiptReport(int frameArticleNumber, String frameItem, String frameName, int frameQuantity,
			double frameSinglePriceBrutto, double frameTotalPrice, double frameTax, int frameDepartment)
			throws ETangoDataProcessException {

		isLastPacket = false;

		result = new TDType_k_Receipt_PositionWithShortCode(frameArticleNumber, frameItem, frameName, frameQuantity,
				frameSinglePriceBrutto, frameTotalPrice, frameTax, frameDepartment);
	}

	public TDType_k_ReceiptReport(int frameSellNo, double frameTotal, double frameCash, String frameCurrencySign,
			String frameCreditCreditor, String frameCreditGivenBy, String frameDebtor, String frameDebtorName,
			double frameBankCardAmount, double frameCheckAmount, double frameVoucherAmount, double frameSocialFundAmount,
			double frameCafeteriaAmount, double frameFinancialReturn, double frameMatRet, boolean frameIsLast)
			throws ETangoDataProcessException {

		// The caller's flag is both stored here and passed to the end record's constructor.
		isLastPacket = frameIsLast;

		result = new TDType_k_Receipt_End(frameSellNo, frameTotal, frameCash, frameCurrencySign, frameCreditCreditor,
				frameCreditGivenBy, frameDebtor, frameDebtorName, frameBankCardAmount, frameCheckAmount,
				frameVoucherAmount, frameSocialFundAmount, frameCafeteriaAmount, frameFinancialReturn, frameMatRet,
				frameIsLast);
	}

	/**
	 * The discount amount is an int, unlike the double amounts of the other records.
	 */
	public TDType_k_ReceiptReport(String frameLabel, int frameDiscountAmount) throws ETangoDataProcessException {

		isLastPacket = false;

		result = new TDType_k_Receipt_Rabate(frameLabel, frameDiscountAmount);

	}

	@Override
	public TTangoPacket getPacket(final ITangoEngine.TANGO_TYPE t) {

		// The engine type is passed through unchanged, and the wrapped record decides how each
		// type is rendered.
		return result.getPacket(t);

	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
