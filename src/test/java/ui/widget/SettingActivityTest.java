/*
 * A Robolectric test that starts NotificationService, stores append-import as on and opens
 * SettingActivity. It checks that the two switches show the stored settings and that each click
 * writes its setting back. Shuffle is checked a second time by reading the service player's
 * private shuffle field, which shows the change reaches the running service.
 */
package ui.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.app.player.config.AppConstants;
import com.player.service.PlaybackHandler;
import com.see4soft.soundplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;


import app.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private ServiceController<NotificationService> service;

    @After
    public void tearDown() {
        // Called without a null check, since the only test assigns service before anything else.
        service.destroy();
        AppTestSupport.reset();
    }

    /** The service player's shuffle flag (kept private by NotificationService and AudioPlayer). */
    private boolean playerShuffles() throws Exception {
        // Reads the private handler, then its playerController's private shuffle field.
        return ReflectionHelpers.<Boolean>getField(ReflectionHelpers.<PlaybackHandler>getField(service.get(), "handler").playerController, "shuffle");
    }

    @Test
    public void switchesShowStoredSettingsAndStoreChangesTellingTheServiceOfShuffle() throws Exception {
        service = AppTestSupport.startService();
        AppConfig.PlaylistDatabase.setSetting(AppConstants.appendImportKey, "true");
        SettingActivity screen = AppTestSupport.open(SettingActivity.class, null).get();
        Switch shuffle = screen.findViewById(R.id.switch_play_shuffle);
        Switch append = screen.findViewById(R.id.switch_append_import);
        // Nothing sets shuffle before this, so the test expects it unchecked while append shows
        // the stored true.
        assertFalse(shuffle.isChecked());
        assertTrue(append.isChecked());

        // One click must both store the setting and reach the service's player before idle()
        // returns.
        shuffle.performClick();
        AppTestSupport.idle();
        assertTrue(AppConfig.PlaylistDatabase.getBooleanSetting(AppConstants.shuffleKey));
        assertTrue(playerShuffles());

        shuffle.performClick();
        append.performClick();
        // One idle runs the work of both clicks before the three checks.
        AppTestSupport.idle();
        assertFalse(AppConfig.PlaylistDatabase.getBooleanSetting(AppConstants.shuffleKey));
        assertFalse(playerShuffles());
        assertFalse(AppConfig.PlaylistDatabase.getBooleanSetting(AppConstants.appendImportKey));
    }
}
