/*
 * Static helpers that build parameter definitions from the concrete TSingleParamDef,
 * TSingleParamDefFile and TSingleParamDefNumber classes and return them behind their interfaces.
 */
package pl.com.galnolix.configurable;

public class SingleParamDefFactory
{

    public static ISingleParamDef createSingleParamDefYesNo(String aShortName, String aDescription, boolean aDefaultValue)
    {
        // Order matters: the localized "No" is at index 0 and "Yes" at index 1.
        String[] aValueList = {Messages.getInstance().getString("SingleParamDefFactory.Nie"), Messages.getInstance().getString("SingleParamDefFactory.Tak")};

        // The default is an index: true becomes 1 ("Yes") and false becomes 0 ("No").
        return new TSingleParamDef(aShortName, ISingleParamDef.ParamValueType.vt_IndexedList, aDescription, aDefaultValue ? 1 : 0, aValueList);
    }

    /**
     * This overload takes an int default; the overload below takes a string default. Both pass
     * their arguments unchanged to TSingleParamDef.
     */
    public static ISingleParamDef createSingleParamDef(String aShortName, ISingleParamDef.ParamValueType aType, String aDescription, int aDefaultValue, String[] aValueList)
    {
        return new TSingleParamDef(aShortName, aType, aDescription, aDefaultValue, aValueList);
    }

    public static ISingleParamDef createSingleParamDef(String aShortName, ISingleParamDef.ParamValueType aType, String aDescription, String aDefaultValue, String[] aValueList)
    {
        return new TSingleParamDef(aShortName, aType, aDescription, aDefaultValue, aValueList);
    }

    /**
     * Takes a min/max range instead of a values list.
     */
    public static ISingleParamDef createSingleParamDef(String aShortName, ISingleParamDef.ParamValueType aType, String aDescription, String aDefaultValue, int aMinValue, int aMaxValue)
    {
        return new TSingleParamDef(aShortName, aType, aDescription, aDefaultValue, aMinValue, aMaxValue);
    }

    public static ISingleParamDefFile createSingleParamDefForDirectory(String aShortName, String aDescription, String aDefaultValue)
    {
        // Unlike createSingleParamDefForFile, no file name is passed.
        return new TSingleParamDefFile(aShortName, aDescription, aDefaultValue);
    }

    public static ISingleParamDefFile createSingleParamDefForFile(String aShortName, String aDescription, String aDefaultValue, String aFileName)
    {
        return new TSingleParamDefFile(aShortName, aDescription, aDefaultValue, aFileName);
    }

    public static ISingleParamDefNumber createSingleParamDefNumber(String aShortName, String aDescription, String aDefaultValue, int aMin, int aMax, int aStep)
    {
        return new TSingleParamDefNumber(aShortName, aDescription, aDefaultValue, aMin, aMax, aStep);
    }
}
