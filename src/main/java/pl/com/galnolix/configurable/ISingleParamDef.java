package pl.com.galnolix.configurable;

import java.util.NoSuchElementException;

public interface ISingleParamDef
{

    enum ParamValueType
    {

        /**
         * vt_Integer and vt_IndexedList are stored as ints. An indexed list stores its position in
         * getValuesList rather than the text.
         */
        vt_String, vt_Integer, vt_IndexedList, vt_StringList, vt_StringPassword, vt_StringPort,
    }

    /**
     * The position in getValuesList. It fails for an index out of range or a parameter of another
     * type.
     */
    void setValueIndex(int aIndex) throws IndexOutOfBoundsException, UnsupportedOperationException;

    /**
     * 
     * @return
     * @throws UnsupportedOperationException gdy parametr nie jest typu vt_IndexedList
     * @throws NoSuchElementException gdy lista wartości jest pusta
     */
    int getValueIndex() throws UnsupportedOperationException, NoSuchElementException;

    /**
     * 
     * @return opis parametru
     */
    String getDescription();

    /**
     * 
     * @return krótka nazwa (klucz)
     */
    String getShortName();

    /**
     * 
     * @return typ parametru
     */
    ParamValueType getType();

    /**
     * 
     * @return aktualna wartość parametru
     */
    String getValue();

    /**
     * 
     * @return wartość minimalna parametru (dla typów vtInteger i vtIndexedList)
     */
    int getMinValue();

    /**
     * 
     * @return wartość maksymalna parametru (dla typów vtInteger i vtIndexedList)
     */
    int getMaxValue();

    /**
     * 
     * @return wartość domyślna
     */
    String getDefaultValue();

    /**
     * For vt_Integer the text is parsed when written; vt_StringPort is read but not handled by
     * AConfigurableDevice.updateParam.
     */
    void setValue(String aVal);

    /**
     * 
     * @return identyfikatory wartości paranetru (tylko dla typu vt_IndexedList)
     */
    String[] getValuesList();

    ISingleParamDef duplicate();
}
