/*
 * Holds one RAD discount definition for a single product as an immutable record, built either from
 * explicit values or from a UdrStruct laid out as getFields describes. To persist it, the caller
 * pairs the statement text from toSQLInsert or toSQLUpdate with the named parameters from
 * toSQLParams; every placeholder in both statements has a parameter of the same name. The discount
 * type is stored as an integer and mapped back through ERadDiscountType.createEnum when read.
 * LastUpdate appears in the UDR layout, but the constructor does not read it, and the SQL sets it
 * itself with GETDATE().
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Definicja rabatu RAD.
 */
public class TRadDiscountDefinition {
	
	/**
	 * The integer written to the DiscountType column is the constant's ordinal, so the order of
	 * these constants is part of the stored format: reordering them changes the meaning of rows
	 * already saved.
	 */
	public static enum ERadDiscountType{
		dtFixedPrice,
		dtValue,
		dtPercent;
		
		/**
		 * Scans all constants in a linear search; any code with no match, such as 7 or -1, falls
		 * back to dtFixedPrice instead of throwing, while 2 maps to dtPercent.
		 */
		static ERadDiscountType createEnum(int value){
			for(ERadDiscountType type : values())
				if(type.value == value)
					return type;
			return dtFixedPrice;
		}
		
		private final int value;

		/**
		 * Numbers the constants by declaration order: dtFixedPrice 0, dtValue 1, dtPercent 2.
		 */
		private ERadDiscountType() {
			this.value = ordinal();
		}
		
		public int getValue() {
			return value;
		}
	}

	private final String uniqueId;
	private final String productCode;
	private final String name;
	private final IDateTime dateStart;
	private final IDateTime dateStop;
	private final INumber limitRemaining;
	private final ERadDiscountType discountType;
	private final INumber discountValue;
	
	/**
	 * Tworzenie na podstawie parametrów.
	 * @param uniqueId Guuid definicji rabatu.
	 * @param productCode Kod produktu.
	 * @param name Nazwa rabatu.
	 * @param dateStart Data rozpoczecia stosowania rabatu.
	 * @param dateStop Data konca stosowania rabatu.
	 * @param limitRemaining Pozostały limit rabatu.
	 * @param discountType Typ rabatu (wartość, procent, cena)
	 * @param discountValue Wartość rabatu. Wartosc, procent bądź cena, zależnie od typu rabatu.
	 */
	public TRadDiscountDefinition(String uniqueId, String productCode, String name, IDateTime dateStart,
			IDateTime dateStop, INumber limitRemaining, ERadDiscountType discountType, INumber discountValue) {
		super();
		this.uniqueId = uniqueId;
		this.productCode = productCode;
		this.name = name;
		this.dateStart = dateStart;
		this.dateStop = dateStop;
		this.limitRemaining = limitRemaining;
		this.discountType = discountType;
		this.discountValue = discountValue;
	}
	
	/**
	 * Konstruktor na podstawie struktury UDR. Oczekuje pól wymienionych w definicji.
	 * @param aStruct Struktura UDR z obiektem TRadDiscountDefinition.
	 * @throws UdrException
	 * @throws Exception
	 */
	public TRadDiscountDefinition(UdrStruct aStruct) throws UdrException, Exception{
		uniqueId = aStruct.getFieldStringValue("UniqueId");
		productCode = aStruct.getFieldStringValue("ProductCode");
		name = aStruct.getFieldStringValue("Name");
		// Dates and decimals are wrapped through the factories so the getters return IDateTime and
		// INumber, the same types the explicit constructor takes.
		dateStart = TDateTimeFactory.createDateTime(aStruct.getFieldDateValue("DateStart"));
		dateStop = TDateTimeFactory.createDateTime(aStruct.getFieldDateValue("DateStop"));
		limitRemaining = TNumbersFactory.createNumber(aStruct.getFieldBigDecimalValue("LimitRemaining"));
		// An unknown type code silently becomes dtFixedPrice through createEnum rather than
		// failing the load.
		discountType = ERadDiscountType.createEnum(aStruct.getFieldIntegerValue("DiscountType"));
		discountValue = TNumbersFactory.createNumber(aStruct.getFieldBigDecimalValue("DiscountValue"));
	}
	

