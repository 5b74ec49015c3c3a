/*
 * Stores configuration parameters in an Android SharedPreferences store, addressing each value by
 * a key made of the section name and the parameter name joined with a slash. All writes and
 * removals go through the one Editor created in the constructor, and they stay staged there until
 * commit() or a WithDefault read calls apply. Reads go straight to the SharedPreferences object,
 * so they do not see staged changes before that. The plain read methods throw EAppConfigException
 * when the key is absent. The WithDefault variants return the default instead, and most of them
 * also store it. String arrays are saved as one comma-joined string and byte arrays as a hex
 * string, both under string entries.
 */
package pl.com.galnolix.android.application;

import android.content.SharedPreferences;

import pl.com.galnolix.appconfig.EAppConfigException;
import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.stela.tools.TTools;

// class TConfigParamController - Obs³uga kontrollera parametrów konfiguracyjnych
public class TConfigParamController implements IConfigParamController {
    // obiekt - dostêp do parametrów konfiguracyjnych
    private final SharedPreferences sprefs;
    /**
     * Single editor shared by every write, remove and apply in this object, so one apply() commits
     * everything staged so far by any method.
     */
    private final SharedPreferences.Editor editor;

    //--- konstruktor ---//
    public TConfigParamController(SharedPreferences aSharedPreferences) {
        super();
        sprefs = aSharedPreferences;
        // The editor is taken once here, so changes staged before a commit() accumulate in it
        // rather than being lost.
        editor = sprefs.edit();
    }

    // tworzy nazwê klucza do zapisu parametru ( konkatenacja sekcji i nazwy)
    private String createKeyName(String aSectionName, String aParamName) {
        // Key format, e.g. section "net" and param "port" give "net/port"; the two parts are not
        // escaped, so ("a/b","c") and ("a","b/c") map to the same key.
        return new String(aSectionName + "/" + aParamName);
    }

    //--- obs³uga zapisu i odczytu parametrów ---//
    @Override
    public void writeParamAsString(String aSectionName, String aParamName, String aParamValue) throws EAppConfigException {
        // Only stages the value; it is not visible to the read methods until commit() applies the
        // editor.
        editor.putString(createKeyName(aSectionName, aParamName), aParamValue);
    }

    @Override
    public String readParamAsString(String aSectionName, String aParamName) throws EAppConfigException {
        // contains() checks only that the key exists, not its stored type, so the "" fallback in
        // the next line is never the result for a missing key.
        if (!sprefs.contains(createKeyName(aSectionName, aParamName))) throw new EAppConfigException("B\u0142\u0105d odczytu parametru " + createKeyName(aSectionName, aParamName));
        return sprefs.getString(createKeyName(aSectionName, aParamName), "");
    }

    @Override
    public String readParamAsStringWithDefault(String aSectionName, String aParamName, String aParamDefault) {
        // Unlike the other WithDefault readers, this one returns the default without storing it.
        return sprefs.getString(createKeyName(aSectionName, aParamName), aParamDefault);
    }


    //--- tablica stringów ---//
    @Override
    public void writeParamAsStrings(String aSectionName, String aParamName, String[] aParamValue) throws EAppConfigException {
        // Utworzenie ci¹gu zawieraj¹cego elementy oddzielone przecinkiem. przecinki zast¹pione przez escape
        final char cCommaChar = ',';
        StringBuilder lParamStr = new StringBuilder();

        // Each item has its commas replaced by "[SEP]" and gets a trailing comma, e.g. {"a,b","c"}
        // becomes "a[SEP]b,c,".
        for (String item : aParamValue) {
            lParamStr.append(item.replace(new String(","), new String("[SEP]")));
            lParamStr.append(cCommaChar);
        }

        // usuniêcie ostatniego przecinka
        if (lParamStr.length() > 0) {
            // Every item appends a comma, so a non-empty builder always ends with one; continuing
            // the example, "a[SEP]b,c," is trimmed to "a[SEP]b,c". An empty array leaves the
            // builder empty and stores "".
            if (lParamStr.charAt(lParamStr.length() - 1) == cCommaChar) lParamStr.deleteCharAt(lParamStr.length() - 1);
        }
        // Goes through the string writer, so the array is only staged until the next apply.
        writeParamAsString(aSectionName, aParamName, lParamStr.toString());
    }

