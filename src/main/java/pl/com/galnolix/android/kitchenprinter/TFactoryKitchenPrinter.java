/*
 * Static factory for IKitchenPrinterManager. It returns either a TKitchenPrinterManager built from
 * the database, config, fiscal printer, text printer container and event journal, or a
 * TKitchenPrinterManagerSpoof that takes no arguments.
 */
package pl.com.galnolix.android.kitchenprinter;

import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.documentprinting.textprinter.ITextPrinterContainer;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;

public class TFactoryKitchenPrinter {
	public static IKitchenPrinterManager createKitchenPrinterManager(IDatabase database, TKitchenPrinterConfig config
			, IFiscalPrinter fiscalPrinter, ITextPrinterContainer textPrinterContainer, IEventJournal eventJournal){
		return new TKitchenPrinterManager(database, config, fiscalPrinter, textPrinterContainer, eventJournal);
	}
	public static IKitchenPrinterManager createKitchenPrinterManagerSpoof(){
		return new TKitchenPrinterManagerSpoof();
	}
}
