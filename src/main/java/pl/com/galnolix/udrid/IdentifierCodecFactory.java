/*
 * Hands out the default codec, creating a new instance on each call.
 */
package pl.com.galnolix.udrid;

public class IdentifierCodecFactory {
	public static IdentifierCodec create() {
		return new DefaultIdentifierCodec();
	}
}
