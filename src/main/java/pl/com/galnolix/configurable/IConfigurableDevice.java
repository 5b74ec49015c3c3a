package pl.com.galnolix.configurable;

public interface IConfigurableDevice
{

    /**
     * opis urządzenia
     * 
     * @return
     */
    String getCfgDeviceDescription();

    /**
     * nazwa urządzenia
     * 
     * @return
     */
    String getCfgDeviceName();

    /**
     * nazwa aliasu
     * 
     * @return
     */
    String getCfgDeviceUniqueName();

    /**
     * @return parametry konfiguracyjne tworzone przez device
     */
    ISingleParamDef[] getCfgParams();

    /**
     * AConfigurableDevice writes the value to configuration, while AbstractConfigurableDevice only
     * replaces its map entry.
     */
    void updateParam(ISingleParamDef aParam);

    /**
     * Nazwa klasy reprezentującej urządzenie
     * 
     * @return
     */
    String getCfgClassName();

}
