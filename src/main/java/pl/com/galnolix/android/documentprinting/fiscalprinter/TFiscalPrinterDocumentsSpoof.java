/*
 * Stands in for a real fiscal printer: every print method and dispose return at once without
 * printing or throwing, and getLineLenght reports 0.
 */
package pl.com.galnolix.android.documentprinting.fiscalprinter;

import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.fiscalprinter.IFiscalPrinterDocuments;

public class TFiscalPrinterDocumentsSpoof implements IFiscalPrinterDocuments {

	@Override
	public void dispose() {
		
	}

	@Override
	public int getLineLenght() {
		
		// Zero, because no printer and no configured line length stand behind this object.
		return 0;
	}

	@Override
	public void printDocument(IDocumentPrintData printData) throws EDocumentPrintingException {

	}

	@Override
	public void printReportSale(IDocumentPrintData printData) throws EDocumentPrintingException {

	}
	@Override
	public void printReportPackages(IDocumentPrintData printData) throws EDocumentPrintingException {

	}

	@Override
	public void printReportReceipts(IDocumentPrintData printData) throws EDocumentPrintingException {

	}
	
	@Override
	public void printReportInvoices(IDocumentPrintData printData) throws EDocumentPrintingException {

	}
	
	@Override
	public void printProductList(IDocumentPrintData printData) throws EDocumentPrintingException {

	}
	

}
