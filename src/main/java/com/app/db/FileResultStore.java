/*
 * Turns files on disk into column-to-value maps for the FileActionResult table and hands them to
 * the shared DatabaseHelper for insert, filtered query and delete. The static with* builders each
 * create a map when given null, put one column as a string and return the map, so fromFile can
 * chain them on a single map. Instance methods need the DatabaseHelper passed to the constructor.
 */
package com.app.db;

import com.app.core.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileResultStore {

    public static String defaultPath = ".\\";
    public static String tableName = "FileActionResult";

    public static String actionIdColumn = "FileActionId";
    public static String pathColumn = "FilePath";
    public static String nameColumn = "FileName";
    public static String sizeColumn = "FileSize";
    public static String extensionColumn = "FileExtension";
    public static String lastModifiedColumn = "FileLastModified";
    public static String kindColumn = "FileKind";


    private DatabaseHelper database = null;

    public FileResultStore(){
        this(FileResultStore.defaultPath);
    }

    public FileResultStore(DatabaseHelper database){
        this.database = database;
    }

    public FileResultStore(String defaultPath){

    }

    /**
     * Column types keyed by column name; the action id column carries a :REF suffix on its type,
     * and AppDatabase passes it to DatabaseHelper with the rest of the map.
     */
    public static Map<String, String> schema(){
        Map<String, String> schema = new HashMap<>();
        schema.put("Created", "DATETIME");
        schema.put("Modified", "DATETIME");

        schema.put(actionIdColumn, "BIGINT:REF");

        schema.put(pathColumn, "TEXT");
        schema.put(nameColumn, "TEXT");
        schema.put(extensionColumn, "TEXT");
        schema.put(sizeColumn, "BIGINT");
        schema.put(lastModifiedColumn, "BIGINT");
        schema.put(kindColumn, "INTERGER");
        return schema;
    }

    /**
     * Numbers are stored as decimal strings; fromFile passes 1 for a regular file and 0 for a
     * directory, which is why kind ascending lists directories first.
     */
    public static Map<String, String> withKind(Map<String, String> fileResult, int isFile) {
        Map<String, String> result = fileResult;
        if (result == null) {
            result = new HashMap<>();
        }
        result.put(kindColumn, Integer.toString(isFile));
        return result;
    }

    public static Map<String, String> withId(Map<String, String> fileResult, long actionId) {
        Map<String, String> result = fileResult;
        if (result == null) {
            result = new HashMap<>();
        }
        result.put(actionIdColumn, Long.toString(actionId));
        return result;
    }

    /**
     * Returns null when the path does not exist, discarding any map passed in. Otherwise it fills
     * the id, absolute path, lowercased name, size and last-modified time, plus an extension and
     * kind 1 for a non-directory, or kind 0 for a directory. For example, an existing file
     * report.PDF yields name report.pdf and kind 1, while a folder gets no extension entry.
     */
    public static Map<String, String> fromFile(Map<String, String> result, long actionId, String filepath){
        File file = new File(filepath);
        if(!file.exists()){
            result = null;
        }else{
            if(result == null){
                result = new HashMap<>();
            }

            result.put(actionIdColumn, Long.toString(actionId));
            FileResultStore.withPath(result, file.getAbsolutePath());
            FileResultStore.withName(result, file.getName());
            if(!file.isDirectory()){
                FileResultStore.withExtension(result, FileUtils.getExtension(file.getName()));
                FileResultStore.withKind(result, 1);
            }else{
                FileResultStore.withKind(result, 0);
            }

            FileResultStore.withSize(result, file.length());
            FileResultStore.withLastModified(result,  file.lastModified());
        }

        return result;
    }

    public static Map<String, String> withPath(Map<String, String> fileResult, String path) {
        Map<String, String> result = fileResult;
        if (result == null) {
            result = new HashMap<>();
        }
        result.put(pathColumn, path);
        return result;
    }

    public static Map<String, String> withSize(Map<String, String> fileResult, long size) {
        Map<String, String> result = fileResult;
        if (result == null) {
            result = new HashMap<>();
        }
        result.put(sizeColumn, Long.toString(size));
        return result;
    }

    /**
     * Lowercases the name, so name must not be null; stored names and the keyword patterns built
     * in AppDatabase.searchFiles are therefore both lowercase.
     */
    public static Map<String, String> withName(Map<String, String> fileResult, String name) {
        Map<String, String> result = fileResult;
        if (result == null) {
            result = new HashMap<>();
        }
        result.put(nameColumn, name.toLowerCase());
        return result;
    }

    public static Map<String, String> withLastModified(Map<String, String> fileResult, long time) {
        Map<String, String> result = fileResult;
        if (result == null) {
            result = new HashMap<>();
        }
        result.put(lastModifiedColumn, Long.toString(time));
        return result;
    }

    public static Map<String, String> withExtension(Map<String, String> fileResult, String extension) {
        Map<String, String> result = fileResult;
        if (result == null) {
            result = new HashMap<>();
        }
        result.put(extensionColumn, extension);
        return result;
    }

    /**
     * The map comes straight from fromFile, so a path that does not exist reaches insertRow as
     * null.
     */
    public long insertFile(long actionId, String filepath) {
        Map<String, String> map = fromFile(null, actionId, filepath);
        return this.database.insertRow(tableName, map);
    }

    /**
     * Without an orderBy, rows sort by kind ascending then rowid descending, so directories come
     * first. A non-empty orderBy replaces this whole clause rather than adding to it.
     */
    public List<Map<String, String>> queryFiles(List<Map<String, String>> queryMaps, List<String> queryKeys, int limit, String orderBy) {
        String sortBy = String.format(" %s ASC, %s DESC ", kindColumn, "rowid");
        if(!FileUtils.isEmptyString(orderBy)){
            sortBy = orderBy;
        }
        return this.database.queryFiltered(tableName, queryMaps, queryKeys, limit, sortBy);
    }

    /**
     * Deletes every row of the table regardless of action id.
     */
    public int clearFiles(){
        return this.database.deleteAllRows(tableName);
    }
}
