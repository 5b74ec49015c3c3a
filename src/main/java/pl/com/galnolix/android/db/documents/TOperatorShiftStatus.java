/*
 * Holds one operator shift row: operator and shift ids, start and stop times, status, type and an
 * external id, all final. An instance is built from explicit values, from a UdrStruct record keyed
 * by the names getFields declares, or by the no-argument constructor. toSQLInsertParams turns the
 * fields into named parameters whose names match the placeholders in toSQLInsert and toSQLUpdate,
 * so one list binds either statement. Status and type are stored as integer codes and read back
 * through createEnum.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.db.product.TOperatorProfile;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TOperatorShiftStatus {

	public enum EShiftStatus {
		st00_Open(0),
		st02_Locked(2),
		st04_DayClosed(4),
		st99_Unknown(99);
		
		private final int v;
		private EShiftStatus(int v) {
			this.v = v;
		}
		
		public int getValue() {
			return v;
		}
		
		/**
		 * Scans values() in order. Any code without a constant, e.g. 3, yields st99_Unknown
		 * instead of throwing.
		 */
		public static EShiftStatus createEnum(int v) {
			for(EShiftStatus e : EShiftStatus.values()) {
				if (e.getValue() == v) {
					return e;
				}
			}
			return st99_Unknown;			
		}
	}
	
	public enum EShiftType {
		tp00_Cashier(0),
		tp01_CashierOffline(1),
		tp02_Supervisor(2),
		tp03_Manager(3),
		tp04_Service(4),		
		tp99_Unknown(99);
		
		private final int v;
		private EShiftType(int v) {
			this.v = v;
		} 
		
		public int getValue() {
			return v;
		}
		
		/**
		 * Uses the same fallback as EShiftStatus.createEnum: e.g. 1 gives tp01_CashierOffline and
		 * 7 gives tp99_Unknown.
		 */
		public static EShiftType createEnum(int v) {
			for(EShiftType e : EShiftType.values()) {
				if (e.getValue() == v) {
					return e;
				}
			}
			return tp99_Unknown;			
		}
		
		/**
		 * No access role maps to tp01_CashierOffline. Any role not listed falls to tp99_Unknown.
		 */
		public static EShiftType createEnum(TOperatorProfile.EAccessRole ar) {
			switch(ar) {
			case Cashier:
				return tp00_Cashier;
			case Supervisor:
				return tp02_Supervisor;
			case Manager:
				return tp03_Manager;
			case Service:
				return tp04_Service;
				default:
					return tp99_Unknown;
			}
		}
	}

	
	public final int operatorId;
	public final int shiftId;
	public final IDateTime shiftStart; 
	public final IDateTime shiftStop;
	public final EShiftStatus shiftStatus;
	public final EShiftType shiftType;
	public final String externalId;
	

	/**
	 * Stores the values as given; externalId is set to the empty string here.
	 */
	public TOperatorShiftStatus(int operatorId, int shiftId, 
			IDateTime shiftStart, IDateTime shiftStop, 
			EShiftStatus shiftStatus, EShiftType shiftType) {
		
		this.operatorId = operatorId;
		this.shiftId = shiftId;
		this.shiftStart = shiftStart; 
		this.shiftStop = shiftStop;
		this.shiftStatus = shiftStatus;
		this.shiftType = shiftType;
		this.externalId = "";
	}
	
	/**
	 * Reads a record shaped as getFields describes; the type comes from the column named Type.
	 * Unknown status or type codes become the 99 constants. A null ExternalId becomes the empty
	 * string, so this path never leaves externalId null.
	 */
	public TOperatorShiftStatus(UdrStruct struct) throws UdrException {
		this.operatorId = struct.getFieldIntegerValue("OperatorId");
		this.shiftId = struct.getFieldIntegerValue("ShiftId");
		this.shiftStart = TDateTimeFactory.createDateTime(struct.getFieldDateValue("ShiftStart"));
		this.shiftStop = TDateTimeFactory.createDateTime(struct.getFieldDateValue("ShiftStop"));
		this.shiftStatus = EShiftStatus.createEnum(struct.getFieldIntegerValue("ShiftStatus"));
		this.shiftType = EShiftType.createEnum(struct.getFieldIntegerValue("Type").intValue());
		
		String s = struct.getFieldStringValue("ExternalId");
		this.externalId = s == null ? "" : s;
		
	}
	
	/**
	 * Placeholder instance with -1 ids and both enums at their 99 constants.
	 */
	public TOperatorShiftStatus() {
		operatorId = -1;
		shiftId = -1;
		shiftStart = TDateTimeFactory.createDateTime();
		shiftStop = TDateTimeFactory.createDateTime();
		shiftStatus = EShiftStatus.st99_Unknown;
		shiftType = EShiftType.tp99_Unknown;
		externalId = "";
	}
	
	/**
	 * Lists the column names and types for UdrStruct records that the UdrStruct constructor reads.
	 * A new map is built on each call.
	 */
	public static HashMap<String, FieldType> getFields() {
		HashMap<String, FieldType> f = new HashMap<String, FieldType>();
		
		f.put("OperatorId", FieldType.INTEGER);
		f.put("ShiftId", FieldType.INTEGER);
		f.put("ShiftStart", FieldType.DATE);
		f.put("ShiftStop", FieldType.DATE);
		f.put("ShiftStatus", FieldType.INTEGER);
		f.put("Type", FieldType.INTEGER);
		f.put("MaxShiftId", FieldType.INTEGER);
		f.put("ExternalId", FieldType.STRING);
		
		return f;
	}
	
	
	/**
	 * Enums are bound through getValue(), so the stored codes are what createEnum reads back.
	 * ShiftId is in this list, but only the UPDATE statement references it, in its WHERE clause.
	 */
	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
		params.add(TSqlDbNamedFactory.createParam("OperatorId", operatorId));
		params.add(TSqlDbNamedFactory.createParam("ShiftId", shiftId));
		params.add(TSqlDbNamedFactory.createParam("ShiftStart", shiftStart));
		params.add(TSqlDbNamedFactory.createParam("ShiftStop", shiftStop));
		params.add(TSqlDbNamedFactory.createParam("ShiftStatus", shiftStatus.getValue()));
		params.add(TSqlDbNamedFactory.createParam("Type", shiftType.getValue()));
		
		params.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
		
		return params;
	}
	
	/**
	 * ShiftId is not among the inserted columns. LastUpdate comes from the database's GETDATE()
	 * rather than from a field.
	 */
	public String toSQLInsert() {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO OperatorShift(");
		sb.append("OperatorId, ShiftStart, ShiftStop, ShiftStatus, Type, ExternalId, LastUpdate");
		sb.append(") VALUES (");
		sb.append(":OperatorId, :ShiftStart, :ShiftStop, :ShiftStatus, :Type, :ExternalId, GETDATE())");
		return sb.toString();		
	}
	
	/**
	 * Rewrites every listed column of the row matched by :ShiftId and stamps LastUpdate with
	 * GETDATE().
	 */
	public String toSQLUpdate() {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE OperatorShift SET");
		sb.append(" OperatorId = :OperatorId,");
		sb.append(" ShiftStart = :ShiftStart,");
		sb.append(" ShiftStop = :ShiftStop,");
		sb.append(" ShiftStatus = :ShiftStatus,");
		sb.append(" Type = :Type,");
		sb.append(" ExternalId = :ExternalId,");
		sb.append(" LastUpdate = GETDATE()");
		sb.append(" WHERE ShiftId = :ShiftId");
		return sb.toString();
	}
}
