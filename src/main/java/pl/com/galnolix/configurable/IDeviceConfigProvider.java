package pl.com.galnolix.configurable;

import pl.com.galnolix.configurable.IConfigurableDeviceBase.EDeviceBase;

/**
 * Obsługuje katalog wszystkich urządzeń.
 */
public interface IDeviceConfigProvider
{

    public interface IDeviceDescription
    {

        /**
         * Key of the device in AbstractDeviceController.hDevices. Duplicate ids replace earlier
         * devices.
         */
        int getId();

        /**
         * Passed to createDevice, and also the key for the per-class instance limit.
         */
        String getClassName();
    }

    public enum DeviceType
    {

        /**
         * The symbol selects the type-specific event journal in AbstractDeviceController. It must
         * not be null, and an empty one keeps the given journal.
         */
        LabelScale("SCL"), PriceChecker("PCR");
        private String dependentSymbol = null;

        private DeviceType(String symbol)
        {
            this.dependentSymbol = symbol;
        }

        public String getTypeDependentEventJournalSymbol()
        {
            return dependentSymbol;
        }
    }

    /**
     * Get all devices
     * 
     * @return
     */
    IDeviceDescription[] getDevices(DeviceType aCashierDeviceType);

    /**
     * Delete params content
     * 
     * @param aDeviceOnFiscalDeviceID
     * @param aDeviceName
     * @param aVl
     * @throws EDeviceBase
     */
    void deleteParams(int aDeviceOnFiscalDeviceID, String aDeviceName, ISingleParamDef[] aVl) throws EDeviceBase;

    /**
     * Update params content
     * 
     * @param aDeviceOnFiscalDeviceID
     * @param aDeviceName
     * @param aVl
     * @throws EDeviceBase
     */
    void updateParams(int aDeviceOnFiscalDeviceID, String aDeviceName, ISingleParamDef[] aVl) throws EDeviceBase;

    /**
     * Read params content
     * 
     * @param aDeviceOnFiscalDeviceID
     * @param aDeviceName
     * @param aVl
     */
    void readParams(int aDeviceOnFiscalDeviceID, String aDeviceName, ISingleParamDef[] aVl);

    /**
     * Insert device params
     * 
     * @param aDeviceName
     * @param aDeviceScanUniqueName
     * @param aParams
     * @return identyfikator wstawionego urządzenia
     */
    int insertParams(String aDeviceName, String aDeviceScanUniqueName, ISingleParamDef[] aParams)
            throws EDeviceBase;

}
