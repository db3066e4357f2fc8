/*
 * Robolectric tests that drive the launcher through its console commands and its dialogs against a
 * local HTTP server. Each test starts the server and a fresh launcher first. The tests then check
 * the effects: SharedPreferences, files under .tablend on external storage, the device shell log,
 * Logger items and the intents started. Downloads finish asynchronously, so those tests poll the
 * console text with waitFor for up to 10 seconds.
 */
package cz.draviria.tablendlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;

/**
 * Uses app, server, files, DEVICE, ADMIN_PIN and the command, console, shell and APK helpers
 * inherited from TabletCase.
 */
public class AppsFragmentTest extends TabletCase
{
    private LauncherActivity launcher;

    @Before
    public void startLauncher() throws Exception
    {
        // The server is started before the launcher is launched.
        startServer();
        launcher = launch();
    }

    /**
     * The tests write a file into files and then fetch it by name; url("icon.png") gives the
     * server address followed by "/files/icon.png".
     */
    private String url(String name)
    {
        return server.getAddress() + "/files/" + name;
    }

    /**
     * Holds unlockPin, unlockTimeout and appFilter; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences settings()
    {
        return app.getSharedPreferences("6faf3419fae4565686340d8c0e22687d", 0);
    }

    /**
     * tablendFile(".icons/x.png") gives .tablend/.icons/x.png under external storage.
     */
    private static File tablendFile(String name)
    {
        return new File(Environment.getExternalStorageDirectory(), ".tablend/" + name);
    }

    /**
     * Writes a real 4x4 PNG so that image decoding of the download succeeds.
     */
    private void picture(File file) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void consoleLogsEachCommandWithItsTimeAndClearEmptiesIt()
    {
        // Taken before the command, so the logged timestamp must fall between this and the current
        // time.
        long before = System.currentTimeMillis();
        command(launcher, "remove unlock");
        List<LogItem> items = Logger.getInstance(app).getLogItems();
        // The last item is the command's own line, tagged ADMIN.
        LogItem logged = items.get(items.size() - 1);
        assertEquals("ADMIN: remove unlock", logged.getTag() + ": " + logged.getBody());
        assertTrue(logged.getTimestampMils() >= before && logged.getTimestampMils() <= System.currentTimeMillis());
        command(launcher, "clear");
        assertEquals("", console());
    }

    @Test
    public void aLineLoggedOnAnotherThreadJoinsTheConsoleOnTheMainThread() throws Exception
    {
        // Opens the terminal so the history list exists, then runs the main looper for 100 ms.
        launcher.findViewById(R.id.btn_terminal).performClick();
        LauncherStart.run(100);
        ListView history = (ListView) launcher.findViewById(R.id.lv_console_history);
        // Logged from a non-main thread with the fragment's handler, so the line should reach the
        // list only once the main looper runs.
        Thread socket = new Thread(() -> Logger.getInstance(app).addLogItem(new LogItem(Logger.getNow(), "WSS", "Received"), AppsFragment.handler));
        socket.start();
        socket.join();
        // the list lays out before the main thread's next turn
        history.layout(0, 0, 400, history.getHeight() + 1);
        // This turn runs the posted addition.
        LauncherStart.run(100);
        assertTrue(console().endsWith("WSS: Received\n"));
        // The list must show every logged item, not just the newest.
        assertEquals(Logger.getInstance(app).getLogItems().size(), history.getCount());
    }

    @Test
    public void unknownOrMalformedCommandsGiveTheErrorLine()
    {
        // Each must be rejected; for example "set unlock[1234]" lacks the duration, "set
        // unlock[1234][soon]" has a non-numeric one, "uninstall app[]" has an empty parameter and
        // the app_icon download lacks its package.
        for(String wrong : new String[] { "fly away", "set unlock[1234]", "set unlock[1234][soon]", "download wallpaper", "install app", "uninstall app[]",
                "download app_icon[" + url("icon.png") + "]", "set security_key", "update launcher" }) {
            // Clearing first makes endsWith check only this command's output.
            command(launcher, "clear");
            command(launcher, wrong);
            assertTrue(wrong, console().endsWith("ERROR: Unknown or wrong command format!\n"));
        }
    }

