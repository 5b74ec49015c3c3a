/*
 * Reads serial entries from an SQLite database with four tables of the same shape, one per
 * SerialKey, plus a StructureVersion table. loadSerial looks up a name and two derived names in
 * one table. It combines their _value columns into a SerialInfo with optional dates and a count.
 * The nested helper creates the tables. On upgrade it prefers the version stored in
 * StructureVersion over the one it is given, then creates whatever tables that version lacks.
 */
package pl.com.galnolix.android.serial;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pl.com.galnolix.common.text.StringUtils;
import pl.com.galnolix.datetime.CalendarDate;
import pl.com.galnolix.datetime.DateFactory;
import pl.com.galnolix.datetime.DateFormatException;

public class SerialStorage {
    private SQLiteDatabase database;
    private SerialDbHelper dbHelper;

    /**
     * Each constant's value is the name of its table.
     */
    public enum SerialKey {
        Serial("serial"),
        SerialCloud("serialCloud"),
        SerialKsManager("serialKsManager"),
        SerialElzab("serialElzab");

        private final String value;
        SerialKey(String key) {
            value = key;
        }
    }

    /**
     * _no is an autoincrement key; the other columns have no declared type, so SQLite keeps values
     * as given.
     */
    private static String createTableSql(SerialKey key) {
        return "CREATE TABLE " + key.value + " (" +
                "_no integer PRIMARY KEY autoincrement," +
                "_name," +
                "_value," +
                "_group," +
                "_protect);";
    }

    /**
     * Reads only the first 8 characters, as yyyyMMdd, so a 12-character string is cut to 8 before
     * parsing. 18991230 (compared case-insensitively) and blank input give null instead of a date;
     * other unparsable text throws DateFormatException.
     */
    private CalendarDate parseDate(String str) throws DateFormatException {
        if (str.length() > 8) {
            str = str.substring(0, 8);
        }

        if (str.compareToIgnoreCase("18991230") == 0) {
            return null;
        } else if (str.trim().length() == 0) {
            return null;
        } else {
            return DateFactory.fromPattern("yyyyMMdd", str);
        }
    }

    /**
     * Result of loadSerial: the raw value, its parsed date for date entries, the parsed demo date
     * and the count, each null or 0 when missing.
     */
    public class SerialInfo {
        private String             value;
        private CalendarDate serialDate;
        private CalendarDate demoDate;
        private int          count;

        SerialInfo(String value, CalendarDate serialDate,
                   CalendarDate demoDate, int count) {
            this.value = value;
            this.serialDate = serialDate;
            this.demoDate = demoDate;
            this.count = count;
        }

        public String getValue() {
            return value;
        }

        public CalendarDate getSerialDate() {
            return serialDate;
        }

        public CalendarDate getDemoDate() {
            return demoDate;
        }
    }

    /**
     * Returns a cursor already on the first row whose _name matches, or null when none does. The
     * DISTINCT projection puts _value at index 1, which loadSerial reads.
     */
    private Cursor querySerial(SerialKey key, String name) {
        database = dbHelper.getWritableDatabase();

        Cursor cursor = database.query(true, key.value,
                new String[] {"_name", "_value", "_group", "_protect"},
                "_name=?", new String[]{name}, null, null, null,
                null);

        if ((cursor != null) && (cursor.moveToFirst())) {
            dbHelper.close();
        } else {
            if (cursor != null) {
                dbHelper.close();
                cursor.close();
            }

            cursor = null;
        }
        return cursor;
    }

    private static String updateVersionSql(int version) {
        return "UPDATE StructureVersion SET Version = " + version + ";";
    }

    private static String createVersionTableSql() {
        // Version is a text column used as the primary key, so the table holds one row per
        // distinct version value.
        return "CREATE TABLE StructureVersion (Version text(40) not null, constraint PK_STRUCTUREVERSION primary key (Version));";
    }

    private static String insertVersionSql() {
        // 5 matches the newest schema step handled by onUpgrade.
        return "INSERT INTO StructureVersion VALUES(5);";
    }

