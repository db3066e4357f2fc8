/*
 * Provisions the tablet from onCreate on a background thread. The thread hides the system bar,
 * stops if the tablet is not rooted, and prepares the icon storage. It then copies each bundled
 * APK to external storage, installs it with pm and moves it to the system partition, and installs
 * the boot animation. Last, it posts the launcher's launch intent to the main thread. Messages
 * from any thread reach the on-screen list through the Handler.
 */
package cz.draviria.tablendinstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Provisions the tablet: the bundled APKs (assets named <package>.apk) go to the system
 * partition, the boot animation (asset bootanimation.zip) is installed, then the launcher starts.
 */
public class InstallerActivity extends Activity implements ConsoleMessageReceiver 
{
	private static final String LAUNCHER_PACKAGE = "cz.draviria.tablendlauncher";
	private static final String BOOT_ANIMATION = "bootanimation.zip";
	
	/**
	 * Created in onCreate on the main thread before the install thread starts, so everything
	 * posted to it runs on the main thread.
	 */
	private Handler handler;
	/**
	 * Backs the message list and is only changed inside runnables posted to the handler.
	 */
	private ArrayAdapter<String> messages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		handler = new Handler();
		
		messages = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lvMessages = new ListView(this);
		lvMessages.setAdapter(messages);
		setContentView(lvMessages);
		
		// pm blocks until it is done
		new Thread(new Runnable() {
			public void run() {
				install();
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread; on a non-rooted tablet it returns early and the launcher is never
	 * started.
	 */
	private void install()
	{
		SystemBar.hide();
		
		if(!ApkFactory.isRooted())
		{
			receiveConsoleMessage("The tablet is not rooted!", false);
			return;
		}
		
		ApkFactory.initHiIconsStorage(true);
		
		String storage = Environment.getExternalStorageDirectory().getPath();
		try 
		{
			// Lists the asset root; other assets are skipped, and a failed copy skips only that
			// asset. An exception stops the remaining assets, but the launcher is still started
			// below.
			for(String asset : getAssets().list(""))
			{
				if(asset.endsWith(".apk") && ApkFactory.copyFileFromAssetsToDir(this, asset, storage))
				{
					ApkFactory.installApk(storage + "/" + asset, true, this);
					// Strips the four-character ".apk" suffix, so cz.draviria.tablendexample.apk
					// gives the package cz.draviria.tablendexample.
					ApkFactory.moveApkToSystem(asset.substring(0, asset.length() - 4), this, this);
				}
				if(asset.equals(BOOT_ANIMATION) && ApkFactory.copyFileFromAssetsToDir(this, asset, storage))
				{
					ApkFactory.installBootAnim(storage + "/", asset, this);
				}
			}
		} 
		catch(Exception e) 
		{
			receiveConsoleMessage(e.toString(), false);
		}
		
		// Returns null when the launcher package is not installed, and then nothing starts.
		final Intent intent = getPackageManager().getLaunchIntentForPackage(LAUNCHER_PACKAGE);
		if(intent != null) 
		{
			handler.post(new Runnable() {
				public void run() {
					startActivity(intent);
				}
			});
		}
	}
	
	@Override
	public void receiveConsoleMessage(final String message, final boolean verbose) 
	{
		// The verbose flag is ignored; every message is shown.
		handler.post(new Runnable() {
			public void run() {
				messages.add(message);
			}
		});
	}
}