    @Test
    public void setUnlockAndRemoveUnlockKeepTheCustomerPin()
    {
        // The pin is stored as a string and the duration in milliseconds as a long.
        command(launcher, "set unlock[4321][60000]");
        assertEquals("4321", settings().getString("unlockPin", null));
        assertEquals(60000, settings().getLong("unlockTimeout", 0));
        command(launcher, "remove unlock");
        // Removal writes "n/a" and 0 rather than deleting the keys; the default of -1 would show
        // if the key were gone.
        assertEquals("n/a", settings().getString("unlockPin", null));
        assertEquals(0, settings().getLong("unlockTimeout", -1));
    }

    @Test
    public void setAndCreateSecurityKeySaveItToSettingsAndFile() throws Exception
    {
        // The key lands in three places: the static constant, security.dsc and a second
        // preferences file.
        command(launcher, "set security_key[8877665544332211]");
        assertEquals("8877665544332211", LauncherConstant.SECURITY_KEY);
        assertEquals("8877665544332211", new String(Files.readAllBytes(tablendFile("security.dsc").toPath())));
        assertEquals("8877665544332211", app.getSharedPreferences("1827b710cd692116d9b5741d8ec842b0", 0).getString("security_key", null));

        command(launcher, "create security_key");
        // create makes a new 16-digit key that differs from the previous one and rewrites the
        // file.
        assertNotEquals("8877665544332211", LauncherConstant.SECURITY_KEY);
        assertTrue(LauncherConstant.SECURITY_KEY.matches("[0-9]{16}"));
        assertEquals(LauncherConstant.SECURITY_KEY, new String(Files.readAllBytes(tablendFile("security.dsc").toPath())));
    }

    @Test
    public void deleteWallpaperWithoutOneSaysSo()
    {
        command(launcher, "delete wallpaper");
        assertTrue(console().contains("PROCESS: Wallpaper does not exist!"));
    }

    @Test
    public void downloadWallpaperShowsItOrReportsTheError() throws Exception
    {
        // The served image is saved under .tablend and becomes the main screen's bitmap
        // background.
        picture(new File(files, "wallpaper.jpg"));
        command(launcher, "download wallpaper[" + url("wallpaper.jpg") + "]");
        assertTrue(waitFor(() -> console().contains("PROCESS: Wallpaper downloaded..."), 10));
        assertTrue(tablendFile("wallpaper.jpg").exists());
        assertTrue(launcher.findViewById(R.id.rl_main_screen).getBackground() instanceof BitmapDrawable);

        // A name the server lacks must end in the error line.
        command(launcher, "download wallpaper[" + url("missing.jpg") + "]");
        assertTrue(waitFor(() -> console().contains("PROCESS: Wallpaper download ERROR!"), 10));
    }

