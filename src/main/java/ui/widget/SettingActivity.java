/*
 * Settings screen with two switches, shuffle and append-on-import, whose states are read from and
 * written to AppConfig.PlaylistDatabase, plus a bottom banner ad and a Messenger link to
 * NotificationService. onCreate inflates the layout and attaches the switch listeners. Each
 * onResume re-runs AppConfig.init, records logTag as ViewConstants.activeScreen, starts and binds
 * the service, reloads the switch states and loads a new banner. onPause destroys the banner, and
 * onStop ends the process when this screen is still the active one and no exit was requested. The
 * static logger, logTag and ViewConstants flags are shared with the nested IncomingHandler and
 * other screens.
 */
package ui.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.app.base.common.Logger;
import com.app.core.util.FileUtils;
import com.app.base.log.FileLogger;
import com.app.base.common.ViewConstants;
import com.app.player.config.AppConstants;
import com.support.license.LicenseChecker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.see4soft.soundplayer.R;
import app.config.AppConfig;

public class SettingActivity extends AppCompatActivity {
	/**
	 * Static so that IncomingHandler, which holds no activity reference, can log with it; it stays
	 * null until initTag runs.
	 */
	public static String logTag = null;
	public static Logger logger = null;
	private static String emptyString = "";
	/**
	 * Created by initMessenger; reply messages sent to replyMessenger are delivered to this
	 * handler.
	 */
	private IncomingHandler connectionHandler;
	private Switch playShuffleSwitch, appendImportSwitch;
	private Intent serviceIntent;
	private Messenger replyMessenger = null, serviceMessenger = null;
	/**
	 * The system calls these callbacks after bindService in startNotificationService succeeds and
	 * when the bound service's process goes away.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				logMessage(FileUtils.lookupMessage(""));
				// The reply messenger must exist before any message is sent, because the shuffle
				// listener sets it as replyTo.
				initMessenger();
				serviceMessenger = new Messenger(service);
			}
			catch (Exception ex) {
				logException(ex);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			logMessage(FileUtils.lookupMessage(""));
			// Both messengers are cleared, so the next initMessenger builds a new handler and the
			// next onResume binds again.
			serviceMessenger = null;
			if (connectionHandler != null) {
				connectionHandler.onDisconnect();
			}
			replyMessenger = null;
		}
	};

	public static void initTag() {
		logTag = FileUtils.lookupMessage("");
	}

	/**
	 * Runs from onStop: if no exit was requested and this screen is still recorded as active, the
	 * activity finishes, drops its binding and ends the whole process with code 0.
	 */
	private void exitIfTagMatches() {
		// Exit code
		try {
			if (!ViewConstants.exitRequested) {
				if (logTag.equals(ViewConstants.activeScreen)) {
					logMessage(FileUtils.lookupMessage(""));
					finish();
					logMessage(FileUtils.lookupMessage(""));
					releaseConnection();
					System.exit(0);
				}
			}
		}
		catch (Exception ex) {
			logException(ex);
		}
	}

	private void releaseConnection() {
		try {
			logMessage(FileUtils.lookupMessage(""));
			serviceMessenger = null;
			replyMessenger = null;
			if (connectionHandler != null) {
				connectionHandler.onDisconnect();
			}
			connectionHandler = null;
			// serviceIntent is non-null only while a bind is in place, so unbinding at most once
			// avoids the IllegalArgumentException Android throws for an unregistered connection;
			// onDestroy may call this after onStop already has.
			if (serviceIntent != null) {
				unbindService(serviceConnection);
				serviceIntent = null;
			}
		}
		catch (Exception ex) {
			logException(ex);
		}
	}

	private void initSettings() {
	}

