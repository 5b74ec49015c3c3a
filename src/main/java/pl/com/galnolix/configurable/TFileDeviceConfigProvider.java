/*
 * Stores device configuration in a single-section config store. A Devices string list records
 * which numeric ids exist for each class name, and each device parameter is kept under a key built
 * as id_class_shortName. getDevices parses the Devices entries into descriptions and also loads
 * them into the in-memory buffer map. insertParams and deleteParams change that buffer and rewrite
 * Devices from it through writeDevicesMap, so getDevices must run first or entries of other
 * classes vanish from Devices on the next write. New ids come from a Counter value read at
 * construction and persisted on each allocation.
 */
package pl.com.galnolix.configurable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.EAppConfigException;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;

public class TFileDeviceConfigProvider implements IDeviceConfigProvider {

  private static String COUNTER = "Counter";
  private static String DEVICES = "Devices";
  /**
   * Maps each class name to its device ids, mirroring Devices; getDevices and insertParams fill
   * it, and it is the only source writeDevicesMap serializes.
   */
  private HashMap<String, ArrayList<Integer>> buffer = new HashMap<>();
  private ISIngleSectionConfigParams fileConfig = null;
  private IEventJournal logger = null;
  /**
   * Last id handed out: the stored Counter value, or 0 when the key is absent, so the first id
   * allocated on a fresh store is 1.
   */
  private int counter = 0;

  public TFileDeviceConfigProvider(ISIngleSectionConfigParams fileConfig, IEventJournal logger) {
    this.fileConfig = fileConfig;
    this.logger = logger;
    this.counter = this.fileConfig.readParamAsIntWithDefault(COUNTER, counter);
  }

  @Override
  public IDeviceConfigProvider.IDeviceDescription[] getDevices(IDeviceConfigProvider.DeviceType type) {
    //TODO Filtrowanie typów urządzeń nie jest na razie obsługiwane !
    String[] devices = fileConfig.readParamAsStringsWithDefault(DEVICES, new String[0]);
    ArrayList<TFileDeviceConfigProvider.DeviceDescription> result = new ArrayList<>();
    for (String device : devices) {
      // Each entry has the form className:id[:id...]; for example "Printer:3:7" yields two
      // descriptions, (Printer,3) and (Printer,7).
      String[] parts = device.split("[:]");
      // An entry without a colon carries no id and is only logged as undecodable.
      if (parts.length > 1) {
        for (int i = 1; i < parts.length; i++) {
          try {
            TFileDeviceConfigProvider.DeviceDescription dd = new TFileDeviceConfigProvider.DeviceDescription();
            dd.className = parts[0];
            // A non-numeric id throws NumberFormatException, caught below, so only that one id is
            // skipped and the rest of the entry still loads.
            dd.id = Integer.parseInt(parts[i]);
            ArrayList<Integer> idList = buffer.get(parts[0]);
            if (idList == null) {
              idList = new ArrayList<>();
            }
            // Keeps the buffer free of duplicates when getDevices runs more than once or an entry
            // repeats an id; the description itself is still added to result.
            if (!idList.contains(dd.id)) {
              idList.add(dd.id);
            }
            // put is needed because a newly created list is not yet in the map.
            buffer.put(parts[0], idList);
            result.add(dd);
          } catch (RuntimeException ex) {
            logger.logEvent(Level.SEVERE, "Nie mo\u017cna poprawnie zdekodowa\u0107 szczeg\u00f3\u0142owej konfiguracji urz\u0105dzenia o indeksie [" + i + "]: " + device);
          }
        }
      } else {
        logger.logEvent(Level.SEVERE, "Nie mo\u017cna poprawnie zdekodowa\u0107 konfiguracji urz\u0105dzenia: " + device);
      }
    }
    return result.toArray(new IDeviceConfigProvider.IDeviceDescription[result.size()]);
  }

  @Override
  public void readParams(int deviceId, String className, ISingleParamDef[] paramRecs) {
    // Keys follow id_class_shortName; for example, parameter baud of device 5 of class Printer is
    // read from key 5_Printer_baud.
    String prefix = String.valueOf(deviceId) + "_" + className + "_";
    for (ISingleParamDef par : paramRecs) {
      String paramName = prefix + par.getShortName();
      String defValue = par.getDefaultValue();

      // Indexed lists are stored as an index into getValuesList rather than as label text.
      if (par.getType() == ISingleParamDef.ParamValueType.vt_IndexedList) {
        String[] labels = par.getValuesList();
        boolean found = false;
        int valId = 0;
        // Case-insensitive lookup of the default label; when the default matches no label, index 0
        // is used as the fallback.
        for (int i = 0; i < labels.length; i++) {
          if (labels[i].compareToIgnoreCase(defValue) == 0) {
            valId = i;
            found = true;
            break;
          }
        }
        // A stored index wins over the default; for example, labels {A,B,C} with default "b" give
        // 1 unless the key holds another number.
        valId = fileConfig.readParamAsIntWithDefault(paramName, found == true ? valId : 0);
        par.setValueIndex(valId);
      } else {
        String value = fileConfig.readParamAsStringWithDefault(paramName, defValue);
        par.setValue(value);
      }
    }
  }

