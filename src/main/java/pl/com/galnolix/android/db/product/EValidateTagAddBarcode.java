/*
 * Pairs each tag constant with an integer; createEnum searches the constants and returns
 * vt99_NotDefined for any number not listed, e.g. 4 or 0.
 */
package pl.com.galnolix.android.db.product;

public enum EValidateTagAddBarcode {
	vt01_Code 		(1),
	vt02_Multiplier 		(2),
	vt03_Price 			(3),
	vt99_NotDefined 	(99);
	
	private final int value;
	
	private EValidateTagAddBarcode(int value) {
		this.value = value;
	}

	public static EValidateTagAddBarcode createEnum(int value) {
		for (EValidateTagAddBarcode e : values())
			if (e.value == value) return e;
		return vt99_NotDefined;
	}

	public int getValue() {
		return value;
	}
}
