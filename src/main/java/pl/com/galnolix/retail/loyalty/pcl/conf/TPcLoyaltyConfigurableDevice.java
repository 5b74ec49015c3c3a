/*
 * Describes the PC-Loyalty service settings as a list of parameter definitions and keeps them in
 * step with the config controller's "PCLoyaltyService" section. The constructor first builds the
 * definitions with their defaults, then overwrites each one with its stored value, so getCfgParams
 * shows the current settings. Edits come back through updateParam, which writes one parameter at a
 * time. The shop number, when given, is set from the constructor argument and is never read from
 * or written to the config.
 */
package pl.com.galnolix.retail.loyalty.pcl.conf;

import java.util.ArrayList;

import pl.com.galnolix.appconfig.EAppConfigException;
import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;
import pl.com.galnolix.stela.tools.TTools;

class TPcLoyaltyConfigurableDevice implements IConfigurableDevice{

    /**
     * The order of this list is the order in which parameters are read and returned by
     * getCfgParams.
     */
    protected final ArrayList<ISingleParamDef> params = new ArrayList<ISingleParamDef>();
    
    private IConfigParamController config;
    
    TPcLoyaltyConfigurableDevice(IConfigParamController configParamController, String numerSklepu) {
        this.config = configParamController;
        // createParams must run before readParams, which only visits definitions already in the
        // list; a subclass override of createParams runs here, before that subclass's own fields
        // are initialised.
        createParams(numerSklepu);
        readParams();       
    }
    
    protected void createParams(String numerSklepu){
        ISingleParamDef p;
        // The shop number parameter exists only when a number is supplied, and its value comes
        // from the argument, not from the config.
        if(numerSklepu != null){
            p = SingleParamDefFactory.createSingleParamDef("PCLShopNumber", ISingleParamDef.ParamValueType.vt_String, "Numer sklepu", "", 0, 0);
            p.setValue(numerSklepu);
            params.add(p);
        }
        p = SingleParamDefFactory.createSingleParamDef("COM_Host", ISingleParamDef.ParamValueType.vt_String, "Adres serwera", "http://127.0.0.1:8080/pcloyalty", 0, 0);
        params.add(p);
        p = SingleParamDefFactory.createSingleParamDef("COM_SSLKeyStoragePassword", ISingleParamDef.ParamValueType.vt_StringPassword, "Hasło do pliku pclClient z certyfikatem SSL", "", 0, 0);
        params.add(p);
        p = SingleParamDefFactory.createSingleParamDef("COM_ConnectTimeoutSec", ISingleParamDef.ParamValueType.vt_Integer, "Czas oczekiwania na połączenie z serwerem (sek.)", "10", 1, 600);
        params.add(p);
        p = SingleParamDefFactory.createSingleParamDef("COM_ReadTimeoutSec", ISingleParamDef.ParamValueType.vt_Integer, "Czas oczekiwania na przetworzenie transakcji przez serwer (sek.)", "30", 1, 600);
        params.add(p);
        p = SingleParamDefFactory.createSingleParamDef("OfflineTransmissionDelayMin", ISingleParamDef.ParamValueType.vt_Integer, "Offline - czas pomiędzy kolejnymi transmisjami(min.)", "10", 1, 360000);
        params.add(p);
        p = SingleParamDefFactory.createSingleParamDef("ImportDiscountRules", ISingleParamDef.ParamValueType.vt_IndexedList, "Import reguł rabatowych (offline)", 0, new String[]{"Bezpośrednio z bazy danych PC-Market", "Z serwisu PC-Loyalty online"});
        params.add(p);
        p = SingleParamDefFactory.createSingleParamDef("DataExchangeExportDocumentWithRule", ISingleParamDef.ParamValueType.vt_IndexedList, "Powiązania transakcji z regułami - eksportowane przez wymianę danych", 1, new String[]{"Nie", "Tak"});
        params.add(p);
        p = SingleParamDefFactory.createSingleParamDef("LogLevel", ISingleParamDef.ParamValueType.vt_StringList, "Poziom logowania w pliku \\log\\pcLoyalty_0.log", "FINEST", new String[]{"SEVERE", "WARNING", "INFO", "FINE", "FINER", "FINEST"});
        params.add(p);
    }
    
