/*
 * Shows the stored playlists and works as the remote control for a playback service that it
 * reaches through Messengers. onResume starts and binds the service, registers a broadcast
 * receiver and loads settings; once bound, onServiceConnected builds the reply handler and sends a
 * registration message. Replies then come back through the ServiceHandler callbacks or as
 * broadcasts, and these update the title, the play icon, the seek bar and the list. refreshList
 * queries AppConfig.PlaylistDatabase on the calling thread and installs a new adapter on the UI
 * thread, so the import worker threads can call it. onPause unregisters the receiver and clears
 * the ads, and onStop or onDestroy may end the process when an exit was requested.
 */
package ui.widget;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.base.common.Command;
import com.app.base.common.FileInfo;
import com.app.base.common.Logger;
import com.app.base.common.StringCallback;
import com.app.base.common.ViewConstants;
import com.app.base.ui.FileListAdapter;
import com.app.core.util.FileUtils;
import com.app.base.log.FileLogger;
import com.app.util.Permissions;
import com.app.util.ResourceLookup;
import com.app.data.adapter.PlayListAdapter;
import com.player.db.PlayListDao;
import com.player.model.Track;
import com.app.player.config.AppConstants;
import com.support.license.LicenseChecker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.see4soft.soundplayer.R;
import app.config.AppConfig;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ComponentCallbacks2 so that onTrimMemory can log memory figures when the system asks
 * the app to trim.
 */
