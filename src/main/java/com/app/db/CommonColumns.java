/*
 * Shared static names of the rowid, Created and Modified columns, plus an optional static logger.
 */
package com.app.db;

import com.app.base.common.Logger;

public class CommonColumns {
	public static String rowIdColumn = "rowid";
	public static String createdColumn = "Created";
	public static String modifiedColumn = "Modified";
	public static Logger logger = null;
}
