package pl.com.galnolix.monitoring;

import java.util.ArrayList;

import pl.com.galnolix.eventlog.IEventJournal;

/**
 * Builds the logger of one application for {@link TFactoryMonitoring#createLogger}. The logger
 * sends to the writer the events of the active operations: those of the operations structure
 * (or, when no structure is given, all declared operation types) that belong to this
 * application or to any application ({@link TMonConstants.TMonAppTypes#ANY}).
 */
class TMonManager {

	private final IMonDataSourceWriter eventWriter;
	private final TMonAppType applType;
	private final TMonConstants.IMonOperationTypes operationTypes;
	private final IMonTypeDef[] operationsStructure;
	private final IEventJournal errorsJournal;

	TMonManager(
			IMonDataSourceWriter aEventWriter,
			TMonAppType aApplType,
			TMonConstants.IMonTableNameTypes aTableNameTypes,
			TMonConstants.IMonOperationTypes aOperationTypes,
			IMonTypeDef[] aOperationsStructure,
			TMonConstants.IMonModuleTypes aModuleTypes,
			TMonConstants.IMonValChangeTypes aValChangeTypes,
			IEventJournal aErrorsJournal) {

		eventWriter = aEventWriter;
		applType = aApplType;
		operationTypes = aOperationTypes;
		operationsStructure = aOperationsStructure;
		errorsJournal = aErrorsJournal;
	}

	/**
	 * @return logger zapisujący zdarzenia aktywnych operacji aplikacji
	 */
	IMonitoring createLogger() {
		IMonTypeDef[] locOperations = operationsStructure != null ? operationsStructure : operationTypes.getOperationTypes();

		ArrayList<IMonTypeDef> locActive = new ArrayList<IMonTypeDef>();
		for (IMonTypeDef locOper : locOperations) {
			if (locOper != null && locOper.getType() == IMonTypeDef.EType.OperationType
					&& belongsToApplication(locOper) && !locActive.contains(locOper)) {
				locActive.add(locOper);
			}
		}
		return new TMonLogger(eventWriter, applType, locActive, errorsJournal);
	}

	/**
	 * The operation's category is "appTypeId:category" (see TMonOperationType.getTypeCategory).
	 */
	private boolean belongsToApplication(IMonTypeDef aOperation) {
		String locCategory = aOperation.getTypeCategory();
		String locAppId = locCategory.substring(0, Math.max(0, locCategory.indexOf(':')));
		return locAppId.equals(String.valueOf(TMonConstants.TMonAppTypes.ANY.getTypeId()))
				|| locAppId.equals(String.valueOf(applType.getTypeId()));
	}
}
