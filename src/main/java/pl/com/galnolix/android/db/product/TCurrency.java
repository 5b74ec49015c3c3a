/*
 * Holds one currency record and moves it between three forms: a UDR structure read by the
 * constructor, named SQL parameters for the Currency table, and a UDR structure for server export.
 * The constructor and getFields use the same eight field names. The statements from toSQLUpdate
 * and toSQLInsert refer to parameters by those names, so they must be run with the list from
 * toSQLInsertParams. That method changes isDefault and rate on the object itself before it builds
 * the list.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.retail.currency.ICurrency;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Several ICurrency members share fields: isDefaultCurrency and setDefaultCurrency use isDefault,
 * isChangePayoutAllowed and setChangePayoutAllowed use isPayoutAllowed, and getAbbreviation
 * returns name.
 */
public class TCurrency implements Cloneable, ICurrency, IScserverExportable {
	private int currencyId;
	private boolean isActive;
	private String name;
	private String code;
	private INumber rate;
	private boolean isPayoutAllowed;
	private boolean isDefault;
	//identyfikator walut w systemie zewnętrznym
	private String externalId;
	
	/**
	 * The defaults give an active, non-default currency with id 0, rate one and empty strings. The
	 * UDR constructor falls back to the same values for each absent field.
	 */
	public TCurrency() {
		currencyId = 0;
		isActive = true;
		name = "";
		code = "";
		rate = TNumbersFactory.ONE;
		isPayoutAllowed = true;
		isDefault = false;
		externalId = "";
	}
	
	/**
	 * Each value is read only when the UDR has that field, so a partial UDR still builds an
	 * object. For example, a UDR holding only Code gives id 0, active, payout allowed, not default
	 * and rate one.
	 */
	public TCurrency(UdrStruct currencyUdr) throws UdrException {
		if (currencyUdr.hasField("CurrencyId"))
			this.currencyId = currencyUdr.getFieldIntegerValue("CurrencyId");
		else
			this.currencyId = 0;
		if (currencyUdr.hasField("IsActive"))
			this.isActive = currencyUdr.getFieldBooleanValue("IsActive");
		else
			this.isActive = true;
		if (currencyUdr.hasField("Name"))
			this.name = currencyUdr.getFieldStringValue("Name");
		else
			this.name = "";
		if (currencyUdr.hasField("Code"))
			this.code = currencyUdr.getFieldStringValue("Code");
		else
			this.code = "";
		if (currencyUdr.hasField("Rate"))
			this.rate = TNumbersFactory.createNumber(currencyUdr.getFieldBigDecimalValue("Rate"));
		else
			this.rate = TNumbersFactory.ONE;
		if (currencyUdr.hasField("IsPayoutAllowed"))
			this.isPayoutAllowed = currencyUdr.getFieldBooleanValue("IsPayoutAllowed");
		else
			this.isPayoutAllowed = true;
		if (currencyUdr.hasField("IsDefault"))
			this.isDefault = currencyUdr.getFieldBooleanValue("IsDefault");
		else
			this.isDefault = false;
		if (currencyUdr.hasField("ExternalId"))
			this.externalId = currencyUdr.getFieldStringValue("ExternalId");
		else
			this.externalId = "";
	}
	
	/**
	 * Lists the names and types the UDR constructor looks for. A new map is built on each call.
	 */
	public static HashMap<String, FieldType> getFields() {
		HashMap<String, FieldType> fields = new HashMap<String, FieldType>();
		
		fields.put("CurrencyId", FieldType.INTEGER);
		fields.put("IsActive", FieldType.BOOLEAN);
		fields.put("Name", FieldType.STRING);
		fields.put("Code", FieldType.STRING);
		fields.put("Rate", FieldType.BIGDECIMAL);
		fields.put("IsPayoutAllowed", FieldType.BOOLEAN);
		fields.put("IsDefault", FieldType.BOOLEAN);
		fields.put("ExternalId", FieldType.STRING);
		
		return fields;
	}
	
	/**
	 * Overwrites every column except CurrencyId, and the database sets LastUpdate with GETDATE().
	 * The row is picked by :CurrencyId, so currencyId must already hold the stored id.
	 */
	public String toSQLUpdate() {
		return "UPDATE Currency " +
				"SET " +
					"IsActive = :IsActive, " +
					"Name = :Name, " +
					"Code = :Code, " +
					"Rate = :Rate, " +
					"IsPayoutAllowed = :IsPayoutAllowed, " +
					"IsDefault = :IsDefault, " +
					"ExternalId = :ExternalId, " +
					"LastUpdate = GETDATE() " +
				"WHERE " +
					"CurrencyId = :CurrencyId";
	}

	/**
	 * With settingId false the CurrencyId column and placeholder are left out, so the database
	 * supplies the id. The CurrencyId parameter is still present in toSQLInsertParams either way.
	 * Creation and LastUpdate both come from GETDATE().
	 */
	public String toSQLInsert(boolean settingId) {
		return "INSERT INTO Currency (" +
						(settingId ? "CurrencyId, " : "") + 
						"IsActive, Name, Code, Rate, IsPayoutAllowed, IsDefault, ExternalId, Creation, LastUpdate) " +
					"VALUES (" +
						(settingId ? ":CurrencyId, " : "") +
						":IsActive, :Name, :Code, :Rate, :IsPayoutAllowed, :IsDefault, :ExternalId, GETDATE(), GETDATE())";
	}
	
	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		
		
		// Order matters: clearing isDefault for an inactive currency first means its rate is not
		// forced to one. For example, isActive false, isDefault true and rate 4.5 give IsDefault 0
		// and Rate 4.5. With isActive true, isDefault true and rate 4.5, the result is IsDefault 1
		// and Rate one.
		if (isActive == false)
			isDefault = false;
		
