/*
 * Holds one extra barcode attached to a product, with its quantity multiplier, price level, price
 * and a tango code. It is built either directly or from a UdrStruct row whose field names and
 * types match getFields, and is written out as named SQL parameters for toSQLInsert or as a
 * reduced UdrStruct by toUdrScserver. The tango code is kept without its trailing plus sign, which
 * instead sets isTwoCodes; the sign is added back whenever the code is written out or cloned, so a
 * stored value such as 123+ returns to the same state.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TAdditionalBarcode implements Cloneable, IScserverExportable {
	private int productId;
	private String barcode;
	private boolean isDefault;
	private INumber multiplier;
	private String productName;
	private int priceLevel;
	private INumber price;
	private String tangoBarcode;
	/**
	 * True when the supplied tango code ended with a plus sign; set only by the constructors and
	 * setBarcodeTango.
	 */
	private boolean isTwoCodes;

	public TAdditionalBarcode(int productId, String barcode, INumber multiplier, String productName, int priceLevel, INumber price, String barcodeTango) {
		// A null tango code becomes an empty string, so the trim below cannot throw.
		this.productId = productId; this.barcode = barcode; this.isDefault = false; this.multiplier = multiplier; this.productName = productName; this.priceLevel = priceLevel; this.price = price; this.tangoBarcode = barcodeTango == null ? "" : barcodeTango;
		// replace strips every plus sign, not only the trailing one: 1+2+ becomes 12 with
		// isTwoCodes true.
		if (this.tangoBarcode.trim().endsWith("+")) {
			this.tangoBarcode = this.tangoBarcode.replace("+", ""); this.isTwoCodes = true;
		}
	}
	
	public TAdditionalBarcode(UdrStruct udr) throws UdrException {
		this.productId = udr.getFieldIntegerValue("ProductId");
		this.barcode = udr.getFieldStringValue("Code");
		this.isDefault = udr.getFieldBooleanValue("IsDefault");
		// Multiplier is rounded with round(3); price below uses round(2).
		this.multiplier = TNumbersFactory.createNumber(udr.getFieldBigDecimalValue("Multiplier")).round(3);
		this.productName = udr.getFieldStringValue("ProductName");
		this.priceLevel = udr.getFieldIntegerValue("PriceLevel");
		// A null CodeTango column is stored as an empty string.
		this.tangoBarcode = udr.getFieldStringValue("CodeTango") == null ? "" : udr.getFieldStringValue("CodeTango");
		if (this.tangoBarcode.trim().endsWith("+")) {
			this.tangoBarcode = this.tangoBarcode.replace("+", ""); this.isTwoCodes = true;
		}
		// An out-of-range level, e.g. 0 or 5, is stored as 1.
		if (this.priceLevel < 1 || this.priceLevel > 4) priceLevel = 1;
		// Price is optional in the row; when absent the price is ZERO.
		if (udr.hasField("Price")) this.price = TNumbersFactory.createNumber(udr.getFieldBigDecimalValue("Price")).round(2);
		else this.price = TNumbersFactory.ZERO;
	}
	
	/**
	 * Returns a fresh map of the eight column names and types the UdrStruct constructor reads;
	 * Price is listed although that constructor tolerates its absence.
	 */
	public static HashMap<String, UdrStruct.FieldType> getFields() {
		HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
		fields.put("ProductId", UdrStruct.FieldType.INTEGER);
		fields.put("Code", UdrStruct.FieldType.STRING);
		fields.put("IsDefault", UdrStruct.FieldType.BOOLEAN);
		fields.put("Multiplier", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("ProductName", UdrStruct.FieldType.STRING);
		fields.put("PriceLevel", UdrStruct.FieldType.INTEGER);
		fields.put("Price", UdrStruct.FieldType.BIGDECIMAL);
		fields.put("CodeTango", UdrStruct.FieldType.STRING);
		return fields;
	}
	
	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		ArrayList<ISqlDbStatementNamedParam> result = new ArrayList<ISqlDbStatementNamedParam>();
		result.add(TSqlDbNamedFactory.createParam("ProductId", this.productId));
		result.add(TSqlDbNamedFactory.createParam("Code", this.barcode));
		// The boolean is written as 1 or 0.
		result.add(TSqlDbNamedFactory.createParam("IsDefault", this.isDefault ? 1 : 0));
		result.add(TSqlDbNamedFactory.createParam("Multiplier", this.multiplier));
		result.add(TSqlDbNamedFactory.createParam("ProductName", this.productName));
		result.add(TSqlDbNamedFactory.createParam("PriceLevel", this.priceLevel));
		result.add(TSqlDbNamedFactory.createParam("Price", this.price));
		// Adds the plus sign back so the CodeTango value parses to the same state, e.g. tango 123
		// with isTwoCodes is written as 123+.
		result.add(TSqlDbNamedFactory.createParam("CodeTango", this.isTwoCodes ? this.tangoBarcode + "+" : this.tangoBarcode));
		return result;
	}

	public String getBarcode() {	return barcode;}
	public void setBarcode(String barcode) {		this.barcode = barcode;	}

	public String getProductName() {	return productName;}
	public void setProductName(String name) {	this.productName = name;}

	public INumber getMultiplier() {	return multiplier;	}
	public void setMultiplier(INumber multiplier) {	this.multiplier = multiplier;	}

	public int getProductId() {return productId;}
	public void setProductId(int productId) {this.productId = productId;	}

	public boolean getIsDefault() {		return isDefault;	}
	public void setIsDefault(boolean isDefault) {		this.isDefault = isDefault;	}

	/**
	 * Clamps on read because the direct constructor and setPriceLevel store any value; e.g. a
	 * stored 7 reads as 1.
	 */
	public int getPriceLevel() {	return priceLevel < 1 || priceLevel > 4 ? 1 : priceLevel;}
	public void setPriceLevel(int priceLevel) {	this.priceLevel = priceLevel;	}

	public INumber getPrice() {		return price;	}
	public void setPrice(INumber price) {		this.price = price;	}

	public String getBarcodeTango() {return tangoBarcode;	}
	public boolean isTwoCodes() {return isTwoCodes;	}
	/**
	 * Same null and plus-sign handling as the constructors.
	 */
	public void setBarcodeTango(String barcodeTango) {	this.tangoBarcode = barcodeTango == null ? "" : barcodeTango;
		if (this.tangoBarcode.trim().endsWith("+")) {
			this.tangoBarcode = this.tangoBarcode.replace("+", ""); this.isTwoCodes = true;
		}
	}

	@Override
	public TAdditionalBarcode clone() {
		// the "+" suffix restores the two-codes flag in the copy
		TAdditionalBarcode copy = new TAdditionalBarcode(this.productId, this.barcode, this.multiplier, this.productName, this.priceLevel, this.price, this.isTwoCodes ? this.tangoBarcode + "+" : this.tangoBarcode);
		// isDefault is not a constructor argument, so without this line the copy would always have
		// it false.
		copy.isDefault = this.isDefault;
		return copy;
	}

	@Override
	public UdrStruct toUdrScserver(IDatabase db) throws UdrException, EDatabaseException {
		TBasicUdrStruct result = new TBasicUdrStruct();
		result.addBooleanValue("IsDefault", this.isDefault);
		result.addIntegerValue("PriceLevel", this.priceLevel);
		result.addStringValue("ProductName", this.productName);
		result.addStringValue("Code", this.barcode);
		result.addBigDecimalValue("Multiplier", this.multiplier.asBigDecimal());
		return result;
	}

	/**
	 * The named placeholders match the names from toSQLInsertParams, so renaming a column on one
	 * side requires the same change on the other.
	 */
	public String toSQLInsert() {
		return "INSERT INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price, CodeTango) VALUES (:ProductId, :Code, :IsDefault, :Multiplier, :ProductName, :PriceLevel, :Price, :CodeTango)";
	}

}
