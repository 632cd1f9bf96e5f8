package com.player.storage;

import static org.junit.Assert.assertEquals;

import com.player.db.PlayListFileDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.config.AppConfig;
import ui.widget.AppTestSupport;

/** PlayListFileDao's duplicate check and next index, through the store as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class PlayListStoreTest {

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /** path -> index of the list's tracks. */
    private static Map<String, String> tracks(PlayListStore store, long listId) {
        // Keyed by path, so lookups don't depend on the order of the rows.
        Map<String, String> found = new TreeMap<>();
        for (Map<String, String> row : store.queryPlayListFiles(100, null, listId)) {
            found.put(row.get(PlayListFileDao.filePathColumn), row.get(PlayListFileDao.indexColumn));
        }
        return found;
    }

    @Test
    public void aPathIsAddedOncePerListAndEachNewTrackTakesTheNextIndex() {
        // init opens the store that reset in tearDown releases, so each test starts empty.
        AppConfig.init(RuntimeEnvironment.getApplication());
        PlayListStore store = AppConfig.PlaylistDatabase;
        long rock = store.insertPlayList("Rock");
        long jazz = store.insertPlayList("Jazz");

        List<String> ten = new ArrayList<>();
        for (int i = 1; i <= 10; i++) ten.add("/m/" + i + ".mp3");
        // The return value counts only the rows actually inserted.
        assertEquals(10, store.addFilesToPlayList(rock, ten));
        assertEquals(10, store.getLastIndex(rock));   // the last index, read as a number

        // Known paths and a path repeated in one call are skipped; the new one follows index 10.
        assertEquals(1, store.addFilesToPlayList(rock, Arrays.asList("/m/3.mp3", "/m/x.mp3", "/m/x.mp3")));
        // Indexes come back as strings; 10 tracks were there before, so the new one gets "11".
        assertEquals("11", tracks(store, rock).get("/m/x.mp3"));
        assertEquals(11, store.countPlayListFiles(rock));    // the list's track count

        // The same path in another list is its own track, numbered from 1.
        assertEquals(1, store.addFilesToPlayList(jazz, Arrays.asList("/m/3.mp3")));
        assertEquals("1", tracks(store, jazz).get("/m/3.mp3"));
        // A list id with no rows gives 0, so the first track added to a list gets 1.
        assertEquals(0, store.getLastIndex(999));
    }
}
