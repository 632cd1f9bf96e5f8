/*
 * Builds the app's SQLite database for settings, file actions and their per-file results, and
 * fronts three stores that share one DatabaseHelper. The constructor registers each table's column
 * map and create statement before opening the helper, then hands that helper to SettingStore,
 * FileStore and FileResultStore. Callers create a file action for a path and session, add result
 * rows under its id, then list those rows filtered by action id and name keywords and sorted by
 * kind plus one chosen column. Settings are read and written by name through SettingStore, and
 * close releases the shared helper.
 */
package com.app.db;

import android.content.Context;

import com.app.base.common.Logger;
import com.app.core.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDatabase {
    public static Logger logger = null;

    protected DatabaseHelper database = null;

    private SettingStore settingStore = null;
    private FileStore fileActionStore = null;
    private FileResultStore fileResultStore = null;

    /**
     * Each table is registered twice: as a column-to-type map keyed by table name, and as an IF
     * NOT EXISTS create statement, so reopening an existing database file does not fail. The
     * column names in each statement must match the store's column constants, because queries are
     * built from those constants.
     */
    public AppDatabase(Context context, String dbPath) {
        Map<String, Map<String, String>> schema = new HashMap<>();
        List<String> models = new ArrayList<>();

        Map<String, String> settingTable = SettingStore.schema();
        schema.put(SettingStore.tableName, settingTable);
        models.add("create table IF NOT EXISTS Setting  (Created DATETIME NULL, Modified DATETIME NULL  , Name text NULL, Value text NULL, DbType text NULL, RefObject text NULL , RefId BIGINT NULL  )");


        Map<String, String> fileActionTable = FileStore.buildSchema();
        schema.put(FileStore.tableName, fileActionTable);
        models.add("create table IF NOT EXISTS FileAction  (Created DATETIME NULL, Modified DATETIME NULL  , FilePath text NULL  , FileSession text NULL  , Kind INTERGER NULL  , Progress INTERGER NULL  )");

        Map<String, String> fileResultTable = FileResultStore.schema();
        schema.put(FileResultStore.tableName, fileResultTable);
        models.add("create table IF NOT EXISTS FileActionResult  (Created DATETIME NULL, Modified DATETIME NULL  , FileActionId BIGINT NULL  , FilePath text NULL  , FileName text NULL  , FileExtension text NULL  , FileSize BIGINT NULL  , FileLastModified BIGINT NULL  , FileKind INTERGER NULL  )");

        // The helper must exist before the stores, since each store keeps this same helper
        // instance for all its reads and writes.
        this.database = new DatabaseHelper(context, dbPath, models, schema);

        this.settingStore = new SettingStore(this.database);

        this.fileActionStore = new FileStore(this.database);

        this.fileResultStore = new FileResultStore(this.database);
    }

    /**
     * Result rows are deleted before action rows; the returned count comes from the FileStore call
     * only, and the result-row count is discarded.
     */
    public int clearFiles(){
        this.fileResultStore.clearFiles();
        return this.fileActionStore.clearFiles();
    }

    public long addFile(long actionId, String path) {
        return this.fileResultStore.insertFile(actionId, path);
    }

    /**
     * Builds a list of filter maps and a list of filter column keys for queryFiltered. With no
     * usable keyword it filters by action id alone, and limit and orderBy pass straight through to
     * FileResultStore.queryFiles, where an empty orderBy falls back to kind then rowid.
     */
    public List<Map<String, String>> searchFiles(int limit, String orderBy, long actionId, String keyword, String sectionSeparator) {
        Map<String, String> actionIdKey = FileResultStore.withId(null, actionId);

        List<Map<String, String>> queryMaps = new ArrayList<>();
        queryMaps.add(actionIdKey);

        List<String> queryKeys = new ArrayList<>();
        queryKeys.add(FileResultStore.actionIdColumn);

        boolean withKeyword = false;
        String [] keywordArray = null;
        // A blank or whitespace-only keyword skips splitting, leaving only the id filter.
        if (!FileUtils.isEmptyString(keyword) && !FileUtils.isEmptyString(keyword.trim())) {
            keywordArray = FileUtils.splitString(keyword.trim(), sectionSeparator);
            if (keywordArray != null && keywordArray.length > 0) {
                for (int i = 0; i < keywordArray.length; i++ ) {
                    // Each non-blank piece gets its own map holding the action id and a lowercased
                    // %piece% pattern; for example, pieces Foo and " bar" yield the patterns %foo%
                    // and %bar%, which line up with the lowercased names that fromFile stores.
                    if (!FileUtils.isEmptyString(keywordArray[i]) && !FileUtils.isEmptyString(keywordArray[i].trim())){
                        withKeyword = true;
                        Map<String, String> entries = FileResultStore.withId(null, actionId);
                        this.fileResultStore.withName(entries, "%"+keywordArray[i].trim().toLowerCase()+"%");
                        queryMaps.add(entries);
                    }
                }

                // Keyword filters already carry the action id, so the plain id filter is dropped
                if(withKeyword) {
                    // The name key is added once however many pieces there are, with a LIKE:
                    // prefix, while the name values in the maps hold the wildcard patterns.
                    queryKeys.add("LIKE:" + FileResultStore.nameColumn);
                    queryMaps.remove(0);
                }
            }
        }

        return this.fileResultStore.queryFiles(queryMaps, queryKeys, limit, orderBy);
    }

    /**
     * Sorts by kind ascending so directories (kind 0) come before files (kind 1), then by name in
     * the chosen direction, with rowid descending as the last tie-breaker; desc true gives "
     * FileKind ASC , FileName  DESC  , rowid DESC ".
     */
    public List<Map<String, String>> listFilesByName(int limit, boolean desc, long actionId, String keyword, String sectionSeparator) {
        String sortName = " ASC ";
        if(desc){
            sortName = " DESC ";
        }
        String orderBy = String.format(" %s ASC , %s %s , %s DESC ", FileResultStore.kindColumn, FileResultStore.nameColumn, sortName, "rowid");
        return this.searchFiles(limit, orderBy, actionId, keyword, sectionSeparator);
    }

    public Map<String, String> getFileAction(long actionId) {
        return this.fileActionStore.findFile(actionId);
    }

    public void setSetting(String key, String value) {
        this.settingStore.put(key, value);
    }

    public boolean getBooleanSetting(String key) {
        return this.settingStore.getBoolean(key);
    }

    public int getIntSetting(String key) {
        return this.settingStore.getInt(key);
    }

    public long addFileAction(String path, String session) {
        return this.fileActionStore.addFile(path, session);
    }

    /**
     * Same ordering as listFilesByName with the extension column in second place; fromFile sets no
     * extension for directories, and kind ascending already groups them first.
     */
    public List<Map<String, String>> listFilesByExtension(int limit, boolean desc, long actionId, String keyword, String sectionSeparator) {
        String sortName = " ASC ";
        if(desc){
            sortName = " DESC ";
        }
        String orderBy = String.format(" %s ASC , %s %s , %s DESC ", FileResultStore.kindColumn, FileResultStore.extensionColumn, sortName, "rowid");
        return this.searchFiles(limit, orderBy, actionId, keyword, sectionSeparator);
    }

    /**
     * Returns null when no action row matches the id or the row lacks the path column.
     */
    public String getFileActionPath(long actionId) {
        Map<String, String> result = this.fileActionStore.findFile(actionId);
        if (result != null && result.containsKey(FileStore.pathColumn)) {
            return result.get(FileStore.pathColumn);
        }
        return null;
    }

    public long getLongSetting(String key) {
        return this.settingStore.getLong(key);
    }

    /**
     * One filter map carries both path and session and both are listed as keys, so a row must
     * match both. Limit 1 returns at most the first hit, and the null orderBy leaves ordering to
     * FileStore.queryFiles; null comes back when nothing matches.
     */
    public Map<String, String> findFileAction(String path, String session) {

        Map<String, String> pathKey = FileStore.withPath(null, path);
        FileStore.withSession(pathKey, session);

        List<Map<String, String>> queryMaps = new ArrayList<>();
        queryMaps.add(pathKey);

        List<String> queryKeys = new ArrayList<>();
        queryKeys.add(FileStore.pathColumn);
        queryKeys.add(FileStore.sessionColumn);

        List<Map<String, String>> result = this.fileActionStore.queryFiles(queryMaps, queryKeys, 1, null);
        if (result != null && result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Same ordering with the size column second; sizes are stored as decimal strings taken from
     * File.length().
     */
    public List<Map<String, String>> listFilesBySize(int limit, boolean desc, long actionId, String keyword, String sectionSeparator) {
        String sortName = " ASC ";
        if(desc){
            sortName = " DESC ";
        }
        String orderBy = String.format(" %s ASC , %s %s , %s DESC ", FileResultStore.kindColumn, FileResultStore.sizeColumn, sortName, "rowid");
        return this.searchFiles(limit, orderBy, actionId, keyword, sectionSeparator);
    }

    public String getStringSetting(String key) {
        return this.settingStore.getString(key);
    }

    /**
     * Same ordering with the last-modified time second, a millisecond count taken from
     * File.lastModified().
     */
    public List<Map<String, String>> listFilesByLastModified(int limit, boolean desc, long actionId, String keyword, String sectionSeparator) {
        String sortName = " ASC ";
        if(desc){
            sortName = " DESC ";
        }
        String orderBy = String.format(" %s ASC , %s %s , %s DESC ", FileResultStore.kindColumn, FileResultStore.lastModifiedColumn, sortName, "rowid");
        return this.searchFiles(limit, orderBy, actionId, keyword, sectionSeparator);
    }

    /**
     * Closes the helper shared by all three stores, so none of them should be used afterwards.
     */
    public void close() {
        this.database.close();
    }
}
