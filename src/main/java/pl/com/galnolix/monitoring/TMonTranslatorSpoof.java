package pl.com.galnolix.monitoring;

/**
 * Translator used before {@link TFactoryMonitoring#initializeTranslator} runs. No types are
 * registered, so, like {@link TMonTranslator} for an unregistered id, it returns the type's own
 * toString().
 */
class TMonTranslatorSpoof implements IMonTranslator {

	@Override
	public String getString(final IMonTypeDef typeDef,
			final IMonTypeDef.ELocalizedStringType type) {
		return typeDef.toString();
	}

}
