/*
 * Runs a kiosk-style home screen with two modes: an admin view listing all apps, and a customer
 * view listing only the packages in a bracketed filter string. A lock overlay covers the screen
 * until a PIN or a service broadcast unlocks it. onCreate restores persisted state, takes wake and
 * Wi-Fi locks, binds the HUD service, registers a command receiver, and wires the number pad, the
 * admin button and the language menu. Most state lives in static fields that outlive a single
 * activity instance, and saveSettings writes lock, mode, language, unlock and filter changes to
 * preferences so a restart restores them. Unlocking can happen in two stages: while charging, or
 * after a remote unlock event, a match only arms the unlock, and a later requestUnlockTablet
 * broadcast removes the overlay.
 */
package cz.draviria.tablendlauncher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;
import cz.draviria.tablendlauncher.services.HUD;
import cz.draviria.tablendlauncher.sound.SoundFactory;
import cz.draviria.tablendlauncher.utils.FontLoader;
import cz.draviria.tablendlauncher.utils.StringsArrayUtil;
import cz.draviria.tablendlauncher.utils.WampMessageProvider;

import java.io.File;
import java.util.Locale;

public class LauncherActivity extends FragmentActivity {

	/*
	 * constants
	 */
	private static final long DEFAULT_FAST_UNLOCK_TIME = 600000;
	/**
	 * Sentinel characters passed to numPadPinObserver for the clear and exit keys; they lie
	 * outside '0'..'9', so they can never be mistaken for a typed digit.
	 */
	private static final char KEY_DEL_VALUE = 0x0A;
	private static final char KEY_EXIT_VALUE = 0x0C;
	/**
	 * Serves as the maximum PIN length (12 characters) and as the mask shown in the PIN field,
	 * where an n-digit entry shows the first n asterisks. It also seeds HW_CUSTOMER_PIN, so its
	 * length fixes the size of the hardware-key rolling buffer.
	 */
	private static final String PIN_PATTERN = "************";
	/**
	 * Request code for the date settings screen; onActivityResult matches it to continue
	 * first-start setup with the Wi-Fi picker.
	 */
	private static final int REQUEST_TIME_SETTINGS = 1;

	/*
	 * variables
	 */
	private static String HW_CUSTOMER_PIN = PIN_PATTERN;
	/**
	 * Digits typed on the on-screen pad; showAdminUnlock resets it to empty each time the PIN
	 * screen opens.
	 */
	private static String PIN = "";
	private static BroadcastReceiver broadcastReceiver;
	/**
	 * Last language picked in the language menu, persisted under lang_code; changeLanguage
	 * compares against it to skip redundant saves.
	 */
	private static String _last_lang_code = "en";
	private static ImageButton btnAdmin;
	private static ImageButton btnTerminal;
	private static ImageButton btnSystemConfig;
	private static ImageButton btnApps;
	private static ImageButton btnLock;
	/**
	 * Whether the lock overlay is in force; persisted, so onCreate re-shows the overlay after a
	 * restart.
	 */
	public static boolean isLocked = false;
	private static Intent hudServiceIntent;
	private static PowerManager.WakeLock wl;
	private static WifiManager.WifiLock wifiLock;
	/**
	 * True while the PIN pad screen is open; while set, hardware digit keys are ignored and the
	 * back key closes the pad instead of switching mode.
	 */
	private static boolean isAdminUnlockScr = false;
	public static boolean isAdminMode = true;
	private static LinearLayout llLangControl;
	private static LinearLayout llLangList;
	private static FrameLayout flLangClickOut;
	/**
	 * Tracks whether the language list is open so showLangMenu and hideLangMenu each act only once
	 * per state change.
	 */
	private static boolean areLangItems = false;
	/**
	 * Cleared only in onActivityResult after the date settings screen returns, so first-start
	 * setup repeats on each onCreate until that happens.
	 */
	private static boolean isFirstStart = true;
	/**
	 * Created once and then reused by later instances, so the same connection object reaches
	 * bindService and unbindService.
	 */
	private static ServiceConnection hudConnection;
	/**
	 * True while an unlock is armed but not yet applied; the requestUnlockTablet broadcast acts
	 * only when this is set.
	 */
	private static boolean _unlock_isActive = false;
	private static boolean _unlocked_by_user = false;
	/**
	 * Unlock code checked against both the pad and the hardware buffer; after use it is set to
	 * "n/a", which contains letters and so can never match a digit entry.
	 */
	private static String _unlock_pin = "n/a";
	/**
	 * Counts long presses on the admin button; the plain click listener resets it to 0.
	 */
	private static int longPressCount = 0;
	private static HUD hudService;
	/**
	 * Set by the connection callbacks; every service call in this class checks it together with
	 * hudService being non-null.
	 */
	private static boolean isBound;
	/**
	 * The unfiltered list used in admin mode; the filtered fragment below is used in customer
	 * mode.
	 */
	private AppsFragment allAppsMenuFragment;
	private AppsFragment filterAppsMenuFragment;
	/**
	 * Decoded custom wallpaper, or null when no wallpaper file exists, in which case callers fall
	 * back to the built-in admin or customer background.
	 */
	private static Drawable drawableWallpaper = null;
	/**
	 * Name of the SharedPreferences file read by loadSettings and written by saveSettings.
	 */
	private static final String SETTINGS_STORE_NAME = "6faf3419fae4565686340d8c0e22687d";
	public static boolean isAdRunning = false;
	/**
	 * Concatenation of "[package]" entries, split by StringsArrayUtil.getStringsFromBrackets and
	 * edited by addPackageIntoAppFilter and removePackageFromAppFilter.
	 */
	public static String appFilter = "[cz.draviria.tablendbrowser][com.skype.raider]"; // first two default applications in the array
	/**
	 * Duration in milliseconds applied by the next unlock; 0 means no timed unlock is pending, and
	 * unlock paths then skip unlockTablet.
	 */
	private long _unlock_time_out;

