/*
 * Row of the Pos table, read from a UDR struct and written back through named-parameter SQL.
 * getFiels gives the field names and types a struct must carry. The insert and update statements
 * both take their values from toSQLInsertParams. posId is the only mutable value and changes
 * through setId; the rest is fixed at construction.
 */
package pl.com.galnolix.android.db;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.db.product.IDbRecord;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Kasa (wiersz tabeli Pos): identyfikator w bazie i numer kasy nadany w konfiguracji.
 */
public class TPos implements IDbRecord {

	private int posId;
	private final int posNo;
	private final String name;
	private final int type;
	private final boolean isActive;

	/**
	 * PosId, Number, Type i IsActive muszą wystąpić w strukturze; Name jest opcjonalne.
	 */
	public TPos(UdrStruct udr) throws UdrException {
		this.posId = udr.getFieldIntegerValue("PosId");
		this.posNo = udr.getFieldIntegerValue("Number");
		// A missing or null Name becomes an empty string, so getName never returns null.
		this.name = (udr.hasField("Name") && (udr.getFieldStringValue("Name") != null))
				? udr.getFieldStringValue("Name") : "";
		this.type = udr.getFieldIntegerValue("Type");
		// True only when the stored value is exactly 1; 0, 2 or -1 all give false.
		this.isActive = udr.getFieldIntegerValue("IsActive") == 1;
	}

	@Override
	public int getId() {
		return posId;
	}

	@Override
	public void setId(int id) {
		this.posId = id;
	}

	public int getPosNo() {
		return posNo;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a new map on each call, so callers may change it. The keys match the column and
	 * parameter names used below.
	 */
	public static HashMap<String, UdrStruct.FieldType> getFiels() {
		HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
		fields.put("PosId", UdrStruct.FieldType.INTEGER);
		fields.put("Number", UdrStruct.FieldType.INTEGER);
		fields.put("Name", UdrStruct.FieldType.STRING);
		fields.put("Type", UdrStruct.FieldType.INTEGER);
		fields.put("IsActive", UdrStruct.FieldType.INTEGER);
		return fields;
	}

	@Override
	public String toSQLInsert(boolean exportPkey) {
		// With exportPkey true, PosId comes first in both the column list and the values; with
		// false it appears in neither list, leaving four columns.
		return "INSERT INTO Pos (" +
				((exportPkey) ? "PosId, " : "") +
				"Number, Name, Type, IsActive) VALUES (" +
				((exportPkey) ? ":PosId, " : "") +
				":Number, :Name, :Type, :IsActive)";
	}

	@Override
	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
		// One list serves both insert and update. PosId is always added, because the update's
		// WHERE clause needs it.
		params.add(TSqlDbNamedFactory.createParam("PosId", posId));
		params.add(TSqlDbNamedFactory.createParam("Number", posNo));
		params.add(TSqlDbNamedFactory.createParam("Name", name));
		params.add(TSqlDbNamedFactory.createParam("Type", type));
		// Written as 1 or 0, the form the constructor reads back.
		params.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
		return params;
	}

	@Override
	public String toSQLUpdate() {
		return "UPDATE Pos SET Number = :Number, Name = :Name, Type = :Type, IsActive = :IsActive WHERE PosId = :PosId";
	}
}
