/*
 * Runs as a long-lived service that draws a custom status bar as a system overlay window and
 * drives the tablet's lock countdown, server connection and content updates behind it. A Timer
 * fires once a second and posts timeRunnable to timeHandler, so each tick runs on that handler's
 * Looper. The tick drains queued WebSocket messages, steps the service's countdowns and starts
 * queued updates. Battery, Wi‑Fi and ad-showtime broadcasts update static state that the tick and
 * the bar read, and server events go out as broadcasts on BROADCAST_ACTION. Updates run one at a
 * time from the requests list, and each download, install or uninstall callback moves on to the
 * next item.
 */
package cz.draviria.tablendlauncher.services;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.draviria.tablendlauncher.AppsFragment;
import cz.draviria.tablendlauncher.InstallAppCallback;
import cz.draviria.tablendlauncher.InstallAppTask;
import cz.draviria.tablendlauncher.LauncherActivity;
import cz.draviria.tablendlauncher.LauncherConstant;
import cz.draviria.tablendlauncher.R;
import cz.draviria.tablendlauncher.UninstallAppCallback;
import cz.draviria.tablendlauncher.UninstallAppTask;
import cz.draviria.tablendlauncher.conn.DownloadAdProgressCallback;
import cz.draviria.tablendlauncher.conn.DownloadAdTask;
import cz.draviria.tablendlauncher.conn.DownloadApkProgressCallback;
import cz.draviria.tablendlauncher.conn.DownloadApkResult;
import cz.draviria.tablendlauncher.conn.DownloadApkTask;
import cz.draviria.tablendlauncher.conn.DownloadWSSAccessCallback;
import cz.draviria.tablendlauncher.conn.DownloadWSSAccessTask;
import cz.draviria.tablendlauncher.conn.DownloadWallpaperProgressCallback;
import cz.draviria.tablendlauncher.conn.DownloadWallpaperTask;
import cz.draviria.tablendlauncher.conn.WSSAccessInfo;
import cz.draviria.tablendlauncher.conn.socket.WebSocketClient;
import cz.draviria.tablendlauncher.events.MetadataEvent;
import cz.draviria.tablendlauncher.events.UnblockEvent;
import cz.draviria.tablendlauncher.events.objects.AdObject;
import cz.draviria.tablendlauncher.events.objects.AppObject;
import cz.draviria.tablendlauncher.events.objects.WallpaperObject;
import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;
import cz.draviria.tablendlauncher.sound.SoundFactory;
import cz.draviria.tablendlauncher.utils.AutoCloseAlertDialog;
import cz.draviria.tablendlauncher.utils.FontLoader;
import cz.draviria.tablendlauncher.utils.ScreenRefreshActivity;
import cz.draviria.tablendlauncher.utils.SecurityUtil;
import cz.draviria.tablendlauncher.utils.StringsArrayUtil;
import cz.draviria.tablendlauncher.utils.SystemInfo;
import cz.draviria.tablendlauncher.utils.WampMessageProvider;
import cz.draviria.tablendlauncher.utils.WampMessageReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Most state is static, so it outlives a single instance, while the callbacks implemented here
 * receive the results of the download, install and uninstall tasks that this service starts.
 * Counters named as timeouts or timers are counted in ticks of UPDATE_PERIOD, so in seconds.
 */
public class HUD extends Service implements DownloadWSSAccessCallback, DownloadWallpaperProgressCallback, DownloadAdProgressCallback, DownloadApkProgressCallback, InstallAppCallback, UninstallAppCallback {

	private static final String TAG = "HUDService";
	/**
	 * Single action for every broadcast sent from here; receivers tell the requests apart by which
	 * boolean extra is set, such as requestLockTablet or showAd.
	 */
	public static final String BROADCAST_ACTION = "cz.draviria.tablendlauncher.services.command";
	/**
	 * Name passed both to DownloadApkTask as its target and to InstallAppTask as its source, so an
	 * update handles one APK at a time.
	 */
	private static final String TEMP_APK_FILE_NAME = "tmp.apk";
	/**
	 * SharedPreferences file name used by both loadPreferences and savePreferences; the two must
	 * agree or persisted state is lost.
	 */
	private static final String SETTINGS_STORE_NAME = "b92cc1d8c5eb1aecc3bf91ef8da24d0a";	
	
	static ImageButton btn_system_bar_hide_show;
	static RelativeLayout rl_system_bar;
	
	/**
	 * Guards against adding the same view to the WindowManager twice or removing one that is not
	 * attached; every add and remove of barView goes through this flag.
	 */
	private static boolean isBarViewAdded = false;
	private static boolean isBrightnessViewAdded = false;
	
	static WindowManager wm = null;
	static View barView, brightnessView;
	static LayoutInflater inflater;	
	private static final long UPDATE_PERIOD = 1000;
	/**
	 * Handoff from the WebSocket listener to the tick: onMessage adds here from whatever thread
	 * delivers it, and timeRunnable polls it empty on the handler's thread. Using a concurrent
	 * queue is what makes that cross-thread handoff work without locks.
	 */
	private static final ConcurrentLinkedQueue<String> WSS_MESSAGES = new ConcurrentLinkedQueue<String>();
	private static Timer timer;
	private static int Last_battery_status = 0;
	private static boolean isVisible = true;	
	static ImageView iv_battery_icon;
	/**
	 * Every tick is posted here from the Timer thread, so view updates and shared counters are
	 * touched on this handler's Looper and not on the Timer thread.
	 */
	final static android.os.Handler timeHandler = new android.os.Handler();
	static TextView tv_time;
	static TextView tv_unlocked_for_label, tv_unlocked_for_time_out;
	private static CharSequence timeText = "";
	private static String unlocked_time_out = "";
	private static float brightnessLevel = 1.0f;
	private static final float BRIGHTNESS_STEP = 0.1f;
	/**
	 * Epoch-millisecond deadline of the current unlock; 0 means no countdown runs. It is
	 * persisted, so a countdown survives a restart of the service.
	 */
	private static long lock_time_out = 0;
	/**
	 * When true the overlay is sized to the full screen height so the time and Wi‑Fi panel fits;
	 * every rebuild of barView reads it.
	 */
	private static boolean isTimeSyncWifiPanel = false;
	private static final int BATTERY_STATUS_UNDEFINED = 0;
	private static final int BATTERY_STATUS_CHARGING = 1;
	private static final int BATTERY_STATUS_NOT_CHARGING = 2;
	public static boolean isCharging = false;
	private static int batteryLevel = 0;
	private static boolean isWifiEnabled = false;
	private static boolean isWifiConnected = false;
	private static String wifiSSID = "";
	/**
	 * Signal strength shifted by +100 from dBm, so -70 dBm becomes 30; refreshWifiNotif picks the
	 * icon from this value.
	 */
	private static int wifiRssi = 0;
	/**
	 * Ticks left before the brightness popup hides; each button press resets it to
	 * BRIGHTNESS_DIALOG_TIMEOUT.
	 */
	private static int brightness_dialog_timer = 0;
	private static final int BRIGHTNESS_DIALOG_TIMEOUT = 3;
	/**
	 * Ticks before the first no-connection warning while unlocked; after a warning it restarts at
	 * 30, and it goes back to 10 as soon as the condition clears.
	 */
	private static int noConnUnlockedTimer = 10;
	
	private static WebSocketClient webSocketClient = null;
	private IBinder hudBinder;
	private static WSSAccessInfo wssAccessInfo = null;
	/**
	 * Ticks until the next authentication or connect attempt; 5 after a disconnect or error, 30
	 * after an authentication request or a failure.
	 */
	private static int wssAccessConnTimeout = 5;
	/**
	 * Index of the next server URL in wssAccessInfo; getNextWSSUrl increments it after each pick,
	 * so it is one past the URL now in use.
	 */
	private static int wssUrlIndex = 0;
	private static boolean isWssConnected = false;
	/**
	 * Ticks until the next status message; starts at 5 after connecting, then 300 (five minutes)
	 * after each send.
	 */
	private static int heartbeatEventTimeout = 5;
	private static String tabletHash = null;
	/**
	 * Ticks between checks for the request file in checkFileFromADB.
	 */
	private static int adbCheckTimeout = 60;
	
	private static LinearLayout llBrightnessControl = null;
	private static ProgressBar pbBrightnessLevel = null;
	private static TextView tvBrightnessValue = null;
	private static boolean isBrightnessDialog = false;

	private static android.os.Handler handler;
	
	public static boolean isUpdating = false;
	/**
	 * Update queue of AppObject, AdObject and WallpaperObject items; index 0 is the item in
	 * progress and stays in the list until its completion callback removes it.
	 */
	private static ArrayList<Object> requests;
	/**
	 * Ticks between ad displays; -1 means ads are off, which the tick tests as "adDelay > 0".
	 */
	private static int adDelay = -1;
	/**
	 * Ticks left until the next ad; it only counts down while idle, connected and unlocked, and it
	 * is set to Integer.MAX_VALUE while new ad media downloads.
	 */
	private static int adTimeout = 0;
	private static String adCampaignName = "";
	/**
	 * Metadata request periods in ticks: 60 for the short delay and 1800 (thirty minutes) for the
	 * normal delay; the first request after start uses the short one.
	 */
	private static int reqShortMetaDelay = 1 * 60;
	private static int reqMetaDelay = 30 * 60;
	private static int reqMetaTimeout = reqShortMetaDelay;
	/**
	 * Update entry for the launcher's own package, held aside from the queue and handled only
	 * after the uninstall step finishes.
	 */
	private static AppObject launcherUpdateObject = null;
	
	
	/**
	 * Packages confirmed in the current update, each wrapped in brackets such as "[a][b]"; it is
	 * handed to UninstallAppTask as the set to keep.
	 */
	private static String _installedPackages = "";
	private static String _lastWallpaperUri = "";
	private static String _lastAdUri = "";
	/**
	 * Id of the last metadata call; it is passed to every WampMessageReceiver.analyze call and
	 * persisted in preferences.
	 */
	private static String _lastRPCCallId = "";
	