	public String getUniqueId() {
		return uniqueId;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getName() {
		return name;
	}

	public IDateTime getDateStart() {
		return dateStart;
	}

	public IDateTime getDateStop() {
		return dateStop;
	}

	public INumber getLimitRemaining() {
		return limitRemaining;
	}

	public ERadDiscountType getDiscountType() {
		return discountType;
	}

	public INumber getDiscountValue() {
		return discountValue;
	}
	
	
	/**
	 * Zwraca listę pól w formacie UDR.
	 * @return Pola w formacie UDR.
	 */
	public static HashMap<String, FieldType> getFields() {
		// A new map is built on each call, so a caller may change it without affecting other
		// callers; LastUpdate is listed even though only the SQL side writes it.
		HashMap<String, FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
		fields.put("UniqueId", FieldType.STRING);
		fields.put("ProductCode", FieldType.STRING);
		fields.put("Name", FieldType.STRING);
		fields.put("DateStart", FieldType.DATE);
		fields.put("DateStop", FieldType.DATE);
		fields.put("LimitRemaining", FieldType.BIGDECIMAL);
		fields.put("DiscountType", FieldType.INTEGER);
		fields.put("DiscountValue", FieldType.BIGDECIMAL);
		fields.put("LastUpdate", FieldType.DATE);
		return fields;
	}
	
	/**
	 * Zwraca listę parametrów SQL
	 * @return Lista parametrów SQL.
	 */
	public ArrayList<ISqlDbStatementNamedParam> toSQLParams(){
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
		// One list serves both statements: names must match the :Name placeholders exactly, and
		// UniqueId is the WHERE key in toSQLUpdate while being a column value in toSQLInsert.
		params.add(TSqlDbNamedFactory.createParam("UniqueId", uniqueId));
		params.add(TSqlDbNamedFactory.createParam("ProductCode", productCode));
		params.add(TSqlDbNamedFactory.createParam("Name", name));
		params.add(TSqlDbNamedFactory.createParam("DateStart", dateStart));
		params.add(TSqlDbNamedFactory.createParam("DateStop", dateStop));
		params.add(TSqlDbNamedFactory.createParam("LimitRemaining", limitRemaining));
		// Sent as the ordinal integer, the counterpart of createEnum when the row is read back.
		params.add(TSqlDbNamedFactory.createParam("DiscountType", discountType.getValue()));
		params.add(TSqlDbNamedFactory.createParam("DiscountValue", discountValue));
		
		return params;
	}
	
	/**
	 * Zwraca kwerendę SQL dla zapisu do tabeli.
	 * @return Kwerenda INSERT SQL.
	 */
	public String toSQLInsert(){
		// Column list and VALUES list are kept in the same order; LastUpdate takes the database's
		// GETDATE() in the last slot, so it needs no parameter.
		StringBuilder builder = new StringBuilder();
		builder.append("INSERT INTO RadDiscountDefinition (");
		builder.append("UniqueId, ");
		builder.append("ProductCode, ");
		builder.append("Name, ");
		builder.append("DateStart, ");
		builder.append("DateStop, ");
		builder.append("LimitRemaining, ");
		builder.append("DiscountType, ");
		builder.append("DiscountValue, ");
		builder.append("LastUpdate) VALUES (");
		builder.append(":UniqueId, ");
		builder.append(":ProductCode, ");
		builder.append(":Name, ");
		builder.append(":DateStart, ");
		builder.append(":DateStop, ");
		builder.append(":LimitRemaining, ");
		builder.append(":DiscountType, ");
		builder.append(":DiscountValue, ");
		builder.append("GETDATE())");
		return builder.toString();
	}
	
	/**
	 * Kwerenda update SQL.
	 * @return Kwerenda UPDATE SQL.
	 */
	public String toSQLUpdate(){
		// UniqueId is never changed here; it only selects the row, and every other column is
		// overwritten, with LastUpdate refreshed to GETDATE(); if no row has that id, nothing is
		// updated.
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE RadDiscountDefinition SET ");
		builder.append("ProductCode = :ProductCode, ");
		builder.append("Name = :Name, ");
		builder.append("DateStart = :DateStart, ");
		builder.append("DateStop = :DateStop, ");
		builder.append("LimitRemaining = :LimitRemaining, ");
		builder.append("DiscountType = :DiscountType, ");
		builder.append("DiscountValue = :DiscountValue, ");
		builder.append("LastUpdate = GETDATE() ");
		builder.append("WHERE UniqueId = :UniqueId");
		return builder.toString();
	}


}
