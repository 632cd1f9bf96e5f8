/*
 * Wraps an Android SQLite database whose tables are described by a map from table name to column
 * name to type tag. Its row operations take and return rows as maps of column names to strings.
 * Each row operation first checks that the table has a schema entry and converts string values by
 * type tag on the way in, and readRow converts them back to strings on the way out. Filtered
 * delete, count and select share buildWhereClause, which turns a list of example rows into an OR
 * of AND-ed column tests with positional bind values built by buildCondition. Errors on those
 * paths and in execute are logged through the optional static logger and rethrown.
 */
package com.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.base.common.Logger;
import com.app.core.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
	private boolean logQueries = false;
	
	/**
	 * Shared by every instance; when null, all logging in this class is skipped.
	 */
	public static Logger logger = null;
	
	private List<String> createStatements = null;
	
	private List<String> extraStatements = null;
	
	/**
	 * Table name to column name to type tag (BIGINT:REF, BIGINT, INTERGER, DATETIME, TEXT). Row
	 * methods return -1, false or null for a table missing here, while rowid is handled by name
	 * rather than through this map.
	 */
	public Map<String, Map<String, String>> tableSchemas = null;
	
	public DatabaseHelper(Context context, String dbName, List<String> schemaStatements, Map<String, Map<String, String>> schemas) {
		
		// Fixed schema version 1 and the default cursor factory.
		super(context, dbName, null, 1);
		
		// When a logger is set, getReadableDatabase opens the database before createStatements is
		// assigned, so a framework onCreate on a new file finds no statements and returns.
		if(logger != null) {
			logger.debug(this.getReadableDatabase().getPath());
		}
		
		this.createStatements = schemaStatements;
		this.tableSchemas = schemas;
		// Runs the create statements on every construction, not only when the file is new; on a
		// new file without a logger the framework's own onCreate has already run them once. Each
		// statement must therefore tolerate running again, since a failure throws out of the
		// constructor.
		this.onCreate(this.getWritableDatabase());
	}
	
	//Helper to build the condition formatting in streamlined way
	private String buildCondition(List<String> values, String refType, Map<String,String> queryColumns, String key, boolean usePartial) {
		
		// Returns one column test and appends its bind value to values, so placeholders and values
		// stay in the same order. A key that is absent or mapped to null yields IS NULL and adds
		// no value. A BIGINT:REF value of "0" matches 0 or NULL, e.g. key Parent with "0" gives
		// (Parent = ? OR Parent IS NULL) plus one value. TEXT with usePartial uses LIKE, and the
		// value is bound as given, so any wildcards must already be in it.
		String condition = "";
		
		if(queryColumns.containsKey(key) && queryColumns.get(key) != null) {
			
			if ("BIGINT:REF".equals(refType) && "0".equals(queryColumns.get(key))) {
				condition += String.format(" (%s = ? OR %s IS NULL) ", key, key);
			}
			else {
				if ("TEXT".equals(refType)) {
					
					if (!usePartial) {
						condition += String.format(" %s = ? ", key);
					} else {
						condition += String.format(" %s LIKE ? ", key);
					}
				}
				else {
					// Other tags, and a null tag as rowid has, compare with =.
					condition += String.format(" %s = ? ", key);
				}
			}
		
			values.add(queryColumns.get(key));
		} else {
			condition += String.format(" %s IS NULL ", key);
		}
		
		return condition;
	}
	
	//Helper to read a row into dictionary
	private HashMap<String, String> readRow(Map<String, String> schema, Cursor cursor) {
		
		// Reads the rowid column by name, which the callers' queries select explicitly because *
		// does not return it.
		HashMap<String, String> row = new HashMap<String, String>();
		
		//Insert the row id
		row.put("rowid", (new Long(cursor.getLong(cursor.getColumnIndex("rowid")))).toString()); 
		
		for (Map.Entry<String, String> column : schema.entrySet()){
			
			// SQL NULL columns are left out of the map, so a missing key means NULL.
			if(cursor.isNull(cursor.getColumnIndex(column.getKey()))) { 
				continue;
			}
			
			// Tags outside these five are not read; every value read is returned as a string.
			switch(column.getValue()) {
				case "BIGINT:REF":
					row.put(column.getKey(), (new Long((cursor.getLong(cursor.getColumnIndex(column.getKey()))))).toString());
					break;
				case "BIGINT":
					row.put(column.getKey(), (new Long((cursor.getLong(cursor.getColumnIndex(column.getKey()))))).toString());
					break;
				case "INTERGER":
					row.put(column.getKey(), (new Integer((cursor.getInt(cursor.getColumnIndex(column.getKey()))))).toString());
					break;
				case "DATETIME":
					row.put(column.getKey(), cursor.getString(cursor.getColumnIndex(column.getKey())));
					break;
				case "TEXT":
					row.put(column.getKey(), cursor.getString(cursor.getColumnIndex(column.getKey())));
					break;
			}
		}
		
		return row;
	}
	
	public long insertRow(String tableName, Map<String, String> row) {
		
		// Returns the new rowid, or -1 when the table has no schema or the insert fails.
		long qResult = -1;
		
		if (tableSchemas == null || tableSchemas.isEmpty()) {
			return qResult;
		}
		
		Map<String, String> schema = tableSchemas.get(tableName);
		
		if (schema == null || schema.size() == 0) {
			return qResult;
		}
		
		//initiallize the values
        ContentValues initialValues = new ContentValues();
        
        // Created and Modified are always sent, defaulting to the current UTC time, so the table
        // must have both columns or the insert yields -1.
        if(row.containsKey("Created")) {
        	initialValues.put("Created", row.get("Created"));
        }
        else {
        	initialValues.put("Created", FileUtils.getUtcTimestamp(FileUtils.defaultParseFormat));
        }
        
        if(row.containsKey("Modified")) {
        	initialValues.put("Modified", row.get("Modified"));
        }
        else {
        	initialValues.put("Modified", FileUtils.getUtcTimestamp(FileUtils.defaultParseFormat));
        }
    	
        // Only schema columns present in row are copied; other row keys are ignored. Numeric tags
        // are parsed here, so a non-numeric or null value throws NumberFormatException before
        // anything is written.
        for (Map.Entry<String, String> column : schema.entrySet()){
        	
        	if(!row.containsKey(column.getKey())) {
        		continue;
        	}
        	
        	switch(column.getValue()) {
        		case "BIGINT:REF":
        			initialValues.put(column.getKey(), Long.parseLong(row.get(column.getKey())));
        			break;
        		case "BIGINT":
        			initialValues.put(column.getKey(), Long.parseLong(row.get(column.getKey())));
        			break;
        		case "INTERGER":
        			initialValues.put(column.getKey(), Integer.parseInt(row.get(column.getKey())));
    				break;
        		case "DATETIME":
        			initialValues.put(column.getKey(), row.get(column.getKey()));
    				break;
        		case "TEXT":
    				initialValues.put(column.getKey(), row.get(column.getKey()));
    				break;
    		}
		}

        //insert
        qResult = this.getWritableDatabase().insert(tableName, null, initialValues);
		
		return qResult;
	}
	
	public boolean updateRow(String tableName, Map<String, String> row, long rowId) {
		// Returns false without writing when the table has no schema or nothing would change; true
		// means an update was issued, not that a row matched rowId.
		boolean qResult = false;
		
		if (tableSchemas == null || tableSchemas.isEmpty()) {
			return qResult;
		}
		
		Map<String, String> schema = tableSchemas.get(tableName);
		
		if (schema == null || schema.size() == 0) {
			return qResult;
		}
		
        ContentValues updateValues = new ContentValues();
        
        // Unlike insertRow, Modified is stamped only when the schema has it, and Created is left
        // alone.
        if(schema.containsKey("Modified")) {
        	updateValues.put("Modified", FileUtils.getUtcTimestamp(FileUtils.defaultParseFormat));
        }
        
		for (Map.Entry<String, String> column : schema.entrySet()) {
			
			if(!row.containsKey(column.getKey()) || column.getKey() == "rowid"){ 
				continue;
			}
			
			switch(column.getValue()) {
				case "INTERGER":
					updateValues.put(column.getKey(), Integer.parseInt(row.get(column.getKey())));
					break;
				case "BIGINT":
					updateValues.put(column.getKey(), Long.parseLong(row.get(column.getKey())));
					break;
				case "BIGINT:REF":
					updateValues.put(column.getKey(), Long.parseLong(row.get(column.getKey())));
					break;
				case "DATETIME":
					updateValues.put(column.getKey(), row.get(column.getKey()));
					break;
				case "TEXT":
					updateValues.put(column.getKey(), row.get(column.getKey()));
					break;
			}
		}
		
		// Only reached when the schema lacks Modified and row shares no column with it.
		if(updateValues.size() == 0) {
			return qResult;
		}
        
        //update
		this.getWritableDatabase().update(tableName, updateValues, String.format("%s = ?", "rowid"), new String[] {rowId + ""});
		qResult = true;
		
		return qResult;
	}
	
	public void deleteWhere(String tableName, List<Map<String, String>> searchData, List<String> queryColumns) {
		
		String selectQuery = "";
		String[] selection = null;
		
		try {
			if (tableSchemas == null || tableSchemas.isEmpty()) {
				return;
			}
			
			Map<String, String> schema = tableSchemas.get(tableName);
			if (schema == null || schema.size() == 0) {
				return;
			}
			
			String condition = "";

			// With no filters it returns without deleting anything.
			if(searchData == null || searchData.isEmpty() || queryColumns == null || queryColumns.isEmpty()) {
				return;
			}
		
			// If no query column resolves against the schema, this returns null, condition stays
			// empty and the statement deletes every row.
			Map<String, String[]> whereClause = buildWhereClause(tableName, searchData, queryColumns);
			
			if(whereClause != null && !whereClause.isEmpty()) {
				// The map holds at most one entry: the condition and its bind values.
				for (Map.Entry<String, String[]> whereEntry : whereClause.entrySet()) {
					condition = whereEntry.getKey();
					selection = whereEntry.getValue();
					
					if(condition != null && condition != "") {
						condition = " WHERE " + condition;
					}
				}
			}
			
			//Construct query
			selectQuery = String.format("DELETE FROM %s %s ",  tableName, condition);
			
			// The bind-args overload of execSQL rejects null, so missing bind values become an
			// empty array.
			this.getWritableDatabase().execSQL(selectQuery, selection == null ? new String[0] : selection);
		}
		catch (Exception e) {
			// selectQuery is still empty if the failure came before the statement was built.
			if(logger != null) {
				logger.error(String.format("%s %s", e.getMessage(),  selectQuery));
			}
			throw e;
		}
	}
	
	//Return the total number of matching rows
	public long countWhere(String tableName, List<Map<String, String>> searchData, List<String> queryColumns) {
		
		String selectQuery = "";
		String[] selection = null;
		
		try {
			// -1 marks a missing schema or absent filters, apart from a real count of 0.
			if (tableSchemas == null || tableSchemas.isEmpty()) {
				return -1;
			}
			
			Map<String, String> schema = tableSchemas.get(tableName);
			if (schema == null || schema.size() == 0) {
				return -1;
			}
			
			String condition = "";

			if(searchData == null || searchData.isEmpty() || queryColumns == null || queryColumns.isEmpty()) {
				return -1;
			}
		
			Map<String, String[]> whereClause = buildWhereClause(tableName, searchData, queryColumns);
			
			if(whereClause != null && !whereClause.isEmpty()) {
				for (Map.Entry<String, String[]> whereEntry : whereClause.entrySet()) {
					condition = whereEntry.getKey();
					selection = whereEntry.getValue();
				}
			}
			
			SQLiteDatabase db = this.getReadableDatabase();
			// condition carries no WHERE because queryNumEntries adds it; an empty condition
			// counts every row.
			long count = DatabaseUtils.queryNumEntries(db, tableName, condition, selection);
			
			return count;
		}
		catch (Exception e) {
			if(logger != null) {
				logger.error(String.format("%s %s", e.getMessage(),  selectQuery));
			}
			throw e;
		}
	}
	
	public Map<String, String[]> buildWhereClause(String tableName, List<Map<String, String>> searchData, List<String> queryColumns) {
		
		// Result is a one-entry map from the bracketed condition to its bind values (null when
		// every test is IS NULL), or null when no condition could be built.
		Map<String, String[]> clauseMaps = null;
		
		try {
			if (tableSchemas == null || tableSchemas.isEmpty()) {
				return null;
			}
			
			Map<String, String> schema = tableSchemas.get(tableName);
			if (schema == null || schema.size() == 0) {
				return null;
			}
			
			String condition = "";
			
			if(searchData == null || searchData.isEmpty() || queryColumns == null || queryColumns.isEmpty()) {
				return null;
			}
			
			List<String> selectionArgs = new ArrayList<String>();
		
			//Construct the selection arguments and the OR-ed row conditions
			for(Map<String, String> rowColumns : searchData) {
		
				if(rowColumns == null || rowColumns.isEmpty()) {
					continue;
				}
				
				//Process the whole row as a single condition
				String rowCondition = "";
				
				// Every query column that resolves against the schema adds a test even when this
				// row lacks it; that test then becomes IS NULL.
				for(String colName : queryColumns) {
					
					//rowid exception
					if(!"rowid".equals(colName)) {
						if (!schema.containsKey(colName)) {
							boolean hasLike = false;
							
							// A LIKE: prefix selects partial matching on the named schema column;
							// other names not in the schema are dropped.
							if(colName.startsWith("LIKE:")) {
								hasLike = true;
								colName = colName.substring("LIKE:".length());
								if (!schema.containsKey(colName)){
									continue;
								}
							} else {
								continue;
							}
							
							String columnType = schema.get(colName);
							
							if (!FileUtils.isEmptyString(rowCondition)) {
								rowCondition += " AND ";
							}
							
							rowCondition += buildCondition(selectionArgs, columnType, rowColumns, colName, hasLike);
							continue;
						}
					}
					
					String columnType = schema.get(colName);
					
					if (!FileUtils.isEmptyString(rowCondition)) {
						rowCondition += " AND ";
					}
					
					rowCondition += buildCondition(selectionArgs, columnType, rowColumns, colName, false);
				}
		
				if (!FileUtils.isEmptyString(rowCondition)) {
					rowCondition = " ( " + rowCondition + " ) ";
					
					if (!FileUtils.isEmptyString(condition)) {
						condition += " OR ";
					}
					
					condition += rowCondition;
				}
			}
		
			if (!FileUtils.isEmptyString(condition)) {
				condition = " ( " + condition + " ) ";
			}
			
			String[] selection = null;
			if(!selectionArgs.isEmpty())
				selection = selectionArgs.toArray(new String[selectionArgs.size()]);
			
			if(!FileUtils.isEmptyString(condition)) {
				clauseMaps = new HashMap<String, String[]>();
				clauseMaps.put(condition, selection);
			}
		}
		catch (Exception e) {
			if(logger != null) {
				logger.error(String.format("%s %s", e.getMessage(),  ""));
			}
			throw e;
		}
		
		return clauseMaps;
	}
	
	//Executes a raw statement with optional bind arguments
	public void execute(String query, Object[] args) {
		
		try {
			// Null or empty args take the overload without bind arguments.
			if(args != null && args .length != 0) {
				this.getWritableDatabase().execSQL(query, args);
			} else {
				this.getWritableDatabase().execSQL(query);
			}
		}
		catch (Exception e) {
			if(logger != null) {
				logger.error(String.format("%s %s", e.getMessage(),  query));
			}
			throw e;
		}
	}
	
	//Executes each statement of the list
	public void executeAll(List<String> query) {
		
		// Statements run one by one without a transaction; a failure throws and leaves the earlier
		// ones applied.
		if (query != null && query.size() != 0) {
			for (String q : query) {
				this.getWritableDatabase().execSQL(q);
			}
		}
	}
	
	//Returns a list of filtered rows by the specified columns
	public List<Map<String, String>> queryFiltered(String tableName, List<Map<String, String>> searchData, List<String> queryColumns, int maxElements, String orderby) {

		
		String selectQuery = "";
		
		String[] selection = null;
		
		try {
			List<Map<String, String>> queryData = null;
			
			if (tableSchemas == null || tableSchemas.isEmpty()) {
				return null;
			}
			
			Map<String, String> schema = tableSchemas.get(tableName);
			if (schema == null || schema.size() == 0) {
				return null;
			}
			
			String condition = "";
			
			// Unlike deleteWhere and countWhere, missing filters are not an early return: the
			// query then has no WHERE and returns the newest rows.
			if(searchData != null && !searchData.isEmpty() && 
					queryColumns != null && !queryColumns.isEmpty()) {
		
				Map<String, String[]> whereClause = buildWhereClause(tableName, searchData, queryColumns);
				
				if(whereClause != null && !whereClause.isEmpty()) {
					for (Map.Entry<String, String[]> whereEntry : whereClause.entrySet()) {
						condition = whereEntry.getKey();
						selection = whereEntry.getValue();
						
						if(!FileUtils.isEmptyString(condition)) {
							condition = " WHERE " + condition;
						}
					}
				}
			}
			
			//Construct query
			selectQuery = String.format("SELECT %s,* FROM %s %s ORDER BY %s DESC LIMIT ",  "rowid", tableName, condition, "rowid") + maxElements + " ";
			
			if(orderby != null && !orderby.isEmpty()) {
				selectQuery = String.format("SELECT %s,* FROM %s %s ORDER BY %s LIMIT ",  "rowid", tableName, condition, orderby) + maxElements + " ";
			}
			
			if(logQueries && logger != null) {
				logger.debug(selectQuery);
			}
			
			SQLiteDatabase db = this.getReadableDatabase();
			
			Cursor cursor = db.rawQuery(selectQuery, selection);
			
			// An empty list means no match; null means no schema.
			queryData = new ArrayList<Map<String, String>>();

			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				queryData.add(readRow(schema, cursor));
				cursor.moveToNext();
			}
			
			cursor.close();
			
			return queryData;
		}
		catch (Exception e) {
			if(logger != null) {
				logger.error(String.format("%s %s", e.getMessage(),  selectQuery));
			}
			throw e;
		}
	}
	
	//Returns a row specified by the rowid index
	public Map<String, String> findRow(String tableName, long rowid) {
		
		HashMap<String, String> result = null;
		
		if (tableSchemas == null || tableSchemas.isEmpty()) {
			return result;
		}
		
		Map<String, String> schema = tableSchemas.get(tableName);
		
		if (schema == null || schema.size() == 0) {
			return result;
		}
		
		
		// rowid is a long, so it is appended directly instead of being bound.
		String selectQuery = String.format("SELECT %s,* FROM %s WHERE %s = ", "rowid",  tableName, "rowid") + rowid;

		if(logQueries && logger != null) {
			logger.debug(selectQuery);
		}
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		cursor.moveToFirst();
		
		// rowid is unique, so at most one row is read; result stays null when none matches.
		while(!cursor.isAfterLast()) {

			HashMap<String, String> row = readRow(schema, cursor);
			
			result = row;
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return result;
	}
	
	//Delete all rows from the specified table
	public int deleteAllRows(String tableName) {
		int result = -1;
		if (tableSchemas == null || tableSchemas.isEmpty()) {
			return result;
		}
		
		Map<String, String> schema = tableSchemas.get(tableName);
		
		if (schema == null || schema.size() == 0) {
			return result;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		// An empty where clause deletes every row, and the return is the number removed.
		result = db.delete(tableName, "", null);
		return result;
	}
	
	//Deletes a single row by the rowid index
	public int deleteRow(String tableName, long rowid) {
		int result = -1;
		if (tableSchemas == null || tableSchemas.isEmpty()) {
			return result;
		}
		
		Map<String, String> schema = tableSchemas.get(tableName);
		
		if (schema == null || schema.size() == 0) {
			return result;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Returns 1 when the row existed and 0 otherwise.
		result = db.delete(tableName, String.format(" %s = ? ", "rowid"), new String[] {Long.toString(rowid)});
		
		return result;
	}
	
	public List<Map<String, String>> queryRecent(String tableName, int maxElements, String orderby) {
	
		List<Map<String, String>> queryData = null;
		
		if (tableSchemas == null || tableSchemas.isEmpty()) {
			return queryData;
		}
		
		Map<String, String> schema = tableSchemas.get(tableName);
		
		if (schema == null || schema.size() == 0) {
			return queryData;
		}
		
		//Construct query
		String selectQuery = String.format("SELECT %s,* FROM %s ORDER BY %s DESC LIMIT ",  "rowid", tableName, "rowid") + maxElements + " ";
		
		if(orderby != null && !orderby.isEmpty()) {
			selectQuery = String.format("SELECT %s,* FROM %s ORDER BY %s LIMIT ",  "rowid", tableName, orderby) + maxElements + " ";
		}
		
		if(logQueries && logger != null) {
			logger.debug(selectQuery);
		}
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		queryData = new ArrayList<Map<String, String>>();

		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()) {

			HashMap<String, String> row = readRow(schema, cursor);
			
			queryData.add(row);
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return queryData;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		if (createStatements == null || createStatements.size() == 0) {
			return;
		}
		
		for (String create : createStatements){
			db.execSQL(create);
		}
		
		if (extraStatements != null && extraStatements.size() > 0) {
			
			for (String extra : extraStatements) {
				
				// A failing extra statement is logged as a warning and the next one still runs,
				// unlike create statements, whose failure propagates.
				try {
					db.execSQL(extra);	
				} catch (Exception e) {
					if (logger != null) {
						logger.warn(e.getMessage());
					}
				}
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		if (createStatements == null || createStatements.size() == 0) {
			return;
		}
		
		// Upgrading reruns the create statements instead of migrating, so they must tolerate
		// repeated runs here too.
		onCreate(db);
	}
}
