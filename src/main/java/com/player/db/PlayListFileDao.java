/*
 * Keeps the files that belong to each playlist in the PlayListFile table, one row per playlist id
 * and file path, through a DatabaseHelper given to the constructor. Each static with* helper
 * writes one column as a string into a map, creating the map when passed null, and the instance
 * methods chain them to build both row values and match records. A match record is paired with a
 * list of key names that says which of its columns must match, as in count, delete, lastIndex and
 * addFiles. addFiles relies on lastIndex to number new rows within their playlist.
 */
package com.player.db;

import com.app.db.DatabaseHelper;
import com.app.base.common.Logger;
import com.app.core.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayListFileDao {

    public static String basePath = ".\\";
    public static String tableName = "PlayListFile";
    public static String playListIdColumn = "PlayListId", filePathColumn = "FilePath", titleColumn = "Title";
    /**
     * PriIdx holds a file's position within its playlist; Progress and FailAt are written as 0
     * when addFiles first inserts a row.
     */
    public static String messageColumn = "Message", indexColumn = "PriIdx", failAtColumn = "FailAt", progressColumn = "Progress";
    public static Logger logger;
    private DatabaseHelper db = null;

    public PlayListFileDao() {
        this(basePath);
    }

    public PlayListFileDao(String path) {
        // No helper is attached here.
    }

    public PlayListFileDao(DatabaseHelper aDb) {
        db = aDb;
    }

    public static Map<String, String> columns() {
        Map<String, String> columns = new HashMap<>();
        columns.put("Created", "DATETIME");
        columns.put("Modified", "DATETIME");
        columns.put(playListIdColumn, "BIGINT:REF");
        columns.put(indexColumn, "INTERGER");
        columns.put(failAtColumn, "INTERGER");
        columns.put(progressColumn, "INTERGER");
        columns.put(messageColumn, "TEXT");
        columns.put(titleColumn, "TEXT");
        columns.put(filePathColumn, "TEXT");
        return columns;
    }

    public static Map<String, String> withTitle(Map<String, String> rec, String title) {
        Map<String, String> newRec = rec;
        if (newRec == null)
            newRec = new HashMap<String, String>();
        newRec.put(titleColumn, title);
        return newRec;
    }

    /**
     * Numbers are stored as decimal strings because records are string maps; for example a value
     * of 37 is put as "37".
     */
    public static Map<String, String> withProgress(Map<String, String> rec, int val) {
        Map<String, String> newRec = rec;
        if (newRec == null)
            newRec = new HashMap<String, String>();
        newRec.put(progressColumn, Integer.toString(val));
        return newRec;
    }

    public static Map<String, String> withPlayListId(Map<String, String> rec, long playListId) {
        Map<String, String> newRec = rec;
        if (newRec == null)
            newRec = new HashMap<String, String>();
        newRec.put(playListIdColumn, Long.toString(playListId));
        return newRec;
    }

    public static Map<String, String> withFilePath(Map<String, String> rec, String filePath) {
        Map<String, String> newRec = rec;
        if (newRec == null)
            newRec = new HashMap<String, String>();
        newRec.put(filePathColumn, filePath);
        return newRec;
    }

    public static Map<String, String> withFailAt(Map<String, String> rec, int failAt) {
        Map<String, String> newRec = rec;
        if (newRec == null)
            newRec = new HashMap<String, String>();
        newRec.put(failAtColumn, Integer.toString(failAt));
        return newRec;
    }

    public static Map<String, String> withIndex(Map<String, String> rec, int index) {
        Map<String, String> newRec = rec;
        if (newRec == null)
            newRec = new HashMap<String, String>();
        newRec.put(indexColumn, Integer.toString(index));
        return newRec;
    }

    /**
     * Inserts each path not yet stored for the playlist and returns how many rows were added. Each
     * path is first looked up by playlist id and file path with a limit of 1, and a hit skips it.
     * Example: with the playlist's highest PriIdx at 4 and paths [a, b] where a already exists,
     * only b is inserted, at position 5, and 1 is returned. A path repeated inside paths is
     * inserted once, because the later lookup runs after the earlier insert.
     */
    public int addFiles(long playListId, List<String> paths) {
        List<String> matchKeys = new ArrayList<>();
        matchKeys.add(playListIdColumn);
        matchKeys.add(filePathColumn);
        List<Map<String, String>> matchValues = new ArrayList<>();
        int count = 0;
        for (String filePath : paths) {
            Map<String, String> rec = withPlayListId(null, playListId);
            withFilePath(rec, filePath);
            // The one-element match list is reused, so it is emptied before it holds the current
            // path's record.
            matchValues.clear();
            matchValues.add(rec);
            List<Map<String, String>> fRecs = db.queryFiltered(tableName, matchValues, matchKeys, 1, null);
            if (fRecs != null && fRecs.size() != 0)
                continue;
            // lastIndex is asked again for every inserted row, so consecutive new files get
            // consecutive positions.
            withIndex(rec, lastIndex(playListId) + 1);
            withFailAt(rec, 0);
            withProgress(rec, 0);
            db.insertRow(tableName, rec);
            count++;
        }
        return count;
    }

    /**
     * Counts rows whose PlayListId equals the given id, matching only on that key of the record.
     */
    public long count(long playListId) {
        Map<String, String> rec = withPlayListId(null, playListId);
        List<Map<String, String>> values = new ArrayList<>();
        values.add(rec);
        List<String> keys = new ArrayList<>();
        keys.add(playListIdColumn);
        return db.countWhere(tableName, values, keys);
    }

    /**
     * A playlist id of 0 or less returns rows from every playlist; otherwise only rows of that
     * playlist, at most aCount of them.
     */
    public List<Map<String, String>> queryPage(long aPlayListId, int aCount, String aOrderBy) {
        List<Map<String, String>> recs;
        if (aPlayListId <= 0) {
            if (FileUtils.isEmptyString(aOrderBy))
                aOrderBy = String.format(" %s DESC, %s ASC, %s DESC ", playListIdColumn, indexColumn, "rowid");
            recs = db.queryFiltered(tableName, null, null, aCount, aOrderBy);
        } else {
            Map<String, String> pl = withPlayListId(null, aPlayListId);
            List<Map<String, String>> matchValues = new ArrayList<>();
            matchValues.add(pl);
            List<String> matchKeys = new ArrayList<>();
            matchKeys.add(playListIdColumn);

            if (FileUtils.isEmptyString(aOrderBy))
                aOrderBy = String.format("", indexColumn, "rowid");
            recs = db.queryFiltered(tableName, matchValues, matchKeys, aCount, aOrderBy);
        }
        return recs;
    }

    public boolean updateIndex(long aId, int index) {
        Map<String, String> rec = withIndex(null, index);
        return db.updateRow(tableName, rec, aId);
    }

    public boolean updateTitle(long aId, String title) {
        Map<String, String> rec = withTitle(null, title);
        return db.updateRow(tableName, rec, aId);
    }

    public boolean updateFilePath(String aFilePath, long aId) {
        Map<String, String> rec = withFilePath(null, aFilePath);
        return db.updateRow(tableName, rec, aId);
    }

    public Map<String, String> find(long aId) {
        return db.findRow(tableName, aId);
    }

    /**
     * Finds the playlist's highest PriIdx by sorting on it descending with a limit of 1. Returns 0
     * when the playlist has no rows or that row's index is missing or empty, so the first file
     * added to an empty playlist gets position 1; a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public int lastIndex(long playListId) {
        String aOrderBy = String.format(" %s DESC ", indexColumn);
        Map<String, String> pl = withPlayListId(null, playListId);
        List<Map<String, String>> matchValues = new ArrayList<>();
        matchValues.add(pl);
        List<String> matchKeys = new ArrayList<>();
        matchKeys.add(playListIdColumn);

        List<Map<String, String>> recs = db.queryFiltered(tableName, matchValues, matchKeys, 1, aOrderBy);
        if (recs == null || recs.size() == 0)
            return 0;
        if (recs.get(0).containsKey(indexColumn) && !FileUtils.isEmptyString(recs.get(0).get(indexColumn)))
            return Integer.parseInt(recs.get(0).get(indexColumn));
        return 0;
    }

    /**
     * Deletes one row by id and returns the helper's result, whereas delete removes every row of a
     * playlist.
     */
    public int remove(long aId) {
        return db.deleteRow(tableName, aId);
    }

    public void delete(long playListId) {
        Map<String, String> rec = withPlayListId(null, playListId);
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(rec);
        List<String> keys = new ArrayList<>();
        keys.add(playListIdColumn);
        db.deleteWhere(tableName, rows, keys);
    }

}
