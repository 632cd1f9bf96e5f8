/*
 * Keeps named settings as string values in the Setting table and reads them back converted to
 * long, int, boolean or string. Writes first update the Modified time and value of the row with
 * that name whose RefObject and RefId are both null. Only when no row changes do they fall back to
 * a guarded insert. Each getter asks queryFiltered for one row matching the name and returns a
 * fixed default (-1, false or null) when no row, no value or no parsable value is found.
 */
package com.app.db;

import android.content.ContentValues;

import com.app.base.common.Logger;
import com.app.core.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingStore {
    public static Logger logger;

    /**
     * Default datastore path
     */
    public static String defaultPath = ".\\";

    public static String tableName = "Setting";

    public static String nameColumn = "Name";
    public static String valueColumn = "Value";
    public static String dbTypeColumn = "DbType";
    public static String refIdColumn = "RefId";
    public static String refObjectColumn = "RefObject";

    private DatabaseHelper database = null;

    public SettingStore() {
        this(defaultPath);
    }

    public SettingStore(DatabaseHelper database) {
        this.database = database;
    }

    public SettingStore(String defaultPath) {
    }

    /**
     * Column types keyed by column name, registered by AppDatabase together with its Setting
     * create statement; unlike the result table, RefId has no :REF suffix.
     */
    public static Map<String, String> schema(){
        Map<String, String> schema = new HashMap<>();
        schema.put("Created", "DATETIME");
        schema.put("Modified", "DATETIME");

        schema.put(refIdColumn, "BIGINT");

        schema.put(nameColumn, "TEXT");
        schema.put(valueColumn, "TEXT");
        schema.put(dbTypeColumn, "TEXT");
        schema.put(refObjectColumn, "TEXT");
        return schema;
    }

    /**
     * The filter map holds only the name, while the key list also names RefObject and RefId, which
     * the map gives no value; queryFiltered decides how those keys are matched. A missing row, a
     * missing or empty value, or text such as 12.5 that Long.parseLong rejects all give -1, so a
     * stored -1 cannot be told apart from an absent setting.
     */
    public long getLong(String key) {
        List<String> keys = new ArrayList<>();
        Map<String, String> entries = new HashMap<>();

        entries.put(nameColumn, key);
        keys.add(nameColumn);

        keys.add(refObjectColumn);
        keys.add(refIdColumn);

        List<Map<String, String>> queryMaps = new ArrayList<>();
        queryMaps.add(entries);

        List<Map<String, String>> maps = this.database.queryFiltered(tableName, queryMaps, keys, 1, null);
        if (maps == null || maps.isEmpty()) {
            return -1;
        }

        if (!maps.get(0).containsKey(valueColumn)) {
            return -1;
        }

        try {
            String result = maps.get(0).get(valueColumn);
            if (!FileUtils.isEmptyString(result)) {
                return Long.parseLong(result);
            }
        } catch (Exception ex) {
            if (this.logger != null ) {
                this.logger.error(ex.getMessage());
            }
        }

        return -1;
    }

    /**
     * Inserts through INSERT ... SELECT with a NOT EXISTS check, so no second row with that name
     * and null RefObject and RefId is created even if one appeared after the update in put found
     * nothing. Name and value are bound as the first two arguments and the name again as the third
     * for the check. The timestamp is written into the SQL text as both Created and Modified.
     */
    public void insertIfAbsent(String name, String value) {
        String ts = FileUtils.getUtcTimestamp(FileUtils.defaultParseFormat);

        String sql = String.format("INSERT INTO %s (%s, %s, %s, %s) ", tableName, nameColumn, valueColumn, "Created", "Modified");
        sql += String.format( " SELECT ? as %s, ? as %s, '%s' as %s, '%s' as %s ", nameColumn, valueColumn, ts, "Created", ts, "Modified");
        sql += String.format( " WHERE NOT EXISTS(SELECT 1 FROM %s WHERE %s = ? AND %s IS NULL AND %s IS NULL );  ", tableName, nameColumn, refObjectColumn, refIdColumn);

        Object[] args = new Object[3];
        args[0] = name;
        args[1] = value;
        args[2] = name;
        this.database.execute(sql, args);
    }

    /**
     * Same lookup as getLong; values beyond int range or non-integer text fail Integer.parseInt,
     * are logged when a logger is set, and give -1.
     */
    public int getInt(String key) {
        List<String> keys = new ArrayList<>();
        Map<String, String> entries = new HashMap<>();

        entries.put(nameColumn, key);
        keys.add(nameColumn);

        keys.add(refObjectColumn);
        keys.add(refIdColumn);

        List<Map<String, String>> queryMaps = new ArrayList<>();
        queryMaps.add(entries);

        List<Map<String, String>> maps = this.database.queryFiltered(tableName, queryMaps, keys, 1, null);
        if (maps == null || maps.isEmpty()) {
            return -1;
        }

        if (!maps.get(0).containsKey(valueColumn)) {
            return -1;
        }

        try {
            String result = maps.get(0).get(valueColumn);
            if (!FileUtils.isEmptyString(result)) {
                return Integer.parseInt(result);
            }
        } catch (Exception ex) {
            if (this.logger != null ) {
                this.logger.error(ex.getMessage());
            }
        }

        return -1;
    }

    /**
     * The update matches only the unscoped row for the key and sets Value and a fresh UTC Modified
     * time, leaving Created alone. Zero updated rows means no such row exists yet, so
     * insertIfAbsent creates it.
     */
    public void put(String key, String value) {
        ContentValues values = new ContentValues();
        String ts = FileUtils.getUtcTimestamp(FileUtils.defaultParseFormat);

        values.put("Modified", ts);
        values.put(valueColumn, value);

        int updated = this.database.getWritableDatabase().update(tableName, values, String.format(" %s = ? AND %s IS NULL AND %s IS NULL ", nameColumn, refObjectColumn, refIdColumn), new String[] { key } );

        if (updated <= 0) {
            this.insertIfAbsent(key, value);
        }
    }

    /**
     * Same lookup as getLong; Boolean.parseBoolean returns true only for "true" in any letter
     * case, so yes or 1 read as false, and it never throws.
     */
    public boolean getBoolean(String key) {
        List<String> keys = new ArrayList<>();
        Map<String, String> entries = new HashMap<>();

        entries.put(nameColumn, key);
        keys.add(nameColumn);

        keys.add(refObjectColumn);
        keys.add(refIdColumn);

        List<Map<String, String>> queryMaps = new ArrayList<>();
        queryMaps.add(entries);

        List<Map<String, String>> maps = this.database.queryFiltered(tableName, queryMaps, keys, 1, null);
        if (maps == null || maps.isEmpty()) {
            return false;
        }

        if (!maps.get(0).containsKey(valueColumn)) {
            return false;
        }

        try {
            String result = maps.get(0).get(valueColumn);
            if (!FileUtils.isEmptyString(result)) {
                return Boolean.parseBoolean(result);
            }
        } catch (Exception ex) {
            if (this.logger != null ) {
                this.logger.error(ex.getMessage());
            }
        }

        return false;
    }

    /**
     * Same lookup as getLong, but an empty value is returned as stored rather than replaced by a
     * default; null means no row or no value column.
     */
    public String getString(String key) {
        List<String> keys = new ArrayList<>();
        Map<String, String> entries = new HashMap<>();

        entries.put(nameColumn, key);
        keys.add(nameColumn);

        keys.add(refObjectColumn);
        keys.add(refIdColumn);

        List<Map<String, String>> queryMaps = new ArrayList<>();
        queryMaps.add(entries);

        List<Map<String, String>> maps = this.database.queryFiltered(tableName, queryMaps, keys, 1, null);
        if (maps == null || maps.isEmpty()) {
            return null;
        }

        if (!maps.get(0).containsKey(valueColumn)) {
            return null;
        }

        try {
            String result = maps.get(0).get(valueColumn);
            return result;
        } catch (Exception ex) {
            if (this.logger != null ) {
                this.logger.error(ex.getMessage());
            }
        }

        return null;
    }
}
