/*
 * Builds barcode readers, either a real reader over an array of parameter sets or a spoof reader.
 * It also supplies the monitoring operation definitions that TBarcodeReader passes to the shared
 * monitor when it reports notified, rejected and re-sent codes. The three definitions live in
 * static fields filled by the first TMonOperationTypes construction, so they stay null until one
 * is created.
 */
package pl.com.galnolix.barcodereader;

import java.util.ArrayList;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.monitoring.IMonTypeDef;
import pl.com.galnolix.monitoring.TFactoryMonitoring;
import pl.com.galnolix.monitoring.TMonConstants;

public class TBarcodeReaderFactory {
	
	public static IBarcodeReader createReader(IBarcodeReaderParams[] locParams,
			IEventJournal locEventJournal) throws EBarcodeReaderException {
		return new TBarcodeReaderTypeArray(locParams, locEventJournal);
	}

	public static IBarcodeReader createSpoofBarcodeReader() {
		return new TSpoofBarcodeReader();
	}
	
	//Definicje operacji monitorowanych dla obiektów z pakietu barcodereader
	public static TMonConstants.IMonOperationTypes createMonOperationTypes() {
		return new TMonOperationTypes();
	}

	public static class TMonOperationTypes 
		implements TMonConstants.IMonOperationTypes {

		private static final String OPERATION_CATEGORY = "Czytnik kodów kreskowych";
		
		public static IMonTypeDef NotifyBarcode;
		public static IMonTypeDef BarcodeRejected;
		public static IMonTypeDef NotifyRejected;
		
		/**
		 * Only the first construction creates the three definitions and appends them to the shared
		 * static list.
		 */
		public TMonOperationTypes() {
			if (NotifyBarcode == null)
				initialize();
		}
		
		/**
		 * Shared by all instances. Because addOperationTypes appends to it, every instance's
		 * getOperationTypes returns the same growing list.
		 */
		static ArrayList<IMonTypeDef> operTypes = new ArrayList<IMonTypeDef>();
		static void initialize() {
			// The localized category is resolved once through Messages for the current default
			// locale. A missing key yields the key between exclamation marks.
			final String category = 
				Messages.getInstance().getString("TBarcodeReaderFactory.Czytnik_kodow_kreskowych");
			
			NotifyBarcode = TFactoryMonitoring.createOperation(20001, "Odczytano kod kreskowy", 
				OPERATION_CATEGORY, 
				Messages.getInstance().getString("TBarcodeReaderFactory.Odczytano_kod_kreskowy"),
				category,
				null
			);
			operTypes.add(NotifyBarcode);
			
			BarcodeRejected = TFactoryMonitoring.createOperation(20002, "Odrzucono kod kreskowy", 
				OPERATION_CATEGORY, 
				Messages.getInstance().getString("TBarcodeReaderFactory.Odrzucono_kod_kreskowy"),
				category,
				null
			);
			operTypes.add(BarcodeRejected);
			
			NotifyRejected = TFactoryMonitoring.createOperation(20003, "Ponowienie wysłanie odrzuconego kodu", 
				OPERATION_CATEGORY, 
				Messages.getInstance().getString("TBarcodeReaderFactory.Ponowienie_wyslania_odrzuconego_kodu"),
				category,
				null
			);
			operTypes.add(NotifyRejected);
		}

		public IMonTypeDef[] getOperationTypes() {
			return operTypes.toArray(new IMonTypeDef[operTypes.size()]);
		}

		public void addOperationTypes(IMonTypeDef[] locTypes) {
			for (IMonTypeDef locType : locTypes) {
				// Only entries of the operation kind are kept. Other kinds are skipped, and
				// repeated entries are appended again.
				if (locType.getType() == IMonTypeDef.EType.OperationType) {
					operTypes.add(locType);
				}
			}
		}
	}
}
