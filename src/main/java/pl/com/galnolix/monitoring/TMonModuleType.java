/*
 * Describes one module kind for monitoring: a name that serves as identity, a description, and a
 * localized text that falls back to the description when none is given. getTypeValue exposes name
 * and description as a UDR struct, and equality and hashing rest on the module name alone, not on
 * the type id.
 */
package pl.com.galnolix.monitoring;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

class TMonModuleType implements IMonTypeDef {

    private final String moduleName;
    private final String description;
    private final String localizedDescription;
    private int typeId = -1;

    TMonModuleType(int typeId, String moduleName, String description, String localizedDescription) {
        this.typeId = typeId;
        this.moduleName = moduleName;
        this.description = description;
        // An empty localized text counts as missing, so toLocalizedString then returns the plain
        // description.
        if (localizedDescription != null && !localizedDescription.isEmpty()) {
            this.localizedDescription = localizedDescription;
        } else {
            this.localizedDescription = description;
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
        final TBasicUdrStruct result = new TBasicUdrStruct();
        result.addStringValue("ModuleName", moduleName);
        result.addStringValue("ModuleDescription", description);

        return result;
    }

    @Override
    public EType getType() {
        return EType.ModuleType;
    }

    @Override
    public boolean equals(final Object obj) {

        if (obj == null) {
            return false;
        }
        // A plain String equal to the module name also counts as equal, so a lookup by name
        // matches this type.
        if (obj instanceof String && moduleName.equals(obj)) {
            return true;
        }
        if (obj instanceof TMonModuleType) {
            TMonModuleType other = (TMonModuleType) obj;
            try {
                // Reads the other module's name back through its struct; a UdrException there
                // yields false.
                if (other.getTypeValue().getFieldStringValue("ModuleName").equals(moduleName)) {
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
        return moduleName.hashCode();
    }

    @Override
    public String toString() {
        return moduleName;
    }

    @Override
    public String toLocalizedString(final ELocalizedStringType stringType) {
        // Ignores the requested string type and always returns the one localized text.
        return localizedDescription;
    }

    @Override
    public String getTypeCategory() {
        return "";
    }

}
