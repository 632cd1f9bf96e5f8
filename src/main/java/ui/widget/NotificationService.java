/*
 * Intents passed to startService become Messages for the same PlaybackHandler that the bound
 * Messenger feeds. Both paths therefore meet in one queue on the main looper.
 */
package ui.widget;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.app.util.ServiceHandler;
import com.player.service.PlaybackHandler;

import app.config.AppConfig;

/**
 * The player service that every screen starts and binds: its messages go to a PlaybackHandler.
 */
public class NotificationService extends Service {
    private PlaybackHandler handler = null;

    private Messenger messenger = null;

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.init(getApplicationContext());
        // Must come after init, which creates defaultLogger the first time it runs.
        ServiceHandler.logger = AppConfig.defaultLogger;
        handler = new PlaybackHandler(getMainLooper(), this);
        messenger = new Messenger(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getStringExtra("what") != null) {
                Message message = Message.obtain();
                // The "what" extra must be a decimal string. Anything else throws
                // NumberFormatException, which is caught below and passed to logException. The
                // optional "arg" extra travels in a Bundle as message.obj.
                message.what = Integer.parseInt(intent.getStringExtra("what"));
                Bundle data = new Bundle();
                data.putString("arg", intent.getStringExtra("arg"));
                message.obj = data;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            handler.logException(e);
        }
        // START_STICKY has the system recreate the service after it is killed, with a null intent
        // that the check above skips.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.clearTasks();
        super.onDestroy();
    }
}
