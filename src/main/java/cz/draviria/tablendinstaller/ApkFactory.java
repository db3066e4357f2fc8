/*
 * Static helpers that run package-manager and root shell commands to install, uninstall, enable or
 * disable packages, move an installed APK from /data/app into /system/app, place or remove a boot
 * animation in /data/local, detect root, and stage asset files and an icon directory. Each shell
 * helper echoes what it runs to an optional ConsoleMessageReceiver, framed by ADB READY and ADB
 * CLOSED markers, and reports exceptions to it instead of throwing them. pm commands run directly,
 * and their output is read line by line. Root work writes a script to the input of one su process,
 * closes that input and waits for su to exit. The /system steps depend on remounting it read-write
 * first and read-only last.
 */
package cz.draviria.tablendinstaller;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

public class ApkFactory {
	
	
	/**
	 * Runs pm uninstall without su and forwards each line of its standard output to cmr until the
	 * stream ends. Exceptions are reported to cmr rather than thrown, so the caller gets no
	 * result.
	 */
	protected static void uninstallApk(String package_name, ConsoleMessageReceiver cmr)
	{
		if(cmr != null) cmr.receiveConsoleMessage("Uninstalling '"+package_name+"'", true);					
		if(cmr != null) cmr.receiveConsoleMessage("--- ADB READY ---", false);
		String adbCommand = "pm uninstall "+package_name;
		if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, true);
			
