/*
 * Integer parameter definition that adds a step to the min and max bounds passed to
 * TSingleParamDef; duplicate builds a new definition from the same settings.
 */
package pl.com.galnolix.configurable;

/**
 * Parametr liczbowy (vt_Integer) z granicami i krokiem.
 */
public class TSingleParamDefNumber extends TSingleParamDef implements ISingleParamDefNumber
{
    private final int step;

    public TSingleParamDefNumber(String aShortName, String aDescription, String aDefaultValue, int aMin, int aMax, int aStep)
    {
        super(aShortName, ParamValueType.vt_Integer, aDescription, aDefaultValue, aMin, aMax);
        step = aStep;
    }

    @Override
    public int getStep()
    {
        return step;
    }

    @Override
    public ISingleParamDef duplicate()
    {
        // The current value is set after construction, so the copy carries it and not only the
        // default.
        TSingleParamDefNumber locRet = new TSingleParamDefNumber(getShortName(), getDescription(), getDefaultValue(), getMinValue(), getMaxValue(), step);
        locRet.setValue(getValue());
        return locRet;
    }
}