public class PlayListActivity extends AppCompatActivity
	implements ComponentCallbacks2 {
	/**
	 * Song text last reported by the service, empty when nothing plays; refreshList compares it
	 * with each playlist id to choose the playing icon.
	 */
	private String currentSong;
	private ImageView addButton, playButton, nextButton, prevButton;
	private TextView songTitleView;
	private SeekBar progressBar, volumeBar;
	private ImageView helpButton;
	private ImageView importButton;
	private Intent serviceIntent;
	private IntentFilter intentFilter;
	private Permissions.PermissionRequest permissionRequest;
	/**
	 * Static so that the static ServiceHandler can log. The handler logs only when logger is
	 * already non-null, while the log* methods below create a FileLogger when it is missing.
	 * logTag is set by loadLabels and also serves as the active-screen marker.
	 */
	public static String logTag = null;
	public static Logger logger = null;
	private ListView listView = null;
	/**
	 * replyMessenger wraps clientHandler and goes into replyTo of outgoing messages.
	 * serviceMessenger is null before the service connects and after a disconnect or release, so
	 * any send in that window throws and is only logged.
	 */
	private Messenger replyMessenger = null, serviceMessenger = null;
	private ServiceHandler clientHandler = null;
	/**
	 * Set to false while the user drags either seek bar, so position broadcasts do not move the
	 * progress bar under the finger.
	 */
	private boolean showProgress = true;
	/**
	 * Static and replaced on every refresh; onContextItemSelected looks rows up in it, so it has
	 * to match the list currently on screen.
	 */
	private static PlayListAdapter adapter;
	/**
	 * Localized texts filled by loadLabels; totalItemsFormat and playingSongFormat are used as
	 * String.format patterns with a single argument.
	 */
	private static String playMenuTitle, deleteConfirmMessage, removeMessage, modifyDescriptionMessage, newPlaylistMessage,
		editPlaylistMessage, exportPlaylistMessage, totalItemsFormat, playingSongFormat;
	/**
	 * Marker values stored in Track rows: a row whose url equals settingIconTag opens the context
	 * menu instead of a playlist, and playingIconTag marks the playlist that is playing.
	 */
	private static String settingIconTag = "setting_icon", warningIconTag = "warning_icon", playingIconTag = "playing_icon", emptyString = "";
	/**
	 * Extension list read from the settings on every onResume and matched against file names by
	 * scanFiles.
	 */
	private String extensions = null;
	/**
	 * Registered in onResume and unregistered in onPause, so only the visible screen reacts. The
	 * "what" extra is parsed as an integer code and "arg" carries the payload for that code.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts at -1 so that, when parsing fails, the catch block matches no case and does
			// not refresh.
			int code = -1;
			try {
				if (AppConstants.broadcastAction.equals(intent.getAction())) {
					String what = intent.getStringExtra("what"), arg = intent.getStringExtra("arg");
					logDebug(String.format("", FileUtils.lookupMessage(""), what, arg));
					code = Integer.parseInt(what);
					switch (code) {
						// Ignored while showProgress is false. Otherwise arg yields a duration and
						// a position in milliseconds; the bar's max becomes the duration and its
						// progress the position, and the title shows elapsed and total time before
						// the song text.
						case 210:
							if (showProgress) {
								String[] values = arg.split("");
								int duration = Integer.parseInt(values[0]), position = Integer.parseInt(values[1]);
								progressBar.setMax(duration);
								progressBar.setProgress(position);
								songTitleView.setText(formatTime(duration, position) + String.format(playingSongFormat, currentSong));
							}
							break;
						// Clears the current song, logs arg and shows it as a toast near the top,
						// then refreshes so that no row keeps the playing icon.
						case 203:
							currentSong = emptyString;
							logWarning(arg);
							Toast toast = Toast.makeText(getApplicationContext(), arg, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.TOP, 25, 300);
							toast.show();
							refreshList();
							break;
						// A new song started: progress updates resume, arg becomes the current
						// song, the pause icon is shown and the list is redrawn so the playing
						// icon moves.
						case 207:
							showProgress = true;
							currentSong = arg;
							songTitleView.setText(String.format(playingSongFormat, currentSong));
							setImage(playButton, R.drawable.pause_icon);
							refreshList();
							break;
						// Only shows arg as a toast; nothing else changes.
						case 254:
							toast = Toast.makeText(getApplicationContext(), arg, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.TOP, 25, 300);
							toast.show();
							break;
					}
				}
			} catch (Exception e) {
				logError(e);
				switch (code) {
					case 203:
					case 207:
						refreshList();
						break;
				}
			}
		}
	};
	/**
	 * The handler has to exist before sendRegister runs, because that message hands replyMessenger
	 * to the service. On disconnect the messengers are dropped and the callbacks cleared, so late
	 * replies reach no views; because replyMessenger is then null, the next connect builds a fresh
	 * handler.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				logDebug(FileUtils.lookupMessage(""));
				initClientHandler();
				serviceMessenger = new Messenger(service);
				sendRegister();
			} catch (Exception e) {
				logError(e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			try {
				logDebug(FileUtils.lookupMessage(""));
				serviceMessenger = null;
				if (clientHandler != null) clientHandler.clearCallbacks();
				replyMessenger = null;

			} catch (Exception e) {
				logError(e);
			}
		}
	};

	/**
	 * If no logger exists yet, one is created first. The message is logged, then each stack frame
	 * is written as a debug line, going from the outermost call at the end of the array to the
	 * frame that threw. A failure on one frame is ignored so the remaining frames are still
	 * written.
	 */
	public void logError(Exception e) {
		if (logger != null)
			logger.error(logTag, e.getMessage());
		else {
			logger = new FileLogger(getApplicationContext(), FileUtils.lookupMessage(""));
			logger.info(logTag, FileUtils.lookupMessage(""));
			logger.error(logTag, e.getMessage());
		}
		try {
			if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
				for (int i = e.getStackTrace().length - 1; i >= 0; i--) try {
					logger.debug(logTag, String.format("", e.getStackTrace()[i].getClassName(),
						e.getStackTrace()[i].getMethodName(), e.getStackTrace()[i].getFileName(),
						e.getStackTrace()[i].getLineNumber()));
				} catch (Exception ee) {

				}
			}
		} catch (Exception ee) {
		}

	}


	/**
	 * Same lazy setup as logError: on the first call without a logger, a FileLogger is created and
	 * writes an info line before the message.
	 */
	public void logWarning(String message) {
		if (logger != null) logger.warn(logTag, message);
		else {
			logger = new FileLogger(getApplicationContext(), FileUtils.lookupMessage(""));
			logger.info(logTag, FileUtils.lookupMessage(""));
			logger.warn(logTag, message);
		}
	}

	public void logInfo(String message) {
		if (logger != null) logger.info(logTag, message);
		else {
			logger = new FileLogger(getApplicationContext(), FileUtils.lookupMessage(""));
			logger.info(logTag, FileUtils.lookupMessage(""));
			logger.info(logTag, message);
		}
	}

	/**
	 * Follows the same lazy-logger rule; nearly every method in this class routes its tracing
	 * through here.
	 */
	public void logDebug(String message) {
		if (logger != null) logger.debug(logTag, message);
		else {
			logger = new FileLogger(getApplicationContext(), FileUtils.lookupMessage(""));
			logger.info(logTag, FileUtils.lookupMessage(""));
			logger.debug(logTag, message);
		}
	}


	/**
	 * Static, so it holds no activity reference itself; it reaches the activity only through the
	 * three callbacks set in initClientHandler. It is built in onServiceConnected, which runs on
	 * the main thread, so the no-argument Handler constructor binds it to the main Looper and the
	 * callbacks can touch views directly.
	 */
	static class ServiceHandler extends Handler {
		public StringCallback errorCallback = null;
		public StringCallback playStateCallback = null;
		public StringCallback infoCallback = null;

		/**
		 * After this call, messages still arrive but are dropped, because each branch checks its
		 * callback for null.
		 */
		public void clearCallbacks() {
			errorCallback = null;
			playStateCallback = null;
			infoCallback = null;
		}


		@Override
		public void handleMessage(Message message) {
			// Routes by message.what: code 1 goes to errorCallback; 202, 204, 205, 206, 209 and
			// 252 go to playStateCallback; 208 goes to infoCallback; all other codes go to the
			// default Handler. Callback exceptions are logged only if a logger exists.
			if (logger != null) logger.debug(logTag, String.format("", FileUtils.lookupMessage(""), message.what, message.obj));
			try {
				switch (message.what) {
					case 1:
						String arg = getMessageArg(message);
						if (errorCallback != null) errorCallback.accept(arg);
						break;
					case 202:
					case 204:
					case 205:
					case 206:
					case 209:
					case 252:
						if (playStateCallback != null) playStateCallback.accept(getMessageArg(message));
						break;
					case 208:
						arg = getMessageArg(message);
						if (infoCallback != null) infoCallback.accept(arg);
						break;
					default:
						super.handleMessage(message);
						break;
				}
			} catch (Exception e) {
				if (logger != null) logger.error(logTag, e.getMessage());
			}

		}
	}

	/**
	 * Wraps the text in a Bundle under "arg". A Bundle is Parcelable, which Message.obj requires
	 * when a Messenger crosses process boundaries.
	 */
	static void setMessageArg(Message message, String text) {
		Bundle args = new Bundle();
		args.putCharSequence("arg", text);
		message.obj = args;
	}

	/**
	 * Inverse of setMessageArg. It returns null when the message or its obj is missing, and it
	 * throws ClassCastException when obj is not a Bundle, which handleMessage catches.
	 */
	static String getMessageArg(Message message) {
		return message != null && message.obj != null ? ((Bundle) message.obj).getString("arg") : null;
	}

	/**
	 * Builds the handler only while replyMessenger is null, so repeated connects reuse the
	 * existing one and a reconnect after a release gets a new one. Messages with what 208, the
	 * code that sendRegister sends, go to infoCallback.
	 */
	private void initClientHandler() {
		try {
			if (replyMessenger == null) {
				clientHandler = new ServiceHandler();
				clientHandler.infoCallback = new StringCallback() {
					@Override
					public void accept(String arg) {
						// In the first branch the first five characters of arg are cut off and the
						// rest becomes the song; for example, "12345Song" keeps "Song". The other
						// branch clears the song and shows the play icon. Both branches redraw the
						// list.
						if (arg.contains("")) {
							arg = arg.substring(5, arg.length());
							currentSong = arg;
							songTitleView.setText(String.format(playingSongFormat, currentSong));
							setImage(playButton, R.drawable.pause_icon);
						} else {
							currentSong = emptyString;
							songTitleView.setText(emptyString);
							setImage(playButton, R.drawable.play_icon);
						}
						refreshList();
					}
				};
				// Boolean.parseBoolean is true only for "true", in any letter case; any other
				// text, including null, resets the title, the icon and the current song and
				// redraws the list.
				clientHandler.playStateCallback = new StringCallback() {
					@Override
					public void accept(String message) {
						Boolean started = Boolean.parseBoolean(message);
						if (started)
							setImage(playButton, R.drawable.pause_icon);
						else {
							songTitleView.setText(emptyString);
							setImage(playButton, R.drawable.play_icon);
							currentSong = emptyString;
							refreshList();
						}
					}
				};
				// Shows the service's error text in the title line and logs it as a warning.
				clientHandler.errorCallback = new StringCallback() {
					@Override
					public void accept(String text) {
						logWarning(text);
						songTitleView.setText(text);
					}
				};
				replyMessenger = new Messenger(clientHandler);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Reread on every onResume so that changes made in the settings screen apply on return; on
	 * failure the previous value is kept.
	 */
	private void loadExtensions() {
		try {
			extensions = AppConfig.PlaylistDatabase.getStringSetting(ViewConstants.importExtensionKey);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Walks dir through FileUtils.transferFile and keeps regular files whose lower-cased name ends
	 * with one of the configured extensions, each trimmed and lower-cased, so " .MP3" matches
	 * "song.mp3". The list is returned after transferFile returns, so it holds only the paths
	 * reported by then; after an error it may be partial or empty. FileUtils.cancelled is reset
	 * first so that a walk cancelled earlier does not stop this one.
	 */
	private List<String> scanFiles(final File dir) {
		final List<String> musicPaths = new ArrayList<String>();
		try {
			FileUtils.cancelled = false;
			// A null or blank setting becomes the empty string, so the trim calls in the callback
			// never see null.
			if (FileUtils.isEmptyString(extensions) || FileUtils.isEmptyString(extensions.trim())) extensions = emptyString;
			FileUtils.transferFile(dir.getAbsolutePath(), null, false, 0, null, new StringCallback() {
				@Override
				public void accept(String arg) {
					try {
						boolean found = false;
						File file = new File(arg);
						if (file.exists() && !file.isDirectory()) {
							// When the split yields no entries, no file from this walk is kept.
							String[] extensionArray = FileUtils.splitString(extensions.trim(), "");
							if (extensionArray != null && extensionArray.length > 0) {
								for (int i = 0; i < extensionArray.length; i++) if (file.getName().toLowerCase().endsWith(extensionArray[i].trim().toLowerCase())) {
									found = true;
									break;
								}
								if (found) musicPaths.add(arg);
							}
						}
					} catch (Exception e) {
						logError(e);
					}
				}
			});
		} catch (Exception e) {
			logError(e);
		}
		return musicPaths;
	}

	/**
	 * Handles only request code 1, which the import button uses. Both result codes read the
	 * "Files" array and do the work on a new thread, because scanning and database inserts can be
	 * slow; refreshList posts its view changes to the UI thread, so calling it from there is
	 * allowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		switch (requestCode) {
			case 1:
				switch (resultCode) {
					// Loose files and every matching file inside the picked folders all go into
					// one playlist named sampleListName, created on first need. Example: picking
					// a.mp3 and a folder with three matches creates the list with a.mp3, then
					// appends the three files to the same id. Each successful add refreshes the
					// list and selects the playlist in the service.
					case 1:
						try {
							String[] filePaths = returnedIntent.getStringArrayExtra("Files");
							if (filePaths != null && filePaths.length != 0) {
								final List<String> fileList = Arrays.asList(filePaths);
								if (fileList != null && fileList.size() != 0) {
									new Thread() {
										public void run() {
											try {
												long playlistId = 0;
												List<String> musicPaths = new ArrayList<String>();
												for (int i = 0; i < fileList.size(); i++) {
													File item = new File(fileList.get(i));
													if (item.exists() && !item.isDirectory()) musicPaths.add(item.getAbsolutePath());
												}
												if (musicPaths.size() > 0) {
													if (playlistId <= 0)
														playlistId = AppConfig.PlaylistDatabase.insertPlayList(AppConstants.sampleListName);
													if (AppConfig.PlaylistDatabase.addFilesToPlayList(playlistId, musicPaths) > 0) {
														refreshList();
														sendSelect(playlistId);
													}
												}
												for (int i = 0; i < fileList.size(); i++) {
													File item = new File(fileList.get(i));
													if (item.exists() && item.isDirectory()) {
														musicPaths.clear();
														musicPaths.addAll(scanFiles(item));
														if (playlistId <= 0 && musicPaths.size() > 0)
															playlistId = AppConfig.PlaylistDatabase.insertPlayList(AppConstants.sampleListName);
														if (AppConfig.PlaylistDatabase.addFilesToPlayList(playlistId, musicPaths) > 0) {
															refreshList();
															sendSelect(playlistId);
														}
													}
												}
											} catch (Exception e) {
												logError(e);
											}
										}
									}.start();

								}
							}
						} catch (Exception e) {
							logError(e);
						}
						break;
					// Loose files go into one sample playlist whose id is kept in first. Each
					// folder with matches gets its own playlist titled with the folder name.
					// listIdByFolder reuses an id for a repeated folder name within one import,
					// and when the append setting is on, an existing playlist with that title is
					// looked up before a new one is inserted.
					case 2:
						try {
							String[] filePaths = returnedIntent.getStringArrayExtra("Files");
							if (filePaths != null && filePaths.length != 0) {
								final List<String> fileList = Arrays.asList(filePaths);
								if (fileList != null && fileList.size() != 0) {
									new Thread() {
										public void run() {
											try {
												long first = 0, current = 0;
												boolean append = AppConfig.PlaylistDatabase.getBooleanSetting(AppConstants.appendImportKey);
												Map<String, Long> listIdByFolder = new HashMap<String, Long>();
												List<String> musicPaths = new ArrayList<String>();
												for (int i = 0; i < fileList.size(); i++) {
													File item = new File(fileList.get(i));
													if (item.exists() && !item.isDirectory()) musicPaths.add(item.getAbsolutePath());
												}
												if (musicPaths.size() > 0) {
													if (first <= 0)
														first = current = AppConfig.PlaylistDatabase.insertPlayList(AppConstants.sampleListName);
													if (AppConfig.PlaylistDatabase.addFilesToPlayList(current, musicPaths) > 0) {
														refreshList();
														sendSelect(current);
													}
												}
												for (int i = 0; i < fileList.size(); i++) {
													File item = new File(fileList.get(i));
													if (item.exists() && item.isDirectory()) {
														musicPaths.clear();
														musicPaths.addAll(scanFiles(item));
														if (musicPaths.size() > 0) {
															// Example: two picked folders both named Music; the
															// first creates or finds id 9 and stores it, and the
															// second reuses 9 from the map.
															if (listIdByFolder.containsKey(item.getName())) current = listIdByFolder.get(item.getName());
															else current = 0;
															if (current <= 0 && append)
																current = AppConfig.PlaylistDatabase.getPlayListIdByTitle(item.getName());
															if (current <= 0)
																current = AppConfig.PlaylistDatabase.insertPlayList(item.getName());
															if (current > 0) {
																listIdByFolder.put(item.getName(), current);
																if (AppConfig.PlaylistDatabase.addFilesToPlayList(current, musicPaths) > 0) {
																	sendSelect(current);
																	// Every successful add selects the folder's
																	// playlist, but this branch redraws the list only
																	// when that playlist is the one created for the
																	// loose files.
																	if (current == first) refreshList();
																}
															}
														}
													}
												}
											} catch (Exception e) {
												logError(e);
											}
										}
									}.start();

								}
							}
						} catch (Exception e) {
							logError(e);
						}
						break;
				}
				break;
		}
	}

	/**
	 * Fills the static labels and logTag, and also overwrites AppConstants.sampleListName, the
	 * title that imports use. Dialogs, menus and refreshList format these strings, so this must
	 * run before any of them.
	 */
	public void loadLabels() {
		FileInfo lookup = ResourceLookup.getInstance();
		logTag = FileUtils.lookupMessage("");
		playMenuTitle = lookup.getLabel("msg_play");
		deleteConfirmMessage = lookup.getLabel("msg_delete_confirm");
		removeMessage = lookup.getLabel("msg_remove");
		modifyDescriptionMessage = lookup.getLabel("msg_modify_description");
		newPlaylistMessage = lookup.getLabel("msg_new_playlist");
		editPlaylistMessage = lookup.getLabel("msg_edit_playlist");
		totalItemsFormat = lookup.getLabel("msg_total_items");
		playingSongFormat = lookup.getLabel("msg_playing_song");
		exportPlaylistMessage = lookup.getLabel("msg_export_playlist");
		AppConstants.sampleListName = lookup.getLabel("msg_sample_list");
	}


	/**
	 * Carries only replyTo, telling the service where to send replies; it needs serviceMessenger
	 * to be set, which is why onServiceConnected assigns it first.
	 */
	private void sendRegister() {
		try {
			Message message = Message.obtain();
			message.replyTo = replyMessenger;
			message.what = 208;
			serviceMessenger.send(message);
		} catch (Exception e) {
			logError(e);
		}
	}


	/**
	 * Sends the playlist id as decimal text in arg with what 206; the import threads call this
	 * after adding files.
	 */
	private void sendSelect(long playListId) {
		try {
			Message message = Message.obtain();
			setMessageArg(message, "" + playListId);
			message.replyTo = replyMessenger;
			message.what = 206;
			serviceMessenger.send(message);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Track.songId holds the playlist row id, because refreshList builds each Track with the row
	 * id first; that id is sent with what 254.
	 */
	private void sendExportItem(Track track) {
		try {
			if (track.getName().indexOf("") != 0) {
				Message message = Message.obtain();
				setMessageArg(message, "" + track.songId);
				message.replyTo = replyMessenger;
				message.what = 254;
				serviceMessenger.send(message);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Sends the playlist id with what 252; replies with that code reach playStateCallback.
	 */
	private void sendPlayItem(Track track) {
		try {
			if (track.getName().indexOf("") != 0) {
				Message message = Message.obtain();
				setMessageArg(message, "" + track.songId);
				message.replyTo = replyMessenger;
				message.what = 252;
				serviceMessenger.send(message);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Only writes a warning line to the log.
	 */
	private void onPermissionGranted(String status) {
		try {
			logWarning(FileUtils.lookupMessage(""));
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Clears existing ads first, so repeated onResume calls do not stack views in the bottom
	 * layout. It then loads the ad config, adds a new AdView with the configured unit id filling
	 * the layout, and requests an ad. onPause undoes this through clearAds.
	 */
	private void loadAd() {
		try {
			clearAds();
			AppConfig.loadAdConfig(getApplicationContext());
			LinearLayout bottomView = (LinearLayout) findViewById(R.id.bottomAddPlayList);
			if (bottomView.getChildCount() > 0) bottomView.removeAllViews();
			AdView adView = new AdView(getApplicationContext());
			adView.setAdSize(AdSize.g);
			adView.setAdUnitId(AppConfig.ConfigKeys.adUnitId);
			AdRequest adRequest = new AdRequest.Builder().build();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			bottomView.addView(adView, params);
			adView.loadAd(adRequest);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Destroys each child as an AdView, last to first, then removes them all. A child that is not
	 * an AdView fails the cast, which is logged, and the loop continues.
	 */
	private void clearAds() {
		try {
			logDebug(FileUtils.lookupMessage(""));
			LinearLayout bottomView = (LinearLayout) findViewById(R.id.bottomAddPlayList);
			if (bottomView.getChildCount() > 0) {
				for (int i = bottomView.getChildCount() - 1; i >= 0; i--) {
					try {
						((AdView) bottomView.getChildAt(i)).destroy();
					} catch (Exception e1) {
						logError(e1);
					}
				}
				bottomView.removeAllViews();
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * A blank entry is stored as an empty title rather than being rejected; any other entry is
	 * trimmed before the update, after which the list is redrawn.
	 */
	private void showRenameDialog(final Track selectedTrack) {
		try {
			final long playListId = selectedTrack.songId;
			final EditText input = new EditText(PlayListActivity.this);
			input.setHint(modifyDescriptionMessage);
			AlertDialog.Builder builder = new AlertDialog.Builder(PlayListActivity.this);
			builder.setTitle(modifyDescriptionMessage)
				.setMessage(selectedTrack.getName())
				.setView(input);
			builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String text = input.getText().toString();
					text = FileUtils.isEmptyString(text) || FileUtils.isEmptyString(text.trim()) ? emptyString : text;
					AppConfig.PlaylistDatabase.updatePlayListTitle(playListId, text.trim());
					refreshList();
					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			logError(e);
			showMessageDialog(e.getMessage());
		}
	}
	/**
	 * Not cancelable, so the user must choose OK or close; OK removes the playlist and then
	 * redraws the list.
	 */
	private void showDeleteDialog(final Track selectedTrack) {
		try {
			final long playListId = selectedTrack.songId;
			AlertDialog.Builder builder = new AlertDialog.Builder(PlayListActivity.this);
			builder.setMessage(deleteConfirmMessage);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AppConfig.PlaylistDatabase.removePlayList(playListId);
					dialog.cancel();
					refreshList();
				}
			});
			builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			logError(e);
			showMessageDialog(e.getMessage());
		}
	}
	/**
	 * The resource id is also stored as the view tag, so the icon currently shown can be read back
	 * from the view.
	 */
	private void setImage(ImageView imageView, int i) {
		imageView.setImageResource(i);
		imageView.setTag(i);
	}

	/**
	 * Blank input inserts nothing. Otherwise the trimmed title is inserted, the list redrawn and
	 * AppConfig.sync called; the add button builds the same dialog.
	 */
	private void showNewPlaylistDialog(Track selectedTrack) {
		try {
			final EditText input = new EditText(PlayListActivity.this);
			input.setHint(newPlaylistMessage);
			AlertDialog.Builder builder = new AlertDialog.Builder(PlayListActivity.this);
			builder.setTitle(newPlaylistMessage)
				.setView(input);
			builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String text = input.getText().toString();
					if (!FileUtils.isEmptyString(text) && !FileUtils.isEmptyString(text.trim())) {
						AppConfig.PlaylistDatabase.insertPlayList(text.trim());
						refreshList();
						AppConfig.sync();
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			logError(e);
			showMessageDialog(e.getMessage());
		}
	}
	/**
	 * Not cancelable; the OK listener is empty because AlertDialog buttons dismiss the dialog on
	 * their own.
	 */
	private void showMessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PlayListActivity.this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The static PlayListFileActivity.playListId is set and saved under currentPlaylistKey before
	 * the activity starts; the play, next and previous buttons send this same id.
	 */
	private void openPlaylist(Track selectedTrack) {
		try {
			PlayListFileActivity.playListId = selectedTrack.songId;
			AppConfig.PlaylistDatabase.setSetting(AppConstants.currentPlaylistKey, PlayListFileActivity.playListId + emptyString);
			startActivity(new Intent(getApplicationContext(), PlayListFileActivity.class));
		} catch (Exception e) {
			logError(e);
			showMessageDialog(e.getMessage());
		}
	}

	/**
	 * Keeps the first visible position so the list does not jump to the top. Playlists are read
	 * ordered by title with no practical limit (Integer.MAX_VALUE), and a row that fails to parse
	 * is logged and skipped alone. The database is read on the calling thread and the views are
	 * updated inside runOnUiThread.
	 */
	private void refreshList() {
		try {
			final int index = listView.getFirstVisiblePosition();
			final List<Track> albumList = new ArrayList<Track>();
			DateFormat format = DateFormat.getDateTimeInstance();
			String orderBy = String.format("", PlayListDao.titleColumn);
			List<Map<String, String>> dataList = AppConfig.PlaylistDatabase.queryPlayLists(Integer.MAX_VALUE, orderBy);
			if (dataList != null && dataList.size() != 0) {
				for (Map<String, String> item : dataList) try {
					long id = Long.parseLong(item.get("rowid"));
					String statusIcon = (!FileUtils.isEmptyString(currentSong) && currentSong.indexOf(String.format("", id)) == 0) ? playingIconTag : "album_icon";
					// Modified is parsed as a UTC date and shown in the device's default date-time
					// format; the item count of each playlist is formatted into totalItemsFormat.
					String text = format.format(FileUtils.parseUtcDate(item.get("Modified"), null));
					albumList.add(new Track(id, item.get(PlayListDao.titleColumn), String.format(totalItemsFormat, AppConfig.PlaylistDatabase.countPlayListFiles(Long.parseLong(item.get("rowid")))), text, emptyString, statusIcon));
				} catch (Exception e1) {
					logError(e1);
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						// A new adapter is built on every refresh and the click listener
						// reattached. Rows whose url equals settingIconTag open the context menu;
						// any other row opens its playlist the same way openPlaylist does.
						adapter = new PlayListAdapter(getApplicationContext(), R.layout.item_playlist, albumList);
						listView.setAdapter(adapter);
						if (index >= 0) listView.setSelection(index);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								try {
									Track selectedTrack = (Track) parent.getItemAtPosition(position);
									if (selectedTrack.getUrl().equalsIgnoreCase(settingIconTag)) {
										openContextMenu(listView);
									} else {
										try {
											PlayListFileActivity.playListId = selectedTrack.songId;
											AppConfig.PlaylistDatabase.setSetting(AppConstants.currentPlaylistKey, PlayListFileActivity.playListId + emptyString);
											Intent i = new Intent(getApplicationContext(), PlayListFileActivity.class);
											startActivity(i);
										} catch (Exception e1) {
											logError(e1);
										}
									}
								} catch (Exception e1) {
									logError(e1);
								}
							}
						});
					} catch (Exception e) {
						logError(e);
					}
				}
			});
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * A denial gets no handling here.
	 */
	private void onPermissionDenied(String status) {
	}

	private void requestPermissions() {
		try {
			logDebug(FileUtils.lookupMessage(""));
			requestStoragePermission();
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Asks for WRITE_EXTERNAL_STORAGE with request code 2 and routes the outcome to
	 * onPermissionGranted or onPermissionDenied.
	 */
	public void requestStoragePermission() {
		try {
			permissionRequest = Permissions.forActivity(this)
				.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.setDeniedCallback(new Command() {
					@Override
					public void execute() {
						onPermissionDenied(null);
					}
				})
				.setGrantedCallback(new Command() {
					@Override
					public void execute() {
						onPermissionGranted(null);
					}
				})
				.request(2);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Opens HelpActivity with an ACTION_SEND text/plain intent whose EXTRA_TEXT is logTag.
	 */
	private void setupHelpClick() {
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, logTag);
					startActivity(intent);
				} catch (Exception e) {
					logError(e);
				}
			}
		});
	}

	/**
	 * Uses request code 1, the only code that onActivityResult handles.
	 */
	private void setupImportClick() {
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(getApplicationContext(), FileTwoViewActivity.class);
					startActivityForResult(intent, 1);
				} catch (Exception e) {
					logError(e);
				}
			}
		});
	}


	/**
	 * Builds the same dialog as showNewPlaylistDialog: blank input is ignored, otherwise the
	 * trimmed title is inserted, the list redrawn and AppConfig.sync called.
	 */
	private void setupAddClick() {
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final EditText input = new EditText(PlayListActivity.this);
					input.setHint(newPlaylistMessage);
					AlertDialog.Builder builder = new AlertDialog.Builder(PlayListActivity.this);
					builder.setTitle(newPlaylistMessage)
						.setView(input);
					builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String text = input.getText().toString();
							if (!FileUtils.isEmptyString(text) && !FileUtils.isEmptyString(text.trim())) {
								AppConfig.PlaylistDatabase.insertPlayList(text.trim());
								refreshList();
								AppConfig.sync();
							}
							dialog.cancel();
						}
					});
					builder.setNegativeButton(R.string.msg_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} catch (Exception e) {
					logError(e);
				}
			}
		});
	}

	/**
	 * Sends the current playlist id from PlayListFileActivity.playListId with what 205; replies
	 * with that code reach playStateCallback. The next and play buttons below differ only in their
	 * codes, 204 and 202.
	 */
	private void setupPrevClick() {
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Message message = Message.obtain();
					setMessageArg(message, PlayListFileActivity.playListId + emptyString);
					message.replyTo = replyMessenger;
					message.what = 205;
					serviceMessenger.send(message);
				} catch (Exception e) {
					logError(e);
				}
			}
		});
	}

	/**
	 * Same pattern as the previous button, with what 204.
	 */
	private void setupNextClick() {
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Message message = Message.obtain();
					setMessageArg(message, PlayListFileActivity.playListId + emptyString);
					message.replyTo = replyMessenger;
					message.what = 204;
					serviceMessenger.send(message);
				} catch (Exception e) {
					logError(e);
				}
			}
		});
	}

	/**
	 * Same pattern, with what 202.
	 */
	private void setupPlayClick() {
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Message message = Message.obtain();
					setMessageArg(message, PlayListFileActivity.playListId + emptyString);
					message.replyTo = replyMessenger;
					message.what = 202;
					serviceMessenger.send(message);
				} catch (Exception e) {
					logError(e);
				}
			}
		});
	}

	/**
	 * Dragging stops position updates; on release the bar's value goes out with what 211. That
	 * value is in the same milliseconds as code 210, because the bar's max was set from that
	 * duration. Updates then resume.
	 */
	private void setupProgressListener() {
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				showProgress = false;
			}


			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					Message message = Message.obtain();
					setMessageArg(message, "" + seekBar.getProgress());
					message.replyTo = replyMessenger;
					message.what = 211;
					serviceMessenger.send(message);
				} catch (Exception e) {
					logError(e);
				}
				showProgress = true;
			}
		});
	}
	/**
	 * The new level is saved under volumeKey before the message is sent, and message 253 carries
	 * no arg, so the level reaches the service only through that stored setting. Dragging also
	 * pauses position updates.
	 */
	private void setupVolumeListener() {
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				showProgress = false;
			}


			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					AppConfig.PlaylistDatabase.setSetting(AppConstants.volumeKey, "" + seekBar.getProgress());
					Message message = Message.obtain();
					message.replyTo = replyMessenger;
					message.what = 253;
					serviceMessenger.send(message);
				} catch (Exception e) {
					logError(e);
				}
				showProgress = true;
			}
		});
	}
	/**
	 * The range is fixed at 0 to 100, and a negative stored value means full volume: a stored -1
	 * becomes 100, and a stored 40 stays 40.
	 */
	private void loadVolume() {
		try {
			String value = AppConfig.PlaylistDatabase.getIntSetting(AppConstants.volumeKey) + emptyString;
			int max = 100, progress = Integer.parseInt(value);
			if (progress < 0) progress = max;
			volumeBar.setMax(max);
			volumeBar.setProgress(progress);
		} catch (Exception e) {
			logError(e);
		}
	}
	/**
	 * Converts milliseconds to whole seconds for DateUtils.formatElapsedTime, so a position of
	 * 65000 becomes "01:05" and a duration of 200000 becomes "03:20".
	 */
	private String formatTime(int duration, int position) {
		return String.format("", DateUtils.formatElapsedTime(position / 1000), DateUtils.formatElapsedTime(duration / 1000));
	}

	/**
	 * Rows other than settingIconTag rows get play, edit, remove, rename and export items, and
	 * every row gets new-playlist; the ids 2 to 7 match the cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (view.getClass() == ListView.class) {
			Track selectedTrack = (Track) ((ListView) view).getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
			if (!selectedTrack.getUrl().equalsIgnoreCase(settingIconTag)) {
				menu.add(0, 4, 0, playMenuTitle);
				menu.add(0, 6, 0, editPlaylistMessage);
				menu.add(0, 3, 0, removeMessage);
				menu.add(0, 5, 0, modifyDescriptionMessage);
				menu.add(0, 7, 0, exportPlaylistMessage);
			}
			menu.add(0, 2, 0, newPlaylistMessage);
		}
	}

	/**
	 * Called from onStop. It returns when an exit was already requested or when another screen has
	 * set activeScreen since this one resumed. Otherwise the activity finishes, releases the
	 * service and ends the process.
	 */
	private void exitIfNeeded() {
		try {
			if (ViewConstants.exitRequested || !logTag.equals(ViewConstants.activeScreen)) return;
			logDebug(FileUtils.lookupMessage(""));
			finish();
			logDebug(FileUtils.lookupMessage(""));
			releaseServices();
			System.exit(0);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Clears the messengers and callbacks before unbinding, so no late reply reaches the views. It
	 * unbinds only if serviceIntent is set and then nulls it, so a second call does not unbind
	 * again and the next onResume binds anew.
	 */
	private void releaseServices() {
		try {
			logDebug(FileUtils.lookupMessage(""));
			serviceMessenger = null;
			replyMessenger = null;
			if (clientHandler != null) clientHandler.clearCallbacks();
			clientHandler = null;
			if (serviceIntent != null) unbindService(serviceConnection);
			serviceIntent = null;
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Finds this process's name by pid among the running processes. Byte counts are divided by
	 * 1048576 (2^20) to get megabytes; used heap is total minus free, and the remaining heap is
	 * max minus used, so a max of 256 with 40 used logs 216.
	 */
	private void logMemoryInfo() {
		try {
			int pid = android.os.Process.myPid();
			String processName = emptyString;
			ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
				if (processInfo.pid == pid) {
					processName = processInfo.processName;
					break;
				}
			}
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// all sizes in megabytes
			long available = memoryInfo.availMem / 1048576L;
			Runtime runtime = Runtime.getRuntime();
			long used = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
			long max = runtime.maxMemory() / 1048576L;
			logInfo(String.format("pkn[%s] pname[%s] totalMem[%d] availMem[%d] usedMem[%d] maxHeapSize[%d] availableHep[%d]", getPackageName(), processName, memoryInfo.totalMem / 1048576L, available, used, max, max - used));
		} catch (Exception ex) {
			logError(ex);
		}
	}

	/**
	 * The row comes from the static adapter at the menu's position; an id with no case falls
	 * through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Track selectedTrack = adapter.getItem(info.position);
			switch (item.getItemId()) {
				case 6:
					openPlaylist(selectedTrack);
					return true;
				case 5:
					showRenameDialog(selectedTrack);
					return true;
				case 4:
					sendPlayItem(selectedTrack);
					return true;
				case 7:
					sendExportItem(selectedTrack);
					return true;
				case 3:
					showDeleteDialog(selectedTrack);
					return true;
				case 2:
					showNewPlaylistDialog(selectedTrack);
					return true;
			}
		} catch (Exception e) {
			logError(e);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are looked up before the setup methods run, because every listener dereferences
		// those fields. The intent filter is built here but registered only in onResume, and the
		// logger comes from AppConfig.defaultLogger after init and is shared with FileListAdapter.
		super.onCreate(savedInstanceState);
		if (LicenseChecker.isLicensed(this)) logDebug(FileUtils.lookupMessage(""));
		else {
			LicenseChecker.checkLicense(getApplication());
			try {
				setContentView(R.layout.activity_play_list);
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(toolbar);
				AppConfig.init(getApplicationContext());
				if (logger == null) logger = AppConfig.defaultLogger;
				loadLabels();
				if (FileListAdapter.logger == null) FileListAdapter.logger = logger;
				listView = (ListView) findViewById(R.id.listViewFileAction);
				LinearLayout homeLayout = (LinearLayout) findViewById(R.id.home_layout);
				listView.setBackgroundColor(101058048);
				homeLayout.setBackgroundColor(Color.GRAY);
				addButton = (ImageView) findViewById(R.id.img_add);
				playButton = (ImageView) findViewById(R.id.img_play);
				nextButton = (ImageView) findViewById(R.id.img_next);
				prevButton = (ImageView) findViewById(R.id.img_prev);
				songTitleView = (TextView) findViewById(R.id.textSongTitle);
				progressBar = (SeekBar) findViewById(R.id.barPlayer);
				volumeBar = (SeekBar) findViewById(R.id.barVolume);
				helpButton = (ImageView) findViewById(R.id.tbr_img_help);
				importButton = (ImageView) findViewById(R.id.tbr_img_import);
				intentFilter = new IntentFilter();
				intentFilter.addAction(AppConstants.broadcastAction);
				loadLabels();
				requestPermissions();
				registerForContextMenu(listView);
				setupHelpClick();
				setupImportClick();
				setupAddClick();
				setupPlayClick();
				setupNextClick();
				setupPrevClick();
				setupProgressListener();
				setupVolumeListener();
			} catch (Exception e) {
				logError(e);
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * The service is stopped only when an exit was requested. Each step has its own try block, so
	 * one failure does not skip AppConfig.release, the memory log or the final unbinding. When an
	 * exit was requested, the process ends here after releasing.
	 */
	@Override
	protected void onDestroy() {
		try {
			logDebug(FileUtils.lookupMessage(""));
			if (ViewConstants.exitRequested) stopService(serviceIntent);
		} catch (Exception e) {
			logError(e);
		}
		try {
			AppConfig.release();
		} catch (Exception e) {
			logError(e);
		}
		logMemoryInfo();
		try {
			super.onDestroy();
		} catch (Exception e) {
			logError(e);
		}
		try {
			if (ViewConstants.exitRequested) {
				releaseServices();
				System.exit(0);
			}
		} catch (Exception e) {
		}
		releaseServices();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			startActivity(new Intent(getApplicationContext(), SettingActivity.class));
			return true;
		} else if (id == R.id.action_exit) {
			try {
				logDebug(FileUtils.lookupMessage(""));
				ViewConstants.exitRequested = true;
				Intent intent = new Intent(getApplicationContext(), NotificationService.class);
				intent.putExtra("what", "");
				startService(intent);
				finish();
			} catch (Exception e) {
				logError(e);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * If bound, sends code 251 with no arg or replyTo. It then undoes onResume by unregistering
	 * the receiver and clearing the ads, each in its own try block so one failure does not skip
	 * the rest.
	 */
	@Override
	protected void onPause() {
		logDebug(FileUtils.lookupMessage(""));
		if (serviceMessenger != null) try {
			Message message = Message.obtain();
			message.what = 251;
			serviceMessenger.send(message);
		} catch (Exception e) {
			logError(e);
		}
		try {
			unregisterReceiver(statusReceiver);
		} catch (Exception e) {
			logError(e);
		}
		try {
			clearAds();
		} catch (Exception e) {
			logError(e);
		}
		try {
			super.onPause();
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * When an exit was requested, this only finishes. Otherwise it marks this screen active, binds
	 * the service, registers the receiver and reloads the settings. It sends code 250 only if
	 * already bound; on the first resume, registration instead happens when the service connects.
	 * If sending 250 fails, the list is redrawn directly.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		logDebug(FileUtils.lookupMessage(""));
		try {
			if (ViewConstants.exitRequested) {
				finish();
				logDebug(FileUtils.lookupMessage(""));
				return;
			}
			AppConfig.init(getApplicationContext());
			if (logger == null) logger = AppConfig.defaultLogger;
			// exitIfNeeded compares activeScreen with logTag by content, so a copy serves as well
			// as the original string.
			ViewConstants.activeScreen = new String(logTag);
			startAndBindService();
			registerReceiver(statusReceiver, intentFilter);
			loadExtensions();
			loadVolume();
			if (serviceMessenger != null) try {
				Message message = Message.obtain();
				message.what = 250;
				serviceMessenger.send(message);
			} catch (Exception e) {
				logError(e);
				refreshList();
			}
		} catch (Exception e) {
			logError(e);
		}
		try {
			loadAd();
		} catch (Exception e) {
			logError(e);
			throw e;
		}
	}

	/**
	 * When the service is already bound, only the registration is resent, so the service gets the
	 * current replyTo. Otherwise the service is both started, so it keeps running after an unbind,
	 * and bound with BIND_AUTO_CREATE.
	 */
	private void startAndBindService() {
		try {
			if (serviceIntent != null && serviceMessenger != null) sendRegister();
			else {
				logDebug(FileUtils.lookupMessage(""));
				serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
				startService(serviceIntent);
				logDebug(FileUtils.lookupMessage(""));
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				logDebug(FileUtils.lookupMessage(""));
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * exitIfNeeded runs after super.onStop, so the process can end once the screen is stopped.
	 */
	@Override
	protected void onStop() {
		logDebug(FileUtils.lookupMessage(""));
		try {
			super.onStop();
		} catch (Exception e) {
			logError(e);
		}
		exitIfNeeded();
	}


	/**
	 * Logs the trim level and the memory figures; no level gets special handling.
	 */
	@Override
	public void onTrimMemory(int level) {
		try {
			logInfo(String.format("", FileUtils.lookupMessage(""), level));
			logMemoryInfo();
			switch (level) {
				default:
					break;
			}
		} catch (Exception e) {
			logError(e);
		}
	}

}
