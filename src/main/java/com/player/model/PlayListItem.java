/*
 * Describes one file queued in a playlist, with its ids, path, list position and the position to
 * resume playback from. Only the three-argument constructor builds key, from the ids and the file
 * name through keyFormat, and sameKeyAs compares items by that key alone.
 */
package com.player.model;

import com.app.base.common.LogHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayListItem extends LogHolder {

    private static String keyFormat = "";
    public long index, fileId, playListId;
    public String key, filePath;
    public List<PlayListItem> subItems = new ArrayList<>();
    public List<Integer> indexes = new ArrayList<>();
    public List<Boolean> flags = new ArrayList<>();
    public int resumePosition;
    public boolean ready;

    public PlayListItem() {
        resumePosition = 0;
    }

    public PlayListItem(long aFileId, long aPlayListId, String aFilePath) {
        fileId = aFileId;
        playListId = aPlayListId;
        filePath = aFilePath;
        buildKey();
    }

    private void buildKey() {
        resumePosition = 0;
        index = 0;
        ready = false;
        File fFile = new File(filePath);
        // getName drops the directories, so "/music/a.mp3" contributes "a.mp3".
        key = String.format(keyFormat, fileId, playListId, fFile.getName());
    }

    public boolean sameKeyAs(PlayListItem anObj) {
        return key.equals(anObj.key);
    }

}
