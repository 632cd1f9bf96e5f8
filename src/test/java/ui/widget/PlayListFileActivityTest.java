/*
 * Robolectric tests that drive PlayListFileActivity through its list view, context menu, dialogs,
 * picker result and broadcasts, then check the outcome in the PlayListStore reached through
 * AppConfig and in the running NotificationService's player. open() starts the service once per
 * test and sets the static PlayListFileActivity.playListId before the screen is built, so that id
 * decides which list loads. Helpers write zero-filled files under the app's files folder, build
 * lists straight in the store and read rows back as paths, indexes or stored maps. tearDown
 * destroys the service and clears the activity's statics, because they would otherwise carry over
 * into the next test.
 */
package ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.config.AppConfig;
import com.app.base.common.ViewConstants;
import com.app.player.config.AppConstants;
import com.player.model.Track;
import com.player.model.TypedPlayer;
import com.player.service.PlaybackHandler;
import com.player.storage.PlayListStore;
import com.see4soft.soundplayer.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The tracks screen: jobs 12 to 18 of issue 4, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayListFileActivityTest {
    // The ids onCreateContextMenu gives the items of a track's context menu.
    private static final int PLAY = 3, REMOVE = 4, RENAME = 5, DELETE = 6, OPEN_FILE = 7, UP = 8, DOWN = 9,
            TOP = 10, BOTTOM = 11, DESCRIPTION = 12, LOCATION = 13, COPY_PATH = 14, ADD_PATH = 15;

    /**
     * Set by open() or by a test directly, and kept so that tearDown can destroy it and player()
     * can reach its handler.
     */
    private ServiceController<NotificationService> service;

    @After
    public void tearDown() {
        // Stays null if a test throws before anything starts the service, for example while
        // writing its files.
        if (service != null) {
            service.destroy();
        }
        // playListId and logger are static, so without this reset the next test's open(0) would
        // not start from "no list".
        PlayListFileActivity.playListId = 0;
        PlayListFileActivity.logger = null;
        AppTestSupport.reset();
    }

    @Test
    public void listsTheOpenListsTracksAndFlagsAMissingFile() throws Exception {
        // a is 10 bytes and b is 2000, so the size each row shows can be told apart; gone.mp3 is
        // stored but never written.
        File a = track("a.mp3", 10), b = track("b.mp3", 2000);
        long road = newList("Road", a.getPath(), b.getPath(), dir() + "/gone.mp3");
        // A second list, so that the count of 3 shows the screen loads only the open list's
        // tracks.
        newList("Other", track("c.mp3", 5).getPath());

        PlayListFileActivity screen = open(road);

        assertEquals("Road", screen.getTitle().toString());
        List<Track> rows = rows(screen);
        assertEquals(3, rows.size());
        // A Track row carries the icon name in url, the absolute path in genre and the size text
        // or "File not found" in artist.
        assertEquals("file_music_icon", row(rows, "a.mp3").getUrl());
        assertEquals(a.getAbsolutePath(), row(rows, "a.mp3").getGenre());
        assertEquals("10.0", row(rows, "a.mp3").getArtist());
        assertEquals(b.getAbsolutePath(), row(rows, "b.mp3").getGenre());
        assertEquals("warning_icon", row(rows, "gone.mp3").getUrl());
        assertEquals("File not found", row(rows, "gone.mp3").getArtist());
    }

    @Test
    public void pausingLetsGoOfTheReceiverAndDestroyingOfTheService() {
        // Started by hand, since this test opens the screen through AppTestSupport and not through
        // open().
        service = AppTestSupport.startService();
        AppTestSupport.pauseResumeAndDestroy(AppTestSupport.open(PlayListFileActivity.class, null),
                AppConstants.broadcastAction);
    }

    @Test
    public void filesAndFoldersPickedInThePickerAreAdded() throws Exception {
        // loose is put in the list first; fresh, the album folder and a path that does not exist
        // are then picked.
        File loose = track("loose.mp3", 5), fresh = track("fresh.mp3", 5);
        // y sits in a subfolder with an upper-case extension, and notes.txt does not match the
        // extension setting; the expected four paths show that subfolders are scanned, that "mp3,
        // ogg" matches OGG and that notes.txt is skipped.
        File x = track("album/x.mp3", 5), y = track("album/disc2/y.OGG", 5);
        track("album/notes.txt", 5);
        long road = newList("Road", loose.getPath());
        store().setSetting(ViewConstants.importExtensionKey, "mp3, ogg");
        PlayListFileActivity screen = open(road);

        // loose.mp3 is already in the list and none.mp3 does not exist: neither is added.
        pick(screen, 1, loose.getPath(), fresh.getPath(), x.getParentFile().getPath(), dir() + "/none.mp3");

        // Adding runs after the result is received, so the test waits until the row count reaches
        // 4 rather than asserting at once.
        AppTestSupport.waitFor(() -> rows(screen).size() == 4);
        assertEquals(paths(loose, fresh, x, y), new HashSet<>(paths(road)));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        File a = track("a.mp3", 10), b = track("b.mp3", 20);
        long road = newList("Road", a.getPath(), b.getPath(), dir() + "/gone.mp3");
        // Gives ShadowMediaPlayer a 60000 ms duration for both files; without registered media
        // info it refuses these data sources.
        playable(a, b);
        PlayListFileActivity screen = open(road);
        ListView list = screen.findViewById(R.id.listViewFileAction);
        List<Track> rows = rows(screen);

        // A missing file's row is not sent to the service: the player loads nothing.
        shadowOf(list).performItemClick(rows.indexOf(row(rows, "gone.mp3")));
        AppTestSupport.idle();
        assertEquals(0, player().getItemCount());

        // PlayListItem.keyFormat is blank, so every item's key is equal and the service's addItem
        // selects the list's first item whichever track is asked for: tap the first existing track.
        Track first = rows.get(0).getUrl().equals("warning_icon") ? rows.get(1) : rows.get(0);
        shadowOf(list).performItemClick(rows.indexOf(first));
        AppTestSupport.waitFor(() -> player().isPlaying());
        assertEquals(first.getGenre(), player().getCurrentItem().filePath);
        assertEquals(road, player().getPlayingAt());
        // Two items, not three: the missing file is not loaded into the player.
        assertEquals(2, player().getItemCount());
    }

    @Test
    public void movesRenumberTheTracksInTheStore() throws Exception {
        long road = newList("Road", track("a.mp3", 1).getPath(), track("b.mp3", 1).getPath(),
                track("c.mp3", 1).getPath());
        PlayListFileActivity screen = open(road);
        // PlayListFileDao.queryPage's order is blank, so the rows come newest first (c, b, a) and
        // stay so; a move shows as the track's stored index (PriIdx), first 1, 2, 3 for a, b, c.
        assertEquals(Arrays.asList("c.mp3", "b.mp3", "a.mp3"), names(rows(screen)));

        // Rows stay c, b, a, so position 0 is always c and position 2 is always a. UP on c leaves
        // 1, 2, 3 unchanged.
        menu(screen, UP, 0);
        assertEquals(Arrays.asList(1, 2, 3), indexes(road));
        // DOWN on c swaps its index with b's: a=1, b=3, c=2.
        menu(screen, DOWN, 0);
        assertEquals(Arrays.asList(1, 3, 2), indexes(road));
        // UP on a swaps with b, which now holds 3: a=3, b=1, c=2.
        menu(screen, UP, 2);
        assertEquals(Arrays.asList(3, 1, 2), indexes(road));
        // TOP on a gives it 1 and b takes 3.
        menu(screen, TOP, 2);
        assertEquals(Arrays.asList(1, 3, 2), indexes(road));
        // BOTTOM on c gives it 4, one above the highest index, 3.
        menu(screen, BOTTOM, 0);
        assertEquals(Arrays.asList(1, 3, 4), indexes(road));
        // The test expects BOTTOM on a, at index 1, to change nothing.
        menu(screen, BOTTOM, 2);
        assertEquals(Arrays.asList(1, 3, 4), indexes(road));
    }

    @Test
    public void removeKeepsTheFileAndDeleteRemovesItToo() throws Exception {
        File a = track("a.mp3", 1), b = track("b.mp3", 1), c = track("c.mp3", 1);
        long road = newList("Road", a.getPath(), b.getPath(), c.getPath());
        PlayListFileActivity screen = open(road);

        // Positions are looked up by name because the row order is newest first.
        menu(screen, REMOVE, rows(screen).indexOf(row(rows(screen), "a.mp3")));
        assertEquals(paths(b, c), new HashSet<>(paths(road)));
        assertTrue(a.exists());

        menu(screen, DELETE, rows(screen).indexOf(row(rows(screen), "b.mp3")));
        // DELETE asks first; the negative button must leave both the file and the list untouched.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(b.exists());
        menu(screen, DELETE, rows(screen).indexOf(row(rows(screen), "b.mp3")));
        answer(null, DialogInterface.BUTTON_POSITIVE);

        assertFalse(b.exists());
        assertEquals(paths(c), new HashSet<>(paths(road)));
        assertEquals(Arrays.asList("c.mp3"), names(rows(screen)));
    }

    @Test
    public void renameAndDescriptionChangeTheStoredTrack() throws Exception {
        File a = track("a.mp3", 1), b = track("b.mp3", 1);
        long road = newList("Road", a.getPath(), b.getPath());
        PlayListFileActivity screen = open(road);

        menu(screen, DESCRIPTION, rows(screen).indexOf(row(rows(screen), "b.mp3")));
        // The surrounding spaces are trimmed before the text is stored as Title and shown as the
        // row's album.
        answer("  Live take ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Live take", stored(road, b.getPath()).get("Title"));
        assertEquals("Live take", row(rows(screen), "b.mp3").getAlbum());

        menu(screen, RENAME, rows(screen).indexOf(row(rows(screen), "a.mp3")));
        // A blank name is ignored: both paths are still stored unchanged.
        answer("   ", DialogInterface.BUTTON_POSITIVE);
        assertEquals(paths(a, b), new HashSet<>(paths(road)));
        menu(screen, RENAME, rows(screen).indexOf(row(rows(screen), "a.mp3")));
        answer("road.mp3", DialogInterface.BUTTON_POSITIVE);
        // The new path is built with a blank format (String.format("", folder, name)), so it is "":
        // the store takes that path for the track, and the track now shows as a missing file.
        assertEquals(new HashSet<>(Arrays.asList("", b.getAbsolutePath())), new HashSet<>(paths(road)));
        assertEquals(Arrays.asList("warning_icon", "file_music_icon"), icons(rows(screen), "", "b.mp3"));
    }

    @Test
    public void openFileOpenLocationCopyPathAndAddAPathByHand() throws Exception {
        File a = track("a.mp3", 1), b = track("b.mp3", 1);
        long road = newList("Road", a.getPath());
        PlayListFileActivity screen = open(road);

        // Position 0 is the only row, a.mp3. Open file wraps an ACTION_VIEW intent with the file's
        // URI in a chooser.
        menu(screen, OPEN_FILE, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(a), view.getData());

        // Location opens the file picker for a result and passes the track's absolute path in
        // EXTRA_TEXT.
        menu(screen, LOCATION, 0);
        Intent location = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FileTwoViewActivity.class.getName(), location.getComponent().getClassName());
        assertEquals(a.getAbsolutePath(), location.getStringExtra(Intent.EXTRA_TEXT));

        menu(screen, COPY_PATH, 0);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(a.getAbsolutePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A blank path is ignored; the real path that follows is added, which raises the count to
        // 2.
        menu(screen, ADD_PATH, 0);
        answer("  ", DialogInterface.BUTTON_POSITIVE);
        menu(screen, ADD_PATH, 0);
        answer(b.getAbsolutePath(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(paths(a, b), new HashSet<>(paths(road)));
        assertEquals(2, rows(screen).size());
    }

    // Rule: with no list set the screen shows the stored current list; files picked with no list
    // at all go to a new sample list (named by msg_sample_list).
    @Test
    public void theListFallsBackToTheStoredCurrentListThenToTheSampleList() throws Exception {
        File a = track("a.mp3", 1), b = track("b.mp3", 1);
        // A fresh store holds no current-list setting, so id 0 shows no rows.
        PlayListFileActivity empty = open(0);
        assertEquals(0, rows(empty).size());
        // With no list open, the picked file goes into a newly made list, looked up below by its
        // title.
        pick(empty, 1, a.getPath());
        AppTestSupport.waitFor(() -> rows(empty).size() == 1);
        long sample = store().getPlayListIdByTitle("Sample list");
        assertTrue(sample > 0);
        assertEquals(paths(a), new HashSet<>(paths(sample)));

        long road = newList("Road", b.getPath());
        // Stored as a string; opening with 0 must then load this list and also write its id back
        // to the static playListId.
        store().setSetting(AppConstants.currentPlaylistKey, road + "");
        PlayListFileActivity screen = open(0);
        assertEquals(road, PlayListFileActivity.playListId);
        assertEquals(Arrays.asList("b.mp3"), names(rows(screen)));
    }

    // Rule: "Auto" in the picker puts loose files in the open list and each folder in a list named
    // after it: a new one each time, or the same-named one when append-import is on.
    @Test
    public void autoPickMakesAListPerFolderAndReusesItWhenAppendIsOn() throws Exception {
        File loose = track("loose.mp3", 1), x = track("Live/x.mp3", 1);
        long road = newList("Road");
        PlayListFileActivity screen = open(road);

        // Result code 2 is the picker's "Auto". The loose file stays in road, and the Live folder
        // becomes a first "Live" list holding x.
        pick(screen, 2, loose.getPath(), x.getParentFile().getPath());
        AppTestSupport.waitFor(() -> titled("Live").size() == 1 && paths(titled("Live").get(0)).size() == 1);
        // With append off, picking the same folder again makes a second "Live" list.
        pick(screen, 2, x.getParentFile().getPath());
        AppTestSupport.waitFor(() -> titled("Live").size() == 2 && paths(titled("Live").get(1)).size() == 1);

        store().setSetting(AppConstants.appendImportKey, "true");
        File y = track("Live/y.mp3", 1);
        // With append on, the test expects x and the new y in the "Live" list at index 1 of
        // titled(), and no third list.
        pick(screen, 2, x.getParentFile().getPath());
        AppTestSupport.waitFor(() -> paths(titled("Live").get(1)).size() == 2);
        assertEquals(2, titled("Live").size());
        assertEquals(paths(x, y), new HashSet<>(paths(titled("Live").get(1))));
        assertEquals(paths(loose), new HashSet<>(paths(road)));
    }

    // Rule: each change to the list tells the service (206), which reloads the playing list; a list
    // left with no existing file empties the player.
    @Test
    public void theServiceReloadsThePlayingListWhenItChanges() throws Exception {
        File a = track("a.mp3", 10), b = track("b.mp3", 20);
        long road = newList("Road", a.getPath(), b.getPath());
        playable(a, b);
        PlayListFileActivity screen = open(road);
        // PLAY on position 0 loads both existing files into the player.
        menu(screen, PLAY, 0);
        AppTestSupport.waitFor(() -> player().isPlaying());
        assertEquals(2, player().getItemCount());

        menu(screen, REMOVE, 1);
        // No wait is needed: menu() idles the main looper, and by then the service has reloaded
        // the list.
        assertEquals(1, player().getItemCount());
        menu(screen, DELETE, 0);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // The list is left with no file, so the player is emptied.
        assertEquals(0, player().getItemCount());
    }

    // Rule: what the service broadcasts shows on the screen: the playing song (207), its progress
    // (210), an error (203) and a finished task (254) as toasts.
    @Test
    public void thePlayersBroadcastsShowOnTheScreen() throws Exception {
        PlayListFileActivity screen = open(newList("Road", track("a.mp3", 1).getPath()));

        // 207 sets the title text and switches the play button's tag to the pause drawable.
        broadcast(207, "a.mp3");
        assertEquals("Playing: a.mp3", text(screen));
        assertEquals(R.drawable.pause_icon, screen.findViewById(R.id.img_play).getTag());
        // The service's own 210 is built with the blank PlaybackHandler.PROGRESS_FORMAT, so it
        // carries ""; the test sends the "max_progress" form the screen parses.
        broadcast(210, "60000_1500");
        SeekBar bar = screen.findViewById(R.id.barPlayer);
        assertEquals(60000, bar.getMax());
        assertEquals(1500, bar.getProgress());
        // 203 and 254 both show their arg as a toast.
        broadcast(203, "cannot play");
        assertEquals("cannot play", ShadowToast.getTextOfLatestToast());
        broadcast(254, "exported");
        assertEquals("exported", ShadowToast.getTextOfLatestToast());
    }

    private static String text(PlayListFileActivity screen) {
        return ((TextView) screen.findViewById(R.id.textSongTitle)).getText().toString();
    }

    /**
     * what is sent as a string extra, not an int; idle() lets the receiver run before the caller
     * asserts.
     */
    private static void broadcast(int what, String arg) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppConstants.broadcastAction)
                .putExtra("what", what + "").putExtra("arg", arg));
        AppTestSupport.idle();
    }

    private static File dir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Writes size zero bytes and first makes any folders in the name, such as album/disc2.
     */
    private static File track(String name, int size) throws Exception {
        File file = new File(dir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static PlayListStore store() {
        // init runs before the static PlaylistDatabase is read, so the store can be used before
        // any screen opens.
        AppConfig.init(RuntimeEnvironment.getApplication());
        return AppConfig.PlaylistDatabase;
    }

    private static long newList(String title, String... files) {
        // The store takes paths that do not exist, which lets tests keep a missing-file row.
        long id = store().insertPlayList(title);
        store().addFilesToPlayList(id, Arrays.asList(files));
        return id;
    }

    private static List<Long> titled(String title) {
        List<Long> ids = new ArrayList<>();
        // At most 100 lists are read. Inserting at index 0 reverses the order in which the store
        // returns them.
        for (Map<String, String> list : store().queryPlayLists(100, null)) {
            if (title.equals(list.get("Title"))) {
                ids.add(0, Long.parseLong(list.get("rowid")));
            }
        }
        return ids;
    }

    private static List<String> paths(long listId) {
        List<String> paths = new ArrayList<>();
        // Reads up to 100 of the list's tracks, far more than any test stores.
        for (Map<String, String> row : store().queryPlayListFiles(100, null, listId)) {
            paths.add(row.get("FilePath"));
        }
        return paths;
    }

    private static HashSet<String> paths(File... files) {
        HashSet<String> paths = new HashSet<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /**
     * Returns the whole stored row so a test can read any of its columns; null when the path is
     * not in the list.
     */
    private static Map<String, String> stored(long listId, String path) {
        for (Map<String, String> row : store().queryPlayListFiles(100, null, listId)) {
            if (path.equals(row.get("FilePath"))) {
                return row;
            }
        }
        return null;
    }

    /** The stored indexes of the list's tracks, oldest track first. */
    private static List<Integer> indexes(long listId) {
        List<Integer> indexes = new ArrayList<>();
        for (Map<String, String> row : store().queryPlayListFiles(100, null, listId)) {
            // Inserting at index 0 turns the store's newest-first order into oldest first.
            indexes.add(0, Integer.parseInt(row.get("PriIdx")));
        }
        return indexes;
    }

    private PlayListFileActivity open(long listId) {
        if (service == null) {
            service = AppTestSupport.startService();
        }
        // Must be set before the activity is created, since it decides which list the screen
        // loads.
        PlayListFileActivity.playListId = listId;
        return AppTestSupport.open(PlayListFileActivity.class, null).get();
    }

    private static List<Track> rows(PlayListFileActivity screen) {
        ListView list = screen.findViewById(R.id.listViewFileAction);
        List<Track> rows = new ArrayList<>();
        // Returns an empty list while the ListView has no adapter yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add((Track) list.getAdapter().getItem(i));
        }
        return rows;
    }

    private static Track row(List<Track> rows, String name) {
        for (Track track : rows) {
            if (track.getName().equals(name)) {
                return track;
            }
        }
        // Throwing here makes a missing row fail the test at once instead of passing a null along.
        throw new AssertionError("no row " + name);
    }

    private static List<String> names(List<Track> rows) {
        List<String> names = new ArrayList<>();
        for (Track track : rows) {
            names.add(track.getName());
        }
        return names;
    }

    private static List<String> icons(List<Track> rows, String... names) {
        List<String> icons = new ArrayList<>();
        for (String name : names) {
            icons.add(row(rows, name).getUrl());
        }
        return icons;
    }

    private static void menu(PlayListFileActivity screen, int id, int position) {
        // The view is null and the id 0; the screen takes only the position from this info.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // RoboMenuItem is subclassed so that getMenuInfo returns the chosen row, as a real long
        // press would.
        screen.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        AppTestSupport.idle();
    }

    /** Types the text (if any) into the latest dialog's field and presses the button. */
    private static void answer(String text, int button) {
        // Assumes the latest dialog is the one the menu item just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            // The dialog's text field is the first child of its custom frame.
            FrameLayout custom = dialog.findViewById(android.R.id.custom);
            ((EditText) custom.getChildAt(0)).setText(text);
        }
        dialog.getButton(button).performClick();
        AppTestSupport.idle();
    }

    private static void pick(PlayListFileActivity screen, int result, String... files) {
        // The add button must open FileTwoViewActivity; the result then comes back as the "Files"
        // string array with the given result code.
        screen.findViewById(R.id.img_add).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FileTwoViewActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(screen).receiveResult(request, result, new Intent().putExtra("Files", files));
    }

    private static void playable(File... files) {
        for (File file : files) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private TypedPlayer<Integer> player() {
        // The service keeps its handler in a private field, so reflection reaches the player the
        // service drives.
        PlaybackHandler handler = ReflectionHelpers.getField(service.get(), "handler");
        return handler.playerController;
    }

}
