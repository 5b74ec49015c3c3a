package pl.com.galnolix.version;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Factory for versions. newVersion() gives 0.0.0.0.
 */
public final class AppVersions {

	public static AppVersion newVersion() {
		return new AppVersionImpl();
	}

	public static AppVersion fromMap(UdrStruct mstr) throws UdrException {
		return new AppVersionImpl(mstr);
	}


}