	/**
	 * One tick of the service, posted once a second from the Timer. Order matters: incoming
	 * messages are handled first so events queued since the last tick can fill the update list
	 * before the update check below starts on it.
	 */
	final Runnable timeRunnable = new Runnable() {
		public void run() {

			String message;
			// Drains every message received since the last tick; messages that analyze turns into
			// null are dropped.
			while ((message = WSS_MESSAGES.poll()) != null) {
				Object eventObject = WampMessageReceiver.analyze(message, _lastRPCCallId, tabletHash);
				if (eventObject != null) {
					processEventObject(eventObject);
				}
			}
			
			// Reconnect path: after wssAccessConnTimeout ticks with Wi‑Fi up, either fetch access
			// info over HTTP or, once it is held, try the next server URL.
			if (!isWssConnected) {
				if (wssAccessConnTimeout > 0)
					wssAccessConnTimeout -= 1;

				if ((wssAccessConnTimeout == 0) && isWifiConnected) {

					// No access info yet: request it unless a request is already running, then
					// wait 30 ticks; callAfterDownloadFinished fills wssAccessInfo or sets the
					// retry delay.
					if (wssAccessInfo == null) {

						if (!DownloadWSSAccessTask.isConnecting()) {
							// The hash is recomputed before each authentication so that it
							// reflects the current security key, which setSecurityKey may have
							// changed.
							tabletHash = SecurityUtil.getAuthHash(SystemInfo.getWifiMAC(getApplicationContext(), true), LauncherConstant.SECURITY_KEY, "SHA-256");
							// AUTHENTICATE TABLET TO TABLEND
							Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "HTTP(S)", "Getting auth (wifi_mac: "+SystemInfo.getWifiMAC(getApplicationContext(), false)+", security_key: ***)> "+DownloadWSSAccessTask.getAuthUrl(tabletHash)), AppsFragment.handler);
							DownloadWSSAccessTask downloadWSSAccessTask = new DownloadWSSAccessTask(getApplicationContext(), HUD.this);
							downloadWSSAccessTask.execute(new String[] { tabletHash });
							// Waits 30 ticks before the next attempt, giving the access task time
							// to report back.
							wssAccessConnTimeout = 30;
						}

					} else {

						// A null URL means every server in the list has been tried, so access info
						// is dropped and the cycle restarts with a new authentication after 30
						// ticks. For example, with two URLs: url 0, error, url 1, error, then
						// null.
						String wssUrl = getNextWSSUrl();
						Log.v("CONNECTING TO> ", "");
						if (wssUrl == null) {

							webSocketClient = null;
							wssAccessInfo = null;
							isWssConnected = false;
							wssAccessConnTimeout = 30;

						} else {


							// A client is built only when none exists; the listener's disconnect
							// and error handlers null it, so each retry builds a fresh one for the
							// next URL.
							if (webSocketClient == null) {
								final List<BasicNameValuePair> extraHeaders = Arrays.asList(
										new BasicNameValuePair("Cookie", "session=" + wssAccessInfo.getAccessToken()),
										new BasicNameValuePair("Sec-WebSocket-Protocol", "wampv1"));
								webSocketClient = new WebSocketClient(URI.create(wssUrl), wssListener, extraHeaders);
							}
							// ESTABLISH WSS TUNNEL TO TABLEND
							webSocketClient.connect();
						}

					}

				}

			} else {
				
				// Connected path: heartbeat, then the periodic metadata request.
				if (heartbeatEventTimeout > 0)
					heartbeatEventTimeout -= 1;
				
				if (heartbeatEventTimeout == 0) {
					// While an update runs the periodic status carries the update-start code in
					// place of the heartbeat code, so the server keeps seeing the update state.
					sendWSSMessage(WampMessageProvider.getTabletStatusMessage(getApplicationContext(), isUpdating?WampMessageProvider.EVENT_CODE_UPDATE_START:WampMessageProvider.EVENT_CODE_HEARTBEAT)); // READY
					heartbeatEventTimeout = 5 * 60;
				}
				
				// The metadata countdown only advances while the tablet is locked and no update
				// runs; when it drops below 1, invokeUpdateCall sends the call and resets it to
				// reqMetaDelay.
				if (reqMetaDelay > 0) {
					if(LauncherActivity.isLocked) {
						if (isUpdating == false) {
							reqMetaTimeout -= 1;
						}
						if(reqMetaTimeout < 1) {
							invokeUpdateCall();
						}
					}
				}
				
				
			}

			// Every 60 ticks, checks for a request file dropped on storage and feeds it through
			// the same event handling as socket messages.
			adbCheckTimeout -= 1;
			if (adbCheckTimeout < 1) {
				adbCheckTimeout = 60;
				checkFileFromADB();
			}
			
			refreshTimeAndLockCountDown();

			// Starts an update when items are queued and none is running; isUpdating stays true
			// until processNextUpdateMetadata empties the queue, so this branch fires only once
			// per batch.
			if ((requests.size() > 0) && (!isUpdating)) {
				Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Update started..."), AppsFragment.handler);
				isUpdating = true;
				sendWSSMessage(WampMessageProvider.getTabletStatusMessage(getApplicationContext(), WampMessageProvider.EVENT_CODE_UPDATE_START)); // UPDATING
				heartbeatEventTimeout = 5 * 60;
				processNextUpdateMetadata(true);
			}
			
			
			// Ads run only when adDelay is positive. The timeout pauses during an ad, an update,
			// admin mode, a lost connection or a lock, and each time it falls below 1 it resets
			// and requests the ad.
			if (adDelay > 0) {
				if (LauncherActivity.isAdRunning == false && isUpdating == false && LauncherActivity.isAdminMode == false && isWssConnected && LauncherActivity.isLocked == false) {
					adTimeout -= 1;
				}
				if (adTimeout < 1) {
					adTimeout = adDelay;
					sendShowAdvertisementRequest();
				}
			}
			
