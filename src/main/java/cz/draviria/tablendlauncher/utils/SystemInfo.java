/*
 * Static helpers that read device facts: the Wi-Fi MAC, OS release and API level, maker, model,
 * display size and an app's version name. The info getters fall back to "-" where a value is null,
 * while getAppVersionName returns null on failure. batteryLevel is a shared mutable field, read by
 * the status message, which starts at 100 and is not changed here.
 */
package cz.draviria.tablendlauncher.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class SystemInfo
{
    public static int batteryLevel = 100;

    public static String getWifiMAC(Context context, boolean removeSeparators)
    {
        WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();
        // Removes every non-alphanumeric character, so "0A:1B" becomes "0A1B", which is lowercased
        // below to "0a1b".
        String cleanMac = macAddr.replaceAll("[^a-zA-Z0-9]", "");

        // Both forms are lowercased; only the separators differ.
        return removeSeparators ? cleanMac.toLowerCase() : macAddr.toLowerCase();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns null when the package is not found or the lookup throws, and also when the package
     * has no version name.
     */
    public static String getAppVersionName(Context context, String packageName) {
        String result = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            result = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /* GETTERS INFO METHODS */

    public static String getSystemVersion()
    {
        String result = "Android "+android.os.Build.VERSION.RELEASE;
        if(result == null)
            result = "-";
        return result;
    }

    public static String getApiVersion()
    {
        String result = String.valueOf(android.os.Build.VERSION.SDK_INT);
        if(result == null)
            result = "-";
        return result;
    }

    public static String getDeviceManufacturer()
    {
        String result = android.os.Build.MANUFACTURER;
        if(result == null)
            result = "-";
        return result;
    }

    public static String getDeviceModel()
    {
        String result = android.os.Build.MODEL;
        if(result == null)
            result = "-";
        return result;
    }

    public static String getDisplayResolution(Activity activity)
    {
        // Size of the default display in pixels, given as e.g. "800x1280px".
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();

        String  result = String.valueOf(width)+"x"+String.valueOf(height)+"px";
        if(result == null)
            result = "-";
        return result;
    }

    /**
     * Same lookup as getAppVersionName, but a missing package or a missing version name both give
     * "-".
     */
    public static String getAppVersion(Context context, String packageName)
    {
        String result = "-";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            result = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(result == null)
            result = "-";
        return result;
    }

}