		//jesli waluta jest jako default to kurs musi być równy 1
		if (isDefault)
			rate = TNumbersFactory.ONE;
		
		// Booleans go out as integers 1 or 0. Each parameter name must match a placeholder in
		// toSQLUpdate or toSQLInsert.
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
		
		params.add(TSqlDbNamedFactory.createParam("CurrencyId", currencyId));
		params.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
		params.add(TSqlDbNamedFactory.createParam("Name", name));
		params.add(TSqlDbNamedFactory.createParam("Code", code));
		params.add(TSqlDbNamedFactory.createParam("Rate", rate));
		params.add(TSqlDbNamedFactory.createParam("IsPayoutAllowed", isPayoutAllowed ? 1 : 0));
		params.add(TSqlDbNamedFactory.createParam("IsDefault", isDefault ? 1 : 0));
		params.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
		
		return params;
	}
	
	
	public int getCurrencyId() {
		return currencyId;
	}


	public boolean isActive() {
		return isActive;
	}


	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public INumber getRate() {
		return rate;
	}

	public boolean isPayoutAllowed() {
		return isPayoutAllowed;
	}

	public boolean isDefault() {
		return isDefault;
	}

	@Override
	public String getExternalId() {
		return externalId;
	}

	public void setCurrencyId(int currencyId) {
		this.currencyId = currencyId;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public void setRate(INumber rate) {
		this.rate = rate;
	}

	public void setPayoutAllowed(boolean isPayoutAllowed) {
		this.isPayoutAllowed = isPayoutAllowed;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	@Override
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}	
	
	/**
	 * Returns only the code, so two currencies with the same code print the same.
	 */
	@Override
	public String toString() {
		return this.code;
	}

	/**
	 * The hash depends only on currencyId. Calling setCurrencyId on an object held in a hash-based
	 * collection changes the bucket it belongs in.
	 */
	@Override
	public int hashCode() {
		return Integer.valueOf(currencyId).hashCode();
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the same rate INumber reference as
	 * this object. If the catch branch runs, the method returns null.
	 */
	@Override
	public TCurrency clone() {
		TCurrency cln = null;
		
		try {
			cln = (TCurrency)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return cln;
	}


	@Override
	public boolean isReadOnly() {
		return false;
	}


	@Override
	public boolean isDeleted() {
		return false;
	}


	@Override
	public UdrIdentifier getId() {
		return null;
	}


	/**
	 * Booleans are written as integers 1 or 0, and HideOnPos is always 0 whatever getHideOnPos
	 * returns. Unlike toSQLInsertParams, this method does not change isDefault or rate before
	 * writing them.
	 */
	@Override
	public UdrStruct toUdrScserver(IDatabase database) throws UdrException, EDatabaseException {
		TBasicUdrStruct res = new TBasicUdrStruct();
		res.addIntegerValue("CurrencyId", currencyId);
		res.addStringValue("ExternalId", externalId);
		res.addIntegerValue("IsActive", isActive ? 1 : 0);
		res.addStringValue("Code", code);
		res.addStringValue("Name", name);
		res.addBigDecimalValue("Rate", rate.asBigDecimal());
		res.addIntegerValue("HideOnPos", 0);
		res.addIntegerValue("IsDefault", isDefault ? 1 : 0);
		res.addIntegerValue("IsPayoutAllowed", isPayoutAllowed ? 1 : 0);
		return res;
	}


	@Override
	public ICurrency duplicate(boolean trackable) {
		// TODO nie implementuje
		return null;
	}


	@Override
	public IDateTime getTableDate() {
		// TODO nie implementuje
		return null;
	}


	@Override
	public void setTableDate(IDateTime tableDate) {
		// TODO nie implementuje
		
	}


	@Override
	public String getSellTableNumber() {
		// TODO nie implementuje
		return null;
	}


	@Override
	public void setSellTableNumber(String tableNumber) {
		// TODO nie implementuje
	}


	@Override
	public int getHideOnPos() {
		// TODO nie implementuje
		return 0;
	}


	@Override
	public void setHideOnPos(int hideOnPos) {
		// TODO nie implementuje
		
	}


	@Override
	public boolean isDefaultCurrency() {
		return isDefault;
	}


	@Override
	public void setDefaultCurrency(boolean defaultCurrency) {
		this.isDefault = defaultCurrency;
	}


	@Override
	public void setAbbreviation(String abbreviation) {
		// TODO nie implementuje
		
	}


	@Override
	public boolean isChangePayoutAllowed() {
		return isPayoutAllowed;
	}


	@Override
	public void setChangePayoutAllowed(boolean allowCashout) {
		this.isPayoutAllowed = allowCashout;	
	}


	/**
	 * The abbreviation is served from name, and setAbbreviation leaves name unchanged.
	 */
	@Override
	public String getAbbreviation() {
		return name;
	}


	@Override
	public boolean hasRateLog() {
		return false;
	}


	@Override
	public void setHasRateLog(boolean hasRateLog) {
		// TODO nie implementuje
		
	}


	@Override
	public void setWriteResult(UdrStruct writeResult) throws UdrException {
		// TODO nie implementuje
		
	}


	@Override
	public INumber calculateToDefault(INumber amount) {
		// TODO nie implementuje
		return null;
	}


	@Override
	public INumber calculateToOriginal(INumber amount) {
		// TODO nie implementuje
		return null;
	}


	@Override
	public UdrStruct asUdr() {
		// TODO nie implementuje
		return null;
	}




}
