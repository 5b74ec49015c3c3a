package pl.com.galnolix.appversioncontrol;

import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.version.AppVersion;

/**
 * Wersja aplikacji (base.major.minor.patch); ta sama wersja co AppVersion, pod nazwami CERT.
 * 
 */
public interface IAppVersion extends AppVersion {

	public int getBaseAppVersion();

	public int getMajorVersion();

	public int getMinorVersion();

	public int getPatchVersion();

	/**
	 * 0 - wersje identyczne, 1 - obiekt nowszy, -1 - obiekt starszy
	 */
	public int compareTo(IAppVersion obj);

	public UdrStruct asUdr();

	/**
	 * True dla wersji 0.0.0.0
	 */
	public boolean isNull();

	/**
	 * True dla numeru poprawki 1..127
	 */
	public boolean isTestVersion();

	/**
	 * Postać "base.major.minor.patch"
	 */
	public String toStringFormatted();

	public int[] asIntTab();
}
