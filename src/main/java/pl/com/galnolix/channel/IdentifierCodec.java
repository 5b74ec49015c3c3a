package pl.com.galnolix.channel;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Interfejs konwersji tekstowej postaci identyfikatorów.
 */
public interface IdentifierCodec {
	/**
	 * Konwersja identyfikatora na tekst
	 * @param id Identyfikator
	 * @return Postać tekstowa
	 * @throws UdrException Zgłaszany, gdy identyfikator nie może być skonwertowany
	 */
	String toText(UdrIdentifier id) throws UdrException;
	/**
	 * Konwersja identyfikatora z postaci tekstowej
	 * @param text Postać tekstowa
	 * @return Identyfikator
	 * @throws UdrException Zgłaszany, gdy konwersja się nie powiedzie
	 */
	UdrIdentifier fromText(String text) throws UdrException;
}
