/*
 * Returns a new TXMLHandler on every createHandler call, so each parse starts with its own tree
 * state.
 */
package pl.com.galnolix.android.utilities.xml;

import pl.com.galnolix.utilities.xml.AXMLHandler;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

public class TXMLHandlerCreator implements IXMLHandlerCreator {
	@Override
	public AXMLHandler createHandler() {
		return new TXMLHandler();
	}
}