    @Override
    public String[] readParamAsStrings(String aSectionName, String aParamName) throws EAppConfigException {
        final String key = createKeyName(aSectionName, aParamName);

        // The key is checked before splitting, so a missing entry raises the exception instead of
        // yielding the split of "".
        if (!sprefs.contains(key)) throw new EAppConfigException("B\u0142\u0105d odczytu parametru " + createKeyName(aSectionName, aParamName));

        // odczytanie tablicy stringów
        String[] values=TTools.strSplit(sprefs.getString(key, ""), ",");
        // zamiana escape '[SEP]' ==> ','
        for (int i = 0; i < values.length; i++) {
            // Reverses the escaping from writeParamAsStrings, turning "a[SEP]b" back into "a,b";
            // the array element is replaced only when the text actually changed.
            final String replasStri = values[i].replace(new String("[SEP]"), new String(","));
            if (!replasStri.equals(values[i])) values[i] = replasStri;
        }
        return values;
    }

    @Override
    public String[] readParamAsStringsWithDefault(String aSectionName, String aParamName, String[] aParamDefault) {
        final String key = createKeyName(aSectionName, aParamName);

        // A missing key makes this method store the default and apply at once, which also commits
        // any other changes already staged on the shared editor.
        if (!sprefs.contains(key)) {
            // je¿eli nie istnieje to zapisanie wartoœci domyœlnej
            try {
                writeParamAsStrings(aSectionName, aParamName, aParamDefault);
                editor.apply();
            } catch (EAppConfigException e) {
            }
            // The caller's array itself is returned, not a copy.
            return aParamDefault;
        }
        else {
            try {
                // The key exists here, so the exception is not expected; if it is thrown anyway,
                // the default is returned.
                return readParamAsStrings(aSectionName, aParamName);
            } catch (EAppConfigException e) {
                // Nie jest to wyj¹tek jakiego nie oczekujemy dlatego po prostu
                // zwróæ wartosæ domyœlna
                return aParamDefault;
            }
        }
    }

    //--- Wartoœæ boolean ---//
    @Override
    public void writeParamAsBoolean(String aSectionName, String aParamName, boolean aParamValue) throws EAppConfigException {
        // Staged only; visible to readParamAsBoolean after commit() or a WithDefault apply.
        editor.putBoolean(createKeyName(aSectionName, aParamName), aParamValue);
    }

    @Override
    public boolean readParamAsBoolean(String aSectionName, String aParamName) throws EAppConfigException {
        final String key = createKeyName(aSectionName, aParamName);

        if (!sprefs.contains(key)) throw new EAppConfigException("B\u0142\u0105d odczytu parametru " + key);
        // The false fallback applies only if the key disappears between the contains() check and
        // this read.
        return sprefs.getBoolean(key, false);
    }

    @Override
    public boolean readParamAsBooleanWithDefault(String aSectionName, String aParamName, boolean aParamDefault) {
        final String key = createKeyName(aSectionName, aParamName);

        if (!sprefs.contains(key)) {
            // je¿eli nie istnieje to zapisanie wartoœci domyœlnej
            editor.putBoolean(createKeyName(aSectionName, aParamName), aParamDefault);
            // Applying here also flushes every other staged edit on the shared editor.
            editor.apply();
            return aParamDefault;
        }
        // The key was present a moment earlier, so the default passed here matters only if the
        // entry is removed in the meantime.
        return sprefs.getBoolean(key, aParamDefault);
    }


