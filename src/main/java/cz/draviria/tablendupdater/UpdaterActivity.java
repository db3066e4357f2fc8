/*
 * Reads the "updateUrl" extra and starts a DownloadApkTask that saves the launcher's APK as
 * tmp.apk. Each progress step and result becomes a line in the shared Logger, whose list fills the
 * screen. On an OK result, a worker thread removes the launcher's system copy, installs the
 * download with pm and moves the package to the system partition, in that order. Log lines added
 * from other threads go through the handler created in onCreate.
 */
package cz.draviria.tablendupdater;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import cz.draviria.tablendlauncher.ConsoleMessageReceiver;
import cz.draviria.tablendlauncher.conn.DownloadApkProgressCallback;
import cz.draviria.tablendlauncher.conn.DownloadApkResult;
import cz.draviria.tablendlauncher.conn.DownloadApkTask;
import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;

/**
 * Downloads the launcher's APK from the "updateUrl" extra and updates the launcher with it,
 * showing each step.
 */
public class UpdaterActivity extends Activity implements ConsoleMessageReceiver, DownloadApkProgressCallback {

	/**
	 * The package that is downloaded, removed from the system partition, reinstalled and moved
	 * back.
	 */
	private static final String LAUNCHER_PACKAGE = "cz.draviria.tablendlauncher";
	/**
	 * The file name the download task is given for the downloaded APK.
	 */
	private static final String TEMP_APK_FILE_NAME = "tmp.apk";

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before the first receiveConsoleMessage call, which passes it to the logger.
		handler = new Handler();

		ListView lvLog = new ListView(this);
		lvLog.setAdapter(Logger.getInstance(this).getLogItemsAdapter());
		// Logger is a shared instance, so this list also shows lines logged earlier in the
		// process.
		Logger.getInstance(this).setListView(lvLog);
		setContentView(lvLog);

		String updateUrl = getIntent().getStringExtra("updateUrl");
		// Without the extra, only the error line is logged and nothing is downloaded.
		if(updateUrl == null) {
			receiveConsoleMessage("ERROR", "No update URL given!");
		} else {
			receiveConsoleMessage("PROCESS", "Download APK from " + updateUrl);
			DownloadApkTask downloadApkTask = new DownloadApkTask(this, TEMP_APK_FILE_NAME, LAUNCHER_PACKAGE, this);
			downloadApkTask.execute(new String[] { updateUrl });
		}
	}

	@Override
	public void receiveConsoleMessage(String type, String message) {
		// the logger adds lines from other threads on the handler's thread
		Logger.getInstance(this).addLogItem(new LogItem(Logger.getNow(), type, message), handler);
	}

	@Override
	public void updateDownloadProgress(int fileSize, int downloadSize) {
		// Each progress call adds a new log line; the text shows fileSize first and then
		// downloadSize.
		receiveConsoleMessage("PROCESS", "Downloading file: " + String.valueOf(fileSize) + " / " + String.valueOf(downloadSize) + " B");
	}

	@Override
	public void callAfterDownloadFinished(final DownloadApkResult result) {
		// The status match ignores case, so "ok" also counts as success.
		if(result.getStatus().equalsIgnoreCase("OK")) {
			receiveConsoleMessage("PROCESS", "APK file downloaded to '" + result.getApkPath() + "'");
			// pm blocks until it is done
			new Thread(new Runnable() {
				public void run() {
					// Runs off the main thread in this order: the system copy is removed, the
					// download is installed, then the package is moved to the system partition.
					ApkFactory.uninstallSystemApk(LAUNCHER_PACKAGE, UpdaterActivity.this);
					ApkFactory.installApk(result.getApkPath(), true, UpdaterActivity.this);
					ApkFactory.moveApkToSystem(LAUNCHER_PACKAGE, UpdaterActivity.this, UpdaterActivity.this);
				}
			}).start();
		} else {
			receiveConsoleMessage("PROCESS", "APK file download ERROR!");
		}
	}

}
