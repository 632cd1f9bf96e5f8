/*
 * Turns each phone-state broadcast into one onErrorMessage call on the handler field, passing the
 * raw state string along with the matching code. Nothing is forwarded until some code sets
 * handler.
 */
package ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.app.base.common.Logger;
import com.player.model.ErrorListener;

/**
 * Hears the phone's call state and hands it to the player as TelephonyManager's CALL_STATE_ code.
 */
public class BroadcastReceiverService extends BroadcastReceiver {
    public static Logger logger = null;

    public ErrorListener handler = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // With no handler or no state extra, the broadcast is dropped.
            if (handler == null || state == null) {
                return;
            }
            // Only these three states map to a call. Any other state string makes none.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                handler.onErrorMessage(TelephonyManager.CALL_STATE_IDLE, state);
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                handler.onErrorMessage(TelephonyManager.CALL_STATE_RINGING, state);
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                handler.onErrorMessage(TelephonyManager.CALL_STATE_OFFHOOK, state);
            }
        } catch (Exception e) {
            // Exceptions, including any thrown by the handler, are swallowed. They are logged only
            // when logger has been set.
            if (logger != null) {
                logger.error(e.getMessage());
            }
        }
    }
}
