/*
 * Integer tags for name, code and rate; createEnum maps a number back to its constant, and unknown
 * numbers such as 5 give vt99_NotDefined.
 */
package pl.com.galnolix.android.db.product;

public enum EValidateTagCurrency {
	vt01_Name 		(1),
	vt02_Code 		(2),
	vt03_Rate 		(3),
	vt99_NotDefined 	(99);
	
	private final int value;
	
	private EValidateTagCurrency(int value) {
		this.value = value;
	}

	public static EValidateTagCurrency createEnum(int value) {
		for (EValidateTagCurrency e : values())
			if (e.value == value) return e;
		return vt99_NotDefined;
	}

	public int getValue() {
		return value;
	}
}
