/*
 * Describes one kind of value change by name, with a localized name that falls back to the plain
 * name when missing or empty. Its UDR struct carries only the name, equality compares names rather
 * than type ids, and the category is always empty.
 */
package pl.com.galnolix.monitoring;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

public class TMonValChangeType implements IMonTypeDef {

	private int typeId = -1;

	private String valChangeName;
	private String localizedValChangeName;

	TMonValChangeType(final int typeId, final String valChangeName,
			final String localizedValChangeName) {

		this.typeId = typeId;
		this.valChangeName = valChangeName;
		if (localizedValChangeName == null || localizedValChangeName.isEmpty()) {
			this.localizedValChangeName = valChangeName;
		} else {
			this.localizedValChangeName = localizedValChangeName;
		}

	}

	@Override
	public int getTypeId() {
		return typeId;
	}

	@Override
	public void setTypeId(final int typeId) {
		this.typeId = typeId;
	}

	@Override
	public UdrStruct getTypeValue() {
		final TBasicUdrStruct result = new TBasicUdrStruct();
		result.addStringValue("ValChangeName", valChangeName);

		return result;
	}

	@Override
	public EType getType() {
		return EType.ValChangeType;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof TMonValChangeType) {
			TMonValChangeType other = (TMonValChangeType) obj;
			try {
				// The other's name is read back from its struct; a UdrException yields false.
				if (other.getTypeValue().getFieldStringValue("ValChangeName")
						.equals(valChangeName)) {
					return true;
				}
			} catch (UdrException e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public String toLocalizedString(final ELocalizedStringType stringType) {
		return localizedValChangeName;
	}

	@Override
	public String getTypeCategory() {
		return "";
	}

	@Override
	public int hashCode() {
		// A constant hash is consistent with the name-based equals but places all instances in one
		// hash bucket.
		return 1;
	}
}
