/*
 * Creates non-fiscal printer objects, matrix formats and print-data adapters. The printer and
 * adapter methods only pass their arguments to the matching constructor, so the argument order
 * must follow those constructors. createMatrixFormat reads a format from an Android resource and
 * turns a missing format into an unchecked exception.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.documentprinting.matrixprinter.TMatrixFormat;
import pl.com.galnolix.android.documentprinting.matrixprinter.TMatrixFormatSaving;
import pl.com.galnolix.android.documentprinting.matrixprinter.TMatrixPrinter;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrinter;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixPrinter;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.prepaid.IPrepaidPrinter;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Factory for non-fiscal printers, matrix formats and print data adapters.
 */
public class TFactoryNotFiscalPrinter {

	/**
	 * Forwards both the original and the copy formats; every flag is passed unchanged.
	 */
	public static IPrepaidPrinter createPrinterPrepaid(
				IDocumentPrinter 	documentPrinter, 
				TMatrixPrinter 		matrixPrinter, 
				IDocumentFormat 	documentFormat,
				IDocumentFormat 	copyDocumentFormat,
				IMatrixFormat 		matrixFormat,
				IMatrixFormat 		copyMatrixFormat,
				boolean 			useTxlFormat,
				boolean 			sendOnlyCopi,
				boolean 			logEnabled) {
		return new TNotFiscalPrepaidPrinter(
				documentPrinter, 
				matrixPrinter, 
				documentFormat, 
				copyDocumentFormat, 
				matrixFormat, 
				copyMatrixFormat, 
				useTxlFormat, 
				sendOnlyCopi,
				logEnabled);
	}

	public static ICardPaymentPrinter createPrinterCardPayment(
			IDocumentPrinter 	documentPrinter, 
			IMatrixPrinter 		matrixPrinter, 
			IDocumentFormat 	documentFormat,
			IMatrixFormat 		matrixFormat,
			boolean 			useTxlFormat,
			boolean 			sendOnlyCopi) {
		return new TNotFiscalCardPaymentPrinter(
				documentPrinter, 
				matrixPrinter, 
				documentFormat, 
				matrixFormat, 
				useTxlFormat, 
				sendOnlyCopi);
	}

	/**
	 * Returns the concrete type, unlike the other printer methods, which return interfaces.
	 */
	public static TNotFiscalFiscalPrinter createPrinterFiscalMatrix(TMatrixPrinter matrixPrinter,
                                                                    HashMap<String, IMatrixFormat> formats,
                                                                    ISIngleSectionConfigParams paramsCfg,
                                                                    IShopInfo shopinfo) {
		return new TNotFiscalFiscalPrinter(matrixPrinter, formats, paramsCfg, shopinfo);
	}
	
	/**
	 * Reads a matrix format by resource id; the resource name is looked up only to build the error
	 * message.
	 */
	public static TMatrixFormat createMatrixFormat(int documentResourceId) 
			throws XmlPullParserException, IOException {
		String resourceName = null;
		
		try {
			// Android's getResourceName throws Resources.NotFoundException for an unknown id,
			// before any read is attempted.
			resourceName = TApp.getContext().getResources().getResourceName(documentResourceId);
			// Android resource names have the form package:type/entry, so this keeps only the
			// entry, for example "app:raw/receipt" becomes "receipt"; without a '/', lastIndexOf
			// gives -1 and the whole name is kept.
			resourceName = resourceName.substring( resourceName.lastIndexOf("/")+1, resourceName.length());
			return TMatrixFormatSaving.readFormatFromFile(documentResourceId);
		} catch (EDocumentPrintingException e) {
			// The message names the missing ".xml" resource, and the caught exception is not
			// attached as its cause; XML parser and I/O exceptions propagate as declared.
			throw new RuntimeException("Brak pliku " + resourceName + ".xml w repozytorium");
		}
	}

	/**
	 * All ten arguments go to the adapter's constructor in the same order.
	 */
	public static IDocumentPrintData createAdapterFiscalCashInOut(IShopInfo shopInfo, IFiscalPrinter.IFPOperator operator,
			String ecrNo, INumber value, String num, String reason,
			String note, boolean in, String remarks, boolean isCopy) {
		return new TAdapterFiscalCashInOut(shopInfo, operator, ecrNo, value, num, reason, note, in, remarks, isCopy);
	}
}
