/*
 * Installs an APK from external storage off the UI thread and reports back to an
 * InstallAppCallback. The constructor logs the start through Logger; doInBackground keeps the CPU
 * awake with a partial wake lock, runs ApkFactory.installApk with deletion turned on and stores
 * the transcript in the message field. onPostExecute, which AsyncTask runs after doInBackground,
 * logs completion and passes that stored transcript to the caller.
 */
package cz.draviria.tablendlauncher;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;

import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;

public class InstallAppTask extends AsyncTask<String, Integer, String> {

    private final Context context;
	private String packageName;
	private Handler handler;
	private InstallAppCallback caller;
	private String message;
	
	public InstallAppTask(Context context, String package_name, Handler handler, InstallAppCallback caller){
		this.context = context;
		this.packageName = package_name;
		this.handler = handler;
		this.caller = caller;
		message = "";
		Logger.getInstance(context).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Installing application '" + package_name + "'"), handler);
	}
	
    @Override
    protected String doInBackground(String... apkFileName) {
        // take CPU lock to prevent CPU from going off if the user 
        // presses the power button during installation
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        
        // Only the first argument is used, as a path relative to the external storage root.
        String apkPath = Environment.getExternalStorageDirectory().getPath() +"/"+ apkFileName[0];
        try {
        	message = ApkFactory.installApk(apkPath, true, null);
        } finally {
            wakeLock.release();
        }
        // The real result travels in the message field, which onPostExecute reads after this
        // returns.
        return null;
    }
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Logger.getInstance(context).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Installation done ..."), handler);
		caller.callAfterAppInstallFinished(packageName, message);
    }	

}
