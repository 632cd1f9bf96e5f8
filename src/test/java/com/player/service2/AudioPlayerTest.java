/*
 * Tests AudioPlayer's playlist navigation against Robolectric's ShadowMediaPlayer. Each test
 * builds its tracks as empty files in the app's files directory and registers a media entry for
 * each path. Each file is wrapped in a PlayListItem whose file id counts up from 1. The checks
 * read the current item's fileId after next, previous, shuffle, and a start over a missing file.
 * setUp prepares the config, logger and queue messages before constructing the player, and
 * tearDown releases the player and resets the app statics.
 */
package com.player.service2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.app.util.TaskQueue;
import com.player.model.PlayListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.config.AppConfig;
import ui.widget.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private AudioPlayer player;

    @Before
    public void setUp() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        AudioPlayer.logger = AppConfig.defaultLogger;   // as the service sets them up
        TaskQueue.loadMessages();
        // Built only after AppConfig, the logger and the TaskQueue messages are in place.
        player = new AudioPlayer(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The player is released before the statics it may use are reset.
        player.release();
        AppTestSupport.reset();
    }

    private List<PlayListItem> tracks(int count) throws IOException {
        List<PlayListItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t" + i + ".mp3");
            f.createNewFile();
            // Registers a 60000 ms duration with zero preparation delay for this path with the
            // shadow media player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            // Ids are 1-based: track i gets fileId i + 1, so three tracks have ids 1, 2 and 3.
            items.add(new PlayListItem(i + 1, 1, f.getAbsolutePath()));
        }
        return items;
    }

    private long current() {
        return player.getCurrentItem().fileId;
    }

    @Test
    public void nextAndPreviousWrapAround() throws IOException {
        // Adding items makes the first one current, so current() reads 1 before any move.
        player.addItems(tracks(3));
        assertEquals(1, current());
        player.next();
        player.next();
        assertEquals(3, current());
        // Past the last of three tracks, next wraps to the first (3 to 1). Previous then wraps
        // back (1 to 3) and steps down (3 to 2).
        player.next();
        assertEquals(1, current());
        player.previous();
        assertEquals(3, current());
        player.previous();
        assertEquals(2, current());
    }

    @Test
    public void aTrackWhoseFileIsGoneIsSkippedAndNoTrackHasNoKey() throws IOException {
        assertEquals("", player.getCurrentKey());
        List<PlayListItem> items = tracks(2);
        // The first item stays in the list, but its path no longer exists on disk.
        new File(items.get(0).filePath).delete();
        player.addItems(items);
        player.test(0, 0); // what the player's worker runs for each start
        // The start passed over the missing first file and made track 2 current.
        assertEquals(2, current());
    }

    @Test
    public void shuffleAlwaysMovesToAnotherTrackAndReachesThemAll() throws IOException {
        player.addItems(tracks(3));
        player.setShuffle(true);
        Set<Long> seen = new HashSet<>();
        // Thirty shuffled moves over three tracks: each one must land on a track other than the
        // current one, and together they must visit all three ids.
        for (int i = 0; i < 30; i++) {
            long before = current();
            player.next();
            assertNotEquals(before, current());
            seen.add(current());
        }
        assertEquals(3, seen.size());

        // A single track stays where it is.
        player.clear();
        // After clear, a single track remains; next leaves it current because there is no other
        // track to move to.
        player.addItems(tracks(1));
        player.next();
        assertEquals(1, current());
    }
}
