/*
 * Static factories that return a Channel over a given input and output stream, picking XmlChannel
 * or JsonChannel and a constructor variant, and wrapping setup failures in XmlException.
 */
package pl.com.galnolix.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XmlConverters {
	public static Channel createConverter(InputStream in, OutputStream out) throws XmlException{
		return new XmlChannel(in, out);
	}
	
	public static Channel createConverterWithEncoding(InputStream in, OutputStream out, String encoding) throws XmlException{
		try {
			// An IOException from creating the TraceFile is rethrown with its message kept.
			return new XmlChannel(in, out, new TraceFile(encoding));
		} catch (IOException e) {
			throw new XmlException(e.getMessage(), e);
		}
	}

	/**
	 * Unlike the other factories, this one returns a JsonChannel.
	 */
	public static Channel createConverterWithOption(InputStream in, OutputStream out, boolean option) throws XmlException{
		return new JsonChannel(in,  out, option);
	}
	
	public static Channel createConverterKeepOpen(InputStream in, OutputStream out) throws XmlException{
		return new XmlChannel(in, out, true);
	}
	
	/**
	 * Lets code outside the package build XmlException, whose constructors are package-private.
	 */
	public static XmlException createException(String message){
		return new XmlException(message);
	}
}
