/*
 * Prints a document on a worker thread while the calling thread waits on a blocking progress
 * listener, then passes on any failure the worker hit. Page-printer jobs go through RunPrinting
 * and matrix-printer jobs go through RunMatrixPrinting. Each worker stores its exception in its
 * own locE field and always calls release(), so the caller's block() returns. The caller then
 * reads locE, logs the error and rethrows it wrapped. The first constructor also makes sure the
 * format-file folder ends with a separator and exists on disk.
 */
package pl.com.galnolix.android.documentprinting.devices;

import java.io.File;
import java.util.logging.Level;

import pl.com.galnolix.android.documentprinting.formats.TFormatFileSaving;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintManager;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrinter;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.progress.BlockingProgressListener;
import pl.com.galnolix.progress.EBlockingOperationAborted;
import pl.com.galnolix.progress.ProgressListener;

public class TDocumentPrintManager implements IDocumentPrintManager {
	
	private final IDocumentPrinter printer;
	private final IMatrixPrinter matrixPrinter;
	private final boolean cfgUseMatrixPrinter;
	private final IEventJournal eventLog;
	
	/**
	 * Only the first constructor sets this, and it always ends with a separator there; with "/" as
	 * separator, "/data/formats" becomes "/data/formats/", and getFormatFileName("inv") gives
	 * "/data/formats/inv.xml".
	 */
	private String formatFilesPath;
	
    /**
     * Page-printer-only setup: matrixPrinter stays null, so the matrix printDocument overload
     * throws at once. mkdirs creates any missing parent folders, and its result is not checked.
     */
    TDocumentPrintManager(IDocumentPrinter printer, String formatFilesPath, IEventJournal aEventLog) {
        this.printer = printer;
        this.matrixPrinter = null;
        this.cfgUseMatrixPrinter = false;
        this.eventLog = aEventLog;
        
        this.formatFilesPath = new String(formatFilesPath);
        String separator = System.getProperty("file.separator");        
        // The separator is added only when missing, so getFormatFileName can join the path and the
        // name directly without doubling it.
        if(!this.formatFilesPath.endsWith(separator)) {
        	this.formatFilesPath += separator; 
        }
        File dir = new File(this.formatFilesPath);
        dir.mkdirs();
    }
	
	/**
	 * Both constructors set cfgUseMatrixPrinter to false, so useMatrixPrinter returns false
	 * whichever one is used.
	 */
	TDocumentPrintManager(IDocumentPrinter printer, IMatrixPrinter matrixPrinter, IEventJournal aEventLog) {
		this.printer = printer;
		this.matrixPrinter = matrixPrinter;
        this.eventLog = aEventLog;
        
        this.cfgUseMatrixPrinter = false;
	}

	@Override
	public void printDocument(IDocumentFormat aFormat,
			IDocumentPrintData aPrnData, boolean aAsTemplate, 
			BlockingProgressListener aListener) throws EDocumentPrintingException {
		try {
	        // The caller must not go on until the worker has finished; block() waits for the
	        // release() that RunPrinting.run makes in its finally clause.
	        final RunPrinting locPrinting = new RunPrinting(aFormat, aPrnData, aAsTemplate, aListener);
	      	new Thread(locPrinting).start();
	       	aListener.block();
			// locE is read only after block() returns, when run has finished writing it;
			// rethrowing it sends it to the catch below for logging.
			if (locPrinting.locE!=null) throw locPrinting.locE;
		}
		catch (EDocumentPrintingException ex) {
			eventLog.logEvent(Level.SEVERE, "Błąd podczas wydruku dokumentu", ex);
			throw new EDocumentPrintingException("Błąd podczas wydruku dokumentu",ex);			
		}
		catch(EBlockingOperationAborted ex) {
			eventLog.logEvent(Level.SEVERE, "Błąd podczas wydruku dokumentu", ex);
			throw new EDocumentPrintingException("Błąd podczas wydruku dokumentu",ex);			
		}
	}

