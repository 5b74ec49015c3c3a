/*
 * Describes one layout of a 13-character barcode for weighed goods and uses it to take such codes
 * apart. Read left to right, the layout is: the prefix, then an article number whose first zero to
 * two digits are a PLU group identifier, then an optional price-verifier digit, then the weighed
 * part up to the twelfth character, then a final check character. Each parsing method first pads a
 * short code with fillTo13Digits and checks it with isWeighedBarcode, then slices it using the
 * widths from the private size helpers. The same fields are read from and written to UDR
 * structures and SQL named-parameter statements, and asUdr and the SQL parameters store the
 * article length zero-based.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.application.TApp;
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
import pl.com.galnolix.utilitiesandroid.R;

public class TBarcodeFormat implements Cloneable, IDbRecord, IScserverExportable {
	
	/**
	 * Number of decimal places in the weighed part; getWeighedPart turns value n into a scale of
	 * -n, and nameResId is the string resource for the display name.
	 */
	public enum EWeighedPartPrecision {
		INTEGRAL(0, R.string.app_bcdWPPIntegral),
		TENTH(1, R.string.app_bcdWPPTenth),
		HUNDREDTH(2, R.string.app_bcdWPPHundreth),
		THOUSANDTH(3, R.string.app_bcdWPPThousandth);
			
		private final int value;
		private final int nameResId;
	
		EWeighedPartPrecision(int value, int nameResId) {
			this.value = value;
			this.nameResId = nameResId;
		}
		
		/**
		 * Searches the constants in order; an unknown value such as 7 falls back to THOUSANDTH,
		 * which is also the default constructor's precision.
		 */
		public static EWeighedPartPrecision createEnum(int value) {
			for (EWeighedPartPrecision e : values()) {
				if (e.value == value)
					return e;
			}
			return THOUSANDTH;
		}
		
		public int getValue() {
			return this.value;
		}	
		
		public int getNameResId() {
			return this.nameResId;
		}
	}
	
	public enum EWeighedPartInterpretation {
		QUANTITY(0, R.string.app_bcdWPIQuantity),
		VALUE(1, R.string.app_bcdWPIValue);
			
		private final int value;
		private final int nameResId;
	
		EWeighedPartInterpretation(int value, int nameResId) {
			this.value = value;
			this.nameResId = nameResId;
		}
		
		/**
		 * An unknown value falls back to QUANTITY.
		 */
		public static EWeighedPartInterpretation createEnum(int value) {
			for (EWeighedPartInterpretation e : values()) {
				if (e.value == value)
					return e;
			}
			return QUANTITY;
		}
		
		public int getValue() {
			return this.value;
		}
		
		public int getNameResId() {
			return this.nameResId;
		}		
	}
	
	/**
	 * How many leading digits of the article number form the PLU group identifier; getPgiSize uses
	 * value directly as that width.
	 */
	public enum EPluGroupIdentifier {

		NONE(0, R.string.app_bcdPGINone),
		ONE_DIGIT(1, R.string.app_bcdPGIOne),
		TWO_DIGITS(2, R.string.app_bcdPGITwo);
		
		private final int value;
		private final int nameResId;
			
		EPluGroupIdentifier(int value, int nameResId) {
			this.value = value;
			this.nameResId = nameResId;
		}
		
		/**
		 * An unknown value falls back to NONE.
		 */
		public static EPluGroupIdentifier createEnum(int value) {
			for (EPluGroupIdentifier e : values()) {
				if (e.value == value)
					return e;
			}
			return NONE;
		}
		
		public int getValue() {
			return this.value;
		}
		
		public int getNameResId() {
			return this.nameResId;
		}	
	}

	/**
	 * Total article-number width in characters, including any group-identifier digits; value is
	 * the 1-based width, and the database form is value minus one.
	 */
	public enum EArticleNumberLength {
		
		ONE(1),
		TWO(2),
		THREE(3),
		FOUR(4),
		FIVE(5),
		SIX(6),
		SEVEN(7),
		EIGTH(8);
		
		private final int value;
		
		EArticleNumberLength(int value) {
			this.value = value;
		}
		
		/**
		 * Converts the database's 0..7 range, so 3 becomes FOUR; values outside that range end up
		 * as ONE through createEnumFromValue.
		 */
		private static EArticleNumberLength createEnumFromDbValue(int value) {
			return createEnumFromValue(value + 1);
		}

		private int getDbValue() {
			return this.value - 1;
		}

		/**
		 * An unknown width such as 0 or 9 falls back to ONE.
		 */
		public static EArticleNumberLength createEnumFromValue(int value) {
			for (EArticleNumberLength e : values()) {
				if (e.value == value)
					return e;
			}
			return ONE;
		}
		
		public int getValue() {
			return this.value;
		}		
	}
	
	private int id;
	
	private String externalId;
	
	private boolean isActive;
	
	/**
	 * The code must start with these characters; its length is the offset where the article number
	 * begins.
	 */
	private String prefix;
	
	private EPluGroupIdentifier pluGroupIdentifier;
	
	private EArticleNumberLength articleNumberLength;
	
	private boolean hasPriceVerifier;
	
	private EWeighedPartInterpretation weighedPartInterpretation;
	
	private EWeighedPartPrecision weighedPartPrecision;
	
	private String name;
	
	public TBarcodeFormat() {
		super();
		this.id = 0;
		this.externalId = "";
		this.isActive = true;
		this.prefix = "";
		this.pluGroupIdentifier = EPluGroupIdentifier.NONE;
		this.articleNumberLength = EArticleNumberLength.FOUR;
		this.hasPriceVerifier = false;
		this.weighedPartInterpretation = EWeighedPartInterpretation.QUANTITY;
		this.weighedPartPrecision = EWeighedPartPrecision.THOUSANDTH;
		this.name = "";
	}
	
	/**
	 * Loads a stored row; each enum goes through its lenient factory, so out-of-range numbers
	 * become the defaults, and the pairing of group digits and article length is kept as stored,
	 * without the checks the setters make.
	 */
	TBarcodeFormat(UdrStruct udr) throws UdrException
	{
		super();
		id = udr.getFieldIntegerValue("BarcodeFormatId");
		isActive = udr.getFieldBooleanValue("IsActive");
		name = udr.getFieldStringValue("Name");
		prefix = udr.getFieldStringValue("Prefix");
		articleNumberLength = EArticleNumberLength.createEnumFromDbValue(udr.getFieldIntegerValue("NumberLength"));
		pluGroupIdentifier = EPluGroupIdentifier.createEnum(udr.getFieldIntegerValue("PluGroupIdentifier"));
		hasPriceVerifier = udr.getFieldBooleanValue("PriceVerifier");
		weighedPartInterpretation = EWeighedPartInterpretation.createEnum(udr.getFieldIntegerValue("WeighedInterpretation"));
		weighedPartPrecision = EWeighedPartPrecision.createEnum(udr.getFieldIntegerValue("WeighedPrecision"));
		externalId = udr.getFieldStringValue("ExternalId");
	}

	public boolean isActive() {
		return this.isActive;
	}	
	
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	
	public String getName() {
		return new String(this.name);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getPrefix() {
		return new String(this.prefix);
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public EArticleNumberLength getArticleNumberLength() {
		return this.articleNumberLength;
	}
	
	/**
	 * Keeps the group identifier narrower than the article number so that at least one article
	 * digit remains: length ONE forces NONE, and length TWO turns TWO_DIGITS into ONE_DIGIT but
	 * keeps ONE_DIGIT.
	 */
	public void setArticleNumberLength(EArticleNumberLength articleNumberLength) {
		this.articleNumberLength = articleNumberLength;
		// Sprawdz zgodnosc PluGroupIdentifier i ArticleNumberLength
		if (this.articleNumberLength == EArticleNumberLength.ONE) {
			this.pluGroupIdentifier = EPluGroupIdentifier.NONE;
		} else if (this.articleNumberLength == EArticleNumberLength.TWO) {
			if (this.pluGroupIdentifier == EPluGroupIdentifier.TWO_DIGITS)
				this.pluGroupIdentifier = EPluGroupIdentifier.ONE_DIGIT;
		}
	}
	
	public EPluGroupIdentifier getPluGroupIdentifier() {
		return this.pluGroupIdentifier;
	}
	
	/**
	 * Applies the same rule from the other side: a request that would leave no article digit, such
	 * as TWO_DIGITS while the length is TWO, is silently ignored and the old identifier stays.
	 * When changing both, call setArticleNumberLength first.
	 */
	public void setPluGroupIdentifier(EPluGroupIdentifier pluGroupIdentifier) {
		// Sprawdz zgodnosc PluGroupIdentifier i ArticleNumberLength
		if (pluGroupIdentifier == EPluGroupIdentifier.ONE_DIGIT) {
			if (this.articleNumberLength == EArticleNumberLength.ONE)
				return;
		}
		if (pluGroupIdentifier == EPluGroupIdentifier.TWO_DIGITS) {
			if (this.articleNumberLength == EArticleNumberLength.ONE || 
					this.articleNumberLength == EArticleNumberLength.TWO)
				return;
		}
		this.pluGroupIdentifier = pluGroupIdentifier;
	}
	
	public boolean isPriceVerifier() {
		return this.hasPriceVerifier;
	}
	
	public void setPriceVerifier(boolean hasPriceVerifier) {
		this.hasPriceVerifier = hasPriceVerifier;
	}
	
	public EWeighedPartInterpretation getWeighedPartInterpretation() {
		return this.weighedPartInterpretation;
	}
	
	public void setWeighedPartInterpretation(EWeighedPartInterpretation weighedPartInterpretation) {
		this.weighedPartInterpretation = weighedPartInterpretation;
	}
	
	public EWeighedPartPrecision getWeighedPartPrecision() {
		return this.weighedPartPrecision;
	}
	
	public void setWeighedPartPrecision(EWeighedPartPrecision weighedPartPrecision) {
		this.weighedPartPrecision = weighedPartPrecision;
	}
	
	/**
	 * Builds a readable mask: the prefix, then G for each group digit, then S for each remaining
	 * article digit, then K for the verifier, then '?' for the weighed part, then a closing K for
	 * the check character. For example, prefix "2" with length FOUR, NONE and no verifier leaves
	 * room for seven '?' and gives "2SSSS???????K".
	 */
	public String getDisplayFormat() {
		String result = "";
		String G = "";
		String S = "";
		String K = "";
		String PAD = "";
		
		// Build G
		switch (this.pluGroupIdentifier) {
		case ONE_DIGIT: G += "G"; break;
		case TWO_DIGITS: G += "GG"; break;
		case NONE: default: break;
		}
		
		// Build S
		switch (this.articleNumberLength) {
		case EIGTH: S = "SSSSSSSS"; 
					switch (this.pluGroupIdentifier) {
					case ONE_DIGIT: S = "SSSSSSS"; break;
					case TWO_DIGITS: S = "SSSSSS"; break;
					case NONE: default: break;
					}
					break;
		case SEVEN: S = "SSSSSSS"; 
					switch (this.pluGroupIdentifier) {
					case ONE_DIGIT: S = "SSSSSS"; break;
					case TWO_DIGITS: S = "SSSSS"; break;
					case NONE: default: break;
					}
					break;
		case SIX:	S = "SSSSSS"; 
					switch (this.pluGroupIdentifier) {
					case ONE_DIGIT: S = "SSSSS"; break;
					case TWO_DIGITS: S = "SSSS"; break;
					case NONE: default: break;
					}
					break;
		case FIVE:	S = "SSSSS"; 
					switch (this.pluGroupIdentifier) {
					case ONE_DIGIT: S = "SSSS"; break;
					case TWO_DIGITS: S = "SSS"; break;
					case NONE: default: break;
					}
					break;
		case FOUR:	S = "SSSS"; 
					switch (this.pluGroupIdentifier) {
					case ONE_DIGIT: S = "SSS"; break;
					case TWO_DIGITS: S = "SS"; break;
					case NONE: default: break;
					}
					break;
		case THREE:	S = "SSS"; 
					switch (this.pluGroupIdentifier) {
					case ONE_DIGIT: S = "SS"; break;
					case TWO_DIGITS: S = "S"; break;
					case NONE: default: break;
					}
					break;
		case TWO:	S = "SS"; 
					switch (this.pluGroupIdentifier) {
					case ONE_DIGIT: S = "S"; break;
					case TWO_DIGITS: S = ""; break;
					case NONE: default: break;
					}
					break;
		case ONE:	S = "S"; 
					switch (this.pluGroupIdentifier) {
					case ONE_DIGIT: S = ""; break;
					case TWO_DIGITS: S = ""; break;
					case NONE: default: break;
					}
					break;
		}
		
		// Build K
		if (this.hasPriceVerifier)
			K = "K";
		
		// Build Result i wypelnij '?'
		while (result.length() < 13) {
			PAD = PAD + "?";
			result = this.prefix + G + S + K + PAD + "K";
		}
		return new String(result);
	}
	
	/**
	 * After padding, a code matches only if it is exactly 13 characters, starts with the prefix
	 * and has only digits across the whole article-number span, group digits included. The weighed
	 * part, verifier and check characters are not checked, so a code already normalized with '?'
	 * still matches.
	 */
	public boolean isWeighedBarcode(String gtin) {
		// Sprawdz czy kod jest na odpowiedniej dlugosci
		gtin = this.fillTo13Digits(gtin);
		if (gtin.length() != 13) {
			return false;
		} else {
			// Sprawdz czy kod zawiera ten prefix
			if (!gtin.startsWith(this.prefix))
				return false;
			else {
				// czy ANL tylko cyfry
				String anl = gtin.substring(this.getPrefixSize(), this.getPrefixSize() + this.getAnlSize()); 
				for (int i = 0; i < anl.length(); i++)
					if (!Character.isDigit(anl.charAt(i)))
						return false;
			}
		}
		return true;
	}
	
	/**
	 * Keeps the prefix and article number and replaces the rest with '?', so codes that differ
	 * only after the article number normalize to the same string; with prefix "2" and length FOUR,
	 * "2123400123457" becomes "21234????????". A code that does not match is returned after the
	 * fill step and is otherwise unchanged.
	 */
	public String getNormalizedCode(String gtin) throws Exception {
		gtin = this.fillTo13Digits(gtin);
		if (!this.isWeighedBarcode(gtin))
			return gtin;
		
		gtin = gtin.substring(0, this.getPrefixSize() + this.getAnlSize());
		while (gtin.length() < 13) {
			gtin = gtin + "?";
		}
		return gtin;
	}

	/**
	 * Reads the characters after the prefix, the article number and any verifier digit, stopping
	 * before the 13th (check) character, and scales them by the precision. With prefix "2", length
	 * FOUR and no verifier, "2123400123457" yields "0012345" with scale -3. Normalized codes are
	 * rejected here because '?' cannot be parsed as a digit.
	 */
	public INumber getWeighedPart(String gtin) throws Exception {
		gtin = this.fillTo13Digits(gtin);
		if (!this.isWeighedBarcode(gtin))
			throw new Exception(gtin + " " + TApp.getContext().getString(R.string.bcdformat_isNotValidBarcodeFormat));
		if (gtin.contains("?"))
			throw new Exception(gtin + " " + TApp.getContext().getString(R.string.bcdformat_isNormalizedErrorReadingFloatValue));
		
		// If the prefix, article number and verifier together are longer than twelve characters,
		// substring throws StringIndexOutOfBoundsException.
		String strValue = new String(gtin.substring(this.getPrefixSize() + 
				this.getAnlSize() +
				this.getHpvSize(), 12));
		
		int scale = 0;
		switch (this.weighedPartPrecision) {
		case THOUSANDTH:
			scale = -3;
			break;
		case HUNDREDTH:
			scale = -2;
			break;
		case TENTH:
			scale = -1;
			break;
		case INTEGRAL:
			scale = 0;
			break;
		}
		
		return TNumbersFactory.createNumber(strValue).moveDecimalPoint(scale);
	}
	
	/**
	 * Returns the article digits without the group-identifier digits, from prefix plus group width
	 * up to prefix plus article width; with prefix "2", FOUR and TWO_DIGITS, "2123400123457" gives
	 * "34".
	 */
	public String getArticleNumber(String gtin) throws Exception {
		gtin = this.fillTo13Digits(gtin);
		if (!this.isWeighedBarcode(gtin))
			throw new Exception(gtin + 
					TApp.getContext().getString(R.string.bcdformat_isNotValidBarcodeFormat));
			
		return gtin.substring(this.getPrefixSize() + this.getPgiSize(),
				this.getPrefixSize() + this.getAnlSize());
	}

	@Override
	public int getId() {
		return this.id;
	}
	
	@Override
	public void setId(int value) {
		this.id = value;
	}

	public String getExternalId() {
		return this.externalId;
	}
	
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	
// Helpers	
	private int getPrefixSize() {
		return this.prefix.length();
	}
	
	private int getPgiSize() {
		return this.pluGroupIdentifier.getValue();
	}
	
	private int getAnlSize() {
		return this.articleNumberLength.getValue();
	}
	
	private int getHpvSize() {
		return this.hasPriceVerifier ? 1 : 0;
	}
	
	/**
	 * Appends zeros only when the input is exactly prefix plus article width long; with prefix "2"
	 * and length FOUR, "21234" becomes "2123400000000", so a code of just prefix and article
	 * number can pass isWeighedBarcode. Input of any other length is returned as is. gtin must not
	 * be null.
	 */
	private String fillTo13Digits(String gtin) {
		if (gtin.length() != this.prefix.length() + this.articleNumberLength.getValue())
			return gtin;
		if (gtin.length() < 13) {
			String zeros = "0000000000000";
			gtin += zeros.substring(gtin.length());
		}
		return gtin;
	}
//  /Helpers	

	public UdrStruct asUdr() {
		// Uses the same field names the UDR constructor reads; NumberLength is written zero-based
		// through getDbValue.
		TBasicUdrStruct result = new TBasicUdrStruct();
		result.addIntegerValue("BarcodeFormatId", this.id);
		result.addBooleanValue("IsActive", this.isActive);
		result.addStringValue("Name", this.name);
		result.addStringValue("Prefix", this.prefix);
		result.addIntegerValue("NumberLength", this.articleNumberLength.getDbValue());
		result.addIntegerValue("PluGroupIdentifier", this.pluGroupIdentifier.getValue());
		result.addBooleanValue("PriceVerifier", this.hasPriceVerifier);
		result.addIntegerValue("WeighedInterpretation", this.weighedPartInterpretation.getValue());
		result.addIntegerValue("WeighedPrecision", this.weighedPartPrecision.getValue());
		result.addStringValue("ExternalId", this.externalId);
		return result;
	}
	
	@Override
	public String toSQLInsert(boolean insertPrimaryKey) {
		// When insertPrimaryKey is false, both the id column and its parameter are left out;
		// Creation and LastUpdate are set by the server's GETDATE(), not by this object.
		return "INSERT INTO BarcodeFormat (" +
				(insertPrimaryKey ? "BarcodeFormatId, " : "") +
				"IsActive, Name, Prefix, NumberLength, PluGroupIdentifier, PriceVerifier, WeighedInterpretation, WeighedPrecision, ExternalId, " +
				"Creation, LastUpdate) " +
				"VALUES (" +
				(insertPrimaryKey ? ":BarcodeFormatId, " : "") +
				":IsActive, :Name, :Prefix, :NumberLength, :PluGroupIdentifier, :PriceVerifier, :WeighedInterpretation, :WeighedPrecision, :ExternalId, " +
				"GETDATE()" +
				", GETDATE())";
	}
	
	@Override
	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		ArrayList<ISqlDbStatementNamedParam> result = 
			new ArrayList<ISqlDbStatementNamedParam>();
		
		// BarcodeFormatId is added even for an insert that leaves the key out; booleans go in as
		// 1/0 and NumberLength zero-based, and toSQLUpdate binds the same names.
		result.add(TSqlDbNamedFactory.createParam("BarcodeFormatId", id));
		result.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
		result.add(TSqlDbNamedFactory.createParam("Name", name));
		result.add(TSqlDbNamedFactory.createParam("Prefix", prefix));
		result.add(TSqlDbNamedFactory.createParam("NumberLength", articleNumberLength.getDbValue()));
		result.add(TSqlDbNamedFactory.createParam("PluGroupIdentifier", pluGroupIdentifier.getValue()));
		result.add(TSqlDbNamedFactory.createParam("PriceVerifier", hasPriceVerifier ? 1 : 0));
		result.add(TSqlDbNamedFactory.createParam("WeighedInterpretation", weighedPartInterpretation.getValue()));
		result.add(TSqlDbNamedFactory.createParam("WeighedPrecision", weighedPartPrecision.getValue()));
		result.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));

		return result;
	}

	/**
	 * Gives the type of each of the ten UDR fields, keyed by the names that asUdr and the UDR
	 * constructor use.
	 */
	public static HashMap<String, UdrStruct.FieldType> getFields() {
		HashMap<String, UdrStruct.FieldType> result = 
			new HashMap<String, UdrStruct.FieldType>();
		
		result.put("BarcodeFormatId", UdrStruct.FieldType.INTEGER);
		result.put("IsActive", UdrStruct.FieldType.BOOLEAN);
		result.put("Name", UdrStruct.FieldType.STRING);
		result.put("Prefix", UdrStruct.FieldType.STRING);
		result.put("NumberLength", UdrStruct.FieldType.INTEGER);
		result.put("PluGroupIdentifier", UdrStruct.FieldType.INTEGER);
		result.put("PriceVerifier", UdrStruct.FieldType.BOOLEAN);
		result.put("WeighedInterpretation", UdrStruct.FieldType.INTEGER);
		result.put("WeighedPrecision", UdrStruct.FieldType.INTEGER);
		result.put("ExternalId", UdrStruct.FieldType.STRING);

		return result;
	}
	
	/**
	 * Makes a shallow copy through Object.clone; every field is a primitive, a String or an enum,
	 * so the copy shares no object that could be changed in place.
	 */
	public TBarcodeFormat clone() {
		TBarcodeFormat result = null;
		try {
			result = (TBarcodeFormat)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	
	public String toString() {		
		return getDisplayFormat();
	}

	@Override
	public UdrStruct toUdrScserver(IDatabase db) throws UdrException, EDatabaseException {
		// Unlike asUdr, booleans go out as integers 1/0 and NumberLength as the 1-based width from
		// getValue, so FOUR is sent as 4 where asUdr writes 3.
		TBasicUdrStruct result = new TBasicUdrStruct();
		result.addIntegerValue("BarcodeFormatId", id);
		result.addStringValue("ExternalId", externalId);
		result.addIntegerValue("IsActive", isActive ? 1 : 0);		
		result.addStringValue("Name", name);
		result.addStringValue("Prefix", prefix);
		result.addIntegerValue("WeighedInterpretation", weighedPartInterpretation.getValue());
		result.addIntegerValue("WeighedPrecision", weighedPartPrecision.getValue());
		result.addIntegerValue("PluGroupIdentifier", pluGroupIdentifier.getValue());
		result.addIntegerValue("PriceVerifier", hasPriceVerifier ? 1 : 0);
		result.addIntegerValue("NumberLength", articleNumberLength.getValue());
		return result;
	}

	@Override
	public String toSQLUpdate() {
		// Overwrites every column except the key and Creation, with LastUpdate set by the server;
		// the BarcodeFormatId parameter from toSQLInsertParams selects the row.
		return "UPDATE BarcodeFormat " +
				"SET " +
					"IsActive = :IsActive, " +
					"Name = :Name, " +
					"Prefix = :Prefix, " +
					"NumberLength = :NumberLength, " +
					"PluGroupIdentifier = :PluGroupIdentifier, " +
					"PriceVerifier = :PriceVerifier, " +
					"WeighedInterpretation = :WeighedInterpretation, " +
					"WeighedPrecision = :WeighedPrecision, " +
					"ExternalId = :ExternalId, " +
					"LastUpdate = GETDATE() " +
				"WHERE BarcodeFormatId = :BarcodeFormatId";
	}
}
