/*
 * Maps stored product-type codes to constants with display-name resources, keeping codes that
 * match no constant readable through v99_Other.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.utilitiesandroid.R;

public enum EProductType {
	v00_ARTICLE 	(0, R.string.app_prodTypeArticle),
	v01_PACKAGE 	(1, R.string.app_prodTypePackage),
	v02_SERVICE 		(2, R.string.app_prodTypeService),
	v03_PREPAID 	(3, R.string.app_prodTypePrepaid),
	v04_FUEL 		(4, R.string.app_prodTypeFuel),
	v05_VIGNETTE 	(5, R.string.app_prodTypeVignette), 
	v06_GASTROSET 	(6, R.string.app_prodTypeGastroset),
	v99_Other 		(99, R.string.app_prodTypeOther);
	
	private final int value;
	/**
	 * Not final and starts equal to value; only v99_Other has it overwritten, by createEnum.
	 */
	private int primaryValue;
	private final int nameResId;
	
	private EProductType(int value, int nameResId) {
		this.value = value;		this.primaryValue = value; this.nameResId = nameResId;
	}

	/**
	 * Returns the constant whose value equals the code; otherwise returns v99_Other after writing
	 * the code into its primaryValue, e.g. createEnum(7) gives v99_Other with getValue() 7.
	 */
	public static EProductType createEnum(int primaryValue) {
		for (EProductType productType : values())
			if (productType.value == primaryValue) return productType;
		EProductType productType = v99_Other;
		productType.primaryValue = primaryValue;
		return productType;
	}

	public int getValue() {
		// Only v99_Other reports primaryValue; every other constant reports its fixed code.
		return value == 99 ? primaryValue : value;
	}

	public int getNameResId() {
		return nameResId;
	}
	
	@Override
	public String toString() {
		return value == 99 ? super.toString() + " (EProductType="+primaryValue+")" : super.toString();
	}
}
