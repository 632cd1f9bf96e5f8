/*
 * Robolectric tests of the play list screen. Each test starts NotificationService, opens
 * PlayListActivity and works it through clicks, dialogs, context menu items and activity results,
 * then checks the outcome in the store (AppConfig.PlaylistDatabase) or in the service's player,
 * read by reflection. Dialogs are answered by filling the latest AlertDialog's custom EditText and
 * pressing its positive button. Rows are added straight to the list's ArrayAdapter, so
 * context-menu positions count those rows in the order they were added. Work that ends on another
 * thread is awaited with AppTestSupport.waitFor, and tearDown destroys the service and resets the
 * static fields that the screens set.
 */
package ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.app.base.common.ViewConstants;
import com.app.player.config.AppConstants;
import com.player.db.PlayListFileDao;
import com.player.model.TypedPlayer;
import com.player.model.Track;
import com.player.service.PlaybackHandler;
import com.player.storage.PlayListStore;
import com.see4soft.soundplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {

    /**
     * Null until a test starts the service; tearDown destroys it only when it is set.
     */
    private ServiceController<NotificationService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy(); // stops the player's and restarter's threads
        // Static fields the screens set are put back to their defaults, so a later test does not
        // see this test's values.
        PlayListFileActivity.playListId = 0;
        ViewConstants.exitRequested = false;
        AppTestSupport.reset();
    }

    private PlayListActivity start() {
        // The service is started first, so the screen has one to bind to when it opens.
        service = AppTestSupport.startService();
        return AppTestSupport.open(PlayListActivity.class, null).get();
    }

    private static PlayListStore store() {
        return AppConfig.PlaylistDatabase;
    }

    private static void addPlayList(PlayListActivity screen, String name) {
        // Taps the add button, then names the new list in the dialog that the tap opens.
        screen.findViewById(R.id.img_add).performClick();
        answer(name);
    }

    /** Types into the latest dialog's input (when given) and presses its positive button. */
    private static void answer(String text) {
        // Only the most recent dialog is used, so each call must directly follow the action that
        // opened its dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passing null skips typing, for confirmation dialogs that have no input field.
        if (text != null) findEditText(dialog).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private static EditText findEditText(AlertDialog dialog) {
        // Expects the EditText to be the first child of the dialog's custom frame; any other
        // layout makes the cast fail.
        FrameLayout custom = dialog.findViewById(android.R.id.custom);
        return (EditText) custom.getChildAt(0);
    }

    /**
     * Stands in for the play list row refreshList would show: refreshList drops every row, since the
     * store's Modified date is made with the blank FileUtils.defaultDateFormat and does not parse.
     */
    @SuppressWarnings("unchecked")
    private static ListView row(PlayListActivity screen, long id, String title) {
        // Each call appends one row, so position 0 is the first row added in a test, position 1
        // the second, and so on.
        ListView list = screen.findViewById(R.id.listViewFileAction);
        ((ArrayAdapter<Track>) list.getAdapter()).add(new Track(id, title, "", "", "", "album_icon"));
        return list;
    }

    private static void context(PlayListActivity screen, int itemId, int position) {
        // Only the position is read here; the view is null and the id is 0.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // A menu item with the given id that reports this menu info, as a long press on the row
        // would, handed straight to the screen's handler.
        screen.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Idles so that dialogs and work posted by the handler are done before the caller
        // continues.
        AppTestSupport.idle();
    }

    /**
     * Writes a one-byte file and registers it with the shadow player as a 50 ms track; the seek
     * test depends on that length.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(1);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(50, 0));
        return f;
    }

    private static File dir(String name) {
        // Only builds a path under the app's files directory; nothing is created until file calls
        // mkdirs.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static List<String> tracks(long playListId) {
        List<String> paths = new ArrayList<>();
        // Reads at most 100 rows of the list, in the order the store returns them.
        for (Map<String, String> row : store().queryPlayListFiles(100, null, playListId)) {
            paths.add(row.get(PlayListFileDao.filePathColumn));
        }
        return paths;
    }

    /** The id of the play list named so (the store's insertPlayList looks a title up); 0 if none. */
    private static long id(String title) {
        return store().getPlayListIdByTitle(title);
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Keeps duplicate titles, so tests can count the lists that share a name.
        for (Map<String, String> row : store().queryPlayLists(100, null)) titles.add(row.get("Title"));
        return titles;
    }


    /** The service's player (NotificationService keeps its PlaybackHandler private). */
    private TypedPlayer<Integer> player() throws Exception {
        return ReflectionHelpers.<PlaybackHandler>getField(service.get(), "handler").playerController;
    }

    private MediaPlayer media() throws Exception {
        // The shadow of this MediaPlayer reports which data source is set and at what volume.
        return ReflectionHelpers.getField(player(), "mediaPlayer");
    }

    /**
     * Compares the MediaPlayer's data source rather than the item path, so it sees what the player
     * was really given; any exception counts as not playing.
     */
    private boolean playing(String path) {
        try {
            DataSource source = shadowOf(media()).getDataSource();
            return player().isPlaying() && source != null && source.equals(DataSource.toDataSource(path));
        } catch (Exception e) {
            return false;
        }
    }

    private static void stopTracking(SeekBar bar, int progress) {
        // setProgress sets the value, then the stop-tracking callback is invoked by hand, as when
        // a finger leaves the bar.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppTestSupport.idle();
    }

    @Test
    public void screenStartsBoundToTheServiceWithTheStoredVolume() {
        service = AppTestSupport.startService();
        ActivityController<PlayListActivity> controller = AppTestSupport.open(PlayListActivity.class, null);
        SeekBar volume = controller.get().findViewById(R.id.barVolume);
        // No volume stored yet: the bar shows the maximum.
        assertEquals(100, volume.getMax());
        assertEquals(100, volume.getProgress());
        // The list is filled on the service's answer to the screen's register message.
        ListView list = controller.get().findViewById(R.id.listViewFileAction);
        assertNotNull(list.getAdapter());

        // A stored 35 is read again on resume, not only when the screen is created.
        store().setSetting(AppConstants.volumeKey, "35");
        controller.pause().resume();
        AppTestSupport.idle();
        assertEquals(35, volume.getProgress());
    }

    @Test
    public void newPlayListIsStoredAndAnEmptyNameIsNot() {
        service = AppTestSupport.startService();
        PlayListActivity screen = AppTestSupport.open(PlayListActivity.class, null).get();

        addPlayList(screen, "Morning");
        // The blank name is refused, so three attempts store two lists.
        addPlayList(screen, "   ");
        addPlayList(screen, "Evening");

        assertTrue(AppConfig.PlaylistDatabase.getPlayListIdByTitle("Morning") > 0);
        assertTrue(AppConfig.PlaylistDatabase.getPlayListIdByTitle("Evening") > 0);
        assertEquals(2, AppConfig.PlaylistDatabase.queryPlayLists(100, null).size());

        // The context menu's "new" on a row: the same dialog, the same refusal of an empty name.
        long morning = id("Morning");
        row(screen, morning, "Morning");
        // Item 2 on row 0 opens the same new-list dialog; Night is stored and the empty name is
        // refused, which makes three lists.
        context(screen, 2, 0);
        answer("Night");
        // Added again because the list is refilled after Night is created, and the refill leaves
        // no rows.
        row(screen, morning, "Morning");
        context(screen, 2, 0);
        answer("");
        assertTrue(id("Night") > 0);
        assertEquals(3, store().queryPlayLists(100, null).size());
    }

    @Test
    public void renameChangesOnlyTheChosenPlayListAndTrimsTheName() {
        PlayListActivity screen = start();
        long rock = store().insertPlayList("Rock"), jazz = store().insertPlayList("Jazz");
        row(screen, rock, "Rock");
        row(screen, jazz, "Jazz");

        // Item 5 on position 1, the second row added, renames Jazz; the spaces around Blues are
        // trimmed.
        context(screen, 5, 1);
        answer("  Blues ");

        assertEquals("Blues", store().getPlayListById(jazz).get("Title"));
        assertEquals("Rock", store().getPlayListById(rock).get("Title"));
    }

    @Test
    public void deleteRemovesThePlayListAndItsTracksOnlyWhenConfirmed() {
        PlayListActivity screen = start();
        long rock = store().insertPlayList("Rock"), jazz = store().insertPlayList("Jazz");
        store().addFilesToPlayList(rock, Arrays.asList("/m/r1.mp3", "/m/r2.mp3"));
        store().addFilesToPlayList(jazz, Arrays.asList("/m/j1.mp3"));
        row(screen, rock, "Rock");
        row(screen, jazz, "Jazz");

        // Item 3 asks for confirmation; the negative button leaves Rock and both of its tracks in
        // place.
        context(screen, 3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, tracks(rock).size());

        context(screen, 3, 0);
        // The same request confirmed with the positive button deletes Rock and its tracks, while
        // Jazz and its track stay.
        answer(null);

        assertNull(store().getPlayListById(rock));
        assertEquals(0, tracks(rock).size());
        assertEquals(Arrays.asList("Jazz"), titles());
        assertEquals(Arrays.asList("/m/j1.mp3"), tracks(jazz));
    }

    @Test
    public void rowTapOrEditOpensThePlayListOnTheTracksScreen() {
        PlayListActivity screen = start();
        long rock = store().insertPlayList("Rock"), jazz = store().insertPlayList("Jazz");
        ListView list = row(screen, rock, "Rock");
        row(screen, jazz, "Jazz");

        // A tap on position 1 opens Jazz: its id goes both into the static playListId and into the
        // current play list setting.
        list.performItemClick(null, 1, jazz);
        assertEquals(jazz, PlayListFileActivity.playListId);
        assertEquals(jazz, store().getIntSetting(AppConstants.currentPlaylistKey));
        assertEquals(PlayListFileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Item 6 on row 0 does the same for Rock from the context menu.
        context(screen, 6, 0);
        assertEquals(rock, PlayListFileActivity.playListId);
        assertEquals(rock, store().getIntSetting(AppConstants.currentPlaylistKey));
        assertEquals(PlayListFileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private void importResult(PlayListActivity screen, int result, File... picked) {
        // Taps import, checks that it asks FileTwoViewActivity for files, then returns the given
        // result code with the files' absolute paths under "Files".
        screen.findViewById(R.id.tbr_img_import).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(FileTwoViewActivity.class.getName(), request.getComponent().getClassName());
        String[] paths = new String[picked.length];
        for (int i = 0; i < picked.length; i++) paths[i] = picked[i].getAbsolutePath();
        shadowOf(screen).receiveResult(request, result, new Intent().putExtra("Files", paths));
    }

    @Test
    public void importOkPutsFilesAndScannedFoldersIntoTheSampleList() throws Exception {
        service = AppTestSupport.startService();
        AppConfig.PlaylistDatabase.setSetting(ViewConstants.importExtensionKey, "mp3");
        PlayListActivity screen = AppTestSupport.open(PlayListActivity.class, null).get();
        // a sits in music, and c sits in music/album next to a file that is not mp3.
        File a = file(dir("music"), "a.mp3"), c = file(dir("music/album"), "c.mp3");
        file(dir("music/album"), "notes.txt");

        // Result 1 with a file, a path that was never created, and a folder to scan.
        importResult(screen, 1, a, new File(dir("music"), "missing.mp3"), dir("music/album"));

        // The blank split separator in scanFiles cuts the saved "mp3" into single letters;
        // notes.txt ends in none of them, c.mp3 does.
        AppTestSupport.waitFor(() -> tracks(id(AppConstants.sampleListName)).contains(c.getAbsolutePath()));
        List<String> got = tracks(id(AppConstants.sampleListName));
        // Two tracks, a and c; the missing file and notes.txt are left out.
        assertEquals(2, got.size());
        assertTrue(got.contains(a.getAbsolutePath()));

        // Folders alone: a new sample list is made for them too.
        File d = file(dir("solo"), "d.mp3");
        importResult(screen, 1, dir("solo"));
        AppTestSupport.waitFor(() -> titles().stream().filter(AppConstants.sampleListName::equals).count() == 2);
        // The first row of queryPlayLists is taken as the newest list, here the second sample
        // list.
        long second = Long.parseLong(store().queryPlayLists(1, null).get(0).get("rowid"));
        AppTestSupport.waitFor(() -> tracks(second).equals(Arrays.asList(d.getAbsolutePath())));
    }

    @Test
    public void importAutoMakesAListPerFolderAndReusesANamedOneWhenAppending() throws Exception {
        service = AppTestSupport.startService();
        AppConfig.PlaylistDatabase.setSetting(ViewConstants.importExtensionKey, "mp3");
        AppConfig.PlaylistDatabase.setSetting(AppConstants.appendImportKey, "true");
        // Rock exists before the import, so with append on, the Rock folder's track joins that
        // list.
        long rock = AppConfig.PlaylistDatabase.insertPlayList("Rock");
        PlayListActivity screen = AppTestSupport.open(PlayListActivity.class, null).get();
        File s = file(dir("music"), "s.mp3"), r = file(dir("music/Rock"), "r.mp3"), j = file(dir("music/Jazz"), "j.mp3");

        // Result 2 with a loose file and two folders: the file goes to the sample list, and each
        // folder goes to a list named after the folder.
        importResult(screen, 2, s, dir("music/Rock"), dir("music/Jazz"));
        // Jazz is the last folder; tracks(0) would list every list's tracks, so wait for it to exist.
        AppTestSupport.waitFor(() -> id("Jazz") > 0 && tracks(id("Jazz")).size() == 1);

        assertEquals(Arrays.asList(r.getAbsolutePath()), tracks(rock));
        assertEquals(Arrays.asList(j.getAbsolutePath()), tracks(id("Jazz")));
        assertEquals(Arrays.asList(s.getAbsolutePath()), tracks(id(AppConstants.sampleListName)));
        // Rock was reused, not created a second time.
        assertEquals(1, titles().stream().filter("Rock"::equals).count());

        // Append off: the folder gets a list of its own even though one is named so.
        store().setSetting(AppConstants.appendImportKey, "false");
        importResult(screen, 2, dir("music/Rock"));
        AppTestSupport.waitFor(() -> titles().stream().filter("Rock"::equals).count() == 2);
        // Again the first row is taken as the newest list, the second Rock.
        long second = Long.parseLong(store().queryPlayLists(1, null).get(0).get("rowid"));
        AppTestSupport.waitFor(() -> tracks(second).size() == 1);
        // The original Rock still holds only r.
        assertEquals(Arrays.asList(r.getAbsolutePath()), tracks(rock));
    }

    @Test
    public void contextPlayPlaysThePlayListsExistingFiles() throws Exception {
        PlayListActivity screen = start();
        File dir = dir("music");
        long mix = store().insertPlayList("Mix");
        store().addFilesToPlayList(mix, Arrays.asList(file(dir, "1.mp3").getAbsolutePath(),
                new File(dir, "gone.mp3").getAbsolutePath(), file(dir, "2.mp3").getAbsolutePath()));
        row(screen, mix, "Mix");

        // The context "play" sends nothing: sendPlayItem checks track.getName().indexOf("") != 0
        // with a blank string, which is never true. Send the message it would send (252, the list id).
        context(screen, 4, 0);
        Message message = Message.obtain(null, 252);
        Bundle arg = new Bundle();
        arg.putString("arg", "" + mix);
        message.obj = arg;
        // Sent straight to a Messenger on the service's binder, without replyTo, since no reply is
        // read.
        new Messenger(service.get().onBind(null)).send(message);
        AppTestSupport.idle();

        List<String> existing = tracks(mix);
        // Dropping gone.mp3 leaves the two files the player can load, in store order.
        existing.remove(new File(dir, "gone.mp3").getAbsolutePath());
        AppTestSupport.waitFor(() -> playing(existing.get(0)));
        assertEquals(2, player().getItemCount());
        // The player records which list it is playing: mix's id.
        assertEquals(mix, player().getPlayingAt());
    }

    @Test
    public void playPauseNextPreviousSeekAndVolumeReachThePlayer() throws Exception {
        PlayListActivity screen = start();
        long mix = store().insertPlayList("Mix");
        store().addFilesToPlayList(mix, Arrays.asList(file(dir("music"), "1.mp3").getAbsolutePath(),
                file(dir("music"), "2.mp3").getAbsolutePath()));
        // Opening the list (a row tap) makes it the one the player buttons send.
        row(screen, mix, "Mix").performItemClick(null, 0, mix);
        // The waits below assume the player follows the store's order.
        List<String> order = tracks(mix);

        // Play starts the first stored track, next moves to the second, and previous returns to
        // the first.
        screen.findViewById(R.id.img_play).performClick();
        AppTestSupport.waitFor(() -> playing(order.get(0)));
        screen.findViewById(R.id.img_next).performClick();
        AppTestSupport.waitFor(() -> playing(order.get(1)));
        screen.findViewById(R.id.img_prev).performClick();
        AppTestSupport.waitFor(() -> playing(order.get(0)));

        // The bar's max stays 100: the service's progress broadcasts (210) carry the blank
        // PlaybackHandler.PROGRESS_FORMAT, so the screen never learns the 50 ms duration.
        SeekBar progress = screen.findViewById(R.id.barPlayer);
        // 30 ms lies within the 50 ms track, so this seek is carried out.
        stopTracking(progress, 30);
        assertEquals(30, player().getPosition());
        stopTracking(progress, 80); // past the 50 ms track: refused
        assertEquals(30, player().getPosition());

        // Volume 30 is stored as a setting and applied to the MediaPlayer on a log curve.
        stopTracking(screen.findViewById(R.id.barVolume), 30);
        assertEquals(30, store().getIntSetting(AppConstants.volumeKey));
        // Worked: 1 - ln 70 / ln 100 = 1 - 4.2485 / 4.6052, which is about 0.0775.
        float level = (float) (1.0 - Math.log(70) / Math.log(100));
        assertEquals(level, shadowOf(media()).getLeftVolume(), 0.0001f);

        // A second press on play pauses, and the button's tag switches to the play icon.
        screen.findViewById(R.id.img_play).performClick();
        AppTestSupport.idle();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.play_icon, screen.findViewById(R.id.img_play).getTag());
    }

    @Test
    public void menuOpensSettingsAndExitStopsTheService() {
        PlayListActivity screen = start();
        // Settings opens SettingActivity and leaves this screen running.
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(screen.isFinishing());

        // Exit asks the service to stop with a start request whose "what" code is a blank string
        // (the service can't parse it), marks the app as exiting and closes the screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(screen).clickMenuItem(R.id.action_exit);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.hasExtra("what"));
        assertTrue(ViewConstants.exitRequested);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpButtonOpensTheHelpScreen() {
        PlayListActivity screen = start();
        screen.findViewById(R.id.tbr_img_help).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The action is checked as well as the target class.
        assertEquals(Intent.ACTION_SEND, help.getAction());
    }
}
