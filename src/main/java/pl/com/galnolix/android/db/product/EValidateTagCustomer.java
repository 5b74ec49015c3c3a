/*
 * Integer tag with a single real entry, vt01_Name; createEnum returns vt99_NotDefined for every
 * number except 1.
 */
package pl.com.galnolix.android.db.product;

public enum EValidateTagCustomer {
	vt01_Name 		(1),
	vt99_NotDefined 	(99);
	
	private final int value;
	
	private EValidateTagCustomer(int value) {
		this.value = value;
	}

	public static EValidateTagCustomer createEnum(int value) {
		for (EValidateTagCustomer e : values())
			if (e.value == value) return e;
		return vt99_NotDefined;
	}

	public int getValue() {
		return value;
	}
}
