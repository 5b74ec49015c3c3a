package pl.com.galnolix.configurable;

import java.util.LinkedHashMap;

/**
 * Klasa abstrakcyjna dla wszystkich rodzajów urządzeń z możliwością konfiguracji
 * oraz klasa odniesienia dla konfiguratora
 * 
 * Przechowuje informacje o urządzeniu
 *    listę paramtetrów konfiguracyjnych, pobiera wartości oraz realizuje uaktualnianie wartości parametrów.
 */
public abstract class AbstractConfigurableDevice implements IConfigurableDevice {

	private String deviceDescription = null;

	private String deviceName = null;

	private String deviceUniqueName = null;

	private String cfgClass = null;

	/**
	 * Keyed by short name. The LinkedHashMap keeps first-insertion order, so getCfgParams returns
	 * params in the order they were added.
	 */
	protected LinkedHashMap<String, ISingleParamDef> params;

	public AbstractConfigurableDevice(String cfgClass, String deviceDescription, String deviceName, String deviceUniqueName) 
	{
		this.cfgClass = cfgClass;
		this.deviceDescription = deviceDescription;
		this.deviceName = deviceName;
		this.deviceUniqueName = deviceUniqueName;
		params = new LinkedHashMap<String, ISingleParamDef>();
	}

	public String getCfgDeviceDescription() {
		return deviceDescription;
	}

	public String getCfgDeviceName() {
		return deviceName;
	}

	public String getCfgDeviceUniqueName() {
		return deviceUniqueName;
	}

	/**
	 * Wywołanie metody abstrakcyjnej tworzenia i ustawiania parametrów
	 */
	public abstract void setParams();
	
	public ISingleParamDef[] getCfgParams() {
		return params.values().toArray(new ISingleParamDef[params.values().size()]);
	}

	public ISingleParamDef getParam(String aCode)
	{
		// Returns null when no parameter has this short name.
		return params.get(aCode);
	}

	public String getCfgClassName() {
		return cfgClass;
	}

	/**
	 * The same short name replaces the entry and keeps its position, while a new one is appended.
	 * Nothing is written to configuration here.
	 */
	public void updateParam(ISingleParamDef aParam) {
		this.params.put(aParam.getShortName(), aParam);
	}
}
