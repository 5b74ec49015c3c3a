/*
 * Represents a unit of measure: id, name, precision code, active flag and external id. It is
 * loaded from a UdrStruct, saved with SQL text plus matching named parameters, and exported back
 * to UDR through toUdrScserver. Precision codes -3..0 mean decimal places, 99 means halves and 98
 * quarters. In legacy mode the constructor maps incoming codes 1 and 2 to 99 and 98, and
 * toUdrScserver maps them back. The inner TCashierEventUnitName gives an IUnitName view that reads
 * and writes this object's name and external id but keeps its own precision.
 */
package pl.com.galnolix.android.db.product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.retail.unitname.IUnitName;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TUnitName implements Cloneable, IScserverExportable
{
	private int id;
	private String unitName;
	private int precission;
	private boolean isActive;
	private String externalId;

	/**
	 * An id of -1 marks a unit not yet given a database id; precision -3 shows as "0.001" in
	 * getPrecissionAsText.
	 */
	public TUnitName()
	{
		this.id = -1;
		this.unitName = "";
		this.precission = -3;
		this.isActive = true;
		this.externalId = "";
	}

	/**
	 * Every field is optional; a missing one takes the same default as the no-argument
	 * constructor.
	 */
	public TUnitName(UdrStruct struct, boolean legacyMode) throws UdrException
	{
		if (struct.hasField("UnitNameId"))
			id = struct.getFieldIntegerValue("UnitNameId");
		else
			id = -1;

		if (struct.hasField("Name"))
			unitName = struct.getFieldStringValue("Name");
		else
			unitName = "";

		if (struct.hasField("Precission"))
		{
			int prec = struct.getFieldIntegerValue("Precission");
			// Legacy codes 1 and 2 become 99 (halves) and 98 (quarters), and others pass through;
			// in the non-legacy branch 1, 2 and 3 all collapse to -3, so 2 becomes -3 while -2 and
			// 0 stay unchanged.
			if (legacyMode)
			{
				if (prec == 1)
					precission = 99;
				else if (prec == 2)
					precission = 98;
				else
					precission = prec;
			}
			else
			{
				switch (prec)
				{
				case 1:
				case 2:
				case 3:
					precission = -3;
					break;
				default:
					precission = prec;
					break;
				}
			}
		}
		else
			precission = -3;

		if (struct.hasField("IsActive"))
			isActive = struct.getFieldBooleanValue("IsActive");
		else
			isActive = true;

		if (struct.hasField("ExternalId"))
			externalId = struct.getFieldStringValue("ExternalId");
		else
			externalId = "";
	}

	public Integer getId()
	{
		return id;
	}

	public String getUnitName()
	{
		return unitName;
	}

	public Integer getPrecission()
	{
		return precission;
	}

	public String getPrecissionAsText()
	{
		return getPrecissionAsText(precission);
	}

	public boolean isActive()
	{
		return isActive;
	}

	public String getExternalId()
	{
		return externalId;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setUnitName(String unitName)
	{
		this.unitName = unitName;
	}

	/**
	 * @param precission
	 *            -3 do 3 na miejscach po przecinku 99 po połówkach 98 po ćwiartkach
	 */
	public void setPrecission(int precission)
	{
		this.precission = precission;
	}

	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
	}

	public void setExternalId(String externalId)
	{
		this.externalId = externalId;
	}

	/**
	 * For 98 the quantity must divide evenly by 0.25 in double arithmetic (1.75 passes, 1.3
	 * fails); for 99 it must divide by 0.5. Any other code is compared with the number's own
	 * getPrecission.
	 */
	public static boolean isQuantityPrecissionAllowed(INumber quantity, int precission)
	{
		boolean result = false;

		if (precission == 98)
			result = (quantity.asDouble() % 0.25 == 0);
		else if (precission == 99)
			result = quantity.asDouble() % 0.5 == 0;
		else
			result = quantity.getPrecission() >= precission;

		return result;
	}

	public static HashMap<String, FieldType> getFields()
	{
		HashMap<String, FieldType> fields = new HashMap<String, UdrStruct.FieldType>();

		fields.put("UnitNameId", FieldType.INTEGER);
		fields.put("Name", FieldType.STRING);
		fields.put("Precission", FieldType.INTEGER);
		fields.put("IsActive", FieldType.BOOLEAN);
		fields.put("ExternalId", FieldType.STRING);

		return fields;
	}

	/**
	 * includeIdentifier adds both the UnitNameId column and its placeholder, so the two lists stay
	 * aligned; toSQLInsertParams supplies UnitNameId either way, and Creation and LastUpdate come
	 * from GETDATE().
	 */
	public String toSQLInsert(boolean includeIdentifier)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("INSERT INTO ");
		builder.append("UnitName (");
		builder.append(includeIdentifier ? "UnitNameId, " : "");
		builder.append("IsActive, ");
		builder.append("Name, ");
		builder.append("Precission, ");
		builder.append("ExternalId, ");
		builder.append("Creation, ");
		builder.append("LastUpdate) ");
		builder.append("VALUES (");
		builder.append(includeIdentifier ? ":UnitNameId, " : "");
		builder.append(":IsActive, ");
		builder.append(":Name, ");
		builder.append(":Precission, ");
		builder.append(":ExternalId, ");
		builder.append("GETDATE(), ");
		builder.append("GETDATE())");
		return builder.toString();
	}

	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams()
	{
		ArrayList<ISqlDbStatementNamedParam> parameters = new ArrayList<ISqlDbStatementNamedParam>();
		parameters.add(TSqlDbNamedFactory.createParam("UnitNameId", id));
		// The flag is sent as 1 or 0, the same encoding toUdrScserver uses.
		parameters.add(TSqlDbNamedFactory.createParam("IsActive", (isActive ? 1 : 0)));
		parameters.add(TSqlDbNamedFactory.createParam("Name", unitName));
		parameters.add(TSqlDbNamedFactory.createParam("Precission", precission));
		parameters.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
		return parameters;
	}

	@Override
	public String toString()
	{
		return unitName + "[" + id + "]";
	}

	/**
	 * Object.clone makes a field-by-field copy. Because this class implements Cloneable, the
	 * exception is not thrown and the result is not null.
	 */
	@Override
	public TUnitName clone()
	{
		TUnitName result = null;
		try
		{
			result = (TUnitName) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Each call makes a new view whose precision starts at 0 and does not take this unit's
	 * precission field; it must be set through setPrecision.
	 */
	public IUnitName getMonitorableUnitName()
	{
		return new TCashierEventUnitName();
	}

	/**
	 * Maps 99 to "0.5", 98 to "0.25", -3 to "0.001", -2 to "0.01", -1 to "0.1" and 0 to "1"; any
	 * other code, such as 5 or -4, gives "0.001".
	 */
	public static String getPrecissionAsText(int precission)
	{
		String sPrecission = "";
		switch (precission)
		{
		case 99:
			sPrecission = "0.5";
			break;
		case 98:
			sPrecission = "0.25";
			break;
		case -3:
			sPrecission = (precission == -3 ? "0.001" : "1");
			break;
		case -2:
			sPrecission = (precission == -2 ? "0.01" : "1");
			break;
		case -1:
			sPrecission = (precission == -1 ? "0.1" : "1");
			break;
		case 0:
			sPrecission = "1";
			break;
		default:
			sPrecission = "0.001";
			break;
		}
		return sPrecission;
	}

	@Override
	public UdrStruct toUdrScserver(IDatabase database) throws UdrException, EDatabaseException
	{
		TBasicUdrStruct struct = new TBasicUdrStruct();

		struct.addIntegerValue("UnitNameId", id);
		struct.addStringValue("ExternalId", externalId);
		struct.addIntegerValue("IsActive", (isActive ? 1 : 0));
		struct.addStringValue("Name", unitName);

		// Reverses the legacy mapping from the constructor: 99 goes out as 1 and 98 as 2, while
		// other codes such as -3 are written unchanged.
		if (precission == 99)
			struct.addIntegerValue("Precission", 1);
		else if (precission == 98)
			struct.addIntegerValue("Precission", 2);
		else
			struct.addIntegerValue("Precission", precission);

		return struct;
	}

	/**
	 * Updates every column except UnitNameId, which only selects the row; the parameters from
	 * toSQLInsertParams cover all of its placeholders.
	 */
	public String toSQLUpdate()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE UnitName SET IsActive = :IsActive, Name = :Name, Precission = :Precission, ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE UnitNameId = :UnitNameId");
		return builder.toString();
	}

	/**
	 * As an inner class, each instance keeps a reference to the TUnitName that created it, so name
	 * and external-id changes made here land on that outer object.
	 */
	public class TCashierEventUnitName implements IUnitName
	{
		private int loc_precission;

		public TCashierEventUnitName()
		{
			loc_precission = 0;
		}

		@Override
		public String getName()
		{
			return TUnitName.this.getUnitName();
		}

		@Override
		public void setName(String value)
		{
			TUnitName.this.setUnitName(value);
		}

		/** Zwraca dokładność, nie większą niż 3. */
		@Override
		public int getPrecision()
		{
			// Caps only from above: 5 becomes 3, while negative codes such as -2 pass through.
			return loc_precission > 3 ? 3 : loc_precission;
		}

		@Override
		public void setPrecision(int value)
		{
			loc_precission = value;
		}

		@Override
		public boolean isValidPrecission(INumber precission)
		{
			boolean result = false;
			// Valid when the number divides by getBaseFraction with zero remainder: with base
			// 0.25, 1.75 is valid and 1.3 is not.
			if (precission.divideAndRemainder(getBaseFraction())[1].isZero())
				result = true;
			return result;
		}

		public INumber round(INumber number)
		{
			// Codes 1 and 2 are turned into -1 and -2 before rounding, so -3 rounds to 3 decimal
			// places, 1 to 1 place and 0 to whole numbers.
			int loc_prec = loc_precission;
			if (loc_precission == 1)
				loc_prec = -1;
			else if (loc_precission == 2)
				loc_prec = -2;

			return number.round(-1 * loc_prec);
		}

		@Override
		public String numberToString(INumber number, boolean removeZeros)
		{
			int loc_prec = loc_precission;
			if (loc_precission == 1)
				loc_prec = -1;
			else if (loc_precission == 2)
				loc_prec = -2;

			// The mask gets one zero per decimal place for negative codes: -3 gives "0.000", -4
			// gives "0.0000" through the loop, and 0 gives "0"; with removeZeros the value is
			// formatted with -loc_prec digits instead.
			String mask = "0";
			if (loc_prec == -3)
				mask += ".000";
			else if (loc_prec == -2)
				mask += ".00";
			else if (loc_prec == -1)
				mask += ".0";
			else if (loc_prec < 0)
			{
				mask += ".";
				for (int i = 0; i < loc_prec * -1; i++)
					mask += "0";
			}

			return removeZeros ? round(number).toStringFormattedNoTrailingZeros(-1 * loc_prec) : round(number).toStringFormatted(mask);
		}

		/** Zwraca ulamek podstawowy */
		public INumber getBaseFraction()
		{
			if (loc_precission == 1)
				return TNumbersFactory.createNumber("0.5");
			else if (loc_precission == 2)
				return TNumbersFactory.createNumber("0.25");
			else
			{
				// Builds 10 to the power |code| and inverts it for negative codes: -3 gives 1/1000
				// = 0.001, 0 gives 1 and 3 gives 1000. BigDecimal.divide succeeds here because 1
				// divided by a power of ten is a terminating decimal.
				BigDecimal precission = BigDecimal.TEN.pow(Math.abs(loc_precission));
				if (loc_precission < 0)
				{
					precission = BigDecimal.ONE.divide(precission);
				}
				return TNumbersFactory.createNumber(precission);
			}
		}

		@Override
		public void setExternalId(String externalId)
		{
			TUnitName.this.externalId = externalId;
		}

		@Override
		public UdrIdentifier getId()
		{
			return null;
		}

		/**
		 * The view reports itself as writable and not deleted.
		 */
		@Override
		public boolean isReadOnly()
		{
			return false;
		}

		@Override
		public boolean isDeleted()
		{
			return false;
		}

		@Override
		public String getExternalId()
		{
			return externalId;
		}

		@Override
		public UdrStruct asUdr()
		{
			return null;
		}

		@Override
		public void setWriteResult(UdrStruct result) throws UdrException
		{

		}

		@Override
		public IUnitName duplicate(boolean copyId)
		{
			return null;
		}

	}

}
