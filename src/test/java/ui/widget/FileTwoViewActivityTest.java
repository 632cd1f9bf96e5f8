/*
 * Tests FileTwoViewActivity, a picker that shows a folder list beside a second list of chosen
 * entries. The real NotificationService is bound through AppTestSupport. Each test lays out files
 * of known sizes and dates under the app's external files directory and opens the picker. It then
 * taps rows, presses buttons, types into the screen's fields, and chooses context-menu items that
 * the screen itself offers for the pressed row. Listings that depend on service work are awaited
 * in one of two ways: through the finished broadcast, which broadcast sends directly, or by
 * polling with waitFor. tearDown resets the screen's static folder, sort direction and logger
 * along with the app statics.
 */
package ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.app.base.common.FileEntry;
import com.app.base.common.ViewConstants;
import com.see4soft.soundplayer.R;

import app.config.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileTwoViewActivityTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        // The screen keeps its folder, sort direction and logger in statics.
        setStatic("currentPath", null);
        // Puts the sort direction back to ascending, so the next test's first listing starts
        // ascending again.
        setStatic("ascending", true);
        FileTwoViewActivity.logger = null;
        ViewConstants.activeScreen = null;
    }

    /**
     * Sets a private static of the screen by reflection; the value must fit the field's type, with
     * booleans boxed.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = FileTwoViewActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static File root() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /**
     * Creates dir if needed and writes size zero bytes, so the sizes used by the sort checks are
     * exact.
     */
    private static File make(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private static FileTwoViewActivity openPicker(Intent intent) {
        // Registers the service's binder before opening so the screen's bind succeeds; later opens
        // in the same test use that registration.
        AppTestSupport.startService();
        return AppTestSupport.open(FileTwoViewActivity.class, intent).get();
    }

    private static ListView files(FileTwoViewActivity screen) {
        return screen.findViewById(R.id.listViewFileAction);
    }

    private static ListView selection(FileTwoViewActivity screen) {
        return screen.findViewById(R.id.listViewFileAction2);
    }

    /** Titles shown, the "up" row as "..". */
    private static List<String> shown(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet yields an empty list rather than failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            FileEntry entry = (FileEntry) adapter.getItem(i);
            // The up row is recognised by its dir_up icon, so its own title does not matter.
            titles.add("dir_up".equals(entry.getIcon()) ? ".." : entry.getTitle());
        }
        return titles;
    }

    private static void tap(ListView list, int position) {
        // The row's view is built from the adapter, and the position is passed as both position
        // and id; idling then runs any main-looper work the click queued.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppTestSupport.idle();
    }

    private static int indexOf(ListView list, String title) {
        // Returns -1 for an absent title, which the delete waits use to tell that a row is gone.
        return shown(list).indexOf(title);
    }

    /** Long-press: the screen builds the row's menu; the test picks one of the items it offers. */
    private static void contextMenu(FileTwoViewActivity screen, ListView list, int itemId, int position) {
        // The menu info carries the row's view, its position, and the position again as id, as a
        // long-press on that row would.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, position);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The screen fills a real menu for this row first. Asserting that the item exists means
        // the test only picks items the screen offers there.
        screen.onCreateContextMenu(menu, list, info);
        assertNotNull(menu.findItem(itemId));
        // The chosen item returns the same info, so the handler sees the long-pressed row.
        screen.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        AppTestSupport.idle();
    }


    private static void broadcast(String what) {
        // Sends the broadcast the service emits when a task ends, with what set to "6" and arg set
        // to "Finished"; the screen's receiver then lists the folder again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ViewConstants.broadcastAction)
                .putExtra("what", what).putExtra("arg", "Finished"));
        AppTestSupport.idle();
    }

    private static void type(FileTwoViewActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void opensFoldersGoesUpFiltersAndSorts() throws Exception {
        // Sizes are 30 for a, 10 for b and 20 for c, so name order, size order and type order all
        // differ.
        File music = new File(root(), "music");
        make(music, "b.ogg", 10);
        make(music, "a.mp3", 30);
        make(music, "c.mp3", 20);
        make(new File(music, "sub"), "d.mp3", 1);
        make(root(), "notes.txt", 5);

        // With no intent, the picker opens on the app's folder, so the root's entries are listed.
        FileTwoViewActivity screen = openPicker(null);
        final ListView list = files(screen);
        assertTrue(shown(list).containsAll(Arrays.asList("..", "music", "notes.txt")));

        tap(list, indexOf(list, "music"));
        // The folder sub comes first, then the files by name ascending.
        assertEquals(Arrays.asList("..", "sub", "a.mp3", "b.ogg", "c.mp3"), shown(list));
        tap(list, indexOf(list, "sub"));
        assertEquals(Arrays.asList("..", "d.mp3"), shown(list));
        // Row 0 is the up row; it returns to music, and the title shows music's absolute path.
        tap(list, 0);
        assertEquals(music.getAbsolutePath(), screen.getTitle().toString());

        // The name filter applies when the folder is listed again (the service's "done" broadcast).
        type(screen, R.id.txt_search, "ogg, c.");
        // Typed text takes effect only when the listing reruns. Each comma-separated part is
        // trimmed and matches names containing it: "ogg" keeps b.ogg and "c." keeps c.mp3, while
        // a.mp3 and the folder sub drop out.
        broadcast("6");
        assertEquals(Arrays.asList("..", "b.ogg", "c.mp3"), shown(list));
        // A filter of only spaces counts as empty, so the full listing returns, including sub.
        type(screen, R.id.txt_search, "   ");
        broadcast("6");
        assertEquals(Arrays.asList("..", "sub", "a.mp3", "b.ogg", "c.mp3"), shown(list));

        // Sort by size; each tap of the sort button reverses the order.
        ((Spinner) screen.findViewById(R.id.static_spn_sort)).setSelection(1);
        // Spinner position 1 sorts by size. The first press reverses the ascending start, giving
        // largest first: a.mp3 (30), c.mp3 (20), b.ogg (10), with the folder still leading.
        screen.findViewById(R.id.img_sort).performClick();
        // Polled with waitFor because the sorted listing comes from work on another thread;
        // waitFor also idles the main looper between checks.
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "sub", "a.mp3", "c.mp3", "b.ogg")));
        screen.findViewById(R.id.img_sort).performClick();
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "sub", "b.ogg", "c.mp3", "a.mp3")));
    }

    @Test
    public void searchIndexesTheFolderTreeAndFiltersTheStoredResults() throws Exception {
        File music = new File(root(), "music");
        make(music, "a.mp3", 3);
        make(music, "b.ogg", 2);
        make(new File(music, "sub"), "c.mp3", 1);

        FileTwoViewActivity screen = openPicker(null);
        final ListView list = files(screen);
        // The search below runs on music, the folder now open.
        tap(list, indexOf(list, "music"));

        type(screen, R.id.txt_search, "mp3");
        // Search hands the folder to the service, which records the whole tree in the store.
        screen.findViewById(R.id.img_search).performClick();
        // The service walks the tree into the store; the screen lists the stored rows matching the name.
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "a.mp3", "c.mp3")));
        // The store keeps one action row for this folder and source; its rowid keys the indexed
        // files.
        Map<String, String> action = AppConfig.PlaylistDatabase.findFileAction(music.getAbsolutePath(), AppConfig.defaultSource);
        long actionId = Long.parseLong(action.get("rowid"));
        // Five stored rows: music itself, sub, and the three files, as the blank-filter search
        // below also shows.
        assertEquals(5, AppConfig.PlaylistDatabase.listFilesByName(100, false, actionId, "", ",").size());

        // A second search reads the same index; a blank filter keeps every stored row.
        type(screen, R.id.txt_search, "ogg");
        screen.findViewById(R.id.img_search).performClick();
        // b.ogg is found without walking the tree again, and the mp3 rows drop out.
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "b.ogg")));
        type(screen, R.id.txt_search, "  ");
        screen.findViewById(R.id.img_search).performClick();
        // A blank filter keeps every stored row: the folders music and sub, then the three files,
        // after the up row.
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "music", "sub", "a.mp3", "b.ogg", "c.mp3")));
    }

    @Test
    public void selectionListIsBuiltAndHandedBackWithTheSavedFileTypes() throws Exception {
        File music = new File(root(), "music");
        File a = make(music, "a.mp3", 3);
        File b = make(music, "b.ogg", 2);
        File c = make(music, "c.mp3", 1);
        File sub = new File(music, "sub");
        sub.mkdirs();

        FileTwoViewActivity screen = openPicker(null);
        ListView list = files(screen);
        ListView chosen = selection(screen);
        tap(list, indexOf(list, "music"));

        // Nothing checked: nothing is added.
        screen.findViewById(R.id.img_add_r).performClick();
        assertEquals(Arrays.asList(), shown(chosen));

        // Item 12 checks the folder sub and tapping checks a.mp3. Adding copies both checked rows
        // to the chosen list in list order.
        contextMenu(screen, list, 12, indexOf(list, "sub"));
        tap(list, indexOf(list, "a.mp3"));
        screen.findViewById(R.id.img_add_r).performClick();
        assertEquals(Arrays.asList("sub", "a.mp3"), shown(chosen));

        // "Add all" skips what is already chosen and a file that is gone.
        c.delete();
        // Only b.ogg is added: sub and a.mp3 are already chosen, and c.mp3's file was deleted.
        screen.findViewById(R.id.img_add_r_all).performClick();
        assertEquals(Arrays.asList("sub", "a.mp3", "b.ogg"), shown(chosen));

        // Item 14 on row 0 drops sub and leaves a.mp3 and b.ogg.
        contextMenu(screen, chosen, 14, 0);
        assertEquals(Arrays.asList("a.mp3", "b.ogg"), shown(chosen));
        // Tapping row 0 checks a.mp3 in the chosen list; item 16 then leaves only b.ogg.
        tap(chosen, 0);
        contextMenu(screen, chosen, 16, 0);
        assertEquals(Arrays.asList("b.ogg"), shown(chosen));
        // Item 15 on the last remaining row empties the chosen list.
        contextMenu(screen, chosen, 15, 0);
        assertEquals(Arrays.asList(), shown(chosen));
        screen.findViewById(R.id.img_add_r_all).performClick();
        // Clear empties a list that add-all has just filled.
        screen.findViewById(R.id.img_clear).performClick();
        assertEquals(Arrays.asList(), shown(chosen));

        // OK: result 1 with the checked rows and the chosen list; the file types are stored.
        screen.findViewById(R.id.img_add_r_all).performClick();
        // These types are stored as a setting when OK is pressed and are read back by the next
        // picker.
        type(screen, R.id.txt_file_type, "mp3,ogg");
        screen.findViewById(R.id.img_ok).performClick();
        assertEquals(1, shadowOf(screen).getResultCode());
        // The Files array lists the folder list's checked rows, sub and a.mp3, and then the chosen
        // list's three entries in order, so both checked paths appear twice.
        assertArrayEquals(new String[] {sub.getPath(), a.getPath(), sub.getPath(), a.getPath(), b.getPath()},
                shadowOf(screen).getResultIntent().getStringArrayExtra("Files"));
        assertEquals("mp3,ogg", AppConfig.PlaylistDatabase.getStringSetting(ViewConstants.importExtensionKey));

        // Auto: result 2; the next picker shows the saved file types.
        FileTwoViewActivity next = AppTestSupport.open(FileTwoViewActivity.class, null).get();
        // The second picker reuses the service registered by openPicker and shows the stored
        // types.
        assertEquals("mp3,ogg", ((EditText) next.findViewById(R.id.txt_file_type)).getText().toString());
        // b.ogg is listed at once because the new picker reopens music, the folder kept in the
        // screen's static.
        tap(files(next), indexOf(files(next), "b.ogg"));
        next.findViewById(R.id.img_auto).performClick();
        // Auto returns result code 2 with only the checked b.ogg.
        assertEquals(2, shadowOf(next).getResultCode());
        assertArrayEquals(new String[] {b.getPath()}, shadowOf(next).getResultIntent().getStringArrayExtra("Files"));
    }

    @Test
    public void sharedTextPathOpensItsFolderFilteredByItsName() throws Exception {
        File music = new File(root(), "music");
        File a = make(music, "a.mp3", 3);
        make(music, "b.ogg", 2);

        // A shared path that doesn't exist is ignored: the picker opens on the app's folder.
        FileTwoViewActivity screen = openPicker(shared(new File(music, "gone.mp3").getPath()));
        // The title is the app's external files directory.
        assertEquals(root().getAbsolutePath(), screen.getTitle().toString());
        assertTrue(shown(files(screen)).contains("music"));

        // Spaces around the shared path are trimmed. The picker opens on the file's folder with
        // the file's name as the search text.
        screen = AppTestSupport.open(FileTwoViewActivity.class, shared(" " + a.getPath() + " ")).get();
        assertEquals(music.getAbsolutePath(), screen.getTitle().toString());
        assertEquals("a.mp3", ((EditText) screen.findViewById(R.id.txt_search)).getText().toString());
        assertEquals(Arrays.asList("..", "a.mp3"), shown(files(screen)));

        // The folder it was on is gone when the picker opens again: that is said, and it shows empty.
        for (File file : music.listFiles()) file.delete();
        music.delete();
        screen = AppTestSupport.open(FileTwoViewActivity.class, null).get();
        // With the remembered folder gone, the picker shows this toast and only the up row.
        assertEquals("Cannot read this folder", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(".."), shown(files(screen)));
    }

    @Test
    public void pausingLetsGoOfTheReceiverAndDestroyingOfTheService() {
        // This class has no setUp, so the service is registered here before the screen binds.
        AppTestSupport.startService();
        AppTestSupport.pauseResumeAndDestroy(AppTestSupport.open(FileTwoViewActivity.class, null),
                ViewConstants.broadcastAction);
    }

    /** How the tracks screen's "open location" opens the picker. */
    private static Intent shared(String path) {
        // An explicit intent for the picker, carrying SEND with the path as plain text.
        return new Intent(RuntimeEnvironment.getApplication(), FileTwoViewActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, path);
    }

    /** Stands in for the service's messenger from here on and keeps what the screen sends it. */
    private static List<Bundle> recordMessages(FileTwoViewActivity screen) throws Exception {
        final List<Bundle> sent = new ArrayList<>();
        // Replaces the private remoteMessenger with one whose main-looper handler stores each
        // message's obj as a Bundle. Messages are therefore collected only when the main looper is
        // idled, which contextMenu does.
        Field field = FileTwoViewActivity.class.getDeclaredField("remoteMessenger");
        field.setAccessible(true);
        field.set(screen, new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add((Bundle) msg.obj);
            }
        }));
        return sent;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void fileTasksGoThroughTheService() throws Exception {
        File music = new File(root(), "music");
        File a = make(music, "a.mp3", 3);
        File b = make(music, "b.ogg", 2);
        File c = make(music, "c.mp3", 1);
        File d = make(music, "d.txt", 1);
        File old = new File(music, "old");
        make(old, "e.mp3", 1);

        FileTwoViewActivity screen = openPicker(null);
        final ListView list = files(screen);
        tap(list, indexOf(list, "music"));

        // Nothing checked: delete-checked, copy and paste ask for a selection and send nothing.
        Messenger service = ReflectionHelpers.getField(screen, "remoteMessenger");
        // The real messenger is kept so that it can be restored before the deletes, which must
        // reach the service.
        List<Bundle> sent = recordMessages(screen);
        // While nothing is checked, items 4, 13 and 3 each show "Please select a file" and send no
        // message.
        for (int item : new int[] {4, 13, 3}) {
            contextMenu(screen, list, item, indexOf(list, "b.ogg"));
            assertEquals("Please select a file", dialogMessage());
        }
        assertEquals(0, sent.size());

        // Copy, then cut, then paste: a copy (kind 0) and a move (kind 1) task of the checked file.
        // The target is built with a blank format (String.format("", folder, name)), so it is ""
        // under the blank key "" that ServiceHandler reads as "to"; nothing is written there.
        tap(list, indexOf(list, "b.ogg"));
        // Copy and cut each take the checked b.ogg, and each paste on row 0 sends one task, so the
        // copy is sent before the move.
        contextMenu(screen, list, 13, indexOf(list, "b.ogg"));
        contextMenu(screen, list, 3, 0);
        contextMenu(screen, list, 2, indexOf(list, "b.ogg"));
        contextMenu(screen, list, 3, 0);
        assertEquals(2, sent.size());
        // Message kind 0 is the copy and kind 1 the move; both carry b's path under from, and both
        // hold the blank key.
        for (int kind = 0; kind < 2; kind++) {
            assertEquals(kind, sent.get(kind).getInt("kind"));
            assertEquals(b.getPath(), sent.get(kind).getString("from"));
            assertTrue(sent.get(kind).containsKey(""));
        }
        tap(list, indexOf(list, "b.ogg")); // unchecked again
        // Restores the real messenger so that the deletes that follow are carried out by the
        // service.
        ReflectionHelpers.setField(screen, "remoteMessenger", service);

        // Each delete is run by the service; its "done" broadcast lists the folder again.
        contextMenu(screen, list, 11, indexOf(list, "a.mp3"));
        confirm();
        // Waits both for the file to be gone and for the reloaded listing to drop its row.
        AppTestSupport.waitFor(() -> !a.exists() && indexOf(list, "a.mp3") < 0);
        // Item 10 removes old together with the e.mp3 inside it.
        contextMenu(screen, list, 10, indexOf(list, "old"));
        confirm();
        AppTestSupport.waitFor(() -> !old.exists() && indexOf(list, "old") < 0);
        tap(list, indexOf(list, "c.mp3"));
        tap(list, indexOf(list, "d.txt"));
        // With c.mp3 and d.txt checked, item 4 deletes both; it is pressed on b.ogg, which is not
        // checked and stays.
        contextMenu(screen, list, 4, indexOf(list, "b.ogg"));
        confirm();
        AppTestSupport.waitFor(() -> !c.exists() && !d.exists() && shown(list).equals(Arrays.asList("..", "b.ogg")));
    }

    /**
     * Types into the EditText held as the first child of the dialog's custom frame, then presses
     * the positive button.
     */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        confirm();
    }

    @Test
    public void newFileNewFolderRenameAndOpenActOnTheRow() throws Exception {
        File music = new File(root(), "music");
        File a = make(music, "a.mp3", 3);
        make(music, "b.ogg", 2);

        FileTwoViewActivity screen = openPicker(null);
        ListView list = files(screen);
        tap(list, indexOf(list, "music"));

        // Open: a chooser to view the row's file.
        contextMenu(screen, list, 6, indexOf(list, "a.mp3"));
        // getNextStartedActivity returns the chooser, and the intent it wraps is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(a), view.getData());

        // New file, new folder and rename build the target with a blank format
        // (String.format("", folder, name) gives ""): nothing is made or renamed. What the code
        // computes: an empty name closes the dialog, a typed one fails on the blank path.
        contextMenu(screen, list, 9, indexOf(list, "b.ogg"));
        // Kept so the dialog that is latest after answering can be compared with it.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        answer(" ");
        // After a name of one space, no other dialog has opened.
        assertSame(input, ShadowAlertDialog.getLatestAlertDialog());
        contextMenu(screen, list, 9, indexOf(list, "b.ogg"));
        input = ShadowAlertDialog.getLatestAlertDialog();
        answer("new.txt");
        // After a typed name, a different dialog is the latest one.
        assertNotSame(input, ShadowAlertDialog.getLatestAlertDialog());
        // Item 8 is chosen on the up row; item 7 then opens with the row's current name as its
        // message.
        contextMenu(screen, list, 8, 0);
        answer("folder");
        contextMenu(screen, list, 7, indexOf(list, "a.mp3"));
        assertEquals("a.mp3", dialogMessage());
        answer("z.mp3");
        // Sorted for a fixed order: only the two original files remain, with no new file, no new
        // folder and no z.mp3.
        String[] names = music.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.mp3", "b.ogg"}, names);
    }

    /**
     * Selects a key by spinner position and checks its label, then presses sort, which reverses
     * the current direction.
     */
    private static void sortBy(FileTwoViewActivity screen, int position, String label) {
        Spinner spinner = screen.findViewById(R.id.static_spn_sort);
        spinner.setSelection(position);
        assertEquals(label, spinner.getSelectedItem());
        screen.findViewById(R.id.img_sort).performClick();
    }

    @Test
    public void sortKeyFollowsTheSpinnerLabelInFolderAndSearchResults() throws Exception {
        File music = new File(root(), "music");
        // Modification times are multiples of one day, so the date order, oldest first, is d, a,
        // c, B.
        long day = 86400000L;
        make(music, "d.wav", 1).setLastModified(1000 * day);
        make(music, "a.ogg", 1).setLastModified(2000 * day);
        make(music, "c.aac", 1).setLastModified(3000 * day);
        make(music, "B.mp3", 1).setLastModified(4000 * day);

        FileTwoViewActivity screen = openPicker(null);
        final ListView list = files(screen);
        tap(list, indexOf(list, "music"));
        // The default name order ignores case: a, B, c, d.
        assertEquals(Arrays.asList("..", "a.ogg", "B.mp3", "c.aac", "d.wav"), shown(list));

        // The folder's files: each press reverses the order of the chosen key.
        sortBy(screen, 2, "Type");
        // The first press on Type gives extensions descending: wav, ogg, mp3, aac; the second
        // press gives them ascending.
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "d.wav", "a.ogg", "B.mp3", "c.aac")));
        sortBy(screen, 2, "Type");
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "c.aac", "B.mp3", "a.ogg", "d.wav")));
        // Choosing Date and pressing reverses the direction again, giving newest first: B (4000
        // days), then c, a, and d (1000 days).
        sortBy(screen, 3, "Date");
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "B.mp3", "c.aac", "a.ogg", "d.wav")));

        // Search results come from the store in the same order; the folder's own row comes first.
        screen.findViewById(R.id.img_search).performClick();
        // An empty search text matches every stored row. The music folder row follows the up row,
        // then the files in the current date order.
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "music", "B.mp3", "c.aac", "a.ogg", "d.wav")));
        // Each press flips the direction again: Type now runs from aac to wav, and Name then runs
        // from d down to a.
        sortBy(screen, 2, "Type");
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "music", "c.aac", "B.mp3", "a.ogg", "d.wav")));
        sortBy(screen, 0, "Name");
        AppTestSupport.waitFor(() -> shown(list).equals(Arrays.asList("..", "music", "d.wav", "c.aac", "B.mp3", "a.ogg")));
    }
}