	@Override
	public void printDocument(IMatrixFormat format, IDocumentPrintData data, BlockingProgressListener listener)
			throws EDocumentPrintingException {

		// This check sits outside the try, so a missing matrix printer is thrown directly without
		// being logged and no thread is started.
		if(matrixPrinter == null) throw new EDocumentPrintingException("Niezdefiniowana drukarka igłowa");

		try {
			final RunMatrixPrinting locPrinting = new RunMatrixPrinting(format, data, listener);
			new Thread(locPrinting).start();
			listener.block();
			if (locPrinting.locE != null) throw locPrinting.locE;
		}
		catch (EDocumentPrintingException ex) {
			eventLog.logEvent(Level.SEVERE, "Błąd podczas wydruku dokumentu", ex);
			throw new EDocumentPrintingException("Błąd podczas wydruku dokumentu",ex);			
		}
		catch(EBlockingOperationAborted ex) {
			eventLog.logEvent(Level.SEVERE, "Błąd podczas wydruku dokumentu", ex);
			throw new EDocumentPrintingException("Błąd podczas wydruku dokumentu",ex);			
		}
	}

	@Override
	public boolean useMatrixPrinter() {
		return cfgUseMatrixPrinter;
	}

	private String getFormatFileName(String formatName){
		return this.formatFilesPath + formatName + ".xml"; 
	}
	
	@Override
	public IMatrixFormat readMatrixPrintFormat(String formatName) {
		return null;
	}
	
	@Override
	public IMatrixFormat readMatrixPrintFormat(String formatName, String printerModel) {
		return null;
	}

	@Override
	public void savePrintFormat(IDocumentFormat format, String formatName) {
	}

	@Override
	public IDocumentFormat readPrintFormat(String formatName) {
		return null;
	}

	@Override
	public IDocumentFormat readPrintFormat(String formatName, String defaultPrinterName) {
		return null;
	}

	@Override
	public IDocumentFormat readPrintFormat(String formatName, IDocumentFormat defaultFormat) {
		return null;
	}
	
	@Override
	public IDocumentFormat readPrintFormat(int formatNumber) throws EDocumentPrintingException {

		try {
			return new TFormatFileSaving().readFormatFromFile(formatNumber);
		} catch (EDocumentPrintingException ex) {
			ex.printStackTrace();
			return new TFormatFileSaving().readFormatFromFile(formatNumber);
		}
	}	

	/**
	 * Holds the arguments for one page-printer job and runs on the worker thread; the caller reads
	 * locE once block() returns.
	 */
	private class RunPrinting implements Runnable {
		
		private final IDocumentPrintData  locPrnData;
        private final ProgressListener 	  locListener;
        private final boolean 	  		  locAsTemplate;
        private final IDocumentFormat     locFormat;
        private final boolean             fitToPageWidth;
        
        EDocumentPrintingException locE = null;
		
		RunPrinting(final IDocumentFormat aFormat, final IDocumentPrintData aPrnData, 
				final boolean  aAsTemplate, final ProgressListener aListener) {
			
			super();
			this.locPrnData = aPrnData;
			this.locListener = aListener;
			this.locAsTemplate = aAsTemplate;
			this.locFormat = aFormat;
			// This runs in the constructor, on the calling thread before the worker starts, so
			// aFormat must be non-null.
			this.fitToPageWidth = this.locFormat.getFitToPageWidth();
		}

		@Override
		public void run() {
			try {
				// Always prints exactly one copy.
				printer.printDocument(locFormat, locPrnData, 1, locAsTemplate, fitToPageWidth);
			} catch (EDocumentPrintingException aE) {
				locE = aE;
			} catch(RuntimeException aE){
				locE = (new EDocumentPrintingException(aE.getMessage(), aE));
				
			} finally {
				// In finally so the waiting caller is released on success and on every failure;
				// without it block() would not return.
				locListener.release();
			}
		}
	}

	/**
	 * Same worker pattern as RunPrinting, but it calls the matrix printer with no copy count or
	 * template options.
	 */
	private class RunMatrixPrinting implements Runnable {
		private final IDocumentPrintData locPrnData;
		private final ProgressListener locListener;
		private final IMatrixFormat locFormat;

		EDocumentPrintingException locE = null;

		RunMatrixPrinting(final IMatrixFormat locFormat, final IDocumentPrintData locPrnData, final ProgressListener locListener) {
			super();

			this.locPrnData = locPrnData;
			this.locListener = locListener;
			this.locFormat = locFormat;
		}

		@Override
		public void run() {
			try {
				matrixPrinter.printDocument(locFormat, locPrnData);

			} catch (EDocumentPrintingException e) {
				locE = e;
			} catch (RuntimeException e){
				locE = new EDocumentPrintingException(e.getMessage(), e);
			} finally {
				locListener.release();
			}
		}
	}
}
