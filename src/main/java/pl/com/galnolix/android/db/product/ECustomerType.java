/*
 * Lists the customer roles, each pairing a string resource for its display name with the database
 * column that flags that role, e.g. v03_SUPPLIER reads its flag from IsSupplier.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.utilitiesandroid.R;

public enum ECustomerType {
	v00_RETAILCUSTOMER (R.string.app_CustomerType_RetailCustomer,	"IsRetailCustomer"),
	v01_CUSTOMER			(R.string.app_CustomerType_Customer,  	"IsCustomer"),
	v02_MANUFACTURER	(R.string.app_CustomerType_Manufacturer, "IsManufacturer"),
	v03_SUPPLIER			(R.string.app_CustomerType_Supplier,		"IsSupplier"),
	V04_SHOP					(R.string.app_CustomerType_Shop,				"IsShop"),
	V05_CENTRALSTORE	(R.string.app_CustomerType_CentralStore,"IsCentralStore");
	
	private final int nameResId;
	/**
	 * Column name as written in queries, so it must match the table schema exactly.
	 */
	private final String nameDbColumn;
	
	private ECustomerType(int nameResId, String nameDbColumn) {
		this.nameResId = nameResId;		this.nameDbColumn = nameDbColumn;
	}

	public int getNameResId() {
		return nameResId;
	}

	public String getNameDbColumn() {
		return nameDbColumn;
	}
}