	/**
	 * Undoes onCreate: it unbinds and stops the HUD service, unregisters the receiver, detaches
	 * whichever list fragments are attached, persists state and releases the wake and Wi-Fi locks.
	 */
	protected void onDestroy() {
		unbindService(hudConnection);
		stopService(hudServiceIntent);
		unregisterReceiver(broadcastReceiver);
		isBound = false;
		hudService = null;
		
		if (filterAppsMenuFragment != null && filterAppsMenuFragment.isAdded()) {
			getFragmentManager().beginTransaction().remove(filterAppsMenuFragment).commit();
		}
		if (allAppsMenuFragment != null && allAppsMenuFragment.isAdded()) {
			getFragmentManager().beginTransaction().remove(allAppsMenuFragment).commit();
		}
		// Dropped here because initBroadcastReceiver builds a fresh receiver on the next onCreate.
		broadcastReceiver = null;
		
		// Saved before super.onDestroy so lock, mode and filter survive the restart.
		saveSettings();
		
		// Releases the locks that onCreate stored in the static fields; each onCreate acquires new
		// ones.
		wl.release();
		wifiLock.release();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Because the field is static, a recreated activity keeps the first connection object
		// instead of building another.
		if( hudConnection == null ) {
			hudConnection = new ServiceConnection() {

				// binds service
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					HUD.LocalBinder binder = (HUD.LocalBinder) service;					
					// The first service instance obtained is kept; later connections only mark the
					// service as bound again.
					if( hudService == null ) hudService = binder.getService();
					isBound = true;
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					// Only the flag is cleared; hudService stays set, which is why callers test
					// both.
					isBound = false;
				}
			};
		}

		// receiver to processing data between activity and service
		initBroadcastReceiver();
		// Must run before the isFirstStart, isAdminMode and isLocked checks below, which all read
		// the restored fields.
		loadSettings();
		// set wake lock
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off; it is held until
		// onDestroy.
		wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL WAKE LOCK");
		wl.acquire();
		// enable wi-fi
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on unconditionally, and a high-performance Wi-Fi lock is held for the
		// activity's lifetime.
		wm.setWifiEnabled(true);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WIFI ACTIVE");
		wifiLock.acquire();
		SystemBar.hide();
		// executeFirstStartConfig only posts a delayed task, so the layout and listeners below are
		// set up before the settings screen opens.
		if( isFirstStart ) {
			// uninstall installer if exists
			ApkFactory.uninstallApk("cz.draviria.tablendinstaller", null);
			// executes the first start configuration steps that is require actions by user
			executeFirstStartConfig();
		}
		// Every findViewById call below depends on this layout being set first.
		setContentView(R.layout.activity_main);
		// Also registers the command receiver; both happen only when the service is not yet bound.
		bindHUDService();

