/*
 * Base for configurable devices that keeps an ordered list of parameter definitions and loads
 * their values from an IConfigParamController. The constructor first lets the subclass fill params
 * through createParams, then readParams fills each parameter from the config. The config key is
 * the device unique name plus the parameter short name, with the parameter default used as
 * fallback. updateParam writes one parameter back, choosing string or int storage by its type.
 * Both subclass methods run inside this constructor, so subclass fields are not yet initialized
 * when they execute.
 */
package pl.com.galnolix.configurable;

import java.util.ArrayList;

import pl.com.galnolix.appconfig.EAppConfigException;
import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Klasa abstrakcyjna dla wszystkich rodzajów urządzeń z możliwością konfiguracji
 *  
 * Tworzy listę paramtetrów konfiguracyjnych, pobiera wartości oraz realizuje uaktualnianie wartości parametrów.
 */
public abstract class  AConfigurableDevice implements IConfigurableDevice{
	/**
	 * Filled only by the subclass in createParams; list order is the order getCfgParams returns.
	 */
	protected final ArrayList<ISingleParamDef> params;
	private final IConfigParamController config;

	public AConfigurableDevice(IConfigParamController config) {
		super();
		this.params = new ArrayList<ISingleParamDef>();
		this.config = config;
		// Must come before readParams, which iterates over whatever params holds at that point.
		this.createParams();
		this.readParams();
	}

    /* (non-Javadoc)
     * @see pl.com.galnolix.configurable.IConfigurableDevice#getCfgParams()
     */
	@Override
	public ISingleParamDef[] getCfgParams() {
        // A new array on each call, holding the same parameter objects as the list.
        return params.toArray(new ISingleParamDef[params.size()]);
	}
	
    /* (non-Javadoc)
     * @see pl.com.galnolix.configurable.IConfigurableDevice#updateParam(pl.com.galnolix.configurable.ISingleParamDef)
     */
	@Override
	public void updateParam(final ISingleParamDef aParam)
    {
        try
        {
            switch (aParam.getType())
            {
                case vt_String: case vt_StringPassword: case vt_StringPort: case vt_StringList:
                    {
                        // All string-like types are stored verbatim.
                        config.writeParamAsString(this.getCfgDeviceUniqueName(), aParam.getShortName(), aParam.getValue());
                        break;
                    }
                case vt_Integer:
                    {
                    	// The default is converted with Integer.valueOf before parseInt is called,
                    	// so a non-numeric default throws NumberFormatException even when the
                    	// value is valid; that exception is not caught below.
                    	int value = TTools.parseInt(aParam.getValue(), Integer.valueOf(aParam.getDefaultValue()));
                        config.writeParamAsInt(this.getCfgDeviceUniqueName(), aParam.getShortName(), value);
                        break;
                    }
                case vt_IndexedList:
                    {
                    	// Indexed lists are stored as the selected position, not its text.
                    	int aIndex = Integer.valueOf(aParam.getValueIndex());
                        config.writeParamAsInt(this.getCfgDeviceUniqueName(), aParam.getShortName(), aIndex);
                        break;
                    }
	            // All six current ParamValueType values are handled above, so this fires only for
	            // a type not listed in these cases.
	            default: throw new RuntimeException("Taki typ parametru nie jest obsługiwany " + aParam.getType().toString());
            }
        }
        catch (EAppConfigException ex)
        {
            // Wraps the checked config exception so updateParam keeps the interface signature
            // without a throws clause.
            throw new RuntimeException(ex);
        }
    	
    	
    }

    abstract protected void createParams();
	
	/**
	 * Uaktualnienie wartości obiektów odpowiadających pol parametrów po wzrtości
	 * z konfiguracji
	 */
	private void readParams() {
        for (ISingleParamDef aParam : params)
        {
            switch (aParam.getType())
            {
                case vt_String: case vt_StringPassword: case vt_StringPort: case vt_StringList:
                	aParam.setValue(config.readParamAsStringWithDefault(this.getCfgDeviceUniqueName(), aParam.getShortName(), aParam.getDefaultValue()));
                    break;
                case vt_Integer:
                	{
                	// A non-numeric default throws NumberFormatException out of the constructor.
                	int aDef = Integer.valueOf(aParam.getDefaultValue());
                	aParam.setValue( String.valueOf(config.readParamAsIntWithDefault(this.getCfgDeviceUniqueName(), aParam.getShortName(), aDef)));
                	}
                    break;
                case vt_IndexedList:
                    aParam.setValueIndex(config.readParamAsIntWithDefault(this.getCfgDeviceUniqueName(), aParam.getShortName(), getDefaultIndex(aParam)));
                    break;
                default: throw new RuntimeException("Taki typ parametru nie jest obsługiwany " + aParam.getType().toString());
            }
        }
	}



	/**
	 * Linear search for the position of the default value in the values list. For values
	 * {"No","Yes"}, a default of "Yes" gives 1. A default that is absent (or null) gives 0.
	 */
	private int getDefaultIndex(ISingleParamDef aParam) {
		String[] aList = aParam.getValuesList();
		for (int i=0; i<aList.length; i++)
		{
			if (aList[i].equals(aParam.getDefaultValue())) return i;
		}
		return 0;
	}

}
