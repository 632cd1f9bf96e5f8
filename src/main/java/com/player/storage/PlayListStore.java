/*
 * Opens the play list SQLite database, creates its two tables when absent, and passes each query
 * or update to PlayListDao or PlayListFileDao, both built on the same database object. The
 * constructor registers each table's column map in database.tableSchemas and runs both create
 * statements before building the DAOs, so every method works once construction returns.
 */
package com.player.storage;

import android.content.Context;

import com.app.db.AppDatabase;
import com.app.base.common.Logger;
import com.player.db.PlayListDao;
import com.player.db.PlayListFileDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayListStore extends AppDatabase
{

    /**
     * Static and public: a value set before construction decides which database file is opened.
     */
    public static String databaseName = "soundplayer.db";
    public static Logger logger = null;
    private PlayListDao playListDao = null;
    private PlayListFileDao playListFileDao = null;

    /**
     * IF NOT EXISTS leaves existing tables and rows untouched on later opens, so column changes
     * here do not reach an existing database.
     */
    public PlayListStore(Context context)
    {
        super(context, PlayListStore.databaseName);
        List<String> sqls = new ArrayList<String>();
        Map<String, String> table;
        table = PlayListDao.columns();
        database.tableSchemas.put(PlayListDao.tableName, table);
        sqls.add("create table IF NOT EXISTS PlayList  (Created DATETIME NULL, Modified DATETIME NULL  , Title text NULL " +
                        ", PlayingId BIGINT NULL, PlayingAt INTERGER NULL )"
        );

        table = PlayListFileDao.columns();
        database.tableSchemas.put(PlayListFileDao.tableName, table);
        sqls.add("create table IF NOT EXISTS PlayListFile  (Created DATETIME NULL, Modified DATETIME NULL  , PlayListId BIGINT NULL " +
                        ", FilePath text NULL, Title text NULL, Message text NULL " +
                        ", PriIdx INTERGER NULL, FailAt INTERGER NULL, Progress INTERGER NULL )"
        );
        database.executeAll(sqls);
        this.playListDao = new PlayListDao(this.database);
        this.playListFileDao = new PlayListFileDao(this.database);
    }

    public int addFilesToPlayList(long playListId, List<String> filePaths)
    {
        return this.playListFileDao.addFiles(playListId, filePaths);
    }

    public List<Map<String, String>> queryPlayLists(int limit, String groupBy)
    {
        return this.playListDao.queryPage(limit, groupBy);
    }

    /**
     * The store takes limit first, but the DAO takes the play list id first.
     */
    public List<Map<String, String>> queryPlayListFiles(int limit, String groupBy, long playListId)
    {
        return this.playListFileDao.queryPage(playListId, limit, groupBy);
    }

    public boolean setFileIndex(long playListFileId, int index)
    {
        return this.playListFileDao.updateIndex(playListFileId, index);
    }

    public boolean setFilePath(String filePath, long playListFileId)
    {
        return this.playListFileDao.updateFilePath(filePath, playListFileId);
    }

    public boolean updatePlayListTitle(long id, String title)
    {
        return this.playListDao.updateTitle(id, title);
    }

    public Map<String, String> getPlayListById(long id)
    {
        return this.playListDao.find(id);
    }

    public boolean setFileTitle(long playListFileId, String title)
    {
        return this.playListFileDao.updateTitle(playListFileId, title);
    }

    /**
     * The list's file rows are deleted before the list row. Only the count from removing the list
     * row is returned.
     */
    public int removePlayList(long playListId)
    {
        this.playListFileDao.delete(playListId);
        return this.playListDao.remove(playListId);
    }

    public long countPlayListFiles(long playListId)
    {
        return this.playListFileDao.count(playListId);
    }

    // Looks up the row id of the play list with the given title; 0 when there is none.
    public long getPlayListIdByTitle(String title)
    {
        Map<String, String> condition = PlayListDao.withTitle(null, title);
        List<Map<String, String>> columns = new ArrayList<Map<String, String>>();
        columns.add(condition);

        List<String> columnNames = new ArrayList<String>();
        columnNames.add(PlayListDao.titleColumn);
        // Filters on the title condition with limit 1, so when titles repeat, the first row
        // returned wins. A row without a numeric rowid makes parseLong throw.
        List<Map<String, String>> playLists = this.database.queryFiltered(PlayListDao.tableName, columns, columnNames, 1, null);
        if(playLists != null && playLists.size() > 0)
        {
            return Long.parseLong(playLists.get(0).get("rowid"));
        }
        return 0;
    }

    public long insertPlayList(String title)
    {
        return this.playListDao.insert(title);
    }

    public Map<String, String> getPlayListFile(long listFileId)
    {
        return this.playListFileDao.find(listFileId);
    }

    public int getLastIndex(long playListId)
    {
        return this.playListFileDao.lastIndex(playListId);
    }

    public int removePlayListFile(long playListFileId)
    {
        return this.playListFileDao.remove(playListFileId);
    }

}
