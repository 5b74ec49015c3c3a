/*
 * Defines an application type from a name and a version. The version also serves as the category,
 * and the name is the string form and the hash. Equality accepts either a plain string or another
 * instance and compares names only, so two versions of one application compare equal.
 */
package pl.com.galnolix.monitoring;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * @see IMonTypeDef
 *
 */
class TMonAppType implements IMonTypeDef {
	/**
	 * The id stays -1 unless the constructor or setTypeId supplies one.
	 */
	private int typeId = -1;
	private String appName;
	private String appVersion;

	/**
	 * Konstruktor obiektu.
	 *
	 * @param aTypeId
	 * @param aName
	 * @param aVersion
	 */
	TMonAppType(
			int aTypeId,
			String aName,
			String aVersion) {

		typeId = aTypeId;
		appName = aName;
		appVersion = aVersion;
	}

	@Override
	public void setTypeId(int aId) {
		typeId = aId;
	}

	@Override
	public int getTypeId() {
		return typeId;
	}

	@Override
	public UdrStruct getTypeValue() {
		// Packs the name and version under AppName and AppVersion; equals reads AppName back from
		// this struct.
		TBasicUdrStruct locRet = new TBasicUdrStruct();
		locRet.addStringValue("AppName", appName); //$NON-NLS-1$
		locRet.addStringValue("AppVersion", appVersion); //$NON-NLS-1$
		return locRet;
	}

	@Override
	public String getTypeCategory() {
		return appVersion;
	}

	@Override
	public EType getType() {
		return EType.ApplType;
	}

	@Override
	public String toString() {
		return appName;
	}

	@Override
	public boolean equals(Object aObj) {
		if (aObj == null) {
			return false;
		} else if (aObj instanceof String) {
			if (appName.equals(aObj)) {
				return true;
			}
		} else if (aObj instanceof TMonAppType) {
			TMonAppType locType = (TMonAppType) aObj;

			boolean locCmpRet;
			// The other instance's name is read through its packed struct, and a UdrException from
			// that lookup counts as not equal.
			try {
				locCmpRet = locType.getTypeValue().
						getFieldStringValue("AppName").equals(appName); //$NON-NLS-1$
				if (locCmpRet) {
					return true;
				}
			} catch (UdrException e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		// The hash uses the name alone, matching equality, which ignores the version.
		return appName.hashCode();
	}

	@Override
	public String toLocalizedString(ELocalizedStringType aStringType) {
		return "";
	}
}
