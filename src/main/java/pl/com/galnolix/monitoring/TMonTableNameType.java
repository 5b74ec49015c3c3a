/*
 * Describes a monitored table: its local name, an external table name, and three column-name lists
 * for local ids, external ids and external values. getTypeValue packs these into a UDR struct of
 * string fields and string tables; the external name serves as the category, while equality and
 * hashing follow the local table name.
 */
package pl.com.galnolix.monitoring;

import java.util.ArrayList;

import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;

class TMonTableNameType implements IMonTypeDef {

	private int typeId = -1;

	private String tableName;
	private String extTableName;
	/**
	 * The three lists are kept by reference as passed in.
	 */
	private ArrayList<String> localIdColumns;
	private ArrayList<String> externalIdColumns;
	private ArrayList<String> externalValColumns;

	TMonTableNameType(final int typeId, final String tableName,
			final String extTableName,
			final ArrayList<String> localIdColumns,
			final ArrayList<String> externalIdColumns,
			final ArrayList<String> externalValColumns) {

		this.typeId = typeId;
		this.tableName = tableName;
		this.extTableName = extTableName;
		this.localIdColumns = localIdColumns;
		this.externalIdColumns = externalIdColumns;
		this.externalValColumns = externalValColumns;

	}

	@Override
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	@Override
	public int getTypeId() {
		return typeId;
	}

	@Override
	public UdrStruct getTypeValue() {
		final TBasicUdrStruct result = new TBasicUdrStruct();
		result.addStringValue("LocTableName", tableName);
		result.addStringValue("ExtTableName", extTableName);
		// Each list is converted on its own; if conversion throws UdrException, a new string-typed
		// table takes its place, so the struct always carries all three table fields.
		try {
			result.addTableValue("LocIdColumns",
					UdrFactory.collection2UdrTable(localIdColumns));
		} catch (final UdrException e) {
			result.addTableValue("LocIdColumns", new TBaseUdrTable(
					UdrStruct.FieldType.STRING));
		}
		try {
			result.addTableValue("ExtIdColumns",
					UdrFactory.collection2UdrTable(externalIdColumns));
		} catch (final UdrException e) {
			result.addTableValue("ExtIdColumns", new TBaseUdrTable(
					UdrStruct.FieldType.STRING));
		}
		try {
			result.addTableValue("ExtValColumns",
					UdrFactory.collection2UdrTable(externalValColumns));
		} catch (final UdrException e) {
			result.addTableValue("ExtValColumns", new TBaseUdrTable(
					UdrStruct.FieldType.STRING));
		}

		return result;
	}

	@Override
	public String getTypeCategory() {
		return extTableName == null ? "" : extTableName;
	}

	@Override
	public EType getType() {
		return EType.TableName;
	}

	@Override
	public String toString() {
		return tableName;
	}

	@Override
	public boolean equals(final Object obj) {

		if (obj == null) {
			return false;
		}
		// A String equal to the local table name also counts as equal.
		if (obj instanceof String && tableName.equals(obj)) {
			return true;
		}
		if (obj instanceof TMonTableNameType) {
			TMonTableNameType other = (TMonTableNameType) obj;
			try {
				// Compares against the other's name read back through its struct; a UdrException
				// gives false.
				if (other.getTypeValue().getFieldStringValue("LocTableName")
						.equals(tableName)) {
					return true;
				}
			} catch (UdrException e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return tableName.hashCode();
	}

	@Override
	public String toLocalizedString(final ELocalizedStringType stringType) {
		// Always empty, whatever string type is asked for.
		return "";
	}

}
