package cz.draviria.tablendlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;
import cz.draviria.tablendlauncher.services.HUD;
import cz.draviria.tablendlauncher.services.HudViews;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.TablendServer;

/**
 * The launcher's start. Android starts the app on a tablet; here Robolectric, the host, does, and
 * this class does the host's part only: it binds the real HUD service, gives media info for the
 * sounds, reports Wi-Fi and the battery, builds LauncherActivity through its lifecycle and runs the
 * main looper, printing each console line as it appears. The auth URL setting points the launcher
 * at the Tablend server on this machine (-Dtablend.server, 127.0.0.1:8011 by default); with
 * -Dtablend.standin=FOLDER the server's stand-in is started there first, serving that folder's
 * files and its metapackage.json.
 *
 * mvn test -Dtest=LauncherStart -Dstart.seconds=60 [-Dtablend.standin=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart
{
    public static ServiceController<HUD> hud;
    public static ActivityController<LauncherActivity> launcher;
    private static int printed = 0;
    private static String screen = "";

    public static LauncherActivity launch(String authUrl)
    {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("1827b710cd692116d9b5741d8ec842b0", 0).edit().putString("auth_url", authUrl).commit();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        hud = Robolectric.buildService(HUD.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HUD.class), hud.get().onBind(null));
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        run(100);
        return launcher.get();
    }

    public static void stop()
    {
        launcher.pause().stop().destroy();
        hud.destroy();
    }

    /** The host's part of another app that pm has installed: its package, at /data/app. */
    public static ApplicationInfo installed(String packageName)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "-1.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info.applicationInfo;
    }

    /** Wi-Fi on, connected to the given network at the given signal (dBm), or off. */
    public static void setWifi(boolean enabled, String ssid, int rssi)
    {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        if(ssid != null)
            shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setRssi(rssi);
        shadowOf(wifiInfo).setMacAddress("02:00:00:12:34:56");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        NetworkInfo.State state = ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        run(100);
    }

    public static void setBattery(int level, boolean charging)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        run(200);
    }

    /** Runs the main looper for about the given time, in step with the real clock. */
    public static void run(long millis)
    {
        for(long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch(InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows, printed when it changes. */
    private static void printScreen()
    {
        LauncherActivity activity = launcher.get();
        GridView grid = (GridView) activity.findViewById(R.id.gv_apps_grid);
        String now = String.format("SCREEN> %s mode, %s, %d app(s) in the grid | bar: %s, Wi-Fi %s, %s %s",
                LauncherActivity.isAdminMode ? "admin" : "customer",
                activity.findViewById(R.id.rl_lock_screen).getVisibility() == View.VISIBLE ? "lock screen" : "unlocked",
                grid.getAdapter() == null ? 0 : grid.getAdapter().getCount(), HudViews.text(R.id.tv_time),
                HudViews.text(R.id.tv_wifi_ap_name), HudViews.text(R.id.tv_sync_desc), HudViews.text(R.id.tv_unlocked_for_time_out));
        if(!now.equals(screen))
            System.out.println(now);
        screen = now;
    }

    private static void printLog()
    {
        List<LogItem> items = Logger.getInstance(RuntimeEnvironment.getApplication()).getLogItems();
        for(; printed < items.size(); printed++) {
            LogItem item = items.get(printed);
            System.out.println(Logger.getTimeStamp(item.getTimestampMils()) + " " + item.getTag() + ": " + item.getBody());
        }
    }

    @Test
    public void start() throws Exception
    {
        String server = System.getProperty("tablend.server", "127.0.0.1:8011");
        TablendServer standIn = null;
        if(System.getProperty("tablend.standin") != null) {
            File folder = new File(System.getProperty("tablend.standin"));
            standIn = new TablendServer(folder, new File(folder, "metapackage.json"));
            standIn.start(Integer.parseInt(server.substring(server.indexOf(':') + 1)));
            System.out.println("Tablend server stand-in at " + standIn.getAddress() + ": GET /files/NAME, /operator/unblock/HASH?rent_time=N, /operator/push");
        }
        launch("http://" + server + "/v1.0/auth");
        setWifi(true, "tablend", -50);
        setBattery(80, true);
        int seconds = Integer.getInteger("start.seconds", 30);
        for(int s = 0; s < seconds; s++) {
            run(1000);
            printLog();
            printScreen();
        }
        stop();
        if(standIn != null)
            standIn.stop();
    }
}
