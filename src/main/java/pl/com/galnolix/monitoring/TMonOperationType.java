/*
 * Describes one operation kind: a name, a category, localized forms of both, and the id of the
 * application it belongs to. A passed application type of kind ApplType sets that id, otherwise an
 * "appTypeId:category" prefix on the category does, otherwise it stays the ANY default. Equality
 * compares type ids only.
 */
package pl.com.galnolix.monitoring;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;

class TMonOperationType implements IMonTypeDef {

	private int typeId = -1;
	private int appTypeId = TMonConstants.TMonAppTypes.ANY.getTypeId();

	private String operationName;
	private String operationCategory;

	private String localizedCategory;
	private String localizedName;

	TMonOperationType(final int typeId, final String operationname,
			final String operationCategory, final String localizedName,
			final String localizedCategory, final IMonTypeDef applicationType) {
		this.typeId = typeId;
		this.operationName = operationname;
		this.operationCategory = operationCategory;

		// These fallbacks copy the raw category before the prefix below is stripped, so an empty
		// localized category with "5:Sales" gives "5:Sales".
		if (localizedCategory == null || localizedCategory.isEmpty()) {
			this.localizedCategory = operationCategory;
		} else {
			this.localizedCategory = localizedCategory;
		}
		if (localizedName == null || localizedName.isEmpty()) {
			this.localizedName = operationname;
		} else {
			this.localizedName = localizedName;
		}

		// category may be given as "appTypeId:category"
		if (operationCategory.contains(":")) {
			// For "5:Sales" this sets appTypeId 5 and category "Sales"; a non-numeric prefix makes
			// parseInt throw NumberFormatException out of the constructor.
			String[] arr = operationCategory.split(":");

			if (arr.length < 2) {
				appTypeId = Integer.parseInt(arr[0]);
			} else {
				appTypeId = Integer.parseInt(arr[0]);
				this.operationCategory = arr[1];
			}

		}
		if (applicationType != null
				&& applicationType.getType() == EType.ApplType) {
			this.appTypeId = applicationType.getTypeId();
		}
	}

	@Override
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	@Override
	public int getTypeId() {
		return typeId;
	}

	@Override
	public UdrStruct getTypeValue() {
		final TBasicUdrStruct struct = new TBasicUdrStruct();

		struct.addStringValue("OperationName", operationName);
		struct.addStringValue("OperationCategory", operationCategory);

		return struct;
	}

	@Override
	public String getTypeCategory() {
		// Rebuilds the "appTypeId:category" form, e.g. 5 and "Sales" give "5:Sales"; a null
		// category gives "5:".
		String category = String.valueOf(appTypeId) + ":";
		return category
				+ (operationCategory == null ? "" : operationCategory);
	}

	@Override
	public EType getType() {
		return EType.OperationType;
	}

	@Override
	public String toString() {
		return operationName;
	}

	@Override
	public boolean equals(final Object obj) {

		if (obj == null) {
			return false;
		}
		if (obj instanceof TMonOperationType) {
			final TMonOperationType other = (TMonOperationType) obj;
			return other.getTypeId() == typeId;
		}

		return false;
	}

	@Override
	public String toLocalizedString(final ELocalizedStringType param) {

		switch (param) {
		case OPERATION_CATEGORY:
			return localizedCategory == null ? "" : localizedCategory;
		case OPERATION_NAME:
			return localizedName == null ? "" : localizedName;
		default:
			return "";
		}
	}

	@Override
	public int hashCode() {
		// A constant hash stays consistent with the id-based equals even after setTypeId changes
		// the id.
		return 1;
	}
}