			// With Wi‑Fi on but not connected during an unlock, a warning shows after 10 ticks and
			// then every 30; any other state resets the timer to 10.
			if (isWifiEnabled && !isWifiConnected  && lock_time_out > 0 && LauncherActivity.isLocked == false && LauncherActivity.isAdminMode == false) {
				noConnUnlockedTimer -= 1;
				if (noConnUnlockedTimer < 1) {
					noConnUnlockedTimer = 30;
					showWarningDialog(HUD.this.getResources().getString(R.string.lbl_legal_conditions_warning), HUD.this.getResources().getString(R.string.txt_legal_conditions_warning_message), 10);
				}
			} else {
				noConnUnlockedTimer = 10;
			}
			
		}
	};

	/**
	 * Battery updates: sets the bar icon, forces a lock when charging starts during an unlock
	 * countdown, and reports charging changes to the server. Because ACTION_BATTERY_CHANGED is
	 * sticky, registering delivers the current state at once.
	 */
	BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int status;
			batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			SystemInfo.batteryLevel = batteryLevel;
			status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// Both full and charging count as charging, so a tablet that stays on a charger after
			// filling up still counts as docked.
			isCharging = (status == BatteryManager.BATTERY_STATUS_FULL) || (status == BatteryManager.BATTERY_STATUS_CHARGING);
			if (isCharging) {

				// Charging during an unlock ends the countdown and asks the launcher to lock.
				if (lock_time_out > 0) {
					resetLockCountDown();
					sendLockTabletRequest();
				}
				
				iv_battery_icon.setImageResource(R.drawable.battery_level_charging);
				
			} else {
				
				// Each battery update while not charging broadcasts requestUnlockTablet after 100
				// ms.
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
					 public void run() { 
						 Intent intent = new Intent(BROADCAST_ACTION);
						 intent.putExtra("requestUnlockTablet", true);
						 HUD.this.sendBroadcast(intent);
					 } 
				}, 100); 
				
				// These checks are not exclusive and later matches overwrite earlier ones: 20
				// first sets the empty icon and then the 25 icon, so only levels below 15 keep the
				// empty icon.
				if (batteryLevel < 25)
					iv_battery_icon.setImageResource(R.drawable.battery_level_0);
				if (batteryLevel >= 15 && batteryLevel < 40)
					iv_battery_icon.setImageResource(R.drawable.battery_level_25);
				if (batteryLevel >= 40 && batteryLevel < 65)
					iv_battery_icon.setImageResource(R.drawable.battery_level_50);
				if (batteryLevel >= 65 && batteryLevel < 90)
					iv_battery_icon.setImageResource(R.drawable.battery_level_75);
				if (batteryLevel >= 90)
					iv_battery_icon.setImageResource(R.drawable.battery_level_100);
				
			}
			
			// The first reading only records the state; later readings send TABLET_IN or
			// TABLET_OUT just when charging flips, not on every level change.
			if (Last_battery_status == BATTERY_STATUS_UNDEFINED) {
				Last_battery_status = isCharging?BATTERY_STATUS_CHARGING:BATTERY_STATUS_NOT_CHARGING;
			} else {
				
				if ((Last_battery_status == BATTERY_STATUS_CHARGING && !isCharging) || (Last_battery_status == BATTERY_STATUS_NOT_CHARGING && isCharging)) {
					Last_battery_status = isCharging?BATTERY_STATUS_CHARGING:BATTERY_STATUS_NOT_CHARGING;
					int tabletStatus = isCharging?WampMessageProvider.EVENT_CODE_TABLET_IN:WampMessageProvider.EVENT_CODE_TABLET_OUT; // CHARGING / DISCHARGING							
					sendWSSMessage(WampMessageProvider.getTabletStatusMessage(getApplicationContext(), tabletStatus));
				}			
				
			}
		}

	};
	/**
	 * Wi‑Fi updates: records enabled, connected, SSID and shifted RSSI, clearing the last two when
	 * not connected, then redraws the Wi‑Fi indicators.
	 */
	BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager connectivityManager;
			NetworkInfo mWifi;

			WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
			isWifiEnabled = wm.isWifiEnabled();

			if (isWifiEnabled) {
				connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
				mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Uses the Wi‑Fi NetworkInfo from ConnectivityManager, so "connected" means an
				// established Wi‑Fi network rather than just radio power.
				isWifiConnected = mWifi.isConnected();
				if (isWifiConnected) {
					
					wifiSSID = wm.getConnectionInfo().getSSID();
					// Adds 100 so dBm values map to a small positive scale; -45 dBm becomes 55,
					// the threshold for the full-strength icon.
					wifiRssi = wm.getConnectionInfo().getRssi() + 100;
					
				} else {					
					wifiRssi = 0;
					wifiSSID = "";
				}
			} else {				
				isWifiConnected = false;
				wifiRssi = 0;
				wifiSSID = "";
			}

			refreshWifiNotif();
		}

	};
	
	/**
	 * Receives the showtime broadcast after an ad finishes and reports the shown time with the
	 * current campaign name.
	 */
	BroadcastReceiver mAdShowtimeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Clearing the flag lets the ad countdown in the tick run again.
			LauncherActivity.isAdRunning = false;
			int showtime = intent.getIntExtra("showtime", 0);
			Log.v("BROADCAST RECEIVED", "SHOWTIME="+String.valueOf(showtime));
			
			// A zero or missing showtime sends no tracking message.
			if (showtime > 0) {
				sendWSSMessage(WampMessageProvider.getTabletAdsTrackMessage(getApplicationContext(), adCampaignName, showtime));
			}
			
		}

	};

	/**
	 * WebSocket callbacks: state flags are set directly, view work is posted to handler, and
	 * incoming text is queued for the tick.
	 */
	private WebSocketClient.Listener wssListener = new WebSocketClient.Listener() {

		@Override
		public void onConnect() {
			isWssConnected = true;
			heartbeatEventTimeout = 5;
			// View updates are posted to handler, created in handleStart, so they run on its
			// thread whichever thread delivers the callback.
			handler.post(new Runnable() {

	        	public void run() {
	        		refreshServiceConnNotif();
	        	}			

	        });
			// The subscribe message goes one second after connecting, through the same send path
			// as every other message.
			handler.postDelayed(new Runnable() { 
		         public void run() {
		        	 sendWSSMessage(WampMessageProvider.getTabletUnblockSubscribeMessage(tabletHash));
		         } 
	        }, 1000); 
			
			// Uses wssUrlIndex - 1 because getNextWSSUrl already moved past the URL in use; after
			// connecting to the first URL the index is 1.
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "WSS", "Connected to " + wssAccessInfo.getWssAddr()[wssUrlIndex - 1]), AppsFragment.handler);
			Log.d(TAG, "Connected!");
		}

		@Override
		public void onMessage(String message) {
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "WSS", "Received:\n" + message), AppsFragment.handler);
			Log.d(TAG, String.format("Got string message! %s", message));
			// Parsing is left to the next tick; only the queue is touched here.
			WSS_MESSAGES.add(message);
		}

		@Override
		public void onMessage(byte[] data) {
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "WSS", "Binary message"), AppsFragment.handler);
			Log.d(TAG, "Got binary message!");
		}

		@Override
		public void onDisconnect(int code, String reason) {
			// Dropping the client and setting a 5-tick timeout makes the tick try the next URL
			// from the list after about five seconds.
			isWssConnected = false;
			handler.post(new Runnable() {

	        	public void run() {
	        		refreshServiceConnNotif();
	        	}			

	        });
			webSocketClient = null;
			wssAccessConnTimeout = 5;
			
			String msg = String.format("Disconnected! Code: %d Reason: %s", code, reason);
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "WSS", msg), AppsFragment.handler);
			Log.d(TAG, msg);
		}

		@Override
		public void onError(Exception error) {
			// Same reset as a disconnect: no client and a 5-tick wait before the tick tries the
			// next URL.
			isWssConnected = false;
			if (webSocketClient.isConnected()) {
				webSocketClient.disconnect();
			}
			webSocketClient = null;
			wssAccessConnTimeout = 5;
			
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "WSS", "Error! " + error.toString()), AppsFragment.handler);
			Log.e(TAG, "Error!", error);
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();

		handleStart();

	}

	/**
	 * Startup sequence: restore preferences, ensure a security key, derive the tablet hash, then
	 * build and attach the overlay, start the 1-second timer and register the receivers.
	 */
	private void handleStart() {
		
		// Runs first because it calls LauncherConstant.loadConstant, which must happen before
		// SECURITY_KEY is tested below.
		loadPreferences();
		new File(Environment.getExternalStorageDirectory().getPath() + "/.tablend/.icons").mkdirs();
		
		if (hudBinder == null) {
			hudBinder = new LocalBinder();
		}
		
		// A fresh key is created only when none was loaded; creating it also writes it to
		// preferences and to storage.
		if (LauncherConstant.SECURITY_KEY == null) {
			// CREATE RANDOM SECURITY KEY
			createSecurityKey();
		}
		
		// Created here, on the thread that runs onCreate, so posts from the socket listener land
		// on that thread.
		handler = new android.os.Handler();
		requests = new ArrayList<Object>();
		requests.clear();
		
		// Hash of the Wi‑Fi MAC and the security key with SHA-256; it identifies the tablet in
		// subscribe, unblock and message analysis.
		tabletHash = SecurityUtil.getAuthHash(SystemInfo.getWifiMAC(getApplicationContext(), true), LauncherConstant.SECURITY_KEY, "SHA-256");
		
		setScreenBrightness(brightnessLevel);
		
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		
		// Height is the full screen while the time and Wi‑Fi panel is open, otherwise the bar
		// height dimension scaled by display density.
		int height = (isTimeSyncWifiPanel)?size.y:Math.round(getApplicationContext().getResources().getDisplayMetrics().density * (int) getResources().getDimension(R.dimen.system_bar_height));

		// A system alert window that is never focusable and not touch modal, so touches outside it
		// reach the apps beneath and it never takes key input.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
			   WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
			   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
			   WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
			   PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;		

		inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

		barView = inflater.inflate(R.layout.hud, null);
		tv_unlocked_for_label = (TextView) barView.findViewById(R.id.tv_unlocked_for_label);
		tv_unlocked_for_label.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
		tv_unlocked_for_time_out = (TextView) barView.findViewById(R.id.tv_unlocked_for_time_out);
		tv_unlocked_for_time_out.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
		tv_time = (TextView) barView.findViewById(R.id.tv_time);
		tv_time.setTypeface(FontLoader.getTypeface(this, Typeface.ITALIC));
		rl_system_bar = (RelativeLayout) barView.findViewById(R.id.rl_system_bar);

		btn_system_bar_hide_show = (ImageButton) barView.findViewById(R.id.btn_hide_show_system_bar);
		setButtonActions(barView);
		refreshWifiNotif();
		refreshServiceConnNotif();
		
		// The flag keeps a second start from attaching the same view twice.
		if (isBarViewAdded == false) {
			wm.addView(barView, params);
			isBarViewAdded = true;
		}

		// The timer only posts the tick; all work happens in timeRunnable on timeHandler, once
		// every UPDATE_PERIOD milliseconds starting at once.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				refreshTimeLabel();

			}

		}, 0, UPDATE_PERIOD);

		// Receivers are registered after barView and the battery icon exist, because the sticky
		// battery intent arrives right away and its handler sets that icon.
		registerBatteryReceiver();
		registerWifiReceiver();
		registerShowtimeReceiver();
		
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "ADVERTISEMENT", "adDelay="+String.valueOf(adDelay)+", adTimeout="+String.valueOf(adTimeout)+", adCampaignName="+adCampaignName), AppsFragment.handler);
		

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns START_NOT_STICKY, so the system does not recreate the service after killing it;
		// all setup happens in onCreate.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Sets the unlock deadline to now plus time_out milliseconds and persists it; 3600000 unlocks
	 * for one hour. The tick then shows and counts it down.
	 */
	public void unlockFor(long time_out) {

		Date d = new Date();
		lock_time_out = d.getTime() + time_out;
		savePreferences();
		Log.v("UNLOCK> ", "currentTime=" + String.valueOf(d.getTime()) + ", timeOutPeriod=" + String.valueOf(time_out) + ", totalTimeOut=" + String.valueOf(lock_time_out));

	}
	
	/**
	 * Ends an unlock countdown at once. The label is only made invisible if the layout has not set
	 * it to GONE, so that state is kept.
	 */
	public void resetLockCountDown() {
		lock_time_out = 0;
		if (tv_unlocked_for_label.getVisibility() != View.GONE) {
			tv_unlocked_for_label.setVisibility(View.INVISIBLE);
		}
		tv_unlocked_for_time_out.setVisibility(View.GONE);
		savePreferences();
	}
	
	/**
	 * Makes the next metadata request come after 60 locked ticks instead of the full delay.
	 */
	public void setShortUpdateTimeout() {
		reqMetaTimeout = reqShortMetaDelay;
	}

	/**
	 * Called from the Timer thread; it only hands the tick to timeHandler.
	 */
	private void refreshTimeLabel() {

		timeHandler.post(timeRunnable);

	}
	
	/** method for clients */
	public void invokeUpdateCall() {
		// A new call id is stored before sending so that the reply can be matched by analyze; it
		// is also persisted.
		_lastRPCCallId = SecurityUtil.getUniqueHash(getApplicationContext());
		sendWSSMessage(WampMessageProvider.getTabletCallMetapackageMessage(getApplicationContext(), _lastRPCCallId));
		// After a request, the next one waits the full 1800 locked ticks.
		reqMetaTimeout = reqMetaDelay;
		savePreferences();
	}

	/**
	 * Redraws the date and time and the unlock countdown, plays warning beeps, locks when the
	 * deadline passes, and hides the brightness popup when its timer runs out.
	 */
	private void refreshTimeAndLockCountDown() {

		Date d = new Date();
		SimpleDateFormat dayNameOut = new SimpleDateFormat("EEEE", Locale.getDefault());
		SimpleDateFormat dateOut = new SimpleDateFormat("dd/MM/yyyy");

		String dayName = dayNameOut.format(d);
		String dateString = dateOut.format(d);

		((TextView) barView.findViewById(R.id.tv_date_day_info)).setText(new StringBuilder(dayName).append("\n").append(dateString).toString());

		timeText = DateFormat.format("kk:mm", d.getTime());

		tv_time.setText(timeText);

		// Only runs while an unlock deadline is set.
		if (lock_time_out > 0) {

			long time_out_diff = lock_time_out - d.getTime();
			
			// A passed deadline is clamped to zero and cleared at once, so the lock request below
			// is sent only once.
			if (time_out_diff < 0) {
				time_out_diff = 0;
				lock_time_out = 0;
				savePreferences();
			}
			
			// Converts the remaining milliseconds to whole seconds; 3725000 ms becomes 3725 s,
			// shown below as "1:02:05", with hours unpadded and minutes and seconds padded to two
			// digits.
			time_out_diff /= 1000;

			long hh = time_out_diff / 3600;
			long mm = (time_out_diff % 3600) / 60;
			long ss = time_out_diff % 60;

			unlocked_time_out = new StringBuilder(String.valueOf(hh)).append(":").toString();
			if (mm < 10)
				unlocked_time_out += "0";
			unlocked_time_out += new StringBuilder(String.valueOf(mm)).append(":").toString();
			if (ss < 10)
				unlocked_time_out += "0";
			unlocked_time_out += String.valueOf(ss);

			if (tv_unlocked_for_label.getVisibility() != View.GONE)
				tv_unlocked_for_label.setVisibility(View.VISIBLE);
			tv_unlocked_for_time_out.setVisibility(View.VISIBLE);
			tv_unlocked_for_time_out.setText(unlocked_time_out);
			
			// Style by remaining seconds: above 45 normal, 16 to 45 warning, 15 and below
			// critical.
			if (time_out_diff > 45) {
				tv_unlocked_for_time_out.setTextAppearance(getApplicationContext(), R.style.status_text_hi_light_half);
			} else if (time_out_diff <= 45 && time_out_diff > 15) {		
				if (time_out_diff == 45) {
					showBar();
					SoundFactory.playBeepSound(getApplicationContext());
				}
				if (time_out_diff == 30) {
					SoundFactory.playBeepSound(getApplicationContext());
				}
				tv_unlocked_for_time_out.setTextAppearance(getApplicationContext(), R.style.status_text_warning_half);
			} else if (time_out_diff <= 15) {
				// The bar is brought back at 45 and 15 seconds so the user sees the countdown;
				// beeps sound at 45, 30, 15, 10 and each of the last 5 seconds.
				if (time_out_diff == 15) {
					showBar();
					SoundFactory.playBeepSound(getApplicationContext());
				}
				if (time_out_diff == 10) {
					SoundFactory.playBeepSound(getApplicationContext());
				}
				if (time_out_diff <= 5 && time_out_diff > 0) {
					SoundFactory.playBeepSound(getApplicationContext());
				}
				tv_unlocked_for_time_out.setTextAppearance(getApplicationContext(), R.style.status_text_critical_half);
			}

			// Zero means the deadline passed on this tick: hide the countdown and ask the launcher
			// to lock.
			if (time_out_diff <= 0) {

				if (tv_unlocked_for_label.getVisibility() != View.GONE)
					tv_unlocked_for_label.setVisibility(View.INVISIBLE);
				tv_unlocked_for_time_out.setVisibility(View.GONE);
				
				sendLockTabletRequest();

			}
		}

		// Brightness popup lifetime: counts down once per tick, and when it reaches zero
		// hideBrightnessDialog runs once.
		if (brightness_dialog_timer > 0) {

			brightness_dialog_timer -= 1;
			if (brightness_dialog_timer == 0) {
				hideBrightnessDialog();
			}
		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return hudBinder;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds the overlay for the new size, because the window size is fixed in its layout
		// params; the old view is removed first.
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		if (isBarViewAdded == true) {
			wm.removeView(barView);
			isBarViewAdded = false;
		}

		// Width is the full screen in pixels while the bar is shown, and only the toggle-button
		// width while it is hidden.
		int width = (isVisible)?Math.round(getApplicationContext().getResources().getDisplayMetrics().density * newConfig.screenWidthDp):Math.round(getApplicationContext().getResources().getDisplayMetrics().density * (int) getResources().getDimension(R.dimen.system_bar_button_width));
		// Height is the full screen while the panel is open, otherwise the bar height, both scaled
		// by display density.
		int height = (isTimeSyncWifiPanel)?Math.round(getApplicationContext().getResources().getDisplayMetrics().density * newConfig.screenHeightDp):Math.round(getApplicationContext().getResources().getDisplayMetrics().density * (int) getResources().getDimension(R.dimen.system_bar_height));

		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;

		// A newly inflated view carries no text, listeners or visibility, so each is set again
		// below, including the countdown through refreshTimeAndLockCountDown.
		barView = inflater.inflate(R.layout.hud, null);
		tv_unlocked_for_label = (TextView) barView.findViewById(R.id.tv_unlocked_for_label);
		tv_unlocked_for_label.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
		tv_unlocked_for_time_out = (TextView) barView.findViewById(R.id.tv_unlocked_for_time_out);
		tv_unlocked_for_time_out.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
		tv_time = (TextView) barView.findViewById(R.id.tv_time);
		tv_time.setTypeface(FontLoader.getTypeface(this, Typeface.ITALIC));
		refreshTimeAndLockCountDown();
		rl_system_bar = (RelativeLayout) barView.findViewById(R.id.rl_system_bar);
		// The hidden or shown state is carried over from isVisible, not from the layout default.
		rl_system_bar.setVisibility((isVisible)?View.VISIBLE:View.GONE);

		btn_system_bar_hide_show = (ImageButton) barView.findViewById(R.id.btn_hide_show_system_bar);
		btn_system_bar_hide_show.setImageResource((isVisible)?R.drawable.system_bar_btn_hide:R.drawable.system_bar_btn_show);
		setButtonActions(barView);
		refreshWifiNotif();
		refreshServiceConnNotif();
		
		if (isBarViewAdded == false) {
			wm.addView(barView, params);
			isBarViewAdded = true;
		}

	}
	
	/**
	 * Wires every control on a newly inflated bar view; it must be called on each rebuild. It also
	 * sets the battery icon on barView, so callers pass the current barView.
	 */
	private void setButtonActions(View view) {
		
		ImageButton btnWifi = (ImageButton) view.findViewById(R.id.ibtn_wifi_settings);
		btnWifi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Opening Wi‑Fi settings is limited to admin mode; the panel closes first so the
				// overlay shrinks back.
				if (LauncherActivity.isAdminMode) {
					HUD.this.hideTimeSyncWifiPanel();
					startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} else {
					Toast.makeText(HUD.this.getApplicationContext(), "Admin only!", Toast.LENGTH_SHORT).show();
				}

			}
		});
		

		LinearLayout llTimeSyncWifiPanelSettings = (LinearLayout) view.findViewById(R.id.ll_time_wifi_sync_panel_settings);
		llTimeSyncWifiPanelSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Toggles the panel; both paths rebuild the overlay through onConfigurationChanged
				// with the current configuration.
				if (isTimeSyncWifiPanel) {
					HUD.this.hideTimeSyncWifiPanel();
				} else {
					HUD.this.showTimeSyncWifiPanel();
				}

			}
		});
		
		RelativeLayout llTimeSyncWifiPanelSettingsClickOut = (RelativeLayout) view.findViewById(R.id.rl_system_popup_settings_click_out);
		llTimeSyncWifiPanelSettingsClickOut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (isTimeSyncWifiPanel)
					HUD.this.hideTimeSyncWifiPanel();

			}
		});
		

		// The panel is closed before the bar hides, so the hide animation runs on a bar-sized
		// window.
		btn_system_bar_hide_show.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isTimeSyncWifiPanel)
					HUD.this.hideTimeSyncWifiPanel();
				if (isVisible) {
					HUD.this.hideBar(true);
				} else {
					HUD.this.showBar();
				}

			}
		});

		ImageButton btnBack = (ImageButton) view.findViewById(R.id.btn_system_back);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EventGenerator.invokeKeyPress(KeyEvent.KEYCODE_BACK);

			}
		});


		ImageButton btnHome = (ImageButton) view.findViewById(R.id.btn_system_home);
		btnHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EventGenerator.invokeKeyPress(KeyEvent.KEYCODE_HOME);

			}
		});

		ImageButton btnVolumeDown = (ImageButton) view.findViewById(R.id.btn_system_volume_down);
		btnVolumeDown.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EventGenerator.invokeKeyPress(KeyEvent.KEYCODE_VOLUME_DOWN);

			}
		});

		ImageButton btnVolumeUp = (ImageButton) view.findViewById(R.id.btn_system_volume_up);
		btnVolumeUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EventGenerator.invokeKeyPress(KeyEvent.KEYCODE_VOLUME_UP);

			}
		});

		ImageButton btnBrightnessDown = (ImageButton) view.findViewById(R.id.btn_system_bright_down);
		btnBrightnessDown.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HUD.this.screenBrightnessDown();

			}
		});

		ImageButton btnBrightnessUp = (ImageButton) view.findViewById(R.id.btn_system_bright_up);
		btnBrightnessUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HUD.this.screenBrightnessUp();

			}
		});
		
		// Same mapping as the battery receiver, applied here so a rebuilt bar starts with the last
		// known battery state.
		iv_battery_icon = (ImageView) barView.findViewById(R.id.iv_icon_notif_battery);
		if (isCharging) {			
			iv_battery_icon.setImageResource(R.drawable.battery_level_charging);
		} else {			
			// The checks overlap, so the last matching line wins; 20 ends on the 25 icon.
			if (batteryLevel < 25)
				iv_battery_icon.setImageResource(R.drawable.battery_level_0);
			if (batteryLevel >= 15 && batteryLevel < 40)
				iv_battery_icon.setImageResource(R.drawable.battery_level_25);
			if (batteryLevel >= 40 && batteryLevel < 65)
				iv_battery_icon.setImageResource(R.drawable.battery_level_50);
			if (batteryLevel >= 65 && batteryLevel < 90)
				iv_battery_icon.setImageResource(R.drawable.battery_level_75);
			if (batteryLevel >= 90)
				iv_battery_icon.setImageResource(R.drawable.battery_level_100);
		}
		
	}
	
	/**
	 * Binder returned by onBind, giving clients in the same process direct access to this service
	 * instance.
	 */
	public class LocalBinder extends Binder {
		public HUD getService() {
			return HUD.this;
		}
	}

	/**
	 * Restores the full-width bar when hidden: removes the narrow window, inflates a new full
	 * view, attaches it and fades the bar in. It does nothing when the bar is already visible.
	 */
	public void showBar() {
		if (isVisible == false) {
			isVisible = true;

			wm = (WindowManager) getSystemService(WINDOW_SERVICE);

			if (isBarViewAdded == true) {
				wm.removeView(barView);
				isBarViewAdded = false;
			}

			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			
			int height = (isTimeSyncWifiPanel)?size.y:Math.round(getApplicationContext().getResources().getDisplayMetrics().density * (int) getResources().getDimension(R.dimen.system_bar_height));

			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;

			inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

			barView = inflater.inflate(R.layout.hud, null);
			tv_unlocked_for_label = (TextView) barView.findViewById(R.id.tv_unlocked_for_label);
			tv_unlocked_for_label.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
			tv_unlocked_for_time_out = (TextView) barView.findViewById(R.id.tv_unlocked_for_time_out);
			tv_unlocked_for_time_out.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
			tv_time = (TextView) barView.findViewById(R.id.tv_time);
			tv_time.setTypeface(FontLoader.getTypeface(this, Typeface.ITALIC));
			refreshTimeAndLockCountDown();
			rl_system_bar = (RelativeLayout) barView.findViewById(R.id.rl_system_bar);

			btn_system_bar_hide_show = (ImageButton) barView.findViewById(R.id.btn_hide_show_system_bar);
			setButtonActions(barView);
			refreshWifiNotif();
			refreshServiceConnNotif();
			
			if (isBarViewAdded == false) {
				wm.addView(barView, params);
				isBarViewAdded = true;
			}

			btn_system_bar_hide_show.setImageResource(R.drawable.system_bar_btn_hide);

			Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_bottom_scale_in);
			rl_system_bar.startAnimation(fadeInAnim);

			rl_system_bar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fades the bar out and then swaps the full window for a narrow one holding only the toggle
	 * button. A hint toast shows only when something other than the user hides it.
	 */
	public void hideBar(boolean hiddenByUser) {

		if (isVisible) {
			
			// The toast points users to the toggle button; it shows only when hiding was not the
			// user's action.
			if (!hiddenByUser) { 
				Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.txt_click_here_to_show_hide_bar), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 35, 0);	 
				toast.show();
			}
			
			isVisible = false;
			
			btn_system_bar_hide_show.setImageResource(R.drawable.system_bar_btn_show);

			
			Animation fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_bottom_scale_out);
			fadeOutAnim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				// The swap waits for the animation to end so the fade plays on the full bar before
				// it is removed.
				@Override
				public void onAnimationEnd(Animation animation) {

					wm = (WindowManager) getSystemService(WINDOW_SERVICE);

					if (isBarViewAdded == true) {
						wm.removeView(barView);
						isBarViewAdded = false;
					}

					// Window the size of the toggle button and the bar height, anchored
					// bottom-left like the full bar.
					int width = Math.round(getApplicationContext().getResources().getDisplayMetrics().density * (int) getResources().getDimension(R.dimen.system_bar_button_width));
					int height = Math.round(getApplicationContext().getResources().getDisplayMetrics().density * (int) getResources().getDimension(R.dimen.system_bar_height));

					final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
					params.gravity = Gravity.BOTTOM | Gravity.LEFT;

					inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

					barView = inflater.inflate(R.layout.hud, null);
					rl_system_bar = (RelativeLayout) barView.findViewById(R.id.rl_system_bar);
					rl_system_bar.setVisibility(View.GONE);

					btn_system_bar_hide_show = (ImageButton) barView.findViewById(R.id.btn_hide_show_system_bar);
					btn_system_bar_hide_show.setImageResource(R.drawable.system_bar_btn_show);
					setButtonActions(barView);
					refreshWifiNotif();
					refreshServiceConnNotif();
					
					if (isBarViewAdded == false) {
						wm.addView(barView, params);
						isBarViewAdded = true;
					}

				}});
			
			rl_system_bar.startAnimation(fadeOutAnim);
			
		}
	}

	/**
	 * Lowers brightness one 0.1 step, never below 0.1, then shows the percentage popup and
	 * restarts its 3-tick timer; at the minimum it only shows the popup.
	 */
	public void screenBrightnessDown() {
		if (brightnessLevel > BRIGHTNESS_STEP) {
			brightnessLevel -= BRIGHTNESS_STEP;
			if (brightnessLevel < BRIGHTNESS_STEP) {
				brightnessLevel = BRIGHTNESS_STEP;
			}
			setScreenBrightness(brightnessLevel);
		}

		showBrightnessDialog(Math.round(brightnessLevel * 100));

		brightness_dialog_timer = BRIGHTNESS_DIALOG_TIMEOUT;

	}

	/**
	 * Raises brightness one 0.1 step, capped at 1.0, then shows the popup and restarts its timer.
	 */
	public void screenBrightnessUp() {

		if (brightnessLevel < 1.0f) {
			brightnessLevel += BRIGHTNESS_STEP;
			if (brightnessLevel > 1.0f) {
				brightnessLevel = 1.0f;
			}
			setScreenBrightness(brightnessLevel);
		}

		showBrightnessDialog(Math.round(brightnessLevel * 100));

		brightness_dialog_timer = BRIGHTNESS_DIALOG_TIMEOUT;

	}

	/**
	 * Writes brightness to system settings and starts ScreenRefreshActivity with the same value as
	 * an extra.
	 */
	public void setScreenBrightness(float brightness) {

		// Maps 0.0 to 1.0 onto the 0 to 255 setting, with a floor of 1; 0.5 gives 127.
		int brightnessInt = (int) (255.0f * brightness);
		if (brightnessInt < 1)
			brightnessInt = 1;

		// Mode 0 is manual brightness, which must be set before the level below takes effect.
		Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 0);
		Settings.System.putInt(getContentResolver(), "screen_brightness", brightnessInt);

		Intent dummyIntent = new Intent(getBaseContext(), ScreenRefreshActivity.class);
		dummyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dummyIntent.putExtra("brightness value", brightness);
		getApplication().startActivity(dummyIntent);
	}

	/**
	 * Opening and closing the panel both go through onConfigurationChanged, which resizes and
	 * rebuilds the overlay.
	 */
	private void showTimeSyncWifiPanel() {

		isTimeSyncWifiPanel = true;
		onConfigurationChanged(getResources().getConfiguration());

	}

	private void hideTimeSyncWifiPanel() {

		isTimeSyncWifiPanel = false;
		onConfigurationChanged(getResources().getConfiguration());

	}
	
	/**
	 * The package name goes in the packageName extra next to the request flag, and the launcher's
	 * receiver handles it.
	 */
	private void sendAddPackageToAppFilterRequest(String packageName) {
		Log.d(TAG, "Add package "+packageName+" to apps filter requested..");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("requestAddPackageToAppFilter", true);
		intent.putExtra("packageName", packageName);
		sendBroadcast(intent);
	}
	
	private void sendRemovePackageFromAppFilterRequest(String packageName) {
		Log.d(TAG, "Remove package "+packageName+" from apps filter requested..");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("requestRemovePackageFromAppFilter", true);
		intent.putExtra("packageName", packageName);
		sendBroadcast(intent);
	}
	
	private void sendRefreshAppListRequest() {
		Log.d(TAG, "Refresh apps list requested..");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("requestRefreshAppList", true);
		sendBroadcast(intent);
	}
	
	/**
	 * Besides the broadcast, calls EventGenerator.invokeKeyPress with HOME so the launcher comes
	 * to the front.
	 */
	private void sendLockTabletRequest() {
		Log.d(TAG, "Tablet lock requested..");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("requestLockTablet", true);
		sendBroadcast(intent);
		EventGenerator.invokeKeyPress(KeyEvent.KEYCODE_HOME);
	}
	
	private void sendRefreshWallpaperRequest() {
		Log.d(TAG, "Refresh wallpaper requested..");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("refreshWallpaper", true);
		sendBroadcast(intent);
	}
	
	private void sendDeleteWallpaperRequest() {
		Log.d(TAG, "Delete wallpaper requested..");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("deleteWallpaper", true);
		sendBroadcast(intent);
	}
	
	/**
	 * Resets the ad countdown even when no files exist, so the tick does not request again on
	 * every second.
	 */
	private void sendShowAdvertisementRequest() {
		adTimeout = adDelay;
		// The ad is requested only when both the media and the descriptor file exist, and the
		// broadcast is sent one second later.
		if (advertisementFilesExists()) {
			
			// Request the ad after a 1s delay
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() { 
				 public void run() { 
					 Log.d(TAG, "Refresh wallpaper requested..");
						Intent intent = new Intent(BROADCAST_ACTION);
						intent.putExtra("showAd", true);
						sendBroadcast(intent);
				 } 
			}, 1000); 
			
		}
	}
	/**
	 * Unblock events from the server arrive here; the rent time goes in the rentTime extra, and a
	 * HOME press brings the launcher up.
	 */
	private void sendUnlockTabletRequest(int rentTime) {
		Log.d(TAG, "Tablet unlock requested..");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("requestUnlockTabletEvent", true);
		intent.putExtra("rentTime", rentTime);
		sendBroadcast(intent);
		EventGenerator.invokeKeyPress(KeyEvent.KEYCODE_HOME);
	}

	/**
	 * Sets the SSID text and both Wi‑Fi icons on the current barView from the stored Wi‑Fi state;
	 * it must run after each rebuild.
	 */
	private void refreshWifiNotif() {		
		
		if (isWifiEnabled) {
			if (isWifiConnected) {
				
				((TextView) barView.findViewById(R.id.tv_wifi_ap_name)).setText(wifiSSID);
				// Bands on the shifted RSSI: below 5, 5 to 29, 30 to 54, and 55 or more; for
				// example 30 (-70 dBm) shows the 75 icon.
				if (wifiRssi < 5) {
					((ImageView) barView.findViewById(R.id.iv_icon_notif_wifi)).setImageResource(R.drawable.icon_notif_wifi_25);
					((ImageView) barView.findViewById(R.id.iv_wifi_icon_state)).setImageResource(R.drawable.icon_notif_wifi_25);
				}
				if (wifiRssi >= 5 && wifiRssi < 30) {
					((ImageView) barView.findViewById(R.id.iv_icon_notif_wifi)).setImageResource(R.drawable.icon_notif_wifi_50);
					((ImageView) barView.findViewById(R.id.iv_wifi_icon_state)).setImageResource(R.drawable.icon_notif_wifi_50);
				}
				if (wifiRssi >= 30 && wifiRssi < 55) {
					((ImageView) barView.findViewById(R.id.iv_icon_notif_wifi)).setImageResource(R.drawable.icon_notif_wifi_75);
					((ImageView) barView.findViewById(R.id.iv_wifi_icon_state)).setImageResource(R.drawable.icon_notif_wifi_75);
				}
				if (wifiRssi >= 55) {
					((ImageView) barView.findViewById(R.id.iv_icon_notif_wifi)).setImageResource(R.drawable.icon_notif_wifi_100);
					((ImageView) barView.findViewById(R.id.iv_wifi_icon_state)).setImageResource(R.drawable.icon_notif_wifi_100);
				}				
			} else {
				((TextView) barView.findViewById(R.id.tv_wifi_ap_name)).setText("no connection");
				((ImageView) barView.findViewById(R.id.iv_icon_notif_wifi)).setImageResource(R.drawable.icon_notif_wifi_no_connection);
				((ImageView) barView.findViewById(R.id.iv_wifi_icon_state)).setImageResource(R.drawable.icon_notif_wifi_no_connection);
			}	
		} else {			
			((TextView) barView.findViewById(R.id.tv_wifi_ap_name)).setText("wifi off");
			((ImageView) barView.findViewById(R.id.iv_icon_notif_wifi)).setImageResource(R.drawable.icon_notif_wifi_off);
			((ImageView) barView.findViewById(R.id.iv_wifi_icon_state)).setImageResource(R.drawable.icon_notif_wifi_off);
		}
		
	}

	/**
	 * Sets the sync text and both sync icons. An update in progress takes priority and shows the
	 * count of queued items, then the Wi‑Fi state, then the socket state.
	 */
	private void refreshServiceConnNotif() {
		
		int service_icon_notif = R.drawable.icon_notif_service_sync;
		
		// requests.size() includes the item in progress, so "updating 3" means that item plus two
		// waiting.
		if (isUpdating) {
			String info = new StringBuilder("updating ").append(String.valueOf(requests.size())).toString();
			((TextView) barView.findViewById(R.id.tv_sync_desc)).setText(info);
			service_icon_notif = R.drawable.btn_admin_pressed;
		} else {	
			if (isWifiConnected) {
				if (isWssConnected) {
					((TextView) barView.findViewById(R.id.tv_sync_desc)).setText("connected");
					service_icon_notif = R.drawable.icon_notif_service_sync;
				} else {
					((TextView) barView.findViewById(R.id.tv_sync_desc)).setText("connecting");
					service_icon_notif = R.drawable.icon_notif_service_connecting;
				}
			} else {
				((TextView) barView.findViewById(R.id.tv_sync_desc)).setText("not available");
				service_icon_notif = R.drawable.icon_notif_service_no_sync;
			}			
		}

		
		((ImageView) barView.findViewById(R.id.iv_icon_notif_service_sync)).setImageResource(service_icon_notif);
		((ImageView) barView.findViewById(R.id.iv_sync_icon_state)).setImageResource(service_icon_notif);
		
	}

	/**
	 * ACTION_BATTERY_CHANGED is sticky, so this call also delivers the current battery state to
	 * the receiver at once.
	 */
	private void registerBatteryReceiver() {
		registerReceiver(this.mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	/**
	 * Wi‑Fi state, supplicant and RSSI changes all lead to the same full re-read in
	 * mWifiStateReceiver.
	 */
	private void registerWifiReceiver() {

		IntentFilter wifiIntentFilter = new IntentFilter();
		wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		wifiIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		wifiIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		
		registerReceiver(this.mWifiStateReceiver, wifiIntentFilter);
		
	}

	/**
	 * Listens for the showtime broadcast handled by mAdShowtimeReceiver.
	 */
	private void registerShowtimeReceiver() {
		
		IntentFilter intentFilter = new IntentFilter("cz.draviria.tablendadvertisement.SHOWTIME");		
		registerReceiver(this.mAdShowtimeReceiver, intentFilter);		
	}
	
	/**
	 * Creates and attaches the centered popup on first use, then updates the value on every call.
	 * The parameter shadows the field and holds the percentage, 10 to 100.
	 */
	private void showBrightnessDialog(int brightnessLevel) {

		// The popup view is inflated once per display; later presses only update it until
		// hideBrightnessDialog clears the flag.
		if (isBrightnessDialog == false) {

			wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			
			WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(410, 100, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
			params2.gravity = Gravity.CENTER;

			inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

			brightnessView = inflater.inflate(R.layout.dialog_brightness, null);

			llBrightnessControl = (LinearLayout) brightnessView.findViewById(R.id.ll_brightness_indicator);
			pbBrightnessLevel = (ProgressBar) brightnessView.findViewById(R.id.pb_brightness_level);
			tvBrightnessValue = (TextView) brightnessView.findViewById(R.id.tv_brightness_level_value);

			if (isBrightnessViewAdded == false) {
				wm.addView(brightnessView, params2);
				isBrightnessViewAdded = true;
			}
			isBrightnessDialog = true;

		}

		// The progress value is the percentage less 10, so 10% maps to 0 and 100% to 90.
		if (pbBrightnessLevel != null)
			pbBrightnessLevel.setProgress(brightnessLevel - 10);
		if (tvBrightnessValue != null)
			tvBrightnessValue.setText(new StringBuilder(String.valueOf(brightnessLevel)).append("%").toString());

		if (llBrightnessControl != null)
			llBrightnessControl.setVisibility(View.VISIBLE);

	}

	/**
	 * Fades the popup out and removes its window when the animation ends, clearing the references
	 * so the next press inflates a new popup.
	 */
	private void hideBrightnessDialog() {

		if (isBrightnessDialog) {
			Animation fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			fadeOutAnim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {

					// Removal waits for the fade to finish so the animation is visible.
					llBrightnessControl.setVisibility(View.GONE);

					WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

					if (isBrightnessViewAdded == true) {
						wm.removeView(brightnessView);
						isBrightnessViewAdded = false;
					}

					// Null references let the checks in showBrightnessDialog skip updates until a
					// new popup exists.
					pbBrightnessLevel = null;
					tvBrightnessValue = null;
					llBrightnessControl = null;

					isBrightnessDialog = false;

				}

			});

			llBrightnessControl.startAnimation(fadeOutAnim);
		}

	}

	/**
	 * Result of the access request started by the tick. On success the server list is stored and
	 * the URL index reset, and the next ticks try the URLs in order.
	 */
	@Override
	public void callAfterDownloadFinished(WSSAccessInfo result) {
		
		if (result != null) {

			// Reset so the next tick starts from the first server URL.
			wssUrlIndex = 0;
			wssAccessInfo = result;
			refreshServiceConnNotif();
			String authInfo = "access_token> ***";
			for (int i=0; i<result.getWssAddr().length; i++) {
				authInfo += "\nWSS URL " + String.valueOf(i + 1) + "> " + result.getWssAddr()[i];
			}
			
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "HTTP(S)", "Auth info:\n" + authInfo), AppsFragment.handler);

		} else {

			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "HTTP(S)", "Get auth info error! Try after 30 seconds..."), AppsFragment.handler);
			// Failure waits 30 ticks before the tick asks again.
			wssAccessConnTimeout = 30;
		}
	}

	/**
	 * Returns the next server URL with the access token as a query parameter and advances the
	 * index. It returns null when access info is incomplete or every URL has been used.
	 */
	private String getNextWSSUrl() {
		String url = null;
		if ((wssAccessInfo != null) && (wssAccessInfo.getWssAddr() != null) && (wssAccessInfo.getAccessToken() != null)) {
			if (wssUrlIndex < wssAccessInfo.getWssAddr().length) {
				// The same token is also sent as a session cookie when the client is built.
				url = wssAccessInfo.getWssAddr()[wssUrlIndex] + "?access_token=" + wssAccessInfo.getAccessToken();
				wssUrlIndex++;
			}
		}
		return url;
	}

	/**
	 * Sends only over an open client. Otherwise the message is dropped, not queued, and logged as
	 * ERROR; the return value tells which happened.
	 */
	private boolean sendWSSMessage(String message) {
		boolean ok = true;
		if (webSocketClient != null && webSocketClient.isConnected()) {			
			webSocketClient.send(message);
		} else {
			ok = false;
		}
		
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "WSS", "Sent ("+(ok?"OK":"ERROR")+"):\n" + message), AppsFragment.handler);
		
		return ok;
	}
	
	/**
	 * Turns a parsed server event into action: unblock events unlock the tablet, and metadata
	 * events fill the update queue, which the next tick starts.
	 */
	private void processEventObject(Object eventObject) {
		if (eventObject instanceof UnblockEvent) {
			
			UnblockEvent unblockEvent = (UnblockEvent) eventObject;
			sendUnlockTabletRequest(unblockEvent.getRentTime());
			
		}
		if (eventObject instanceof MetadataEvent) {
			
			// A HOME press and a visible bar accompany every metadata event; the installed list is
			// cleared because this event starts a new update batch.
			EventGenerator.invokeKeyPress(KeyEvent.KEYCODE_HOME);
			_installedPackages = "";
			showBar();			
			
			MetadataEvent metadataEvent = (MetadataEvent) eventObject;
						
			if (metadataEvent.getApps() != null) {
				int num = metadataEvent.getApps().length;
				for (int i=0; i<num; i++) {
					// The launcher's own package is held aside in launcherUpdateObject and not
					// queued; it is handled after the uninstall step.
					if (metadataEvent.getApps()[i].name.equals("cz.draviria.tablendlauncher")) {
						launcherUpdateObject = metadataEvent.getApps()[i];
					} else {
						requests.add(metadataEvent.getApps()[i]);
					}
				}
			} else {
				// With no app list, the uninstall step runs at once against an empty keep list.
				uninstallUnusedApps(LauncherActivity.appFilter, _installedPackages);
			}
			
			// A missing ad entry deletes the stored ad files; a present one is queued.
			if (metadataEvent.getAdObject() != null) {
				requests.add(metadataEvent.getAdObject());
			} else {
				deleteAdvertisement();
			}
			
			if (metadataEvent.getWallpaperObject() != null) {
				String wpUrl = metadataEvent.getWallpaperObject().link;
				if (wpUrl != null) {
					// The wallpaper is queued only when its link differs from the last downloaded
					// one; a missing object or link deletes the wallpaper.
					if (!wpUrl.equals(_lastWallpaperUri)) {
						requests.add(metadataEvent.getWallpaperObject());
					}
				} else {
					_lastWallpaperUri = "";
					sendDeleteWallpaperRequest();
				}
			} else {
				_lastWallpaperUri = "";
				sendDeleteWallpaperRequest();
			}
			// Persists the cleared or unchanged wallpaper link at once.
			savePreferences();
		}
	}
	
	/**
	 * Reports the unlock result to the server together with the tablet hash.
	 */
	public void sendTabletUnblockDone(int result) {
		sendWSSMessage(WampMessageProvider.getTabletUnblockDoneMessage(getApplicationContext(), tabletHash, result));
	}

	/**
	 * Handles the text of the request file exactly like a socket message, with the same analyzer,
	 * call id and hash.
	 */
	private void sendMessageFromADB(String message) {
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "ADB", "Received (from ADB):\n" + message), AppsFragment.handler);
		Log.d(TAG, String.format("Got string message! %s", message));
		Object eventObject = WampMessageReceiver.analyze(message, _lastRPCCallId, tabletHash);
		if (eventObject != null) {
			processEventObject(eventObject);
		}
	}

	/**
	 * Reads the request file fully, deletes it, then processes its text. Deleting before
	 * processing means each file is handled once even if processing fails.
	 */
	private void checkFileFromADB() {

		String path = "/mnt/sdcard/tablend_request.txt";
		File file = new File(path);

		boolean exists = file.exists();
		try {
			if (exists) {
				FileInputStream fis = new FileInputStream(file);
				StringBuffer fileContent = new StringBuffer("");

				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = fis.read(buffer)) != -1) {
					fileContent.append(new String(buffer, 0, bytesRead));
				}
				fis.close();
				// The file is removed before its text is parsed, so a failure during processing
				// does not repeat on the next check.
				file.delete();
				sendMessageFromADB(fileContent.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Advances the update queue: with false it first removes the finished head item. It then
	 * either finishes the batch or starts the new head, whose completion callback calls back here.
	 */
	private void processNextUpdateMetadata(boolean isFirst) {
		if (isFirst == false) {
			// Only called with false after index 0 has finished, which keeps the rule that the
			// head is the item in progress.
			requests.remove(0);
		}
		// Empty queue: mark the update finished, tell the server, reload ad settings from the
		// descriptor, and uninstall apps missing from _installedPackages.
		if (requests.size() == 0) {
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Update finished..."), AppsFragment.handler);
			isUpdating = false;
			refreshServiceConnNotif();
			sendWSSMessage(WampMessageProvider.getTabletStatusMessage(getApplicationContext(), WampMessageProvider.EVENT_CODE_UPDATE_FINISHED)); // READY!
			heartbeatEventTimeout = 5 * 60;	
			// Runs after all downloads so adDelay and adTimeout come from the descriptor written
			// during this update.
			checkAdvertisementAvailable();
			uninstallUnusedApps(LauncherActivity.appFilter, _installedPackages);
		} else {
			refreshServiceConnNotif();
			// The head is dispatched by type. Unknown types and null entries are skipped at once
			// by recursing with false.
			Object eventObject = requests.get(0);
			if (eventObject != null) {
				if (eventObject instanceof WallpaperObject) {
					updateWallpaper((WallpaperObject) eventObject);
				} else if (eventObject instanceof AdObject) {
					updateAdvertisement((AdObject) eventObject);
				} else if (eventObject instanceof AppObject) {
					updateApp((AppObject) eventObject);
				} else {
					processNextUpdateMetadata(false);
				}
			} else {
				processNextUpdateMetadata(false);
			}
		}
	}
	
	/**
	 * Downloads the wallpaper; callAfterWallpaperDownloadFinished advances the queue.
	 */
	private void updateWallpaper(WallpaperObject wallpaper) {
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Updating wallpaper from> "+wallpaper.link), AppsFragment.handler);
		DownloadWallpaperTask downloadWallpaperTask = new DownloadWallpaperTask(getApplicationContext(), this);
		downloadWallpaperTask.execute(new String[] { wallpaper.link });
	}
	
	/**
	 * Writes the ad descriptor and downloads new media when the link changed. When nothing is
	 * downloaded, it advances the queue itself, because no callback will.
	 */
	private void updateAdvertisement(AdObject ad) {
		
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Saving advertisement descriptor ..."), AppsFragment.handler);
		
		// String fields go through JSONObject.quote so quotes and backslashes in them stay valid
		// JSON, and a null becomes an empty string; numbers are written as they are.
		String adDesc = String.format("{\"content-type\":%s,\"link\":%s,\"campaign_name\":%s,\"delay\":%d,\"skip_ad\":%d,\"show_for\":%d}",
				JSONObject.quote(ad.content_type),
				JSONObject.quote(ad.link),
				JSONObject.quote(ad.campaign_name),
				ad.delay,
				ad.skip_ad,
				ad.show_for
				);

		String path = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/.tablend/advertisement.dsc").toString();
		File file = new File(path);
		
		// The old descriptor is replaced so checkAdvertisementAvailable reads only the current
		// one.
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(adDesc.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Same link as last time means the media on storage is current, so there is no download
		// and the queue moves on.
		if (ad.link != null) {
			if (!ad.link.equals(_lastAdUri)) {
				
				Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Updating advertisement from> "+ad.link), AppsFragment.handler);
				DownloadAdTask downloadAdTask = new DownloadAdTask(getApplicationContext(), this);
				downloadAdTask.execute(new String[] { ad.link });
		
				adDelay = ad.delay;
				// The maximum value keeps the ad countdown from reaching zero while the media
				// downloads; the download callback or the end-of-update check sets the real
				// timeout.
				adTimeout = Integer.MAX_VALUE;
				adCampaignName = ad.campaign_name;
					
			} else {
				// Advances only inside an update, because that is when this item heads the queue.
				if (isUpdating)
					processNextUpdateMetadata(false);
			}
		} else {
			deleteAdvertisement();
			if (isUpdating)
				processNextUpdateMetadata(false);
		}
	}
	
	/**
	 * Installs or records one app. When the installed version matches or there is no link, the
	 * package is just recorded and the queue advances; otherwise the download callback chain
	 * advances it later.
	 */
	private void updateApp(AppObject app) {
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Updating application "+app.name+((app.link == null)?" locally":" from> "+app.link)), AppsFragment.handler);
		if (app.name != null) {
			if (app.link != null) {
				String appVersion = SystemInfo.getAppVersionName(getApplicationContext(), app.name);
				if (appVersion != null) {
					// Versions are compared as strings, so any difference, not only a newer
					// version, triggers a download.
					if (!appVersion.equals(app.version)) {
						
						downloadAndUpdateApk(app.link, app.name);
						
					} else {
						// Recorded in bracket form so the uninstall step keeps this package.
						_installedPackages = new StringBuilder(_installedPackages).append("[").append(app.name).append("]").toString();
						sendAddPackageToAppFilterRequest(app.name);
						if (isUpdating)
							processNextUpdateMetadata(false);
					}
				} else {
					downloadAndUpdateApk(app.link, app.name);
				}
			} else {
				// An app with no link is treated as already on the device: it is recorded and
				// added to the filter without a download.
				_installedPackages = new StringBuilder(_installedPackages).append("[").append(app.name).append("]").toString();
				sendAddPackageToAppFilterRequest(app.name);
				if (isUpdating)
					processNextUpdateMetadata(false);
			}
		} else {
			if (isUpdating)
				processNextUpdateMetadata(false);
		}
	}
	
	/**
	 * The package is added to the app filter before downloading, and the result arrives in
	 * callAfterDownloadFinished(DownloadApkResult).
	 */
	private void downloadAndUpdateApk(String apkUrl, String packageName) {
		sendAddPackageToAppFilterRequest(packageName);
		DownloadApkTask dap = new DownloadApkTask(getApplicationContext(), TEMP_APK_FILE_NAME, packageName, this);
		dap.execute(new String[] { apkUrl });
	}

	/**
	 * Only logs progress. The values are logged in the order the task passes them, file size
	 * first.
	 */
	@Override
	public void updateDownloadProgress(int fileSize, int downloadSize) {
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Downloading file: " + String.valueOf(fileSize) + " / " + String.valueOf(downloadSize) + " B"), AppsFragment.handler);		
	}
	
	/**
	 * Called on success and failure alike: the wallpaper refresh is requested and the link stored
	 * either way, then the queue advances.
	 */
	@Override
	public void callAfterWallpaperDownloadFinished(boolean success, String wallpaperUri) {
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", (success)?"Wallpaper downloaded...":"Wallpaper download ERROR!"), AppsFragment.handler);
		sendRefreshWallpaperRequest();
		_lastWallpaperUri = wallpaperUri;
		savePreferences();
		if (isUpdating)
			processNextUpdateMetadata(false);
	}
	
	/**
	 * Stores the link whatever the outcome and advances the queue; only a success restarts the ad
	 * countdown.
	 */
	@Override
	public void callAfterAdDownloadFinished(boolean success, String adUri) {
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", (success)?"Advertisement media downloaded...":"Advertisement media download ERROR!"), AppsFragment.handler);
		if (success) {
			// Replaces the Integer.MAX_VALUE set when the download started.
			adTimeout = adDelay;
		}
		_lastAdUri = adUri;
		savePreferences();
		if (isUpdating)
			processNextUpdateMetadata(false);
	}
	
	/**
	 * On an OK status the temporary APK is installed and callAfterAppInstallFinished advances the
	 * queue; on any other status the queue advances here.
	 */
	@Override
	public void callAfterDownloadFinished(DownloadApkResult result) {
		if (result.getStatus().equalsIgnoreCase("OK")) {
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "APK file downloaded to '"+result.getApkPath()+"'"), AppsFragment.handler);
			InstallAppTask iat = new InstallAppTask(getApplicationContext(), result.getPackageName(), AppsFragment.handler, this);
			// Installs the fixed temporary file name, not the path in the result.
			iat.execute(new String[] { TEMP_APK_FILE_NAME });
		} else {
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "APK file download ERROR!"), AppsFragment.handler);
			if (isUpdating)
				processNextUpdateMetadata(false);
		}
	}
	
	/**
	 * Records the package as kept whatever the install message says, adds it to the filter, and
	 * advances the queue.
	 */
	@Override
	public void callAfterAppInstallFinished(String packageName, String message) {
		sendAddPackageToAppFilterRequest(packageName);
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "ADB", message), AppsFragment.handler);
		_installedPackages = new StringBuilder(_installedPackages).append("[").append(packageName).append("]").toString();
		if (isUpdating)
			processNextUpdateMetadata(false);
	}
	
	/**
	 * Loads adDelay, adTimeout and adCampaignName from the descriptor when both ad files exist,
	 * and turns ads off (-1, 0, "") when they do not. A parse error leaves the values as they
	 * were.
	 */
	private void checkAdvertisementAvailable() {
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "ADVERTISEMENT", "Checking advertisement..."), AppsFragment.handler);
		String j_ad_s = null;		
		String mediaPath = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/.tablend/advertisement.raw").toString();
		String descPath = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/.tablend/advertisement.dsc").toString();
		File mediaFile = new File(mediaPath);
		File descFile = new File(descPath);		
		
		if ((mediaFile != null) && (descFile != null) && mediaFile.exists() && descFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(descPath);
				StringBuffer fileContent = new StringBuffer("");

				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = fis.read(buffer)) != -1) {
					fileContent.append(new String(buffer, 0, bytesRead));
				}
				fis.close();
				
				j_ad_s = fileContent.toString();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		if (j_ad_s != null) {
			JSONObject j_ad;
			try {
				j_ad = new JSONObject(j_ad_s);
				
				// A present delay restarts the countdown at the full delay; for example, delay 300
				// shows the first ad after 300 qualifying ticks.
				if (j_ad.has("delay") && !j_ad.isNull("delay")) {
					adDelay = j_ad.getInt("delay");
					adTimeout = adDelay;
				} else {
					adDelay = -1;
					adTimeout = 0;
				}
				
				if (j_ad.has("campaign_name") && !j_ad.isNull("campaign_name")) {
					adCampaignName = j_ad.getString("campaign_name");
				} else {
					// A missing campaign name also turns ads off, even when a delay was read.
					adDelay = -1;
					adTimeout = 0;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}						
			
		} else {
			// No readable descriptor turns ads off.
			adDelay = -1;
			adTimeout = 0;
			adCampaignName = "";
		}
		
	}
	
	/**
	 * Removes both ad files so advertisementFilesExists fails and no ad is requested.
	 */
	private void deleteAdvertisement() {
		String mediaPath = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/.tablend/advertisement.raw").toString();
		String descPath = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/.tablend/advertisement.dsc").toString();
		File mediaFile = new File(mediaPath);
		File descFile = new File(descPath);
		if (mediaFile.exists()) mediaFile.delete();
		if (descFile.exists()) descFile.delete();
		// Clearing the last link makes a later ad with the same link download again.
		_lastAdUri = "";
		savePreferences();
	}
	
	/**
	 * Restores persisted state at startup; the keys must match those in savePreferences character
	 * for character, including "lasl_wallpaper_uri".
	 */
	private void loadPreferences() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(SETTINGS_STORE_NAME, 0);
		// The defaults give an empty link, no deadline, ads off (-1) and an empty call id when
		// nothing is stored.
		_lastWallpaperUri = prefs.getString("lasl_wallpaper_uri", "");
		_lastAdUri = prefs.getString("last_ad_uri", "");
		_lastRPCCallId = prefs.getString("last_rpc_call_id", "");
		lock_time_out = prefs.getLong("lock_time_out", 0);
		adDelay = prefs.getInt("ad_delay", -1);
		adTimeout = prefs.getInt("ad_timeout", 0);
		adCampaignName = prefs.getString("ad_campaign_name", "");
		LauncherConstant.loadConstant(getApplicationContext());
	}
	
	/**
	 * Writes all persisted state with commit, which writes synchronously, then saves
	 * LauncherConstant through its own helper.
	 */
	private void savePreferences() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(SETTINGS_STORE_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lasl_wallpaper_uri", _lastWallpaperUri);
        editor.putString("last_ad_uri", _lastAdUri);
        editor.putString("last_rpc_call_id", _lastRPCCallId);
        editor.putLong("lock_time_out", lock_time_out);
        editor.putInt("ad_delay", adDelay);
        editor.putInt("ad_timeout", adTimeout);
        editor.putString("ad_campaign_name", adCampaignName);
        editor.commit();		
        LauncherConstant.saveConstant(getApplicationContext());
	}
	
	/**
	 * Teardown order: stop the timer so no tick touches removed views, detach the overlays,
	 * unregister the receivers, close the socket, then persist state.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		// Cancel stops future ticks; purge drops cancelled tasks from the timer's queue.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		// wm is the last WindowManager stored in the static field; the flags ensure only attached
		// views are removed.
		if (isBarViewAdded) {
			wm.removeView(barView);
			isBarViewAdded = false;
		}
		if (isBrightnessViewAdded) {
			wm.removeView(brightnessView);
			isBrightnessViewAdded = false;
		}
		// All three receivers were registered in handleStart, so each is unregistered here.
		unregisterReceiver(mBatteryReceiver);
		unregisterReceiver(mWifiStateReceiver);
		unregisterReceiver(mAdShowtimeReceiver);
		// isWssConnected is cleared before closing so any tick still queued takes the reconnect
		// path rather than sending.
		if (webSocketClient != null) {
			isWssConnected = false;
			if (webSocketClient.isConnected()) {
				webSocketClient.disconnect();
			}
			webSocketClient = null;
		}
		
		savePreferences();
	}
	
	/**
	 * Passes the launcher's app filter as the previous set and the bracketed _installedPackages as
	 * the set to keep; the result arrives in callAfterAppUninstallFinished.
	 */
	private void uninstallUnusedApps(String prevPackages, String newPackages) {
		UninstallAppTask uat = new UninstallAppTask(getApplicationContext(), prevPackages, newPackages, AppsFragment.handler, this);
		uat.execute(new String[] {});
	}
	
	/**
	 * Last step of an update: drops uninstalled packages from the filter, then either launches the
	 * separate updater for a new launcher version or asks for an app list refresh.
	 */
	@Override
	public void callAfterAppUninstallFinished(String uninstalled) {
		// The result string is split with the same bracket helper, and a null result skips the
		// removal loop.
		String[] uninstalledPackages = StringsArrayUtil.getStringsFromBrackets(uninstalled);
		if (uninstalledPackages != null) {
			for (String s : uninstalledPackages) {
				sendRemovePackageFromAppFilterRequest(s);
				Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Removing uninstalled '"+s+"' from apps filter..."), AppsFragment.handler);
			}
		}
		
		// Only a differing version string starts the updater; a matching one, or none pending,
		// refreshes the app list.
		if (launcherUpdateObject != null) {
			String appVersion = SystemInfo.getAppVersionName(getApplicationContext(), "cz.draviria.tablendlauncher");
			if (!launcherUpdateObject.version.equals(appVersion)) {
				Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Request TablendLauncher update - current version: "+appVersion+", new available version: "+launcherUpdateObject.version), AppsFragment.handler);
				// The updater is launched by package name with the download link as an extra; if
				// that package is not installed, nothing is started.
				Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("cz.draviria.tablendupdater");
				if (intent != null) {
					intent.putExtra("updateUrl", launcherUpdateObject.link);
					startActivity(intent);
				}
			} else {
				sendRefreshAppListRequest();
			}
			launcherUpdateObject = null;
		} else {
			sendRefreshAppListRequest();
		}
		
	}
	
	/**
	 * Builds a 16-character numeric key from SecureRandom; nextInt(9) makes each character a digit
	 * from 0 to 8.
	 */
	public void createSecurityKey() {
		String newSecKey = "";
		SecureRandom random = new SecureRandom();
		for (int i=0; i<16; i++) {
			// Each pass appends one digit, so 16 passes give 16 digits.
			newSecKey = new StringBuilder(newSecKey).append(String.valueOf(random.nextInt(9))).toString();
		}
		rememberSecurityKey(newSecKey);
	}
	
	/**
	 * Rejects null and empty keys with a log entry only; anything else is stored and used for the
	 * next authentication.
	 */
	public void setSecurityKey(String securityKey) {
		if (securityKey != null && securityKey.length() > 0) {
			rememberSecurityKey(securityKey);
		} else {
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Security key is not valid!"), AppsFragment.handler);
		}
	}
	
	/**
	 * Stores the key in LauncherConstant, preferences and a file on external storage, then drops
	 * any open socket. The tick then reconnects and next computes the tablet hash from the new
	 * key.
	 */
	private void rememberSecurityKey(String securityKey) {
		LauncherConstant.SECURITY_KEY = securityKey;
		savePreferences();
		Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Security key is set"), AppsFragment.handler);
		// The existing file is deleted first and then rewritten with the raw key bytes.
		String path = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/.tablend/security.dsc").toString();
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(securityKey.getBytes());
			fos.close();
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Security key saved to "+path), AppsFragment.handler);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance(getApplicationContext()).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Security key save ERROR!"), AppsFragment.handler);
		}
		// The socket is dropped with a 5-tick wait, as after a disconnect.
		if (webSocketClient != null) {
			isWssConnected = false;
			if (webSocketClient.isConnected()) {
				webSocketClient.disconnect();
			}
			webSocketClient = null;
			wssAccessConnTimeout = 5;
		}
	}
	
	/**
	 * True only when both the ad media and the descriptor are on storage.
	 */
	private boolean advertisementFilesExists() {
		String mediaPath = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/.tablend/advertisement.raw").toString();
		String descPath = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/.tablend/advertisement.dsc").toString();
		File mediaFile = new File(mediaPath);
		File descFile = new File(descPath);
		return (mediaFile.exists() && descFile.exists());
	}
	
	/**
	 * Plays the alert sound, then shows an auto-closing dialog. The duration is passed to
	 * AutoCloseAlertDialog; the tick uses 10.
	 */
	private void showWarningDialog(String title, String message, int duration) {
		
		SoundFactory.playWifiZoneLeftAlertSound(this);
		
		AutoCloseAlertDialog acDialog = new AutoCloseAlertDialog(this, duration);
		acDialog.setMessage(message);
		// A service has no activity window, so the dialog needs the system alert window type to
		// show at all; dim-behind is cleared to leave the screen undimmed.
		acDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		acDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		acDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		acDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    
			public void onClick(DialogInterface dialog, int which) {			
		        
				dialog.dismiss();
				
		    }
		});
		acDialog.setTitle(title);
		acDialog.show();
		
	}
	
}
