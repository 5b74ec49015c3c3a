/*
 * Holds a four-part version, reads and writes it as a UdrStruct under the keys baseAppVersion,
 * majorVersion, minorVersion and patchVersion, and orders versions part by part. A patch from 1 to
 * 127 marks a test build and 0 a production one; compareVersion first steps a test side back when
 * the other side is production.
 */
package pl.com.galnolix.version;

import pl.com.galnolix.udr.MapStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

class AppVersionImpl implements AppVersion {


	private int baseVersion = 0;
	private int majorVersion = 0;
	private int minorVersion = 0;
	private int patchVersion = 0;


	AppVersionImpl() {
	}


	AppVersionImpl(int base, int major, int minor, int patch) {
		baseVersion = base;
		majorVersion = major;
		minorVersion = minor;
		patchVersion = patch;
	}


	/**
	 * Reads the same four keys that toMap writes.
	 */
	AppVersionImpl(UdrStruct mstr) throws UdrException {
		baseVersion = mstr.getInteger("baseAppVersion");
		majorVersion= mstr.getInteger("majorVersion");
		minorVersion = mstr.getInteger("minorVersion");
		patchVersion = mstr.getInteger("patchVersion");
	}


	// Zwraca obiekt z poprzednia wersja.
	private AppVersionImpl previousVersion(AppVersion v) {
		return new AppVersionImpl(v.getBase(), v.getMajor(), v.getMinor()-1, 256);
	}


	@Override
	public int compareVersion(AppVersion version2) {

		// Working on a copy keeps the adjustment below from changing this object.
		AppVersionImpl version1 = new AppVersionImpl(
				this.baseVersion,
				this.majorVersion,
				this.minorVersion,
				this.patchVersion);

		// Jesli wersja dla obiegu jest produkcyjna (XXX.0), a wersja drugiego produktu (AppVersion) jest testowa --
		// porownaj z wersja poprzednia drugiego produktu
		if( version1.patchVersion == 0 && version2.isTest())
			version2 = previousVersion(version2);

		// odwrotnie jak wyzej
		if(version2.getPatch() == 0 && version1.isTest())
			version1 = previousVersion(version1);

		if(version1.baseVersion<version2.getBase())
			return -1;
		else if(version1.baseVersion>version2.getBase())
			return 1;
		else if(version1.majorVersion<version2.getMajor())
			return -1;
		else if(version1.majorVersion>version2.getMajor())
			return 1;
		else if(version1.minorVersion<version2.getMinor())
			return -1;
		else if(version1.minorVersion>version2.getMinor())
			return 1;
		else if(version1.patchVersion<version2.getPatch())
			return -1;
		else if(version1.patchVersion>version2.getPatch())
			return 1;
		else
			return 0;
	}


	@Override
	public UdrStruct toMap() {
		MapStruct result = new MapStruct();
		result.setInteger("baseAppVersion", baseVersion);
		result.setInteger("majorVersion", majorVersion);
		result.setInteger("minorVersion", minorVersion);
		result.setInteger("patchVersion", patchVersion);
		return result;
	}

	@Override
	public int getBase() {
		return baseVersion;
	}

	@Override
	public int getMajor() {
		return majorVersion;
	}


	@Override
	public int compareTo(Object o) {
		return this.compareVersion((AppVersion) o);
	}

	@Override
	public int getMinor() {
		return minorVersion;
	}

	@Override
	public int getPatch() {
		return patchVersion;
	}

	@Override
	public boolean isTest( ) {
			// Patch 0 and any patch of 128 or more count as not test.
			return (patchVersion > 0) && (patchVersion < 128);
	}


	public String toVersionString() {
		return 	new Integer(baseVersion).toString()+"."+
				new Integer(majorVersion).toString()+"."+
				new Integer(minorVersion).toString()+"."+
				new Integer(patchVersion).toString();
	}

	@Override
	public String toString() {
		return toVersionString();
	}

}
