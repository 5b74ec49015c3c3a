/*
 * Integer tags numbered 1 to 14 in declaration order despite the shared vt0_ prefix, plus
 * vt9_NotDefined at 99; createEnum returns vt9_NotDefined for unmatched numbers, e.g. 15.
 */
package pl.com.galnolix.android.db.product;

public enum EValidateTagProduct {
	vt0_Name 						(1),
	vt0_NameAbbrev 					(2),
	vt0_Barcode 						(3),
	vt0_Price1 						(4),
	vt0_Price2 						(5),
	vt0_Price3 						(6),
	vt0_Price4 						(7),
	vt0_Description1 				(8),
	vt0_Description2 				(9),
	vt0_Description3 				(10),
	vt0_Description4 				(11),
	vt0_Description5 				(12),
	vt0_StockAmount 					(13),
	vt0_Pkwiu 						(14),
	vt9_NotDefined 					(99);
	
	private final int value;
	
	private EValidateTagProduct(int value) {
		this.value = value;
	}

	public static EValidateTagProduct createEnum(int value) {
		for (EValidateTagProduct e : values())
			if (e.value == value) return e;
		return vt9_NotDefined;
	}

	public int getValue() {
		return value;
	}
}
