/*
 * Reads and writes playlist rows in the PlayList table through a DatabaseHelper given to its
 * constructor. Records travel as maps from column name to string value: withTitle builds the
 * single-column map that insert and updateTitle pass on, while queryPage, find and remove forward
 * the table name and row id unchanged.
 */
package com.player.db;

import com.app.db.DatabaseHelper;
import com.app.base.common.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayListDao {

    /**
     * Read only by the no-argument constructor, which passes it on to the String constructor.
     */
    public static String basePath = ".\\";
    public static String tableName = "PlayList";
    public static String titleColumn = "Title", playingIdColumn = "PlayingId", playingAtColumn = "PlayingAt";
    public static Logger logger;
    private DatabaseHelper db = null;

    public PlayListDao() {
        this(basePath);
    }

    public PlayListDao(String path) {
        // No helper is attached here.
    }

    public PlayListDao(DatabaseHelper aDb) {
        db = aDb;
    }

    /**
     * Returns a new map on each call, pairing each column name with a type string, so a caller may
     * alter it without affecting later calls.
     */
    public static Map<String, String> columns() {
        Map<String, String> columns = new HashMap<>();
        columns.put("Created", "DATETIME");
        columns.put("Modified", "DATETIME");
        columns.put(playingAtColumn, "INTERGER");
        columns.put(titleColumn, "TEXT");
        columns.put(playingIdColumn, "BIGINT");
        return columns;
    }

    /**
     * Writes the title into rec itself and returns that map, or a new map when rec is null, so
     * further columns can be chained onto one record.
     */
    public static Map<String, String> withTitle(Map<String, String> rec, String title) {
        Map<String, String> newRec = rec;
        if (newRec == null)
            newRec = new HashMap<String, String>();
        newRec.put(titleColumn, title);
        return newRec;
    }

    public long insert(String title) {
        Map<String, String> rec = withTitle(null, title);
        return db.insertRow(tableName, rec);
    }

    public List<Map<String, String>> queryPage(int aCount, String aOrderBy) {
        return db.queryRecent(tableName, aCount, aOrderBy);
    }

    public Map<String, String> find(long aId) {
        return db.findRow(tableName, aId);
    }

    public boolean updateTitle(long aId, String title) {
        Map<String, String> rec = withTitle(null, title);
        return db.updateRow(tableName, rec, aId);
    }

    public int remove(long aId) {
        return db.deleteRow(tableName, aId);
    }

}
