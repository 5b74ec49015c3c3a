package pl.com.galnolix.configurable;

/**
 * Parametr tekstowy wskazujący katalog albo plik (nazwa pliku w katalogu będącym wartością).
 */
public class TSingleParamDefFile extends TSingleParamDef implements ISingleParamDefFile
{
    private final String fileName;

    /**
     * Parametr katalogu.
     */
    public TSingleParamDefFile(String aShortName, String aDescription, String aDefaultValue)
    {
        this(aShortName, aDescription, aDefaultValue, null);
    }

    /**
     * Parametr pliku; a null file name makes it a directory parameter.
     */
    public TSingleParamDefFile(String aShortName, String aDescription, String aDefaultValue, String aFileName)
    {
        super(aShortName, ParamValueType.vt_String, aDescription, aDefaultValue, 0, 0);
        fileName = aFileName;
    }

    @Override
    public boolean isFile()
    {
        return fileName != null;
    }

    @Override
    public String getFileName()
    {
        return fileName;
    }

    @Override
    public ISingleParamDef duplicate()
    {
        TSingleParamDefFile locRet = new TSingleParamDefFile(getShortName(), getDescription(), getDefaultValue(), fileName);
        locRet.setValue(getValue());
        return locRet;
    }
}
