/*
 * Holds a read-only sales summary for one product (id, default barcode, name, sold amount and sold
 * value), filled from a UdrStruct whose layout getFields describes. toString turns it into one
 * comma-separated, fixed-width text line.
 */
package pl.com.galnolix.android.db.product;

import java.util.HashMap;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Podsumowanie sprzedaży.
 */
public class TSaleTotalizer {
	
	private final int productId;
	private final String defaultBarcode;
	private final String name;
	private final INumber soldAmount;
	private final INumber soldValue;
	
	/**
	 * Budowanie na podstawie struktury UDR.
	 * @param aUdr Struktura UDR.
	 * @throws UdrException
	 */
	public TSaleTotalizer(UdrStruct aUdr) throws UdrException{
		productId = aUdr.getFieldIntegerValue("ProductId");
		// The barcode field is optional: when it is absent or null the value becomes an empty
		// string, so getDefaultBarcode does not return null.
		if(aUdr.hasField("Barcode_DefaultBarcode")){
			String value = aUdr.getFieldStringValue("Barcode_DefaultBarcode");
			defaultBarcode = value != null ? value : "";
		}
		else
			defaultBarcode = "";
		
		name = aUdr.getFieldStringValue("Name");
		soldAmount = TNumbersFactory.createNumber(aUdr.getFieldBigDecimalValue("SoldAmount"));
		soldValue = TNumbersFactory.createNumber(aUdr.getFieldBigDecimalValue("SoldValue"));
	}

	
	public int getProductId() {
		return productId;
	}

	public String getDefaultBarcode() {
		return defaultBarcode;
	}

	public String getName() {
		return name;
	}

	public INumber getSoldAmount() {
		return soldAmount;
	}

	public INumber getSoldValue() {
		return soldValue;
	}


	/**
	 * Lista pol w formacie UDR.
	 * @return Lista pol w formacie UDR.
	 */
	public static HashMap<String, FieldType> getFields() {
		HashMap<String, FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
		fields.put("ProductId", FieldType.INTEGER);
		fields.put("Barcode_DefaultBarcode", FieldType.STRING);
		fields.put("Name", FieldType.STRING);
		fields.put("SoldAmount", FieldType.BIGDECIMAL);
		fields.put("SoldValue", FieldType.BIGDECIMAL);
		return fields;
	}
	
	@Override
	public String toString() {
		// Product id is left-aligned in 6 characters (12 becomes "12    "), the barcode
		// right-aligned in 13, the amount formatted with mask 0.000 and the value with 0.00, each
		// padded to 6; the name comes last without padding.
		return String.format("%-6d, %13s, %6s, %6s, %s", productId, defaultBarcode, soldAmount.toStringFormatted("0.000"), soldValue.toStringFormatted("0.00"), name);
	}

}
