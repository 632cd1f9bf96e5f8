/*
 * Robolectric tests that drive NotificationService through its bound Messenger. Each message
 * carries a what code and a Bundle, and the service's replies are recorded as "what:arg" strings
 * by a handler on the main looper. Setup starts the service and creates a music folder under the
 * app's files directory, and teardown destroys the service, clears FileUtils.cancelled and resets
 * AppTestSupport. Playback checks read the service's private player by reflection and count
 * broadcasts, waiting for those that arrive from worker threads. File tasks are sent as code 4
 * with a kind number, and each task's end is awaited as one more code 6 broadcast.
 */
package ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;

import app.config.AppConfig;
import com.app.base.common.ViewConstants;
import com.app.core.util.FileUtils;
import com.app.player.config.AppConstants;
import com.player.service.PlaybackHandler;
import com.player.service2.AudioPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * Drives the service's lifecycle and is destroyed in tearDown.
     */
    private ServiceController<NotificationService> controller;
    /**
     * Wraps the binder returned by onBind, so tests can post Messages straight to the service.
     */
    private Messenger service;
    private File dir;
    /**
     * Holds each reply in arrival order; lastReply reads the newest one.
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * Runs on the main looper, so a reply is only recorded once AppTestSupport.idle lets that
     * looper run.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Expects every reply's obj to be a Bundle; a reply carrying any other object would
            // throw here.
            replies.add(msg.what + ":" + ((Bundle) msg.obj).getString("arg"));
        }
    });

    @Before
    public void setUp() {
        controller = AppTestSupport.startService();
        service = new Messenger(controller.get().onBind(null));
        // Every test file lives in files/music; mkdirs leaves an existing folder as it is.
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        controller.destroy();
        FileUtils.cancelled = false;
        AppTestSupport.reset();
    }

    /**
     * Writes a tiny file whose content is its own name and registers it with ShadowMediaPlayer as
     * a 60000 ms track, so the shadow player has media info for that source when the service loads
     * it.
     */
    private String track(String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return file.getAbsolutePath();
    }

    /**
     * Sets replyTo so the service can answer, then idles so the reply handler has run before the
     * caller reads replies.
     */
    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = data;
        msg.replyTo = replyTo;
        service.send(msg);
        AppTestSupport.idle();
    }

    /**
     * Every argument travels as a string under "arg": send(211, 5000) puts "5000", and a null
     * argument becomes "null".
     */
    private void send(int what, Object arg) throws Exception {
        Bundle data = new Bundle();
        data.putString("arg", String.valueOf(arg));
        send(what, data);
    }

    /**
     * Throws IndexOutOfBoundsException if no reply has arrived yet.
     */
    private String lastReply() {
        return replies.get(replies.size() - 1);
    }

    /**
     * Reads the private "handler" field and casts its playerController to AudioPlayer, so tests
     * can see state that the messages do not report.
     */
    private AudioPlayer player() throws Exception {
        return (AudioPlayer) ReflectionHelpers.<PlaybackHandler>getField(controller.get(), "handler").playerController;
    }

    /**
     * Any failure, such as having no current item yet, counts as not playing, so a waitFor keeps
     * polling instead of failing.
     */
    private boolean playing(String path) {
        try {
            return player().isPlaying() && player().getCurrentItem().filePath.equals(path);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void playerMessagesPlaySkipSeekPauseAndReload() throws Exception {
        String a = track("a.mp3");
        String b = track("b.mp3");
        long list = AppConfig.PlaylistDatabase.insertPlayList("Road");
        // Three paths go in, but gone.mp3 is never written, so at most two can be loaded.
        AppConfig.PlaylistDatabase.addFilesToPlayList(list, Arrays.asList(a, b, dir + "/gone.mp3"));
        long empty = AppConfig.PlaylistDatabase.insertPlayList("Empty");

        // The empty list gives nothing to play, so the reply's arg is false.
        send(252, empty);
        assertEquals("252:false", lastReply());
        send(209, rowOf(list, a)); // play a's track: its list is loaded
        assertEquals("209:true", lastReply());
        assertEquals(2, player().getItemCount()); // the missing file is left out
        // every song key is blank (PlayListItem.keyFormat is hidden), so a's key matches the list's first and
        // that one plays; the hidden order of PlayListFileDao.queryPage leaves rowid DESC, so b is first.
        // Each start is told to the screens by 207.
        waitForStarts(1, b);

        send(205, list); // previous from the first wraps to the last
        assertEquals(a, player().getCurrentItem().filePath);
        send(204, list); // next from the last wraps to the first
        assertEquals(b, player().getCurrentItem().filePath);
        waitForStarts(3, b);
        // Seeks to 5000 ms, which lies inside the 60000 ms track.
        send(211, 5000);
        assertEquals(5000, player().getPosition());

        // Code 202 toggles: the first send pauses and replies false, and the second resumes and
        // replies true.
        send(202, list);
        assertEquals("202:false", lastReply());
        assertFalse(player().isPlaying());
        send(202, list);
        assertEquals("202:true", lastReply());
        // The resume counts as the fourth start: b at first, a after 205, b after 204, then b
        // again.
        waitForStarts(4, b);
        assertEquals(5000, player().getPosition()); // resumed where it was paused
        // After code 3 with no argument the player is stopped, and 208 then answers false.
        send(3, null);
        assertFalse(player().isPlaying());
        send(208, null);
        assertEquals("208:false", lastReply());

        // Both settings are stored before 253 is sent; the volume check below shows that the
        // service applied the stored value.
        AppConfig.PlaylistDatabase.setSetting(AppConstants.shuffleKey, "true");
        AppConfig.PlaylistDatabase.setSetting(AppConstants.volumeKey, "100");
        send(253, null);
        assertEquals("253:true", lastReply());
        MediaPlayer media = ReflectionHelpers.getField(player(), "mediaPlayer");
        // With the curve checked in PlayListActivityTest, 1 - log(100 - v)/log(100), v = 100 would
        // take log 0; the assertion requires exactly 1 instead.
        assertEquals(1f, shadowOf(media).getLeftVolume(), 0f); // full volume, not an infinite level

        // a track removed from the playing list: 206 reloads it; the list deleted: the player is cleared
        AppConfig.PlaylistDatabase.removePlayListFile(rowOf(list, a)); // removes the row
        // Once a's row is gone, the list holds b and the missing gone.mp3, so the reload keeps one
        // item.
        send(206, list);
        assertEquals(1, player().getItemCount());
        AppConfig.PlaylistDatabase.removePlayList(list);
        send(206, list);
        assertEquals(0, player().getItemCount());
    }

    /**
     * Scans at most the first 10 rows of the list for the path and returns its rowid, or 0 if the
     * path is not among them.
     */
    private static long rowOf(long list, String path) {
        for (Map<String, String> row : AppConfig.PlaylistDatabase.queryPlayListFiles(10, null, list)) {
            if (row.get("FilePath").equals(path)) {
                return Long.parseLong(row.get("rowid"));
            }
        }
        return 0;
    }

    /** The player's worker polls its queue every 10 s when idle, so a start may take that long. */
    private void waitForStarts(int starts, String path) throws Exception {
        // Both must hold at once: the exact number of 207 broadcasts so far and the expected path
        // playing, so a count above the expected one never satisfies the wait.
        AppTestSupport.waitFor(() -> AppTestSupport.countBroadcasts(AppConstants.broadcastAction, "207") == starts && playing(path));
    }

    @Test
    public void phoneRingingPausesIdleResumesAndStartCommandPlays() throws Exception {
        String a = track("a.mp3");
        long list = AppConfig.PlaylistDatabase.insertPlayList("Calls");
        AppConfig.PlaylistDatabase.addFilesToPlayList(list, Arrays.asList(a));
        // Starts the service with an intent instead of a message; its extras carry the same what
        // and arg strings that a message Bundle would.
        controller.withIntent(new Intent().putExtra("what", "252").putExtra("arg", "" + list)).startCommand(0, 1);
        AppTestSupport.idle();
        waitForStarts(1, a);

        // Ringing pauses playback, and idle brings it back; that return is counted as the second
        // start.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(player().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        waitForStarts(2, a);

        send(251, null); // the screens stopped listening: starts and progress are not broadcast
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(player().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        AppTestSupport.waitFor(() -> playing(a));
        // Snapshot of the progress broadcasts before listening resumes; the wait below needs at
        // least one more.
        long progress = AppTestSupport.countBroadcasts(AppConstants.broadcastAction, "210");
        send(250, null); // listening again: the progress ticks come back (their text is blank: PROGRESS_FORMAT)
        AppTestSupport.waitFor(() -> AppTestSupport.countBroadcasts(AppConstants.broadcastAction, "210") > progress);
        // The return after the off-hook call came while the screens were not listening, so the
        // start count stays at two.
        assertEquals(2, AppTestSupport.countBroadcasts(AppConstants.broadcastAction, "207"));

        send(202, list); // paused; playing the list already loaded plays it again
        send(252, list);
        assertEquals("252:true", lastReply());
    }

    /**
     * Simulates the system phone-state broadcast, then idles so the service's receiver has run
     * before the caller checks the player.
     */
    private void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        AppTestSupport.idle();
    }

    private void fileTask(int kind, String from, String to) throws Exception {
        // Takes the finish count first, so the wait ends on this task's own broadcast and not on
        // an earlier one.
        long finished = AppTestSupport.countBroadcasts(ViewConstants.broadcastAction, "6");
        Bundle data = new Bundle();
        data.putInt("kind", kind);
        data.putCharSequence("from", from);
        data.putCharSequence("", to); // the screens put the target under the blank key, the task reads it there
        send(4, data);
        AppTestSupport.waitFor(() -> AppTestSupport.countBroadcasts(ViewConstants.broadcastAction, "6") == finished + 1);
    }

    @Test
    public void eachFileTaskIsReportedFinishedWhenItsOwnWorkEnds() throws Exception {
        File pipe = new File(dir, "pipe"); // copying from a pipe waits until something is written to it
        // mkfifo needs a Unix host; waitFor makes sure the pipe exists before the copy tries to
        // open it.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        Bundle slow = new Bundle();
        slow.putInt("kind", 0);
        slow.putCharSequence("from", pipe.getPath());
        slow.putCharSequence("", dir + "/piped.mp3");
        // Sent without waiting for its end, because this copy blocks on the empty pipe.
        send(4, slow);
        try {
            // A copy of a normal file must finish and be reported on its own while the first copy
            // is still blocked.
            fileTask(0, track("a.mp3"), dir + "/copy.mp3");
            // Gives a wrong report from the blocked task time to appear; after 2.5 s only one
            // finish may have been broadcast.
            Thread.sleep(2500);
            assertEquals(1, AppTestSupport.countBroadcasts(ViewConstants.broadcastAction, "6"));
        } finally {
            // Writing in finally unblocks the first copy even when the assertion fails, so its
            // thread does not stay stuck.
            try (RandomAccessFile writer = new RandomAccessFile(pipe, "rw")) {
                writer.write("piped".getBytes());
            }
        }
        AppTestSupport.waitFor(() -> AppTestSupport.countBroadcasts(ViewConstants.broadcastAction, "6") == 2);
        // The piped copy ends holding exactly the bytes written to the pipe.
        assertEquals("piped", new String(java.nio.file.Files.readAllBytes(new File(dir, "piped.mp3").toPath())));
    }

    @Test
    public void fileTasksCopyMoveDeleteZipUnzipIndexAndCancel() throws Exception {
        String a = track("a.mp3");
        new File(dir, "sub").mkdirs();
        String copy = dir + "/copy.mp3";
        String moved = dir + "/sub/moved.mp3";

        // Kind 0 copies; the copy's content is the source's own name, as track wrote it.
        fileTask(0, a, copy);
        assertEquals("a.mp3", new String(java.nio.file.Files.readAllBytes(new File(copy).toPath())));
        // Copying a missing file still reports a finish, since fileTask waits for it, but creates
        // nothing.
        fileTask(0, dir + "/none.mp3", dir + "/none-copy.mp3");
        assertFalse(new File(dir, "none-copy.mp3").exists());
        // Kind 1 moves: the target exists afterwards and the source is gone.
        fileTask(1, copy, moved);
        assertTrue(new File(moved).exists());
        assertFalse(new File(copy).exists());
        // Kind 4 zips a into a.mp3.zip with an entry named after the file; no target is given.
        fileTask(4, a, null);
        try (ZipFile zip = new ZipFile(a + ".zip")) {
            assertTrue(zip.getEntry("a.mp3") != null);
        }
        // Deleting the original means the a/a.mp3 checked below can only come from the archive.
        new File(a).delete();
        fileTask(5, a + ".zip", null);
        assertTrue(new File(dir, "a/a.mp3").exists());
        // Kind 2 deletes the sub folder together with the moved.mp3 inside it.
        fileTask(2, dir + "/sub", null);
        assertFalse(new File(dir, "sub").exists());

        // Kind 3 indexes the folder recorded as a file action; the action id goes under "arg", and
        // completion is broadcast as 8, not 6.
        long task = AppConfig.PlaylistDatabase.addFileAction(dir.getAbsolutePath(), AppConfig.defaultSource);
        Bundle index = new Bundle();
        index.putInt("kind", 3);
        index.putString("arg", "" + task);
        send(4, index);
        AppTestSupport.waitFor(() -> AppTestSupport.countBroadcasts(ViewConstants.broadcastAction, "8") == 1);
        // the folder, a.zip's folder "a", a/a.mp3 and a.mp3.zip
        assertEquals(4, AppConfig.PlaylistDatabase.listFilesByName(100, false, task, null, "").size());

        // Kind 99 sets the shared FileUtils.cancelled flag, which tearDown clears for the next
        // test.
        Bundle cancel = new Bundle();
        cancel.putInt("kind", 99);
        send(4, cancel);
        assertTrue(FileUtils.cancelled);
    }
}
