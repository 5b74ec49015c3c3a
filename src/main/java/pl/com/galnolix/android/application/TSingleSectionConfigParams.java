/*
 * Gives typed access to configuration parameters of one fixed section in an Android
 * SharedPreferences store, prefixing every parameter name with the section name and a slash.
 * Writes and removals are staged on an Editor created once in the constructor and take effect when
 * commit() or a WithDefault read calls apply, while reads query the SharedPreferences object
 * directly. Plain readers throw EAppConfigException for a missing key. WithDefault readers store
 * the default, apply it and return it. String arrays are comma-joined with embedded commas escaped
 * as "[SEP]", and byte arrays are kept as hex strings.
 */
package pl.com.galnolix.android.application;

import android.content.SharedPreferences;

import pl.com.galnolix.appconfig.EAppConfigException;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.stela.tools.TTools;

// class TSingleSectionConfigParams - uproszczony dostêp do parametrów konfiguracyjnych
public class TSingleSectionConfigParams implements ISIngleSectionConfigParams {
    // obiekt - dostêp do parametrów konfiguracyjnych
    private final SharedPreferences sprefs;
    private final SharedPreferences.Editor editor;
    /**
     * Fixed at construction; every key this object touches starts with this section name.
     */
    private final String sectionName;

    //--- konstruktor ---//
    public TSingleSectionConfigParams(SharedPreferences aSharedPreferences, String aSectionName) {
        super();
        sprefs = aSharedPreferences;
        editor = sprefs.edit();
        sectionName=aSectionName;
    }

    // tworzy nazwê klucza do zapisu parametru ( konkatenacja sekcji i nazwy)
    private String splitName(String aParamName) {
        // E.g. section "ui" and param "theme" give the key "ui/theme".
        return new String(sectionName + "/" + aParamName);
    }

    @Override
    public void writeParamAsString(String aParamName, String aParamValue){
        editor.putString(splitName(aParamName), aParamValue);
    }

    @Override
    public String readParamAsString(String aParamName) throws EAppConfigException{
        final String keyName = splitName(aParamName);
        // The missing key makes this method throw, so the "" fallback in the next line is not
        // returned for absent keys.
        if (!sprefs.contains(keyName)) throw new EAppConfigException("B\u0142\u0105d odczytu parametru " + splitName(aParamName));
        return sprefs.getString(keyName, "");
    }

    @Override
    public String readParamAsStringWithDefault(String aParamName, String aParamDefault) {
        final String keyName = splitName(aParamName);
        // Unlike TConfigParamController, this string reader also stores and applies the default.
        if (!sprefs.contains(keyName)){
            editor.putString(splitName(aParamName), aParamDefault);
            editor.apply();
            return aParamDefault;
        }
        // The key exists here, so the stored string is returned and "" is only a fallback.
        return sprefs.getString(keyName, "");
    }

    @Override
    public void writeParamAsStrings(String aParamName, String[] aParamValue){
        // Utworzenie ci¹gu zawieraj¹cego elementy oddzielone przecinkiem. przecinki zast¹pione przez escape
        final char cCommaChar = ',';
        StringBuilder lParamStr = new StringBuilder();

        for (String item : aParamValue) {
            // A comma inside an item is written as "[SEP]" so it cannot be mistaken for the
            // separator, e.g. {"1,5","2"} becomes "1[SEP]5,2" once the last comma is trimmed.
            lParamStr.append(item.replace(new String(","), new String("[SEP]")));
            lParamStr.append(cCommaChar);
        }

        //--- usuniêcie ostatniego przecinka ---//
        if( lParamStr.length() > 0 ) {
            if( lParamStr.charAt(lParamStr.length() - 1) == cCommaChar ) lParamStr.deleteCharAt(lParamStr.length() - 1);
        }
        // Staged only; a following read sees the value after commit() or any WithDefault apply.
        writeParamAsString(aParamName, lParamStr.toString());
    }

    @Override
    public String[] readParamAsStrings(String aParamName) throws EAppConfigException{
        final String keyName = splitName(aParamName);
        if (!sprefs.contains(keyName)) throw new EAppConfigException("B\u0142\u0105d odczytu parametru " + splitName(aParamName));

        // odczytanie tablicy stringów
        String[] values=TTools.strSplit(sprefs.getString(keyName, ""), ",");
        //zamiana escape '[SEP]' ==> ','
        for (int i=0; i<values.length; i++) {
            String replasStri = values[i].replace(new String("[SEP]"), new String(","));
            if (!replasStri.equals(values[i]))
                values[i] = replasStri;
        }
        return values;
    }

