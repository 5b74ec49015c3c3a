package pl.com.galnolix.monitoring;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udridfactory.IUdrIdFactory;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TFactoryMonitoring {

	/**
	 * Współdzielona instancja monitoringu.<br>
	 * Wersja domyślna to obiekt typu {@link IMonitoring} nie przechowujący informacji o monitorowanych zdarzeniach.
	 */
	public static IMonitoring sharedMonitoring = new TMonLoggerSpoof();

	public static IMonTranslator translator = new TMonTranslatorSpoof();

	public static IMonitoring createLogger(
			IMonDataSourceWriter aEventWriter,
			IMonTypeDef aApplType,
			TMonConstants.IMonTableNameTypes aTableNameTypes,
			TMonConstants.IMonOperationTypes aOperationTypes,
			IMonTypeDef[] aOperationsStructure,
			TMonConstants.IMonModuleTypes aModuleTypes,
			TMonConstants.IMonValChangeTypes aValChangeTypes,
			IEventJournal aErrorsJournal)
		throws EMonitoringException {

		// Only an application-kind definition is accepted. The cast below also requires the object
		// to be a TMonAppType.
		if (aApplType.getType() != IMonTypeDef.EType.ApplType) {
			throw new EMonitoringException(Messages.getInstance().getString("TFactoryMonitoring.Argument_appType_nie_jest_obiektem_definiujacym_typ_aplikacji") //$NON-NLS-1$
					+ aApplType.getType().toString());
		}

		// The shared translator is replaced before the manager is built, so it stays replaced even
		// if building the logger fails.
		initializeTranslator(aOperationTypes, aModuleTypes, aValChangeTypes);
		return new TMonManager(
				aEventWriter,
				(TMonAppType) aApplType,
				aTableNameTypes,
				aOperationTypes,
				aOperationsStructure,
				aModuleTypes,
				aValChangeTypes,
				aErrorsJournal).createLogger();
	}

	/**
	 * Funkcja inicjuje translator na podstawie przekazanych typów.
	 *
	 * @param operationTypes typy operacji znajdujące się w danej aplikacji
	 * @param moduleTypes typy modułów operacji aplikacji
	 * @param valChangeTypes typy zmiany wartości
	 */
	public static void initializeTranslator(
			TMonConstants.IMonOperationTypes operationTypes,
			TMonConstants.IMonModuleTypes moduleTypes,
			TMonConstants.IMonValChangeTypes valChangeTypes) {

		translator = new TMonTranslator(operationTypes, moduleTypes, valChangeTypes);
	}

	/**
	 * @return instancja obiektu <code>IMonitoring</code> nie zbierającego zdarzeń.
	 */
	public static IMonitoring createSpoofLogger() {
		return new TMonLoggerSpoof();
	}

	/**
	 * Utworzenie rodzaju operacji.
	 *
	 * @param aTypeId id typu
	 * @param aCategory kategoria
	 * @param aName nazwa
	 * @param aDescription opis
	 * @param aTransKey klucz opisu
	 * @param aBranch gałąź struktury operacji typu
	 * @return obiekt {@linkplain IMonTypeDef}
	 */
	public static IMonTypeDef createOperation(
			int aTypeId,
			String aCategory,
			String aName,
			String aDescription,
			String aTransKey,
			IMonTypeDef aBranch) {

		return new TMonOperationType(aTypeId, aCategory, aName, aDescription, aTransKey, aBranch);
	}

	/**
	 * Utworzenie rodzaju modułu.
	 *
	 * @param aTypeId id modułu
	 * @param aCode kod modułu (max 3 znaki)
	 * @param aDescription opis
	 * @param aTransKey klucz translacji
	 * @return obiekt {@linkplain IMonTypeDef}
	 */
	public static IMonTypeDef createModule(
			int aTypeId,
			String aCode,
			String aDescription,
			String aTransKey) {

		final String lFixedCode;
		// The module code is always exactly 3 characters. "AB" or null gives "---", "ABCDE" gives
		// "ABC", "ABC" is kept.
		if (aCode == null || aCode.length() < 3) {
			lFixedCode = "---"; //$NON-NLS-1$
		} else if (aCode.length() > 3) {
			lFixedCode = aCode.substring(0, 3);
		} else {
			lFixedCode = aCode;
		}

		return new TMonModuleType(aTypeId, lFixedCode, aDescription, aTransKey);
	}

	/**
	 * Utworzenie rodzaju aplikacji.
	 *
	 * @param aTypeId id typu
	 * @param aAppName nazwa aplikacji
	 * @param aAppVersion nazwa wersji aplikacji
	 * @return obiekt {@linkplain IMonTypeDef}
	 */
	public static IMonTypeDef createApplication(
			int aTypeId,
			String aAppName,
			String aAppVersion) {

		return new TMonAppType(aTypeId, aAppName, aAppVersion);
	}

	/**
	 * Utworzenie rodzaju zmiany wartości.
	 *
	 * @param aTypeId id typu
	 * @param aDescription opis
	 * @param aTransKey klucz translacji
	 * @return obiekt {@linkplain IMonTypeDef}
	 */
	public static IMonTypeDef createValueChangeType(
			int aTypeId,
			String aDescription,
			String aTransKey) {

		return new TMonValChangeType(aTypeId, aDescription, aTransKey);
	}

	/**
	 * Utworzenie rodzaju modyfikowanej tabeli.
	 *
	 * @param aTypeId id typu
	 * @param aName nazwa tabeli
	 * @param aExtName zewnętrzna nazwa tabeli dla systemów satelitarnych
	 * @param aColIdNames nazwy kolumn klucza głównego
	 * @param aExtIdNames nazwy kolumn klucza głównego dla systemów satelitarnych
	 * @param aExtIdValues wartości kolumn dla systemów satelitarnych
	 * @return obiekt {@linkplain IMonTypeDef}
	 */
	public static IMonTypeDef createTableName(
			int aTypeId,
			String aName,
			String aExtName,
			String[] aColIdNames,
			String[] aExtIdNames,
			String[] aExtIdValues) {

		// aColIdNames must not be null. The ext arrays may be null and then become empty lists.
		// All arrays are copied into new lists.
		ArrayList<String> locIdNames = new ArrayList<String>(Arrays.asList(aColIdNames));
		ArrayList<String> locExtNames;
		ArrayList<String> locExtValues;

		if (aExtIdNames == null) {
			locExtNames = new ArrayList<String>();
		} else {
			locExtNames = new ArrayList<String>(Arrays.asList(aExtIdNames));
		}

		if (aExtIdValues == null) {
			locExtValues = new ArrayList<String>();
		} else {
			locExtValues = new ArrayList<String>(Arrays.asList(aExtIdValues));
		}

		return new TMonTableNameType(aTypeId, aName, aExtName, locIdNames, locExtNames, locExtValues);
	}

	/**
	 * Utworzenie rodzaju modyfikowanej tabeli.
	 *
	 * @param aTypeId id typu
	 * @param aDefinition definicja w postaci par <code>klucz=wartość</code> rozdzielonych znakiem ';'
	 * (klucze: <code>Table</code>, <code>ExtTable</code>, <code>ColId</code>, <code>ExtId</code>, <code>ExtIdVal</code>;
	 * listy wartości rozdzielone przecinkami)
	 * @return obiekt {@linkplain IMonTypeDef}
	 */
	public static IMonTypeDef createTableName(
			int aTypeId,
			String aDefinition) {

		String locTableName = ""; //$NON-NLS-1$
		String locExtTableName = ""; //$NON-NLS-1$
		String[] locColNames = new String[] { };
		String[] locExtColNames = new String[] { };
		String[] locExtColValues = new String[] { };

		// Example: "Table=T1;ColId=a,b" gives table "T1" and key columns {"a","b"}. Unknown keys
		// are ignored, and a repeated key keeps its last value. Keys that never appear keep the
		// empty defaults.
		for (String s : aDefinition.split(";")) {
			String[] s2 = s.split("="); //$NON-NLS-1$
			if (s2.length < 2) {
				continue;
			}

			if (s2[0].equals("Table")) { //$NON-NLS-1$
				locTableName = s2[1];
			} else if (s2[0].equals("ExtTable")) { //$NON-NLS-1$
				locExtTableName = s2[1];
			} else if (s2[0].equals("ColId")) { //$NON-NLS-1$
				locColNames = s2[1].split(","); //$NON-NLS-1$
			} else if (s2[0].equals("ExtId")) { //$NON-NLS-1$
				locExtColNames = s2[1].split(","); //$NON-NLS-1$
			} else if (s2[0].equals("ExtIdVal")) { //$NON-NLS-1$
				locExtColValues = s2[1].split(","); //$NON-NLS-1$
			}
		}

		return createTableName(aTypeId, locTableName, locExtTableName, locColNames, locExtColNames, locExtColValues);
	}

	/**
	 * Funkcja umożliwia utworzenie nowego obiektu {@link IMonEvent} i zainicjalizowanie go danymi zgodnie
	 * z przekazanymi parametrami.
	 *
	 * @param aPosId PosId stanowiska, na którym utworzono zapis
	 * @param aOperatorId Uid zalogowanego operatora, który dokonał modyfikacji
	 * @param aApplType nazwa aplikacji
	 * @param aModule nazwa modułu aplikacji
	 * @param aOperation rodzaj operacji
	 * @param aDescription komentarz
	 * @return obiekt {@linkplain IMonEvent}
	 */
	public static IMonEvent createEvent(
			UdrIdentifier aPosId,
			UdrIdentifier aOperatorId,
			IMonTypeDef aApplType,
			IMonTypeDef aModule,
			IMonTypeDef aOperation,
			String aDescription) throws EMonitoringException {

		// Rejects anything that is not an operation definition, before an event is built.
		if (aOperation.getType() != IMonTypeDef.EType.OperationType) {
			throw new EMonitoringException(Messages.getInstance().getString("TFactoryMonitoring.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu") //$NON-NLS-1$
					+ aOperation.getType().toString());
		}

		// The event time is the moment of this call, not a time supplied by the caller.
		IDateTime locCreationTime = TDateTimeFactory.createDateTime();
		return new TMonEvent(
				aPosId,
				aOperatorId,
				aApplType,
				aModule,
				aOperation,
				locCreationTime,
				aDescription);
	}

	/**
	 * Funkcja umożliwia utworzenie nowego obiektu {@link IMonEvent} i zainicjalizowanie go danymi zgodnie
	 * z przekazanymi parametrami.
	 *
	 * @param aPosId PosId stanowiska, na którym utworzono zapis
	 * @param aOperatorId Uid zalogowanego operatora, który dokonał modyfikacji
	 * @param aApplType nazwa aplikacji
	 * @param aModule nazwa modułu aplikacji
	 * @param aModifiedItemId identyfikator rekordu modyfikowanego (Primary Key)
	 * @param aModifiedTableType tabela, w której się znalazł modyfikowany rekord
	 * @param aOperation rodzaj operacji
	 * @param aDescription komentarz
	 * @return obiekt {@linkplain IMonEvent}
	 */
	public static IMonEvent createEvent(
			UdrIdentifier aPosId,
			UdrIdentifier aOperatorId,
			IMonTypeDef aApplType,
			IMonTypeDef aModule,
			UdrIdentifier aModifiedItemId,
			IMonTypeDef aModifiedTableType,
			IMonTypeDef aOperation,
			String aDescription) throws EMonitoringException {

		if (aOperation.getType() != IMonTypeDef.EType.OperationType) {
			throw new EMonitoringException(Messages.getInstance().getString("TFactoryMonitoring.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu") //$NON-NLS-1$
					+ aOperation.getType().toString());
		}

		IDateTime locCreationTime = TDateTimeFactory.createDateTime();
		return new TMonEvent(
				aPosId,
				aOperatorId,
				aApplType,
				aModule,
				aOperation,
				locCreationTime,
				aDescription,
				aModifiedItemId,
				aModifiedTableType);
	}

	/**
	 * Funkcja umożliwia utworzenie nowego obiektu {@link IMonEvent} i zainicjalizowanie go danymi zgodnie
	 * z przekazanymi parametrami.
	 *
	 * @param aPosId PosId stanowiska, na którym utworzono zapis
	 * @param aOperatorId Uid zalogowanego operatora, który dokonał modyfikacji
	 * @param aApplType nazwa aplikacji
	 * @param aModule nazwa modułu aplikacji
	 * @param aModifiedItemId identyfikator rekordu modyfikowanego (Primary Key)
	 * @param aModifiedTableType tabela, w której się znalazł modyfikowany rekord
	 * @param aOperation rodzaj operacji
	 * @param aDescription komentarz
	 * @param aChangeSet modyfikacja wartości
	 * @return obiekt {@linkplain IMonEvent}
	 */
	public static IMonEvent createEvent(
			UdrIdentifier aPosId,
			UdrIdentifier aOperatorId,
			IMonTypeDef aApplType,
			IMonTypeDef aModule,
			UdrIdentifier aModifiedItemId,
			IMonTypeDef aModifiedTableType,
			IMonTypeDef aOperation,
			String aDescription,
			TMonChangeSet aChangeSet) throws EMonitoringException {

		if (aOperation.getType() != IMonTypeDef.EType.OperationType) {
			throw new EMonitoringException(Messages.getInstance().getString("TFactoryMonitoring.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu") //$NON-NLS-1$
					+ aOperation.getType().toString());
		}

		IDateTime locCreationTime = TDateTimeFactory.createDateTime();
		return new TMonEvent(
				aPosId,
				aOperatorId,
				aApplType,
				aModule,
				aOperation,
				locCreationTime,
				aDescription,
				aChangeSet,
				aModifiedItemId,
				aModifiedTableType);
	}

	/**
	 * Builds events from rows, grouped by OperationId. The first row for an id creates the event;
	 * each later row with the same id only adds its value change. The returned array follows
	 * HashMap order, not row order. Any failure while reading or converting is rethrown as
	 * EMonitoringException.
	 */
	public static IMonEvent[] udrIteratorToEventTab(UdrClosableIterator aRecord, IUdrIdFactory aFactory, IMonDataSourceRW aMonDataSource)
			throws EMonitoringException {

		HashMap<Integer, IMonEvent> locRet = new HashMap<Integer, IMonEvent>();
		UdrStruct lCurrentField = null;

		try {
			while (aRecord.next()) {
				lCurrentField = aRecord.getCurrentValue();
					int imtypeId = lCurrentField.getFieldBigDecimalValue("OperationId").intValue(); //$NON-NLS-1$
					if (!locRet.containsKey(imtypeId)) {
						TMonChangeSet locChanges = null;
						final UdrIdentifier locPosId;
						final UdrIdentifier locOperator;

						// -1 in posid or operatorid means no station or operator, and the event
						// gets null.
						if (lCurrentField.getFieldBigDecimalValue("posid").equals(new BigDecimal(-1))) { //$NON-NLS-1$
							locPosId = null;
						} else {
							locPosId = aFactory.createFromInt(
									lCurrentField.getFieldBigDecimalValue("posid").intValue()); //$NON-NLS-1$
						}

						if (lCurrentField.getFieldBigDecimalValue("operatorid").equals(new BigDecimal(-1))) { //$NON-NLS-1$
							locOperator = null;
						} else {
							locOperator = aFactory.createFromInt(
									lCurrentField.getFieldBigDecimalValue("operatorid").intValue()); //$NON-NLS-1$
						}

						final IMonTypeDef locApplicationType = aMonDataSource.getTypeDefById(
								lCurrentField.getFieldBigDecimalValue("apptypeid").intValue()); //$NON-NLS-1$

						final IMonTypeDef locModuleType;
						IMonTypeDef retrievedModuleType = aMonDataSource.getTypeDefById(
								lCurrentField.getFieldBigDecimalValue("moduletypeid").intValue()); //$NON-NLS-1$
						// An unknown module id falls back to the undefined module instead of null.
						if (retrievedModuleType == null) {
							locModuleType = TMonConstants.moduleUndefined;
						} else {
							locModuleType = retrievedModuleType;
						}

						final IMonTypeDef locOperationType = aMonDataSource.getTypeDefById(
								lCurrentField.getFieldBigDecimalValue("operationtypeid").intValue()); //$NON-NLS-1$

						final IDateTime locTime = TDateTimeFactory.createDateTime(
								lCurrentField.getFieldDateValue("operationtime")); //$NON-NLS-1$

						String locAdditionalDescription = lCurrentField.getFieldStringValue("additionaldesc"); //$NON-NLS-1$

						final String locModifItemId = lCurrentField.getFieldStringValue("moditemid"); //$NON-NLS-1$
						final UdrIdentifier locModifiedItemId;
						final IMonTypeDef locModifiedTableTypeDef;

						// A missing moditemid or "-1" means no record was modified, so the table
						// type and changes are also left unset.
						if (locModifItemId == null || locModifItemId.equals("-1")) { //$NON-NLS-1$
							locModifiedItemId = null;
							locModifiedTableTypeDef = null;
						} else {
							locModifiedItemId = modItemId2Identifier(locModifItemId, aFactory);
							locModifiedTableTypeDef = aMonDataSource.getTypeDefById(
									lCurrentField.getFieldBigDecimalValue("modtabletypeid").intValue()); //$NON-NLS-1$

							// zmiana wartości tekstowej ma pierwszeństwo przed liczbową
							if (lCurrentField.hasField("ValBeforeTxt") //$NON-NLS-1$
									&& lCurrentField.getFieldStringValue("ValBeforeTxt") != null) { //$NON-NLS-1$
								final String beforevTxt = lCurrentField.getFieldStringValue("ValBeforeTxt"); //$NON-NLS-1$
								final String aftervTxt = lCurrentField.getFieldStringValue("ValAfterTxt"); //$NON-NLS-1$
								final int changeType = lCurrentField.getFieldBigDecimalValue("ValChangeTypeIdTxt").intValue(); //$NON-NLS-1$
								locChanges = new TMonChangeSet();
								locChanges.addChange(
										beforevTxt,
										aftervTxt,
										aMonDataSource.getTypeDefById(changeType));
							} else if (lCurrentField.hasField("ValBeforeNum") //$NON-NLS-1$
									&& lCurrentField.getFieldBigDecimalValue("ValBeforeNum") != null) { //$NON-NLS-1$

								final INumber beforevNum = TNumbersFactory.createNumber(lCurrentField.getFieldBigDecimalValue(
										"ValBeforeNum")); //$NON-NLS-1$
								final INumber aftervNum = TNumbersFactory.createNumber(lCurrentField.getFieldBigDecimalValue(
										"ValAfterNum")); //$NON-NLS-1$
								final int changeType = lCurrentField.getFieldBigDecimalValue("ValChangeTypeIdNum").intValue(); //$NON-NLS-1$
								locChanges = new TMonChangeSet();
								locChanges.addChange(
										beforevNum,
										aftervNum,
										aMonDataSource.getTypeDefById(changeType));
							}
						}

						IMonEvent lEv = new TMonEvent(
								locPosId,
								locOperator,
								locApplicationType,
								locModuleType,
								locOperationType,
								locTime,
								locAdditionalDescription,
								locChanges == null ? new TMonChangeSet() : locChanges,
								locModifiedItemId,
								locModifiedTableTypeDef);

						locRet.put(imtypeId, lEv);
					} else {
						// kolejny rekord tej samej operacji - dopisanie zmiany do istniejącego zdarzenia
						TMonChangeSet locChange = ((TMonEvent) locRet.get(imtypeId)).getChangeSet();
						// Same text-before-numeric rule as for the first row. Here changes are
						// added even when the first row had no modified item.
						if (lCurrentField.hasField("ValBeforeTxt") //$NON-NLS-1$
							&& lCurrentField.getFieldStringValue("ValBeforeTxt") != null) { //$NON-NLS-1$

							final String beforevTxt = lCurrentField.getFieldStringValue("ValBeforeTxt"); //$NON-NLS-1$
							final String aftervTxt = lCurrentField.getFieldStringValue("ValAfterTxt"); //$NON-NLS-1$
							final int changeTypeTxt = lCurrentField.getFieldBigDecimalValue("ValChangeTypeIdTxt").intValue(); //$NON-NLS-1$
							locChange.addChange(
									beforevTxt,
									aftervTxt,
									aMonDataSource.getTypeDefById(changeTypeTxt));
						} else if (lCurrentField.hasField("ValBeforeNum") //$NON-NLS-1$
							&& lCurrentField.getFieldBigDecimalValue("ValBeforeNum") != null) { //$NON-NLS-1$

							final INumber beforevNum = TNumbersFactory.createNumber(lCurrentField.getFieldBigDecimalValue(
									"ValBeforeNum")); //$NON-NLS-1$
							final INumber aftervNum = TNumbersFactory.createNumber(lCurrentField.getFieldBigDecimalValue(
									"ValAfterNum")); //$NON-NLS-1$
							final int changeType = lCurrentField.getFieldBigDecimalValue("ValChangeTypeIdNum").intValue(); //$NON-NLS-1$
							locChange.addChange(
									beforevNum,
									aftervNum,
									aMonDataSource.getTypeDefById(changeType));
						}
					}
			}
		} catch (Exception e) {
			throw new EMonitoringException(Messages.getInstance().getString("TFactoryMonitoring.Blad_podczas_konwersji_rekordu_na_tablice_zdarzen"), e); //$NON-NLS-1$
		}

		IMonEvent[] tab = new IMonEvent[locRet.size()];
		tab = locRet.values().toArray(tab);
		return tab;
	}

	/**
	 * Funkcja konwertująca ciąg znaków liczb rozdzielonych znakiem ':' na {@link UdrIdentifier}
	 * utworzony z tablicy <code>int</code>.
	 *
	 * @param aModitmeid ciąg znaków reprezentujący identyfikator
	 * @param aFactory fabryka obiektów typu {@link UdrIdentifier}
	 * @return obiekt typu {@link UdrIdentifier}
	 * @throws NumberFormatException gdy jakiś wyraz w ciągu <code>aModitmeid</code> nie jest liczbą
	 * @throws Exception gdy nie uda się wykonać funkcji {@link IUdrIdFactory#createFromIntTab(int[])}
	 */
	public static UdrIdentifier modItemId2Identifier(
			String aModitmeid,
			IUdrIdFactory aFactory)
		throws Exception {

		final UdrIdentifier locRet;
		final int[] locInts;

		if (aModitmeid != null) {
			// Example: "12:7" gives {12, 7}. Any part that is not an int throws
			// NumberFormatException. Null gives an identifier from an empty array.
			final String[] strTab = aModitmeid.split(":"); //$NON-NLS-1$
			locInts = new int[strTab.length];
			for (int i = 0; i < strTab.length; i++) {
				locInts[i] = Integer.parseInt(strTab[i]);
			}
			locRet = aFactory.createFromIntTab(locInts);
		} else {
			locRet = aFactory.createFromIntTab(new int[] {});
		}
		return locRet;
	}

	/**
	 * Funkcja konwertująca {@link UdrIdentifier} na ciąg liczb rozdzielonych znakiem ':'.
	 *
	 * @param aIdentifier identyfikator typu {@link UdrIdentifier} do przekształcenia
	 * @param aFactory fabryka obiektów typu {@link UdrIdentifier}
	 * @return obiekt typu {@link String}
	 */
	public static String identifier2ModItemId(
			UdrIdentifier aIdentifier,
			IUdrIdFactory aFactory) {

		// Inverse of modItemId2Identifier: {12, 7} gives "12:7", and an empty array gives "". A
		// null identifier or a UdrException gives null.
		if (aIdentifier != null) {
			try {
				int[] locInts = aFactory.getIntTabFromId(aIdentifier);
				String locRet = ""; //$NON-NLS-1$
				for (int i = 0; i < locInts.length; i++) {
					locRet += locInts[i];
					if (i < locInts.length - 1) {
						locRet += ":"; //$NON-NLS-1$
					}
				}
				return locRet;
			} catch (UdrException e) {
			}
		}

		return null;
	}
}