    @Test
    public void downloadAppIconShowsItInTheGrid() throws Exception
    {
        // The app must be installed for the grid to list it.
        installApp("com.example.maps");
        picture(new File(files, "maps.png"));
        // The first parameter is the URL and the second the package; the icon is saved as
        // .icons/<package>.png.
        command(launcher, "download app_icon[" + url("maps.png") + "][com.example.maps]");
        assertTrue(waitFor(() -> console().contains("PROCESS: App icon file downloaded..."), 10));
        assertTrue(tablendFile(".icons/com.example.maps.png").exists());

        launcher.findViewById(R.id.btn_apps).performClick();
        command(launcher, "uninstall app[com.example.none]");
        GridView grid = (GridView) launcher.findViewById(R.id.gv_apps_grid);
        int maps = 0;
        // Linear search for the maps entry; it throws if the package is absent.
        while(!((android.content.pm.ApplicationInfo) grid.getAdapter().getItem(maps)).packageName.equals("com.example.maps"))
            maps++;
        // Building the cell must show the downloaded icon as a BitmapDrawable.
        ImageView icon = (ImageView) grid.getAdapter().getView(maps, null, grid).findViewById(R.id.grid_item_image);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void installAppInstallsThroughPmAndJoinsTheFilter() throws Exception
    {
        apk(files, "maps.apk", "com.example.maps", "2.0");
        command(launcher, "install app[" + url("maps.apk") + "][com.example.maps]");
        assertTrue(waitFor(() -> console().contains("PROCESS: Installation done!"), 10));
        // The download is staged as tmp.apk and deleted after pm installs it.
        String tmp = Environment.getExternalStorageDirectory().getPath() + "/tmp.apk";
        assertTrue(shellLog().contains("pm install -r " + tmp));
        assertTrue(console().contains("ADB: Success"));
        assertFalse(new File(tmp).exists());
        // With a package parameter, "[com.example.maps]" joins the filter, and the saved value
        // must match the static one.
        assertTrue(LauncherActivity.appFilter.contains("[com.example.maps]"));
        assertEquals(LauncherActivity.appFilter, settings().getString("appFilter", null));

        apk(files, "notes.apk", "com.example.notes", "1.0");
        // Without a package parameter the app is installed but stays out of the filter.
        command(launcher, "install app[" + url("notes.apk") + "]");
        // Splitting gives more than two pieces only when "Installation done!" has appeared twice,
        // so three pieces means the second install finished.
        assertTrue(waitFor(() -> console().split("Installation done!").length > 2, 10));
        assertTrue(new String(Files.readAllBytes(new File(DEVICE, "packages").toPath())).contains("com.example.notes"));
        assertFalse(LauncherActivity.appFilter.contains("notes"));
    }

    @Test
    public void uninstallAppUninstallsThroughPmAndLeavesTheFilter() throws Exception
    {
        apk(files, "maps.apk", "com.example.maps", "2.0");
        command(launcher, "install app[" + url("maps.apk") + "][com.example.maps]");
        assertTrue(waitFor(() -> console().contains("PROCESS: Installation done!"), 10));

        command(launcher, "uninstall app[com.example.maps]");
        // Uninstall goes through pm and removes the package from the filter, which is saved again.
        assertTrue(shellLog().contains("pm uninstall com.example.maps"));
        assertTrue(console().contains("ADB: Success"));
        assertFalse(LauncherActivity.appFilter.contains("com.example.maps"));
        assertEquals(LauncherActivity.appFilter, settings().getString("appFilter", null));
    }

    @Test
    public void makeAndRemoveSystemAppGiveTheirRootCommands() throws Exception
    {
        installApp("com.example.maps");
        command(launcher, "make system_app[com.example.maps]");
        // make copies the installed -1.apk from /data/app into /system/app with cat and then sets
        // mode 644; the paths are quoted.
        assertTrue(shellGot("su> cat '/data/app/com.example.maps-1.apk' > '/system/app/com.example.maps.apk' &&"));
        assertTrue(shellGot("su> chmod 644 '/system/app/com.example.maps.apk';"));

        command(launcher, "remove system_app[com.example.maps]");
        assertTrue(shellGot("su> rm -r '/system/app/com.example.maps.apk';"));

        command(launcher, "make system_app[com.example.none]");
        // An uninstalled package gives the not-found line instead of root commands.
        assertTrue(console().contains("PROCESS: File 'com.example.none.apk' not found in /data/app/"));

        // su has had the commands when the call returns
        ApkFactory.uninstallSystemApk("com.example.notes", null);
        // A null receiver is accepted here.
        assertTrue(shellLog().contains("su> rm -r '/system/app/com.example.notes.apk';"));
    }

    @Test
    public void deviceCommandsReachTheShellOrThePowerManager() throws Exception
    {
        command(launcher, "force stop[com.example.maps]");
        assertTrue(shellGot("am force-stop com.example.maps"));
        // Without a package the launcher's own package is force-stopped.
        command(launcher, "force stop");
        assertTrue(shellGot("am force-stop cz.draviria.tablendlauncher"));
        command(launcher, "show default_system_bar");
        assertTrue(shellGot("am startservice -n com.android.systemui/.SystemUIService"));
        // Clearing the log means the next check cannot match an earlier hide command.
        new File(DEVICE, "shell.log").delete();
        command(launcher, "hide default_system_bar");
        assertTrue(shellGot("service call activity 42 s16 com.android.systemui"));
        command(launcher, "reboot");
        // Reboot goes through PowerManager, whose shadow counts the calls.
        assertEquals(1, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }

    @Test
    public void updateLauncherStartsTheUpdaterWithTheUrl()
    {
        // The updater app must be installed; other started intents are skipped until its package
        // appears.
        installApp("cz.draviria.tablendupdater");
        command(launcher, "update launcher[" + url("launcher.apk") + "]");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        while(!"cz.draviria.tablendupdater".equals(started.getPackage()))
            started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(url("launcher.apk"), started.getStringExtra("updateUrl"));
    }

    @Test
    public void commandsDialogExecutesOrPutsTheCommandWithItsParameters()
    {
        launcher.findViewById(R.id.btn_terminal).performClick();
        // A command with two parameters shows both rows, labelled from the placeholders, such as
        // "pin = ".
        pickCommand("set unlock[pin][duration_ms]");
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_param_2).getVisibility());
        assertEquals("pin = ", ((TextView) detail.findViewById(R.id.tv_param_1)).getText().toString());
        ((EditText) detail.findViewById(R.id.et_param_1_value)).setText("4321");
        ((EditText) detail.findViewById(R.id.et_param_2_value)).setText("60000");
        detail.findViewById(R.id.btn_execute).performClick();
        assertEquals("4321", settings().getString("unlockPin", null));

        // One parameter hides the second row; its QR button starts a scan, and put writes the
        // filled-in command to the console field.
        pickCommand("force stop[package_name]");
        detail = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, detail.findViewById(R.id.ll_param_2).getVisibility());
        detail.findViewById(R.id.ibtn_qr_reader_1).performClick();
        scanned("com.example.maps");
        detail.findViewById(R.id.btn_put).performClick();
        assertEquals("force stop[com.example.maps]", ((EditText) launcher.findViewById(R.id.et_console_command)).getText().toString());

