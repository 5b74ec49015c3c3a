/*
 * Contract for a four-part version with a test flag and a map form; natural ordering casts the
 * argument and delegates to compareVersion.
 */
package pl.com.galnolix.version;

import pl.com.galnolix.udr.UdrStruct;

public interface AppVersion extends Comparable {

	@Override
	default int compareTo(Object obj) {
		return compareVersion( (AppVersion) obj);
	}

	public int compareVersion(AppVersion version2);

	public UdrStruct toMap();

	public int getBase();

	public int getMajor();

	public int getMinor();

	public int getPatch();

	public boolean isTest();

}
