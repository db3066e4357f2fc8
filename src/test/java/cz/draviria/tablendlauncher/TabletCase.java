package cz.draviria.tablendlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.widget.EditText;

import cz.draviria.tablendlauncher.conn.DownloadWSSAccessTask;
import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;
import cz.draviria.tablendlauncher.services.HUD;
import cz.draviria.tablendlauncher.utils.SystemInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TablendServer;

/**
 * Starts each test on a new tablet: the app keeps its state in static fields, which live on
 * between the tests of one sandbox, so they get back the values they had before the first test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TabletCase
{
    public static final String ADMIN_PIN = "2468";
    public static final String FAST_UNLOCK_PIN = "1357";

    private static final Class<?>[] STATEFUL = { LauncherActivity.class, AppsFragment.class, HUD.class, Logger.class,
            LauncherConstant.class, SystemInfo.class, DownloadWSSAccessTask.class };
    private static Map<Field, Object> pristine;

    protected static final File DEVICE = new File(System.getenv("TABLEND_DEVICE_DIR"));
    protected Application app;
    protected TablendServer server;
    protected File files;

    @Before
    public void newTablet() throws Exception
    {
        if(pristine == null) {
            pristine = new HashMap<Field, Object>();
            for(Class<?> c : STATEFUL) {
                for(Field f : c.getDeclaredFields()) {
                    if(Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        pristine.put(f, f.get(null));
                    }
                }
            }
        }
        resetStatics();
        DEVICE.mkdirs();
        new File(DEVICE, "shell.log").delete();
        new File(DEVICE, "packages").delete();
        app = RuntimeEnvironment.getApplication();
        LauncherConstant.PIN_CODE_ADMIN = ADMIN_PIN;
        LauncherConstant.PIN_CODE_FAST_UNLOCK = FAST_UNLOCK_PIN;
        LauncherConstant.saveConstant(app);
    }

    private static void resetStatics() throws Exception
    {
        for(Map.Entry<Field, Object> field : pristine.entrySet())
            field.getKey().set(null, field.getValue());
    }

    /** Stops the launcher and starts it anew, as after the tablet's restart. */
    protected LauncherActivity restart() throws Exception
    {
        LauncherStart.stop();
        resetStatics();
        return LauncherStart.launch("http://127.0.0.1:9/v1.0/auth");
    }

    @After
    public void stopTablet() throws Exception
    {
        if(LauncherStart.launcher != null)
            LauncherStart.stop();
        LauncherStart.launcher = null;
        if(server != null)
            server.stop();
    }

    /** Starts the Tablend server's stand-in, serving a new folder and its metapackage.json. */
    protected void startServer() throws Exception
    {
        files = Files.createTempDirectory("files").toFile();
        server = new TablendServer(files, new File(files, "metapackage.json"));
        server.start(0);
    }

    /** The launcher as after its first start, with the given auth URL. */
    protected LauncherActivity launch(String authUrl)
    {
        app.getSharedPreferences("6faf3419fae4565686340d8c0e22687d", 0).edit().putBoolean("isFirstStart", false).commit();
        return LauncherStart.launch(authUrl);
    }

    protected LauncherActivity launch()
    {
        return launch("http://127.0.0.1:9/v1.0/auth");
    }

    /** Types a command into the admin console and presses Enter. */
    protected void command(LauncherActivity launcher, String command)
    {
        EditText input = (EditText) launcher.findViewById(R.id.et_console_command);
        input.setText(command);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        LauncherStart.run(100);
    }

    /** The console's lines, "TAG: body" each, one per line. */
    protected String console()
    {
        StringBuilder lines = new StringBuilder();
        for(LogItem item : Logger.getInstance(app).getLogItems().toArray(new LogItem[0]))
            lines.append(item.getTag()).append(": ").append(item.getBody()).append('\n');
        return lines.toString();
    }

    /** What the device's shell stand-ins were given. */
    protected static String shellLog() throws Exception
    {
        File log = new File(DEVICE, "shell.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    /** Waits until the device's shell stand-ins were given the line. */
    protected static boolean shellGot(String line)
    {
        return waitFor(() -> {
            try {
                return shellLog().contains(line);
            } catch(Exception e) {
                return false;
            }
        }, 15);
    }

    /** Runs the main looper until the condition holds, at most the given seconds. */
    protected static boolean waitFor(BooleanSupplier condition, int seconds)
    {
        for(int i = 0; i < seconds * 10; i++) {
            if(condition.getAsBoolean())
                return true;
            LauncherStart.run(100);
        }
        return condition.getAsBoolean();
    }

    /** A tiny APK of the given package and version, as another app's build gives it. */
    protected static File apk(File dir, String fileName, String packageName, String versionName) throws Exception
    {
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionName=\"" + versionName + "\"><application /></manifest>").getBytes());
        File apk = new File(dir, fileName);
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if(aapt.waitFor() != 0)
            throw new IllegalStateException("aapt failed");
        manifest.delete();
        return apk;
    }

    /** The host's part of another app being installed: a launchable package at /data/app. */
    protected void installApp(String packageName)
    {
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        resolve.activityInfo.applicationInfo = LauncherStart.installed(packageName);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, resolve);
    }
}
