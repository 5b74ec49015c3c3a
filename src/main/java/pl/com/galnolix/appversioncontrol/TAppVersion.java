package pl.com.galnolix.appversioncontrol;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.version.AppVersion;

/**
 * Wersja aplikacji, wersja cert
 * 
 */
class TAppVersion implements IAppVersion {
	private int baseAppVersion = 0;
	private int majorVersion   = 0;
	private int minorVersion   = 0;
	private int patchVersion   = 0;

	TAppVersion(){
	}
		
	TAppVersion( int baseAppVersion, int majorVersion, int minorVersion, int patchVersion ){
		this.baseAppVersion = baseAppVersion;
		this.majorVersion   = majorVersion;
		this.minorVersion   = minorVersion;
		this.patchVersion   = patchVersion;
	}
	
	TAppVersion( UdrStruct struct ) throws UdrException {
		baseAppVersion = struct.getFieldIntegerValue( "baseAppVersion" );
		majorVersion   = struct.getFieldIntegerValue( "majorVersion" );
		minorVersion   = struct.getFieldIntegerValue( "minorVersion" );
		patchVersion   = struct.getFieldIntegerValue( "patchVersion" );
	}
	
	@Override
	public int getBaseAppVersion() {
		return baseAppVersion;
	}

	@Override
	public int getMajorVersion() {
		return majorVersion;
	}

	@Override
	public int getMinorVersion() {
		return minorVersion;
	}

	@Override
	public int getPatchVersion() {
		return patchVersion;
	}

	void setBaseAppVersion(int baseAppVersion) {
		this.baseAppVersion = baseAppVersion;
	}

	void setMajorVersion( int majorVersion) {
		this.majorVersion = majorVersion;
	}

	void setMinorVersion( int minorVersion) {
		this.minorVersion = minorVersion;
	}

	void setPatchVersion(int patchVersion) {
		this.patchVersion = patchVersion;
	}

	/**
	 * Zwraca : 0 - jesli wersje sa identyczne<br>
	 *        : 1 - jesli obiekt jest wiekszy (wersja nowsza) <br>
	 *        :-1 - jesli obiekt jest W JAKI SPOSOB mniejsze (wersjia starsza) <br>
	 *        
	 * Jesli obiekt i porownywany porzedstawiaja wersje BETA w porownaniu sa maja wlaczona
	 * wersje RELEASE o numerze poprawki 0 <br> 
	 * UWAGA: Na razie porownujemy do poziomu wersji MINORowej, (ewentualnie ewentualnie 
	 * do podziomu PATCH) - TO WYSTARCZY!!! W razie potrzeby mozna rozbudowac nie dzidzicac
	 * Na razie przeoczenia spowoduja, ze mamy niby wzise ze obiekt byl wiekszy...  
	 */
	@Override
	public int compareTo( IAppVersion obj ) {
		// Works on a copy so that converting a test version never changes this object.
		TAppVersion currAppVersion = new TAppVersion( this.baseAppVersion, this.majorVersion, this.minorVersion, this.patchVersion );
		
		IAppVersion objAppVersion = obj;
		if (currAppVersion.patchVersion == 0 && objAppVersion.isTestVersion())
			objAppVersion = toFullVersion( objAppVersion );
		
		if (objAppVersion.getPatchVersion() == 0 && currAppVersion.isTestVersion())
			currAppVersion = toFullVersion( currAppVersion );
		
		if ( currAppVersion.baseAppVersion < objAppVersion.getBaseAppVersion() ) return -1;
		else if ( currAppVersion.baseAppVersion > objAppVersion.getBaseAppVersion() ) return 1;
		// bazowe sa rwowne		
		if ( currAppVersion.majorVersion < objAppVersion.getMajorVersion() ) return -1;
		else if ( currAppVersion.majorVersion > objAppVersion.getMajorVersion() ) return 1;
		// major tozsame
		if ( currAppVersion.minorVersion < objAppVersion.getMinorVersion() ) return -1;
		else if ( currAppVersion.minorVersion > objAppVersion.getMinorVersion() ) return 1;
		// minor tozsame
		if ( currAppVersion.patchVersion < objAppVersion.getPatchVersion() ) return -1;
		else if ( currAppVersion.patchVersion > objAppVersion.getPatchVersion() ) return 1;
		// tozsame
		
		return 0;
	}

	@Override
	public UdrStruct asUdr() {
		// @formatter:off
		TBasicUdrStruct udrSruct = new TBasicUdrStruct();
		// Field names must match the ones read by the UdrStruct constructor.
		udrSruct.addIntegerValue("baseAppVersion", baseAppVersion );
		udrSruct.addIntegerValue("majorVersion", majorVersion );
		udrSruct.addIntegerValue("minorVersion", minorVersion );
		udrSruct.addIntegerValue("patchVersion", patchVersion );
		// @formatter:on
		return udrSruct;
	}

	@Override
	public boolean isNull() {
		// All zeros is the value made by createNullAppVersion.
		return (baseAppVersion==0) && (majorVersion==0) && (minorVersion==0) && (patchVersion==0);
	}

	@Override
	public boolean isTestVersion() {
		// Patch 1..127 marks a test build. 0 and 128 or higher do not.
		return (patchVersion>0) && (patchVersion<128);
	}

	@Override
	public String toStringFormatted() {
		return new Integer(baseAppVersion).toString() + "." + new Integer(majorVersion).toString() +
			   "." + new Integer(minorVersion).toString() + "." + new Integer(patchVersion);  
	}
	
	@Override
	public String toString() {
		return toStringFormatted();
	}

	@Override
	public int[] asIntTab() {
		return new int[] {baseAppVersion,majorVersion,minorVersion,patchVersion};
	}

	@Override
	public int compareVersion(AppVersion version2) {
		if (version2 instanceof IAppVersion)
			return compareTo((IAppVersion) version2);
		return compareTo(new TAppVersion(version2.getBase(), version2.getMajor(), version2.getMinor(), version2.getPatch()));
	}

	@Override
	public UdrStruct toMap() {
		return asUdr();
	}

	@Override
	public int getBase() {
		return baseAppVersion;
	}

	@Override
	public int getMajor() {
		return majorVersion;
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
	public boolean isTest() {
		return isTestVersion();
	}
	
	/**
	 * Konwertuje obiekt do formy obiektu kodujacego peman wersje w tym RELEASE
	 * <br>
	 * UWAGA: obiekt reprezentuje pelna wersje typu RELEASE
	 * UWAGA: zwrocony zostanie OBIEKT KOPI a obiekt zrodlowy pozostaje nietknieety
	 * 
	 * @return IAppVersion obiekt kopia wersji pelnej typu RELEASE
	 */
	private TAppVersion toFullVersion( IAppVersion version ) {
		// Patch 256 is above any test patch, so the result sorts after every test build of the
		// previous minor version.
		return new TAppVersion( version.getBaseAppVersion(), version.getMajorVersion(),
				version.getMinorVersion()-1, 256);
	}
}
