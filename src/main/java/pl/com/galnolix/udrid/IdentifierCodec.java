/*
 * Converts identifiers to a single line of text and back; both directions report unsupported input
 * as UdrException.
 */
package pl.com.galnolix.udrid;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;

public interface IdentifierCodec {
	public String toText(UdrIdentifier id) throws UdrException;
	public UdrIdentifier fromText(String text) throws UdrException;
}