        // With no parameters the first row is hidden too, and cancel closes the dialog.
        pickCommand("reboot");
        detail = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, detail.findViewById(R.id.ll_param_1).getVisibility());
        detail.findViewById(R.id.btn_cancel).performClick();
        assertFalse(detail.isShowing());
    }

    /**
     * Opens the command list, finds the item by exact text, clicks it and runs the looper so the
     * detail dialog appears; a missing item throws.
     */
    private void pickCommand(String command)
    {
        launcher.findViewById(R.id.ibtn_commands).performClick();
        AlertDialog commands = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = commands.getListView();
        int index = 0;
        while(!command.equals(list.getAdapter().getItem(index)))
            index++;
        shadowOf(commands).clickOnItem(index);
        LauncherStart.run(100);
    }

    /** The QR reader app's part: it answers the scan with the given text. */
    private void scanned(String text)
    {
        // The scan must be the last activity started for a result; the answer returns in the
        // SCAN_RESULT extra.
        Intent scan = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(launcher).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void systemConfigDialogShowsAndSavesTheSettings() throws Exception
    {
        launcher.findViewById(R.id.btn_system_config).performClick();
        Dialog config = ShadowDialog.getLatestDialog();
        // The dialog opens prefilled with the current auth URL, the admin pin and system info
        // starting with the WiFi MAC.
        assertEquals("http://127.0.0.1:9/v1.0/auth", ((EditText) config.findViewById(R.id.et_param_1_value)).getText().toString());
        assertEquals(ADMIN_PIN, ((EditText) config.findViewById(R.id.et_param_3_value)).getText().toString());
        assertTrue(((TextView) config.findViewById(R.id.tv_system_info)).getText().toString().startsWith("WiFi-MAC: "));

        config.findViewById(R.id.ibtn_qr_reader_1).performClick();
        scanned(server.getAuthUrl());
        ((EditText) config.findViewById(R.id.et_param_2_value)).setText("1122334455667788");
        ((EditText) config.findViewById(R.id.et_param_4_value)).setText("8642");
        // Save closes the dialog and writes auth_url and the fast-unlock pin to the constants
        // file, and the key to security.dsc.
        config.findViewById(R.id.btn_save).performClick();
        assertFalse(config.isShowing());
        SharedPreferences constants = app.getSharedPreferences("1827b710cd692116d9b5741d8ec842b0", 0);
        assertEquals(server.getAuthUrl(), constants.getString("auth_url", null));
        assertEquals("8642", constants.getString("pin_code_fast_unlock", null));
        assertEquals("1122334455667788", new String(Files.readAllBytes(tablendFile("security.dsc").toPath())));

        config.findViewById(R.id.btn_wifi).performClick();
        // The WiFi button starts the network picker action.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void systemConfigDialogRefusesAnEmptyField()
    {
        launcher.findViewById(R.id.btn_system_config).performClick();
        Dialog config = ShadowDialog.getLatestDialog();
        ((EditText) config.findViewById(R.id.et_param_3_value)).setText("");
        config.findViewById(R.id.btn_save).performClick();
        assertEquals("All values are required!", ShadowToast.getTextOfLatestToast());
        assertTrue(config.isShowing());
        assertEquals(ADMIN_PIN, LauncherConstant.PIN_CODE_ADMIN);
    }
}
