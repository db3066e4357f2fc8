/*
 * Switches the device-wide language by reading the current Configuration from the activity manager
 * through reflection, replacing its locale and pushing it back with updateConfiguration.
 */
package cz.draviria.tablendlauncher;

import android.app.Activity;
import android.content.res.Configuration;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class SystemLocale {

    // Changes the system-wide locale through the hidden ActivityManagerNative API.
    protected static void setSystemLanguage(String langCode, Activity activity) {
        try {
            DexFile df = new DexFile(new File("/system/app/Settings.apk"));
            String name = "com.android.settings.LocalePicker";
            ClassLoader cl = activity.getClassLoader();
            df.loadClass(name, cl);
            Class ActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
            Class<?> IActivityManager = Class.forName("android.app.IActivityManager");
            // getDefault is static, so the object passed to invoke is ignored; the returned
            // manager serves both the read and the update below.
            Object am = IActivityManager.cast(ActivityManagerNative.getMethod("getDefault")
                    .invoke(ActivityManagerNative));
            Configuration config = (Configuration) am.getClass().getMethod("getConfiguration").invoke(am);
            // Only a language is set, with no country, so for example "cs" gives a locale without
            // a region.
            Locale locale = new Locale(langCode);
            Locale.setDefault(locale);
            config.locale = locale;
            Class[] args = {
                    Configuration.class
            };
            Method updateConfiguration = am.getClass().getMethod("updateConfiguration", args);
            updateConfiguration.invoke(am, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
