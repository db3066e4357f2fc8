/*
 * Stops or clears installed apps by running shell commands, reporting each step to an optional
 * console receiver. forceStopAllApps builds a package list from the package manager and hands it
 * to forceStopApps, which runs pm clear for each name, while forceStopApp runs am force-stop for a
 * single name. Both post their work through a Handler on the calling thread's Looper, so it runs
 * about 10 ms later on that thread, not during the call. A null receiver silences every message.
 */
package cz.draviria.tablendlauncher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class TaskManager {

    /**
     * Collects every non-system app except exceptPackage, plus the music player among system apps;
     * names match exactly, and a null exceptPackage excludes nothing.
     */
    protected static void forceStopAllApps(Context context, String exceptPackage, ConsoleMessageReceiver cmr){
        if (cmr != null){
            cmr.receiveConsoleMessage(Tags.PROCESS_TAG, "FORCE STOP ALL");
        }
        ArrayList<String> packageList = new ArrayList<String>();
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            // System apps are skipped, except the music player
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                if (packageInfo.packageName.equals("com.android.music")){
                    packageList.add(packageInfo.packageName);
                }
                continue;
            }
            if (!packageInfo.packageName.equals(exceptPackage)){
                packageList.add(packageInfo.packageName);
            }
        }

        // An empty list posts no task, so only the FORCE STOP ALL message appears.
        if (packageList.size() > 0) {
            forceStopApps(packageList.toArray(new String[packageList.size()]), cmr);
        }
    }

    /**
     * pm clear wipes each app's data as well as stopping it; exec starts the process without
     * waiting, so a caught exception means the command could not be launched.
     */
    public static void forceStopApps(final String[] package_names, final ConsoleMessageReceiver cmr) {
        // new Handler() needs a Looper on the calling thread, and the array is read when the task
        // runs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                for (int i = 0; i < package_names.length; i++){
                    if (cmr != null){
                        cmr.receiveConsoleMessage(Tags.PROCESS_TAG, "Stop and clear '" + package_names[i] + "'");
                    }
                    String deleteCmd = "pm clear " + package_names[i];
                    try {
                        Runtime runtime = Runtime.getRuntime();
                        if (cmr != null){
                            cmr.receiveConsoleMessage(Tags.ADB_TAG, deleteCmd);
                        }
                        runtime.exec(deleteCmd);
                    } catch (Exception e) {
                        if (cmr != null){
                            cmr.receiveConsoleMessage(Tags.PROCESS_TAG, "ADB EXEC ERROR");
                        }
                        if (cmr != null){
                            cmr.receiveConsoleMessage(Tags.PROCESS_TAG, e.toString());
                        }
                    }
                }
            }
        }, 10);
    }

    public static void forceStopApp(final String package_name, final ConsoleMessageReceiver cmr) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (cmr != null){
                    cmr.receiveConsoleMessage(Tags.PROCESS_TAG, "Force stop '" + package_name + "'");
                }
                String stopCmd = "am force-stop " + package_name;
                try {
                    Runtime runtime = Runtime.getRuntime();
                    if (cmr != null){
                        cmr.receiveConsoleMessage(Tags.ADB_TAG, stopCmd);
                    }
                    runtime.exec(stopCmd);
                } catch (Exception e) {
                    if (cmr != null){
                        cmr.receiveConsoleMessage(Tags.PROCESS_TAG, "ADB EXEC ERROR");
                    }
                    if (cmr != null){
                        cmr.receiveConsoleMessage(Tags.PROCESS_TAG, e.toString());
                    }
                }
            }
        }, 10);
    }
}
