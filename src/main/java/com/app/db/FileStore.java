/*
 * Keeps file entries, each a path and session token with Kind, Progress and timestamps, in the
 * FileAction table through a DatabaseHelper. buildSchema supplies the column map the helper's
 * tableSchemas must hold under tableName, since the helper returns -1 or null for tables without a
 * schema. withPath and withSession fill the map addFile passes to insertRow; the other methods
 * pass straight through to the helper.
 */
package com.app.db;

import com.app.core.util.FileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores file actions in the table tableName: a path and the session it was indexed under.
 */
public class FileStore {
	
	public static String defaultDirectory = ".\\";
	
	public static String tableName = "FileAction";
	
	public static String pathColumn = "FilePath";
	
	public static String sessionColumn = "FileSession";
	
	public static String kindColumn = "Kind";
	
	public static String progressColumn = "Progress";
	
	private DatabaseHelper database = null;
	
	public FileStore() {
		this(defaultDirectory);
	}
	
	public FileStore(DatabaseHelper dbHelper) {
		this.database = dbHelper;
	}
	
	public FileStore(String directory) {
		
	}
	
	
	public static Map<String, String> buildSchema() {
		// rowid is not listed because the helper reads and filters it by name; Created and
		// Modified are DATETIME so readRow returns them and updateRow restamps Modified.
		Map<String, String> schema = new HashMap<String, String>();
		schema.put("Created", "DATETIME");
		schema.put("Modified", "DATETIME");
		schema.put(kindColumn, "INTERGER");
		schema.put(progressColumn, "INTERGER");
		schema.put(pathColumn, "TEXT");
		schema.put(sessionColumn, "TEXT");
		return schema;
	}
	
	public static Map<String, String> withPath(Map<String, String> actionColumns, String filePath) {
		// A null map is replaced by a new one; otherwise the given map is changed and returned.
		if(actionColumns == null) {
			actionColumns = new HashMap<String, String>();
		}
		actionColumns.put(pathColumn, filePath);
		return actionColumns;
	}
	
	public static Map<String, String> withSession(Map<String, String> actionColumns, String sessionToken) {
		if(actionColumns == null) {
			actionColumns = new HashMap<String, String>();
		}
		actionColumns.put(sessionColumn, sessionToken);
		return actionColumns;
	}
	
	public long addFile(String filePath, String sessionToken) {
		
		// Returns the new rowid or -1; Kind and Progress stay unset.
		Map<String, String> actionColumns = withPath(null, filePath);
		
		withSession(actionColumns, sessionToken);
		
		long id = database.insertRow(tableName, actionColumns);
		
		return id;
	}
	
	public List<Map<String, String>> queryFiles(List<Map<String, String>> actionFilters , List<String> filterColumns, int numItems, String sortField) {
		
		if(FileUtils.isEmptyString(sortField)){
			
			sortField = String.format(" %s DESC ", "rowid");
		}
		List<Map<String, String>> results = database.queryFiltered(
				tableName, 
				actionFilters, 
				filterColumns, 
				numItems, 
				sortField);
		
		return results;
	}
	
	public Map<String, String> findFile(long entryId) {
		
		Map<String, String> result = database.findRow(tableName, entryId);
		
		return result;
	}
	
	public int clearFiles() {
		int result = database.deleteAllRows(tableName);
		return result;
	}
}
