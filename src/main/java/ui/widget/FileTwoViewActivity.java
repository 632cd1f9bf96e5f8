/*
 * Runs a two-pane file picker: the user browses a directory, checks entries, gathers them in a
 * second selection list and hands the chosen paths back to the calling activity in a result
 * intent. The file list is filled either straight from disk (loadDirectory, sortListedEntries) or
 * from database rows tied to currentRowId (runSearch). A bound service receives file operations as
 * Messages through remoteMessenger and reports back through broadcasts that commandReceiver turns
 * into reloads or re-queries. Background threads read the sort and search state and hand finished
 * entry lists to the UI thread through runOnUiThread. currentPath and ascending are static, so
 * they carry over to later instances of the screen.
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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import app.config.AppConfig;
import com.app.base.common.FileEntry;
import com.app.base.common.Logger;
import com.app.base.common.StringCallback;
import com.app.base.common.ViewConstants;
import com.app.base.common.Worker;
import com.app.db.FileResultStore;
import com.app.core.util.DateComparator;
import com.app.core.util.FileUtils;
import com.app.core.util.NameComparator;
import com.app.core.util.SizeComparator;
import com.app.core.util.TypeComparator;
import com.app.base.log.FileLogger;
import com.app.base.ui.FileListAdapter;
import com.app.util.BackgroundTask;
import com.app.util.ResourceLookup;
import com.support.license.LicenseChecker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The view fields are assigned in onCreate, and every listener, loader and menu handler below
 * relies on that having run. Most methods wrap their work in try/catch and send failures to
 * logException instead of letting them reach the framework.
 */
public class FileTwoViewActivity extends AppCompatActivity {
	
	/**
	 * Sort direction shared by disk sorting and database queries; each click of the sort button
	 * flips it. Because it is static, the last direction chosen is kept when the activity is
	 * created again.
	 */
	private static boolean ascending = true;
	
	/**
	 * Replaced through resetLogTag in onCreate and then compared with ViewConstants.activeScreen,
	 * which onResume sets to this value, so exitIfRequired can tell whether this screen is the one
	 * in front.
	 */
	public static String logTag = FileTwoViewActivity.class.getSimpleName();
	/**
	 * Shared by every instance and by the static MessageHandler; onCreate and onResume take
	 * AppConfig.defaultLogger, and logMessage and logException create a FileLogger if it is still
	 * null.
	 */
	public static Logger logger = null;
	
	/**
	 * Folder being shown; loadDirectory sets it to the absolute path, search and sort fall back to
	 * "sdcard" when it is empty, and saveState stores it so handleIncomingIntent can restore it.
	 */
	private static String currentPath = null;
	
	private ListView selectionListView = null;
	private FileListAdapter selectionAdapter = null;
	private ListView fileListView = null;
	private FileListAdapter fileAdapter = null;
	
	private ImageView addCheckedButton = null;
	private ImageView clearButton = null;
	private ImageView autoButton = null;
	
	private EditText searchText = null;
	private EditText fileTypeText = null;
	private ImageView searchButton = null;
	private ImageView sortButton = null;
	private ImageView okButton = null;
	private Spinner sortSpinner = null;
	private ImageView addAllButton = null;
	
	/**
	 * Labels filled from ResourceLookup in onCreate and used as context menu titles and dialog
	 * texts; they stay null until that setup runs.
	 */
	private static String deleteFileMessage = null;
	private static String deleteFolderMessage = null;
	private static String newFileMessage = null;
	private static String newFolderMessage = null;
	private static String cutFileMessage = null;
	private static String pasteFileMessage = null;
	private static String fileDeleteMessage = null;
	private static String pleaseSelectFileMessage = null;
	private static String selectFolderMessage = null;
	private static String copyMessage = null;
	private static String renameMessage = null;
	private static String searchProgressMessage = null;
	private static String finishedMessage = null;

	private static String removeMessage = null;
	private static String removeItemsMessage = null;
	private static String removeAllItemsMessage = null;
	
	/**
	 * Non-null once bindNotificationService has started and bound the service; onDestroy unbinds
	 * only in that case.
	 */
	private Intent serviceIntent = null;
	private IntentFilter receiverFilter = null;
	
	/**
	 * localMessenger wraps replyHandler and goes out as replyTo on every request; remoteMessenger
	 * is set in onServiceConnected and cleared in onServiceDisconnected, and both send methods
	 * dereference it.
	 */
	private Messenger localMessenger = null;
	private Messenger remoteMessenger = null;
	private MessageHandler replyHandler = null;
	
	/**
	 * Paths captured by prepareCopy or prepareCut and used by pasteFiles; cutMode chooses which
	 * message kind the paste sends.
	 */
	private List<String> selectedPaths = null;
	private boolean cutMode = false;
	/**
	 * 0 means the list comes from the file system; a positive value is the database row whose
	 * stored results runSearch lists. Navigating into a folder and every resume reset it to 0.
	 */
	private long currentRowId = 0; 	
	
	private BackgroundTask adCache = null;
	private Worker<Integer> pendingCount = null;
	private StringCallback pendingTask = null;
	private Runnable pendingUpdate = null;
	
	/**
	 * Time of the last progress-driven re-query; broadcast kind 7 re-queries only when more than
	 * 15000 ms have passed since this value.
	 */
	long lastSyncTime = Calendar.getInstance().getTimeInMillis();
	
	/**
	 * Sets the instance fields to their start values; selectedPaths is the only one given an
	 * object here, so copy, cut and paste can use it without a null check.
	 */
	public FileTwoViewActivity() {
		super();
		
		selectionListView = null;
		fileListView = null;
		
		addCheckedButton = null;
		clearButton = null;
		autoButton = null;

		selectedPaths = new ArrayList<String>();
		
		localMessenger = null;
		remoteMessenger = null;
		
		replyHandler = null;
		
		cutMode = false;
		currentRowId = 0;
		adCache = null;
		pendingCount = null;
		pendingTask = null;
		pendingUpdate = null;
	}
	
	/**
	 * Registered with receiverFilter in onResume and unregistered in onPause, so broadcasts are
	 * handled only while the screen is in the foreground. The "what" extra picks the action and
	 * "arg" carries its data.
	 */
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String what = intent.getStringExtra("what");
				String arg = intent.getStringExtra("arg");
				
				logMessage(String.format("", 
						FileUtils.lookupMessage(""), 
						what, 
						arg));
				