	/**
	 * Each child is cast to AdView and destroyed before all children are removed; a child that is
	 * not an AdView fails its cast, is logged, and the loop continues.
	 */
	private void clearAds() {
		try {
			logMessage(FileUtils.lookupMessage(""));
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.bottomAddSetting);
			if (adLayout.getChildCount() > 0) {
				for (int i = (adLayout.getChildCount() - 1); i >= 0; i--) {
						try {
						AdView adView = (AdView) adLayout.getChildAt(i);
						adView.destroy();
					}
					catch (Exception ex) {
						logException(ex);
					}
				}
				adLayout.removeAllViews();
			}
		}
		catch (Exception ex) {
			logException(ex);
		}
	}

	private void loadAds() {
		try {
			// Clearing first keeps repeated onResume calls from stacking banners in the layout.
			clearAds();
			MobileAds.initialize(getApplicationContext(), AppConfig.ConfigKeys.appId);
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.bottomAddSetting);
			if (adLayout.getChildCount() > 0) {
				adLayout.removeAllViews();
			}
			AdView adView = new AdView(getApplicationContext());
			adView.setAdSize(AdSize.g);
			adView.setAdUnitId(AppConfig.ConfigKeys.adUnitId);
			AdRequest adRequest = new AdRequest.Builder().build();
			// The banner fills the layout before loadAd starts the request.
			adLayout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			adView.loadAd(adRequest);
		}
		catch (Exception ex) {
			logException(ex);
		}
	}

	/**
	 * setChecked calls the listeners attached in onCreate only when the state actually changes, so
	 * a reload can write the stored value back and send the shuffle message.
	 */
	private void refreshSwitches() {
		loadShuffleSetting();
		refreshDisplay();
		loadImportSetting();
	}

	private void refreshDisplay() {
	}

	private void loadShuffleSetting() {
		try {
			playShuffleSwitch.setChecked(AppConfig.PlaylistDatabase.getBooleanSetting(AppConstants.shuffleKey));
		}
		catch (Exception ex) {
			logException(ex);
		}
	}

	private void setShuffleListener() {
		playShuffleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				try {
					// The boolean is stored as text by concatenating it with emptyString.
					AppConfig.PlaylistDatabase.setSetting(AppConstants.shuffleKey, checked + emptyString);
				}
				catch (Exception ex) {
					logException(ex);
				}
				try {
					// Code 253 is sent with replyMessenger as replyTo. If the service is not yet
					// connected, serviceMessenger is null, send throws, and the error is logged
					// after the setting has already been saved.
					Message msgObj = Message.obtain();
					msgObj.replyTo = replyMessenger;
					msgObj.what = 253;
					serviceMessenger.send(msgObj);
				}
				catch (Exception ex) {
					logException(ex);
				}
			}
		});
	}
	
	private void setImportListener() {
		appendImportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					// Unlike shuffle, this setting is only saved; the service is not told.
					AppConfig.PlaylistDatabase.setSetting(AppConstants.appendImportKey, isChecked + emptyString);
				}
				catch (Exception ex) {
					logException(ex);
				}
			}
		});
	}

	private void loadImportSetting() {
		try {
			appendImportSwitch.setChecked(AppConfig.PlaylistDatabase.getBooleanSetting(AppConstants.appendImportKey));
		}
		catch (Exception ex) {
			logException(ex);
		}
	}

	/**
	 * Creates the handler and its messenger only once per connection; onServiceDisconnected and
	 * releaseConnection null replyMessenger to allow a rebuild.
	 */
	private void initMessenger() {
		if (replyMessenger == null) {
			connectionHandler = new IncomingHandler();
			replyMessenger = new Messenger(connectionHandler);
		}
	}

	private void startNotificationService() {
		try {
			// Binds only when no bind has been started or the service is not yet connected.
			// startService runs first so the service keeps running after unbindService.
			if (serviceIntent == null || serviceMessenger == null) {
				// bind to notification service
				logMessage(FileUtils.lookupMessage(""));
				serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
				startService(serviceIntent);
				logMessage(FileUtils.lookupMessage(""));
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				logMessage(FileUtils.lookupMessage(""));
			}
		}
		catch (Exception ex) {
			logException(ex);
		}
	}

	/**
	 * Creates a FileLogger the first time it is needed. It then logs the message and each stack
	 * frame from the last index down to 0, so the outermost caller is written first and the throw
	 * site last.
	 */
	public void logException(Exception ex) {
		if (logger != null) {
			logger.error(logTag, ex.getMessage());
		}
		else {
			logger = new FileLogger(getApplicationContext(), FileUtils.lookupMessage(""));
			logger.info(logTag, FileUtils.lookupMessage(""));
			logger.error(logTag, ex.getMessage());
		}
		try {
			if (ex.getStackTrace() != null) {
				if (ex.getStackTrace().length > 0) {
					for (int i = ex.getStackTrace().length - 1; i >= 0; i--) {
						// A per-frame catch lets one failing frame skip without stopping the rest.
						try {
							logger.debug(logTag, String.format("", ex.getStackTrace()[i].getClassName(), ex.getStackTrace()[i].getMethodName(), ex.getStackTrace()[i].getFileName(), ex.getStackTrace()[i].getLineNumber()));
						}
						catch (Exception exx) {
							// Do nothing
						}
					}
				}
			}
		}
		catch (Exception exx) {
			// Do nothing
		}
	}

	/**
	 * Logs at debug level, lazily creating the same FileLogger as logException.
	 */
	public void logMessage(String message) {

		if (logger != null) {
			logger.debug(logTag, message);
		}
		else {
			logger = new FileLogger(getApplicationContext(), FileUtils.lookupMessage(""));
			logger.info(logTag, FileUtils.lookupMessage(""));
			logger.debug(logTag, message);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LicenseChecker.isLicensed(this)) {
			logMessage(FileUtils.lookupMessage(""));
		}
		else {
			LicenseChecker.checkLicense(getApplication());
			try {
				setContentView(R.layout.activity_setting);
				// Shows the up arrow that onOptionsItemSelected treats as finish.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				AppConfig.init(getApplicationContext());
				if (logger == null) {
					logger = AppConfig.defaultLogger;
				}
				initTag();
				LinearLayout homeLayout = (LinearLayout) findViewById(R.id.home_layout);
				homeLayout.setBackgroundColor(Color.GRAY);
				initSettings();
				playShuffleSwitch = (Switch) findViewById(R.id.switch_play_shuffle);
				appendImportSwitch = (Switch) findViewById(R.id.switch_append_import);
				// Listeners are attached before onResume first loads the switch states.
				setShuffleListener();
				setImportListener();
			}
			catch (Exception ex) {
				logException(ex);
			}
		}
	}

	@Override
	protected void onDestroy() {
		logMessage(FileUtils.lookupMessage(""));
		try {
			super.onDestroy();
		}
		catch (Exception ex) {
			logException(ex);
		}
		try {
			// When an exit is pending, the binding is released and the process ends here;
			// otherwise only the release below runs.
			if (ViewConstants.exitRequested) {
				releaseConnection();
				System.exit(0);
			}
		}
		catch (Exception ex) {
		}
		releaseConnection();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);			
		}
		return handled;
	}

	@Override
	protected void onPause() {
		logMessage(FileUtils.lookupMessage(""));
		try {
			clearAds();
		}
		catch (Exception ex) {
			logException(ex);
		}
		try {
			super.onPause();
		}
		catch (Exception ex) {
			logException(ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		logMessage(FileUtils.lookupMessage(""));
		try {
			// A pending exit finishes the screen and returns before binding, reloading or loadAds.
			if (ViewConstants.exitRequested) {
				finish();
				logMessage(FileUtils.lookupMessage(""));
				return;
			}
			else {
				AppConfig.init(getApplicationContext());
				if (logger == null) {
					logger = AppConfig.defaultLogger;
				}
				// onStop compares this value with logTag to decide whether to end the process; if
				// logTag is null, this throws and the rest of the block is skipped.
				ViewConstants.activeScreen = new String(logTag);
				startNotificationService();
				refreshSwitches();
			}
		}
		catch (Exception ex) {
			logException(ex);
		}
		try {
			loadAds();
		}
		catch (Exception ex) {
			logException(ex);
			throw ex;
		}
	}

	@Override
	protected void onStop() {
		logMessage(FileUtils.lookupMessage(""));
		try {
			super.onStop();
		}
		catch (Exception ex) {
			logException(ex);
		}
		exitIfTagMatches();
	}

	/**
	 * Static, so it can hold no reference to the activity; it reaches only the static logger and
	 * logTag.
	 */
	static class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					// Replies with code 253, the code the shuffle listener sends, are accepted and
					// ignored; other codes go to Handler's default.
					case 253: {
						// Do nothing
						break;
					}
					default:
						super.handleMessage(msg);
				}
			}
			catch (Exception ex) {
				if (logger != null) {
					logger.error(logTag, ex.getMessage());
				}
			}
		}

		public void onDisconnect() {
		}
	};
}