		((TextView) findViewById(R.id.tv_lock_screen_label)).setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));

		// Shows the current system locale's language, which can differ from the stored lang_code.
		updateLangControl();

		llLangList = (LinearLayout) findViewById(R.id.ll_lang_list);
		llLangControl = (LinearLayout) findViewById(R.id.ll_lang_select);
		llLangControl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( areLangItems ) {
					hideLangMenu();
				} else {
					showLangMenu();
				}
			}
		});

		// This layer is visible only while the language list is open, so a tap on it closes the
		// list.
		flLangClickOut = (FrameLayout) findViewById(R.id.fl_lang_clickout);
		flLangClickOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideLangMenu();
			}
		});

		btnAdmin = (ImageButton) findViewById(R.id.btn_admin);
		btnAdmin.setSoundEffectsEnabled(false);
		// Each long press plays the unlock sound, and showAdminUnlock runs once the count passes
		// 1; the click listener below sets the counter back to 0.
		btnAdmin.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				longPressCount++;
				SoundFactory.playPadlockSound(getApplicationContext(), SoundFactory.PADLOCK_UNLOCK_SOUND);

				if( longPressCount > 1 ) {
					longPressCount = 0;
					showAdminUnlock();
				}
				return false;
			}
		});

		btnAdmin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				longPressCount = 0;
			}
		});

		btnTerminal = (ImageButton) findViewById(R.id.btn_terminal);
		btnTerminal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Hides the service bar before opening the console; allAppsMenuFragment is
				// assigned later in onCreate, before any click can arrive.
				if( hudService != null && isBound ) hudService.hideBar(true);
				allAppsMenuFragment.showConsole();
			}
		});

		btnSystemConfig = (ImageButton) findViewById(R.id.btn_system_config);
		btnSystemConfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if( hudService != null && isBound ) hudService.hideBar(true);
				allAppsMenuFragment.showSystemConfigDialog();
			}
		});

		btnApps = (ImageButton) findViewById(R.id.btn_apps);
		btnApps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				allAppsMenuFragment.showApps();
			}
		});

		btnLock = (ImageButton) findViewById(R.id.btn_lock);
		btnLock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Switching to customer mode first puts the filtered list behind the lock overlay.
				switchToCustomerMode();
				lockTablet();
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_0)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each digit key feeds one character into numPadPinObserver, which builds and
				// checks the PIN.
				numPadPinObserver('0');
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_1)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numPadPinObserver('1');
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_2)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numPadPinObserver('2');
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_3)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numPadPinObserver('3');
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_4)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numPadPinObserver('4');
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_5)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numPadPinObserver('5');
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_6)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numPadPinObserver('6');
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_7)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numPadPinObserver('7');
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_8)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numPadPinObserver('8');
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_9)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numPadPinObserver('9');
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_clear)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clear and exit keys send the sentinel characters instead of digits.
				numPadPinObserver(KEY_DEL_VALUE);
			}
		});

		((ImageButton) findViewById(R.id.btn_pin_key_exit)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numPadPinObserver(KEY_EXIT_VALUE);
			}
		});

		// Button visibility mirrors switchToAdminMode and switchToCustomerMode. In customer mode
		// the background is left to updateWallpaperFromFile, posted below.
		if( isAdminMode ) {
			btnAdmin.setVisibility(View.GONE);
			btnTerminal.setVisibility(View.VISIBLE);
			btnSystemConfig.setVisibility(View.VISIBLE);
			btnApps.setVisibility(View.VISIBLE);
			btnLock.setVisibility(View.VISIBLE);

			if( drawableWallpaper == null ) {
				((RelativeLayout) findViewById(R.id.rl_main_screen)).setBackgroundResource(R.drawable.wallpaper_admin);
			} else {
				((RelativeLayout) findViewById(R.id.rl_main_screen)).setBackgroundDrawable(drawableWallpaper);
			}
		} else {
			btnAdmin.setVisibility(View.VISIBLE);
			btnTerminal.setVisibility(View.GONE);
			btnSystemConfig.setVisibility(View.GONE);
			btnApps.setVisibility(View.GONE);
			btnLock.setVisibility(View.GONE);
		}

		LinearLayout llLangItemCS = (LinearLayout) findViewById(R.id.ll_lang_item_cs);
		llLangItemCS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideLangMenu();
				// Refused while HUD.isUpdating is set. Otherwise the change runs 200 ms after the
				// menu starts closing, on a Handler bound to this thread.
				if( !HUD.isUpdating ) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							changeLanguage("cs", true);
						}
					}, 200);

				} else {
					Toast.makeText(getApplicationContext(), "Can not change language during update!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		LinearLayout llLangItemEN = (LinearLayout) findViewById(R.id.ll_lang_item_en);
		llLangItemEN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideLangMenu();
				if( !HUD.isUpdating ) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							changeLanguage("en", true);
						}
					}, 200);

				} else {
					Toast.makeText(getApplicationContext(), "Can not change language during update!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		LinearLayout llLangItemDE = (LinearLayout) findViewById(R.id.ll_lang_item_de);
		llLangItemDE.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideLangMenu();
				if( !HUD.isUpdating ) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							changeLanguage("de", true);
						}
					}, 200);

				} else {
					Toast.makeText(getApplicationContext(), "Can not change language during update!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// A new activity instance starts with these fields null, so fresh fragments are built; the
		// isFiltered argument selects which list each one shows.
		if( allAppsMenuFragment == null ) {
			Bundle args = new Bundle();
			args.putBoolean("isFiltered", false);
			allAppsMenuFragment = new AppsFragment();
			allAppsMenuFragment.setArguments(args);
		}
		if( filterAppsMenuFragment == null ) {
			Bundle args = new Bundle();
			args.putBoolean("isFiltered", true);
			filterAppsMenuFragment = new AppsFragment();
			filterAppsMenuFragment.setArguments(args);
		}

		// On a fresh start the fragment for the current mode is added. When state is restored, the
		// framework has already re-added it, so the field is pointed at that restored instance
		// instead of adding a second.
		if( savedInstanceState == null ) {
			if( isAdminMode ) {
				getFragmentManager().beginTransaction().add(R.id.fragment_container, allAppsMenuFragment).commit();
			} else {
				getFragmentManager().beginTransaction().add(R.id.fragment_container, filterAppsMenuFragment).commit();
			}
		} else { // rotation
			if( isAdminMode ) {
				allAppsMenuFragment = (AppsFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
			} else {
				filterAppsMenuFragment = (AppsFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
			}
		}
		((RelativeLayout) findViewById(R.id.rl_lock_screen)).setVisibility(isLocked && !isAdminUnlockScr ? View.VISIBLE : View.GONE);
		// Runs after onCreate returns and replaces the background chosen above whenever a
		// wallpaper file exists.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateWallpaperFromFile(); // wallpaper update has to be in extra runnable
			}
		});
		Handler statusHandler = new Handler();
		// bindService connects asynchronously, so the service may still be unset here. The check
		// after 3000 ms hides the bar for a locked tablet once the connection has had time to
		// arrive.
		statusHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if( isLocked && (hudService != null && isBound) ) {
					hudService.hideBar(false);
				}
			}
		}, 3000);
	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() { // onBackPressed
		// Never calls super, so the back key cannot finish the launcher; outside the PIN screen it
		// hides the keyboard and drops to customer mode.
		if( isAdminUnlockScr ) {
			hideAdminUnlock();
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focusedView = getCurrentFocus();
			if( focusedView != null ) imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
			switchToCustomerMode();
		}
	}
	
	/**
	 * Reads wallpaper.jpg from the .tablend folder on external storage. If the file exists but
	 * decoding returns null, the current background and drawableWallpaper are left as they are. If
	 * the file is missing, the built-in background for the current mode is restored.
	 */
	public void updateWallpaperFromFile() {
		String strDirWallpaper = Environment.getExternalStorageDirectory().getPath() + "/.tablend";
		String strFileWallpaper = strDirWallpaper + "/wallpaper.jpg";
		File fileWallpaper = new File(strFileWallpaper);
		if( fileWallpaper != null && fileWallpaper.exists() ) {
			Bitmap bmpWallpaper = BitmapFactory.decodeFile(strFileWallpaper);
			if( bmpWallpaper != null ) {
				drawableWallpaper = new BitmapDrawable(getResources(), bmpWallpaper);
				((RelativeLayout) findViewById(R.id.rl_main_screen)).setBackgroundDrawable(drawableWallpaper);

			}
		} else {
			drawableWallpaper = null;
			((RelativeLayout) findViewById(R.id.rl_main_screen)).setBackgroundResource(isAdminMode ? R.drawable.wallpaper_admin : R.drawable.wallpaper_customer);
		}
	}

	/**
	 * Does nothing when already locked. isLocked becomes true only inside the runnable that runs
	 * 250 ms later, together with the overlay, button changes and save.
	 */
	private void lockTablet() {
		_unlocked_by_user = false;
		if( !isLocked ) {
			hideSoftKeyboard();
			if( hudService != null && isBound ) hudService.setShortUpdateTimeout();
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					((ImageView) findViewById(R.id.iv_padlock_image)).setImageResource(R.drawable.padlock);
					((TextView) findViewById(R.id.tv_lock_screen_label)).setText(getString(R.string.txt_tablet_locked));
					SoundFactory.playPadlockSound(getApplicationContext(), SoundFactory.PADLOCK_LOCK_SOUND);
					final RelativeLayout rlLockScreen = (RelativeLayout) findViewById(R.id.rl_lock_screen);
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_scale_center_in_from_infinity);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {
							rlLockScreen.setKeepScreenOn(false);
							if( hudService != null && isBound ) hudService.hideBar(false);
							
							// Once the overlay is fully shown, the filtered apps plus the music
							// player are force-stopped. For example, "[a][b]" becomes
							// "[a][b][com.android.music]", which yields three packages.
							TaskManager.forceStopApps(StringsArrayUtil.getStringsFromBrackets(appFilter+"[com.android.music]"), allAppsMenuFragment);
						}
					});
					rlLockScreen.startAnimation(anim);
					rlLockScreen.setVisibility(View.VISIBLE);
					// The screen is kept on during the animation; onAnimationEnd turns this off
					// again.
					rlLockScreen.setKeepScreenOn(true);
					isLocked = true;
					btnAdmin.setVisibility(View.VISIBLE);
					btnTerminal.setVisibility(View.GONE);
					btnSystemConfig.setVisibility(View.GONE);
					btnApps.setVisibility(View.GONE);
					btnLock.setVisibility(View.GONE);
					// Persisting here lets onCreate restore the overlay after a restart.
					saveSettings();
				}
			}, 250);
		}
	}

	/**
	 * @param time_out unlock duration in milliseconds
	 */
	private void unlockTablet(final long time_out) {
		// Acts only while locked. isLocked is cleared and saved at once while the overlay animates
		// out; when the animation ends, the service shows the bar and starts its countdown with
		// time_out milliseconds.
		if( isLocked ) {
			SoundFactory.playPadlockSound(this, SoundFactory.PADLOCK_UNLOCK_SOUND);
			final RelativeLayout rlLockScreen = (RelativeLayout) findViewById(R.id.rl_lock_screen);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_scale_center_out_to_infinity);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					rlLockScreen.setKeepScreenOn(false);
					rlLockScreen.setVisibility(View.GONE);
					if( hudService != null && isBound ) {
						hudService.showBar();
						hudService.unlockFor(time_out);
					}
				}
			});
			rlLockScreen.setKeepScreenOn(true);
			rlLockScreen.startAnimation(anim);
			isLocked = false;
			saveSettings();
		}
	}

	/**
	 * Opens the PIN pad with an empty entry. While locked, the lock overlay is animated out to
	 * GONE behind it, and hideAdminUnlock brings the overlay back.
	 */
	private void showAdminUnlock() {
		if( !isAdminUnlockScr ) {

			isAdminUnlockScr = true;
			PIN = "";
			updatePinTextView(PIN);

			final RelativeLayout rlAdminUnlockScreen = (RelativeLayout) findViewById(R.id.rl_pin_unlock_screen);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_scale_center_in_from_infinity);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					if( hudService != null && isBound ) hudService.hideBar(true);
				}
			});
			rlAdminUnlockScreen.startAnimation(anim);
			rlAdminUnlockScreen.setVisibility(View.VISIBLE);

			if( isLocked ) {
				final RelativeLayout rlLockScreen = (RelativeLayout) findViewById(R.id.rl_lock_screen);
				Animation animHide = AnimationUtils.loadAnimation(this, R.anim.fade_scale_center_out_to_singularity);
				animHide.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						rlLockScreen.setVisibility(View.GONE);
					}
				});
				rlLockScreen.startAnimation(animHide);
			}
		}
	}

	/**
	 * Reverses showAdminUnlock. The bar returns only when neither locked nor in admin mode. If
	 * isLocked is still true here, the lock overlay is animated back in, so callers that unlock
	 * must clear isLocked first if the overlay should stay hidden.
	 */
	private void hideAdminUnlock() {
		if( isAdminUnlockScr ) {
			isAdminUnlockScr = false;

			final RelativeLayout rlAdminUnlockScreen = (RelativeLayout) findViewById(R.id.rl_pin_unlock_screen);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_scale_center_out_to_infinity);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					rlAdminUnlockScreen.setVisibility(View.GONE);
					if( !isLocked && !isAdminMode ) {
						if( hudService != null && isBound ) {
							hudService.showBar();
						}
					}
				}
			});
			rlAdminUnlockScreen.startAnimation(anim);

			if( isLocked ) {
				final RelativeLayout rlLockScreen = (RelativeLayout) findViewById(R.id.rl_lock_screen);
				Animation animShow = AnimationUtils.loadAnimation(this, R.anim.fade_scale_center_in_from_singularity);
				rlLockScreen.setVisibility(View.VISIBLE);
				rlLockScreen.startAnimation(animShow);
			}
		}
	}

	/**
	 * No-op when already in customer mode. Otherwise it hides the admin controls, swaps in the
	 * filtered list, hides the system bar and persists the mode.
	 */
	private void switchToCustomerMode() {
		if( isAdminMode ) {
			isAdminMode = false;
			btnAdmin.setVisibility(View.VISIBLE);
			btnTerminal.setVisibility(View.GONE);
			btnSystemConfig.setVisibility(View.GONE);
			btnApps.setVisibility(View.GONE);
			btnLock.setVisibility(View.GONE);

			if( drawableWallpaper == null ) {
				((RelativeLayout) findViewById(R.id.rl_main_screen)).setBackgroundResource(R.drawable.wallpaper_customer);
			} else {
				((RelativeLayout) findViewById(R.id.rl_main_screen)).setBackgroundDrawable(drawableWallpaper);
			}

			getFragmentManager().beginTransaction().replace(R.id.fragment_container, filterAppsMenuFragment).commit();
			SystemBar.hide();
			saveSettings();
		}
	}

	private void switchToAdminMode() {
		if( !isAdminMode ) {
			// Resets the service's lock countdown, then restores the admin controls.
			if( hudService != null && isBound ) hudService.resetLockCountDown();
			btnAdmin.setVisibility(View.GONE);
			btnTerminal.setVisibility(View.VISIBLE);
			btnSystemConfig.setVisibility(View.VISIBLE);
			btnApps.setVisibility(View.VISIBLE);
			btnLock.setVisibility(View.VISIBLE);
			isAdminMode = true;
			// Cleared before hideAdminUnlock so that call does not bring the lock overlay back.
			isLocked = false;

			hideAdminUnlock();

			if( drawableWallpaper == null ) {
				((RelativeLayout) findViewById(R.id.rl_main_screen)).setBackgroundResource(R.drawable.wallpaper_admin);
			} else {
				((RelativeLayout) findViewById(R.id.rl_main_screen)).setBackgroundDrawable(drawableWallpaper);
			}

			getFragmentManager().beginTransaction().replace(R.id.fragment_container, allAppsMenuFragment).commit();
			saveSettings();
		}
	}

	/**
	 * With saveChange, a new code is stored, persisted and applied. The second check then applies
	 * the code whenever the system locale's language still differs, which also covers saveChange
	 * false.
	 */
	private void changeLanguage(String code, boolean saveChange) {
		// save last state
		if( saveChange ) {
			if( !code.equals(_last_lang_code) ) {
				_last_lang_code = code;
				saveSettings();
				// and change state
				SystemLocale.setSystemLanguage(code, this);
			}
		}
		if( !Locale.getDefault().getLanguage().equalsIgnoreCase(code) ) {
			SystemLocale.setSystemLanguage(code, this);
		}
	}

	/**
	 * Mode 0 is a private preferences file. On first run the defaults give language "en",
	 * unlocked, admin mode, first start pending, no armed unlock, PIN "n/a", timeout 0 and two
	 * filter entries.
	 */
	public void loadSettings() {
		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(SETTINGS_STORE_NAME, 0);
		_last_lang_code = mPrefs.getString("lang_code", "en");
		isLocked = mPrefs.getBoolean("locked", false);
		isAdminMode = mPrefs.getBoolean("adminMode", true);
		isFirstStart = mPrefs.getBoolean("isFirstStart", true);
		_unlock_isActive = mPrefs.getBoolean("isUnlockActive", false);
		_unlock_pin = mPrefs.getString("unlockPin", "n/a");
		_unlock_time_out = mPrefs.getLong("unlockTimeout", 0);
		appFilter = mPrefs.getString("appFilter", "[cz.draviria.tablendbrowser][com.skype.raider]");
	}

	/**
	 * Writes all eight keys on every call, and commit writes synchronously, so each save persists
	 * the complete state.
	 */
	public void saveSettings() {
		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(SETTINGS_STORE_NAME, 0);
		SharedPreferences.Editor mEditor = mPrefs.edit();
		mEditor.putString("lang_code", _last_lang_code);
		mEditor.putBoolean("locked", isLocked);
		mEditor.putBoolean("adminMode", isAdminMode);
		mEditor.putBoolean("isFirstStart", isFirstStart);
		mEditor.putBoolean("isUnlockActive", _unlock_isActive);
		mEditor.putString("unlockPin", _unlock_pin);
		mEditor.putLong("unlockTimeout", _unlock_time_out);
		mEditor.putString("appFilter", appFilter);
		mEditor.commit();
	}

	/**
	 * Builds the pad entry one key at a time. Delete drops the last digit, exit closes the pad,
	 * and digits are appended only while the entry is shorter than 12. After each digit the entry
	 * is compared against the customer unlock PIN, the admin PIN and the fast-unlock PIN in turn.
	 * These checks are independent, so an entry matching several triggers each of them.
	 */
	private void numPadPinObserver(char k) {
		if( k == KEY_DEL_VALUE ) {
			if( PIN.length() > 0 ) {
				PIN = PIN.substring(0, PIN.length() - 1);
				updatePinTextView(PIN);
			}
		} else if( k == KEY_EXIT_VALUE ) {
			hideAdminUnlock();
		} else if( PIN.length() < PIN_PATTERN.length() ) {
			PIN += k;
			updatePinTextView(PIN);

			// unlock pin: (customer/alternate)
			if( PIN.equalsIgnoreCase(_unlock_pin) ) {
				_unlocked_by_user = true;
				hideAdminUnlock();

				if( hudService != null && isBound ) {
					if( !HUD.isCharging ) {
						_unlock_isActive = false;
						if( _unlock_time_out > 0 ) unlockTablet(_unlock_time_out);
						_unlock_time_out = 0;
						_unlock_pin = "n/a";
					} else {
						_unlock_isActive = true;
						SoundFactory.playPadlockSound(getApplicationContext(), SoundFactory.PADLOCK_UNLOCK_SOUND);
						((ImageView) findViewById(R.id.iv_padlock_image)).setImageResource(R.drawable.padlock_unlocked);
						((TextView) findViewById(R.id.tv_lock_screen_label)).setText(getString(R.string.txt_tablet_unlocked));
					}
				}
				saveSettings();
			}

			if( PIN.equalsIgnoreCase(LauncherConstant.PIN_CODE_ADMIN) ) {
				switchToAdminMode();
			}
            // The fast unlock lasts 600000 ms, which is 10 minutes. unlockTablet runs before
            // hideAdminUnlock, so isLocked is already false and the lock overlay is not restored.
            if( PIN.equalsIgnoreCase(LauncherConstant.PIN_CODE_FAST_UNLOCK) ) {
                _unlocked_by_user = true;
                if( isLocked ) {
                    unlockTablet(DEFAULT_FAST_UNLOCK_TIME); 
                    hideAdminUnlock();
                }
            }
        }
	}

	/**
	 * getLaunchIntentForPackage returns null when the advertisement package is not installed, and
	 * the method then returns without changing any state.
	 */
	private void showAdvertisement() {
		// start advert, when the advertisement app is installed
		Intent intent = this.getPackageManager().getLaunchIntentForPackage("cz.draviria.tablendadvertisement");
		if( intent == null ) return;
		isAdRunning = true;
		hideAdminUnlock();
		if( hudService != null && isBound ) hudService.hideBar(true);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Shows as many asterisks as there are digits, e.g. 3 digits gives "***"; callers keep pin
	 * within PIN_PATTERN's length.
	 */
	private void updatePinTextView(String pin) {
		((TextView) findViewById(R.id.tv_pin)).setText(PIN_PATTERN.substring(0, pin.length()));
	}

	/**
	 * Opens the list, shows the click-out layer and flips the control's background to the "up"
	 * variant.
	 */
	private void showLangMenu() {
		if( !areLangItems ) {
			flLangClickOut.setVisibility(View.VISIBLE);
			Animation animShow = AnimationUtils.loadAnimation(this, R.anim.fade_top_scale_in);
			llLangList.startAnimation(animShow);
			llLangList.setVisibility(View.VISIBLE);
			areLangItems = true;
			llLangControl.setBackgroundResource(R.drawable.lang_select_up_bkg);
		}
	}

	/**
	 * The list is set to GONE only when the fade-out ends, while areLangItems flips at once, so a
	 * new open can start during the animation.
	 */
	private void hideLangMenu() {
		if( areLangItems ) {
			flLangClickOut.setVisibility(View.GONE);
			Animation animHide = AnimationUtils.loadAnimation(this, R.anim.fade_top_scale_out);
			animHide.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					llLangList.setVisibility(View.GONE);
				}
			});
			llLangList.startAnimation(animHide);
			areLangItems = false;
			llLangControl.setBackgroundResource(R.drawable.lang_select_down_bkg);
		}
	}

	/**
	 * Uses the upper-cased system language; any language other than CS, EN or DE keeps whatever
	 * flag the layout already shows.
	 */
	private void updateLangControl() {
		String lang = Locale.getDefault().getLanguage().toUpperCase();
		((TextView) findViewById(R.id.tv_lang_desc)).setText(lang);

		if( lang.equals("CS") ) ((ImageView) findViewById(R.id.iv_lang_flag)).setImageResource(R.drawable.flag_cs);
		if( lang.equals("EN") ) ((ImageView) findViewById(R.id.iv_lang_flag)).setImageResource(R.drawable.flag_en);
		if( lang.equals("DE") ) ((ImageView) findViewById(R.id.iv_lang_flag)).setImageResource(R.drawable.flag_de);
	}

	/**
	 * Each boolean extra is checked independently and in this order, so one intent can carry
	 * several commands. The receiver is registered in bindHUDService for the services.command
	 * action.
	 */
	private void initBroadcastReceiver() {
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if( intent.getBooleanExtra("requestAddPackageToAppFilter", false) == true ) {
					String pkgName = intent.getStringExtra("packageName");
					if( pkgName != null ) addPackageIntoAppFilter(pkgName);
				}
				if( intent.getBooleanExtra("requestRemovePackageFromAppFilter", false) == true ) {
					String pkgName = intent.getStringExtra("packageName");
					if( pkgName != null ) removePackageFromAppFilter(pkgName);
				}
				// Re-attaches the fragment for the current mode if it was detached, then reloads
				// its app list.
				if( intent.getBooleanExtra("requestRefreshAppList", false) == true ) { // update current fragment app adapter
					if( !isAdminMode ) {
						if( !filterAppsMenuFragment.isAdded() ) getFragmentManager().beginTransaction().add(R.id.fragment_container, filterAppsMenuFragment).commit();
						filterAppsMenuFragment.updateAppList();

					} else {
						if( !allAppsMenuFragment.isAdded() ) getFragmentManager().beginTransaction().add(R.id.fragment_container, allAppsMenuFragment).commit();
						allAppsMenuFragment.updateAppList();
					}
				}

				if( intent.getBooleanExtra("showAd", false) == true ) {
					showAdvertisement();
				}
				if( intent.getBooleanExtra("refreshWallpaper", false) == true ) {
					updateWallpaperFromFile();
				}
				if( intent.getBooleanExtra("deleteWallpaper", false) == true ) {
					removeWallpaper();
				}

				if( intent.getBooleanExtra("requestLockTablet", false) ) {
					lockTablet();
				}

				// Ignored unless an unlock was armed by a PIN entry while charging or by an
				// earlier requestUnlockTabletEvent.
				if( intent.getBooleanExtra("requestUnlockTablet", false) && _unlock_isActive ) {
					// unlock tablet for set time
					_unlock_isActive = false;
					if( _unlock_time_out > 0 ) unlockTablet(_unlock_time_out);
					_unlock_time_out = 0;
					_unlock_pin = "n/a";
					saveSettings();
				}

				// When locked, the result is reported as OK and the unlock is armed with the rent
				// time. The overlay stays up, showing an unlocked padlock, until
				// requestUnlockTablet arrives. When not locked, an error result is sent and
				// nothing is armed.
				if( intent.getBooleanExtra("requestUnlockTabletEvent", false) ) {
					if( isLocked ) {
						//send sync
						if( hudService != null && isBound ) hudService.sendTabletUnblockDone(WampMessageProvider.TABLEND_UNLOCK_RESULT_OK);

						// set unlock billing time
						int rentTime = intent.getIntExtra("rentTime", 0);
						_unlock_isActive = true;
						// For example, rentTime 30 gives 30*1000*60 = 1800000 ms. The product is
						// computed in int before widening to long, so it wraps for rentTime above
						// 35791.
						_unlock_time_out = rentTime * 1000 * 60; // calculate rent time from minutes to milliseconds
						_unlock_pin = "n/a";

						// do unlock animation
						llLangControl.setKeepScreenOn(true);
						SoundFactory.playPadlockSound(getApplicationContext(), SoundFactory.PADLOCK_UNLOCK_SOUND);
						((ImageView) findViewById(R.id.iv_padlock_image)).setImageResource(R.drawable.padlock_unlocked);
						((TextView) findViewById(R.id.tv_lock_screen_label)).setText(getString(R.string.txt_tablet_unlocked));
						llLangControl.setKeepScreenOn(false);
						saveSettings();

					} else {
						if( hudService != null && isBound ) hudService.sendTabletUnblockDone(WampMessageProvider.TABLEND_UNLOCK_RESULT_ERROR);
					}
				}
			}
		};
	}

	/**
	 * After 500 ms this turns on automatic time and time zone in global settings, then opens the
	 * date settings screen for a result.
	 */
	private void executeFirstStartConfig() {
		// wait half of second and start configuration process
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// enable auto time detection and auto time zone & start intent date setup
				Settings.Global.putInt(getContentResolver(), Settings.Global.AUTO_TIME, 1);
				Settings.Global.putInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
				startActivityForResult(new android.content.Intent(android.provider.Settings.ACTION_DATE_SETTINGS), REQUEST_TIME_SETTINGS);
				Toast.makeText(LauncherActivity.this, "Check time and set time zone ...", Toast.LENGTH_LONG).show();
			}
		}, 500);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so any return from the date screen opens the Wi-Fi
		// picker and ends first-start setup.
		if( requestCode == REQUEST_TIME_SETTINGS ) {
			// starts wi-fi configurator
			startActivity(new Intent().setAction("android.net.wifi.PICK_WIFI_NETWORK").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			Toast.makeText(this, "Set wifi connection ...", Toast.LENGTH_LONG).show();
			isFirstStart = false;
			saveSettings();
		}
	}

	/**
	 * Stores a new unlock code and duration but leaves it disarmed; a later matching entry on the
	 * pad or the hardware keys applies it.
	 */
	protected void setCustomerUnlock(String unlockPin, long unlockTime) {
		_unlock_isActive = false;
		_unlock_pin = unlockPin;
		_unlock_time_out = unlockTime;
		saveSettings();
	}

	/**
	 * hardware event holder (server PIN unlock)
	 **/
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware digits are collected only while locked with the PIN pad closed; every key event
		// still goes on to super.onKeyDown.
		if( event.getAction() == KeyEvent.ACTION_DOWN ) {
			if( isLocked && !isAdminUnlockScr ) {
				if( keyCode == KeyEvent.KEYCODE_0 ) {
					SoundFactory.playNumKeySound(this, SoundFactory.NUM_KEY_0_SOUND);
					addCharToHWCustomerPIN('0');
				}
				if( keyCode == KeyEvent.KEYCODE_1 ) {
					SoundFactory.playNumKeySound(this, SoundFactory.NUM_KEY_1_SOUND);
					addCharToHWCustomerPIN('1');
				}
				if( keyCode == KeyEvent.KEYCODE_2 ) {
					SoundFactory.playNumKeySound(this, SoundFactory.NUM_KEY_2_SOUND);
					addCharToHWCustomerPIN('2');
				}
				if( keyCode == KeyEvent.KEYCODE_3 ) {
					SoundFactory.playNumKeySound(this, SoundFactory.NUM_KEY_3_SOUND);
					addCharToHWCustomerPIN('3');
				}
				if( keyCode == KeyEvent.KEYCODE_4 ) {
					SoundFactory.playNumKeySound(this, SoundFactory.NUM_KEY_4_SOUND);
					addCharToHWCustomerPIN('4');
				}
				if( keyCode == KeyEvent.KEYCODE_5 ) {
					SoundFactory.playNumKeySound(this, SoundFactory.NUM_KEY_5_SOUND);
					addCharToHWCustomerPIN('5');
				}
				if( keyCode == KeyEvent.KEYCODE_6 ) {
					SoundFactory.playNumKeySound(this, SoundFactory.NUM_KEY_6_SOUND);
					addCharToHWCustomerPIN('6');
				}
				if( keyCode == KeyEvent.KEYCODE_7 ) {
					SoundFactory.playNumKeySound(this, SoundFactory.NUM_KEY_7_SOUND);
					addCharToHWCustomerPIN('7');
				}
				if( keyCode == KeyEvent.KEYCODE_8 ) {
					SoundFactory.playNumKeySound(this, SoundFactory.NUM_KEY_8_SOUND);
					addCharToHWCustomerPIN('8');
				}
				if( keyCode == KeyEvent.KEYCODE_9 ) {
					SoundFactory.playNumKeySound(this, SoundFactory.NUM_KEY_9_SOUND);
					addCharToHWCustomerPIN('9');
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps the buffer at 12 characters by dropping its first character before appending. For
	 * example, "************" plus '1' gives "***********1", so the unlock code matches when it
	 * equals the most recent digits.
	 */
	private void addCharToHWCustomerPIN(char k) {
		// rolling buffer of the last typed hardware digits
		HW_CUSTOMER_PIN = HW_CUSTOMER_PIN.substring(1, HW_CUSTOMER_PIN.length());
		HW_CUSTOMER_PIN += k;

		// Unlike the on-screen pad, this path arms the unlock first; the charging branch leaves it
		// armed for a later requestUnlockTablet broadcast.
		if( HW_CUSTOMER_PIN.endsWith(_unlock_pin) ) {
			_unlocked_by_user = true;
			_unlock_isActive = true;

			if( hudService != null && isBound ) {
				if( !HUD.isCharging ) {
					_unlock_isActive = false;
					if( _unlock_time_out > 0 ) unlockTablet(_unlock_time_out);
					_unlock_time_out = 0;
					_unlock_pin = "n/a";
				} else {
					SoundFactory.playPadlockSound(getApplicationContext(), SoundFactory.PADLOCK_UNLOCK_SOUND);
					((ImageView) findViewById(R.id.iv_padlock_image)).setImageResource(R.drawable.padlock_unlocked);
					((TextView) findViewById(R.id.tv_lock_screen_label)).setText(getString(R.string.txt_tablet_unlocked));
				}
			}

			saveSettings();
		}
	}

	/**
	 * set security key for service
	 */
	public void setSecurityKey(String securityKey) {
		// Silently does nothing while the service is not bound.
		if( hudService != null && isBound ) hudService.setSecurityKey(securityKey);
	}

	/**
	 * calls service to create security key
	 */
	public void createSecurityKey() {
		if( hudService != null && isBound ) hudService.createSecurityKey();
	}
	
	/**
	 * Deletes the wallpaper file if present and logs either outcome to the app's log;
	 * updateWallpaperFromFile then restores the built-in background for the current mode.
	 */
	public void removeWallpaper() {		
		String strDirWallpaper = Environment.getExternalStorageDirectory().getPath() + "/.tablend";
		String strFileWallpaper = strDirWallpaper + "/wallpaper.jpg";
		File fileWallpaper = new File(strFileWallpaper);
		if (fileWallpaper.exists()) {
			fileWallpaper.delete();
			Logger.getInstance(this).addLogItem( new LogItem(Logger.getNow(), "PROCESS", "Wallpaper deleted..."), AppsFragment.handler);
		} else {
			Logger.getInstance(this).addLogItem( new LogItem(Logger.getNow(), "PROCESS", "Wallpaper does not exist!"), AppsFragment.handler);
		}
		updateWallpaperFromFile();
	}
	
	/**
	 * Uses the main screen's window token, so it works even when no view has focus.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((RelativeLayout) findViewById(R.id.rl_main_screen)).getWindowToken(), 0);
	}

	/**
	 * Invoke update event
	 */
	public void invokeUpdate() {
		// Silently does nothing while the service is not bound.
		if( hudService != null && isBound ) hudService.invokeUpdateCall();
	}
	
	/**
	 * Protected packages are never removed. Otherwise the filter is rebuilt without any entry
	 * equal to pkgName and saved, even when nothing matched; for example, removing "a" from
	 * "[a][b][a]" gives "[b]". The current filter is returned in every case.
	 */
	public String removePackageFromAppFilter(String pkgName) {
		if( !isDefaultPackage(pkgName) ) {
			String resultFilter = "";
			String[] pkgs = StringsArrayUtil.getStringsFromBrackets(appFilter);
			for (int i = 0;i < pkgs.length;i++) {
				if (!pkgs[i].equals(pkgName)) {
					resultFilter = resultFilter + "[" + pkgs[i] + "]";  
				}
			}
			appFilter = resultFilter;
			saveSettings();
		}
		return appFilter;
	}
	
	/**
	 * Searching for the bracketed name matches whole entries only, so "a" is not found inside
	 * "[ab]". A package already present leaves the filter and preferences untouched.
	 */
	public String addPackageIntoAppFilter(String pkgName) {
		if( !isDefaultPackage(pkgName) ) {
			// 1st check if exists
			String checkName ="[" + pkgName + "]";
			int ind = appFilter.indexOf(checkName);
			if (ind <0) {
				appFilter += checkName;
				saveSettings();
			}
		}
		return appFilter;
	}
	
	/**
	 * Case-sensitive comparison against four fixed package names; the two default filter entries
	 * are not among them, so they can be removed.
	 */
	public boolean isDefaultPackage(String pkgName) {
		boolean result = false;
		
		if (pkgName.equals("cz.draviria.tablendadvertisement")) {
			result = true;
		}

		if (pkgName.equals("cz.draviria.tablendlauncher")) {
			result = true;
		}

		if (pkgName.equals("cz.draviria.tablendupdater")) {
			result = true;
		}

		if (pkgName.equals("cz.draviria.tablendinstaller")) {
			result = true;
		}

		return result;		
	}
	
	/**
	 * Skipped while already bound. The receiver is registered in the same step, and onDestroy
	 * unregisters it.
	 */
	private void bindHUDService() {
		if( !isBound ) {
			if( hudServiceIntent == null ) {
				hudServiceIntent = new Intent(this, HUD.class);
			}
			bindService(hudServiceIntent, hudConnection, Context.BIND_AUTO_CREATE);
			registerReceiver(broadcastReceiver, new IntentFilter("cz.draviria.tablendlauncher.services.command"));
		}
	}
}
