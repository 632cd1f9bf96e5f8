/*
 * Lists one folder's contents in a ListView, filtered by the search text and sorted by the spinner
 * choice and a direction flag, and lets the user check entries and act on them through a context
 * menu: create, rename, open, copy, cut, paste and delete. Create, rename and open run here, while
 * copy, move and delete requests are packed by sendRequest into Messages for a bound
 * NotificationService. Broadcasts caught by actionReceiver make loadDirectory rebuild the list.
 * State passes through the static currentPath and sortAscending, the selectedPaths and cutMode
 * pair between select and paste, and the selected flags on the adapter's entries. onCreate builds
 * the views and the first listing, onResume binds the service, registers the receiver and loads
 * ads, onPause undoes the ads and receiver, and onStop or onDestroy may end the whole process.
 */
package ui.widget;

import android.content.BroadcastReceiver;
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
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import app.config.AppConfig;
import com.app.base.ui.FileListAdapter;
import com.app.base.log.FileLogger;
import com.app.base.common.FileEntry;
import com.app.base.common.Logger;
import com.app.base.common.StringCallback;
import com.app.base.common.ViewConstants;
import com.app.util.ResourceLookup;
import com.app.core.util.DateComparator;
import com.app.core.util.FileUtils;
import com.app.core.util.NameComparator;
import com.app.core.util.SizeComparator;
import com.app.core.util.TypeComparator;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.see4soft.soundplayer.R;
import com.tools.process.ProcessWatcher;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Static fields outlive any one instance, so the shown folder, the sort direction and the menu
 * labels carry over when the activity is created again in the same process.
 */
public class FileActionActivity extends AppCompatActivity {

    /**
     * Static so that the static ReplyHandler, which has no outer instance, can log too; logMessage
     * and logException create a FileLogger here when it is still null.
     */
    public static Logger logger = null;
    /**
     * Set by initSessionKey in onCreate; it tags every log line and is copied into
     * ViewConstants.activeScreen in onResume so checkExit can tell whether this screen is still
     * the active one.
     */
    public static String logSession = null;

    private ListView fileList;
    private FileListAdapter fileAdapter;

    private EditText searchText;
    private Spinner sortSpinner;
    private Button okButton, cancelButton, searchButton, sortButton;

    /**
     * Read by loadDirectory callers, the create dialogs, pasteSelected and actionReceiver;
     * onCreate fills it only when it is empty, so a recreated activity reopens the last folder
     * shown.
     */
    private static String currentPath;
    /**
     * The label fields are filled from ResourceLookup in onCreate and used as context menu titles,
     * so they must be set before the menu is first opened.
     */
    private static String deleteFileLabel;
    private static String deleteFolderLabel;
    private static String newFolderLabel;
    private static String newFileLabel;
    private static String pasteFileLabel;
    private static String cutFileLabel;
    private static String fileDeleteLabel;
    private static String selectFileMessage;
    private static String selectFolderLabel;
    private static String copyLabel;
    private static String renameLabel;

    /**
     * Flipped by the sort button and read by loadDirectory to choose the ascending or descending
     * comparator.
     */
    private static boolean sortAscending = true;
    /**
     * Holds plain path strings, not adapter entries, so a selection survives the reloads that
     * replace every FileEntry; selectForCopy and selectForCut fill it and pasteSelected consumes
     * it.
     */
    private List<String> selectedPaths = new ArrayList<String>();

    /**
     * Built once in onCreate by setupReceiver and registered in each onResume, so it must exist
     * before the first resume.
     */
    private IntentFilter receiverFilter;
    /**
     * Picks the request kind in pasteSelected: 1 after a cut, 0 after a copy.
     */
    private boolean cutMode = false;

    /**
     * Non-null once the service has been started and bound; onDestroy unbinds only in that case.
     */
    private Intent serviceIntent;

