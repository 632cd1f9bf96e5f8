package app.config;

import android.content.Context;

import com.app.base.common.Logger;
import com.app.base.log.FileLogger;
import com.app.core.util.FileUtils;
import com.app.util.ResourceLookup;
import com.google.android.gms.ads.MobileAds;
import com.player.storage.PlayListStore;

/**
 * The app's shared state: its logger, resource lookup and play list store, made once by init.
 */
public class AppConfig {
    public static String logFileName = "soundplayer.log";

    public static String defaultSource = "file_index";

    public static Logger defaultLogger = null;

    public static PlayListStore PlaylistDatabase = null;

    public static class ConfigKeys {
        public static String appId = "";
        public static String adUnitId = "";
    }

    /**
     * Can be called from every entry point: each part is built only while it is still null, so a
     * later call keeps the existing logger and store.
     */
    public static void init(Context context) {
        if (defaultLogger == null) {
            defaultLogger = new FileLogger(context, logFileName);
            ResourceLookup.setInstance(new ResourceLookup(defaultLogger, context));
            FileUtils.appContext = context;
        }
        if (PlaylistDatabase == null) {
            PlaylistDatabase = new PlayListStore(context);
        }
    }

    public static void loadAdConfig(Context context) {
        MobileAds.initialize(context, ConfigKeys.appId);
    }

    // Closes the store so that what it wrote is in the database file; it reopens on its next call.
    public static void sync() {
        PlaylistDatabase.close();
    }

    /**
     * Closes and drops the store so the next init builds a new one; does nothing when no store is
     * held.
     */
    public static void release() {
        if (PlaylistDatabase != null) {
            PlaylistDatabase.close();
            PlaylistDatabase = null;
        }
    }
}