    //--- wartoœæ integer ---//
    @Override
    public void writeParamAsInt(String aSectionName, String aParamName, int aParamValue) throws EAppConfigException {
        editor.putInt(createKeyName(aSectionName, aParamName), aParamValue);
    }

    @Override
    public int readParamAsInt(String aSectionName, String aParamName) throws EAppConfigException {
        final String key = createKeyName(aSectionName, aParamName);
        if (!sprefs.contains(key)) throw new EAppConfigException("B\u0142\u0105d odczytu parametru " + key);
        // The 0 fallback is only reached if the key vanishes after the contains() check.
        return sprefs.getInt(key, 0);
    }

    @Override
    public int readParamAsIntWithDefault(String aSectionName, String aParamName, int aParamDefault) {
        final String key = createKeyName(aSectionName, aParamName);

        // Same pattern as the boolean variant: store the default, apply the whole editor, return
        // the default.
        if (!sprefs.contains(key)) {
            // je¿eli nie istnieje to zapisanie wartoœci domyœlnej
            editor.putInt(createKeyName(aSectionName, aParamName), aParamDefault);
            editor.apply();
            return aParamDefault;
        }
        return sprefs.getInt(key, aParamDefault);
    }

    //--- wartoœæ tablica bajtów ---//
    @Override
    public void writeParamAsByteTab(String aSectionName, String aParamName, byte[] aParamValue) throws EAppConfigException {
        // The byte array is saved as a string entry, the text TTools.bytes2HexString returns, so
        // it also shares the staged-until-apply behaviour.
        writeParamAsString(aSectionName, aParamName, TTools.bytes2HexString(aParamValue));
    }

    @Override
    public byte[] readParamAsByteTab(String aSectionName, String aParamName) throws EAppConfigException {
        final String key = createKeyName(aSectionName, aParamName);
        if (!sprefs.contains(key)) throw new EAppConfigException("B\u0142\u0105d odczytu parametru " + key);
        // The stored string is decoded with TTools.hexString2Bytes, the counterpart of the encoder
        // used by writeParamAsByteTab.
        return TTools.hexString2Bytes(sprefs.getString(key, ""));
    }

    @Override
    public byte[] readParamAsByteTabWithDefault(String aSectionName, String aParamName, byte[] aParamDefault) {
        final String key = createKeyName(aSectionName, aParamName);
        if (!sprefs.contains(key)) {
            // je¿eli nie istnieje to zapisanie wartoœci domyœlnej
            try {
                // Any EAppConfigException from this write is ignored, and the default is returned
                // either way.
                writeParamAsByteTab(aSectionName, aParamName, aParamDefault);
                editor.apply();
            } catch (EAppConfigException e) {
            }
            return aParamDefault;
        } else {
            try {
                return readParamAsByteTab(aSectionName, aParamName);
            } catch (EAppConfigException e) {
                // Reached only if the read throws despite the key existing; the caller's default
                // array is returned.
                return aParamDefault;
            }
        }
    }


    @Override
    public void backupToFile(String aBackupFileName) throws EAppConfigException {
        // w Androidzie nieobslugiwane
    }

    @Override
    public void removeParamGroupByMask(String aSectionName, String aParamNameMask) throws EAppConfigException {
        // w tym konfiguratorze nieobs³ugiwane
    }

    @Override
    public void removeParam(String aSectionName, String aParamName) throws EAppConfigException {
        // The removal is only staged; the key stays readable until the editor is applied.
        editor.remove(createKeyName(aSectionName, aParamName));
    }

    @Override
    public String readUserParamAsString(String aSectionName, String aParamName, String aDefault) throws EAppConfigException {
        return null;
    }

    // zapis do SharedPreferences
    @Override
    public void commit() throws EAppConfigException {
        // apply() queues the write and returns without waiting for the storage write to finish.
        editor.apply();
    }

    @Override
    public void setAutoCommit(boolean aIsAutocommit) {
    }

}
