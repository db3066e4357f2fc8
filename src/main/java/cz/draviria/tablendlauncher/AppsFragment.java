/*
 * Runs the launcher's app grid and its admin console side by side in one fragment, showing one and
 * hiding the other through showApps and showConsole. On creation a LoadApplications task reads the
 * installed packages off the UI thread and keeps only launchable ones, narrowed to the shared
 * LauncherActivity.appFilter when the fragment is filtered. The task then sizes the grid and
 * attaches an adapter. Commands typed in the console or built in the command dialogs all go
 * through executeCommand, which logs them and dispatches on their leading keyword. Download tasks
 * report back through the callback methods, which log the outcome and keep appFilter, saved
 * settings and the grid in step.
 */
package cz.draviria.tablendlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.draviria.tablendlauncher.adapters.ApplicationAdapter;
import cz.draviria.tablendlauncher.conn.DownloadApkProgressCallback;
import cz.draviria.tablendlauncher.conn.DownloadApkResult;
import cz.draviria.tablendlauncher.conn.DownloadApkTask;
import cz.draviria.tablendlauncher.conn.DownloadAppIconProgressCallback;
import cz.draviria.tablendlauncher.conn.DownloadAppIconResult;
import cz.draviria.tablendlauncher.conn.DownloadAppIconTask;
import cz.draviria.tablendlauncher.conn.DownloadWallpaperProgressCallback;
import cz.draviria.tablendlauncher.conn.DownloadWallpaperTask;
import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;
import cz.draviria.tablendlauncher.utils.StringsArrayUtil;
import cz.draviria.tablendlauncher.utils.SystemInfo;

import java.util.ArrayList;
import java.util.List;

