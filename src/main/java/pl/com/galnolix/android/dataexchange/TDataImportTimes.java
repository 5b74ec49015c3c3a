/*
 * Keeps per-category synchronization timestamps in two places. One is persistent, through
 * IPosDataExchangeProperties, stored under each enum constant's parameter name in the unified
 * string form. The other is an in-memory map that lives only as long as this object. Reads from
 * either store fall back to a time built from 0L when nothing usable is found. The reset methods
 * overwrite the persisted values with that zero time, either for every category or only for those
 * flagged for import. Failures from the properties store are printed and swallowed rather than
 * passed to callers.
 */
package pl.com.galnolix.android.dataexchange;

import java.util.HashMap;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TDataImportTimes {

	// @formatter:off
	
	public static enum ESyncTime {
		//                                     (import)  (export)
		t00_SyncStart                ("SyncStart",                     true,   true),  // Czas poczatku synchronizacji
		t01_Products                 ("SyncTimeProductImport",         true,   false), // Czas importu produktow
		t02_OperatorProfiles         ("SyncTimeOperatorProfilesImport",true,   false), // Czas importu profili operatora
		t03_CustomersImport          ("SyncTimeCustomersImport",       true,   false), // Czas importu kontrahentow
		t04_CustomersExport          ("SyncTimeCustomersExport",       true,   true ), // Czas eksportu kontrahentow
		t05_ReceiptsExport           ("SyncTimeReceiptsExport",        false,  true ), // Czas eksportu paragonow
		t06_DailyReportsExport       ("SyncTimeDailyReportsExport",    false,  true ), // Czas eksportu dziennych raportów kasowych
		t07_DiscountRulesImport      ("SyncTimeDiscountRulesImport",   true,   false), // Czas importu regul promocji
		;
		// @formatter:on
		private final String paramName; // nazwa parametru
		/**
		 * True for the categories cleared by resetTimesImportOnly, which is every constant except
		 * the receipts and daily reports exports.
		 */
		private final boolean tmImport;
		private final boolean tmExport;

		private ESyncTime(String paramName, boolean tmImport, boolean tmExport) {
			this.paramName = paramName;
			this.tmImport = tmImport;
			this.tmExport = tmExport;
		}

		public String getParamName() {
			return paramName;
		}
	}

	/**
	 * Not persisted: values set here are lost with this instance and never reach the properties
	 * store.
	 */
	private final HashMap<ESyncTime, IDateTime> tempTimes;
	private final IPosDataExchangeProperties properties;

	public TDataImportTimes(IPosDataExchangeProperties properties) {
		this.tempTimes = new HashMap<ESyncTime, IDateTime>();
		this.properties = properties;
	}

	public void resetTimes() {
		IDateTime zeroTime = TDateTimeFactory.createDateTime(0L);
		for (ESyncTime tm : ESyncTime.values()) {
			setTime(tm, zeroTime);
		}
	}

	public void resetTimesImportOnly() {
		IDateTime zeroTime = TDateTimeFactory.createDateTime(0L);
		for (ESyncTime tm : ESyncTime.values()) {
			if (tm.tmImport) {
				setTime(tm, zeroTime);
			}
		}
	}

	public IDateTime getTime(ESyncTime time) {
		try {
			String timeStr = properties.readProperty(time.getParamName());
			// An empty string, a null result (whose equals call throws) or a parse failure all end
			// in the zero time returned below.
			if (!timeStr.equals("")) {
				return TDateTimeFactory.createDateTimeUnified(timeStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return TDateTimeFactory.createDateTime(0L);
	}

	public void setTime(ESyncTime time, IDateTime value) {
		try {
			// Only EDataExchangeException is caught, so a null value throws out of this method.
			properties.writeProperty(time.getParamName(), value.toStringUnified());
		} catch (EDataExchangeException e) {
			e.printStackTrace();
		}
	}

	public void setTimeTemporary(ESyncTime time, IDateTime value) {
		tempTimes.put(time, value);
	}

	public IDateTime getTimeTemporary(ESyncTime time) {
		IDateTime result = tempTimes.get(time);
		if (result == null) {
			result = TDateTimeFactory.createDateTime(0L);
		}
		return result;
	}

}
