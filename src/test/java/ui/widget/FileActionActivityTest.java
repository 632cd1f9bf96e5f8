/*
 * Exercises FileActionActivity, which is started by an ACTION_SEND carrying a text path, with the
 * real NotificationService bound through AppTestSupport. setUp lays out a share folder under the
 * app's external files directory: two files, plus a box folder holding one more. Each test opens
 * the screen and drives its list, search box, buttons and context-menu items. It then checks the
 * title, the rows shown, toasts, dialogs, the result intent and the files on disk. File operations
 * go to the service and are awaited through its finished-task broadcasts. tearDown clears the
 * screen's static folder, the active-screen static, the cancel flag and the app statics.
 */
package ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.app.base.common.FileEntry;
import com.app.base.common.ViewConstants;
import com.app.core.util.FileUtils;
import com.see4soft.soundplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileActionActivityTest {
    private File share;
    private FileActionActivity screen;

    @Before
    public void setUp() throws Exception {
        share = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "share");
        new File(share, "box").mkdirs();
        for (String name : new String[] {"song.mp3", "tune.mp3", "box/inner.mp3"}) {
            new File(share, name).createNewFile();
        }
        // The service's binder is registered before any screen opens, so the screen's bindService
        // receives it.
        AppTestSupport.startService();
    }

    @After
    public void tearDown() throws Exception {
        // currentPath is a private static. Clearing it by reflection stops the next opening from
        // starting in this test's folder.
        Field path = FileActionActivity.class.getDeclaredField("currentPath");
        path.setAccessible(true);
        path.set(null, null);
        ViewConstants.activeScreen = null;
        FileUtils.cancelled = false;
        AppTestSupport.reset();
    }

    private void open(String sharedText) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sharedText);
        // The manifest's SEND filter is what starts this screen.
        assertEquals(FileActionActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // The helper runs the activity through create and resume, then idles the main looper so
        // posted work is done before any assertion.
        screen = AppTestSupport.open(FileActionActivity.class, intent).get();
    }

    private ListView list() {
        return screen.findViewById(R.id.listViewFileAction);
    }

    private List<String> shown() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Titles are read from the adapter's FileEntry rows in display order; in this screen
            // the up row's title is "..".
            titles.add(((FileEntry) list().getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private void click(String title) {
        // Clicks the row whose title matches, so the title must be among those shown.
        shadowOf(list()).performItemClick(shown().indexOf(title));
    }

    private void context(int itemId, String title) {
        // Only the position in this menu info matters here; the target view is null and the id is
        // 0.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, shown().indexOf(title), 0);
        // Calls the selection handler directly with an item whose getMenuInfo returns that info,
        // without building the menu first.
        screen.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /**
     * Presses the positive button of the most recent dialog, then runs any main-looper work the
     * press queued.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }


    @Test
    public void sharedPathOpensItsFolderBrowseCheckAndOkReturnsCheckedPaths() {
        open(share + "/missing.mp3"); // a path that doesn't exist: the app's own folder is shown
        // The title is share's parent, which is the external files directory itself.
        assertEquals(share.getParent(), screen.getTitle().toString());
        screen.findViewById(R.id.btn_ok).performClick(); // nothing checked
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // With nothing checked, the result is still RESULT_OK but carries no Files array.
        assertNull(shadowOf(screen).getResultIntent().getStringArrayExtra("Files"));

        // Surrounding spaces are trimmed. The file's folder opens with its name as the search
        // text, so only that file and the up row are listed.
        open(" " + share + "/song.mp3 ");
        assertEquals(share.getPath(), screen.getTitle().toString());
        assertEquals("song.mp3", ((EditText) screen.findViewById(R.id.txt_search)).getText().toString());
        assertEquals(Arrays.asList("..", "song.mp3"), shown());

        ((EditText) screen.findViewById(R.id.txt_search)).setText("");
        // An empty search lists everything: the up row, then the folder, then the files by name.
        screen.findViewById(R.id.btn_search).performClick();
        assertEquals(Arrays.asList("..", "box", "song.mp3", "tune.mp3"), shown());
        click("box");
        assertEquals(Arrays.asList("..", "inner.mp3"), shown());
        new File(share, "box/inner.mp3").delete(); // the folder shown is gone when listed again:
        new File(share, "box").delete();           // that is said, and it shows empty
        screen.findViewById(R.id.btn_search).performClick();
        assertEquals(screen.getString(R.string.err_folder_unreadable), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(".."), shown());
        // Recreating box before going up keeps the later context-menu check on a folder that
        // exists.
        new File(share, "box").mkdir();
        click("..");
        assertEquals(share.getPath(), screen.getTitle().toString());

        click("song.mp3");
        click("tune.mp3");
        click("tune.mp3"); // checked again: unchecked
        context(12, "box"); // a folder is checked from its context menu
        // The Files array holds box before song.mp3; tune.mp3 is absent because its second click
        // unchecked it.
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(new String[] {share + "/box", share + "/song.mp3"},
                shadowOf(screen).getResultIntent().getStringArrayExtra("Files"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pausingLetsGoOfTheReceiverAndDestroyingOfTheService() {
        // The helper pauses and resumes, expecting one receiver. It then pauses and destroys,
        // expecting no receiver and no bound connection.
        AppTestSupport.pauseResumeAndDestroy(AppTestSupport.open(FileActionActivity.class, new Intent()),
                ViewConstants.broadcastAction);
    }

    @Test
    public void fileOperationsGoThroughTheServiceAndCancelStopsThem() throws Exception {
        open(share + "/song.mp3");
        ((EditText) screen.findViewById(R.id.txt_search)).setText("");
        // Clearing the search and listing again shows all four rows before any operation.
        screen.findViewById(R.id.btn_search).performClick();

        click("song.mp3");
        context(13, "song.mp3"); // copy the checked file, then paste: a copy task goes to the service,
        context(3, "song.mp3"); // but its target is blank (String.format("", currentPath, name) is hidden)
        // Waits until one finished-task broadcast has been counted. The broadcasts accumulate
        // across the test, so each later wait asks for one more.
        AppTestSupport.waitForFinishedTasks(1);
        assertEquals(Arrays.asList("..", "box", "song.mp3", "tune.mp3"), shown()); // so nothing was copied

        context(11, "song.mp3"); // delete this file
        // The delete runs only after the confirmation; the service's finished broadcast then
        // brings the count to 2.
        confirm();
        AppTestSupport.waitForFinishedTasks(2);
        assertFalse(new File(share, "song.mp3").exists());
        assertEquals(Arrays.asList("..", "box", "tune.mp3"), shown());

        context(4, "tune.mp3"); // delete the checked files, none checked: only a message
        assertEquals(screen.getString(R.string.msg_file_please_select_file),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // With tune.mp3 checked, the same menu item now reaches its confirmation dialog instead of
        // the message.
        click("tune.mp3");
        context(4, "tune.mp3");
        confirm();
        AppTestSupport.waitForFinishedTasks(3);
        assertFalse(new File(share, "tune.mp3").exists());

        context(10, "box"); // delete a folder with what it holds
        confirm();
        AppTestSupport.waitForFinishedTasks(4);
        assertFalse(new File(share, "box").exists());
        assertEquals(Arrays.asList(".."), shown());

        // A new file shows up only after a fresh listing, so search is pressed again.
        new File(share, "clip.mp3").createNewFile();
        screen.findViewById(R.id.btn_search).performClick();
        context(6, "clip.mp3"); // open: the chooser gets a view of the file
        // Open starts a chooser whose EXTRA_INTENT is an ACTION_VIEW of the file's Uri.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(share, "clip.mp3")), view.getData());

        screen.findViewById(R.id.btn_cancel).performClick();
        // Idling delivers the cancel before the flag is read; the screen also finishes with
        // RESULT_CANCELED.
        AppTestSupport.idle();
        assertTrue(FileUtils.cancelled); // the service was told to cancel its running file task
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
