/*
 * Holds an in-memory table of rows, each an Object array indexed by column number, with column
 * definitions kept both as an array ordered by number and as a map keyed by lower-cased name. One
 * constructor fills it from an iterator of UdrStruct records and takes the columns from the first
 * record. The other builds a full outer join of several input tables on shared key columns: it
 * appends each table's rows, sorts by key and folds rows with equal keys together. Readers fetch
 * values by row and column with typed casts, while sorting, binary search by key and reformatting
 * through a UdrRowConverter work on the shared row list. The sort, search, reformat and raw-read
 * methods synchronize on the instance, and each public sort starts a daemon thread that tells the
 * registered change listeners the data changed.
 */
package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import pl.com.galnolix.udr.UdrRowConverter.UdrColumnMap;
import pl.com.galnolix.udr.UdrRowConverter.UdrColumnMapItem;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrStruct.UdrStructField;

class TUdrDataSourceDynamicTable implements UdrDataSourceDynamicTable {
	// ----------------------------------------------------------------------------
	// Klasy wewnetrzne
	// UdrDataSourceColumnDef
	// ----------------------------------------------------------------------------
	private class TLocUdrDataSourceColumnDef implements
			UdrDataSourceDynamicTable.UdrDataSourceColumnDef {
		/**
		 * Describes one column: its name as given, its position in the row arrays, its value type
		 * and whether it was declared sortable. The constructor sets these once and they are only
		 * read afterward.
		 */
		private String locColName = "";
		private int locColNumber = -1;
		private FieldType locColFieldType = FieldType.STRING;
		private boolean locIsSortable = false;

		/**
		 * @return locColFieldType
		 */
		public FieldType getType() {
			return locColFieldType;
		}

		/**
		 * @return locColName
		 */
		public String getName() {
			return locColName;
		}

		/**
		 * @return locColNumber
		 */
		public int getNumber() {
			return locColNumber;
		}

		/**
		 * @return locIsSortable
		 */
		public boolean isSortable() {
			return locIsSortable;
		}

		/**
		 * The name is copied with its original spelling for getName; lookups by name go through
		 * the lower-cased map instead.
		 */
		public TLocUdrDataSourceColumnDef(String locColName, int locColNumber,
				FieldType locColFieldType, boolean locIsSortable) {
			super();
			this.locColName = new String(locColName);
			this.locColNumber = locColNumber;
			this.locColFieldType = locColFieldType;
			this.locIsSortable = locIsSortable;
		}
	}

	/**
	 * Entry n has getNumber() == n because addColumnDef stores each definition at its own number.
	 * The same index is the position of that column's value in every row's data array.
	 */
	private UdrDataSourceDynamicTable.UdrDataSourceColumnDef[] locColumnDef = null;
	/**
	 * Maps each lower-cased column name to its definition, which makes getColumnDef
	 * case-insensitive; filled by addColumnDef alongside locColumnDef.
	 */
	private HashMap<String, UdrDataSourceColumnDef> locColumnMap = null;

	/**
	 * Rows in their current order. Sorting, merging and reformat reorder or replace entries, so
	 * row indexes handed out earlier hold only until the next such call.
	 */
	private ArrayList<TLocRow> locData = null; // ArrayList<TLocRow>

	private class TLocRow {
		/**
		 * Set only while mergeInputTable folds rows with equal keys. It marks rows whose values
		 * were copied into an earlier row, so that the following pass removes them.
		 */
		boolean merged = false; // Atrybut technologiczny
		Object[] data = null;

		TLocRow(Object[] data) {
			this.data = data;
		}
	}

	// ----------------------------------------------------------------------------
	// ChangeListener
	private ArrayList<UdrDataSourceChangeListener> locChangeListenerTab = new ArrayList<UdrDataSourceChangeListener>();

	/**
	 * Listeners are compared by identity, so registering the same object twice keeps one entry and
	 * it is notified once per change.
	 */
	public synchronized void addChangeListener(
			UdrDataSourceChangeListener listener) {
		for (int i = 0; i < locChangeListenerTab.size(); i++) {
			if (locChangeListenerTab.get(i) == listener) {
				return;
			}
		}
		locChangeListenerTab.add(listener);
	}

	/**
	 * Removes the entry identical to the argument; a listener that was never registered leaves the
	 * list unchanged.
	 */
	public synchronized void removeChangeListener(
			UdrDataSourceChangeListener listener) {
		for (int i = 0; i < locChangeListenerTab.size(); i++) {
			if (locChangeListenerTab.get(i) == listener) {
				locChangeListenerTab.remove(i);
			}
		}
	}

	// ----------------------------------------------------------------------------
	// metody interfejsu UdrDataSourceDynamicTable
	// ----------------------------------------------------------------------------
	// ----------------------------------------------------------------------------
	// Opis struktury UdrDataSourceDynamicTable (kolumny)
	// ----------------------------------------------------------------------------
	public UdrDataSourceColumnDef getColumnDef(String columnName)
			throws UdrException {
		// Keys in the map are lower-cased, so "Name", "NAME" and "name" all find the same column.
		UdrDataSourceColumnDef retValue = locColumnMap.get(columnName
				.toLowerCase());

		if (retValue == null) {
			throw new UdrException("Kolumna o nazwie: " + columnName
					+ " nie istnieje");
		}

		return retValue;
	}

	public UdrDataSourceColumnDef[] getColumnsDef() {
		return locColumnDef;
	}

