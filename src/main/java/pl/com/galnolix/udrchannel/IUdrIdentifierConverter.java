package pl.com.galnolix.udrchannel;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Przekształca obiekty UdrIdentifier na tekst i z powrotem.
 */
public interface IUdrIdentifierConverter {
	/**
	 * @param udrId identyfikator
	 * @return postać tekstowa identyfikatora
	 * @throws UdrException gdy identyfikatora nie można przekształcić
	 */
	String serialize(UdrIdentifier udrId) throws UdrException;

	/**
	 * @param udrSerString postać tekstowa identyfikatora
	 * @return identyfikator
	 * @throws UdrException gdy tekstu nie można przekształcić
	 */
	UdrIdentifier deSerialize(String udrSerString) throws UdrException;
}
