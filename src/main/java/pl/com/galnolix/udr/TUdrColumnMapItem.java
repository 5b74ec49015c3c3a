/*
 * Holds one column's number and field type as a UdrColumnMap entry; both are read back only
 * through the two interface getters.
 */
package pl.com.galnolix.udr;

/**
 * Numer i typ kolumny; wartości stałe od utworzenia.
 */
public class TUdrColumnMapItem implements UdrRowConverter.UdrColumnMapItem {

	private int locColumnNumber;
	private UdrStruct.FieldType locColumnType;

	/**
	 * Nothing is checked here, so a negative number or a null type is stored as given.
	 */
	public TUdrColumnMapItem(int columnNumber, UdrStruct.FieldType columnType) {
		locColumnNumber = columnNumber;
		locColumnType = columnType;
	}

	@Override
	public int getColumnNumber() {
		return locColumnNumber;
	}

	@Override
	public UdrStruct.FieldType getColumnType() {
		return locColumnType;
	}
}