	// ----------------------------------------------------------------------------
	// Metody dostepu sekwencyjnego
	// ----------------------------------------------------------------------------
	/**
	 * Zwraca liczbe wierszy
	 */
	public synchronized int getRowCount() {
		return locData.size();
	}

	/**
	 * Pojedynczy wiersz
	 */
	public BigDecimal getValueAsBigDecimal(int row, String columnName)
			throws UdrException {
		// Each typed getter reads through getValueAsObject and casts. A stored null is returned as
		// null, and a value of another class, such as an Integer read with getValueAsBigDecimal,
		// becomes a UdrException whose cause is the ClassCastException.
		try {
			return (BigDecimal) getValueAsObject(row, columnName);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + columnName + ", nieprawidłowy typ", e);
		}
	}

	public BigDecimal getValueAsBigDecimal(int row, int column)
			throws UdrException {

		try {
			return (BigDecimal) getValueAsObject(row, column);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + column + ", nieprawidłowy typ", e);
		}
	}

	public Boolean getValueAsBoolean(int row, String columnName)
			throws UdrException {
		try {
			return (Boolean) getValueAsObject(row, columnName);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + columnName + ", nieprawidłowy typ", e);
		}
	}

	public Boolean getValueAsBoolean(int row, int column) throws UdrException {
		try {
			return (Boolean) getValueAsObject(row, column);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + column + ", nieprawidłowy typ", e);
		}
	}

	public Date getValueAsDate(int row, String columnName) throws UdrException {
		try {
			return (Date) getValueAsObject(row, columnName);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + columnName + ", nieprawidłowy typ", e);
		}
	}

	public Date getValueAsDate(int row, int column) throws UdrException {
		try {
			return (Date) getValueAsObject(row, column);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + column + ", nieprawidłowy typ", e);
		}
	}

	public UdrIdentifier getValueAsIdentifier(int row, String columnName)
			throws UdrException {
		try {
			return (UdrIdentifier) getValueAsObject(row, columnName);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + columnName + ", nieprawidłowy typ", e);
		}
	}

	public UdrIdentifier getValueAsIdentifier(int row, int column)
			throws UdrException {
		try {
			return (UdrIdentifier) getValueAsObject(row, column);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + column + ", nieprawidłowy typ", e);
		}
	}

	public Integer getValueAsInteger(int row, String columnName)
			throws UdrException {
		try {
			return (Integer) getValueAsObject(row, columnName);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + columnName + ", nieprawidłowy typ", e);
		}
	}

	public Integer getValueAsInteger(int row, int column) throws UdrException {
		try {
			return (Integer) getValueAsObject(row, column);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + column + ", nieprawidłowy typ", e);
		}
	}

	synchronized public Object getValueAsObject(int row, String columnName)
			throws UdrException {
		try {
			// An unknown name makes getColumnDef throw its own UdrException, which is not a
			// RuntimeException and so passes out unwrapped. An out-of-range row or column index is
			// caught below and wrapped.
			int i = getColumnDef(columnName).getNumber();
			return locData.get(row).data[i];
		} catch (RuntimeException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + columnName, e);
		}
	}

	synchronized public Object getValueAsObject(int row, int column)
			throws UdrException {
		try {
			// The index is a position in the row array, that is the getNumber() of a column.
			return locData.get(row).data[column];
		} catch (RuntimeException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + column, e);
		}
	}

	public String getValueAsString(int row, String columnName)
			throws UdrException {
		try {
			return (String) getValueAsObject(row, columnName);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + columnName + ", nieprawidłowy typ", e);
		}
	}

	public String getValueAsString(int row, int column) throws UdrException {
		try {
			return (String) getValueAsObject(row, column);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + column + ", nieprawidłowy typ", e);
		}
	}

	public UdrStruct getValueAsStruct(int row, String columnName)
			throws UdrException {
		try {
			return (UdrStruct) getValueAsObject(row, columnName);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + columnName + ", nieprawidłowy typ", e);
		}
	}

	public UdrStruct getValueAsStruct(int row, int column) throws UdrException {
		try {
			return (UdrStruct) getValueAsObject(row, column);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + column + ", nieprawidłowy typ", e);
		}
	}

	public UdrTable getValueAsTable(int row, String columnName)
			throws UdrException {
		try {
			return (UdrTable) getValueAsObject(row, columnName);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + columnName + ", nieprawidłowy typ", e);
		}
	}

	public UdrTable getValueAsTable(int row, int column) throws UdrException {
		try {
			return (UdrTable) getValueAsObject(row, column);
		} catch (ClassCastException e) {
			throw new UdrException("Błąd odczytu wartości z wiersza: " + row
					+ " i kolumny: " + column + ", nieprawidłowy typ", e);
		}
	}

	// ----------------------------------------------------------------------------
	// Metody dostepu swobodnego
	// ----------------------------------------------------------------------------
	/**
	 * Czy kolumna jest sortowalna
	 */
	public boolean isColumnSortable(String columnName) throws UdrException {
		// Struct, table and boolean columns always report false here, because addColumnDef fixes
		// that when it creates them.
		return getColumnDef(columnName).isSortable();
	}

	/**
	 * Sortuje
	 */
	synchronized public void sortByColumn(String columnName, boolean ascending)
			throws UdrException {
		// The column is looked up before the try, so an unknown name fails with getColumnDef's
		// message rather than the sort error.
		int fieldNumber = getColumnDef(columnName).getNumber();
		FieldType fieldType = getColumnDef(columnName).getType();

		try {
			// Collections.sort is stable, so rows with equal values keep their previous relative
			// order. A value of the wrong class, or a failed identifier comparison, arrives here
			// as a RuntimeException.
			Collections.sort(locData, new TLocRowComparator(fieldNumber,
					fieldType, ascending));
			notifyChange();
		} catch (RuntimeException e) {
			throw new UdrException("Błąd podczas sortowania wg kolumny: "
					+ columnName, e);
		}
	}

	/**
	 * Sortuje
	 */
	synchronized public void sortByColumns(String[] columnNames,
			boolean ascending) throws UdrException {
		int[] fieldNumber1 = new int[columnNames.length];
		int[] fieldNumber2 = new int[columnNames.length];
		FieldType[] fieldType = new FieldType[columnNames.length];

		// Each name is resolved to its column index by a case-insensitive scan. The comparator
		// then orders rows by the first column and breaks ties with the following ones, in the
		// order the names were given.
		for (int c = 0; c < columnNames.length; c++) {
			for (int x = 0; x < getColumnsDef().length; x++) {
				if (columnNames[c].equalsIgnoreCase(getColumnsDef()[x]
						.getName())) {
					fieldNumber1[c] = x;
					fieldNumber2[c] = x;
					fieldType[c] = locColumnDef[x].getType();
				}
			}
		}

		// Both index arrays are the same because rows of this table are compared with each other
		// and share one layout.
		TLocRowComparator comparator = new TLocRowComparator(fieldNumber1,
				fieldNumber2, fieldType, ascending);
		try {
			// Like sortByColumn, this notifies listeners.
			Collections.sort(locData, comparator);
			notifyChange();
		} catch (RuntimeException e) {
			throw new UdrException("Błąd podczas sortowania", e);
		}
	}

	synchronized public int binarySearchRowByKey(UdrIdentifier[] key,
			String[] columnNames) throws UdrException {
		try {
			// A key longer than the column list is accepted and its extra elements are ignored;
			// only a shorter key is rejected. This UdrException is not a RuntimeException, so it
			// passes through the catch below unchanged.
			if (key.length < columnNames.length) {
				throw new UdrException(
						"Nie równa ilość elementów w kluczu i w kolumnach kluczowych");
			}

			int[] fieldNumber1 = new int[columnNames.length];
			int[] fieldNumber2 = new int[columnNames.length];
			FieldType[] fieldType = new FieldType[columnNames.length];

			for (int c = 0; c < columnNames.length; c++) {
				for (int x = 0; x < getColumnsDef().length; x++) {
					if (columnNames[c].equalsIgnoreCase(getColumnsDef()[x]
							.getName())) {
						fieldNumber1[c] = x;
						fieldNumber2[c] = x;
						fieldType[c] = locColumnDef[x].getType();
					}
				}
			}

			TLocRowComparator comparator = new TLocRowComparator(fieldNumber1,
					fieldNumber2, fieldType, true);

			// Builds a probe row with the layout of the real rows. Each key value goes to its
			// column's position and every other position stays null; the comparator reads only the
			// key columns.
			Object[] tmp = new Object[getColumnsDef().length];
			for (int c = 0; c < columnNames.length; c++) {
				for (int x = 0; x < tmp.length; x++) {
					if (columnNames[c].equalsIgnoreCase(getColumnsDef()[x]
							.getName())) {
						tmp[x] = key[c];
					}
				}
			}

			TLocRow tmpRow = new TLocRow(tmp);
			// Valid only if the rows are already sorted ascending by the same columns in the same
			// order, for example by sortByColumns with ascending true. Returns the matching row
			// index, or minus the insertion point minus one when the key is absent; with rows
			// keyed 2, 5, 9, a search for 6 gives -3.
			return Collections.binarySearch(locData, tmpRow, comparator);
		} catch (RuntimeException e) {
			throw new UdrException("Błąd wyszukania po kluczu", e);
		}
	}

	synchronized public int binarySearchRowByKey(int[] key, String[] columnNames)
			throws UdrException {
		try {
			if (key.length < columnNames.length) {
				throw new UdrException(
						"Nie równa ilość elementów w kluczu i w kolumnach kluczowych");
			}

			int[] fieldNumber1 = new int[columnNames.length];
			int[] fieldNumber2 = new int[columnNames.length];
			FieldType[] fieldType = new FieldType[columnNames.length];

			for (int c = 0; c < columnNames.length; c++) {
				for (int x = 0; x < getColumnsDef().length; x++) {
					if (columnNames[c].equalsIgnoreCase(getColumnsDef()[x]
							.getName())) {
						fieldNumber1[c] = x;
						fieldNumber2[c] = x;
						fieldType[c] = locColumnDef[x].getType();
					}
				}
			}

			TLocRowComparator comparator = new TLocRowComparator(fieldNumber1,
					fieldNumber2, fieldType, true);

			Object[] tmp = new Object[getColumnsDef().length];
			for (int c = 0; c < columnNames.length; c++) {
				for (int x = 0; x < tmp.length; x++) {
					if (columnNames[c].equalsIgnoreCase(getColumnsDef()[x]
							.getName())) {
						// Each int is wrapped in the class the comparator casts to for that
						// column: key 7 becomes BigDecimal 7 for a BIGDECIMAL column and Integer 7
						// otherwise. For a column of another type, such as STRING, the comparison
						// throws ClassCastException, which is reported as a search error.
						if (getColumnsDef()[x].getType() == FieldType.BIGDECIMAL) {
							tmp[x] = new BigDecimal(key[c]);
						} else {
							tmp[x] = Integer.valueOf(key[c]);
						}
					}
				}
			}

			TLocRow tmpRow = new TLocRow(tmp);
			return Collections.binarySearch(locData, tmpRow, comparator);
		} catch (RuntimeException e) {
			throw new UdrException("Błąd wyszukania po kluczu", e);
		}
	}

	/**
	 * reformat
	 */
	synchronized public void reformat(UdrRowConverter converter)
			throws UdrException {
		// The map records the layout before conversion. The column definitions are replaced from
		// the converter's result before any row is converted, so convertRow receives this old map
		// and must produce arrays in the new layout.
		UdrColumnMap colMap = UdrFactory.createColumnMap();
		// dla kolejnych kolumn ----------------------------------------------------
		for (int col = 0; col < locColumnDef.length; col++) {
			colMap.put(locColumnDef[col].getName().toLowerCase(),
					new TUdrColumnMapItem(col, locColumnDef[col].getType()));
		}
		// konwertuje kolumny -----------------------------------------------------
		createColumnsFromUdrColumnMap(converter.convertColumnMap(colMap), true);

		// konwertuje wiersze (wg mapy kolumn sprzed konwersji) -------------------
		for (int row = 0; row < locData.size(); row++) {
			// Each row is replaced by a new TLocRow holding the converter's array.
			Object[] tmpData = converter.convertRow(colMap, locData.get(row).data);
			locData.set(row, new TLocRow(tmpData));
			// The check runs after the row is stored. A mismatch therefore stops the loop with the
			// columns, and the rows up to and including this one, already converted, while later
			// rows keep the old layout. Unlike the sorts, reformat does not call notifyChange.
			if (tmpData.length != locColumnDef.length) {
				throw new UdrException(
						"Ilość kolumn w wierszu po konwersji niezgodna z definicją kolumn");
			}
		}
	}

	// ----------------------------------------------------------------------------
	// Inne metody
	// ----------------------------------------------------------------------------
	public int compareRows(String columnName, int row1, int row2) {
		try {
			int retValue = 0;
			FieldType fieldType = getColumnDef(columnName).getType();
			int colNumber = getColumnDef(columnName).getNumber();
			Object[] o1 = locData.get(row1).data;
			Object[] o2 = locData.get(row2).data;

			// Follows the same ordering as TLocRowComparator for one column in ascending order:
			// two nulls are equal, a null comes before any value, booleans always compare equal
			// and strings ignore case.
			if (o1[colNumber] != null || o2[colNumber] != null) {
				// wartosci NULLL sortuje wczesniej
				if (o1[colNumber] == null && o2[colNumber] != null) {
					retValue = -1;
				} else {
					if (o1[colNumber] != null && o2[colNumber] == null) {
						retValue = 1;
					} else {
						// A type not listed here, such as STRUCT or TABLE, leaves the result at 0.
						switch (fieldType) {
						case BIGDECIMAL:
							retValue = ((BigDecimal) o1[colNumber])
									.compareTo((BigDecimal) o2[colNumber]);
							break;
						case BOOLEAN:
							retValue = 0;
							break;
						case DATE:
							retValue = ((Date) o1[colNumber])
									.compareTo((Date) o2[colNumber]);
							break;
						case IDENTIFIER:
							try {
								retValue = ((UdrIdentifier) o1[colNumber])
										.compareUdr((UdrIdentifier) o2[colNumber]);
							} catch (UdrException e) {
								throw new RuntimeException(e.getMessage(), e);
							} // try
							break;
						case INTEGER:
							retValue = ((Integer) o1[colNumber])
									.compareTo((Integer) o2[colNumber]);
							break;
						case STRING:
							retValue = ((String) o1[colNumber])
									.compareToIgnoreCase((String) o2[colNumber]);
							break;
						} // switch
					} // if
				} // if
			} // if
			return retValue;
		} catch (UdrException e) {
			// An unknown column name is printed and the rows are treated as equal. An out-of-range
			// row index is not caught and propagates.
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Holds nothing that needs releasing, so it does nothing.
	 */
	public void dispose() {

	}

	// ----------------------------------------------------------------------------
	// Private
	// ----------------------------------------------------------------------------
	// Notifications -------------------------------------------------------------
	private void notifyChange() {
		// The listeners are copied while the calling synchronized method holds the lock, so
		// registrations made afterwards do not affect this notification.
		final UdrDataSourceChangeListener[] tmpTab = new UdrDataSourceChangeListener[locChangeListenerTab
				.size()];
		for (int i = 0; i < locChangeListenerTab.size(); i++) {
			tmpTab[i] = locChangeListenerTab.get(i);
		}

		// Listeners run on a new thread in registration order, possibly after the sort method has
		// returned. A listener that reads through the synchronized methods waits for any call that
		// holds the lock.
		Thread tmpThread = new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < tmpTab.length; i++) {
					tmpTab[i].dataChanged();
				}
			}
		}, "UdrDataSourceDynamicTable - Data Change notification");

		// As a daemon thread it does not keep the JVM alive, so notifications still pending at
		// shutdown may not run.
		tmpThread.setDaemon(true);
		tmpThread.start();
	}

	/**
	 * Tworzy tablicę z danych wstępnych
	 */
	@SuppressWarnings("unchecked")
	TUdrDataSourceDynamicTable(UdrClosableIterator iterator) throws UdrException {
		// dane
		locData = new ArrayList();
		// mapa kolumn
		locColumnMap = new HashMap<String, UdrDataSourceColumnDef>();

		try {
			// The first record both defines the columns and supplies the first row; every
			// following record is read by those column names only.
			if (iterator.next()) { // jest conajmniej jeden wiersz danych
				UdrStruct tmp = iterator.getCurrentValue();
				createColumnsFromUdrStruct(tmp, true);
				importDataFromUdrStruct(tmp);

				while (iterator.next()) {
					importDataFromUdrStruct(iterator.getCurrentValue());
				}
			} else { // puste dane
				// With no records there are no columns and no rows, and getColumnsDef returns an
				// empty array.
				locColumnDef = new UdrDataSourceColumnDef[0];
			}
		} finally {
			// The iterator is closed whether reading succeeds or throws.
			iterator.close();
		}
	}

	private void addColumnDef(String colName, int colNumber,
			FieldType colFieldType, boolean isSortable) {

		// Struct, table and boolean columns are always stored as not sortable, whatever isSortable
		// says; other types take the argument.
		if (colFieldType == FieldType.STRUCT || colFieldType == FieldType.TABLE
				|| colFieldType == FieldType.BOOLEAN) { // struktury i typ boolowski nie sa sortowalne
			locColumnDef[colNumber] = new TLocUdrDataSourceColumnDef(colName,
					colNumber, colFieldType, false);
		} else {
			locColumnDef[colNumber] = new TLocUdrDataSourceColumnDef(colName,
					colNumber, colFieldType, isSortable);

		}
		// Replaces any definition already registered under the same lower-cased name. Two names
		// that differ only in case therefore leave only the later one reachable by name, though
		// both stay in locColumnDef.
		locColumnMap.put(new String(colName).toLowerCase(),
				locColumnDef[colNumber]);
	}

	/**
	 * Deklaracja słupków wg mapy kolumn
	 */
	@SuppressWarnings("unchecked")
	private void createColumnsFromUdrColumnMap(UdrColumnMap colMap,
			boolean isSortable) {
		// przepisuje elementy mapy na listę
		ArrayList tmpList = new ArrayList();
		// The map is walked through its key iterator. Each item's number and type are kept, and
		// the sortable flag is decided later in addColumnDef.
		for(Iterator iterator= colMap.iterator();iterator.hasNext();){
			String key=(String)iterator.next();
			UdrColumnMapItem item= colMap.get(key);
			tmpList.add(new TLocUdrDataSourceColumnDef(
					key, item.getColumnNumber(), item.getColumnType(), false));
		}

		// sortuję po kolumnNumber
		Collections.sort(tmpList, new Comparator<UdrDataSourceColumnDef>() {
			public int compare(UdrDataSourceColumnDef o1,
					UdrDataSourceColumnDef o2) {
				// Orders the definitions by column number so that they are added in number order.
				if (o1.getNumber() < o2.getNumber()) {
					return -1;
				} else if (o1.getNumber() > o2.getNumber()) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		// tworzy kolumny -----------------------------------------------------------
		locColumnMap.clear();
	
		// The column numbers in the map must run from 0 to size minus 1 with no gaps or repeats,
		// because addColumnDef stores each definition at index getNumber(). A number outside that
		// range throws ArrayIndexOutOfBoundsException.
		locColumnDef = new UdrDataSourceColumnDef[tmpList.size()];
		for (int i = 0; i < tmpList.size(); i++) {
			
			UdrDataSourceColumnDef udrDataSourceColumnDef =(UdrDataSourceColumnDef) tmpList.get(i);
			addColumnDef(udrDataSourceColumnDef.getName(), udrDataSourceColumnDef.getNumber(),
					udrDataSourceColumnDef.getType(), isSortable);
		}

	}

	/**
	 * Deklaracja słupków wg struktury
	 */
	private void createColumnsFromUdrStruct(UdrStruct struct, boolean isSortable) {

		// przepisuje elementy struktury na listę
		ArrayList list = new ArrayList();
		// The columns come from the fields of this one record.
		Iterator iter = struct.asIterator();

		while (iter.hasNext()) {
			list.add((UdrStructField) iter.next());
		}

		// sortuję po name
		Collections.sort(list, new Comparator() {
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
			// letters precede lowercase ones. Column numbers are the positions in this sorted
			// order.
			public int compare(Object o1, Object o2) {
				String tmp1 = ((UdrStructField) o1).getName();
				String tmp2 = ((UdrStructField) o2).getName();
				return tmp1.compareTo(tmp2);
			}
		});
		// tworzy kolumny -----------------------------------------------------------
		locColumnDef = new UdrDataSourceColumnDef[list.size()];
		for (int i = 0; i < list.size(); i++) {
			UdrStructField field = (UdrStructField) list.get(i);
			addColumnDef(field.getName(), i, field.getType(), isSortable);
		}
	}

	/**
	 * Wczytuje wiersz do tablicy w oparciu o tablicę kolumn lokalnych
	 */
	private void importDataFromUdrStruct(UdrStruct struct) throws UdrException {
		// pojedynczy wiersz z danymi --------------------------------------------
		Object[] data1 = new Object[locColumnDef.length];

		// For each column, the value is fetched by column name and converted where the column type
		// and the value's class differ.
		for (int i = 0; i < locColumnDef.length; i++) {
			Object udrValue = struct.getFieldObjectValue(locColumnDef[i]
					.getName());

			// Integer 5 becomes BigDecimal 5, and a BigInteger becomes a BigDecimal with scale 0.
			// For an INTEGER column, a BigDecimal is narrowed with intValue, which drops the
			// fraction, so 12.7 is stored as 12.
			if (locColumnDef[i].getType() == FieldType.BIGDECIMAL
					&& udrValue instanceof Integer) { // Zamiana Integer na BigDecimal
				data1[i] = new BigDecimal(((Integer) udrValue).intValue());
			}

			else if (locColumnDef[i].getType() == FieldType.BIGDECIMAL
					&& udrValue instanceof BigInteger) { // Zamiana BigInteger na
				// Bigdecimal
				data1[i] = new BigDecimal((BigInteger) udrValue);
			}

			else if (locColumnDef[i].getType() == FieldType.INTEGER
					&& udrValue instanceof BigDecimal) { // Zamiana BigDecimal na
				// Integer
				data1[i] = Integer.valueOf(((BigDecimal) udrValue).intValue());
			} else {
				// Any other combination is stored as returned, so a value whose class does not
				// match the column type fails only later, in the typed getters or the comparator.
				data1[i] = udrValue;
			}

		}

		locData.add(new TLocRow(data1));
	}

	/**
	 * Merge udr-ów
	 */
	 TUdrDataSourceDynamicTable(String[] keyColumns, UdrDataSourceDynamicTable[] udrDataTabs)
			throws UdrException {

		if (udrDataTabs.length == 0) {
			throw new UdrException("Brak danych wejściowych");
		}

		if (keyColumns.length == 0) {
			throw new UdrException("Kolumny klucza nie zostały zdefiniowane");
		}

		// dane
		locData = new ArrayList();
		// mapa kolumn
		locColumnMap = new HashMap();

		// funkcja weryfikuje poprawnosc podanych tablic wejsciowych
		verifyInputTabels(keyColumns, udrDataTabs);

		// colIndexMap[i][n] gives, for output column n, the column index in input table i, or -1
		// when table i has no such column.
		int[][] colIndexMap = prepareColumnStructure(keyColumns, udrDataTabs);
		// Tables are merged one after another; each call adds its rows and folds them into the
		// rows built from the earlier tables.
		for (int i = 0; i < udrDataTabs.length; i++) {
			mergeInputTable(keyColumns.length, colIndexMap[i], udrDataTabs[i]);
		} // for i

	}

	// ---------------------------------------------------------------------------
	// verifyInputTabels
	@SuppressWarnings("unchecked")
	private void verifyInputTabels(String[] keyColumns,
			UdrDataSourceDynamicTable[] udrDataTabs) throws UdrException {

		// Each table must contain every key column exactly once. A column name found again in a
		// later table is allowed only for a key column, and only with the same type there.
		// Comparing each table only with the later ones covers every pair once.
		for (int i = 0; i < udrDataTabs.length; i++) {
			int keyLen = keyColumns.length;
			int[] keyCount = new int[keyLen];
			for (int j = 0; j < keyCount.length; j++) {
				keyCount[j] = 0;
			}

			UdrDataSourceColumnDef[] jColDef = udrDataTabs[i].getColumnsDef();
			for (int x = 0; x < jColDef.length; x++) {
				boolean isKeyColumn = false;

				// Weryfikuje czy kolumna nie nalezy do kluczowych ---------------------
				for (int k = 0; k < keyCount.length; k++) {
					// Names match ignoring case, and keyCount counts how many columns of this
					// table match each key name.
					if (jColDef[x].getName().compareToIgnoreCase(keyColumns[k]) == 0) {

						keyCount[k]++;
						isKeyColumn = true;
						break;
					}
				}

				// Szuka pozostalych tablic ------------------------------------------
				for (int y = i + 1; y < udrDataTabs.length; y++) {
					UdrDataSourceColumnDef[] yColDef = udrDataTabs[y]
							.getColumnsDef();
					for (int z = 0; z < yColDef.length; z++) {
						if (jColDef[x].getName().compareToIgnoreCase(
								yColDef[z].getName()) == 0) {

							// A non-key name shared by two tables would give two output columns
							// with one name, so it is rejected.
							if (isKeyColumn == false) { // kolumna nie kluczowa nie moze sie powtarzac
								throw new UdrException(
										"Powtórzona nazwa kolumny: "
												+ jColDef[x].getName());
							}

							// Key columns shared across tables must have equal types, because one
							// comparator compares their values.
							if (jColDef[x].getType() != yColDef[z].getType()) {
								throw new UdrException(
										"Niezgodne typy kolumny z klucza o nazwie: "
												+ jColDef[x].getName());
							}
						}

					} // for z

				} // for y
			} // for x

			// Weryfikuje czy w tablicy zostala zdefiniowane wszystkie kolumny kluczayc.
			for (int k = 0; k < keyCount.length; k++) {
				// Zero matches means this table lacks the key; two or more means several of its
				// columns match the key name when case is ignored.
				if (keyCount[k] == 0) {
					throw new UdrException(
							"W jednej z tablic wejściowych brak kolumny klucza: "
									+ keyColumns[k]);
				} else if (keyCount[k] > 1) {
					throw new UdrException(
							"W jednej z tablic wejściowych kolumna klucza: "
									+ keyColumns[k]
									+ " występuje więcej niż jeden raz");
				}
			}

		}

	}

	// ---------------------------------------------------------------------------
	// prepareColumnStructure
	private int[][] prepareColumnStructure(String[] keyColumns,
			UdrDataSourceDynamicTable[] udrDataTabs) throws UdrException {
		int allColumnsCount = 0;
		// The output width is the key count plus every table's non-key columns. For keys {id},
		// table A with columns id, a and table B with columns b, id, c, this gives 1 + 1 + 2 = 4.
		for (int i = 0; i < udrDataTabs.length; i++) {
			allColumnsCount += udrDataTabs[i].getColumnsDef().length
					- keyColumns.length;
		}

		int colIndex = 0;
		locColumnDef = new UdrDataSourceColumnDef[allColumnsCount
				+ keyColumns.length];
		int[][] retVal = new int[udrDataTabs.length][allColumnsCount
				+ keyColumns.length];
		for (int i = 0; i < retVal.length; i++) {
			for (int j = 0; j < retVal[i].length; j++) {
				// Every entry starts at -1, meaning the table supplies nothing for that output
				// column.
				retVal[i][j] = -1;
			}
		}
		// Definiuje kolumny kluczowe, w ten sposób ze pozycja w definicji
		// kolumn jest zgodna z tablica klucza
		for (int x = 0; x < keyColumns.length; x++) {
			// Key columns take positions 0 to key count minus 1, in the order of keyColumns, with
			// the names as the caller gave them and the types from the first table.
			// mergeInputTable relies on the keys occupying these leading positions.
			addColumnDef(keyColumns[x], colIndex, udrDataTabs[0].getColumnDef(
					keyColumns[x]).getType(), true);
			colIndex++;
		}

		for (int i = 0; i < udrDataTabs.length; i++) {
			UdrDataSourceColumnDef[] jColDef = udrDataTabs[i].getColumnsDef();
			for (int x = 0; x < jColDef.length; x++) {
				boolean isKeyColumn = false;

				// Weryfikuje czy kolumna nie nalezy do kluczowych ---------------------
				for (int k = 0; k < keyColumns.length; k++) {
					if (jColDef[x].getName().compareToIgnoreCase(keyColumns[k]) == 0) {
						// A key can sit at any index in each table. For the example above the maps
						// become A = [0, 1, -1, -1] and B = [1, -1, 0, 2], and the output columns
						// are id, a, b, c.
						retVal[i][k] = x;
						isKeyColumn = true;
						break;
					}
				}

				if (isKeyColumn == false) {
					retVal[i][colIndex] = x;
					// kolumny nie kluczowe mozna sortowac -----------------------------
					addColumnDef(jColDef[x].getName(), colIndex,
							jColDef[x].getType(), true);
					colIndex++;
				}

			} // for x
		} // for i
		return retVal;
	}

	// ---------------------------------------------------------------------------
	// mergeInputTable
	private void mergeInputTable(int keyColumnCount, int[] ljColIndexMap,
			UdrDataSourceDynamicTable udrDataTab) throws UdrException {

		// ---------------------------------------------------------------------------
		// Przepisuje dane z tablic syrowe w postaci surowej
		for (int row = 0; row < udrDataTab.getRowCount(); row++) {
			// Each source row becomes a full-width row in which columns belonging to other tables
			// stay null.
			Object[] oi = new Object[locColumnDef.length];
			for (int i = 0; i < oi.length; i++) {
				if (ljColIndexMap[i] == -1) {
					oi[i] = null;
				} else {
					oi[i] = udrDataTab.getValueAsObject(row, ljColIndexMap[i]);
				}
			}
			// dodaje wiersz
			locData.add(new TLocRow(oi));
		}

		// ---------------------------------------------------------------------------
		// Sortuje po wartosci klucza
		int[] fieldNumber1 = new int[keyColumnCount];
		int[] fieldNumber2 = new int[keyColumnCount];
		FieldType[] fieldType = new FieldType[keyColumnCount];

		// The keys are the leading output columns, so the comparator looks at positions 0 to
		// keyColumnCount minus 1.
		for (int i = 0; i < fieldNumber1.length; i++) {
			fieldNumber1[i] = i;
			fieldNumber2[i] = i;
			fieldType[i] = locColumnDef[i].getType();
		}
		TLocRowComparator comparator = new TLocRowComparator(fieldNumber1,
				fieldNumber2, fieldType, true);

		try {
			// The whole list is sorted, including rows kept from earlier tables. Collections.sort
			// is stable and those rows precede the new ones in the list, so within a group of
			// equal keys the row built from earlier tables comes first.
			Collections.sort(locData, comparator);
		} catch (RuntimeException e) {
			throw new UdrException("Błąd podczas sortowania", e);
		}

		// ---------------------------------------------------------------------------
		// Zlacza wiersze o identycznych kluczach; dolaczone wiersze sa oznaczane
		// jako merged
		for (int i = 0; i < locData.size(); i++) {
			// ivar is the first row of a run of equal keys. Every later row of the run copies this
			// table's columns into it and is marked for removal.
			TLocRow ivar = locData.get(i);
			int joker = i + 1;

			while (joker < locData.size()) {
				TLocRow jvar = locData.get(joker);
				// Only the columns mapped for the current table are copied, nulls included, so
				// when several rows of this table share a key the last one's values remain. For
				// key 1 present in rows from A and from B, A's row receives B's values and B's row
				// is dropped.
				if (comparator.compare(ivar, jvar) == 0) {
					// Dodaje dane z obiektu j-tego do i tego.
					for (int k = keyColumnCount; k < locColumnDef.length; k++) {
						if (ljColIndexMap[k] != -1) {
							ivar.data[k] = jvar.data[k];
						}
					}
					// A marked row is still visited as ivar in a later iteration; whatever it
					// collects is discarded with it.
					jvar.merged = true;
					joker++;
				} else {
					break;
				}
			}
		}

		// ---------------------------------------------------------------------------
		// Usuwa wiersze z polem merged rownym true
		for (int i = 0; i < locData.size(); i++) {
			// Stepping i back after a removal re-examines the row that moved into position i.
			if (locData.get(i).merged == true) {
				locData.remove(i);
				i--;
			}
		}
		locData.trimToSize();

	}

	// ---------------------------------------------------------------------------
	// implementacja comparatora
	// ---------------------------------------------------------------------------
	private class TLocRowComparator implements Comparator<TLocRow> {
		/**
		 * locFldNumber1 holds column positions in the first row and locFldNumber2 in the second;
		 * every call in this class passes identical positions for both. Each entry of locFldType
		 * is the type of the matching pair.
		 */
		private int[] locFldNumber1 = new int[0];
		private int[] locFldNumber2 = new int[0];
		private boolean locAscending = true;
		private FieldType[] locFldType = new FieldType[0];

		/**
		 * Rows are compared column by column in the given order, and the first column with a
		 * nonzero result decides.
		 */
		public int compare(TLocRow o1, TLocRow o2) {
			Object[] chObj1 = o1.data;
			Object[] chObj2 = o2.data;

			// ------------------------------------------------------------------------
			// Zbior kolumn po ktorych sortuje
			for (int i = 0; i < locFldNumber1.length; i++) {
				int retValue = 0;

				// Two nulls compare equal; otherwise a null comes before any value.
				if (chObj1[locFldNumber1[i]] != null
						|| chObj2[locFldNumber2[i]] != null) {
					// wartosci NULLL sortuje wczesniej
					if (chObj1[locFldNumber1[i]] == null
							&& chObj2[locFldNumber2[i]] != null) {
						retValue = -1;
					} else {
						if (chObj1[locFldNumber1[i]] != null
								&& chObj2[locFldNumber2[i]] == null) {
							retValue = 1;
						} else {
							// A type not listed, such as STRUCT or TABLE, yields 0 and leaves the
							// decision to later columns. A value whose class differs from the
							// column type throws ClassCastException.
							switch (locFldType[i]) {
							case STRING:
								retValue = ((String) chObj1[locFldNumber1[i]])
										.compareToIgnoreCase((String) chObj2[locFldNumber2[i]]);
								break;
							case BOOLEAN:
								// A BOOLEAN column compares equal, so later columns decide the
								// order.
								retValue = 0;
								break;
							case IDENTIFIER:
								try {
									retValue = ((UdrIdentifier) chObj1[locFldNumber1[i]])
											.compareUdr((UdrIdentifier) chObj2[locFldNumber2[i]]);
								} catch (UdrException e) {
									// compare cannot throw checked exceptions, so identifier
									// comparison failures are rethrown unchecked; the sort and
									// search methods wrap them back into UdrException.
									throw new RuntimeException(e.getMessage(), e);
								} // try
								break;
							case INTEGER:
								retValue = ((Integer) chObj1[locFldNumber1[i]])
										.compareTo((Integer) chObj2[locFldNumber2[i]]);
								break;
							case BIGDECIMAL:
								retValue = ((BigDecimal) chObj1[locFldNumber1[i]])
										.compareTo((BigDecimal) chObj2[locFldNumber2[i]]);
								break;
							case DATE:
								retValue = ((Date) chObj1[locFldNumber1[i]])
										.compareTo((Date) chObj2[locFldNumber2[i]]);
								break;
							}
						}
					}
				}

				// sortowanie deskrypcyjne
				if (locAscending == false) {
					// The sign flip also applies to the null rule, so nulls come last in
					// descending order: null against "abc" gives -1 ascending and 1 descending.
					retValue *= -1;
				}

				// Zlaczenie informacji
				if (retValue != 0) {
					return retValue;
				}
			}

			return 0;
		}

		/**
		 * The single-column form used by sortByColumn.
		 */
		public TLocRowComparator(int fldNumber, FieldType fldType,
				boolean ascending) {
			locFldNumber1 = new int[1];
			locFldNumber1[0] = fldNumber;
			locFldNumber2 = new int[1];
			locFldNumber2[0] = fldNumber;
			locFldType = new FieldType[1];
			locFldType[0] = fldType;
			locAscending = ascending;
		}

		/**
		 * The arrays are kept without copying, so callers must not change them while the
		 * comparator is in use.
		 */
		public TLocRowComparator(int[] fldNumber1, int[] fldNumber2,
				FieldType[] fldType, boolean ascending) {
			locFldNumber1 = fldNumber1;
			locFldNumber2 = fldNumber2;
			locFldType = fldType;
			locAscending = ascending;
		}

	}

}