    @Override
    public String[] readParamAsStringsWithDefault(String aParamName, String[] aParamDefault) {
        final String keyName = splitName(aParamName);
        // When the key is absent, the default array is stored and applied immediately, which also
        // commits other pending edits on the shared editor.
        if (!sprefs.contains(keyName)){
            // je¿eli nie istnieje to zapisanie wartoœci domyœlnej
            writeParamAsStrings(aParamName, aParamDefault);
            editor.apply();
            return aParamDefault;
        }
        else
            try {
                // The "[SEP]" markers are turned back into commas, so the example above reads back
                // as {"1,5","2"}.
                return readParamAsStrings(aParamName);
            }
            catch(EAppConfigException e){
                return aParamDefault;
            }
    }


    //--- Wartoœæ boolean ---//
    @Override
    public void writeParamAsBoolean(String aParamName, boolean aParamValue){
        editor.putBoolean(splitName(aParamName), aParamValue);
    }

    @Override
    public boolean readParamAsBoolean(String aParamName) throws EAppConfigException{
        final String keyName = splitName(aParamName);
        if(!sprefs.contains(keyName)) throw new EAppConfigException("B\u0142\u0105d odczytu parametru " + keyName);
        // A missing key has already thrown, so the false fallback is not what callers see for
        // absent parameters.
        return sprefs.getBoolean(keyName, false);
    }

    @Override
    public boolean readParamAsBooleanWithDefault(String aParamName, boolean aParamDefault) {
        final String keyName = splitName(aParamName);
        if (!sprefs.contains(keyName)){
            // je¿eli nie istnieje to zapisanie wartoœci domyœlnej
            editor.putBoolean(splitName(aParamName), aParamDefault);
            editor.apply();
            return aParamDefault;
        }
        // The default here matters only if the key is removed between the check and this read.
        return sprefs.getBoolean(keyName, aParamDefault);

    }


    //--- wartoœæ integer ---//
    @Override
    public void writeParamAsInt(String aParamName, int aParamValue){
        editor.putInt(splitName(aParamName), aParamValue);
    }

    @Override
    public int readParamAsInt(String aParamName) throws EAppConfigException{
        final String keyName= splitName(aParamName);
        if (!sprefs.contains(keyName)) throw new EAppConfigException("B\u0142\u0105d odczytu parametru " + keyName);
        // As with booleans, the 0 fallback does not signal a missing key; the exception above
        // does.
        return sprefs.getInt(keyName, 0);
    }

    @Override
    public int readParamAsIntWithDefault(String aParamName, int aParamDefault) {
        final String keyName = splitName(aParamName);
        if (!sprefs.contains(keyName)){
            //je¿eli nie istnieje to zapisanie wartoœci domyœlnej
            editor.putInt(splitName(aParamName), aParamDefault);
            editor.apply();
            return aParamDefault;
        }
        // A stored value is returned as is; the default is used only if the entry disappears after
        // the check.
        return sprefs.getInt(keyName, aParamDefault);
    }

    //--- wartoœæ tablica bajtów ---//
    @Override
    public void writeParamAsByteTab(String aParamName, byte[] aParamValue){
        // Stored under the same key as a string entry holding the TTools.bytes2HexString text.
        writeParamAsString(aParamName, TTools.bytes2HexString(aParamValue));
    }

    @Override
    public byte[] readParamAsByteTab(String aParamName) throws EAppConfigException{
        final String keyName = splitName(aParamName);
        if(!sprefs.contains(keyName)) throw new EAppConfigException("B\u0142\u0105d odczytu parametru " + keyName);
        return TTools.hexString2Bytes(sprefs.getString(keyName, ""));
    }

    @Override
    public byte[] readParamAsByteTabWithDefault(String aParamName, byte[] aParamDefault) {
        final String keyName = splitName(aParamName);
        if(!sprefs.contains(keyName)){
            //je¿eli nie istnieje to zapisanie wartoœci domyœlnej
            writeParamAsByteTab(aParamName, aParamDefault);
            // Apply right after staging the hex string makes the default visible to later reads.
            editor.apply();
            return aParamDefault;
        } else {
            try {
                return readParamAsByteTab(aParamName);
            }
            catch(EAppConfigException e) {
                return aParamDefault;
            }
        }
    }

    @Override
    public void removeParam(String aParamName) throws EAppConfigException{
        String keyName = splitName(aParamName);
        // Staged only; paramExists still returns true for this key until the editor is applied.
        editor.remove(keyName);
    }

    public void commit(){
        // apply() commits asynchronously, but the in-memory values are updated as soon as it is
        // called.
        editor.apply();
    }

    public boolean paramExists(String aParamName){
        // Checks only the committed store, so a parameter written but not yet applied is reported
        // as absent.
        return sprefs.contains(splitName(aParamName));
    }

}
