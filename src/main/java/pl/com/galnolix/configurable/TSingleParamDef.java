/*
 * Holds one configuration parameter's definition and its current text value, which starts as the
 * default. Each public constructor delegates to the private full one, which copies the values list
 * and leaves min and max at zero unless the range constructor supplies them. For vt_IndexedList
 * parameters, setValueIndex and getValueIndex translate between the text value and its position in
 * that list, and duplicate builds a separate copy that keeps the current value.
 */
package pl.com.galnolix.configurable;

import java.util.NoSuchElementException;

/**
 * Definicja pojedynczego parametru konfiguracyjnego. The value is kept as text; for vt_IndexedList
 * it is the chosen entry of the values list and the index is its position there.
 */
public class TSingleParamDef implements ISingleParamDef
{
    private final String shortName;
    private final ParamValueType type;
    private final String description;
    private final String defaultValue;
    private final String[] valuesList;
    private final int minValue;
    private final int maxValue;
    private String value;

    /**
     * The default is given as a position in the list: the default value is the entry at that
     * position, e.g. 1 with {"Nie","Tak"} gives "Tak". Outside the list it is the number as text.
     */
    public TSingleParamDef(String aShortName, ParamValueType aType, String aDescription, int aDefaultValue, String[] aValueList)
    {
        // A null list also takes the fallback, so 1 with a null list gives "1"; min and max stay 0
        // here.
        this(aShortName, aType, aDescription,
                (aValueList != null && aDefaultValue >= 0 && aDefaultValue < aValueList.length) ? aValueList[aDefaultValue] : String.valueOf(aDefaultValue),
                aValueList, 0, 0);
    }

    public TSingleParamDef(String aShortName, ParamValueType aType, String aDescription, String aDefaultValue, String[] aValueList)
    {
        this(aShortName, aType, aDescription, aDefaultValue, aValueList, 0, 0);
    }

    public TSingleParamDef(String aShortName, ParamValueType aType, String aDescription, String aDefaultValue, int aMinValue, int aMaxValue)
    {
        this(aShortName, aType, aDescription, aDefaultValue, new String[0], aMinValue, aMaxValue);
    }

    private TSingleParamDef(String aShortName, ParamValueType aType, String aDescription, String aDefaultValue, String[] aValueList, int aMinValue, int aMaxValue)
    {
        shortName = aShortName;
        type = aType;
        description = aDescription;
        defaultValue = aDefaultValue;
        // Cloning keeps later changes to the caller's array out of this definition, and a null
        // list becomes empty so the index methods can read its length.
        valuesList = aValueList != null ? aValueList.clone() : new String[0];
        minValue = aMinValue;
        maxValue = aMaxValue;
        // Until setValue or setValueIndex runs, the value equals the default.
        value = aDefaultValue;
    }

    @Override
    public void setValueIndex(int aIndex) throws IndexOutOfBoundsException, UnsupportedOperationException
    {
        // Only indexed lists give a position a meaning, so other types refuse index access.
        if (type != ParamValueType.vt_IndexedList)
        {
            throw new UnsupportedOperationException("Parametr " + shortName + " nie jest typu vt_IndexedList");
        }
        if (aIndex < 0 || aIndex >= valuesList.length)
        {
            throw new IndexOutOfBoundsException("Indeks " + aIndex + " poza listą wartości parametru " + shortName);
        }
        value = valuesList[aIndex];
    }

    /**
     * A value that is not on the list gives index 0.
     */
    @Override
    public int getValueIndex() throws UnsupportedOperationException, NoSuchElementException
    {
        if (type != ParamValueType.vt_IndexedList)
        {
            throw new UnsupportedOperationException("Parametr " + shortName + " nie jest typu vt_IndexedList");
        }
        // With no entries there is no position 0 to fall back on, so the empty case throws
        // instead.
        if (valuesList.length == 0)
        {
            throw new NoSuchElementException("Pusta lista wartości parametru " + shortName);
        }
        for (int i = 0; i < valuesList.length; i++)
        {
            // A null value matches no entry and ends at 0; with duplicate entries the first match
            // wins.
            if (valuesList[i].equals(value)) return i;
        }
        return 0;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getShortName()
    {
        return shortName;
    }

    @Override
    public ParamValueType getType()
    {
        return type;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public int getMinValue()
    {
        return minValue;
    }

    @Override
    public int getMaxValue()
    {
        return maxValue;
    }

    @Override
    public String getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public void setValue(String aVal)
    {
        // No check against the list or the min/max range is made here, so a value off the list is
        // kept and getValueIndex then reports 0.
        value = aVal;
    }

    @Override
    public String[] getValuesList()
    {
        return valuesList.clone();
    }

    @Override
    public ISingleParamDef duplicate()
    {
        // The private constructor resets the value to the default, so the current value is copied
        // in afterwards; the list is cloned again there.
        TSingleParamDef locRet = new TSingleParamDef(shortName, type, description, defaultValue, valuesList, minValue, maxValue);
        locRet.value = value;
        return locRet;
    }
}
