/*
 * Places APKs on a rooted device by feeding shell commands to an su process, or by running pm
 * directly, and echoes each command and any error to an optional ConsoleMessageReceiver. Both
 * /system operations follow one pattern: remount /system read-write, change files under
 * /system/app, remount read-only, then close the su input and wait for the shell to exit.
 * Exceptions are reported as console messages and never rethrown, so callers get no success
 * indication.
 */
package cz.draviria.tablendupdater;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cz.draviria.tablendlauncher.ConsoleMessageReceiver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

public class ApkFactory {
	
	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as '\'' so the shell reads
	 * one literal word. For example, a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	protected static void uninstallSystemApk(String package_name, ConsoleMessageReceiver cmr) {
		String apkName = package_name + ".apk";
		try {
			if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", "Uninstalling system APK '" + apkName + "'");
			String command = "su";
			Process process = Runtime.getRuntime().exec(command);
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			
			command = "mount -o remount,rw -t rfs /dev/stl5 /system;";
			if(cmr!=null) cmr.receiveConsoleMessage("ADB", command);
			// The console is shown the command without the newline, which is added only so the
			// shell executes the line.
			command = command + " \n";
			os.writeBytes(command);
			
			command = "chmod 777 /system/app/" + shellQuote(apkName) + ";";
			if(cmr!=null) cmr.receiveConsoleMessage("ADB", command);
			command = command + " \n";
			os.writeBytes(command);
			
			command = "rm -r /system/app/" + shellQuote(apkName) + ";";
			if(cmr!=null) cmr.receiveConsoleMessage("ADB", command);
			command = command + " \n";
			os.writeBytes(command);
			
			command = "mount -o remount,ro -t rfs /dev/stl5 /system;";
			if(cmr!=null) cmr.receiveConsoleMessage("ADB", command);
			command = command + " \n";
			os.writeBytes(command);
			// Closing the stream gives the shell end of input so it can exit, which waitFor then
			// waits for.
			os.close();
			process.waitFor();
		} 
		catch (Exception e) {
			if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", "ADB EXEC ERROR");
			if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", e.toString());
		}
	}
	
	protected static void moveApkToSystem(String package_name, ConsoleMessageReceiver cmr, Activity activity) {
		String apkName = package_name + ".apk";
		
		String apkNameInstal1 = package_name + "-1.apk";
		String apkNameInstal2 = package_name + "-2.apk";
		String apkNameAvailable = null;
		final PackageManager pm = activity.getPackageManager();
		// Scans all installed applications for a source path under /data/app/ containing
		// package-1.apk or package-2.apk. When several match, the last one seen wins, and within
		// one entry -2 is checked after -1.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			String srcDir = packageInfo.sourceDir;
			if(srcDir.startsWith("/data/app/") && srcDir.indexOf(apkNameInstal1)>-1) {
				apkNameAvailable = apkNameInstal1;
			}
			if(srcDir.startsWith("/data/app/") && srcDir.indexOf(apkNameInstal2)>-1) {
				apkNameAvailable = apkNameInstal2;
			}
		}
		
		if(apkNameAvailable!=null) {
			try {
				if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", "Moving APK '" + apkName + "' to system partition...");
				String command = "su";
				Process process = Runtime.getRuntime().exec(command);
				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				
				command = "mount -o remount,rw -t rfs /dev/stl5 /system;";
				if(cmr!=null) cmr.receiveConsoleMessage("ADB", command);
				command = command + " \n";
				os.writeBytes(command);
				
				// The trailing && joins this line to the rm on the next line, so the /data/app
				// copy is removed only if the cat succeeded.
				command = "cat /data/app/" + shellQuote(apkNameAvailable) + " > /system/app/" + shellQuote(apkName) + " &&";
				if(cmr!=null) cmr.receiveConsoleMessage("ADB", command);
				command = command + " \n";
				os.writeBytes(command);
				
				command = "rm /data/app/" + shellQuote(apkNameAvailable) + ";";
				if(cmr!=null) cmr.receiveConsoleMessage("ADB", command);
				command = command + " \n";
				os.writeBytes(command);
				
				command = "chmod 644 /system/app/" + shellQuote(apkName) + ";";
				if(cmr!=null) cmr.receiveConsoleMessage("ADB", command);
				command = command + " \n";
				os.writeBytes(command);
				
				command = "mount -o remount,ro -t rfs /dev/stl5 /system;";
				if(cmr!=null) cmr.receiveConsoleMessage("ADB", command);
				command = command + " \n";
				os.writeBytes(command);
				os.close();
				process.waitFor();
			} 
			catch (Exception e) {
				if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", "ADB EXEC ERROR");
				if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", e.toString());
			}
		}
		else {
			// No matching install was found, so no shell is started and the message names the
			// expected file.
			if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", "ERROR!");
			if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", "File '" + apkName + "' not found in /data/app/");
		}
	}
	
	protected static void installApk(String apkPath, boolean delete_apk_after_install, ConsoleMessageReceiver cmr) {
		if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", "Installing '" + apkPath + "'");
		// The -r flag replaces an existing installation. This runs without su.
		String command = "pm install -r " + apkPath;
		if(cmr!=null) cmr.receiveConsoleMessage("ADB", command);
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String sCurrentLine = "";
			// Reading stdout until it closes forwards pm's output and waits for pm to finish
			// before any deletion.
			while ((sCurrentLine = bufferReader.readLine()) != null) {
				if(cmr!=null) cmr.receiveConsoleMessage("ADB", sCurrentLine);
			}
			
			// Both the "deleted" and "Installation done!" messages are sent only when deletion was
			// requested.
			if(delete_apk_after_install) {
				File apkFile = new File(apkPath);
				if(apkFile.exists()) {
					apkFile.delete();
				}
				if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", "APK file '" + apkPath + "' deleted");
				if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", "Installation done!");
			}
		} 
		catch (Exception e) {
			if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", "ADB EXEC ERROR");
			if(cmr!=null) cmr.receiveConsoleMessage("PROCESS", e.toString());
		}
	}
	
	
}