    /**
     * Returns null when the base name has no row; the two derived rows are optional. For example,
     * if only the base row exists, the result has a null demo date and count 0.
     */
    SerialStorage.SerialInfo loadSerial(SerialKey key, String addonName) {
        Cursor pipeJob = null;
        Cursor demoJob = null;
        Cursor countJob = null;
        SerialStorage.SerialInfo serialInfo = null;

        try {
            pipeJob = querySerial(key, addonName);
            demoJob = querySerial(key, addonName + "_DataDemo");
            countJob = querySerial(key, addonName + "_IloscStanowisk");

            if (pipeJob != null) {
                String serial = pipeJob.getString(1);
                CalendarDate serialDate = null;

                // Only these four names hold dates in _value; for any other name serialDate stays
                // null.
                if (addonName.equals("DataSerializacji") ||
                        addonName.equals("DataExpDemo") ||
                        addonName.equals("DataUpgrade") ||
                        addonName.equals("DataExpDemoLite")) {
                    try {
                        serialDate = parseDate(serial);
                    } catch (DateFormatException e) {
                        // A malformed date gives null instead of failing the lookup; the demo date
                        // below does the same.
                        serialDate = null;
                    }
                }

                CalendarDate demoDate = null;

                if (demoJob != null) {
                    try {
                        demoDate = parseDate(demoJob.getString(1));
                    } catch (DateFormatException e) {
                    }
                }

                int count = 0;

                if (countJob != null) {
                    count = countJob.getInt(1);
                }

                serialInfo = new SerialStorage.SerialInfo(serial, serialDate,
                        demoDate, count);
            }
        } finally {
            // Every cursor is closed even if reading or parsing throws.
            if (pipeJob != null) pipeJob.close();
            if (demoJob != null) demoJob.close();
            if (countJob != null) countJob.close();
        }

        return serialInfo;
    }

    private static class SerialDbHelper extends SQLiteOpenHelper {
        protected SerialDbHelper() {
            super((Context) null, (String) null, 0, (SQLiteDatabase.OpenParams) null);
        }

        /**
         * Lets a CREATE TABLE for an existing table pass by matching SQLite's error text; any
         * other failure is rethrown.
         */
        private void execIgnoreExisting(SQLiteDatabase db, String sql) {
            try {
                db.execSQL(sql);
            } catch (Exception error) {
                if (!error.getLocalizedMessage().contains("already exists (code 1): , while compiling: CREATE TABLE")) {
                    throw error;
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Creates the full current schema in one pass and records version 5 in
            // StructureVersion.
            execIgnoreExisting(sqLiteDatabase, createTableSql(SerialKey.Serial));
            execIgnoreExisting(sqLiteDatabase, createTableSql(SerialKey.SerialCloud));
            execIgnoreExisting(sqLiteDatabase, createTableSql(SerialKey.SerialKsManager));
            execIgnoreExisting(sqLiteDatabase, createTableSql(SerialKey.SerialElzab));
            execIgnoreExisting(sqLiteDatabase, createVersionTableSql());
            execIgnoreExisting(sqLiteDatabase, insertVersionSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            // A positive stored StructureVersion value replaces the old version passed in and is
            // written back with setVersion. Any failure here, such as a missing table, is ignored
            // and the passed version is kept.
            try {
                Cursor cursor = sqLiteDatabase.rawQuery("Select Version from StructureVersion", null);
                if(cursor.getCount()>0) {
                    // Moves from before the first row onto it.
                    cursor.moveToNext();
                    int index = cursor.getColumnIndex("Version");
                    int loadedDbVersion = 0;
                    if (index >= 0) {
                        loadedDbVersion = StringUtils.parseIntOrDefault(cursor.getString(index), 0);
                    }
                    if (loadedDbVersion > 0) {
                        sqLiteDatabase.setVersion(loadedDbVersion);
                        i = loadedDbVersion;
                    }
                }
                cursor.close();
            } catch (Exception e) {
                // ignorujemy
            }

            // Steps run cumulatively from the effective old version: from 1 to 5 all four run, and
            // from 3 to 5 only the fourth-table and version steps run. SerialCloud is created only
            // when starting from exactly 1.
            if(i == 1 && i1 > 1) {
                execIgnoreExisting(sqLiteDatabase, createTableSql(SerialKey.SerialCloud));
            }

            if(i < 3 && i1 >= 3) {
                execIgnoreExisting(sqLiteDatabase, createTableSql(SerialKey.SerialKsManager));
            }

            if(i < 4 && i1 >= 4) {
                execIgnoreExisting(sqLiteDatabase, createTableSql(SerialKey.SerialElzab));
            }

            if(i < 5 && i1 >= 5) {
                execIgnoreExisting(sqLiteDatabase, createVersionTableSql());
                execIgnoreExisting(sqLiteDatabase, insertVersionSql());
                // Creates and fills StructureVersion, then sets its row to 5.
                execIgnoreExisting(sqLiteDatabase, updateVersionSql(5));
            }
        }

        /**
         * An empty body replaces SQLiteOpenHelper's default, which throws on downgrade, so a lower
         * version opens with the schema untouched.
         */
        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        }
    }
}
