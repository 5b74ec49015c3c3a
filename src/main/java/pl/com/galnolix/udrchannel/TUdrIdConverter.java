package pl.com.galnolix.udrchannel;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udridfactory.IUdrIdFactory;

/**
 * Klasa metod pomocniczych wykorzystywana do przeksztalcania
 * obiektow UdrIdentifier na stringi i odwrotnie.
 */

class TUdrIdConverter implements IUdrIdentifierConverter {
	
	/**
	 * Wskazuje na objekt fabryki. do UdrIdentifier.
	 */
	private IUdrIdFactory locUdrIdFactory = null;
	
	/**
	 * Tworzy obiekt TUdrIdConverter
	 * @param udrIdFactory objekt fabryki UdrIdentifierów
	 */
	TUdrIdConverter(IUdrIdFactory udrIdFactory) {
		locUdrIdFactory = udrIdFactory;		
	}

	@Override
	public UdrIdentifier deSerialize(String udrSerString)
			throws UdrException {
		// Both directions depend entirely on the factory given to the constructor.
		return locUdrIdFactory.deSerialize(udrSerString);
	}

	@Override
	public String serialize(UdrIdentifier udrId) throws UdrException {
		return locUdrIdFactory.serialize(udrId);
	}
}
