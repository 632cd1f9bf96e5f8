/*
 * Shows the tracks of one playlist from a local database and drives a separately running player
 * service, either through a bound Messenger or through status broadcasts. User actions (the
 * buttons, the seek bars, taps and the long-press menu) become Message codes sent to the service,
 * with an argument in a Bundle. Replies come back through PlayHandler's callbacks, and broadcasts
 * come through statusReceiver. Both paths update the static currentSong text and the play icon,
 * then call refreshList, which rebuilds the adapter from the database. Playlist edits write the
 * database first, then send code 206 so the service is told which list changed. Lifecycle order
 * matters: onResume binds and registers the receiver, and onPause unregisters it and drops the
 * ads.
 */
package ui.widget;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;
import com.see4soft.soundplayer.R;
import com.app.base.common.Logger;
import com.app.base.common.StringCallback;
import com.app.base.common.ViewConstants;
import com.app.base.log.FileLogger;
import com.app.util.ResourceLookup;
import com.app.core.util.FileUtils;
import com.app.base.ui.FileListAdapter;
import com.app.player.config.AppConstants;
import com.app.data.adapter.PlayListAdapter;
import com.player.model.Track;
import com.player.db.PlayListDao;
import com.player.db.PlayListFileDao;
import com.tools.process.ProcessWatcher;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlayListFileActivity extends AppCompatActivity {
    /**
     * Static labels are filled by loadLabels during onCreate and stay null until then; every
     * instance of the screen shares them.
     */
    private static String playingSongLabel = null;
    private static String importProgressLabel = null;
    private static String fileNotExistsLabel = null;
    private static String addLabel = null;
    private static String renameFileLabel = null;
    private static String removeDeleteFileLabel = null;
    private static String openFileLabel = null;
    private static String playLabel = null;
    private static String deleteConfirmLabel = null;
    private static String removeLabel = null;
    private static String removeItemsLabel = null;
    private static String moveUpLabel = null;
    private static String moveDownLabel = null;
    private static String moveTopLabel = null;
    private static String moveBottomLabel = null;
    private static String modifyDescriptionLabel = null;
    private static String openLocationLabel = null;
    /**
     * Set by loadLabels. Used as the log tag, copied into ViewConstants.activeScreen by onResume,
     * and passed to the help screen.
     */
    public static String activityName = null;
    /**
     * Shared by every instance and by PlayHandler. The log methods create a FileLogger lazily if
     * it is still null, and onCreate and onResume take AppConfig.defaultLogger when none is set.
     */
    public static Logger logger = null;
    /**
     * These icon names are compared with Track.getUrl() to decide what a tap or a long-press
     * offers. settingIcon rows get only the add item, and warningIcon marks rows whose file is
     * missing.
     */
    private static String settingIcon = "setting_icon";
    private static String warningIcon = "warning_icon";
    private static String playingIcon = "playing_icon";
    private static String emptyText = "";
    /**
     * refreshList formats this with the playlist id and the row id; a row shows playingIcon when
     * currentSong starts with the result.
     */
    private static String songKeyFormat = "";
    /**
     * Static and shared. A value of 0 or less means no list is chosen yet; refreshList then reads
     * the stored current-playlist setting, and an import creates a new list.
     */
    public static long playListId = 0L;
    private ListView listView = null;
    private PlayListAdapter adapter = null;
    /**
     * Wraps the PlayHandler and is set as replyTo on each outgoing message. It is null until
     * createHandler runs on connect, and it is nulled again on disconnect or release.
     */
    private Messenger replyMessenger = null;
    private PlayListFileActivity.PlayHandler handler = null;
    /**
     * Null while the service is not bound. Sends from the click handlers then throw a
     * NullPointerException, which each handler catches and logs.
     */
    private Messenger serviceMessenger = null;
    /**
     * Non-null once startService and bindService have run. releaseService unbinds only in that
     * case, and bindPlayerService uses it together with serviceMessenger to decide whether to bind
     * again.
     */
    private Intent serviceIntent = null;
    private IntentFilter statusFilter;
    /**
     * Set to false while the user drags either seek bar, so that 210 broadcasts don't move the
     * player bar under the finger. Each onStopTrackingTouch sets it back to true.
     */
    private boolean updateProgress = true;
    /**
     * Holds the last song text reported by the service. refreshList tests whether it starts with a
     * row's key to pick the playing icon.
     */
    private String currentSong = null;
    private ImageView addButton = null;
    private ImageView playButton = null;
    private ImageView nextButton = null;
    private ImageView prevButton = null;
    private TextView songTitleText = null;
    private SeekBar playerBar = null;
    private SeekBar volumeBar = null;
    private ImageView helpButton = null;
    /**
     * Registered in onResume and unregistered in onPause. It reads the numeric "what" and the text
     * "arg" extras of broadcasts whose action is AppConstants.broadcastAction.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts at -1 so that a failure before parsing, such as a missing or non-numeric
            // "what", matches neither 203 nor 207 in the catch block.
            int code = -1;
            try {
                if(AppConstants.broadcastAction.equals(intent.getAction())) {
                    String what = intent.getStringExtra("what");
                    String arg = intent.getStringExtra("arg");
                    logDebug(String.format("", FileUtils.lookupMessage(""), what, arg));
                    // Integer.parseInt throws NumberFormatException for null or non-numeric text;
                    // the catch below handles it.
                    code = Integer.parseInt(what);

                    switch(code) {
                    // 203: clears the current song, shows arg as a long toast near the top, and
                    // refreshes so that no row keeps the playing icon.
                    case 203:
                        currentSong = PlayListFileActivity.emptyText;
                        logWarning(arg);
                        Toast toast = Toast.makeText(PlayListFileActivity.this.getApplicationContext(), arg, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 25, 300);
                        toast.show();
                        refreshList();
                        break;
                    // 207: a song has started. Progress updates are re-enabled, arg becomes the
                    // current song, and the button shows the pause icon.
                    case 207:
                        updateProgress = true;
                        currentSong = arg;
                        songTitleText.setText(String.format(playingSongLabel, new Object[]{currentSong}));
                        setImage(playButton, R.drawable.pause_icon);
                        refreshList();
                        break;
                    // 210: arg is "max_progress". For example, "180000_95000" sets the bar to max
                    // 180000 and progress 95000. The update is skipped while the user is dragging.
                    case 210:
                        if(updateProgress) {
                            String[] parts = arg.split("_");
                            int max = Integer.parseInt(parts[0]);
                            int progress = Integer.parseInt(parts[1]);
                            playerBar.setMax(max);
                            playerBar.setProgress(progress);
                            // Prefixes the song label with the elapsed and total time from
                            // formatProgress, so the title line is rewritten on every progress
                            // broadcast.
                            songTitleText.setText(PlayListFileActivity.this.formatProgress(max, progress) + String.format(playingSongLabel, new Object[]{currentSong}));
                        }
                        break;
                    // 254: shows arg as a toast only; no player state changes.
                    case 254:
                        Toast messageToast = Toast.makeText(PlayListFileActivity.this.getApplicationContext(), arg, Toast.LENGTH_LONG);
                        messageToast.setGravity(Gravity.TOP, 25, 300);
                        messageToast.show();
                    }
                }
            } catch (Exception ex) {
                PlayListFileActivity.this.logError(ex);
                // Even if a view update failed, 203 and 207 still rebuild the list, so the row
                // icons keep following the service's state.
                switch(code) {
                    case 203:
                    case 207:
                        PlayListFileActivity.this.refreshList();
                }
            }

        }
    };
    /**
     * Connecting builds the reply handler, stores the service Messenger and asks for the current
     * status. Disconnecting drops both messengers and detaches the callbacks.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                PlayListFileActivity.this.logDebug(FileUtils.lookupMessage(""));
                // Must run before requestStatus: it creates replyMessenger, and the status request
                // carries replyMessenger as its replyTo.
                PlayListFileActivity.this.createHandler();
                serviceMessenger = new Messenger(service);
                requestStatus();
            } catch (Exception ex) {
                PlayListFileActivity.this.logError(ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PlayListFileActivity.this.logDebug(FileUtils.lookupMessage(""));
            // serviceIntent is left set. Because serviceMessenger is now null, the next
            // bindPlayerService starts and binds again instead of only asking for status.
            serviceMessenger = null;
            if(PlayListFileActivity.this.handler != null) {
                // Clearing the callbacks means replies already queued on the handler no longer
                // reach the views.
                PlayListFileActivity.this.handler.clear();
            }

            PlayListFileActivity.this.replyMessenger = null;
        }
    };
    /**
     * A comma-separated suffix list taken from the import-extension setting. It is reloaded on
     * each onResume and read by listAudioFiles for every file it checks.
     */
    private String extensions = null;

    private void setupPrevButton() {
        // Sends 205 with the current playlist id. The reply arrives at PlayHandler and goes to
        // stateCallback.
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Message msg = Message.obtain();
                    // The id is sent as decimal text under the "arg" key of a Bundle; getArg reads
                    // it back the same way.
                    PlayListFileActivity.setArg(msg, PlayListFileActivity.playListId + "");
                    msg.replyTo = replyMessenger;
                    msg.what = 205;
                    serviceMessenger.send(msg);
                } catch (Exception ex) {
                    PlayListFileActivity.this.logError(ex);
                }

            }
        });
    }

    /**
     * Sends 208 with no argument. PlayHandler passes the 208 reply to statusCallback, which sets
     * the title, the play icon and the list.
     */
    private void requestStatus() {
        try {
            Message msg = Message.obtain();
            msg.replyTo = this.replyMessenger;
            msg.what = 208;
            this.serviceMessenger.send(msg);
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * Called on each onResume so that a changed setting applies to the next import. On failure,
     * the previous value is kept.
     */
    private void loadExtensions() {
        try {
            this.extensions = AppConfig.PlaylistDatabase.getStringSetting(ViewConstants.importExtensionKey);
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * Destroys each child of the ad container from last to first, then removes them all. A child
     * that is not an AdView throws a ClassCastException, which is logged, and the loop goes on to
     * the next child.
     */
    private void removeAds() {
        try {
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.bottomAddPlayListFile);
            if(layout.getChildCount() > 0) {
                for(int index = layout.getChildCount() - 1; index >= 0; --index) {
                    try {
                        AdView adView = (AdView)layout.getChildAt(index);
                        adView.destroy();
                    } catch (Exception ex) {
                        this.logError(ex);
                    }
                }

                layout.removeAllViews();
            }
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * Runs on every onResume, and onPause calls removeAds. Calling removeAds first ensures an
     * earlier AdView is destroyed before a new one is created.
     */
    private void showAds() {
        try {
            this.removeAds();
            MobileAds.initialize(this.getApplicationContext(), AppConfig.ConfigKeys.appId);
            final LinearLayout layout = (LinearLayout)this.findViewById(R.id.bottomAddPlayListFile);
            // After removeAds the container is normally empty already; this clears anything left
            // if removeAds failed part-way.
            if(layout.getChildCount() > 0) {
                layout.removeAllViews();
            }

            AdView adView = new AdView(this.getApplicationContext());
            adView.setAdSize(AdSize.g);
            adView.setAdUnitId(AppConfig.ConfigKeys.adUnitId);
            AdRequest adRequest = (new AdRequest.Builder()).build();
            // The AdView is added filling the container, and only then asked to load its request.
            layout.addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            adView.loadAd(adRequest);
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * Both values are in milliseconds. Integer division by 1000 gives whole seconds for
     * DateUtils.formatElapsedTime: 95999 becomes 95, which formats as 01:35.
     */
    private String formatProgress(int max, int progress) {
        return String.format("", new Object[]{DateUtils.formatElapsedTime(progress / 1000), DateUtils.formatElapsedTime(max / 1000)});
    }

    /**
     * Reads the "arg" string from the Bundle in msg.obj and returns null when msg or obj is null.
     * An obj that is not a Bundle throws ClassCastException back to the caller.
     */
    static String getArg(Message msg) {
        String arg = null;
        if(msg != null && msg.obj != null) {
            Bundle bundle = (Bundle)msg.obj;
            arg = bundle.getString("arg");
        }

        return arg;
    }

    // Collects files below the folder whose names end with one of the configured extensions.
    private List<String> listAudioFiles(File folder) {
        // Filled by the callback. It is returned even when the walk stops with an exception, so
        // callers may get a partial list.
        final ArrayList audioFiles = new ArrayList();

        try {
            // This static flag is shared through FileUtils; it is cleared here before each walk
            // starts.
            FileUtils.cancelled = false;
            // A null or blank setting is replaced with a non-null value, so the trim() calls in
            // the callback cannot hit null.
            if(FileUtils.isEmptyString(this.extensions) || FileUtils.isEmptyString(this.extensions.trim())) {
                this.extensions = "";
            }

            StringCallback fileCallback = new StringCallback() {
                @Override
                public void accept(String filePath) {
                    try {
                        File found = new File(filePath);
                        // Only paths that exist and are not directories are tested; other paths
                        // given to the callback are ignored.
                        if(found.exists() && !found.isDirectory()) {
                            // The list is split again for every file, so a change to extensions
                            // during the walk affects the files that remain.
                            String[] extensionList = FileUtils.splitString(PlayListFileActivity.this.extensions.trim(), ",");
                            boolean matches = false;
                            if(extensionList != null && extensionList.length > 0) {
                                for(int i = 0; i < extensionList.length; ++i) {
                                    // Case-insensitive suffix test. If the pieces are mp3 and ogg,
                                    // "Track.MP3" lowercases to "track.mp3" and matches the first
                                    // piece, and the loop stops at the first match.
                                    if(found.getName().toLowerCase().endsWith(extensionList[i].trim().toLowerCase())) {
                                        matches = true;
                                        break;
                                    }
                                }

                                if(matches) {
                                    audioFiles.add(filePath);
                                }

                                return;
                            }
                        }
                    } catch (Exception ex) {
                        PlayListFileActivity.this.logError(ex);
                    }

                }
            };
            // fileCallback receives the paths reported by the walk of the folder's absolute path
            // and collects the matching ones into audioFiles.
            FileUtils.transferFile(folder.getAbsolutePath(), null, false, 0, null, fileCallback);
        } catch (Exception ex) {
            this.logError(ex);
        }

        return audioFiles;
    }

    /**
     * Sends 206 with the given list id after each edit of that list. Import can pass a list other
     * than the current one.
     */
    private void notifyPlayListChanged(long id) {
        try {
            Message msg = Message.obtain();
            setArg(msg, id + "");
            msg.replyTo = this.replyMessenger;
            msg.what = 206;
            this.serviceMessenger.send(msg);
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * Stores arg under the key "arg" in a new Bundle, replacing whatever msg.obj held before.
     */
    static void setArg(Message msg, String arg) {
        Bundle b = new Bundle();
        b.putCharSequence("arg", arg);
        msg.obj = b;
    }

    /**
     * Keeps the resource id as the view's tag, so the icon currently shown can be read back from
     * the view.
     */
    private void setImage(ImageView control, int resId) {
        control.setImageResource(resId);
        control.setTag(Integer.valueOf(resId));
    }

    /**
     * Moves the track one place later by writing index values through setFileIndex. The row order
     * is taken as queryPlayListFiles returns it for the current list.
     */
    private void moveDown(Track track) {
        try {
            List rows = AppConfig.PlaylistDatabase.queryPlayListFiles(Integer.MAX_VALUE, null, playListId);
            if(rows == null || rows.size() <= 0) {
                return;
            }

            Map nextRow = null;

            // Scans from the end. Each row that is not the track overwrites nextRow, so when the
            // track is reached nextRow is the row just after it.
            for(int i = rows.size() - 1; i > -1; --i) {
                if(Long.parseLong((String)((Map)rows.get(i)).get("rowid")) != track.songId) {
                    nextRow = (Map)rows.get(i);
                } else {
                    // When the track is last, nextRow is null and nothing is written, but the
                    // method still sends the change notice after the break.
                    if(nextRow != null) {
                        int nextIndex = Integer.parseInt((String)nextRow.get(PlayListFileDao.indexColumn));
                        int trackIndex = Integer.parseInt((String)((Map)rows.get(i)).get(PlayListFileDao.indexColumn));
                        // Equal indexes cannot be swapped, so only the track moves: with both at
                        // 5, the track gets 6. Otherwise the two swap, so 3 and 4 become 4 and 3.
                        if(nextIndex == trackIndex) {
                            AppConfig.PlaylistDatabase.setFileIndex(track.songId, trackIndex + 1);
                        } else {
                            AppConfig.PlaylistDatabase.setFileIndex(track.songId, nextIndex);
                            AppConfig.PlaylistDatabase.setFileIndex(Long.parseLong((String)nextRow.get("rowid")), trackIndex);
                        }

                        this.refreshList();
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

        // Reached after the break or after an exception. An empty or missing list returns earlier
        // and sends nothing.
        this.notifyPlayListChanged(playListId);
    }

    /**
     * Mirrors moveDown: moves the track one place earlier by swapping index values with the row
     * before it.
     */
    private void moveUp(Track track) {
        try {
            List rows = AppConfig.PlaylistDatabase.queryPlayListFiles(Integer.MAX_VALUE, null, playListId);
            if(rows == null || rows.size() <= 0) {
                return;
            }

            Map previousRow = null;

            // Scans forward. previousRow ends as the row just before the track, and stays null
            // when the track is first.
            for(int i = 0; i < rows.size(); ++i) {
                if(Long.parseLong((String)((Map)rows.get(i)).get("rowid")) != track.songId) {
                    previousRow = (Map)rows.get(i);
                } else {
                    if(previousRow != null) {
                        int previousIndex = Integer.parseInt((String)previousRow.get(PlayListFileDao.indexColumn));
                        int trackIndex = Integer.parseInt((String)((Map)rows.get(i)).get(PlayListFileDao.indexColumn));
                        // With both indexes at 5, only the track moves, to 4. Otherwise the two
                        // swap, so 4 and 3 become 3 and 4.
                        if(previousIndex == trackIndex) {
                            AppConfig.PlaylistDatabase.setFileIndex(track.songId, trackIndex - 1);
                        } else {
                            AppConfig.PlaylistDatabase.setFileIndex(track.songId, previousIndex);
                            AppConfig.PlaylistDatabase.setFileIndex(Long.parseLong((String)previousRow.get("rowid")), trackIndex);
                        }

                        this.refreshList();
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

        this.notifyPlayListChanged(playListId);
    }

    /**
     * Returns without writing or notifying when the list is empty or the track is already its last
     * row.
     */
    private void moveToBottom(Track track) {
        try {
            List rows = AppConfig.PlaylistDatabase.queryPlayListFiles(Integer.MAX_VALUE, null, playListId);
            if(rows == null || rows.size() <= 0 || Long.parseLong((String)((Map)rows.get(rows.size() - 1)).get("rowid")) == track.songId) {
                return;
            }

            // The new index is one above the list's largest: with a last index of 7, the track
            // gets 8.
            AppConfig.PlaylistDatabase.setFileIndex(track.songId, 1 + AppConfig.PlaylistDatabase.getLastIndex(playListId));
            this.refreshList();
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

        this.notifyPlayListChanged(playListId);
    }

    /**
     * Shows a non-cancelable dialog that only the OK button closes. The edit actions use it to
     * show exception messages.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Puts the track first by giving it index 1 and shifting every earlier row down. It returns
     * early without notifying when the track is already first.
     */
    private void moveToTop(Track track) {
        try {
            List rows = AppConfig.PlaylistDatabase.queryPlayListFiles(Integer.MAX_VALUE, null, playListId);
            if(rows == null || rows.size() <= 0 || Long.parseLong((String)((Map)rows.get(0)).get("rowid")) == track.songId) {
                return;
            }

            // The row at position i before the track gets i + 2. For rows A, B, T, C: A gets 2, B
            // gets 3, T gets 1 after the loop, and C keeps its old index.
            for(int i = 0; i < rows.size(); ++i) {
                long rowId = Long.parseLong((String)((Map)rows.get(i)).get("rowid"));
                if(rowId == track.songId) {
                    break;
                }

                AppConfig.PlaylistDatabase.setFileIndex(rowId, i + 2);
            }

            AppConfig.PlaylistDatabase.setFileIndex(track.songId, 1);
            this.refreshList();
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

        this.notifyPlayListChanged(playListId);
    }

    /**
     * Asks for a free text that is stored as the row's title. refreshList shows a non-blank title
     * in place of the file's modified date.
     */
    private void editDescription(Track track) {
        try {
            final long songId = track.songId;
            final File file = new File(track.getGenre());
            final EditText editText = new EditText(this);
            editText.setHint(modifyDescriptionLabel);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(modifyDescriptionLabel).setMessage(file.getName()).setView(editText);
            builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = editText.getText().toString();
                    // Blank input, including only spaces, is stored as emptyText, which clears the
                    // title back to showing the date.
                    if(FileUtils.isEmptyString(text) || FileUtils.isEmptyString(text.trim())) {
                        text = PlayListFileActivity.emptyText;
                    }

                    AppConfig.PlaylistDatabase.setFileTitle(songId, text.trim());
                    PlayListFileActivity.this.refreshList();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

    }

    /**
     * Puts the absolute path of the file named by getGenre() on the clipboard as plain text.
     */
    private void copyPath(Track track) {
        try {
            File file = new File(track.getGenre());
            ClipboardManager clipboard = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("arg", file.getAbsolutePath());
            clipboard.setPrimaryClip(clipData);
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

    }

    /**
     * Adds one typed path to the current playlist, not beside the chosen row. The text goes to the
     * database as typed, without trimming.
     */
    private void addFilePath(Track track) {
        try {
            final EditText editText = new EditText(this);
            editText.setHint(openLocationLabel);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(openLocationLabel).setView(editText);
            builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = editText.getText().toString();
                    if(!FileUtils.isEmptyString(text) && !FileUtils.isEmptyString(text.trim())) {
                        List paths = new ArrayList();
                        paths.add(text);
                        int added = AppConfig.PlaylistDatabase.addFilesToPlayList(PlayListFileActivity.playListId, paths);
                        // Refresh and notify happen only when the database reports at least one
                        // row added.
                        if(added > 0) {
                            PlayListFileActivity.this.refreshList();
                            PlayListFileActivity.this.notifyPlayListChanged(PlayListFileActivity.playListId);
                        }
                    }

                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

    }

    /**
     * Asks for a new file name, renames the file inside its current folder, then stores the new
     * path on the same row.
     */
    private void renameFile(Track track) {
        try {
            final long songId = track.songId;
            final File file = new File(track.getGenre());
            final EditText editText = new EditText(this);
            editText.setHint(renameFileLabel);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(renameFileLabel).setMessage(file.getName()).setView(editText);
            builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = editText.getText().toString();
                    if(!FileUtils.isEmptyString(text) && !FileUtils.isEmptyString(text.trim())) {
                        // The new path is formatted from the parent folder and the trimmed name;
                        // the row keeps its id and index.
                        String newPath = String.format("", new Object[]{file.getParent(), text.trim()});
                        // The file is renamed on disk first, and then the row's path is updated.
                        FileUtils.renameFile(file.getAbsolutePath(), newPath, true);
                        AppConfig.PlaylistDatabase.setFilePath(newPath, songId);
                        PlayListFileActivity.this.refreshList();
                        PlayListFileActivity.this.notifyPlayListChanged(PlayListFileActivity.playListId);
                    }

                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

    }

    /**
     * Opens the file picker with the track's path as SEND text. It uses the same request code 1 as
     * adding, so a picked result is imported by onActivityResult.
     */
    private void openLocation(Track track) {
        try {
            Intent intent = new Intent(this.getApplicationContext(), FileTwoViewActivity.class);
            intent.setAction("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", track.getGenre());
            this.startActivityForResult(intent, 1);
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

    }

    /**
     * Opens the same picker without extras; its result also arrives as request code 1.
     */
    private void addFiles(Track track) {
        try {
            Intent intent = new Intent(this.getApplicationContext(), FileTwoViewActivity.class);
            this.startActivityForResult(intent, 1);
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

    }

    /**
     * Removes only the playlist row; the file on disk is left alone. The change notice is sent
     * even when the removal throws.
     */
    private void removeItem(Track track) {
        try {
            AppConfig.PlaylistDatabase.removePlayListFile(track.songId);
            this.refreshList();
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

        this.notifyPlayListChanged(playListId);
    }

    /**
     * A confirm dialog that cannot be cancelled. OK deletes the file and then removes the row; the
     * row is removed whatever delete() returns.
     */
    private void deleteTrackFile(Track track) {
        try {
            final long songId = track.songId;
            final File file = new File(track.getGenre());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(deleteConfirmLabel);
            builder.setMessage(file.getName());
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    file.delete();
                    AppConfig.PlaylistDatabase.removePlayListFile(songId);
                    dialog.cancel();
                    PlayListFileActivity.this.refreshList();
                    PlayListFileActivity.this.notifyPlayListChanged(PlayListFileActivity.playListId);
                }
            });
            builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } catch (Exception ex) {
            this.logError(ex);
            this.showMessage(ex.getMessage());
        }

    }

    /**
     * Sends 209 with the row id as text. PlayHandler routes the reply to stateCallback.
     */
    private void play(Track track) {
        try {
            Message msg = Message.obtain();
            setArg(msg, track.songId + "");
            msg.replyTo = this.replyMessenger;
            msg.what = 209;
            this.serviceMessenger.send(msg);
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * Drops both messengers and the handler's callbacks, then unbinds only if a bind was started.
     * It can run several times; later calls find everything null.
     */
    private void releaseService() {
        try {
            this.logDebug(FileUtils.lookupMessage(""));
            this.serviceMessenger = null;
            this.replyMessenger = null;
            if(this.handler != null) {
                this.handler.clear();
            }

            this.handler = null;
            if(this.serviceIntent != null) {
                this.unbindService(this.serviceConnection);
                this.serviceIntent = null;
            }
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * When no exit was requested and ViewConstants.activeScreen still holds this screen's name,
     * stopping finishes the screen, releases the service and ends the process.
     */
    private void checkExit() {
        try {
            if(!ViewConstants.exitRequested && activityName.equals(ViewConstants.activeScreen)) {
                this.logDebug(FileUtils.lookupMessage(""));
                this.finish();
                this.logDebug(FileUtils.lookupMessage(""));
                this.releaseService();
                System.exit(0);
            }
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * Builds the handler and its three callbacks only when replyMessenger is null, so a reconnect
     * after a disconnect or a release gets a fresh one. The handler is created on the thread that
     * calls onServiceConnected, and its callbacks run there.
     */
    private void createHandler() {
        try {
            if(this.replyMessenger == null) {
                this.handler = new PlayListFileActivity.PlayHandler();
                this.handler.statusCallback = new StringCallback() {
                    @Override
                    public void accept(String arg) {
                        // An argument without "_" means nothing is playing. Otherwise the first
                        // five characters are dropped: a 20-character argument yields characters 5
                        // to 19 as the song text.
                        if(!arg.contains("_")) {
                            PlayListFileActivity.this.currentSong = PlayListFileActivity.emptyText;
                            PlayListFileActivity.this.songTitleText.setText("");
                            PlayListFileActivity.this.setImage(PlayListFileActivity.this.playButton, R.drawable.play_icon);
                        } else {
                            String text = arg.substring(5, arg.length());
                            PlayListFileActivity.this.currentSong = text;
                            PlayListFileActivity.this.songTitleText.setText(String.format(PlayListFileActivity.playingSongLabel, new Object[]{text}));
                            PlayListFileActivity.this.setImage(PlayListFileActivity.this.playButton, R.drawable.pause_icon);
                        }

                        PlayListFileActivity.this.refreshList();
                    }
                };
                this.handler.stateCallback = new StringCallback() {
                    @Override
                    public void accept(String arg) {
                        // Only "true", ignoring case, counts as playing. Any other text, including
                        // null, resets the title, the icon and the current song.
                        if(Boolean.parseBoolean(arg)) {
                            PlayListFileActivity.this.setImage(PlayListFileActivity.this.playButton, R.drawable.pause_icon);
                        } else {
                            PlayListFileActivity.this.songTitleText.setText("");
                            PlayListFileActivity.this.setImage(PlayListFileActivity.this.playButton, R.drawable.play_icon);
                            PlayListFileActivity.this.currentSong = PlayListFileActivity.emptyText;
                            PlayListFileActivity.this.refreshList();
                        }

                    }
                };
                // Service messages are logged as warnings and replace the title text.
                this.handler.messageCallback = new StringCallback() {
                    @Override
                    public void accept(String arg) {
                        PlayListFileActivity.this.logWarning(arg);
                        PlayListFileActivity.this.songTitleText.setText(arg);
                    }
                };
                this.replyMessenger = new Messenger(this.handler);
            }
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * If already bound with a live messenger, it only asks for status. Otherwise it starts the
     * service so it outlives the binding, then binds with BIND_AUTO_CREATE; onServiceConnected
     * finishes the setup.
     */
    private void bindPlayerService() {
        if(this.serviceIntent != null && this.serviceMessenger != null) {
            this.requestStatus();
        } else {
            this.logDebug(FileUtils.lookupMessage(""));
            this.serviceIntent = new Intent(this.getApplicationContext(), NotificationService.class);
            this.startService(this.serviceIntent);
            this.logDebug(FileUtils.lookupMessage(""));
            this.bindService(this.serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            this.logDebug(FileUtils.lookupMessage(""));
        }

    }

    /**
     * Rebuilds the adapter from the database rows of the current list. It is called from the UI
     * thread and from import threads, and the view work is posted with runOnUiThread.
     */
    private void refreshList() {
        try {
            // The first visible position is captured before the adapter is replaced, so the list
            // can scroll back to where it was.
            final int firstVisible = this.listView.getFirstVisiblePosition();
            final ArrayList tracks = new ArrayList();
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            // With no list chosen, the stored current-playlist setting is used. If that is still 0
            // or less, nothing is built or shown.
            if(playListId <= 0L) {
                playListId = AppConfig.PlaylistDatabase.getLongSetting(AppConstants.currentPlaylistKey);
            }

            if(playListId > 0L) {
                List rows = AppConfig.PlaylistDatabase.queryPlayListFiles(Integer.MAX_VALUE, null, playListId);
                if(rows != null && rows.size() != 0) {
                    Iterator rowIterator = rows.iterator();

                    while(rowIterator.hasNext()) {
                        Map row = (Map)rowIterator.next();

                        try {
                            long rowId = Long.parseLong((String)row.get("rowid"));
                            File file = new File((String)row.get(PlayListFileDao.filePathColumn));
                            // A missing file becomes a warning row with the not-exists label. Its
                            // icon is not file_music_icon, so tapping it does nothing.
                            if(file.exists()) {
                                String modifiedDate = dateFormat.format(new Date(file.lastModified()));
                                String icon = "file_music_icon";
                                String size = FileUtils.formatSize(file.length());
                                // The row gets the playing icon when currentSong starts with this
                                // list's and row's key.
                                if(!FileUtils.isEmptyString(this.currentSong) && this.currentSong.indexOf(String.format(songKeyFormat, new Object[]{Long.valueOf(playListId), Long.valueOf(rowId)})) == 0) {
                                    icon = playingIcon;
                                }

                                // A blank title column shows the modified date; otherwise the
                                // stored title is shown in that place.
                                if(FileUtils.isEmptyString((String)row.get(PlayListFileDao.titleColumn))) {
                                    tracks.add(new Track(rowId, file.getName(), size, modifiedDate, file.getAbsolutePath(), icon));
                                } else {
                                    tracks.add(new Track(rowId, file.getName(), size, (String)row.get(PlayListFileDao.titleColumn), file.getAbsolutePath(), icon));
                                }
                            } else {
                                tracks.add(new Track(rowId, file.getName(), fileNotExistsLabel, PlayListFileActivity.emptyText, PlayListFileActivity.emptyText, warningIcon));
                            }
                        } catch (Exception ex) {
                            this.logError(ex);
                        }
                    }
                }

                // Read before posting, so that the database access stays on the calling thread and
                // the posted code only touches views.
                final Map playList = AppConfig.PlaylistDatabase.getPlayListById(playListId);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(playList != null && !FileUtils.isEmptyString((String)playList.get(PlayListDao.titleColumn))) {
                                PlayListFileActivity.this.setTitle((CharSequence)playList.get(PlayListDao.titleColumn));
                            }

                            // A new adapter is made on each refresh, and the item listener is
                            // attached again to the same list view.
                            PlayListFileActivity.this.adapter = new PlayListAdapter(PlayListFileActivity.this.getApplicationContext(), R.layout.item_playlist, tracks);
                            PlayListFileActivity.this.listView.setAdapter(PlayListFileActivity.this.adapter);
                            if(firstVisible >= 0) {
                                PlayListFileActivity.this.listView.setSelection(firstVisible);
                            }

                            PlayListFileActivity.this.listView.setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        Track track = (Track)parent.getItemAtPosition(position);
                                        // A tap on a settings row opens the context menu, and a
                                        // tap on a normal music row plays it. Playing and warning
                                        // rows ignore taps.
                                        if(track.getUrl().equalsIgnoreCase(PlayListFileActivity.settingIcon)) {
                                            PlayListFileActivity.this.openContextMenu(PlayListFileActivity.this.listView);
                                        } else if(track.getUrl().equalsIgnoreCase("file_music_icon")) {
                                            PlayListFileActivity.this.play(track);
                                        }
                                    } catch (Exception ex) {
                                        PlayListFileActivity.this.logError(ex);
                                    }

                                }
                            });
                        } catch (Exception ex) {
                            PlayListFileActivity.this.logError(ex);
                        }

                    }
                });
            }
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * A negative stored volume falls back to 100: a stored -1 shows 100 on a bar whose maximum is
     * 100.
     */
    private void loadVolume() {
        try {
            int volume = AppConfig.PlaylistDatabase.getIntSetting(AppConstants.volumeKey);
            if(volume < 0) {
                volume = 100;
            }

            this.volumeBar.setMax(100);
            this.volumeBar.setProgress(volume);
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    /**
     * Stores the bar value when the user releases the thumb, then notifies the service.
     */
    private void setupVolumeBar() {
        this.volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // Saved as decimal text. The 253 message carries no argument, so the new value
                    // is only in the stored setting.
                    AppConfig.PlaylistDatabase.setSetting(AppConstants.volumeKey, seekBar.getProgress() + "");
                    Message msg = Message.obtain();
                    msg.replyTo = PlayListFileActivity.this.replyMessenger;
                    msg.what = 253;
                    PlayListFileActivity.this.serviceMessenger.send(msg);
                } catch (Exception ex) {
                    PlayListFileActivity.this.logError(ex);
                }

                // Progress updates resume even when the send failed.
                PlayListFileActivity.this.updateProgress = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                PlayListFileActivity.this.updateProgress = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    /**
     * When the thumb is released, sends 211 with the bar's progress, in the same units as the max
     * set from 210 broadcasts.
     */
    private void setupPlayerBar() {
        this.playerBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    Message msg = Message.obtain();
                    PlayListFileActivity.setArg(msg, seekBar.getProgress() + "");
                    msg.replyTo = PlayListFileActivity.this.replyMessenger;
                    msg.what = 211;
                    PlayListFileActivity.this.serviceMessenger.send(msg);
                } catch (Exception ex) {
                    PlayListFileActivity.this.logError(ex);
                }

                PlayListFileActivity.this.updateProgress = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                PlayListFileActivity.this.updateProgress = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    /**
     * Opens the help screen and passes this screen's name as SEND text.
     */
    private void setupHelpButton() {
        this.helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(PlayListFileActivity.this.getApplicationContext(), HelpActivity.class);
                    intent.setAction("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", PlayListFileActivity.activityName);
                    PlayListFileActivity.this.startActivity(intent);
                } catch (Exception ex) {
                    PlayListFileActivity.this.logError(ex);
                }

            }
        });
    }

    /**
     * Opens the file picker with request code 1; the picked result is handled in onActivityResult.
     */
    private void setupAddButton() {
        this.addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(PlayListFileActivity.this.getApplicationContext(), FileTwoViewActivity.class);
                    PlayListFileActivity.this.startActivityForResult(intent, 1);
                } catch (Exception ex) {
                    PlayListFileActivity.this.logError(ex);
                }

            }
        });
    }

    /**
     * Sends 202 with the current playlist id. The reply goes to stateCallback, which switches
     * between the play and pause icons.
     */
    private void setupPlayButton() {
        this.playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Message msg = Message.obtain();
                    PlayListFileActivity.setArg(msg, PlayListFileActivity.playListId + "");
                    msg.replyTo = PlayListFileActivity.this.replyMessenger;
                    msg.what = 202;
                    PlayListFileActivity.this.serviceMessenger.send(msg);
                } catch (Exception ex) {
                    PlayListFileActivity.this.logError(ex);
                }

            }
        });
    }

    /**
     * Sends 204 with the current playlist id; the reply is handled like the play button's.
     */
    private void setupNextButton() {
        this.nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Message msg = Message.obtain();
                    PlayListFileActivity.setArg(msg, PlayListFileActivity.playListId + "");
                    msg.replyTo = PlayListFileActivity.this.replyMessenger;
                    msg.what = 204;
                    PlayListFileActivity.this.serviceMessenger.send(msg);
                } catch (Exception ex) {
                    PlayListFileActivity.this.logError(ex);
                }

            }
        });
    }

    /**
     * Logs the message, then each stack frame. The logger is created lazily, so logging also works
     * before onCreate has set it.
     */
    public void logError(Exception ex) {
        if(logger != null) {
            logger.error(activityName, ex.getMessage());
        } else {
            logger = new FileLogger(this.getApplicationContext(), FileUtils.lookupMessage(""));
            logger.info(activityName, FileUtils.lookupMessage(""));
            logger.error(activityName, ex.getMessage());
        }

        int i;
        try {
            if(ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
                // Index 0 of a stack trace is where the exception was thrown. Counting down from
                // the last index logs the outermost caller first and the throw site last.
                for(i = ex.getStackTrace().length - 1; i >= 0; --i) {
                    try {
                        // Each frame is logged in its own try, so a failure on one frame does not
                        // stop the rest.
                        logger.debug(activityName, String.format("", new Object[]{ex.getStackTrace()[i].getClassName(), ex.getStackTrace()[i].getMethodName(), ex.getStackTrace()[i].getFileName(), Integer.valueOf(ex.getStackTrace()[i].getLineNumber())}));
                    } catch (Exception ignored) {
                    }
                }

                return;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Uses the same lazy logger creation as logError, so a warning logged first also creates the
     * shared FileLogger.
     */
    public void logWarning(String msg) {
        if(logger != null) {
            logger.warn(activityName, msg);
        } else {
            logger = new FileLogger(this.getApplicationContext(), FileUtils.lookupMessage(""));
            logger.info(activityName, FileUtils.lookupMessage(""));
            logger.warn(activityName, msg);
        }

    }

    /**
     * Same lazy setup again. Debug calls from onCreate may be the first ones to create the logger.
     */
    public void logDebug(String msg) {
        if(logger != null) {
            logger.debug(activityName, msg);
        } else {
            logger = new FileLogger(this.getApplicationContext(), FileUtils.lookupMessage(""));
            logger.info(activityName, FileUtils.lookupMessage(""));
            logger.debug(activityName, msg);
        }

    }

    /**
     * Also sets AppConstants.sampleListName, which names the list that an import creates when no
     * playlist is chosen.
     */
    public void loadLabels() {
        activityName = FileUtils.lookupMessage("");
        removeItemsLabel = ResourceLookup.getInstance().getLabel("msg_remove_items");
        fileNotExistsLabel = ResourceLookup.getInstance().getLabel("err_file_not_exists");
        addLabel = ResourceLookup.getInstance().getLabel("msg_add");
        renameFileLabel = ResourceLookup.getInstance().getLabel("msg_rename_file");
        removeDeleteFileLabel = ResourceLookup.getInstance().getLabel("msg_remove_delete_file");
        openFileLabel = ResourceLookup.getInstance().getLabel("msg_open_file");
        AppConstants.sampleListName = ResourceLookup.getInstance().getLabel("msg_sample_list");
        playLabel = ResourceLookup.getInstance().getLabel("msg_play");
        deleteConfirmLabel = ResourceLookup.getInstance().getLabel("msg_delete_confirm");
        removeLabel = ResourceLookup.getInstance().getLabel("msg_remove");
        moveUpLabel = ResourceLookup.getInstance().getLabel("msg_move_up");
        moveDownLabel = ResourceLookup.getInstance().getLabel("msg_move_down");
        moveTopLabel = ResourceLookup.getInstance().getLabel("msg_move_top");
        moveBottomLabel = ResourceLookup.getInstance().getLabel("msg_move_bottom");
        modifyDescriptionLabel = ResourceLookup.getInstance().getLabel("msg_modify_description");
        openLocationLabel = ResourceLookup.getInstance().getLabel("msg_open_location");
        playingSongLabel = ResourceLookup.getInstance().getLabel("msg_playing_song");
        importProgressLabel = ResourceLookup.getInstance().getLabel("msg_import_progress");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Request code 1 comes from the add button, addFiles and openLocation. Result code 1 adds
        // everything to the current list; result code 2 splits folders into their own lists.
        switch(requestCode) {
        case 1:
            switch(resultCode) {
            case 1:
                try {
                    final String[] files = data.getStringArrayExtra("Files");
                    // With no Files extra nothing happens. A null data intent throws here, and the
                    // outer catch logs it.
                    if(files == null || files.length == 0) {
                        break;
                    }

                    final List paths = Arrays.asList(files);
                    // With no current list, one named with sampleListName is created first, so
                    // every later insert has a valid id.
                    if(playListId <= 0L) {
                        playListId = AppConfig.PlaylistDatabase.insertPlayList(AppConstants.sampleListName);
                    }

                    // The file checks and the folder walks run on a new thread. refreshList posts
                    // its view work back to the UI thread.
                    if(paths != null && paths.size() != 0) {
                        (new Thread() {
                            @Override
                            public void run() {
                                try {
                                    ArrayList fileList = new ArrayList();

                                    // Loose files are gathered first and added in one call.
                                    // Directories are skipped here and handled in the second loop.
                                    for(int i = 0; i < paths.size(); ++i) {
                                        File file = new File((String)paths.get(i));
                                        if(file.exists() && !file.isDirectory()) {
                                            fileList.add(file.getAbsolutePath());
                                        }
                                    }

                                    int added = AppConfig.PlaylistDatabase.addFilesToPlayList(PlayListFileActivity.playListId, fileList);
                                    if(added > 0) {
                                        PlayListFileActivity.this.refreshList();
                                        PlayListFileActivity.this.notifyPlayListChanged(PlayListFileActivity.playListId);
                                    }

                                    // Each folder's matching files are added to the current list
                                    // as a separate batch, with a refresh and a change notice
                                    // after each batch that added rows.
                                    for(int i = 0; i < paths.size(); ++i) {
                                        File file = new File((String)paths.get(i));
                                        if(file.exists() && file.isDirectory()) {
                                            fileList.clear();
                                            fileList.addAll(PlayListFileActivity.this.listAudioFiles(file));
                                            added = AppConfig.PlaylistDatabase.addFilesToPlayList(PlayListFileActivity.playListId, fileList);
                                            if(added > 0) {
                                                PlayListFileActivity.this.refreshList();
                                                PlayListFileActivity.this.notifyPlayListChanged(PlayListFileActivity.playListId);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    PlayListFileActivity.this.logError(ex);
                                }

                            }
                        }).start();
                    }
                } catch (Exception ex) {
                    this.logError(ex);
                }
                break;
            // Result code 2: the same inputs as result code 1, but each folder's files go to a
            // playlist of their own.
            case 2:
                try {
                    final String[] files = data.getStringArrayExtra("Files");
                    if(files == null || files.length == 0) {
                        break;
                    }

                    final List paths = Arrays.asList(files);
                    if(playListId <= 0L) {
                        playListId = AppConfig.PlaylistDatabase.insertPlayList(AppConstants.sampleListName);
                    }

                    if(paths != null && paths.size() != 0) {
                        // Loose files go to the current list, each folder into a list named after it.
                        (new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // When this setting is true, a folder whose name matches an
                                    // existing playlist title is added to that list instead of
                                    // creating a new one.
                                    boolean reuseLists = AppConfig.PlaylistDatabase.getBooleanSetting(AppConstants.appendImportKey);
                                    // Maps a folder name to a list id within this import, so two
                                    // picked folders with the same name fill one list.
                                    Map folderLists = new HashMap();
                                    ArrayList fileList = new ArrayList();

                                    for(int i = 0; i < paths.size(); ++i) {
                                        File file = new File((String)paths.get(i));
                                        if(file.exists() && !file.isDirectory()) {
                                            fileList.add(file.getAbsolutePath());
                                        }
                                    }

                                    if(AppConfig.PlaylistDatabase.addFilesToPlayList(PlayListFileActivity.playListId, fileList) > 0) {
                                        PlayListFileActivity.this.refreshList();
                                        PlayListFileActivity.this.notifyPlayListChanged(PlayListFileActivity.playListId);
                                    }

                                    for(int i = 0; i < paths.size(); ++i) {
                                        File file = new File((String)paths.get(i));
                                        if(file.exists() && file.isDirectory()) {
                                            fileList.clear();
                                            fileList.addAll(PlayListFileActivity.this.listAudioFiles(file));
                                            if(fileList.size() > 0) {
                                                long listId;
                                                // If "Rock" was already seen in this import, its
                                                // stored id is reused; otherwise 0 starts the lookup
                                                // below.
                                                if(folderLists.containsKey(file.getName())) {
                                                    listId = (Long)folderLists.get(file.getName());
                                                } else {
                                                    listId = 0L;
                                                }

                                                if(listId <= 0L && reuseLists) {
                                                    listId = AppConfig.PlaylistDatabase.getPlayListIdByTitle(file.getName());
                                                }

                                                if(listId <= 0L) {
                                                    // A new list titled with the folder name is created
                                                    // when neither the map nor the title lookup gave an
                                                    // id.
                                                    listId = AppConfig.PlaylistDatabase.insertPlayList(file.getName());
                                                }

                                                // Only a positive id is remembered and filled. A
                                                // failed insert skips the folder without stopping
                                                // the loop.
                                                if(listId > 0L) {
                                                    folderLists.put(file.getName(), listId);
                                                    if(AppConfig.PlaylistDatabase.addFilesToPlayList(listId, fileList) > 0) {
                                                        PlayListFileActivity.this.notifyPlayListChanged(listId);
                                                        // The screen is refreshed only when the filled list
                                                        // is the one on display; other lists only get the
                                                        // change notice.
                                                        if(listId == PlayListFileActivity.playListId) {
                                                            PlayListFileActivity.this.refreshList();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    PlayListFileActivity.this.logError(ex);
                                }

                            }
                        }).start();
                    }
                } catch (Exception ex) {
                    this.logError(ex);
                }
                break;
            }
        }

    }

    /**
     * Item ids match those added in onCreateContextMenu. The track is taken from the adapter at
     * the long-pressed position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
            final Track track = this.adapter.getTrack(info.position);
            switch(item.getItemId()) {
            case 2:
                this.addFiles(track);
                return true;
            case 3:
                this.play(track);
                return true;
            case 4:
                this.removeItem(track);
                return true;
            case 5:
                this.renameFile(track);
                return true;
            case 6:
                this.deleteTrackFile(track);
                return true;
            case 7:
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                // Asks the system for any app that can view the file, offered through a chooser
                // titled with openFileLabel.
                intent.setDataAndType(Uri.fromFile(new File(track.getGenre())), "*/*");
                this.startActivity(Intent.createChooser(intent, openFileLabel));
                return true;
            case 8:
                this.moveUp(track);
                return true;
            case 9:
                this.moveDown(track);
                return true;
            case 10:
                this.moveToTop(track);
                return true;
            case 11:
                this.moveToBottom(track);
                return true;
            case 12:
                this.editDescription(track);
                return true;
            case 13:
                this.openLocation(track);
                return true;
            case 14:
                this.copyPath(track);
                return true;
            case 15:
                this.addFilePath(track);
                return true;
            default:
                // Ids not listed here, and any exception, go to the default handling.
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            this.logError(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * In the helper process only a debug line is logged and no views are set up. Otherwise the
     * views, labels, receiver filter and listeners are prepared, and binding waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(ProcessWatcher.isInHelperProcess(this)) {
            this.logDebug(FileUtils.lookupMessage(""));
        } else {
            ProcessWatcher.install(this.getApplication());
            this.setContentView(R.layout.activity_play_list_file);
            this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.helpButton = (ImageView)this.findViewById(R.id.tbr_img_help);
            // AppConfig is initialised before its default logger is read and before any database
            // access.
            AppConfig.init(this.getApplicationContext());
            if(logger == null) {
                logger = AppConfig.defaultLogger;
            }

            // Labels must be loaded before the menus and the song title use them.
            this.loadLabels();
            if(FileListAdapter.logger == null) {
                FileListAdapter.logger = logger;
            }

            this.listView = (ListView)this.findViewById(R.id.listViewFileAction);
            LinearLayout homeLayout = (LinearLayout)this.findViewById(R.id.home_layout);
            this.listView.setBackgroundColor(101058048);
            homeLayout.setBackgroundColor(Color.GRAY);
            this.addButton = (ImageView)this.findViewById(R.id.img_add);
            this.playButton = (ImageView)this.findViewById(R.id.img_play);
            this.nextButton = (ImageView)this.findViewById(R.id.img_next);
            this.prevButton = (ImageView)this.findViewById(R.id.img_prev);
            this.songTitleText = (TextView)this.findViewById(R.id.textSongTitle);
            this.playerBar = (SeekBar)this.findViewById(R.id.barPlayer);
            this.volumeBar = (SeekBar)this.findViewById(R.id.barVolume);
            // This filter admits the same action that statusReceiver checks, so only the player's
            // broadcasts reach it.
            this.statusFilter = new IntentFilter();
            this.statusFilter.addAction(AppConstants.broadcastAction);
            // Enables the long-press menu. The same menu is also opened by tapping a settings row.
            this.registerForContextMenu(this.listView);
            this.setupHelpButton();
            this.setupAddButton();
            this.setupPlayButton();
            this.setupNextButton();
            this.setupPrevButton();
            this.setupPlayerBar();
            this.setupVolumeBar();
            this.logDebug(FileUtils.lookupMessage(""));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // Only ListView sources are handled; other views get no items.
        if(v.getClass() == ListView.class) {
            ListView list = (ListView)v;
            AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
            Track track = (Track)list.getItemAtPosition(info.position);
            // Settings rows offer only the add item. Every other row also gets the play, move,
            // rename, delete and path items.
            if(!track.getUrl().equalsIgnoreCase(settingIcon)) {
                menu.add(0, 3, 0, playLabel);
                menu.add(0, 8, 0, moveUpLabel);
                menu.add(0, 10, 0, moveTopLabel);
                menu.add(0, 9, 0, moveDownLabel);
                menu.add(0, 11, 0, moveBottomLabel);
                menu.add(0, 13, 0, openLocationLabel);
                menu.add(0, 4, 0, removeLabel);
                menu.add(0, 12, 0, modifyDescriptionLabel);
                menu.add(0, 5, 0, renameFileLabel);
                menu.add(0, 6, 0, removeDeleteFileLabel);
                menu.add(0, 7, 0, openFileLabel);
                menu.add(0, 14, 0, ResourceLookup.getInstance().getLabel("msg_copy_path"));
                menu.add(0, 15, 0, ResourceLookup.getInstance().getLabel("msg_add_file_path"));
            }

            menu.add(0, 2, 0, addLabel);
        }

    }

    /**
     * Returning true with no items added keeps the options menu empty while the toolbar's up
     * button works.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        this.logDebug(FileUtils.lookupMessage(""));

        try {
            super.onDestroy();
        } catch (Exception ex) {
            this.logError(ex);
        }

        try {
            // An exit request ends the whole process after releasing the service; otherwise only
            // the service is released.
            if(ViewConstants.exitRequested) {
                this.releaseService();
                System.exit(0);
            }
        } catch (Exception ignored) {
        }

        this.releaseService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar's up arrow closes this screen.
        if(item.getItemId() == android.R.id.home) {
            this.finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        this.logDebug(FileUtils.lookupMessage(""));
        if(this.serviceMessenger != null) {
            try {
                Message msg = Message.obtain();
                // Sends 251 with no argument or reply target while the screen is paused.
                msg.what = 251;
                this.serviceMessenger.send(msg);
            } catch (Exception ex) {
                this.logError(ex);
            }
        }

        try {
            // Pairs with the registerReceiver call in onResume. Unregistering a receiver that is
            // not registered throws IllegalArgumentException, which is caught here.
            this.unregisterReceiver(this.statusReceiver);
        } catch (Exception ex) {
            this.logError(ex);
        }

        try {
            this.removeAds();
        } catch (Exception ex) {
            this.logError(ex);
        }

        try {
            super.onPause();
        } catch (Exception ex) {
            this.logError(ex);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.logDebug(FileUtils.lookupMessage(""));

        try {
            // A pending exit request closes the screen at once without binding or loading
            // anything.
            if(ViewConstants.exitRequested) {
                this.finish();
                this.logDebug(FileUtils.lookupMessage(""));
                return;
            } else {
                AppConfig.init(this.getApplicationContext());
                if(logger == null) {
                    logger = AppConfig.defaultLogger;
                }

                // Marks this screen as the active one; checkExit compares against this value when
                // the screen stops.
                ViewConstants.activeScreen = new String(activityName);
                // The first time, the service is not yet connected, so the status reply sent after
                // connection is what fills the list.
                this.bindPlayerService();
                this.registerReceiver(this.statusReceiver, this.statusFilter);
                this.loadExtensions();
                this.loadVolume();
                // 250 is sent only when a messenger already exists, that is, when the screen
                // resumes while still bound. If the send fails, the list is refreshed locally.
                if(this.serviceMessenger != null) {
                    try {
                        Message msg = Message.obtain();
                        msg.what = 250;
                        this.serviceMessenger.send(msg);
                    } catch (Exception ex) {
                        this.logError(ex);
                        this.refreshList();
                    }
                }
            }
        } catch (Exception ex) {
            this.logError(ex);
        }

        try {
            this.showAds();
        } catch (Exception ex) {
            this.logError(ex);
            // An ad failure is logged and then thrown on from onResume.
            throw ex;
        }
    }

    @Override
    protected void onStop() {
        this.logDebug(FileUtils.lookupMessage(""));

        try {
            super.onStop();
        } catch (Exception ex) {
            this.logError(ex);
        }

        // Runs after the framework stop, so the process can end even while this screen is the one
        // shown.
        this.checkExit();
    }

    // Passes replies from the player service to the registered callbacks.
    static class PlayHandler extends Handler {
        /**
         * The callbacks are set by createHandler and nulled by clear. Each is checked for null
         * before use, so messages that arrive after a clear are dropped.
         */
        public StringCallback messageCallback = null;
        public StringCallback stateCallback = null;
        public StringCallback statusCallback = null;

        /**
         * Called on disconnect and on release, so late replies no longer touch the activity's
         * views.
         */
        public void clear() {
            this.messageCallback = null;
            this.stateCallback = null;
            this.statusCallback = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if(PlayListFileActivity.logger != null) {
                PlayListFileActivity.logger.debug(PlayListFileActivity.activityName, String.format("", new Object[]{FileUtils.lookupMessage(""), Integer.valueOf(msg.what), msg.obj}));
            }

            try {
                switch (msg.what) {
                    // Code 1 carries a text message for messageCallback.
                    case 1:
                        String messageArg = PlayListFileActivity.getArg(msg);
                        if (this.messageCallback != null) {
                            this.messageCallback.accept(messageArg);
                        }
                        break;
                    // Replies to play, next, previous, list-changed and play-track requests, plus
                    // 252, carry a boolean text for stateCallback.
                    case 202:
                    case 204:
                    case 205:
                    case 206:
                    case 209:
                    case 252:
                        if (this.stateCallback != null) {
                            this.stateCallback.accept(PlayListFileActivity.getArg(msg));
                        }
                        break;
                    // The status reply carries either text without "_" or text whose first five
                    // characters statusCallback drops.
                    case 208:
                        String statusArg = PlayListFileActivity.getArg(msg);
                        if (this.statusCallback != null) {
                            this.statusCallback.accept(statusArg);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                // Exceptions thrown by the callbacks are logged and not rethrown, so the handler
                // keeps processing later messages.
                if (PlayListFileActivity.logger != null) {
                    PlayListFileActivity.logger.error(PlayListFileActivity.activityName, e.getMessage());
                }
            }
        }
    }
}
