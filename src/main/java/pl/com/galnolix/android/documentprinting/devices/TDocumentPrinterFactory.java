/*
 * Static entry points that hand out document printers and the print manager, so callers work
 * through the interfaces. createPdfPrinter gives a printer that renders to PDF files, createSpoof
 * gives a printer that accepts every call and prints nothing, and createDocumentPrintManager joins
 * a document printer, a matrix printer and an event journal.
 */
package pl.com.galnolix.android.documentprinting.devices;

import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintManager;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrinter;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixPrinter;
import pl.com.galnolix.eventlog.IEventJournal;

@SuppressWarnings("SameReturnValue")
public final class TDocumentPrinterFactory {

	public static IDocumentPrinter createPdfPrinter()
			throws EDocumentPrintingException {
		return new TPdfPrinter();
	}
	
	/**
	 * Both methods are empty, so printing neither produces output nor throws.
	 */
	public static IDocumentPrinter createSpoof() {
		return new IDocumentPrinter() {
			@Override
			public void dispose() {}
			@Override
			public void printDocument(IDocumentFormat format, IDocumentPrintData dataSource,
					int numberOfCopies, boolean asTemplate, boolean printForReceptionOffice)
							throws EDocumentPrintingException {}
		};
	}

	/**
	 * The three arguments are passed straight to the manager's constructor.
	 */
	public static IDocumentPrintManager createDocumentPrintManager(
	    //drukarka dokumentów
	    final IDocumentPrinter documentPrinter,
	    //drukarka matrycowa
	    final IMatrixPrinter matrixPrinter,
	    //dziennik zdarzeń
	    final IEventJournal eventJournal
	) {
	    return new TDocumentPrintManager(
	        documentPrinter,
	        matrixPrinter,
	        eventJournal
	    );
	}
	
}