		try 
		{
			Process process = Runtime.getRuntime().exec(adbCommand);
			BufferedReader buffreader = new  BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String sCurrentLine;
			// readLine returns null when pm closes its output, which ends the loop.
			while((sCurrentLine = buffreader.readLine()) != null) {
				if(cmr != null) cmr.receiveConsoleMessage("ADB> "+sCurrentLine, true);
			}
			
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB CLOSED ---", false);				
		} 
		catch (Exception e) 
		{
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB EXEC ERROR ---", false);
			if(cmr != null) cmr.receiveConsoleMessage(e.toString(), false);				
		}
	}
	
	/**
	 * Deletes /system/app/<package>.apk in a root shell by remounting /system read-write, changing
	 * the file mode, removing the file and remounting read-only. The commands are written to su's
	 * input and their output is never read. "ADB CLOSED" comes once su has run them and exited.
	 */
	protected static void uninstallSystemApk(String package_name, ConsoleMessageReceiver cmr)
	{		
		try 
		{			
			String apk_name = package_name+".apk";
			
			if(cmr != null) cmr.receiveConsoleMessage("Uninstalling system APK '"+ apk_name + "'", true);					
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB READY ---", false);
			
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			
			// The read-write remount must run first, because the chmod and rm that follow change
			// files under /system.
			String adbCommand =  "mount -o remount,rw -t rfs /dev/stl5 /system;";
			if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
			// The echoed text leaves out the newline, but the newline written to su is what ends
			// each command line.
			adbCommand += " \n";
			os.writeBytes(adbCommand);
			
			adbCommand =  "chmod 777 /system/app/" + apk_name + ";";
			if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
			adbCommand += " \n";
			os.writeBytes(adbCommand);
			
			adbCommand =  "rm -r /system/app/" + apk_name + ";";
			if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
			adbCommand += " \n";
			os.writeBytes(adbCommand);
			
			adbCommand =  "mount -o remount,ro -t rfs /dev/stl5 /system;";
			if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
			adbCommand += " \n";
			os.writeBytes(adbCommand);
			// Closing su's input ends the script, so waitFor can return once su exits.
			os.close();
			process.waitFor();
			
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB CLOSED ---", false);
		}
		catch (Exception e)
		{
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB EXEC ERROR ---", false);
			if(cmr != null) cmr.receiveConsoleMessage(e.toString(), false);
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the package's APK under /data/app, then as root copies it to
	 * /system/app/<package>.apk, deletes the /data/app copy and sets mode 644. Only sourceDir
	 * paths containing <package>-1.apk or <package>-2.apk are accepted. For example, com.x
	 * installed at /data/app/com.x-2.apk yields com.x-2.apk, which is copied to
	 * /system/app/com.x.apk. With no match, nothing is run and an error is reported.
	 */
	protected static void moveApkToSystem(String package_name, ConsoleMessageReceiver cmr, Activity activity)
	{		
		String apk_name = package_name+".apk";
		String data_apk_name_base = package_name;		
		
		String data_apk_name_match_1 = data_apk_name_base + "-1.apk";
		String data_apk_name_match_2 = data_apk_name_base + "-2.apk";
		
		String data_apk_name = null;
		
		PackageManager pm = activity.getPackageManager();
		// getInstalledApplications(0) asks for no extra flags, and the sourceDir of each entry is
		// the path of its installed APK.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) 
		{
			String path = packageInfo.sourceDir;
			// Each match overwrites the previous one, so when several entries match, the last
			// matching entry in the list decides.
			if(path.startsWith("/data/app/") && path.indexOf(data_apk_name_match_1) > -1) data_apk_name = data_apk_name_match_1;
			if(path.startsWith("/data/app/") && path.indexOf(data_apk_name_match_2) > -1) data_apk_name = data_apk_name_match_2;
		}
		
		if(data_apk_name != null)
		{
			try 
			{					
				if(cmr != null) cmr.receiveConsoleMessage("Moving APK '"+apk_name+"' to system partition...", true);
				if(cmr != null) cmr.receiveConsoleMessage("--- ADB READY ---", false);				
				
				Process process = Runtime.getRuntime().exec("su");
				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				
				String adbCommand =  "mount -o remount,rw -t rfs /dev/stl5 /system;";
				if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
				adbCommand += " \n";
				os.writeBytes(adbCommand);
				
				// The copy comes before the delete, and the delete runs only if the copy succeeded,
				// so the APK still exists in one place.
				adbCommand =  "cat /data/app/"+data_apk_name+" > /system/app/" + apk_name + " &&";
				if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
				adbCommand += " \n";
				os.writeBytes(adbCommand);
				
				adbCommand =  "rm /data/app/"+data_apk_name+";";
				if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
				adbCommand += " \n";
				os.writeBytes(adbCommand);
				
				// chmod runs after the copy, once the target file exists, and 644 lets every user
				// read it.
				adbCommand =  "chmod 644 /system/app/"+apk_name+";";
				if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
				adbCommand += " \n";
				os.writeBytes(adbCommand);
				
				adbCommand =  "mount -o remount,ro -t rfs /dev/stl5 /system;";
				if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
				adbCommand += " \n";
				os.writeBytes(adbCommand);
				os.close();
				process.waitFor();
				
				if(cmr != null) cmr.receiveConsoleMessage("--- ADB CLOSED ---", false);
			}
			catch (Exception e)
			{
				if(cmr != null) cmr.receiveConsoleMessage("--- ADB EXEC ERROR ---", false);
				if(cmr != null) cmr.receiveConsoleMessage(e.toString(), false);
				e.printStackTrace();
			}
		}
		else
		{
			if(cmr != null) cmr.receiveConsoleMessage("ERROR!", false);
			if(cmr != null) cmr.receiveConsoleMessage("File '"+apk_name+"' not found in /data/app/", true);
		}
	}
	
	/**
	 * Runs pm install -r, which replaces an existing install of the same package, and forwards
	 * pm's output to cmr. The APK file is deleted only when deleteApkAfterInstall is set, and only
	 * after pm's output has ended.
	 */
	protected static boolean installApk(String apkPath, boolean deleteApkAfterInstall, ConsoleMessageReceiver cmr)
	{		
		boolean ok = true;
		
		if(cmr != null) cmr.receiveConsoleMessage("Installing '"+apkPath+"'", true);
		
		if(cmr != null) cmr.receiveConsoleMessage("--- ADB READY ---", false);
		String adbCommand = "pm install -r "+apkPath;
		if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, true);
			
		try 
		{
			Process process = Runtime.getRuntime().exec(adbCommand);
			BufferedReader buffreader = new  BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String sCurrentLine;
			while((sCurrentLine = buffreader.readLine()) != null) {
				if(cmr != null) cmr.receiveConsoleMessage("ADB> "+sCurrentLine, true);
			}
			
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB CLOSED ---", false);
			
			if(deleteApkAfterInstall)
			{
				File docFile = new File(apkPath);
				// A missing file is skipped without an error.
				if(docFile.exists()) docFile.delete();
				
				if(cmr != null) cmr.receiveConsoleMessage("APK file '"+apkPath+"' deleted", true);
				
				if(cmr != null) cmr.receiveConsoleMessage("Installation done!", true);
			}
			
		} 
		catch (Exception e) 
		{
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB EXEC ERROR ---", false);
			if(cmr != null) cmr.receiveConsoleMessage(e.toString(), true);
		}
		
		return ok;
	}
	
	/**
	 * Copies bootAnimLocation+bootAnimName to /data/local/<bootAnimName> as root and then, if the
	 * copy succeeded, deletes the source. The parts are joined directly, so the location must end
	 * with "/", as in "/sdcard/" + "anim.zip". Returns false only when starting su, writing to it or
	 * waiting for it throws.
	 */
	protected static boolean installBootAnim(String bootAnimLocation, String bootAnimName, ConsoleMessageReceiver cmr)
	{		
		boolean ok = true;
		
		try 
		{	
			if(cmr != null) cmr.receiveConsoleMessage("Moving boot anim '"+bootAnimLocation+"' to system partition...", true);
			
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB READY ---", false);				
			
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			
			String adbCommand =  "cat "+bootAnimLocation+bootAnimName+" > /data/local/"+bootAnimName+" &&";
			if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
			adbCommand += " \n";
			os.writeBytes(adbCommand);
			
			adbCommand =  "rm "+bootAnimLocation+bootAnimName+";";
			if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
			adbCommand += " \n";
			os.writeBytes(adbCommand);
			os.close();
			process.waitFor();
			
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB CLOSED ---", false);
		}
		catch (Exception e)
		{
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB EXEC ERROR ---", false);
			if(cmr != null) cmr.receiveConsoleMessage(e.toString(), false);
			e.printStackTrace();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Deletes /data/local/<bootAnimName> in a root shell. A false result means only that starting,
	 * writing to or waiting for su threw. It does not mean rm failed, because su's output and exit
	 * code are not read.
	 */
	protected static boolean uninstallBootAnim(String bootAnimName, ConsoleMessageReceiver cmr)
	{		
		boolean ok = true;
		
		try 
		{	
			if(cmr != null) cmr.receiveConsoleMessage("Removing boot anim '"+bootAnimName+"' from system partition...", true);
			
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB READY ---", false);				
			
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			
			String adbCommand =  "rm /data/local/"+bootAnimName+";";
			if(cmr != null) cmr.receiveConsoleMessage("ADB> "+adbCommand, false);
			adbCommand += " \n";
			os.writeBytes(adbCommand);
			os.close();
			process.waitFor();
			
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB CLOSED ---", false);
		}
		catch (Exception e)
		{
			if(cmr != null) cmr.receiveConsoleMessage("--- ADB EXEC ERROR ---", false);
			if(cmr != null) cmr.receiveConsoleMessage(e.toString(), false);
			e.printStackTrace();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Returns true if the build tags contain test-keys, if /system/app/Superuser.apk exists, or if
	 * any of the "which su" commands below finds su.
	 */
	protected static boolean isRooted() 
	{	
		String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) return true;

        try 
        {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) return true;
        } 
        catch (Exception e) {}

        // which exits with 0 only when it finds su.
        if (canExecuteCommand("/system/xbin/which su") || canExecuteCommand("/system/bin/which su") || canExecuteCommand("which su")) 
        {
	        return true;
        }

        return false;
    }

	/**
	 * Runs the command and reports whether it exited with status 0. A command that cannot be
	 * started, or an interrupted wait, counts as false. waitFor blocks until the process ends.
	 */
	private static boolean canExecuteCommand(String command) 
	{
		boolean executedSuccesfully;
	    try 
	    {
	        executedSuccesfully = Runtime.getRuntime().exec(command).waitFor() == 0;
	    } 
	    catch (Exception e) 
	    {
	        executedSuccesfully = false;
	    }

	    return executedSuccesfully;
	}
	
	/**
	 * Copies the named asset in 4096-byte chunks to targetDir/filename, creating or overwriting
	 * the file. Returns false on any IOException, such as a missing asset or a directory that
	 * cannot be written. The directory is not created here.
	 */
	protected static boolean copyFileFromAssetsToDir(Activity activity, String filename, String targetDir) 
	{
		boolean ok = true;
		
		AssetManager assetManager = activity.getAssets();
	  
	    InputStream in = null;
	    OutputStream out = null;
	  
	    try 
	    {
	    	in = assetManager.open(filename);
	
			// File(targetDir, filename) joins the two parts with a separator, so targetDir needs
			// no trailing slash, unlike the location passed to installBootAnim.
			File outFile = new File(targetDir, filename);
			out = new FileOutputStream(outFile);
			
			byte[] buffer = new byte[4096];
			int read;
			while((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
	    } 
	    catch(IOException e) 
	    {
	        Log.e("tag", "Failed to copy asset file: " + filename, e);
	        ok = false;
	    }
	    
	    return ok;
	}
	
	protected static String initHiIconsStorage(boolean clearIfExists)
	{
		// Built from the external storage root; for example, /sdcard gives
		// /sdcard/.tablend/.icons.
		String tablendHiIconsPath = Environment.getExternalStorageDirectory().getPath()+"/.tablend/.icons";
		
		File directory = new File(tablendHiIconsPath);
        // mkdirs creates any missing parent directories and does nothing if the path already
        // exists.
        directory.mkdirs();
        
        // Clearing deletes only the entries directly inside the directory. File.delete fails on a
        // subdirectory that is not empty, so such subdirectories are left in place.
        if(clearIfExists)
        {	        
	        if(directory.isDirectory())
	        {
	            String[] children = directory.list();
	            
	            for (int i = 0; i < children.length; i++) 
	            {
	                new File(directory, children[i]).delete();
	            }
	        }
        }
        
        return tablendHiIconsPath;
	}
	
	/**
	 * Runs pm enable or pm disable for the package without su and without waiting, so the method
	 * returns before pm finishes and pm's output and exit code are never seen.
	 */
	protected static void setEnabledApp(String package_name, boolean enabled, ConsoleMessageReceiver cmr)
	{
		String operation;
		
		if(enabled) operation = "enable";
		else		operation = "disable";
		
		
		if(cmr != null) cmr.receiveConsoleMessage(operation+" '"+package_name+"'", true);
		
		String setEnableCmd = "pm "+operation+" "+package_name;
		
		try
		{
			Runtime  runtime = Runtime.getRuntime();
			
			if(cmr != null) cmr.receiveConsoleMessage(setEnableCmd, false);			
			runtime.exec(setEnableCmd);
		}
		catch (Exception e)
		{
			if(cmr != null) cmr.receiveConsoleMessage("ADB EXEC ERROR", false);
			if(cmr != null) cmr.receiveConsoleMessage(e.toString(), false);
		}
	}
}
