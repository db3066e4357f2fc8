/*
 * Installs, uninstalls and moves APKs by running package-manager commands or a root shell, echoing
 * each command and its output to an optional ConsoleMessageReceiver. uninstallApk and installApk
 * start pm directly with an argument array and relay its standard output line by line, and
 * installApk also collects that text into its return value. uninstallSystemApk and moveApkToSystem
 * start su and write a script to its input: remount /system read-write, change /system/app, then
 * remount read-only. Exceptions from running the commands are caught and reported as PROCESS
 * messages instead of being thrown.
 */
package cz.draviria.tablendlauncher;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

public class ApkFactory {
	
	/**
	 * The receiver may be null, so every message is guarded and the method then runs silently.
	 */
	protected static void uninstallApk(String package_name, ConsoleMessageReceiver cmr) {
		if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "Uninstalling '" + package_name + "'");
		String adbCommand = "pm uninstall " + package_name;
		if(cmr != null) cmr.receiveConsoleMessage("ADB", adbCommand);
		try {
			// The package name is passed as its own argument, not through a shell, so it is never
			// split or expanded.
			Process process = Runtime.getRuntime().exec(new String[] { "pm", "uninstall", package_name });
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String sCurrentLine;
			// The loop ends when pm closes its standard output; only that stream is relayed, and
			// the exit status is not read.
			while ((sCurrentLine = bufferedReader.readLine()) != null) {
				if(cmr != null) cmr.receiveConsoleMessage("ADB", sCurrentLine);
			}
		} catch (Exception e) {
			if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "ADB EXEC ERROR");
			if(cmr != null) cmr.receiveConsoleMessage("PROCESS", e.toString());
		}
	}



	protected static void uninstallSystemApk(String package_name, ConsoleMessageReceiver cmr) {
		try {				
		    String apk_name = package_name + ".apk";
		    if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "Uninstalling system APK '"+ apk_name +"'");

	    	// The su process reads the commands below from its standard input, one per line, in
	    	// the order written.
	    	Process process = Runtime.getRuntime().exec("su");
		    DataOutputStream os = new DataOutputStream(process.getOutputStream());
		    
		    String remountRwCommand = "mount -o remount,rw -t rfs /dev/stl5 /system;";
		    if(cmr != null) cmr.receiveConsoleMessage("ADB", remountRwCommand);
		    // The newline is added after logging so the console shows the bare command, while the
		    // shell needs it to run the line.
		    remountRwCommand += " \n";
		    os.writeBytes(remountRwCommand);
		    
		    // shellQuote keeps the whole path one argument even if the package name holds spaces
		    // or quotes.
		    String chmodCommand = "chmod 777 "+ shellQuote("/system/app/" + apk_name) +";";
		    if(cmr != null) cmr.receiveConsoleMessage("ADB", chmodCommand);
		    chmodCommand += " \n";
		    os.writeBytes(chmodCommand);
		
		    String removeCommand = "rm -r "+ shellQuote("/system/app/" + apk_name) +";";
		    if(cmr != null) cmr.receiveConsoleMessage("ADB", removeCommand);
		    removeCommand += " \n";
		    os.writeBytes(removeCommand);
		    
		    String remountRoCommand = "mount -o remount,ro -t rfs /dev/stl5 /system;";
		    if(cmr != null) cmr.receiveConsoleMessage("ADB", remountRoCommand);
		    remountRoCommand += " \n";
		    os.writeBytes(remountRoCommand);
		    // Closing the input gives the shell end-of-file so it exits; without it waitFor below
		    // would block.
		    os.close();
		    process.waitFor();
		    
		
		} 
		catch (Exception e) { 
			if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "ADB EXEC ERROR");
			if(cmr != null) cmr.receiveConsoleMessage("PROCESS", e.toString());
		}
	}
	
	

	protected static void moveApkToSystem(String package_name, ConsoleMessageReceiver cmr, Activity activity) {
	    String apk_name = package_name + ".apk";
	    String baseApkName = package_name;
	    String firstInstApkName = baseApkName+"-1.apk";
	    String nextInstApkName = baseApkName+"-2.apk";
	    String dataApkSource = null;
	    PackageManager pm = activity.getPackageManager();
	    // Scans installed apps for a source under /data/app/ named "<package>-1.apk" or
	    // "<package>-2.apk"; a later match overwrites an earlier one, and -2 wins over -1 for the
	    // same app. For com.example.x at /data/app/com.example.x-2.apk, the copy goes to
	    // /system/app/com.example.x.apk.
	    List<ApplicationInfo> list = pm.getInstalledApplications(0);
	    for (ApplicationInfo app:list){
	        String sourceDir = app.sourceDir;
	        if(sourceDir.startsWith("/data/app/") && sourceDir.indexOf(firstInstApkName) > -1){
	            dataApkSource = firstInstApkName;
	        }
	        if(sourceDir.startsWith("/data/app/") && sourceDir.indexOf(nextInstApkName) > -1){
	            dataApkSource = nextInstApkName;
	        }
	    }
	    if(dataApkSource != null){
			try {
			    if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "Moving APK '"+ apk_name +"' to system partition...");
		        
	    		Process process = Runtime.getRuntime().exec("su");
			    DataOutputStream os = new DataOutputStream(process.getOutputStream());

			    String remountRwCommand = "mount -o remount,rw -t rfs /dev/stl5 /system;";
			    if(cmr != null) cmr.receiveConsoleMessage("ADB", remountRwCommand);
			    remountRwCommand += " \n";
			    os.writeBytes(remountRwCommand);
			    
			    // The trailing && carries the command onto the next line, so the rm below runs
			    // only if the copy succeeded.
			    String catCommand = "cat "+ shellQuote("/data/app/" + dataApkSource) +" > "+ shellQuote("/system/app/" + apk_name) +" &&";
			    if(cmr != null) cmr.receiveConsoleMessage("ADB", catCommand);
			    catCommand += " \n";
			    os.writeBytes(catCommand);
			    
			    String removeCommand = "rm "+ shellQuote("/data/app/" + dataApkSource) +";";
			    if(cmr != null) cmr.receiveConsoleMessage("ADB", removeCommand);
			    removeCommand += " \n";
			    os.writeBytes(removeCommand);
			    
			    // Runs after the copy, because the file created by the redirect does not get these
			    // permissions by itself.
			    String chmodCommand = "chmod 644 "+ shellQuote("/system/app/" + apk_name) +";";
			    if(cmr != null) cmr.receiveConsoleMessage("ADB", chmodCommand);
			    chmodCommand += " \n";
			    os.writeBytes(chmodCommand);
			    
			    String remountRoCommand = "mount -o remount,ro -t rfs /dev/stl5 /system;";
			    if(cmr != null) cmr.receiveConsoleMessage("ADB", remountRoCommand);
			    remountRoCommand += " \n";
			    os.writeBytes(remountRoCommand);
			    os.close();
			    process.waitFor();
			    			    
			} 
			catch (Exception e) { 
				if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "ADB EXEC ERROR");
				if(cmr != null) cmr.receiveConsoleMessage("PROCESS", e.toString());
			}
	    }
	    else {
	    	// Reached when no installed app matched either name, so no shell is started.
	    	if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "ERROR!");
	    	if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "File '"+ apk_name  +"' not found in /data/app/");
	    }
	}



	/**
	 * Returns a transcript: the pm command line, each output line, then either the deletion note
	 * or the error text, trimmed so it has no trailing newline.
	 */
	protected static String installApk(String apkPath, boolean deleteApkAfterInstall, ConsoleMessageReceiver cmr) {
		String result = "";
		if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "Installing '" + apkPath + "'");
		// The -r flag makes pm replace an app that is already installed.
		String adbCommand = "pm install -r " + apkPath;
		result += adbCommand + "\n";
		if(cmr != null) cmr.receiveConsoleMessage("ADB", adbCommand);
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "pm", "install", "-r", apkPath });
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String sCurrentLine;
			while ((sCurrentLine = bufferedReader.readLine()) != null) {
				if(cmr != null) cmr.receiveConsoleMessage("ADB", sCurrentLine);
				result += sCurrentLine + "\n";
			}
			// Deletion follows the output loop whatever pm printed, and "Installation done!" is
			// only sent on this branch.
			if(deleteApkAfterInstall){
				File docFile = new File(apkPath);
				if(docFile.exists()){
					docFile.delete();
				}
				// The result of delete() is not checked, so this message is sent even when the
				// file was missing.
				if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "APK file '" + apkPath + "' deleted");
				if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "Installation done!");
				result += "APK file '" + apkPath + "' deleted" + "\n";
			}
		} catch (Exception e) {
			if(cmr != null) cmr.receiveConsoleMessage("PROCESS", "ADB EXEC ERROR");
			if(cmr != null) cmr.receiveConsoleMessage("PROCESS", e.toString());
			result += "ADB EXEC ERROR\n";
			result += e.toString();
		}
		
		return result.trim();
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
