/*
 * Turns monitoring type definitions into display text: the constructor merges operation, module
 * and value-change types into one map keyed by type id, and getString returns the registered
 * type's localized string, or the given definition's toString when its id is unknown.
 */
package pl.com.galnolix.monitoring;

import java.util.HashMap;

class TMonTranslator implements IMonTranslator {

	private HashMap<Integer, IMonTypeDef> types = new HashMap<Integer, IMonTypeDef>();

	TMonTranslator(final TMonConstants.IMonOperationTypes operationTypeSource,
			final TMonConstants.IMonModuleTypes moduleTypeSource,
			final TMonConstants.IMonValChangeTypes valChangeTypeSource) {

		final IMonTypeDef[] operationTypes = operationTypeSource
				.getOperationTypes();
		for (final IMonTypeDef typeDef : operationTypes) {
			this.types.put(typeDef.getTypeId(), typeDef);
		}

		final IMonTypeDef[] moduleTypes = moduleTypeSource.getModuleTypes();
		for (final IMonTypeDef typeDef : moduleTypes) {
			this.types.put(typeDef.getTypeId(), typeDef);
		}

		final IMonTypeDef[] valChangeTypes = valChangeTypeSource
				.getValChangeTypes();
		// Loaded last, so on a shared id a value-change type replaces an earlier operation or
		// module type.
		for (final IMonTypeDef typeDef : valChangeTypes) {
			this.types.put(typeDef.getTypeId(), typeDef);
		}

	}

	@Override
	public String getString(final IMonTypeDef typeDef,
			final IMonTypeDef.ELocalizedStringType type) {

		IMonTypeDef registeredType = types.get(typeDef.getTypeId());

		return registeredType == null ? typeDef.toString() : registeredType
				.toLocalizedString(type);

	}

}