    /**
     * Starts the service before binding so it keeps running after the binding ends. Called on
     * every resume; it does nothing only when both the intent and the service Messenger exist, so
     * a resume before the connection arrives starts and binds again.
     */
    private void bindNotificationService() {
        if(serviceIntent != null && serviceMessenger != null) {
            return;
        }
        logMessage(FileUtils.lookupMessage(""));
        serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
        startService(serviceIntent);
        logMessage(FileUtils.lookupMessage(""));
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        logMessage(FileUtils.lookupMessage(""));
    }

    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                logMessage(FileUtils.lookupMessage(""));
                // The reply Messenger is created before the service Messenger is stored, so any
                // request sent after connection carries a replyTo.
                ensureReplyMessenger();
                // Until this assignment serviceMessenger is null and sendRequest's send throws;
                // that exception is caught and logged there and the request is dropped.
                serviceMessenger = new Messenger(binder);
            } catch(Exception ex) {
                logException(ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logMessage(FileUtils.lookupMessage(""));
            // Clearing the Messenger makes the next bindNotificationService call bind again;
            // clearing the listeners and the reply Messenger makes ensureReplyMessenger build a
            // fresh handler on reconnect.
            serviceMessenger = null;
            if(replyHandler != null) {
                replyHandler.clearListeners();
            }
            replyMessenger = null;
        }
    };

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what;
            String arg;

            try {
                what = intent.getStringExtra("what");
                arg = intent.getStringExtra("arg");
                logMessage(String.format("", FileUtils.lookupMessage(""), what, arg));
                File currentFolder = new File(currentPath);
                switch (Integer.parseInt(what)) {
                    case 5:
                        // loadDirectory sets the title itself, so the reload must come first for
                        // arg to end up as the title.
                        loadDirectory(new File(currentPath));
                        setTitle(arg);
                        break;
                    case 6:
                        loadDirectory(new File(currentPath));
                        break;
                    default:
                        break;
                }

            } catch (Exception ex) {
                logException(ex);
            }
        }
    };

    private void setupReceiver() {
        receiverFilter = new IntentFilter();
        // Only broadcasts with this single action reach actionReceiver.
        receiverFilter.addAction(ViewConstants.broadcastAction);
    }

    // Receives replies from the notification service
    static class ReplyHandler extends Handler {
        /**
         * Called with the Bundle's "arg" string: errorListener for message code 4, successListener
         * for code 1. onServiceDisconnected nulls both through clearListeners.
         */
        public StringCallback successListener = null;
        public StringCallback errorListener = null;

        public void clearListeners() {
            successListener = null;
            errorListener = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if(logger != null) {
                // Logs only when the static logger is already set, because this static class
                // cannot reach the instance's logMessage, which would create one.
                logger.debug(logSession, String.format("", FileUtils.lookupMessage(""), msg.what, msg.obj));
            }
            try {
                String message;
                switch (msg.what) {
                    case 4:
                        message = getMessageArg(msg);
                        if(errorListener != null) {
                            errorListener.accept(message);
                        }
                        break;
                    case 1:
                        message = getMessageArg(msg);
                        if(successListener != null) {
                            successListener.accept(message);
                        }
                        return;
                }
                super.handleMessage(msg);
            } catch(Exception ex) {
                if(logger != null) {
                    logger.error(logSession, ex.getMessage());
                }
            }
        }
    }

    private ReplyHandler replyHandler = null;
    private Messenger replyMessenger = null;
    private Messenger serviceMessenger = null;

    private void ensureReplyMessenger() {
        if(replyMessenger == null) {
            replyHandler = new ReplyHandler();
            replyMessenger = new Messenger(replyHandler);
        }
    }

    /**
     * Expects msg.obj to be a Bundle; a null message or null obj gives null, and any other obj
     * type throws ClassCastException into handleMessage's catch.
     */
    static String getMessageArg(Message msg) {
        String message = null;
        if(msg != null && msg.obj != null) {
            Bundle bundle = (Bundle)msg.obj;
            message = bundle.getString("arg");
            return message;
        }
        return null;
    }

    // Asks the notification service to run a file operation of the given kind
    private void sendRequest(int requestKind, String sourcePath, String targetPath) {
        try {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putInt("kind", requestKind);
            bundle.putCharSequence("from", sourcePath);
            bundle.putCharSequence("", targetPath);
            msg.obj = bundle;
            msg.replyTo = replyMessenger;
            msg.what = 4;
            serviceMessenger.send(msg);
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * The new file goes into currentPath when the pressed entry is the ".." row, otherwise into
     * the pressed entry's parent folder. An empty or whitespace-only name, or a name that already
     * exists, closes the dialog without creating anything, and a createNewFile error is shown in a
     * message dialog.
     */
    private void showCreateFileDialog(FileEntry fileEntry) {
        try {
            final File entryFile = new File(fileEntry.getFilePath());
            // The ".." row's path is the parent of the shown folder, so taking its parent would go
            // two levels up; the "dir_up" icon check sends it to currentPath instead.
            final boolean isUp = fileEntry.getIcon().equalsIgnoreCase("dir_up");
            final EditText input = new EditText(this);
            input.setHint(FileActionActivity.newFileLabel);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(FileActionActivity.newFileLabel).setView(input);
            builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String name = input.getText().toString();
                        if (!FileUtils.isEmptyString(name) && !FileUtils.isEmptyString(name.trim())) {
                            String path;
                            if(isUp) {
                                path = String.format("", FileActionActivity.currentPath, name.trim());
                            } else {
                                path = String.format("", entryFile.getParent(), name.trim());
                            }
                            File newFile = new File(path);
                            if (newFile.exists()) {
                                // Cancels and returns so the cancel at the end of the handler is
                                // skipped for the existing-name case.
                                dialog.cancel();
                                return;
                            }
                            newFile.createNewFile();
                            // Reloads the same folder, and loadDirectory restores the first
                            // visible row, so the list does not jump back to the top.
                            loadDirectory(new File(FileActionActivity.currentPath));
                        }
                    } catch(Exception ex) {
                        showMessageDialog(ex.getMessage());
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
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch(Exception ex) {
            logException(ex);
            showMessageDialog(ex.getMessage());
        }
    }

    /**
     * Rebuilds the list for dir: it lists, sorts, filters by the search text, puts folders before
     * files, adds a ".." row when going up is allowed, installs a new adapter and restores the
     * scroll position. Any exception outside the entry loop is logged and leaves the previous
     * adapter in place.
     */
    private void loadDirectory(File dir) {
        try {
            // Captured before the adapter is replaced; the same row index is also applied when a
            // different folder is opened.
            int visiblePosition = fileList.getFirstVisiblePosition();

            // Stored before listing, so currentPath changes even when the folder turns out to be
            // unreadable.
            currentPath = dir.getAbsolutePath();
            String filterText = searchText.getText().toString();

            File[] fileArray = null;
            fileArray = dir.listFiles();
            // listFiles returns null for an unreadable path or one that is not a folder; an empty
            // array lets the rest run, so the list shows only the ".." row if one applies.
            if (fileArray == null) {
                showToast(getString(R.string.err_folder_unreadable));
                fileArray = new File[0];
            }


            Comparator<File> comparator = null;
            // The spinner position indexes the array_sort_value resource, whose entry is parsed as
            // an int: 0 name, 1 date, 2 size, 4 type, and any other number falls back to name. A
            // non-numeric entry throws into the outer catch and the list is not rebuilt.
            int sortPosition = sortSpinner.getSelectedItemPosition();
            String[] sortValues = getResources().getStringArray(R.array.array_sort_value);
            int sortMode = Integer.valueOf(sortValues[sortPosition]);
            switch (sortMode) {
                case 0:
                    comparator = sortAscending ? NameComparator.ascending : NameComparator.descending;
                    break;
                case 1:
                    comparator = sortAscending ? DateComparator.ascending : DateComparator.descending;
                    break;
                case 2:
                    comparator = sortAscending ? SizeComparator.ascending : SizeComparator.descending;
                    break;
                case 4:
                    comparator = sortAscending ? TypeComparator.ascending : TypeComparator.descending;
                    break;
                default:
                    comparator = sortAscending ? NameComparator.ascending : NameComparator.descending;
                    break;
            }

            // Sorting the whole array before the split keeps the chosen order inside both the
            // folder group and the file group, because the loop appends in array order.
            Arrays.sort(fileArray, comparator);
            setTitle(FileUtils.defaultExtension + dir.getAbsoluteFile());

            List<FileEntry> directories = new ArrayList<FileEntry>();
            List<FileEntry> files = new ArrayList<FileEntry>();
            DateFormat dateTimeInst = null;
            try {
                dateTimeInst = DateFormat.getDateTimeInstance();
                for (File file : fileArray) {
                    boolean add = false;
                    // A name passes if the filter is empty, if it contains the whole filter
                    // case-insensitively, or if it contains any comma-separated trimmed term. For
                    // example, "song.wav" fails on "mp3, wav" as a whole but matches the term
                    // "wav". split drops trailing empty pieces, so "mp3," gives just "mp3", while
                    // "a,,b" yields an empty term that every name contains.
                    if (FileUtils.isEmptyString(filterText)) {
                        add = true;
                    } else if (file.getName().toLowerCase().contains(filterText.toLowerCase())) {
                        add = true;
                    } else {
                        String[] filterTerms = filterText.split(",");
                        for (int i = 0; i < filterTerms.length; i++) {
                            if (file.getName().toLowerCase().contains(filterTerms[i].trim().toLowerCase())) {
                                add = true;
                                break;
                            }
                        }
                    }
                    if (!add) {
                        continue;
                    }
                    // java.sql.Date extends java.util.Date, so the DateFormat prints both the date
                    // and the time of the last-modified timestamp.
                    String sDate = dateTimeInst.format(new Date(file.lastModified()));
                    if (file.isDirectory()) {
                        // Each shown subfolder is listed once more just to count its children; an
                        // unreadable subfolder counts 0. The label reads "1 item" for exactly one
                        // child and "N items" otherwise, including "0 items".
                        File[] list = file.listFiles();
                        int count = 0;
                        if (list != null) {
                            count = list.length;
                        }
                        String countStr = String.valueOf(count);
                        if (count == 1) {
                            countStr += " item";
                        } else {
                            countStr += " items";
                        }
                        FileEntry entry = new FileEntry(file.getName(), countStr, sDate, file.getAbsolutePath(), "dir_icon");
                        directories.add(entry);
                    } else {
                        String fileSizeStr;
                        long fileSize = file.length();
                        // The thresholds are 1024, 1024², and 1024³ bytes computed in int
                        // arithmetic (1024³ = 1073741824 still fits). The largest matching unit is
                        // divided out as a double, so 1536 bytes passes 1.5 to the KB branch's
                        // format, and sizes under 1024 read like "512 Byte(s)".
                        if(fileSize >= 1 * 1024 * 1024 * 1024) {
                            fileSizeStr = String.format("", (double) fileSize / (1 * 1024 * 1024 * 1024), "");
                        } else if(fileSize >= 1 * 1024 * 1024) {
                            fileSizeStr = String.format("", (double) fileSize / (1 * 1024 * 1024), "");
                        } else if(fileSize >= 1 * 1024) {
                            fileSizeStr = String.format("", (double) fileSize / (1 * 1024), "");
                        } else {
                            fileSizeStr = fileSize + " Byte(s)";
                        }
                        FileEntry entry = new FileEntry(file.getName(), fileSizeStr, sDate, file.getAbsolutePath(), "file_icon");
                        files.add(entry);
                    }
                }
            } catch (Exception ex) {
                // An exception here stops the loop but keeps the entries built so far, which are
                // still shown.
                logException(ex);
            }
            // The folders list becomes the combined list: all folders first, then all files.
            directories.addAll(files);
            // The ".." row is added only when dir has a non-empty parent, its name is not "sdcard"
            // in any case, and it is not the emulated storage root, so navigation cannot go above
            // those folders. The row points at the parent and carries the "dir_up" icon that the
            // click handler, the menus and the create dialogs test for.
            if (!FileUtils.isEmptyString(dir.getParent())) {
                if (!dir.getName().equalsIgnoreCase("sdcard")) {
                    if(!dir.getAbsolutePath().equalsIgnoreCase("/storage/emulated/0")) {
                        directories.add(0, new FileEntry("..", FileUtils.defaultExtension + dir.getAbsoluteFile(), "", dir.getParent(), "dir_up"));
                    }
                }
            }
            // A new adapter with new FileEntry objects is built on every load, so checked marks on
            // entries are lost on each reload while selectedPaths keeps its strings.
            fileAdapter = new FileListAdapter(getApplicationContext(), R.layout.file_item, directories);
            fileList.setAdapter(fileAdapter);
            if(visiblePosition >= 0) {
                fileList.setSelection(visiblePosition);
            }
            // Folder and ".." rows navigate, and file rows toggle their checked state and icon in
            // place. Folders are checked only through the context menu's toggleItemCheck.
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        FileEntry entry = (FileEntry) parent.getItemAtPosition(position);
                        if (entry.getIcon().equalsIgnoreCase("dir_icon")
                                || entry.getIcon().equalsIgnoreCase("dir_checked_icon")
                                || entry.getIcon().equalsIgnoreCase("dir_up")) {
                            File folder = new File(entry.getFilePath());
                            if (folder != null && !FileUtils.isEmptyString(folder.getParent())) {
                                // The search text is cleared before loading because loadDirectory
                                // reads it, so a filter typed in one folder is not applied to the
                                // next.
                                searchText.setText("");
                                loadDirectory(folder);
                            }
                        } else {
                            entry.selected = !entry.selected;
                            if(entry.selected) {
                                entry.icon = "file_checked";
                            } else {
                                entry.icon = "file_icon";
                            }
                            fileAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        logException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * Works like showCreateFileDialog, with the same target-folder choice for the ".." row, except
     * that mkdirs also creates any missing parent folders and the title comes from R.string
     * instead of the static label.
     */
    private void showCreateFolderDialog(FileEntry fileEntry) {
        try {
            final File entryFile = new File(fileEntry.getFilePath());
            final boolean isUp = fileEntry.getIcon().equalsIgnoreCase("dir_up");
            final EditText input = new EditText(this);
            input.setHint(this.getString(R.string.msg_file_new_folder));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.msg_file_new_folder)).setView(input);
            builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String name = input.getText().toString();
                        if (!FileUtils.isEmptyString(name) && !FileUtils.isEmptyString(name.trim())) {
                            String path;
                            if(isUp) {
                                path = String.format("", FileActionActivity.currentPath, name.trim());
                            } else {
                                path = String.format("", entryFile.getParent(), name.trim());
                            }
                            File newFolder = new File(path);
                            if (newFolder.exists()) {
                                dialog.cancel();
                                return;
                            }
                            newFolder.mkdirs();
                            loadDirectory(new File(FileActionActivity.currentPath));
                        }
                    } catch(Exception ex) {
                        showMessageDialog(ex.getMessage());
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
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch(Exception ex) {
            logException(ex);
            showMessageDialog(ex.getMessage());
        }
    }

    /**
     * The new name stays in the pressed entry's own parent folder; an empty or whitespace-only
     * name renames nothing, and the folder is reloaded after the rename call returns.
     */
    private void showRenameDialog(final FileEntry fileEntry) {
        try {
            final File entryFile = new File(fileEntry.getFilePath());
            final EditText input = new EditText(this);
            input.setHint(this.getString(R.string.msg_rename_file));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.msg_rename_file)).setMessage(entryFile.getName()).setView(input);
            builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = input.getText().toString();
                    if (!FileUtils.isEmptyString(name) && !FileUtils.isEmptyString(name.trim())) {
                        String path = String.format("", entryFile.getParent(), name.trim());
                        FileUtils.renameFile(entryFile.getAbsolutePath(), path, false);
                        loadDirectory(new File(FileActionActivity.currentPath));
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
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch(Exception ex) {
            logException(ex);
            showMessageDialog(ex.getMessage());
        }
    }

    /**
     * Shown near the top with fixed pixel offsets of 25 to the left and 300 down, for the long
     * duration.
     */
    private void showToast(String msg) {
        int toastTime = Toast.LENGTH_LONG;
        int toastOfsLeft = 25;
        int toastOfsTop = 300;
        Toast toast = Toast.makeText(getApplicationContext(), msg, toastTime);
        toast.setGravity(Gravity.TOP, toastOfsLeft, toastOfsTop);
        toast.show();
    }

    /**
     * Non-cancelable confirmation that sends one kind-2 request for the pressed entry. Nothing
     * here reloads the list, so it changes only on a later broadcast or user action.
     */
    private void confirmDeleteItem(FileEntry fileEntry) {
        try {
            final File fileToDelete = new File(fileEntry.getFilePath());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.msg_delete_confirm));
            builder.setMessage(fileToDelete.getName());
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendRequest(2, fileToDelete.getAbsolutePath(), null);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * Non-cancelable message dialog; the empty OK handler is enough because AlertDialog buttons
     * dismiss the dialog by default.
     */
    private void showMessageDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FileActionActivity.this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as confirmDeleteItem, and adds a toast once the request has been handed to the service.
     * The toast does not wait for the deletion to finish.
     */
    private void confirmDeleteItemAndNotify(FileEntry fileEntry) {
        try {
            final File fileToDelete = new File(fileEntry.getFilePath());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.msg_delete_confirm));
            builder.setMessage(fileToDelete.getName());
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendRequest(2, fileToDelete.getAbsolutePath(), null);
                    dialog.cancel();
                    showToast(FileUtils.lookupMessage(""));
                }
            });
            builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * Offered only for folder rows, so it switches between the two folder icons. Unlike a reload,
     * notifyDataSetChanged keeps the current entries and scroll position.
     */
    private void toggleItemCheck(FileEntry fileEntry) {
        try {
            fileEntry.selected = !fileEntry.selected;
            if(fileEntry.selected) {
                fileEntry.icon = "dir_checked_icon";
            } else {
                fileEntry.icon = "dir_icon";
            }
            fileAdapter.notifyDataSetChanged();
        } catch(Exception ex) {
            logException(ex);
        }
    }

    public static void initSessionKey() {
        logSession = FileUtils.lookupMessage("");
    }

    /**
     * Runs from onStop and ends the process only when no exit was requested and activeScreen still
     * equals this screen's session key, meaning no other screen has resumed since. A null
     * logSession throws and is only logged.
     */
    private void checkExit() {
        try {
            if (!ViewConstants.exitRequested && logSession.equals(ViewConstants.activeScreen)) {
                logMessage(FileUtils.lookupMessage(""));
                finish();
                logMessage(FileUtils.lookupMessage(""));
                logMarker();
                // System.exit ends the process at once, which is why the finish and the marker are
                // logged first.
                System.exit(0);
            }
        } catch(Exception ex) {
            logException(ex);
        }
    }

    private void logMarker() {
        try {
            logMessage(FileUtils.lookupMessage(""));
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * For an ACTION_SEND text/plain intent whose trimmed text is an existing path, it opens that
     * path's parent folder and puts the file name in the search box, so the first listing is
     * filtered down to it. It runs before onCreate's default path, so the shared path wins over
     * the default.
     */
    private void handleSendIntent() {
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            String value = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    if (!FileUtils.isEmptyString(value) && !FileUtils.isEmptyString(value.trim())) {
                        File file = new File(value.trim());
                        if (file.exists()) {
                            currentPath = file.getParent();
                            searchText.setText(file.getName());
                        }
                    }
                }
            }
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * Replaces any earlier selection with the paths of the entries checked now and sets copy mode.
     * If nothing is checked, the old selection is still cleared and a dialog asks the user to
     * select.
     */
    private void selectForCopy() {
        try {
            selectedPaths.clear();
            for(int i = 0; i < fileAdapter.getCount(); i++) {
                FileEntry entry = fileAdapter.getEntry(i);
                if(entry.selected) {
                    selectedPaths.add(entry.getFilePath());
                }
            }
            if (selectedPaths.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FileActionActivity.this);
                builder.setMessage(selectFileMessage);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                cutMode = false;
            }
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * Same collection as selectForCopy, but it sets cutMode so the next paste sends move requests.
     */
    private void selectForCut() {
        try {
            selectedPaths.clear();
            for(int i = 0; i < fileAdapter.getCount(); i++) {
                FileEntry entry = fileAdapter.getEntry(i);
                if(entry.selected) {
                    selectedPaths.add(entry.getFilePath());
                }
            }
            if (selectedPaths.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FileActionActivity.this);
                builder.setMessage(selectFileMessage);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                cutMode = true;
            }
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * Sends one request per stored path, with the target built from currentPath and the file's
     * name, so pasting goes into whichever folder is shown now. A failure on one path is logged
     * and the rest continue. A cut selection is cleared afterwards, while a copy selection is kept
     * and can be pasted again elsewhere.
     */
    private void pasteSelected() {
        int i;
        try {
            if (selectedPaths.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FileActionActivity.this);
                builder.setMessage(selectFileMessage);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                for (i = 0; i < selectedPaths.size(); i++) {
                    try {
                        String path = selectedPaths.get(i);
                        File file = new File(path);
                        String toPath = String.format("", currentPath, file.getName());
                        if(cutMode) {
                            sendRequest(1, path, toPath);
                        } else {
                            sendRequest(0, path, toPath);
                        }
                    } catch (Exception ex) {
                        logException(ex);
                    }
                }
                if(cutMode) {
                    selectedPaths.clear();
                }
                showToast(FileUtils.lookupMessage(""));
            }
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * The first pass only checks that some entry is checked. The adapter is scanned again when the
     * user confirms, and one kind-2 request is sent for each checked entry.
     */
    private void deleteSelected() {
        try {
            boolean anySelected = false;
            int i = 0;
            for(; i < fileAdapter.getCount(); i++) {
                try {
                    FileEntry entry = fileAdapter.getEntry(i);
                    if(entry.selected) {
                        anySelected = true;
                        break;
                    }
                } catch(Exception ex) {
                    logException(ex);
                }
            }
            if (!anySelected) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FileActionActivity.this);
                builder.setMessage(selectFileMessage);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.msg_delete_confirm);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for(int i = 0; i < fileAdapter.getCount(); i++) {
                        try {
                            FileEntry entry = fileAdapter.getEntry(i);
                            if (entry.selected) {
                                sendRequest(2, entry.getFilePath(), null);
                            }
                        } catch(Exception ex) {
                            logException(ex);
                        }
                    }
                    dialog.cancel();
                    showToast(FileUtils.lookupMessage(""));
                }
            });
            builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * Walks the ad container from last child to first, destroying each child as an AdView. A child
     * of another type throws, is logged and skipped, and removeAllViews then empties the container
     * anyway.
     */
    private void destroyAds() {
        try {
            logMessage(FileUtils.lookupMessage(""));
            LinearLayout layout = (LinearLayout) findViewById(R.id.bottomAddFileAction);

            if (layout.getChildCount() > 0) {
                for(int i = layout.getChildCount() - 1; i >= 0; i--) {
                    try {
                        AdView adView = (AdView) layout.getChildAt(i);
                        adView.destroy();
                    } catch(Exception ex) {
                        logException(ex);
                    }
                }
                layout.removeAllViews();
            }
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * Clears old banners first so repeated resumes do not stack them, then adds one new banner
     * filling the container and starts its load.
     */
    private void loadAds() {
        try {
            destroyAds();
            MobileAds.initialize(getApplicationContext(), AppConfig.ConfigKeys.appId);
            LinearLayout layout = (LinearLayout) findViewById(R.id.bottomAddFileAction);
            if (layout.getChildCount() > 0) {
                layout.removeAllViews();
            }
            AdView adView = new AdView(getApplicationContext());
            adView.setAdSize(AdSize.g);
            adView.setAdUnitId(AppConfig.ConfigKeys.adUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.addView(adView, params);
            adView.loadAd(adRequest);
        } catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * Sends a kind-99 request and closes the screen without setting a result; if the service is
     * not connected, the request is only logged and the screen still closes.
     */
    private void bindCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sendRequest(99, null, null);
                    finish();
                } catch(Exception ex) {
                    logException(ex);
                }
            }
        });
    }

    /**
     * Returns RESULT_OK with "Files" holding the checked paths in list order, or null when none
     * are checked. For example, two checked rows give a two-element array. The result is returned
     * even when nothing is checked.
     */
    private void bindOkButton() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent resultData = new Intent();
                    List<String> checkedPaths = new ArrayList<String>();
                    if (fileAdapter != null && fileAdapter.getCount() != 0) {
                        for (int i = 0; i < fileAdapter.getCount(); i++) {
                            try {
                                FileEntry entry = fileAdapter.getEntry(i);
                                if (entry.selected) {
                                    checkedPaths.add(entry.getFilePath());
                                }
                            } catch (Exception ex) {
                                logException(ex);
                            }
                        }
                    }
                    String[] result = null;
                    if (checkedPaths.size() > 0) {
                        result = new String[checkedPaths.size()];
                        checkedPaths.toArray(result);
                    }
                    resultData.putExtra("Files", result);
                    setResult(RESULT_OK, resultData);
                    finish();
                } catch(Exception ex) {
                    logException(ex);
                }
            }
        });
    }

    /**
     * Flips the direction and reloads the shown folder. An empty path falls back to the relative
     * path "sdcard".
     */
    private void bindSortButton() {
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sortAscending = !sortAscending;
                    if (FileUtils.isEmptyString(currentPath)) {
                        currentPath = "sdcard";
                    }
                    File file = new File(currentPath);
                    loadDirectory(file);
                } catch(Exception ex) {
                    logException(ex);
                }
            }
        });
    }

    /**
     * Reloads the shown folder so the current search text is applied; an empty path falls back to
     * "sdcard" as the sort button does.
     */
    private void bindSearchButton() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (FileUtils.isEmptyString(currentPath)) {
                        currentPath = "sdcard";
                    }
                    File file = new File(currentPath);
                    loadDirectory(file);
                } catch(Exception ex) {
                    logException(ex);
                }
            }
        });
    }

    /**
     * Creates a FileLogger when none exists yet, then writes the stack frames from the last array
     * entry to the first, which puts the outermost caller first and the throwing frame last. A
     * failure while writing a frame is swallowed so logging never throws.
     */
    public void logException(Exception ex) {
        if(logger != null) {
            logger.error(logSession, ex.getMessage());
        } else {
            logger = new FileLogger(getApplicationContext(), FileUtils.lookupMessage(""));
            logger.info(logSession, FileUtils.lookupMessage(""));
            logger.error(logSession, ex.getMessage());
        }
        try {
            if(ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
                for (int i = ex.getStackTrace().length - 1; i >= 0 ; i--) {
                    try {
                        String msg = String.format("", ex.getStackTrace()[i].getClassName(), ex.getStackTrace()[i].getMethodName(), ex.getStackTrace()[i].getFileName(), ex.getStackTrace()[i].getLineNumber());
                        logger.debug(logSession, msg);
                    } catch(Exception _ex) {

                    }
                }
            }
        } catch(Exception _ex) {
        }
    }

    /**
     * Creates a FileLogger on first use in the same way as logException, so logging works even
     * before onCreate sets the logger from AppConfig.
     */
    public void logMessage(String msg) {
        if(logger != null) {
            logger.debug(logSession, msg);
        } else {
            logger = new FileLogger(getApplicationContext(), FileUtils.lookupMessage(""));
            logger.info(logSession, FileUtils.lookupMessage(""));
            logger.debug(logSession, msg);
        }
    }

    /**
     * Item ids match those added in onCreateContextMenu, and the pressed row is looked up by its
     * adapter position. Unknown ids and caught exceptions fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            FileEntry fileEntry = fileAdapter.getEntry(info.position);
            switch (item.getItemId()) {
                case 12:
                    toggleItemCheck(fileEntry);
                    return true;
                case 9:
                    showCreateFileDialog(fileEntry);
                    return true;
                case 8:
                    showCreateFolderDialog(fileEntry);
                    return true;
                case 7:
                    showRenameDialog(fileEntry);
                    return true;
                case 6:
                    Intent viewIntent = new Intent();
                    viewIntent.setAction(Intent.ACTION_VIEW);
                    // Opens the file with ACTION_VIEW, a file Uri and a wildcard MIME type through
                    // a chooser, so the user picks the viewing app.
                    viewIntent.setDataAndType(Uri.fromFile(new File(fileEntry.getFilePath())), "*/*");
                    startActivity(Intent.createChooser(viewIntent, getResources().getText(R.string.msg_open_file)));
                    return true;
                case 2:
                    selectForCut();
                    return true;
                case 13:
                    selectForCopy();
                    return true;
                case 3:
                    pasteSelected();
                    return true;
                case 4:
                    deleteSelected();
                    return true;
                case 10:
                    confirmDeleteItemAndNotify(fileEntry);
                    return true;
                case 11:
                    confirmDeleteItem(fileEntry);
                    return true;
            }
        } catch(Exception ex) {
            logException(ex);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The setup order matters: views must be found before the buttons are bound, the labels set
     * before the context menu opens, and the shared intent handled before the default path is
     * chosen, with the listing last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In the helper process only super.onCreate runs, so views, labels and the receiver filter
        // stay unset.
        if(ProcessWatcher.isInHelperProcess(this)) {
            logMessage(FileUtils.lookupMessage(""));
            return;
        }
        ProcessWatcher.install(getApplication());
        try {
            setContentView(R.layout.activity_file_action);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            AppConfig.init(getApplicationContext());
            if (logger == null) {
                logger = AppConfig.defaultLogger;
            }
            initSessionKey();
            fileList = (ListView) findViewById(R.id.listViewFileAction);
            LinearLayout homeLayout = (LinearLayout) findViewById(R.id.home_layout);
            fileList.setBackgroundColor(0x6060600);
            homeLayout.setBackgroundColor(Color.GRAY);
            searchText = (EditText) findViewById(R.id.txt_search);
            searchButton = (Button) findViewById(R.id.btn_search);
            sortButton = (Button) findViewById(R.id.btn_sort);
            okButton = (Button) findViewById(R.id.btn_ok);
            cancelButton = (Button) findViewById(R.id.btn_cancel);
            sortSpinner = (Spinner) findViewById(R.id.static_spn_sort);
            deleteFileLabel = ResourceLookup.getInstance().getLabel("msg_delete_file");
            deleteFolderLabel = ResourceLookup.getInstance().getLabel("msg_delete_folder");
            newFileLabel = ResourceLookup.getInstance().getLabel("msg_file_new");
            newFolderLabel = ResourceLookup.getInstance().getLabel("msg_file_new_folder");
            cutFileLabel = ResourceLookup.getInstance().getLabel("msg_cut_file");
            pasteFileLabel = ResourceLookup.getInstance().getLabel("msg_paste_file");
            fileDeleteLabel = ResourceLookup.getInstance().getLabel("msg_file_delete");
            selectFileMessage = ResourceLookup.getInstance().getLabel("msg_file_please_select_file");
            selectFolderLabel = ResourceLookup.getInstance().getLabel("msg_select_folder");
            copyLabel = ResourceLookup.getInstance().getLabel("msg_copy");
            renameLabel = ResourceLookup.getInstance().getLabel("msg_rename_file");
            registerForContextMenu(fileList);
            bindSearchButton();
            bindSortButton();
            bindOkButton();
            bindCancelButton();
            setupReceiver();
            handleSendIntent();
            // getExternalFilesDir can return null when shared storage is unavailable; the
            // resulting exception goes to the outer catch and no listing is shown.
            if(FileUtils.isEmptyString(currentPath)) {
                currentPath = getExternalFilesDir(null).getPath();
            }
            loadDirectory(new File(currentPath));
        } catch(Exception ex) {
            logException(ex);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(v.getClass() == ListView.class) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ListView listView = (ListView) v;
            FileEntry fileEntry = (FileEntry) listView.getItemAtPosition(info.position);
            if(fileEntry.getIcon().equalsIgnoreCase("dir_up")) {
                menu.add(0, 3, 0, FileActionActivity.pasteFileLabel);
            } else if (fileEntry.getIcon().equalsIgnoreCase("dir_icon")
                    || fileEntry.getIcon().equalsIgnoreCase("dir_checked_icon")) {
                menu.add(0, 12, 0, FileActionActivity.selectFolderLabel);
                menu.add(0, 13, 0, FileActionActivity.copyLabel);
                menu.add(0, 2, 0, FileActionActivity.cutFileLabel);
                menu.add(0, 3, 0, FileActionActivity.pasteFileLabel);
                menu.add(0, 7, 0, FileActionActivity.renameLabel);
                menu.add(0, 10, 0, FileActionActivity.deleteFolderLabel);
            } else {
                menu.add(0, 13, 0, FileActionActivity.copyLabel);
                menu.add(0, 2, 0, FileActionActivity.cutFileLabel);
                menu.add(0, 3, 0, FileActionActivity.pasteFileLabel);
                menu.add(0, 4, 0, FileActionActivity.fileDeleteLabel);
                menu.add(0, 6, 0, R.string.msg_open_file);
                menu.add(0, 7, 0, FileActionActivity.renameLabel);
                menu.add(0, 11, 0, FileActionActivity.deleteFileLabel);
            }
            menu.add(0, 8, 0, R.string.msg_file_new_folder);
            menu.add(0, 9, 0, R.string.msg_file_new);
        }
    }

    @Override
    protected void onDestroy() {
        logMessage(FileUtils.lookupMessage(""));
        try {
            super.onDestroy();
        } catch(Exception ex) {
            logException(ex);
        }
        try {
            // Unbinds only when bindNotificationService has run, since unbinding a connection that
            // was never bound throws.
            if(serviceIntent != null) {
                unbindService(serviceConnection);
            }
        } catch(Exception ex) {
            logException(ex);
        }
        try {
            // When an exit was requested, the process ends here after the marker is logged, so the
            // final marker call runs only when no exit was requested.
            if(ViewConstants.exitRequested) {
                logMarker();
                System.exit(0);
            }
        } catch(Exception ex) {
        }
        logMarker();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow, enabled in onCreate, closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Undoes what onResume set up. The receiver is registered in each onResume, so
        // unregistering here keeps the pair balanced, and unregistering one that is not registered
        // throws and is only logged.
        logMessage(FileUtils.lookupMessage(""));
        try {
            destroyAds();
        } catch(Exception ex) {
            logException(ex);
        }
        try {
            unregisterReceiver(actionReceiver);
        } catch(Exception ex) {
            logException(ex);
        }
        try {
            super.onPause();
        } catch(Exception ex) {
            logException(ex);
        }
    }

    @Override
    protected void onResume() {
        // Finishes at once when an exit was requested. Otherwise it re-initialises the config,
        // marks this screen active, binds the service, registers the receiver and loads ads.
        super.onResume();
        logMessage(FileUtils.lookupMessage(""));
        try {
            if(ViewConstants.exitRequested) {
                finish();
                logMessage(FileUtils.lookupMessage(""));
                return;
            }
            AppConfig.init(getApplicationContext());
            if(logger == null) {
                logger = AppConfig.defaultLogger;
            }
            // A copy of the key is stored, and checkExit compares the two with equals, so the text
            // of the key is what matters.
            ViewConstants.activeScreen = new String(logSession);
            bindNotificationService();

            registerReceiver(actionReceiver, receiverFilter);

        } catch(Exception ex) {
            logException(ex);
        }
        try {
            loadAds();
        } catch(Exception ex) {
            logException(ex);
            throw ex;
        }
    }

    @Override
    protected void onStop() {
        logMessage(FileUtils.lookupMessage(""));
        try
        {
            super.onStop();
        } catch(Exception ex) {
            logException(ex);
        }
        // Runs after super.onStop, so the process can end while this screen is stopping if it was
        // still the active one.
        checkExit();
    }
}
