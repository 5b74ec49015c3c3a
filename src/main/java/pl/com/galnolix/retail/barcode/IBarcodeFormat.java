package pl.com.galnolix.retail.barcode;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

public interface IBarcodeFormat {

	/**
	 * The constants are declared in ascending order, so ordinal() + 1 is the digit count: ONE
	 * gives 0 + 1 = 1 and EIGTH gives 7 + 1 = 8. Reordering the constants breaks that mapping.
	 */
	public static enum ArticleNumberLength {
		ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGTH
	}
	
	/**
	 * ordinal() equals the number of group digits: NONE is 0, ONE_DIGIT is 1, TWO_DIGITS is 2.
	 */
	public static enum PluGroupIdentifier {
		NONE, ONE_DIGIT, TWO_DIGITS
	}
	
	public static enum WeighedPartInterpretation {
		QUANTITY, VALUE
	}
	
	/**
	 * ordinal() equals the number of decimal places: INTEGRAL is 0, TENTH is 1 (step 0.1),
	 * HUNDREDTH is 2 (step 0.01), THOUSANDTH is 3.
	 */
	public static enum WeighedPartPrecision {
		INTEGRAL, TENTH, HUNDREDTH, THOUSANDTH
	}
	
	public String getName();

	public void setName(String name);

	public String getPrefix();

	public void setPrefix(String prefix);

	public ArticleNumberLength getArticleNumberLength();

	public void setArticleNumberLength(ArticleNumberLength articleNumberLength);

	public PluGroupIdentifier getPluGroupIdentifier();

	public void setPluGroupIdentifier(PluGroupIdentifier pluGroupIdentifier);

	/**
	 * Read-only: unlike the other fields, it has no setter in this interface.
	 */
	public String getDisplayFormat();

	public WeighedPartInterpretation getWeighedPartInterpretation();

	public void setWeighedPartInterpretation(WeighedPartInterpretation weighedPartInterpretation);

	public WeighedPartPrecision getWeighedPartPrecision();

	public void setWeighedPartPrecision(WeighedPartPrecision weighedPartPrecision);

	public boolean isPriceVerifier();

	public void setPriceVerifier(boolean priceVerifier);
	
	/**
	 * Czy kod kreskowy jest z czesci wazonej
	 * @param barcode
	 * @return
	 */
	public boolean isWeighedBarcode(String barcode);
	
	/**
	 * Pobiera numer artykulu na podstawie kodu kreskowego.
	 * @param barcode - kod kreskowy
	 * @return
	 */
	public String getArticleNumber(String barcode) throws EBarcodeException;
	
	/**
	 * Normalizuje kod kreskowy zgodnie ze zdefiniowanym formatem.
	 * @param barcode - kod kreskowy
	 * @return
	 */
	public String getNormalizedCode(String barcode) throws EBarcodeException;

	/**
	 * Pobiera czesc kodu towaru, ktora wychodzi do dziobka i jest odpowiedzialna
	 * za ilos lub wartosc pobierajac wartosc z czesci wazonej kodu kreskowego.
	 * @param barcode - kod kreskowy
	 * @return
	 */
	public INumber getWeighedPart(String barcode) throws EBarcodeException;

	public UdrIdentifier getId();

	public IBarcodeFormat duplicate(boolean withNewId);

	public boolean isReadOnly();

	public boolean isDeleted();

	public UdrStruct asUdr();

	public void setWriteResult(UdrStruct udr) throws UdrException;

}
