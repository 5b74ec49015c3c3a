/*
 * Maps the stored integer code of a product's price-modify level to a constant with a display-name
 * resource.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.utilitiesandroid.R;

public enum EPriceModifyLevel {
	pml0_Closed 				(0, R.string.app_prodPmlClosed),
	pml1_Open 					(1, R.string.app_prodPmlOpen),
	pml2_OpenWithCard		(2, R.string.app_prodPmlOpenWithCard);

	private final int value;
	private final int nameResId;
	
	private EPriceModifyLevel(int value, int nameResId) {
		this.value = value;		this.nameResId = nameResId;
	}

	/**
	 * Linear search over the three codes; any other number, e.g. 5 or -1, falls back to
	 * pml0_Closed rather than failing.
	 */
	public static EPriceModifyLevel createEnum(int value) {
		for (EPriceModifyLevel pml : values())
			if (pml.value == value) return pml;
		return pml0_Closed;
	}

	public int getValue() {
		return value;
	}

	public int getNameResId() {
		return nameResId;
	}
}
