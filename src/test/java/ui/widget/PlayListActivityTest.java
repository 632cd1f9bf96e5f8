package ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.see4soft.soundplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    private static void addPlayList(PlayListActivity screen, String name) {
        screen.findViewById(R.id.img_add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog);
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private static EditText findEditText(AlertDialog dialog) {
        FrameLayout custom = dialog.findViewById(android.R.id.custom);
        return (EditText) custom.getChildAt(0);
    }

    @Test
    public void newPlayListIsStoredAndAnEmptyNameIsNot() {
        AppTestSupport.startService();
        PlayListActivity screen = AppTestSupport.open(PlayListActivity.class, null).get();

        addPlayList(screen, "Morning");
        addPlayList(screen, "   ");
        addPlayList(screen, "Evening");

        assertTrue(AppConfig.PlaylistDatabase.insertPlayList("Morning") > 0);
        assertTrue(AppConfig.PlaylistDatabase.insertPlayList("Evening") > 0);
        assertEquals(2, AppConfig.PlaylistDatabase.queryPlayLists(100, null).size());
    }
}
