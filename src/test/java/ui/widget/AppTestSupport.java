package ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.config.AppConfig;

import com.app.base.common.ViewConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Joins the screens to the real NotificationService the way the device does: the service is
 * created and its binder handed to every bindService of the screens.
 */
public class AppTestSupport {

    /**
     * Call this before opening a screen. It only creates the service and registers its binder for
     * the Intent the screens bind with, so every bindService gets this same binder.
     */
    public static ServiceController<NotificationService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, NotificationService.class),
                new ComponentName(app, NotificationService.class),
                service.get().onBind(null));
        return service;
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup runs the screen up to resumed; idle then delivers the work it posted to the main
        // looper, such as the first listing.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** The app keeps its store and logger in statics; each test starts with a fresh app. */
    public static void reset() {
        // The store is released before the logger is cleared.
        AppConfig.release();
        AppConfig.defaultLogger = null;
    }

    /** Waits up to 20 s for work on other threads, delivering main-looper work meanwhile. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // On timeout this fails the test instead of returning.
        assertTrue(done.getAsBoolean());
    }

    /** The service tells the screens a file task ended with a "6" broadcast, then they reload. */
    public static void waitForFinishedTasks(long count) throws InterruptedException {
        // The count is exact and covers the whole test, so callers pass the running total (1, 2,
        // 3, ...), not the number of new tasks.
        waitFor(() -> countBroadcasts(ViewConstants.broadcastAction, "6") == count);
    }

    /** Read from a copy: the service's task threads broadcast while the test counts. */
    public static long countBroadcasts(String action, String what) {
        return Arrays.stream(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0]))
                .filter(i -> i != null && action.equals(i.getAction()) && what.equals(i.getStringExtra("what"))).count();
    }

    /**
     * Pausing lets go of the screen's receiver for the action (resuming takes it again) and
     * destroying lets go of the service. Not stopped: each screen's onStop ends the process.
     */
    public static void pauseResumeAndDestroy(ActivityController<?> screen, String action) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        screen.pause().resume();
        // Exactly one receiver after pause and resume shows that resuming does not register a
        // second one.
        assertEquals(1, app.getReceiversForIntent(new Intent(action)).size());
        screen.pause().destroy();
        assertEquals(0, app.getReceiversForIntent(new Intent(action)).size());
        assertTrue(app.getBoundServiceConnections().isEmpty());
    }

    public static void idle() {
        // Runs only the work already posted to the main looper; work still running on other
        // threads needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
