/*
 * Integer tags numbered 1 to 9 plus 99; createEnum does a linear search, so any number outside
 * that set, e.g. 10, yields vt99_NotDefined instead of an error.
 */
package pl.com.galnolix.android.db.product;

public enum EValidateTagOperator {
	vt01_Number 			(1),
	vt02_NameFirst 			(2),
	vt03_NameLast 			(3),
	vt04_Login 				(4),
	vt05_Password1 			(5),
	vt06_Password2 			(6),
	vt07_IdCardCode 		(7),
	vt08_Description 		(8),
	vt09_Profile 			(9),
	vt99_NotDefined 		(99);
	
	private final int value;
	
	private EValidateTagOperator(int value) {
		this.value = value;
	}

	public static EValidateTagOperator createEnum(int value) {
		for (EValidateTagOperator e : values())
			if (e.value == value) return e;
		return vt99_NotDefined;
	}

	public int getValue() {
		return value;
	}
}