    private void readParams(){
        int value;
        String strValue;
        for(ISingleParamDef p: params) {
            switch (p.getType()) {
                case vt_IndexedList:
                    // When the key is missing, the fallback is the position of the default value
                    // in the options list, as found by getDefaultIndex.
                    value = config.readParamAsIntWithDefault(sectionName(), p.getShortName(), getDefaultIndex(p));
                    p.setValueIndex(value);
                    break;
                case vt_Integer:
                    // The textual default is parsed first, so a non-numeric default throws
                    // NumberFormatException; a stored value then replaces it, e.g. a saved 45 for
                    // COM_ReadTimeoutSec overrides the default 30.
                    value = Integer.valueOf(p.getDefaultValue());
                    value = config.readParamAsIntWithDefault(sectionName(), p.getShortName(), value);
                    p.setValue(String.valueOf(value));
                    break;
                case vt_String:
                case vt_StringList:
                case vt_StringPassword:
                    // Skipped so that the value set in createParams is kept.
                    if(p.getShortName().equals("PCLShopNumber"))
                        break;
                    strValue = config.readParamAsStringWithDefault(sectionName(), p.getShortName(), p.getDefaultValue());
                    p.setValue(strValue);
                    break;
                default:
                    // Any other type stops construction with a RuntimeException.
                    throw new RuntimeException("Taki typ parametru nie jest obsługiwany: " + p.getType().toString());
            }
        }
    }

    private int getDefaultIndex(ISingleParamDef def){
        String[] values = def.getValuesList();
        // Returns the first position whose option equals the default value, or 0 when none match.
        for(int i = 0; i < values.length; i++){
            if(values[i].equals(def.getDefaultValue()))
                return i;
        }
        return 0;
    }
    
    @Override
    public ISingleParamDef[] getCfgParams() {
        // Returns a new array on each call, but the definition objects in it are the same ones
        // this device holds and reads into.
        return params.toArray(new ISingleParamDef[params.size()]);
    }

    @Override
    public void updateParam(ISingleParamDef param) {
        try {
            // dispatch on the parameter type: integer, indexed list, text
            switch(param.getType()){
                case vt_Integer:
                    // parseInt receives the parsed default as its fallback argument; the default
                    // itself must be numeric, or Integer.valueOf throws NumberFormatException.
                    int value = TTools.parseInt(param.getValue(), 
                                        Integer.valueOf(param.getDefaultValue()));
                    config.writeParamAsInt(sectionName(), param.getShortName(), value);
                    break;
                case vt_IndexedList:
                    int indexValue = Integer.valueOf(param.getValueIndex());
                    config.writeParamAsInt(sectionName(), param.getShortName(), indexValue);
                    break;
                case vt_String:
                case vt_StringList:
                case vt_StringPassword:
                    // The shop number is never persisted, which matches readParams never loading
                    // it.
                    if(!param.getShortName().equals("PCLShopNumber"))
                        config.writeParamAsString(sectionName(), param.getShortName(), param.getValue());
                    break;
                default:
                    throw new RuntimeException("Taki typ parametru nie jest obsługiwany: " + param.getType().toString());
            }
        } catch (EAppConfigException e) {
            // Config write failures are rethrown unchecked, with the original exception as the
            // cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getCfgClassName() {
        return "";
    }

    @Override
    public String getCfgDeviceDescription() {
        return "";
    }

    @Override
    public String getCfgDeviceName() {
        // Returns the same text as sectionName, the config section that every read and write uses.
        return "PCLoyaltyService";
    }

    @Override
    public String getCfgDeviceUniqueName() {
        return "Serwis lojalnościowy PC-Loyalty online";
    }
    protected String sectionName() {
        return "PCLoyaltyService";
    }
}
