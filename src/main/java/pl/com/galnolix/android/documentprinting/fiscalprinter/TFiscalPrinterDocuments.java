/*
 * Sends each fiscal print request to a matrix printer, using a format looked up by a fixed name in
 * the shared formats map. Each public print method passes its own format name to the private
 * printDocument. That method looks up the format, polls until the critical section is taken,
 * prints, and releases the section in a finally block. A null critical section is replaced by a
 * TCriticalSectionSpoof, so the wait and leave helpers never need a null check.
 */
package pl.com.galnolix.android.documentprinting.fiscalprinter;

import java.util.HashMap;

import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixPrinter;
import pl.com.galnolix.fiscalprinter.ICriticalSection;
import pl.com.galnolix.fiscalprinter.IFiscalPrinterDocuments;
import pl.com.galnolix.fiscalprinter.TCriticalSectionSpoof;
import pl.com.galnolix.stela.tools.TTools;

public class TFiscalPrinterDocuments implements IFiscalPrinterDocuments {

	private IMatrixPrinter printer;
	private HashMap<String, IMatrixFormat> formats;
	private ICriticalSection criticalSection;
	/**
	 * Only stored and returned by getLineLenght; nothing in this class lays out text with it.
	 */
	private int lineLenght;
	
	public TFiscalPrinterDocuments(IMatrixPrinter printer, HashMap<String, IMatrixFormat> formats, ICriticalSection criticalSection, int lineLenght) {
	
		super();
		this.printer = printer;
		this.formats = formats;
		// Substituting an object for null keeps criticalSectionWait and criticalSectionLeave free
		// of null checks.
		if (criticalSection != null) 
			this.criticalSection = criticalSection;
		else
			this.criticalSection = new TCriticalSectionSpoof();
		this.lineLenght = lineLenght;
	}

	@Override
	public void dispose() {
		
		// The printer is the only resource released here; the formats map and the critical section
		// are left as they are.
		printer.dispose();
	}

	@Override
	public int getLineLenght() {
		
		return lineLenght;
	}

	@Override
	public void printDocument(IDocumentPrintData printData) throws EDocumentPrintingException {
		
		printDocument(printData, "FiscalDocument");
	}
	
	@Override
	public void printReportSale(IDocumentPrintData printData) throws EDocumentPrintingException {
		
		printDocument(printData, "FiscalDocumentReportSale");
	}
	
	@Override
	public void printReportPackages(IDocumentPrintData printData) throws EDocumentPrintingException {
		
		printDocument(printData, "FiscalDocumentReportPackages");
	}

	@Override
	public void printReportReceipts(IDocumentPrintData printData) throws EDocumentPrintingException {
		
		printDocument(printData, "FiscalDocumentReportReceipts");
	}
	
	@Override
	public void printReportInvoices(IDocumentPrintData printData) throws EDocumentPrintingException {
		
		printDocument(printData, "FiscalDocumentReportInvoices");
	}
	
	@Override
	public void printProductList(IDocumentPrintData printData) throws EDocumentPrintingException {
		
		printDocument(printData, "FiscalDocumentProductList");
	}
	
	/**
	 * Prints the data using the format registered under the given name,
	 * holding the critical section for the duration of the print.
	 */
	private void printDocument(IDocumentPrintData printData, String format) throws EDocumentPrintingException {
	
		// HashMap.get returns null for an unknown name, which selects the exception branch below.
		IMatrixFormat doc = formats.get(format);
		
		if (doc != null) {
			try {
				// The wait sits inside the try, so the finally releases the section whether
				// printing completes or throws an EDocumentPrintingException.
				criticalSectionWait();
				printer.printDocument(doc, printData);
			}
			finally {
				criticalSectionLeave();			
			}
		}
		else {
			// The message names the format with ".xml" appended, e.g. printReportSale without its
			// key gives "Brak formatu wydruku FiscalDocumentReportSale.xml".
			throw new EDocumentPrintingException("Brak formatu wydruku "+format+".xml");
		}
	}

	// waits until the critical section can be taken over
	private void criticalSectionWait() {
		
		// Retries with TTools.sleep(100) between attempts and has no attempt limit, so the calling
		// thread blocks until takeoverCriticalSection returns true.
		while (!criticalSection.takeoverCriticalSection())
			TTools.sleep(100);
	}

	private void criticalSectionLeave() {
		
		criticalSection.leaveCriticalSection();
	}
}