  @Override
  public void updateParams(int deviceId, String className, ISingleParamDef[] paramRecs) throws IConfigurableDeviceBase.EDeviceBase {
    String prefix = String.valueOf(deviceId) + "_" + className + "_";

    try {
      for (ISingleParamDef par : paramRecs) {
        String paramName = prefix + par.getShortName();

        // Mirrors readParams: indexed lists are written as their index and all other types as
        // text, under the same key scheme.
        if (par.getType() != ISingleParamDef.ParamValueType.vt_IndexedList) {
          fileConfig.writeParamAsString(paramName, par.getValue());
        } else {
          fileConfig.writeParamAsInt(paramName, par.getValueIndex());
        }
      }
    } catch (EAppConfigException ex) {
      logger.logEvent(Level.SEVERE, "B\u0142\u0105d podczas updatu: " + prefix, ex);
      throw new IConfigurableDeviceBase.EDeviceBase("B\u0142\u0105d updatu parametr\u00f3w", ex);
    }
  }

  @Override
  public void deleteParams(int deviceId, String className, ISingleParamDef[] paramRecs) throws IConfigurableDeviceBase.EDeviceBase {
    String prefix = String.valueOf(deviceId) + "_" + className + "_";

    try {
      for (ISingleParamDef par : paramRecs) {
        String paramName = prefix + par.getShortName();
        fileConfig.removeParam(paramName);
      }

      // Removes the id from whichever class lists hold it and rewrites Devices after each removal;
      // writeDevicesMap leaves out a list that becomes empty.
      for (ArrayList<Integer> list : buffer.values()) {
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i) == deviceId) {
            list.remove(i);
            writeDevicesMap();
          }
        }
      }
    } catch (EAppConfigException ex) {
      logger.logEvent(Level.SEVERE, "B\u0142\u0105d podczas kasowania: " + prefix, ex);
      throw new IConfigurableDeviceBase.EDeviceBase("B\u0142\u0105d kasowania parametr\u00f3w", ex);
    }
  }

  @Override
  public int insertParams(String className, String paramSectionName, ISingleParamDef[] paramRecs) throws IConfigurableDeviceBase.EDeviceBase {
    try {
      // The id is allocated and persisted before any parameter is written, so an insert that fails
      // afterwards still consumes the id.
      int deviceId = getNextValue();
      // Keys use paramSectionName while the Devices map uses className, so readParams,
      // updateParams and deleteParams must receive paramSectionName as their class name to reach
      // these keys.
      String prefix = String.valueOf(deviceId) + "_" + paramSectionName + "_";
      for (ISingleParamDef par : paramRecs) {
        String paramName = prefix + par.getShortName();

        if (par.getType() != ISingleParamDef.ParamValueType.vt_IndexedList) {
          fileConfig.writeParamAsString(paramName, par.getValue());
        } else {
          fileConfig.writeParamAsInt(paramName, par.getValueIndex());
        }
      }

      // Obsługa mapy definicji urządzeń !
      ArrayList<Integer> list = this.buffer.get(className);
      if (list == null)
        list = new ArrayList<>();

      list.add(deviceId);
      this.buffer.put(className, list);
      // Persists the updated map so the new id appears in Devices.
      writeDevicesMap();

      return deviceId;
    } catch (EAppConfigException ex) {
      logger.logEvent(Level.SEVERE, "B\u0142\u0105d dodania parametr\u00f3w: " + className, ex);
      throw new IConfigurableDeviceBase.EDeviceBase("B\u0142\u0105d dodania parametr\u00f3w", ex);
    }
  }

  /**
   * Increments and then persists, so ids continue from the stored Counter plus one; synchronized
   * serializes concurrent allocations on this instance.
   */
  private synchronized int getNextValue() throws EAppConfigException {
    counter++;
    fileConfig.writeParamAsInt(COUNTER, counter);
    return counter;
  }

  /**
   * Serializes buffer back into className:id:id strings; for example, Printer with [3,7] becomes
   * "Printer:3:7", and classes with no ids are omitted. Entry order follows HashMap iteration, not
   * insertion.
   */
  private void writeDevicesMap() throws EAppConfigException {
    ArrayList<String> list = new ArrayList<>();

    for (Map.Entry<String, ArrayList<Integer>> entry : buffer.entrySet()) {
      String params = entry.getKey();
      for (Integer val : entry.getValue()) {
        params = params + ":" + val;
      }
      if (entry.getValue().size() > 0)
        list.add(params);
    }

    fileConfig.writeParamAsStrings(DEVICES, list.toArray(new String[list.size()]));
  }

  /**
   * Plain holder whose fields getDevices fills one by one.
   */
  private class DeviceDescription implements IDeviceConfigProvider.IDeviceDescription {

    String className = "";
    int id = 0;

    @Override
    public String getClassName() {
      return className;
    }

    @Override
    public int getId() {
      return id;
    }
  }

}
