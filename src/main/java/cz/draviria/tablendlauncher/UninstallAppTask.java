/*
 * Uninstalls, on a background thread, every package named in the previous list but absent from the
 * new one, holding a partial wake lock so the device cannot sleep mid-run. The constructor logs
 * the start through the Logger and Handler. doInBackground parses both strings, compares them and
 * records each removed name. onPostExecute, back on the main thread, logs completion and hands the
 * recorded names to the callback. The task's own String result is always null, so the outcome
 * travels only through the uninstalled field.
 */
package cz.draviria.tablendlauncher;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;

import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;
import cz.draviria.tablendlauncher.utils.StringsArrayUtil;

public class UninstallAppTask extends AsyncTask<String, Integer, String> {
	
	private String prevPackages;
	private String newPackages;
	/**
	 * Removed package names, each wrapped in brackets and appended in order, e.g. "[a.b][c.d]"; it
	 * starts empty, so the callback receives "" when nothing was removed.
	 */
	private String uninstalled;
	private final Context context;
	private UninstallAppCallback caller;
	private Handler handler;
	
	public UninstallAppTask(Context context, String prevPackages, String newPackages, Handler handler, UninstallAppCallback caller) {
		this.context = context;
		this.prevPackages = prevPackages;
		this.newPackages = newPackages;
		this.handler = handler;
		this.caller = caller;
		this.uninstalled = "";
		
		Logger.getInstance(context).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Uninstalling unused applications..."), handler);
	}

	@Override
	protected String doInBackground(String... params) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// The lock is released in the finally block, so an exception during parsing or
		// uninstalling cannot leave the CPU held awake.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wl.acquire();
		try {
            
			String[] prevApp = StringsArrayUtil.getStringsFromBrackets(prevPackages);
			String[] newApp = StringsArrayUtil.getStringsFromBrackets(newPackages);
			
			// uninstall every previous package that is not in the new list
			for(int i=0; i<prevApp.length; i++) {
				// Example: with previous [a, b, c] and new [b], a and c are passed to uninstallApk
				// and uninstalled becomes "[a][c]". A name repeated in the previous list is passed
				// once per occurrence.
				String toUninstallPackage = prevApp[i];
				for(int j=0; j<newApp.length; j++) {
					if(prevApp[i].equals(newApp[j])) {
						toUninstallPackage = null;
					}
				}
				if(toUninstallPackage != null) {
					ApkFactory.uninstallApk(toUninstallPackage, null);
					uninstalled += "["+toUninstallPackage+"]";
				}
				
			}
			
			return null;
        } finally {
            wl.release();
        }
		
	}
	
	@Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Logger.getInstance(context).addLogItem(new LogItem(Logger.getNow(), "PROCESS", "Uninstallation done ..."), handler);
        caller.callAfterAppUninstallFinished(uninstalled);
    }

}