public class AppsFragment extends Fragment implements ConsoleMessageReceiver,
		DownloadApkProgressCallback, DownloadAppIconProgressCallback, DownloadWallpaperProgressCallback {

	/**
	 * Shared by every instance and passed to Logger with each log item the fragment adds,
	 * including items added from download callbacks.
	 */
	public static Handler handler = new Handler();

	/**
	 * Widget references are static, so a newer instance's initGUIWidgets overwrites them; showApps
	 * and showConsole rebuild them when they are still null.
	 */
	private static RelativeLayout rlConsole = null;
	private static EditText etCommandInput = null;

	private View inflatedView = null;

	private static ListView lvConsoleHistory = null;

	private PackageManager packageManager = null;
	/**
	 * Written by LoadApplications.doInBackground and read by the grid click listener; the adapter
	 * is built over this same list, so a grid position indexes it directly.
	 */
	private List<ApplicationInfo> applist = null;

	private ApplicationAdapter listadaptor = null;

	private GridView gvAppsGrid = null;

	/**
	 * Read from the fragment arguments; when there are no arguments it stays false and every
	 * launchable app is shown.
	 */
	private boolean isFiltered;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
	}

	/**
	 * The widgets must be wired before packageManager is set and the load task starts, because
	 * onPostExecute calls updateAppsGrid on gvAppsGrid.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		try {
			if( getArguments() != null )
				isFiltered = getArguments().getBoolean( "isFiltered" );
		} catch( Exception e ) {
			e.printStackTrace();
		}

		inflatedView = inflater.inflate( R.layout.fragment_apps_grid, container, false );

		initGUIWidgets();

		packageManager = getActivity().getPackageManager();

		// The filter string is parsed when the task is created, so later edits to appFilter take
		// effect only through updateAppList.
		new LoadApplications( isFiltered ? StringsArrayUtil.getStringsFromBrackets( LauncherActivity.appFilter ) : null ).execute();

		Log.v( "FRAGMENT STATE", "Is filtered> " + String.valueOf( isFiltered ) );
		Log.v( "FILTER STATE", "Filter> " + LauncherActivity.appFilter );

		return inflatedView;
	}

	/**
	 * Needs inflatedView to be set already, because every widget is looked up in it.
	 */
	private void initGUIWidgets() {
		ImageButton ibtnCommands = (ImageButton) inflatedView.findViewById( R.id.ibtn_commands );
		ibtnCommands.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				showCommandsDialog();
			}
		} );

		rlConsole = (RelativeLayout) inflatedView.findViewById( R.id.rl_console_tab );
		lvConsoleHistory = (ListView) inflatedView.findViewById( R.id.lv_console_history );
		lvConsoleHistory.setAdapter( Logger.getInstance( getActivity() ).getLogItemsAdapter() );
		Logger.getInstance( getActivity() ).setListView( lvConsoleHistory );

		etCommandInput = (EditText) inflatedView.findViewById( R.id.et_console_command );
		// The console accepts a command either through the keyboard's Done action or through a
		// hardware Enter key; both paths run it with the "ADMIN" tag and clear the field.
		etCommandInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				boolean handled = false;
				if( actionId == EditorInfo.IME_ACTION_DONE ) {
					String commandText = etCommandInput.getText().toString();
					if( commandText.length() > 0 ) {
						executeCommand( commandText, "ADMIN" );
						etCommandInput.setText( "" );
					}
					handled = true;
				}
				return handled;
			}
		} );

		// The key listener reacts to Enter without checking the key action, so it can be called
		// for both press and release; clearing the field after the first call makes the second
		// call see an empty string and run nothing.
		etCommandInput.setOnKeyListener( new View.OnKeyListener() {

			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				boolean handled = false;
				if( keyCode == KeyEvent.KEYCODE_ENTER ) {
					String commandText = etCommandInput.getText().toString();
					if( commandText.length() > 0 ) {
						executeCommand( commandText, "ADMIN" );
						etCommandInput.setText( "" );
					}
					handled = true;
				}
				return handled;
			}
		} );

		gvAppsGrid = (GridView) inflatedView.findViewById( R.id.gv_apps_grid );
		// Opens the tapped app through its package's launch intent and does nothing if the package
		// no longer has one.
		gvAppsGrid.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView< ? > parent, View v, int position, long id ) {
				ApplicationInfo app = applist.get( position );
				try {
					Intent intent = packageManager.getLaunchIntentForPackage( app.packageName );

					if( intent != null ) {
						// setFlags replaces any flags the launch intent already carried with
						// FLAG_ACTIVITY_CLEAR_TOP alone.
						intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP  );
						startActivity( intent );
					}

				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		} );
	}

	/**
	 * Keeps an app only if the package manager returns a launch intent for it; a null filter keeps
	 * every such app, otherwise its package name must equal one filter entry exactly, and an empty
	 * filter array keeps none. Results stay in the package manager's order, and an exception for
	 * one app is logged and skips only that app.
	 */
	private List< ApplicationInfo > checkForLaunchIntent( List< ApplicationInfo > list, String[] filter ) {
		ArrayList< ApplicationInfo > applist = new ArrayList< ApplicationInfo >();
		for( ApplicationInfo info : list ) {
			try {
				if( packageManager.getLaunchIntentForPackage( info.packageName ) != null ) {
					if( filter != null ) {
						boolean allowed = false;
						for( int i = 0; i < filter.length; i++ ) {
							Log.v( "FILTER COMPARISON> ", info.packageName + " - " + filter[i] );
							if( info.packageName.equals( filter[i] ) )
								allowed = true;
						}
						if( allowed )
							applist.add( info );
					} else {
						applist.add( info );
					}
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		return applist;
	}

	/**
	 * Sets one column per app, clamped to between 1 and 5, and splits the screen width evenly
	 * among them. For example, 3 apps on a 1200 px wide screen give 3 columns of 400 px, 8 apps
	 * give 5 columns of 240 px, and an empty list gives 1 full-width column.
	 */
	private void updateAppsGrid() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.getActivity().getSystemService( Context.WINDOW_SERVICE );
		wm.getDefaultDisplay().getMetrics( displayMetrics );
		int screenWidth = displayMetrics.widthPixels;

		int columns = applist.size();

		if( columns > 5 ) {
			columns = 5;
		}
		if( columns < 1 ) {
			columns = 1;
		}

		// The width is the whole display width in pixels, not the grid's own measured width.
		gvAppsGrid.setColumnWidth( screenWidth / columns );
		gvAppsGrid.setNumColumns( columns );

		gvAppsGrid.setAdapter( listadaptor );
	}

	/**
	 * Toggles visibility only; the app list is not reloaded here.
	 */
	public void showApps() {
		if( gvAppsGrid == null || rlConsole == null )
			initGUIWidgets();

		gvAppsGrid.setVisibility( View.VISIBLE );
		rlConsole.setVisibility( View.GONE );
	}

	public void showConsole() {
		if( gvAppsGrid == null || rlConsole == null )
			initGUIWidgets();

		gvAppsGrid.setVisibility( View.GONE );
		rlConsole.setVisibility( View.VISIBLE );
	}

	/**
	 * Commands are a keyword followed by bracketed parameters, as the templates in
	 * showCommandsDialog show. The text is lower-cased only for matching the keyword, and
	 * parameters are taken from the original string, so a URL or key keeps its case. Each check is
	 * separate rather than else-if, and ok stays false when no keyword matches or a matched
	 * command lacks its parameters, which logs one error line.
	 */
	public void executeCommand(String command, String tag) {
		boolean ok = false;

		// The command is echoed to the console log before it runs, so failed commands also appear
		// in the history.
		Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), tag, command ), handler );

		if( command.toLowerCase().startsWith( "clear" ) ) {
			Logger.getInstance( getActivity() ).removeAllLogItems();
			ok = true;
		}

		if( command.toLowerCase().startsWith( "download wallpaper" ) ) {
			// With no bracketed URL the command is rejected rather than started with an empty
			// address.
			String[] params = StringsArrayUtil.getStringsFromBrackets( command );
			if( params.length > 0 ) {
				String wallpaperUrl = params[0];
				startDownloadWallpaper( wallpaperUrl );
				ok = true;
			} else {
				ok = false;
			}
		}
		
		if( command.toLowerCase().startsWith( "delete wallpaper" ) ) {
			((LauncherActivity)getActivity()).removeWallpaper();
			ok = true;
		}		

		if( command.toLowerCase().startsWith( "set security_key" ) ) {
			String[] params = StringsArrayUtil.getStringsFromBrackets( command );
			if( params.length > 0 ) {
				String securityKey = params[0];
				((LauncherActivity)getActivity()).setSecurityKey( securityKey );
				ok = true;
			} else {
				ok = false;
			}
		}

		if( command.toLowerCase().startsWith( "create security_key" ) ) {
			((LauncherActivity)getActivity()).createSecurityKey();
			ok = true;
		}

		if( command.toLowerCase().startsWith( "invoke update" ) ) {
			((LauncherActivity)getActivity()).invokeUpdate();
			ok = true;
		}
		
		// Without a package parameter, forceStop receives null and stops this launcher's own
		// package.
		if( command.toLowerCase().startsWith( "force stop" ) ) {
			String[] params = StringsArrayUtil.getStringsFromBrackets( command );
			if( params.length > 0 ) {
				String packageName = params[0];
				forceStop( packageName );
			} else {
				forceStop( null );
			}
			ok = true;
		}

		if( command.toLowerCase().startsWith( "set unlock" ) ) {
			String[] params = StringsArrayUtil.getStringsFromBrackets( command );
			// Needs both a PIN and a duration. A non-numeric duration such as "set
			// unlock[1234][abc]" raises NumberFormatException, which is turned into the error log
			// line.
			if( params.length > 1 ) {
				String pin = params[0];
				try {
					long dur = Long.parseLong( params[1] );
					((LauncherActivity)getActivity()).setCustomerUnlock( pin, dur );
					ok = true;
				} catch( NumberFormatException e ) {
					ok = false;
				}
			} else {
				ok = false;
			}
		}
		
		// Clears the unlock by storing the "n/a" PIN with a zero duration.
		if( command.toLowerCase().startsWith( "remove unlock" ) ) {
			((LauncherActivity)getActivity()).setCustomerUnlock( "n/a", 0 );
			ok = true;
		}

		if( command.toLowerCase().startsWith( "uninstall app" ) ) {
			String[] params = StringsArrayUtil.getStringsFromBrackets( command );
			// An empty first parameter, as in "uninstall app[]", is rejected like a missing one.
			if( params.length > 0 && params[0].length() > 0 ) {
				String packageName = params[0];
				ApkFactory.uninstallApk( packageName, this );
				
				// REMOVE PACKAGE FROM FILTER APP LIST
				if( packageName != null ) {
					// Removes every "[package]" occurrence from the filter. For example,
					// "[a][b][c]" with package c becomes "[a][b]", and the grid is reloaded after
					// the settings are saved.
					LauncherActivity.appFilter = LauncherActivity.appFilter.replace( "[" + packageName + "]", "" );
					((LauncherActivity)getActivity()).saveSettings();
					updateAppList();
				}
				ok = true;
			} else {
				ok = false;
			}
		}
		
		if( command.toLowerCase().startsWith( "remove system_app" ) ) {
			String[] params = StringsArrayUtil.getStringsFromBrackets( command );
			if( params.length > 0 && params[0].length() > 0 ) {
				String apkName = params[0];
				ApkFactory.uninstallSystemApk( apkName, this );
				
				// REMOVE PACKAGE FROM FILTER APP LIST
				if( apkName != null ) {
					LauncherActivity.appFilter = LauncherActivity.appFilter.replace( "[" + apkName + "]", "" );
					((LauncherActivity)getActivity()).saveSettings();
					updateAppList();
				}
				ok = true;
			} else {
				ok = false;
			}
		}
		
		if( command.toLowerCase().startsWith( "make system_app" ) ) {
			String[] params = StringsArrayUtil.getStringsFromBrackets( command );
			if( params.length > 0 && params[0].length() > 0 ) {
				String apkName = params[0];
				// Unlike uninstall and remove, this leaves appFilter and the grid unchanged.
				ApkFactory.moveApkToSystem( apkName, this, getActivity() );
				ok = true;
			} else {
				ok = false;
			}
		}

		if( command.toLowerCase().startsWith( "install app" ) ) {
			String[] params = StringsArrayUtil.getStringsFromBrackets( command );
			if( params.length > 0 && params[0].length() > 0 ) {
				String apkUrl = params[0];
				String packageName = null;
				
				// The optional second parameter is the package name that the APK callback later
				// adds to appFilter; without it the install does not change the filter.
				if( params.length > 1 && params[1].length() > 0 )
					packageName = params[1];
				
				startDownloadAndInstall( apkUrl, packageName );
				ok = true;
			} else {
				ok = false;
			}
		}

		if( command.toLowerCase().startsWith( "download app_icon" ) ) {
			String[] params = StringsArrayUtil.getStringsFromBrackets( command );
			if( params.length > 1 && params[0].length() > 0 ) {
				String iconUrl = params[0];
				String appPackageIconName = params[1];
				// Adds the extension only when it is missing, ignoring case: "com.example" becomes
				// "com.example.png", while "icon.PNG" is kept as is.
				if( !appPackageIconName.toLowerCase().endsWith( ".png" ) )
					appPackageIconName += ".png";
				
				startDownloadAppIcon( iconUrl, appPackageIconName );
				ok = true;
			} else {
				ok = false;
			}
		}

		if( command.toLowerCase().startsWith( "show default_system_bar" ) ) {
			SystemBar.show();
			ok = true;
		}
		
		if( command.toLowerCase().startsWith( "hide default_system_bar" ) ) {
			SystemBar.hide();
			ok = true;
		}
		
		// PowerManager.reboot needs the system reboot permission; the null reason requests a
		// normal reboot.
		if( command.toLowerCase().startsWith( "reboot" ) ) {
			PowerManager pm = (PowerManager) getActivity().getBaseContext().getSystemService( Context.POWER_SERVICE );
			pm.reboot( null );
			ok = true;
		}
		
		if( command.toLowerCase().startsWith( "update launcher" ) ) {
			String[] params = StringsArrayUtil.getStringsFromBrackets( command );
			if( params.length > 0 && params[0].length() > 0 ) {
				String updateUrl = params[0];
				// Hands the URL to the updater package's launch activity as the "updateUrl" extra.
				// If that package has no launch intent nothing starts, but the command still
				// counts as accepted.
				Intent intent = packageManager.getLaunchIntentForPackage( "cz.draviria.tablendupdater" );
				if( intent != null ) {
					intent.putExtra( "updateUrl", updateUrl );
					startActivity( intent );
				}
				ok = true;
			} else {
				ok = false;
			}
		}

		if( !ok )
			Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), "ERROR", "Unknown or wrong command format!" ), handler );
	}

	/**
	 * Every APK download goes to the same "tmp.apk" name; the result comes back asynchronously in
	 * callAfterDownloadFinished(DownloadApkResult).
	 */
	public void startDownloadAndInstall(String sUrl, String packageName) {
		Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), "PROCESS", "Download APK from " + sUrl ), handler );
		DownloadApkTask downloadApkTask = new DownloadApkTask( getActivity(), "tmp.apk", packageName, this );
		downloadApkTask.execute( new String[] { sUrl } );
	}

	public void startDownloadAppIcon(String iconUrl, String appPackageIconName) {
		Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), "PROCESS", "Download app icon from " + iconUrl ), handler );
		DownloadAppIconTask downloadAppIconTask = new DownloadAppIconTask( getActivity(), appPackageIconName, this );
		downloadAppIconTask.execute( new String[] { iconUrl } );
	}

	/**
	 * The result arrives in callAfterWallpaperDownloadFinished.
	 */
	public void startDownloadWallpaper(String wallpaperUrl) {
		Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), "PROCESS", "Download wallpaper from " + wallpaperUrl ), handler );
		DownloadWallpaperTask downloadWallpaperTask = new DownloadWallpaperTask( getActivity(), this );
		downloadWallpaperTask.execute( new String[] { wallpaperUrl } );
	}

	/**
	 * Called by the download tasks for progress and logs one console line per call, so frequent
	 * calls fill the history.
	 */
	@Override
	public void updateDownloadProgress(int fileSize, int downloadSize) {
		Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), "PROCESS", "Downloading file: " + String.valueOf( fileSize ) + " / " + String.valueOf( downloadSize ) + " B" ), handler );
	}

	@Override
	public void callAfterDownloadFinished(DownloadApkResult result) {
		// The status is compared case-insensitively with "OK"; any other value is logged as a
		// failure and nothing is installed.
		if( result.getStatus().equalsIgnoreCase( "OK" ) ) {
			Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), "PROCESS", "APK file downloaded to '" + result.getApkPath() + "'" ), handler );
			ApkFactory.installApk( result.getApkPath(), true, this );

			// ADD PACKAGE TO FILTER APP LIST
			if( result.getPackageName() != null ) {
				// The package is added only if its bracketed form is not already in the filter, so
				// a reinstall does not duplicate it. For example, "[a][b]" plus package c becomes
				// "[a][b][c]", and the grid reloads only when something was added, while settings
				// are saved either way.
				String pattern = "[" +  result.getPackageName() + "]";
				if( !LauncherActivity.appFilter.contains( pattern ) ) {
					LauncherActivity.appFilter += pattern;
					updateAppList();
				}
				((LauncherActivity)getActivity()).saveSettings();
			}
		} else {
			Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), "PROCESS", "APK file download ERROR!" ), handler );
		}
	}

	@Override
	public void callAfterDownloadFinished(DownloadAppIconResult result) {
		if( result.getStatus().equalsIgnoreCase( "OK" ) ) {
			Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), "PROCESS", "App icon file downloaded..." ), handler );
		} else {
			Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), "PROCESS", "App icon file download ERROR!" ), handler );
		}
	}

	/**
	 * The wallpaper is reloaded from file even after a failed download.
	 */
	@Override
	public void callAfterWallpaperDownloadFinished(boolean success, String wallpaperUri) {
		Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), "PROCESS", success ? "Wallpaper downloaded..." : "Wallpaper download ERROR!" ), handler );
		((LauncherActivity)getActivity()).updateWallpaperFromFile();
	}

	/**
	 * Lets other components write into this fragment's console under their own tag.
	 */
	@Override
	public void receiveConsoleMessage(String tag, String message) {
		Logger.getInstance( getActivity() ).addLogItem( new LogItem( Logger.getNow(), tag, message ), handler );
	}

	/**
	 * Runs in three steps: onPreExecute shows a progress dialog on the UI thread, doInBackground
	 * reads and filters the packages and builds the adapter, and onPostExecute lays out the grid
	 * and dismisses the dialog. It replaces the fragment's applist and listadaptor fields rather
	 * than returning a result.
	 */
	private class LoadApplications extends AsyncTask< Void, Void, Void > {
		private ProgressDialog progress = null;
		/**
		 * Null means no filtering; the array is fixed when the task is constructed.
		 */
		private String[] appFilterArray = null;

		public LoadApplications(String[] appFilterArray) {
			super();
			this.appFilterArray = appFilterArray;
		}

		@Override
		protected Void doInBackground( Void... params ) {
			applist = checkForLaunchIntent( packageManager.getInstalledApplications( PackageManager.GET_META_DATA ), appFilterArray );

			int count = applist.size();

			// The item layout depends on the app count: 0 to 2 apps use app_item_1x1_2x1, 3 or 4
			// use app_item_3x1_4x1, and 5 or more use app_item_5x2. These bands line up with the
			// column clamp in updateAppsGrid.
			int item_layout = R.layout.app_item_1x1_2x1;

			if( count > 2 )
				item_layout = R.layout.app_item_3x1_4x1;
			if( count > 4 )
				item_layout = R.layout.app_item_5x2;

			listadaptor = new ApplicationAdapter( getActivity(), item_layout, applist );

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * progress is always set here because onPreExecute runs before this method on the same
		 * task.
		 */
		@Override
		protected void onPostExecute( Void result ) {
			updateAppsGrid();
			progress.dismiss();
			super.onPostExecute( result );
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog( getActivity() );
			progress.setMessage( getResources().getString( R.string.txt_loading_app_info ) );
			// Clearing FLAG_DIM_BEHIND keeps whatever is behind the dialog undimmed while it
			// loads.
			progress.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate( Void... values ) {
			super.onProgressUpdate( values );
		}
	}

	/**
	 * Starts a fresh load using the current appFilter, so call it after any change to the filter.
	 */
	public void updateAppList() {
		new LoadApplications( isFiltered ? StringsArrayUtil.getStringsFromBrackets( LauncherActivity.appFilter ) : null ).execute();
	}

	public void forceStop( String packageName ) {
		if( packageName == null ) {
			TaskManager.forceStopApp( "cz.draviria.tablendlauncher", null );
		} else {
			TaskManager.forceStopApp( packageName, null );
		}
	}

	/**
	 * Lists the command templates; choosing one opens showCommandDetailDialog, which turns the
	 * bracketed placeholders into input fields.
	 */
	private void showCommandsDialog() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder( getActivity() );
		builderSingle.setIcon( R.drawable.ic_launcher );
		builderSingle.setTitle( "Select command:" );
		final ArrayAdapter< String > arrayAdapter = new ArrayAdapter< String >( getActivity(), android.R.layout.select_dialog_singlechoice );

		arrayAdapter.add( "clear" );
		arrayAdapter.add( "download wallpaper[image_url]" );
		arrayAdapter.add( "delete wallpaper" );
		arrayAdapter.add( "set security_key[new_security_key]" );
		arrayAdapter.add( "create security_key" );
		arrayAdapter.add( "invoke update" );
		arrayAdapter.add( "force stop[package_name]" );
		arrayAdapter.add( "set unlock[pin][duration_ms]" );
		arrayAdapter.add( "remove unlock" );
		arrayAdapter.add( "install app[apk_url]" );
		arrayAdapter.add( "install app[apk_url][package_name]" );
		arrayAdapter.add( "uninstall app[package_name]" );
		arrayAdapter.add( "make system_app[package_name]" );
		arrayAdapter.add( "remove system_app[package_name]" );
		arrayAdapter.add( "download app_icon[png_url][package_name]" );
		arrayAdapter.add( "show default_system_bar" );
		arrayAdapter.add( "hide default_system_bar" );
		arrayAdapter.add( "update launcher[apk_url]" );
		arrayAdapter.add( "reboot" );

		builderSingle.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		} );

		// The chosen template string itself is passed on, placeholders included.
		builderSingle.setAdapter( arrayAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {
				final String cmd = arrayAdapter.getItem( which );
				showCommandDetailDialog( cmd );
			}
		} );
		builderSingle.show();
	}

	/**
	 * Static so onActivityResult can fill them with a scanned value after the scanner returns.
	 */
	private static EditText etParam1 = null;
	private static EditText etParam2 = null;
	
	/**
	 * Splits the template into the base command and up to two placeholder labels. For example,
	 * "set unlock[pin][duration_ms]" gives the title "set unlock" and the labels "pin = " and
	 * "duration_ms = ".
	 */
	private void showCommandDetailDialog(String cmd) {
		final Dialog dialog = new Dialog( getActivity() );
		dialog.setContentView( R.layout.command_dialog );

		// The base command is the text before the first "["; a template without brackets is used
		// whole.
		String _base_cmd = cmd.contains( "[" ) ? cmd.substring( 0, cmd.indexOf( "[" ) ) : cmd;
		dialog.setTitle( _base_cmd );

		String[] params = null;
		if( cmd.contains( "[" ) )
			params = StringsArrayUtil.getStringsFromBrackets( cmd );

		// Parameter rows are shown only when the template has that many placeholders; otherwise
		// their visibility is left as the layout defines it.
		if( params != null && params.length > 0 ) {
			((LinearLayout) dialog.findViewById( R.id.ll_param_1 )).setVisibility( params.length > 0 ? View.VISIBLE : View.GONE );
			((TextView) dialog.findViewById( R.id.tv_param_1 )).setText( params[0] + " = " );
		}
		if( params != null && params.length > 1 ) {
			((LinearLayout) dialog.findViewById( R.id.ll_param_2 )).setVisibility( params.length > 1 ? View.VISIBLE : View.GONE );
			((TextView) dialog.findViewById( R.id.tv_param_2 )).setText( params[1] + " = " );
		}

		etParam1 = (EditText) dialog.findViewById( R.id.et_param_1_value );
		etParam2 = (EditText) dialog.findViewById( R.id.et_param_2_value );

		((ImageButton) dialog.findViewById( R.id.ibtn_qr_reader_1 )).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				if( !launchQrReader( QR_READER_PARAM_1 ) )
					Toast.makeText( getActivity(), "No QR reader installed!", Toast.LENGTH_SHORT ).show();
			}
		} );

		((ImageButton) dialog.findViewById( R.id.ibtn_qr_reader_2 )).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				if( !launchQrReader( QR_READER_PARAM_2 ) )
					Toast.makeText( getActivity(), "No QR reader installed!", Toast.LENGTH_SHORT ).show();
			}
		} );

		((Button) dialog.findViewById( R.id.btn_execute )).setOnClickListener( new View.OnClickListener() {

			// Rebuilds the command from the base and each visible field, wrapping every value in
			// brackets. For example, "set unlock" with 1234 and 60000 becomes "set
			// unlock[1234][60000]", and it runs at once with the "ADMIN" tag.
			@Override
			public void onClick( View v ) {
				String resultCmd = _base_cmd;

				if( ((LinearLayout) dialog.findViewById( R.id.ll_param_1 )).getVisibility() == View.VISIBLE )
					resultCmd += "[" + ((EditText) dialog.findViewById( R.id.et_param_1_value )).getText().toString() + "]";
				if( ((LinearLayout) dialog.findViewById( R.id.ll_param_2 )).getVisibility() == View.VISIBLE )
					resultCmd += "[" + ((EditText) dialog.findViewById( R.id.et_param_2_value )).getText().toString() + "]";

				etCommandInput.setText( "" );
				dialog.dismiss();
				executeCommand( resultCmd, "ADMIN" );
			}
		} );
		((Button) dialog.findViewById( R.id.btn_put )).setOnClickListener( new View.OnClickListener() {

			// Builds the same command string but puts it into the console input for editing
			// instead of running it.
			@Override
			public void onClick( View v ) {
				String resultCmd = _base_cmd;

				if( ((LinearLayout) dialog.findViewById( R.id.ll_param_1 )).getVisibility() == View.VISIBLE )
					resultCmd += "[" + ((EditText) dialog.findViewById( R.id.et_param_1_value )).getText().toString() + "]";
				if( ((LinearLayout) dialog.findViewById( R.id.ll_param_2 )).getVisibility() == View.VISIBLE )
					resultCmd += "[" + ((EditText) dialog.findViewById( R.id.et_param_2_value )).getText().toString() + "]";

				etCommandInput.setText( "" );
				// Clearing the field and then appending leaves the cursor at the end of the
				// inserted text.
				etCommandInput.append( resultCmd );
				dialog.dismiss();
			}
		} );

		((Button) dialog.findViewById( R.id.btn_cancel )).setOnClickListener( new android.view.View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				dialog.dismiss();
			}
		} );

		dialog.show();
	}

	/**
	 * Request codes for the barcode scanner; onActivityResult uses them to route a scanned value
	 * to the matching field. Codes 11 and 12 belong to the command dialog and 13 to 16 to the
	 * system configuration dialog.
	 */
	private static final int QR_READER_PARAM_1 = 11;
	private static final int QR_READER_PARAM_2 = 12;
	private static final int QR_READER_PARAM_SERVER = 13;
	private static final int QR_READER_PARAM_SECURITY_KEY = 14;
	private static final int QR_READER_PARAM_ADMIN_PIN = 15;
	private static final int QR_READER_PARAM_UNLOCK_PIN = 16;

	/**
	 * Starts the scanner through its SCAN intent in QR mode, using the argument as the request
	 * code. If no activity handles the intent, startActivityForResult throws, and the method
	 * returns false so the caller can show a toast.
	 */
	private boolean launchQrReader(int resultCode) {
		boolean isOK = true;

		try {
			Intent intent = new Intent( "com.google.zxing.client.android.SCAN" );
			intent.putExtra( "SCAN_MODE", "QR_CODE_MODE" );
			startActivityForResult( intent, resultCode );
		} catch( Exception e ) {
			e.printStackTrace();
			isOK = false;
		}

		return isOK;
	}

	/**
	 * Only results with RESULT_OK and a non-null SCAN_RESULT are used; the value replaces the
	 * field's text and leaves the cursor at its end.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		if( resultCode == Activity.RESULT_OK ) {
			String contents = data.getStringExtra( "SCAN_RESULT" );
			if( contents != null ) {
				// Each request code writes into a static field set when its dialog was built, so
				// the dialog that started the scan must have been shown first.
				if( requestCode == QR_READER_PARAM_1 ) {
					etParam1.requestFocus();
					etParam1.setText( "" );
					etParam1.append( contents );
				}
				if( requestCode == QR_READER_PARAM_2 ) {
					etParam2.requestFocus();
					etParam2.setText( "" );
					etParam2.append( contents );
				}
				if( requestCode == QR_READER_PARAM_SERVER ) {
					etServer.requestFocus();
					etServer.setText( "" );
					etServer.append( contents );
				}
				if( requestCode == QR_READER_PARAM_SECURITY_KEY ) {
					etSecurityKey.requestFocus();
					etSecurityKey.setText( "" );
					etSecurityKey.append( contents );
				}
				if( requestCode == QR_READER_PARAM_ADMIN_PIN ) {
					etAdminPIN.requestFocus();
					etAdminPIN.setText( "" );
					etAdminPIN.append( contents );
				}
				if( requestCode == QR_READER_PARAM_UNLOCK_PIN ) {
					etUnlockPIN.requestFocus();
					etUnlockPIN.setText( "" );
					etUnlockPIN.append( contents );
				}
			}
		}
	}

	/**
	 * Fields of the system configuration dialog, kept static so onActivityResult can fill them
	 * from a scan.
	 */
	private static EditText etServer = null;
	private static EditText etSecurityKey = null;
	private static EditText etAdminPIN = null;
	private static EditText etUnlockPIN = null;

	/**
	 * Edits the four values in LauncherConstant (server URL, security key, admin PIN and
	 * fast-unlock PIN), each with its own scan button, and shows device and app version
	 * information below them.
	 */
	public void showSystemConfigDialog() {
		final Dialog dialog = new Dialog( getActivity() );
		dialog.setContentView( R.layout.dialog_system_config );
		dialog.setTitle( "SYSTEM CONFIGURATION" );

		// Each field is filled with its current stored value, using setText then append so the
		// cursor starts at the end.
		etServer = (EditText) dialog.findViewById( R.id.et_param_1_value );
		etServer.setText( "" );
		etServer.append( LauncherConstant.AUTH_URL );

		etSecurityKey = (EditText) dialog.findViewById( R.id.et_param_2_value );
		etSecurityKey.setText( "" );
		etSecurityKey.append( LauncherConstant.SECURITY_KEY );

		etAdminPIN = (EditText) dialog.findViewById( R.id.et_param_3_value );
		etAdminPIN.setText( "" );
		etAdminPIN.append( LauncherConstant.PIN_CODE_ADMIN );

		etUnlockPIN = (EditText) dialog.findViewById( R.id.et_param_4_value );
		etUnlockPIN.setText( "" );
		etUnlockPIN.append( LauncherConstant.PIN_CODE_FAST_UNLOCK );

		((ImageButton) dialog.findViewById( R.id.ibtn_qr_reader_1 )).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				if( !launchQrReader( QR_READER_PARAM_SERVER ) )
					Toast.makeText( getActivity(), "No QR reader installed!", Toast.LENGTH_SHORT ).show();
			}
		} );

		((ImageButton) dialog.findViewById( R.id.ibtn_qr_reader_2 )).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				if( !launchQrReader( QR_READER_PARAM_SECURITY_KEY ) )
					Toast.makeText( getActivity(), "No QR reader installed!", Toast.LENGTH_SHORT ).show();
			}
		} );

		((ImageButton) dialog.findViewById( R.id.ibtn_qr_reader_3 )).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				if( !launchQrReader( QR_READER_PARAM_ADMIN_PIN ) )
					Toast.makeText( getActivity(), "No QR reader installed!", Toast.LENGTH_SHORT ).show();
			}
		} );

		((ImageButton) dialog.findViewById( R.id.ibtn_qr_reader_4 )).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				if( !launchQrReader( QR_READER_PARAM_UNLOCK_PIN ) )
					Toast.makeText( getActivity(), "No QR reader installed!", Toast.LENGTH_SHORT ).show();
			}
		} );

		((Button) dialog.findViewById( R.id.btn_save )).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				// The product of the four lengths is zero exactly when at least one field is
				// empty. For example, lengths 20, 8, 4 and 4 give 2560, so the values are saved,
				// while any empty field gives 0 and shows the toast.
				int checkSum = etServer.length() * etSecurityKey.length() * etAdminPIN.length() * etUnlockPIN.length();
				if( checkSum == 0 ) {
					Toast.makeText( getActivity(), "All values are required!", Toast.LENGTH_SHORT ).show();
				} else {
					LauncherConstant.AUTH_URL = etServer.getText().toString();
					LauncherConstant.SECURITY_KEY = etSecurityKey.getText().toString();
					LauncherConstant.PIN_CODE_ADMIN = etAdminPIN.getText().toString();
					LauncherConstant.PIN_CODE_FAST_UNLOCK = etUnlockPIN.getText().toString();
					// The values are stored in LauncherConstant and persisted first; the security
					// key is then also passed to the activity.
					LauncherConstant.saveConstant( getActivity() );
					
					((LauncherActivity)getActivity()).setSecurityKey( LauncherConstant.SECURITY_KEY );
					
					dialog.dismiss();
				}
			}
		} );
	
		((Button) dialog.findViewById( R.id.btn_wifi )).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				// Opens the system Wi-Fi picker in a new task.
				startActivity( new Intent( "android.net.wifi.PICK_WIFI_NETWORK" ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
			}
		} );

		((Button) dialog.findViewById( R.id.btn_cancel )).setOnClickListener( new android.view.View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				dialog.dismiss();
			}
		} );

		// Builds one line of diagnostics from SystemInfo, including the installed versions of this
		// launcher and three companion packages looked up by package name.
		String info = String.format( "WiFi-MAC: %s, Android version: %s, API version: %s, Device manufacturer: %s, Device model: %s, Display resolution: %s, TablendLauncher version: %s, TAblendBrowser version: %s, TablendAdvertisement version: %s, TablendUpdater version: %s",
				SystemInfo.getWifiMAC( getActivity(), false ),
				SystemInfo.getSystemVersion(),
				SystemInfo.getApiVersion(),
				SystemInfo.getDeviceManufacturer(),
				SystemInfo.getDeviceModel(),
				SystemInfo.getDisplayResolution( getActivity() ),
				SystemInfo.getAppVersion( getActivity(), "cz.draviria.tablendlauncher" ),
				SystemInfo.getAppVersion( getActivity(), "cz.draviria.tablendbrowser" ),
				SystemInfo.getAppVersion( getActivity(), "cz.draviria.tablendadvertisement" ),
				SystemInfo.getAppVersion( getActivity(), "cz.draviria.tablendupdater" )
				);
		
		((TextView) dialog.findViewById( R.id.tv_system_info )).setText( info );

		dialog.show();
	}

}