				new File(currentPath);
				// A missing or non-numeric "what" makes parseInt throw; the catch below logs it
				// and the broadcast is ignored.
				int messageKind = Integer.parseInt(what);
				switch (messageKind) {
				case 5:
					// load directory listing ; change title
					loadDirectory(new File(currentPath));
					// Runs after loadDirectory, which sets its own title, so the text sent in arg
					// is the title that stays.
					setTitle(arg);
					break;
				case 6:
					loadDirectory(new File(currentPath));
					break;
				case 7:
					// The key is formatted from the current row id and path and must equal arg, so
					// progress for a row or folder the user has left does not overwrite the list.
					final String progressKey = String.format("", currentRowId, currentPath);
					
					logMessage(String.format("", progressKey, arg));
					
					if (progressKey.equals(arg)) {
						long now = Calendar.getInstance().getTimeInMillis();
						
						// Throttle: with lastSyncTime at 100000, a broadcast at 110000 is skipped
						// because 110000 is not above 115000, while one at 115001 re-queries and
						// moves lastSyncTime forward.
						if (now > lastSyncTime + 15000L) {
							
							lastSyncTime = Calendar.getInstance().getTimeInMillis();
							
							// goAsync keeps the broadcast open while the query runs off the main
							// thread; finish must be called when the thread ends or the broadcast
							// stays pending.
							final PendingResult pendingResult = goAsync();
						
							new Thread() {
								public void run() {
									// finished is false, so the list refresh ends with the
									// in-progress toast rather than the finished message.
									runSearch(progressKey, false);
									
									pendingResult.setResultCode(0);
								    pendingResult.finish();
								}
							}.start();
						}						
					}
					break;
				case 8:
					final String finishedKey = String.format("", currentRowId, currentPath);
					
					logMessage(String.format("", finishedKey, arg));
					
					// The final broadcast for a row is not throttled: it always re-queries when
					// the key matches and runSearch shows finishedMessage.
					if (finishedKey.equals(arg)) {
						
						final PendingResult pendingResult = goAsync();
						
						new Thread() {
							public void run() {
								runSearch(finishedKey, true);
								
								pendingResult.setResultCode(0);
							    pendingResult.finish();
							}
						}.start();
					}
					break;
				}
			} catch (Exception ex) {
				logException(ex);
			}
		}		
	};
	
	/**
	 * Connection callbacks arrive on the main thread; on connect the reply messenger is built
	 * first so that requests sent later carry a valid replyTo.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				logMessage(FileUtils.lookupMessage(""));
				
				createLocalMessenger();
				
				// Once this is set, sendKindArg and sendKindFromTo can reach the service; before
				// that they fail with a NullPointerException that is logged, and the request is
				// lost.
				remoteMessenger = new Messenger(service);
				
			} catch (Exception ex) {
				logException(ex);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			logMessage(FileUtils.lookupMessage(""));
			
			try {
				// Dropping both messengers and the handler callbacks means the next connection
				// builds a fresh handler through createLocalMessenger and the old callbacks can no
				// longer fire.
				remoteMessenger = null;
				
				if (replyHandler != null) {
					replyHandler.clearCallbacks();
				}
				localMessenger = null;
			} catch (Exception ex) {
				logException(ex);
			}
		}
		
	};	
	
	/**
	 * Add-all button: copies every row of the file list except the up row into the selection list,
	 * as long as the path still exists on disk and is not already listed there.
	 */
	private void setupAddAllListener() {
		addAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (fileAdapter != null && fileAdapter.getCount() > 0) {							
						FileEntry entry = null;
						File file = null;
						boolean isDirty = false;
						
						for (int i = 0; i < fileAdapter.getCount(); i++) {
							entry = fileAdapter.getEntry(i);
							
							// The up row points at the parent folder for navigation and is never a
							// real entry, so it is never copied.
							if (!"dir_up".equals(entry.getIcon())) {
								file = new File(entry.getFilePath());
								if (file.exists()) {
									// The selection adapter is created on first use and bound to
									// its list view by setupSelectionList, so a screen where
									// nothing was ever added has a null selectionAdapter.
									if (selectionAdapter == null) {
										ArrayList<FileEntry> newFileEntries = new ArrayList<FileEntry>();
										selectionAdapter = new FileListAdapter(getApplicationContext(),
												ResourceLookup.getInstance().getLayoutId("file_item"),
												newFileEntries);
										
										setupSelectionList();
									}
									
									boolean shouldAdd = true;
									
									if (selectionAdapter != null 
											&& selectionAdapter.getCount() != 0) {
										for (int j = 0; j < selectionAdapter.getCount(); j++) {
											// Paths are compared case-insensitively, so "/a/B.txt"
											// and "/a/b.txt" count as one and only the first is
											// added.
											if (selectionAdapter.getEntry(j).getFilePath().equalsIgnoreCase(entry.getFilePath())) {
												shouldAdd = false;
												
												break;
											}
										}
									}
									
									if (shouldAdd) {
										FileEntry selectionEntry = new FileEntry(entry);
										
										// The new entry's icon is set from the file on disk, so
										// the selection list shows it with the plain directory or
										// file icon, not the checked icon it had in the file list.
										if (file.isDirectory()) {
											selectionEntry.icon = "dir_icon";
										} else {
											selectionEntry.icon = "file_icon";
										}
										selectionAdapter.add(selectionEntry);
										
										isDirty = true;
									}
								}
							}
						}
						
						// The list view is notified once after the loop, and only when at least
						// one entry was added.
						if (isDirty) {
							selectionAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception ex) {
					logException(ex);
				}
			}
			
		});
	}
	
	/**
	 * Add-checked button: same rules as add-all, but only rows whose selected flag is set are
	 * taken; clicking the up row navigates instead of checking it, so it is never selected.
	 */
	private void setupAddCheckedListener() {
		addCheckedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (fileAdapter != null && fileAdapter.getCount() > 0) {							
						FileEntry entry = null;
						File file = null;
						boolean isDirty = false;
						
						for (int i = 0; i < fileAdapter.getCount(); i++) {
							entry = fileAdapter.getEntry(i);
							
							if (entry.selected) {
								file = new File(entry.getFilePath());
								if (file.exists()) {
									if (selectionAdapter == null) {
										ArrayList<FileEntry> newFileEntries = new ArrayList<FileEntry>();
										selectionAdapter = new FileListAdapter(getApplicationContext(),
												ResourceLookup.getInstance().getLayoutId("file_item"),
												newFileEntries);
										
										setupSelectionList();
									}
									
									boolean shouldAdd = true;
									
									if (selectionAdapter != null 
											&& selectionAdapter.getCount() != 0) {
										for (int j = 0; j < selectionAdapter.getCount(); j++) {
											if (selectionAdapter.getEntry(j).getFilePath().equalsIgnoreCase(entry.getFilePath())) {
												shouldAdd = false;
												
												break;
											}
										}
									}
									
									if (shouldAdd) {
										FileEntry selectionEntry = new FileEntry(entry);
										
										if (file.isDirectory()) {
											selectionEntry.icon = "dir_icon";
										} else {
											selectionEntry.icon = "file_icon";
										}
										selectionAdapter.add(selectionEntry);
										
										isDirty = true;
									}
								}
							}
						}
						
						if (isDirty) {
							selectionAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception ex) {
					logException(ex);
				}					
			}
			
		});
	}
	
	/**
	 * Empties only the selection list; check marks in the file list are left unchanged.
	 */
	private void setupClearListener() {
		clearButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				try {
					if (selectionAdapter != null) {
						selectionAdapter.clear();
						selectionAdapter.notifyDataSetChanged();
					}
				} catch (Exception ex) {
					logException(ex);
				}
			}
		
		});
	}
	
	/**
	 * Finishes with result code 2, while the OK button uses 1; both return the same "Files" extra,
	 * so the caller tells the two actions apart by the code alone.
	 */
	private void setupAutoListener() {
		autoButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					
					putSelectedFiles(intent);
					
					
					// The result must be set before finish so the caller receives it.
					setResult(2, intent);
					
					finish();
				} catch (Exception ex) {
					logException(ex);
				}
			}
		
		});
	}
	
	private void setupOkListener() {
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();					
					
					putSelectedFiles(intent);
					
					setResult(1, intent);
					
					finish();
				} catch (Exception ex) {
					logException(ex);
				}
			}
			
		});
	}
	
	private void setupSortListener() {
		sortButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Flipped before re-sorting, so every click turns the current order around.
					ascending = !ascending;
					
					if (FileUtils.isEmptyString(currentPath)) {
						currentPath = "sdcard";
					}
					final File currentDir = new File(currentPath);
					
					// With a positive row id, the database row is looked up again: if it still
					// exists the stored results are queried in the new order, otherwise the rows
					// on screen are re-sorted from disk. Each path runs on a new thread, and the
					// list is updated later on the UI thread.
					if (currentRowId > 0) {
						Map<String, String> row = AppConfig.PlaylistDatabase.getFileAction(currentRowId);
						
						if (row == null) {
							new Thread() {
								public void run() {
									sortListedEntries(currentDir);
								}
							}.start();
						} else {
							new Thread() {
								public void run() {
									runSearch(String.format("", currentRowId, currentPath), true);
								}
							}.start();
						}
					} else {						
						new Thread() {
							public void run() {
								sortListedEntries(currentDir);
							}
						}.start();
					}					
				} catch (Exception ex) {
					logException(ex);
				}
			}
			
		});
	}
	
	/**
	 * Search button: looks up the database row for the current folder and default source. With no
	 * row, a new one is added, its id is sent to the service as kind 3 and a toast is shown, and
	 * results then come in through broadcasts 7 and 8. With an existing row, its stored results
	 * are listed at once.
	 */
	private void setupSearchListener() {
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (FileUtils.isEmptyString(currentPath)) {
						currentPath = "sdcard";
					}

					Map<String, String> row = AppConfig.PlaylistDatabase.findFileAction(currentPath, AppConfig.defaultSource);
					
					if (row == null) {
						
						currentRowId = AppConfig.PlaylistDatabase.addFileAction(currentPath, AppConfig.defaultSource);
						
						sendKindArg(3, "" + currentRowId);
						
						showToast(FileUtils.lookupMessage(""));
					} else {
						// The row's "rowid" is parsed into currentRowId so later sorts and
						// broadcast keys refer to it; a malformed value throws and is logged.
						currentRowId = Long.parseLong(row.get("rowid"));
						
						// populate from database
						new Thread() {
							public void run() {
								runSearch(String.format("", currentRowId, currentPath), true);
							}
						}.start();
					}
				} catch (Exception ex) {
					logException(ex);
				}
			}
			
		});
	}
	
	/**
	 * Binds the selection adapter and makes a click toggle an entry's selected flag, which
	 * removeCheckedFromSelection uses later.
	 */
	private void setupSelectionList() {
		try {
			selectionListView.setAdapter(selectionAdapter);
			
			selectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						FileEntry selectedFileEntry = (FileEntry) parent.getItemAtPosition(position);
						
						selectedFileEntry.selected = !selectedFileEntry.selected;
						
						// Both directory icons are checked because the icon changes on every
						// toggle: dir_icon becomes dir_checked_icon when selected, and a second
						// click matches dir_checked_icon and sets it back. Anything else is
						// treated as a file.
						if (selectedFileEntry.getIcon().equalsIgnoreCase("dir_icon") 
								|| selectedFileEntry.getIcon().equalsIgnoreCase("dir_checked_icon")) {
							if (selectedFileEntry.selected) {
								selectedFileEntry.icon = "dir_checked_icon";
							} else {
								selectedFileEntry.icon = "dir_icon";
							}
						} else {
							if (selectedFileEntry.selected) {
								selectedFileEntry.icon = "file_checked";
							} else {
								selectedFileEntry.icon = "file_icon";
							}
						}
						selectionAdapter.notifyDataSetChanged();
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
	 * Starts and binds only when no bind was tried yet or the messenger is not connected, so
	 * onResume can call this each time. Starting the service before binding keeps it running after
	 * the binding ends, and BIND_AUTO_CREATE creates it if needed.
	 */
	private void bindNotificationService() {
		try {
			if (serviceIntent == null || remoteMessenger == null) {
				logMessage(FileUtils.lookupMessage(""));
				
				serviceIntent = new Intent(this.getApplicationContext(), NotificationService.class);
				
				startService(serviceIntent);
				
				logMessage(FileUtils.lookupMessage(""));
				
				bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
				
				logMessage(FileUtils.lookupMessage(""));
			} 
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	private void createLocalMessenger() {
		try {
			// Keeps a single handler and messenger until a disconnect clears them.
			if (localMessenger == null) {
				replyHandler = new MessageHandler();
				localMessenger = new Messenger(replyHandler);
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * @param file
	 * @return list entry describing the file or directory
	 */
	private FileEntry toFileItem(File file) {
		// Builds a list row from what is on disk now: the modification time is formatted with the
		// default date-time format, and the size column holds a formatted length for files or a
		// child count for directories.
		FileEntry result = null;

		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		Date modified = new Date(file.lastModified());
		String mtime = dateFormat.format(modified);
		
		String size; 
		if (file.isDirectory()) {
			// listFiles returns null for a folder that cannot be read, so the count stays 0 and
			// the text becomes "0 items".
			File[] subFiles = file.listFiles();
			int numSubFiles = 0;
			if (subFiles != null) {
				numSubFiles = subFiles.length;
			}

			size = String.valueOf(numSubFiles);
			
			// Example: one child gives "1 item", three children give "3 items".
			if (numSubFiles == 1) {
				size += " item";
			} else {
				size += " items";
			}
			
			result = new FileEntry(file.getName(),
					size,
					mtime,
					file.getAbsolutePath(),
					"dir_icon");
		} else {
			size = FileUtils.formatSize(file.length());

			result = new FileEntry(file.getName(),
					size,
					mtime,
					file.getAbsolutePath(),
					"file_icon");
		}
		
		return result;
	}
	
	/**
	 * @param msg
	 * @return the "arg" value of the message bundle, or null
	 */
	static String extractArg(Message msg) {
		// Returns the "arg" string of the Bundle carried in obj, or null when the message or its
		// obj is null; an obj that is not a Bundle throws ClassCastException to the caller.
		String result = null;
		
		if (msg != null && msg.obj != null) {
			Bundle bundle = (Bundle) msg.obj;
			
			result = bundle.getString("arg");
		}
		
		return result;
	}

	/**
	 * @param kind
	 * @param arg
	 */
	private void sendKindArg(int kind, String arg) {
		// Packs kind and arg into a Bundle sent as what 4 with replyTo set, so the service can
		// answer through replyHandler. If the service is not connected, remoteMessenger is null
		// and the request is only logged.
		try {
			Message msg = Message.obtain();
			Bundle data = new Bundle();
			
			data.putInt("kind", kind);
			data.putCharSequence("arg", arg);
			
			msg.obj = data;
			msg.replyTo = localMessenger;
			msg.what = 4;
			
			remoteMessenger.send(msg);
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * @param kind
	 * @param from
	 * @param to
	 */
	private void sendKindFromTo(int kind, String from, String to) {
		// Same envelope as sendKindArg with a source and target path. The kinds used here are 0
		// for paste after copy, 1 for paste after cut and 2 from the delete actions, which pass a
		// null target.
		try {
			Message msg = Message.obtain();
			Bundle data = new Bundle();
			
			data.putInt("kind", kind);
			data.putCharSequence("from", from);
			data.putCharSequence("", to);
			
			msg.obj = data;
			msg.replyTo = localMessenger;
			msg.what = 4;
			
			remoteMessenger.send(msg);
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * @param entry
	 */
	private void removeFromSelection(FileEntry entry) {
		// Removes one entry chosen from the selection list's context menu; if the list is empty or
		// missing, nothing happens.
		try {
			if (selectionAdapter != null && selectionAdapter.getCount() > 0) {
				selectionAdapter.remove(entry);
				
				selectionAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * Queries the stored results of the current database row on a background thread. The spinner
	 * picks the ordering, ascending picks the direction, the search text is passed as a
	 * comma-separated filter, and each stored path is described again from disk. The result
	 * replaces the list only if the key still matches.
	 */
	private void runSearch(final String key, final boolean finished) {
		try {
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			
			final String filenameFilter = searchText.getText().toString();
			final int firstVisible = fileListView.getFirstVisiblePosition();

			int selectedPos = sortSpinner.getSelectedItemPosition();
			String[] sortValues = getResources().getStringArray(ResourceLookup.getInstance().getArrayId("array_sort_value"));
			// The spinner position indexes a resource array of sort codes: 1 orders by size, 2 by
			// extension, 4 by last modified, and any other value by name. For example, a position
			// whose array value is "4" leads to listFilesByLastModified.
			int selectedValue = Integer.valueOf(sortValues[selectedPos]);

			// size
			if (selectedValue == 1) {				
				// The flag passed to the database is the inverse of ascending in each of the four
				// branches.
				if (ascending) {
					data = AppConfig.PlaylistDatabase
								.listFilesBySize(Integer.MAX_VALUE, false,
										currentRowId, 
										filenameFilter, ",");
				} else {
					data = AppConfig.PlaylistDatabase
							.listFilesBySize(Integer.MAX_VALUE, true, 
											currentRowId, 
											filenameFilter,",");
				}
			} else if (selectedValue == 2) {
				if (ascending) {
					data = AppConfig.PlaylistDatabase
							.listFilesByExtension(Integer.MAX_VALUE, 
											false, currentRowId, 
											filenameFilter, ",");
				} else {
					data = AppConfig.PlaylistDatabase
							.listFilesByExtension(Integer.MAX_VALUE, 
											true, currentRowId, filenameFilter, ",");
				}				
			} else if (selectedValue == 4) {
				if (ascending) {
					data = AppConfig.PlaylistDatabase
							.listFilesByLastModified(Integer.MAX_VALUE, 
											false, currentRowId, 
											filenameFilter, ",");
				} else {
					data = AppConfig.PlaylistDatabase
							.listFilesByLastModified(Integer.MAX_VALUE, 
											true, currentRowId, filenameFilter, ",");
				}
			} else {				
				if (ascending) {
					data = AppConfig.PlaylistDatabase
							.listFilesByName(Integer.MAX_VALUE, 
											false, currentRowId, 
											filenameFilter, ",");
				} else {
					data = AppConfig.PlaylistDatabase
							.listFilesByName(Integer.MAX_VALUE, 
											true, currentRowId, filenameFilter, ",");
				}
			}

			final List<FileEntry> results = new ArrayList<FileEntry>();
			// only add dir_up
			FileEntry upLevel = null;
			// If the first row on screen is the up row, it is reused with its title replaced by
			// the result count, for example "12 items" for 12 rows, so navigation to the parent
			// survives the refresh.
			if (fileAdapter.getCount() > 0) {
				upLevel = fileAdapter.getEntry(0);
			}
			
			if (upLevel != null) {
				if ("dir_up".equalsIgnoreCase(upLevel.icon)) {
					
					upLevel.title = (data == null ? 0 : data.size()) + " " + "items";

					results.add(upLevel);
				}
			}
						
			// parse rows & add to list
			if (data != null) {
				for (Map<String, String> row : data) {
					logMessage(FileUtils.joinEntries(row));
					
					// Each stored path is rebuilt into a File and described by toFileItem, so size
					// and date reflect the disk now rather than the time the row was stored.
					File file = new File(row.get(FileResultStore.pathColumn));
					
					results.add(toFileItem(file));
				}
			}

			// Checked again after the query, so results are dropped if the row or folder changed
			// while the thread was working.
			String currentKey = String.format("", currentRowId, currentPath);
			
			if (currentKey.equals(key)) {
				pendingUpdate = null;				
				// The refresh runs on the UI thread; it replaces the adapter contents, restores
				// the scroll position captured before the query, and clears pendingUpdate when
				// done.
				pendingUpdate = new Runnable() {
					@Override
					public void run() {
						try {
							fileAdapter.clear();
							
							for (FileEntry item : results) {
								fileAdapter.add(item);
							}
							fileAdapter.notifyDataSetChanged();
							
							if (firstVisible >= 0) {
								fileListView.setSelection(firstVisible);
							}
							
							// show toast(s)
							if (finished) {
								showToast(finishedMessage);
							} else {
								showToast(FileUtils.lookupMessage(""));
							}
						} catch (Exception ex) {
							logException(ex);
						}
						
						pendingUpdate = null;
					}
				};
				runOnUiThread(pendingUpdate);
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * New-file dialog: from the up row the file goes into currentPath, from any other row into the
	 * folder that holds that row. If the name already exists, the dialog closes and nothing is
	 * created; errors are shown in a message dialog.
	 */
	private void showNewFileDialog(FileEntry item) {
		try {
			final File entryFile = new File(item.getFilePath());
			final boolean isUp = (item.getIcon().equalsIgnoreCase("dir_up"));
			
			final EditText input = new EditText(this);
			input.setHint(newFileMessage);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(newFileMessage)
				.setView(input);
			
			builder.setPositiveButton(ResourceLookup.getInstance().getLabel("msg_ok"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String typed = input.getText().toString();
						
						// Blank or whitespace-only input is ignored, and the trimmed name is used.
						if (!FileUtils.isEmptyString(typed) 
								&& !FileUtils.isEmptyString(typed.trim())) {
							
							String targetFilename = null;
							if (isUp) {
								targetFilename = String.format("", currentPath, typed.trim());
							} else {
								targetFilename = String.format("", entryFile.getParent(), typed.trim());
							}
							
							File targetFile = new File(targetFilename);
							if (targetFile.exists()) {
								dialog.cancel();
								
								return;
							} else {
								// After the file is created, the folder is listed again so it
								// appears at once.
								targetFile.createNewFile();
								
								// reload directory listing
								loadDirectory(new File(currentPath));
							}
							
						}
					} catch (Exception ex) {
						showMessageDialog(ex.getMessage());
					}
					dialog.cancel();
				}
				
			});
			
			builder.setNegativeButton(ResourceLookup.getInstance().getLabel("msg_close"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
				
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			logException(ex);
			
			showMessageDialog(ex.getMessage());
		}
	}
		
	/**
	 * @param folder
	 */
	private void loadDirectory(File folder) {
		// With filter null, deviceScan is true, so every child is listed and the search text
		// decides which names are kept.
		try {
			FilenameFilter filter = null;
			final boolean deviceScan = (filter == null);
			
			// Captured before the adapter is replaced so the list can scroll back to about the
			// same place.
			final int firstVisible = fileListView.getFirstVisiblePosition();
			
			// Set before listing, so currentPath points at the new folder even if a later step
			// fails.
			currentPath = folder.getAbsolutePath();			
			String filenameFilter = searchText.getText().toString();
			
			File[] subFiles = null;
			if (deviceScan) {
				subFiles = folder.listFiles();
			} else {
				subFiles = folder.listFiles(filter);
			}
			// An unreadable folder makes listFiles return null; a toast is shown and an empty
			// array is used, so the list still gets its up row.
			if (subFiles == null) {
				showToast(ResourceLookup.getInstance().getLabel("err_folder_unreadable"));
				subFiles = new File[0];
			}
			
			int selectedPos = sortSpinner.getSelectedItemPosition();
			String[] sortValues = getResources().getStringArray(ResourceLookup.getInstance().getArrayId("array_sort_value"));
			int selectedValue = Integer.valueOf(sortValues[selectedPos]);
			
			Comparator<File> comparator = null;
			// Same mapping as runSearch: 0 and any unknown code sort by name, 1 by size, 2 by
			// type, 4 by date, each in the direction set by ascending.
			if (selectedValue == 0) {
				comparator = (ascending ? NameComparator.ascending : NameComparator.descending);
			} else if (selectedValue == 1) {
				comparator = (ascending ? SizeComparator.ascending : SizeComparator.descending);
			} else if (selectedValue == 2) {
				comparator = (ascending ? TypeComparator.ascending : TypeComparator.descending);
			} else if (selectedValue == 4) {
				comparator = (ascending ? DateComparator.ascending : DateComparator.descending);
			} else {
				comparator = (ascending ? NameComparator.ascending : NameComparator.descending);
			}
			Arrays.sort(subFiles, comparator);
			
			setTitle(FileUtils.titlePrefix + folder.getAbsoluteFile());
			
			List<FileEntry> dirEntries = new ArrayList<FileEntry>();
			List<FileEntry> fileEntries = new ArrayList<FileEntry>();

			try {
				FileEntry item = null;
				
				boolean ignore = false;

				for (File file : subFiles) {
					ignore = false;
					
					if (!deviceScan) {
					} else {
						// A name is kept when it contains the whole trimmed filter, ignoring case,
						// or any comma-separated part of it. With filter "mp3, jpg", "song.mp3"
						// fails the whole match but matches "mp3" and is kept, while "doc.txt" is
						// dropped. Directories are filtered the same way.
						if (!FileUtils.isEmptyString(filenameFilter) 
								&& !FileUtils.isEmptyString(filenameFilter.trim())) {

							if (!file.getName().toLowerCase().contains(filenameFilter.trim().toLowerCase())) {
								ignore = true;
								
								String[] parts = FileUtils.splitString(filenameFilter.trim(), ",");
								for (int i = 0; i < parts.length; i++) {
									if (file.getName().toLowerCase().contains(parts[i].trim().toLowerCase())) {
										ignore = false;
										break;
									}
								}
							}
						}
					}
					
					if (!ignore) {
						if (file.isDirectory()) {
							item = toFileItem(file);
							
							dirEntries.add(item);
						} else {
							item = toFileItem(file);
							
							fileEntries.add(item);
						}
					}
				}
			} catch (Exception ex) {
				logException(ex);
			}

			// Directories come first, then files, each group in the chosen sort order.
			dirEntries.addAll(fileEntries);
			
			FileEntry fileEntry = null;
			boolean shouldAdd = true;
			
			// The count is taken before the up row is inserted, so it covers only real entries.
			String title = dirEntries.size() + " " + "items";

			// No up row at the file-system root, for a folder named "sdcard", or at
			// /storage/emulated/0. The up row's path is the parent folder, so clicking it loads
			// the parent.
			if (!FileUtils.isEmptyString(folder.getParent())
					&& !folder.getName().equalsIgnoreCase("sdcard")
					&& !folder.getAbsolutePath().equalsIgnoreCase("/storage/emulated/0")) {
				fileEntry = new FileEntry(title, FileUtils.titlePrefix + folder.getAbsoluteFile(), "", folder.getParent(), "dir_up");
			} else {
				shouldAdd = false;
			}
			
			if (shouldAdd) {
				dirEntries.add(0, fileEntry);
			}

			// A new adapter is created on each load; runSearch and sortListedEntries later refill
			// this same instance instead of creating their own.
			fileAdapter = 
						new FileListAdapter(getApplicationContext(), 
								ResourceLookup.getInstance().getLayoutId("file_item"), 
								dirEntries);
			fileListView.setAdapter(fileAdapter);
			
			if (firstVisible >= 0) {
				fileListView.setSelection(firstVisible);
			}
			
			// Clicking a directory or the up row navigates: the search text is cleared and
			// currentRowId is reset so the listing comes from disk. Clicking a file toggles its
			// selected flag and checked icon.
			fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						EditText et = searchText;
						FileListAdapter fa = fileAdapter;
						FileEntry selectedFileEntry = (FileEntry) parent.getItemAtPosition(position);
						
						if (selectedFileEntry.getIcon().equalsIgnoreCase("dir_icon") 
								|| selectedFileEntry.getIcon().equalsIgnoreCase("dir_checked_icon")
								|| selectedFileEntry.getIcon().equalsIgnoreCase("dir_up")) {
							File selected = new File(selectedFileEntry.getFilePath());
							
							// Only targets that have a parent are opened, so a path such as "/" is
							// ignored.
							if (selected != null && !FileUtils.isEmptyString(selected.getParent())) {
								et.setText("");
	
								currentRowId = 0; // force load from file system
								loadDirectory(selected);
							}
						} else {
							selectedFileEntry.selected = !selectedFileEntry.selected;
							
							if (selectedFileEntry.selected) {
								selectedFileEntry.icon = "file_checked";
							} else {
								selectedFileEntry.icon = "file_icon";
							}							
							fa.notifyDataSetChanged();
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
	 * @param resultIntent
	 */
	private void putSelectedFiles(Intent resultIntent) {
		// Collects checked rows of the file list and then every row of the selection list, so a
		// path present in both is returned twice. With nothing collected, the "Files" extra is a
		// null array.
		FileEntry entry = null;
		List<String> selectedFiles = new ArrayList<String>();
		if (fileAdapter != null 
				&& fileAdapter.getCount() != 0) {
			for (int i = 0; i < fileAdapter.getCount(); i++) {
				try {
					entry = fileAdapter.getEntry(i);
					
					if (entry.selected) {
						selectedFiles.add(entry.getFilePath());
					}
				} catch (Exception ex) {
					logException(ex);
				}
			}
		}
		
		if (selectionAdapter != null 
				&& selectionAdapter.getCount() != 0) {
			for (int i = 0; i < selectionAdapter.getCount(); i++) {
				try {
					entry = selectionAdapter.getEntry(i);
					
					selectedFiles.add(entry.getFilePath());
				} catch (Exception ex) {
					logException(ex);
				}
			}
		}
		
		String[] selectedArray = null;
		
		if (selectedFiles.size() > 0) {
			selectedArray = new String[selectedFiles.size()];
			
			selectedFiles.toArray(selectedArray);
		}

		// Saves the file-type text so restoreFileTypeFilter puts it back on the next resume.
		AppConfig.PlaylistDatabase.setSetting(ViewConstants.importExtensionKey, fileTypeText.getText().toString());
			
		resultIntent.putExtra("Files", selectedArray);		
	}
	
	/**
	 * New-folder dialog: the target folder is chosen as in showNewFileDialog, and mkdirs also
	 * creates any missing intermediate folders. The media scanner is told about the new path, and
	 * the listing is reloaded.
	 */
	private void showNewFolderDialog(FileEntry fileEntry) {
		try {
			final File entryFile = new File(fileEntry.getFilePath());
			final boolean isUp = (fileEntry.getIcon().equalsIgnoreCase("dir_up"));
			
			final EditText input = new EditText(this);
			input.setHint(ResourceLookup.getInstance().getLabel("msg_file_new_folder"));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ResourceLookup.getInstance().getLabel("msg_file_new_folder"))
				.setView(input);
			
			builder.setPositiveButton(ResourceLookup.getInstance().getLabel("msg_ok"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String typed = input.getText().toString();
						
						if (!FileUtils.isEmptyString(typed) 
								&& !FileUtils.isEmptyString(typed.trim())) {
							
							String targetFilename = null;
							if (isUp) {
								targetFilename = String.format("", currentPath, typed.trim());
							} else {
								targetFilename = String.format("", entryFile.getParent(), typed.trim());
							}
							
							File targetFile = new File(targetFilename);
							if (targetFile.exists()) {
								dialog.cancel();
								
								return;
							} else {
								targetFile.mkdirs();
								
								// refresh
								MediaScannerConnection.scanFile(
										getApplicationContext(), 
										new String[] { 
												targetFile.getAbsolutePath() 
										}, 
										null, 
										null);
								
								// reload directory listing
								loadDirectory(new File(currentPath));
							}
							
						}
					} catch (Exception ex) {
						showMessageDialog(ex.getMessage());
					}
					dialog.cancel();
				}
				
			});
			
			builder.setNegativeButton(ResourceLookup.getInstance().getLabel("msg_close"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
				
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			logException(ex);
			
			showMessageDialog(ex.getMessage());
		}
	}
	
	/**
	 * Re-sorts the entries currently listed and refreshes the list on the UI thread.
	 * 
	 * @param folder
	 */
	private void sortListedEntries(File folder) {
		// Re-sorts the rows already shown by turning each one except the up row back into a File
		// and describing it again from disk. Nothing changes unless at least two real entries are
		// listed; for example, an up row plus one file gives a count of 2 but a file list of size
		// 1, so the sort is skipped.
		try {
			List<File> subFiles = null;
			if (fileAdapter.getCount() > 1) {
				subFiles = new ArrayList<File>();
				
				for (int i = 0; i < fileAdapter.getCount(); i++) {					
					if (!"dir_up".equalsIgnoreCase(fileAdapter.getEntry(i).icon)) {
						FileEntry entry = fileAdapter.getEntry(i);
						subFiles.add(new File(entry.getFilePath()));
					}
				}
				
				if (subFiles.size() > 1) {
					File files[] = subFiles.toArray(new File[0]);
					
					// Captured on the background thread before the refresh is posted, so the
					// UI-thread update can restore the scroll position.
					final int firstVisible = fileListView.getFirstVisiblePosition();
					
					int selectedPos = sortSpinner.getSelectedItemPosition();
					String[] sortValues = getResources().getStringArray(ResourceLookup.getInstance().getArrayId("array_sort_value"));
					int selectedValue = Integer.valueOf(sortValues[selectedPos]);
					
					Comparator<File> comparator = null;
					if (selectedValue == 0) {
						comparator = (ascending ? NameComparator.ascending : NameComparator.descending);
					} else if (selectedValue == 1) {
						comparator = (ascending ? SizeComparator.ascending : SizeComparator.descending);
					} else if (selectedValue == 2) {
						comparator = (ascending ? TypeComparator.ascending : TypeComparator.descending);
					} else if (selectedValue == 4) {
						comparator = (ascending ? DateComparator.ascending : DateComparator.descending);
					} else {
						comparator = (ascending ? NameComparator.ascending : NameComparator.descending);
					}
					Arrays.sort(files, comparator);
					
					final List<FileEntry> results = new ArrayList<FileEntry>();
					List<FileEntry> fileResults = new ArrayList<FileEntry>();
					
					try {
						FileEntry item = null;
						
						for (File file : files) {
							if (file.isDirectory()) {
								item = toFileItem(file);
								
								results.add(item);
							} else {
								item = toFileItem(file);
								
								fileResults.add(item);
							}
						}
					} catch (Exception ex) {
						logException(ex);
					}

					// Directories first, then files, as in loadDirectory; the count in the up row
					// covers both groups.
					results.addAll(fileResults);

					FileEntry upEntry = null;
					boolean shouldAdd = true;
					
					String title = results.size() + " " + "items";

					if (!FileUtils.isEmptyString(folder.getParent()) 
							&& !folder.getName().equalsIgnoreCase("sdcard")
							&& !folder.getAbsolutePath().equalsIgnoreCase("/storage/emulated/0")) {
						upEntry = new FileEntry(title, FileUtils.titlePrefix + folder.getAbsoluteFile(), "", folder.getParent(), "dir_up");
					} else {
						shouldAdd = false;
					}
					
					if (shouldAdd) {
						results.add(0, upEntry);
					}

					// The refresh is handed to the UI thread, because adapter contents may only
					// change there.
					pendingUpdate = null;
					pendingUpdate = new Runnable() {
						@Override
						public void run() {
							try {
								fileAdapter.clear();
								for (FileEntry item : results) {
									fileAdapter.add(item);
								}
								fileAdapter.notifyDataSetChanged();
								
								if (firstVisible >= 0) {
									fileListView.setSelection(firstVisible);
								}
							} catch (Exception ex) {
								logException(ex);
							}
							
							pendingUpdate = null;
						}
					};
					runOnUiThread(pendingUpdate);
				}
			}
		} catch (Exception ex) {
			logException(ex);
		}		
	}
	
	/**
	 * @param message
	 */
	private void showToast(String message) {
		// Long toast pinned near the top with offsets 25 and 300, so repeated progress toasts
		// appear in the same place.
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(getApplicationContext(), message,
				duration);
		
		toast.setGravity(Gravity.TOP, 25, 300);

		toast.show();
	}
	
	/**
	 * @param fileEntry
	 */
	private void showRenameDialog(FileEntry fileEntry) {
		// Rename dialog: the new name is placed in the same folder as the entry and handed to
		// FileUtils.renameFile, and then the current folder is listed again. Blank input only
		// closes the dialog.
		try {			
			final File file = new File(fileEntry.getFilePath());
			
			final EditText input = new EditText(this);
			input.setHint(ResourceLookup.getInstance().getLabel("msg_rename_file"));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ResourceLookup.getInstance().getLabel("msg_rename_file"))
				.setMessage(file.getName())
				.setView(input);
			
			builder.setPositiveButton(ResourceLookup.getInstance().getLabel("msg_ok"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String typed = input.getText().toString();
					
					if (!FileUtils.isEmptyString(typed) 
							&& !FileUtils.isEmptyString(typed.trim())) {
						
						String targetFilename = String.format("", file.getParent(), typed.trim());
						
						FileUtils.renameFile(file.getAbsolutePath(), targetFilename, false);
						
						loadDirectory(new File(currentPath));
					}
					dialog.cancel();
				}				
			});
			
			builder.setNegativeButton(ResourceLookup.getInstance().getLabel("msg_close"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
				
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			logException(ex);
			
			showMessageDialog(ex.getMessage());
		}
	}
	
	/**
	 * @param dialogMsg
	 */
	private void showMessageDialog(final String dialogMsg) {
		// Shows an error or notice that can be closed only with its OK button, which just
		// dismisses it.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(dialogMsg);
			builder.setCancelable(false);
			
			builder.setPositiveButton(ResourceLookup.getInstance().getLabel("msg_ok"), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
				
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			logException(ex);
		}
	}

	/**
	 * @param fileEntry
	 */
	private void showDeleteFileDialog(FileEntry fileEntry) {
		// Asks the service to delete one file (kind 2, no target); nothing is deleted here and the
		// list is not reloaded by this dialog.
		try {
			final File file = new File(fileEntry.getFilePath());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ResourceLookup.getInstance().getLabel("msg_delete_confirm"));
			builder.setMessage(file.getName());
			builder.setCancelable(false);
			
			builder.setPositiveButton(ResourceLookup.getInstance().getLabel("msg_ok"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendKindFromTo(2, file.getAbsolutePath(), null);
					
					dialog.cancel();
				}				
			});
			
			builder.setNegativeButton(ResourceLookup.getInstance().getLabel("msg_close"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
				
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();					
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * @param fileEntry
	 */
	private void showDeleteFolderDialog(FileEntry fileEntry) {
		// Same request as the file delete, followed by a toast.
		try {
			final File file = new File(fileEntry.getFilePath());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ResourceLookup.getInstance().getLabel("msg_delete_confirm"));
			builder.setMessage(file.getName());
			builder.setCancelable(false);
			
			builder.setPositiveButton(ResourceLookup.getInstance().getLabel("msg_ok"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					sendKindFromTo(2, file.getAbsolutePath(), null);
					
					dialog.cancel();
					
					showToast(FileUtils.lookupMessage(""));
				}				
			});
			
			builder.setNegativeButton(ResourceLookup.getInstance().getLabel("msg_close"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
				
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();			
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * @param fileEntry
	 */
	private void toggleDirCheck(FileEntry fileEntry) {
		// Toggles a directory's checked state from the context menu, because a plain click on a
		// directory navigates into it instead.
		try {
			fileEntry.selected = !fileEntry.selected;
			
			if (fileEntry.selected) {
				fileEntry.icon = "dir_checked_icon";
			} else {
				fileEntry.icon = "dir_icon";
			}
			fileAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	public static void resetLogTag() {
		logTag = FileUtils.lookupMessage("");
	}
	
	/**
	 * Runs on every resume: it clears FileUtils.cancelled, resets currentRowId so sorting works
	 * from disk until a new search, and restores the saved file-type text.
	 */
	private void restoreFileTypeFilter() {
		try {
			FileUtils.cancelled = false;
			currentRowId = 0;			
			
			fileTypeText.setText(AppConfig.PlaylistDatabase.getStringSetting(
										ViewConstants.importExtensionKey));
			
			if (FileUtils.isEmptyString(fileTypeText.getText().toString())) {
				fileTypeText.setText("");				
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * Called from onStop: when no exit is requested and this screen is the active one, it
	 * finishes, saves state and ends the process.
	 */
	private void exitIfRequired() {
		try {
			if (!ViewConstants.exitRequested) {
				if (logTag.equals(ViewConstants.activeScreen)) {
					
					logMessage(FileUtils.lookupMessage(""));
					
					finish();
					
					logMessage(FileUtils.lookupMessage(""));
					
					saveState();
					
					System.exit(0);
				}
			}
		} catch (Exception ex) {			
			logException(ex);
		}
	}
	
	/**
	 * Sets FileUtils.cancelled, drops pending work references and stores currentPath under
	 * locationKey, which handleIncomingIntent reads back when no path is known.
	 */
	private void saveState() {
		try {
			logMessage(FileUtils.lookupMessage(""));
			
			FileUtils.cancelled = true;
		
			adCache = null;			
			pendingCount = null;
			pendingTask = null;
			pendingUpdate = null;
			
			AppConfig.PlaylistDatabase.setSetting(
					ViewConstants.locationKey, 
					currentPath);
		} catch (Exception ex) {			
			logException(ex);
		}
	}

	/**
	 * A text/plain ACTION_SEND whose text is an existing path opens that path's parent folder with
	 * the file name in the search box. A path that does not exist returns early, which also skips
	 * restoring the saved location. Otherwise an empty currentPath is filled from the saved
	 * location, if it is still a directory.
	 */
	private void handleIncomingIntent() {
		try {
			Intent inIntent = getIntent();
			if (inIntent != null) {
				String action = inIntent.getAction();
				String type = inIntent.getType();
				
				String fileSearch = inIntent.getStringExtra(Intent.EXTRA_TEXT);
				
				// we only actually care about real files to act upon
				if (Intent.ACTION_SEND.equals(action) && type != null) {
					if ("text/plain".equals(type)) {
						if (!FileUtils.isEmptyString(fileSearch) 
								&& !FileUtils.isEmptyString(fileSearch.trim())) {
							File f = new File(fileSearch.trim());
							
							if (!f.exists()) {
								return;
							}
									
							currentPath = f.getParent();
							
							searchText.setText(f.getName());
						}
					}					
				}
				
				if (FileUtils.isEmptyString(currentPath)) {
					String savedPath = AppConfig.PlaylistDatabase.getStringSetting(ViewConstants.locationKey);
					
					File f = new File(savedPath);
					if (f.exists() 
							&& f.isDirectory()) {
						currentPath = f.getAbsolutePath();
					}
				}
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * Copies the paths of checked file-list rows into selectedPaths for a later paste. If none are
	 * checked, a dialog asks for a selection, and the emptied list makes pasteFiles show the same
	 * dialog.
	 */
	private void prepareCopy() {
		try {
			selectedPaths.clear();
						
			FileEntry fileEntry = null;
			for (int i = 0; i < fileAdapter.getCount(); i++) {
				fileEntry = fileAdapter.getEntry(i);
				
				if (fileEntry.selected) {
					selectedPaths.add(fileEntry.getFilePath());
				}
			}

			if (selectedPaths.size() == 0) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(pleaseSelectFileMessage);
				builder.setCancelable(false);
				
				builder.setNegativeButton(ResourceLookup.getInstance().getLabel("msg_close"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
					
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// Only set when paths were collected, so a failed copy attempt leaves the previous
				// mode unchanged.
				cutMode = false;
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * Same collection as prepareCopy, but marks the paste as a cut.
	 */
	private void prepareCut() {
		try {
			selectedPaths.clear();
						
			FileEntry fileEntry = null;
			for (int i = 0; i < fileAdapter.getCount(); i++) {
				fileEntry = fileAdapter.getEntry(i);
				
				if (fileEntry.selected) {
					selectedPaths.add(fileEntry.getFilePath());
				}
			}

			if (selectedPaths.size() == 0) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(pleaseSelectFileMessage);
				builder.setCancelable(false);
				
				builder.setNegativeButton(ResourceLookup.getInstance().getLabel("msg_close"), new DialogInterface.OnClickListener() {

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
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * Sends one request per collected path with the same file name in currentPath as the target. A
	 * failure on one path is logged and the loop goes on. selectedPaths is kept afterwards, so the
	 * same set can be pasted again.
	 */
	private void pasteFiles() {
		try {			
			if (selectedPaths.size() == 0) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(pleaseSelectFileMessage);
				builder.setCancelable(false);
				
				builder.setNegativeButton(ResourceLookup.getInstance().getLabel("msg_close"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
					
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				String sourceFilename = null;
				String targetFilename = null;
				File sourceFile = null;
				
				for (int i = 0; i < selectedPaths.size(); i++) {
					try {
						sourceFilename = selectedPaths.get(i);
						sourceFile = new File(sourceFilename);
						
						targetFilename = String.format("", currentPath, sourceFile.getName());
						
						if (cutMode) {
							sendKindFromTo(1, sourceFilename, targetFilename);
						} else {
							sendKindFromTo(0, sourceFilename, targetFilename);
						}
					} catch (Exception ex) {
						logException(ex);
					}
				}
			
				showToast(FileUtils.lookupMessage(""));
			}			
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	private void clearSelectionList() {
		try {
			if (selectionAdapter != null) {
				selectionAdapter.clear();
				selectionAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}
			
	/**
	 * Walks the list from the end and, after each removal, restarts at the new last index. Example
	 * with A(checked), B, C(checked): C is removed and i becomes 1, B is kept and i becomes 0, A
	 * is removed, then B is checked again and i becomes -1.
	 */
	private void removeCheckedFromSelection() {
		try {
			if (selectionAdapter != null && selectionAdapter.getCount() > 0) {
				FileEntry fileEntry = null;
				for (int i = selectionAdapter.getCount() - 1; i >= 0 ; ) {
					try {
						fileEntry = selectionAdapter.getEntry(i);
												
						if (fileEntry.selected) {
							selectionAdapter.remove(fileEntry);
							
							i = selectionAdapter.getCount() - 1;
						} else {
							i--;
						}
					} catch (Exception ex) {
						logException(ex);
					}
				}
				
				selectionAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}
	
	/**
	 * The first pass only checks that at least one row is checked. On confirmation, each checked
	 * row is sent to the service as a delete request.
	 */
	private void confirmDeleteChecked() {
		try {
			boolean nothingSelected = true;
			
			FileEntry fileItem = null;
			for (int i = 0; i < fileAdapter.getCount(); i++) {
				try {
					fileItem = fileAdapter.getEntry(i);
					
					if (fileItem.selected) {
						nothingSelected = false;
						break;
					}
				} catch (Exception ex) {
					logException(ex);
				}
			}
			
			if (nothingSelected) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(pleaseSelectFileMessage);
				builder.setCancelable(false);
				
				builder.setNegativeButton(ResourceLookup.getInstance().getLabel("msg_close"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
					
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(ResourceLookup.getInstance().getLabel("msg_delete_confirm"));
				builder.setCancelable(false);				
				
				builder.setPositiveButton(ResourceLookup.getInstance().getLabel("msg_ok"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						FileEntry item = null;
						for (int i = 0; i < fileAdapter.getCount(); i++) {
							try {
								item = fileAdapter.getEntry(i);
								
								if (item.selected) {
									sendKindFromTo(2, item.getFilePath(), null);
								}
							} catch (Exception ex) {
								logException(ex);
							}
						}
						
						dialog.cancel();
						
						showToast(FileUtils.lookupMessage(""));
					}				
				});
				
				builder.setNegativeButton(ResourceLookup.getInstance().getLabel("msg_close"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
					
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}			
		} catch (Exception ex) {
			logException(ex);
		}
	}	
	
	/**
	 * Destroys every AdView in the bottom layout, last child first, then removes all the views; a
	 * child that is not an AdView fails the cast and is logged.
	 */
	private void clearAds() {	
		try {
			logMessage(FileUtils.lookupMessage(""));
			
			LinearLayout adLayout = (LinearLayout) findViewById(ResourceLookup.getInstance().getId("bottomAddFileAction"));
			
			if (adLayout.getChildCount() > 0) {
				for (int i = adLayout.getChildCount() -1; i >= 0; i--) {
					try {
						AdView adView = (AdView) adLayout.getChildAt(i);
						
						adView.destroy();
					} catch (Exception ex) {
						logException(ex);
					}
				}
				
				adLayout.removeAllViews();
			}
		} catch (Exception ex) {		
			logException(ex);
		}
	}	
			
	/**
	 * Called on every resume: old ads are cleared, the Mobile Ads SDK is initialized with the
	 * configured app id, and a new AdView filling the bottom layout is added and loaded. onPause
	 * clears it again.
	 */
	private void loadAds() {
		try {
			clearAds();
			
			MobileAds.initialize(this.getApplicationContext(), AppConfig.ConfigKeys.appId);
			
			LinearLayout adLayout = (LinearLayout) findViewById(ResourceLookup.getInstance().getId("bottomAddFileAction"));
			
			if (adLayout.getChildCount() > 0) {
				adLayout.removeAllViews();
			}
			
			// setup ad
			AdRequest adRequest = null;
			AdView adView = null;
				
			adView = new AdView(this.getApplicationContext());
			
			adView.setAdSize(AdSize.g);
			adView.setAdUnitId(AppConfig.ConfigKeys.adUnitId);
			
			adRequest = new AdRequest.Builder().build();
				
			adLayout.addView(adView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			
			adView.loadAd(adRequest);
		} catch (Exception ex) {		
			logException(ex);
		}
	}
	
	/**
	 * @param ex
	 */
	public void logException(Exception ex) {
		if (logger != null) {
			logger.error(logTag, ex.getMessage());
		} else {
			logger = new FileLogger(getApplicationContext(), FileUtils.lookupMessage(""));
			logger.info(logTag, FileUtils.lookupMessage(""));
			logger.error(logTag, ex.getMessage());
		}

		try {
			if (ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
				for (int i = ex.getStackTrace().length - 1; i >= 0; i--) {
					try {
						logger.debug(logTag, String.format("", ex.getStackTrace()[i].getClassName(), ex.getStackTrace()[i].getMethodName(), ex.getStackTrace()[i].getFileName(), ex.getStackTrace()[i].getLineNumber()));
					} catch (Exception e) {
						// ignore
					}
				}
			}
		} catch (Exception exc) {
			// ignore
		}
	}
	
	/**
	 * @param message
	 */
	public void logMessage(String message) {
		// Creates the file logger on first use, so messages can be logged before onCreate has
		// assigned one.
		if (logger != null) {
			logger.debug(logTag, message);
		} else {
			logger = new FileLogger(getApplicationContext(), FileUtils.lookupMessage(""));
			logger.info(logTag, FileUtils.lookupMessage(""));
			logger.debug(logTag, message);
		}
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			View v = info.targetView;
			
			switch (item.getItemId()) {
			case 4: 
				// delete checked files
				confirmDeleteChecked();
				
				return true;
			case 3: 
				// paste
				pasteFiles();
				
				return true;
			case 6: 
				// open file
				Intent intent = new Intent();
		        intent.setAction(android.content.Intent.ACTION_VIEW);

		        intent.setDataAndType(
		        		Uri.fromFile(new File(fileAdapter.getEntry(info.position).getFilePath())), 
		        		"*/*");

		              Intent openInChooser = Intent.createChooser(intent, ResourceLookup.getInstance().getLabel("msg_open_file"));

		              startActivity(openInChooser);
		              
				return true;				
			case 8: 
				// create folder
				showNewFolderDialog(fileAdapter.getEntry(info.position));
				
				return true;
			case 9: 
				// create file
				showNewFileDialog(fileAdapter.getEntry(info.position));
				
				return true;
			case 11: 
				// delete single file
				showDeleteFileDialog(fileAdapter.getEntry(info.position));
				
				return true;
			case 10: 
				// delete single folder
				showDeleteFolderDialog(fileAdapter.getEntry(info.position));
				
				return true;
			case 2: 
				// cut checked files
				prepareCut();
				
				return true;
			case 12: 
				// toggle check on directory
				toggleDirCheck(fileAdapter.getEntry(info.position));
				
				return true;
			case 13: 
				// copy checked files
				prepareCopy();
				
				return true;
			case 7: 
				// rename file in same folder
				FileEntry entry = fileAdapter.getEntry(info.position);
				showRenameDialog(entry);
				
				return true;
			default: 
				switch (item.getItemId()) {
				case 14: 
					// remove single file
					removeFromSelection(selectionAdapter.getEntry(info.position));
					
					return true;
				case 16: 
					// remove checked
					removeCheckedFromSelection();
					
					return true;
				case 15: 
					// remove all files
					clearSelectionList();
					
					return true;
				}
			}			
		} catch (Exception ex) {
			logException(ex);
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Every instance takes the shared default logger when none exists yet.
		super.onCreate(savedInstanceState);
		
		if (logger == null) {
			logger = AppConfig.defaultLogger;
		}
		
		// All layout, view lookup and listener setup happens in the branch taken when isLicensed
		// returns false; the other branch only writes a log line.
		if (LicenseChecker.isLicensed(this)) {
			logMessage(FileUtils.lookupMessage(""));
		} else {
			LicenseChecker.checkLicense(getApplication());
					
			try {
				setContentView(ResourceLookup.getInstance().getLayoutId("activity_file_two_view"));
				
				Toolbar myToolbar = (Toolbar) findViewById(ResourceLookup.getInstance().getId("toolbar"));
				setSupportActionBar(myToolbar);
				
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
				// AppConfig must be initialised before the database is used in
				// handleIncomingIntent and loadDirectory.
				AppConfig.init(this.getApplicationContext());
				
				if (logger == null) {
					logger = AppConfig.defaultLogger;
				}
				
				resetLogTag();
			
				fileListView = (ListView) findViewById(ResourceLookup.getInstance().getId("listViewFileAction"));
				   
				fileListView.setBackgroundColor(101058048);	        
	 		
				selectionListView = (ListView) findViewById(ResourceLookup.getInstance().getId("listViewFileAction2"));        
					
				selectionListView.setBackgroundColor(101058048);
				
				LinearLayout homeLayout = (LinearLayout) findViewById(ResourceLookup.getInstance().getId("home_layout"));
				homeLayout.setBackgroundColor(Color.GRAY);
				
				TableLayout listLayout = (TableLayout) findViewById(ResourceLookup.getInstance().getId("tb_list"));
				listLayout.setBackgroundColor(Color.GRAY);
				
				searchText = (EditText) findViewById(ResourceLookup.getInstance().getId("txt_search"));
				
				fileTypeText = (EditText) findViewById(ResourceLookup.getInstance().getId("txt_file_type"));
				
				searchButton = (ImageView) findViewById(ResourceLookup.getInstance().getId("img_search"));
				
				sortButton = (ImageView) findViewById(ResourceLookup.getInstance().getId("img_sort"));

				okButton = (ImageView) findViewById(ResourceLookup.getInstance().getId("img_ok"));
				
				addAllButton = (ImageView) findViewById(ResourceLookup.getInstance().getId("img_add_r_all"));
				
				clearButton = (ImageView) findViewById(ResourceLookup.getInstance().getId("img_clear"));
				
				sortSpinner = (Spinner) findViewById(ResourceLookup.getInstance().getId("static_spn_sort"));
				
				addCheckedButton = (ImageView) findViewById(ResourceLookup.getInstance().getId("img_add_r"));
				
				autoButton = (ImageView) findViewById(ResourceLookup.getInstance().getId("img_auto"));
				
				// Labels are loaded before the context menus and dialogs that display them can be
				// opened.
				deleteFileMessage = ResourceLookup.getInstance().getLabel("msg_delete_file");
				deleteFolderMessage = ResourceLookup.getInstance().getLabel("msg_delete_folder");
				newFileMessage = ResourceLookup.getInstance().getLabel("msg_file_new");
				newFolderMessage = ResourceLookup.getInstance().getLabel("msg_file_new_folder");
				cutFileMessage = ResourceLookup.getInstance().getLabel("msg_cut_file");
				pasteFileMessage = ResourceLookup.getInstance().getLabel("msg_paste_file");
				fileDeleteMessage = ResourceLookup.getInstance().getLabel("msg_file_delete");
				pleaseSelectFileMessage = ResourceLookup.getInstance().getLabel("msg_file_please_select_file");
				selectFolderMessage = ResourceLookup.getInstance().getLabel("msg_select_folder");
				copyMessage = ResourceLookup.getInstance().getLabel("msg_copy");
				renameMessage = ResourceLookup.getInstance().getLabel("msg_rename_file");
				searchProgressMessage = ResourceLookup.getInstance().getLabel("msg_search_progress");
				finishedMessage = ResourceLookup.getInstance().getLabel("msg_finished");

				removeMessage = ResourceLookup.getInstance().getLabel("msg_remove");
				removeItemsMessage = ResourceLookup.getInstance().getLabel("msg_remove_items");
				removeAllItemsMessage = ResourceLookup.getInstance().getLabel("msg_remove_all_items");
				
				// Both list views get context menus; onCreateContextMenu tells them apart by view
				// id.
				registerForContextMenu(fileListView);
				registerForContextMenu(selectionListView);
				
				setupSearchListener();
				
				setupSortListener();
				
				setupOkListener();
				
				setupAutoListener();
				
				setupAddAllListener();
				
				setupAddCheckedListener();
				
				setupClearListener();
				
				// The filter is only built here; registration waits for onResume so broadcasts are
				// handled only while the screen is visible.
				receiverFilter = new IntentFilter();
				receiverFilter.addAction(ViewConstants.broadcastAction);
				
				// handle "send" events
				handleIncomingIntent();
				
				// With no path from an incoming intent or the saved setting, the app's own
				// external files folder is shown.
				if (FileUtils.isEmptyString(currentPath)) {
					currentPath = getExternalFilesDir(null).getPath();
				}
					
				File cp = new File(currentPath);
			
				loadDirectory(cp);
			} catch (Exception ex) {
				logException(ex);
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
										ContextMenu.ContextMenuInfo menuInfo) {
		// The file-list menu depends on the row: the up row offers paste; directories offer check,
		// copy, cut, paste, rename and delete-folder; files offer copy, cut, paste, delete
		// checked, open, rename and delete-file. Every file-list row also gets new folder and new
		// file.
		if (v.getId() == ResourceLookup.getInstance().getId("listViewFileAction")) {
			ListView listView = (ListView) v;

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			FileEntry item = (FileEntry) listView.getItemAtPosition(info.position);
			
			if (item.getIcon().equalsIgnoreCase("dir_up")) {
				menu.add(0, 3, 0, pasteFileMessage);
			} else {
				if (item.getIcon().equalsIgnoreCase("dir_icon") 
						|| item.getIcon().equalsIgnoreCase("dir_checked_icon")) {
					menu.add(0, 12, 0, selectFolderMessage);
					
					menu.add(0, 13, 0, copyMessage);					
					
					menu.add(0, 2, 0, cutFileMessage);
					
					menu.add(0, 3, 0, pasteFileMessage);
					
					menu.add(0, 7, 0, renameMessage);
					
					menu.add(0, 10, 0, deleteFolderMessage);
				} else {
					menu.add(0, 13, 0, copyMessage);
					
					menu.add(0, 2, 0, cutFileMessage);
					
					menu.add(0, 3, 0, pasteFileMessage);
					
					menu.add(0, 4, 0, fileDeleteMessage);
					
					menu.add(0, 6, 0, ResourceLookup.getInstance().getLabel("msg_open_file"));
					
					menu.add(0, 7, 0, renameMessage);
					
					menu.add(0, 11, 0, deleteFileMessage);
				}
			}
			
			menu.add(0, 8, 0, ResourceLookup.getInstance().getLabel("msg_file_new_folder"));
			menu.add(0, 9, 0, ResourceLookup.getInstance().getLabel("msg_file_new"));
		} else if (v.getId() == ResourceLookup.getInstance().getId("listViewFileAction2")) {
			ListView selectionListView = (ListView) v;

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			FileEntry item = (FileEntry) selectionListView.getItemAtPosition(info.position);
			
			// Selection-list rows offer remove this entry, remove checked entries and remove all.
			menu.add(0, 14, 0, removeMessage);
			
			menu.add(0, 16, 0, removeItemsMessage);
			
			menu.add(0, 15, 0, removeAllItemsMessage);
		}
	}

	@Override
	protected void onDestroy() {	
		// Unbinds only when a bind was started. If an exit was requested, state is saved and the
		// process ends; otherwise saveState still runs at the end.
		logMessage(FileUtils.lookupMessage(""));
		
		try {
			super.onDestroy();
		} catch (Exception ex) {
			logException(ex);
		}
		
		try {
			if (serviceIntent != null) {
				unbindService(serviceConnection);
			}
		} catch (Exception ex) {
			logException(ex);
		}
		
		try {	
			if (ViewConstants.exitRequested) {
				saveState();
				
				System.exit(0);
			}
		} catch (Exception ex) {	
			if (logger != null) {
				logException(ex);
			}
		}
		
		saveState();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    try {
		    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	
	            return true;
	        default:		      
	        	break;
		    }
	    } catch (Exception ex) {
	    	logException(ex);
	    }
	    	    
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		// Ads are cleared and the receiver unregistered, matching onResume. Unregistering a
		// receiver that was never registered throws, and that is logged.
		logMessage(FileUtils.lookupMessage(""));
		
		try {
			clearAds();
		} catch (Exception ex) {		
			logException(ex);
		}
		
		try {
			unregisterReceiver(commandReceiver);
		} catch (Exception ex) {		
			logException(ex);
		}
		
		try {
			super.onPause();
		} catch (Exception ex) {		
			logException(ex);
		}
	}
	
	@Override
	protected void onResume() {		
		// When an exit has been requested, the screen finishes before binding or registering
		// anything. Otherwise it marks itself active, binds the service, registers the receiver,
		// restores the type filter and loads ads. An ad failure is logged and rethrown.
		super.onResume();
		
		logMessage(FileUtils.lookupMessage(""));
		
		try {
			if (ViewConstants.exitRequested) {
				finish();
				
				logMessage(FileUtils.lookupMessage(""));
				
				return;
			}
			
			AppConfig.init(this.getApplicationContext());
			
			if (logger == null) {
				logger = AppConfig.defaultLogger;
			}
			
			// Compared with equals in exitIfRequired, so the new String instance does not affect
			// the check.
			ViewConstants.activeScreen = new String(logTag);
			
			bindNotificationService();
			
			registerReceiver(commandReceiver, 
					receiverFilter);
			
			restoreFileTypeFilter();
		} catch (Exception ex) {
			logException(ex);
		}
		
		try {
			loadAds();
		} catch (Exception ex) {
			logException(ex);
			
			throw ex;
		}
	}
	
	@Override
	protected void onStop() {
		logMessage(FileUtils.lookupMessage(""));
		
		try {
			super.onStop();
		} catch (Exception ex) {		
			logException(ex);
		}
		
		// Runs after the superclass stop, so the process can end at this point without skipping
		// framework cleanup.
		exitIfRequired();
	}
	
	/**
	 * Static, so it holds no reference to the activity. It is created in the connection callback
	 * on the main thread and handles the service's replies there.
	 */
	static class MessageHandler extends Handler {
		public StringCallback primaryCallback = null;
		public StringCallback secondaryCallback = null;
		
		public void clearCallbacks() {
			primaryCallback = null;
			secondaryCallback = null;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (logger != null) {
				logger.debug(logTag, 
						String.format("", FileUtils.lookupMessage(""), msg.what, msg.obj));
			}
			
			try {
				// what 1 passes the message's arg to primaryCallback and returns without calling
				// the superclass; what 4 passes it to secondaryCallback and then falls through to
				// super.handleMessage; other codes only reach the superclass.
				switch (msg.what) {
				case 1:
					String messageArg = extractArg(msg);
					
					if (primaryCallback != null) {
						primaryCallback.accept(messageArg);
					}
					
					return;
				case 4:
					String taskArg = extractArg(msg);
					
					if (secondaryCallback != null) {
						secondaryCallback.accept(taskArg);
					}
					
					break;
				}
				
				super.handleMessage(msg);
			} catch (Exception ex) {
				if (logger != null) { 
					logger.error(logTag, ex.getMessage());
				}
			}
		}
		
	};

	
}
