/*
 * Robolectric tests that drive LauncherActivity through its modes and screens on a fresh tablet
 * prepared by TabletCase. Each test launches the launcher through LauncherStart, which binds the
 * HUD service and runs the main looper. It then clicks views, sends keys, types console commands
 * or broadcasts, and lets the looper run for fixed real-time spans before checking views, the
 * static mode flags, shared preferences and the shell log file under DEVICE. The private helpers
 * below bundle each action with its looper run, so posted handlers have finished before the
 * assertions read state.
 */
package cz.draviria.tablendlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cz.draviria.tablendlauncher.services.HUD;
import cz.draviria.tablendlauncher.services.HudViews;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LauncherActivityTest extends TabletCase
{
    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private static boolean visible(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the main screen's background drawable was inflated from, so the admin
     * and customer wallpapers can be told apart by their drawable ids.
     */
    private static int background(Activity activity)
    {
        return shadowOf(activity.findViewById(R.id.rl_main_screen).getBackground()).getCreatedFromResId();
    }

    /**
     * The 400 ms looper run lets the handlers and delayed work posted by the click finish before
     * the caller asserts.
     */
    private static void press(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        LauncherStart.run(400);
    }

    /**
     * Each character picks its key by digit - '0', so "46" clicks btn_pin_key_4 then
     * btn_pin_key_6; any non-digit falls outside the array and throws. The looper runs once, after
     * all digits.
     */
    private static void enterPin(Activity activity, String pin)
    {
        int[] keys = { R.id.btn_pin_key_0, R.id.btn_pin_key_1, R.id.btn_pin_key_2, R.id.btn_pin_key_3, R.id.btn_pin_key_4,
                R.id.btn_pin_key_5, R.id.btn_pin_key_6, R.id.btn_pin_key_7, R.id.btn_pin_key_8, R.id.btn_pin_key_9 };
        for(char digit : pin.toCharArray())
            activity.findViewById(keys[digit - '0']).performClick();
        LauncherStart.run(600);
    }

    /**
     * Two long clicks on the admin button, then 600 ms of looper time, is how every test here
     * brings up the pin pad.
     */
    private static void openPinPad(Activity activity)
    {
        activity.findViewById(R.id.btn_admin).performLongClick();
        activity.findViewById(R.id.btn_admin).performLongClick();
        LauncherStart.run(600);
    }

    /**
     * Lets pending adapter updates run first; a grid with no adapter yet counts as empty.
     */
    private int gridSize(Activity activity)
    {
        LauncherStart.run(300);
        GridView grid = (GridView) activity.findViewById(R.id.gv_apps_grid);
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    @Test
    public void firstStartRemovesTheInstallerThenAsksForTimeAndWifiOnce() throws Exception
    {
        // Calls LauncherStart.launch directly instead of TabletCase.launch, so isFirstStart is
        // never set to false and the first-start path runs.
        LauncherActivity launcher = LauncherStart.launch("http://127.0.0.1:9/v1.0/auth");
        assertTrue(shellLog().contains("pm uninstall cz.draviria.tablendinstaller"));
        LauncherStart.run(600);
        ShadowActivity shadow = shadowOf(launcher);
        ShadowActivity.IntentForResult dateSettings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_DATE_SETTINGS, dateSettings.intent.getAction());
        assertEquals(1, Settings.Global.getInt(launcher.getContentResolver(), Settings.Global.AUTO_TIME));
        assertEquals(1, Settings.Global.getInt(launcher.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));

        // Cancelling the date settings screen is what the launcher answers by opening the Wi-Fi
        // picker.
        shadow.receiveResult(dateSettings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadow.getNextStartedActivity().getAction());

        while(shadow.getNextStartedActivity() != null);
        // Removing the log means the check below only sees shell commands from the restart.
        new File(DEVICE, "shell.log").delete();
        launcher = restart();
        LauncherStart.run(600);
        assertFalse(shellLog().contains("pm uninstall"));
        for(Intent started; (started = shadowOf(launcher).getNextStartedActivity()) != null; )
            assertFalse(Settings.ACTION_DATE_SETTINGS.equals(started.getAction()));
    }

    @Test
    public void adminModeShowsTheAdminButtonsAndEveryLaunchableApp()
    {
        installApp("com.example.notes");
        installApp("com.example.maps");
        LauncherActivity launcher = launch();
        assertTrue(visible(launcher, R.id.btn_terminal) && visible(launcher, R.id.btn_system_config)
                && visible(launcher, R.id.btn_apps) && visible(launcher, R.id.btn_lock));
        assertFalse(visible(launcher, R.id.btn_admin));
        assertEquals(R.drawable.wallpaper_admin, background(launcher));
        assertEquals(3, gridSize(launcher)); // with the launcher itself

        GridView grid = (GridView) launcher.findViewById(R.id.gv_apps_grid);
        int maps = 0;
        // Walks the adapter until it finds the maps package, because the test does not fix the
        // grid order.
        while(!((ApplicationInfo) grid.getAdapter().getItem(maps)).packageName.equals("com.example.maps"))
            maps++;
        // Both the whole cell and its image are clicked, and each must start the maps package.
        View cell = grid.getAdapter().getView(maps, null, grid);
        grid.performItemClick(cell, maps, maps);
        assertEquals("com.example.maps", shadowOf(launcher).getNextStartedActivity().getPackage());
        cell.findViewById(R.id.grid_item_image).performClick();
        assertEquals("com.example.maps", shadowOf(launcher).getNextStartedActivity().getPackage());
    }

    @Test
    public void lockTurnsToCustomerModeWithTheLockScreenAndClearsTheFilterApps() throws Exception
    {
        installApp("com.skype.raider");
        installApp("com.example.maps");
        LauncherActivity launcher = launch();
        press(launcher, R.id.btn_lock);

        assertTrue(LauncherActivity.isLocked);
        assertFalse(LauncherActivity.isAdminMode);
        assertTrue(visible(launcher, R.id.rl_lock_screen));
        assertEquals(launcher.getString(R.string.txt_tablet_locked), text(launcher, R.id.tv_lock_screen_label));
        assertTrue(visible(launcher, R.id.btn_admin));
        assertFalse(visible(launcher, R.id.btn_lock));
        assertEquals(R.drawable.wallpaper_customer, background(launcher));
        // In customer mode the grid shows a single app.
        assertEquals(1, gridSize(launcher));
        // The pm clear commands arrive in the shell log some time after the lock, so the log is
        // polled for up to 5 s; a read failure counts as not yet.
        assertTrue(waitFor(() -> {
            try {
                String log = shellLog();
                return log.contains("pm clear cz.draviria.tablendbrowser") && log.contains("pm clear com.skype.raider") && log.contains("pm clear com.android.music");
            } catch(Exception e) {
                return false;
            }
        }, 5));
    }

    @Test
    public void pinPadTakesDigitsClearAndExitAndTheAdminPinGivesAdminMode()
    {
        LauncherActivity launcher = launch();
        press(launcher, R.id.btn_lock);
        openPinPad(launcher);
        assertTrue(visible(launcher, R.id.rl_pin_unlock_screen));

        enterPin(launcher, "99");
        // Digits show as one star each, and clear removes only the last one.
        assertEquals("**", text(launcher, R.id.tv_pin));
        press(launcher, R.id.btn_pin_key_clear);
        assertEquals("*", text(launcher, R.id.tv_pin));
        press(launcher, R.id.btn_pin_key_exit);
        assertFalse(visible(launcher, R.id.rl_pin_unlock_screen));
        assertTrue(visible(launcher, R.id.rl_lock_screen));

        openPinPad(launcher);
        enterPin(launcher, ADMIN_PIN);
        assertTrue(LauncherActivity.isAdminMode);
        assertFalse(LauncherActivity.isLocked);
        assertFalse(visible(launcher, R.id.rl_pin_unlock_screen));
        assertTrue(visible(launcher, R.id.btn_lock));
    }

    @Test
    public void aWrongPinChangesNothing()
    {
        LauncherActivity launcher = launch();
        press(launcher, R.id.btn_lock);
        openPinPad(launcher);
        enterPin(launcher, "9753");
        assertTrue(LauncherActivity.isLocked);
        assertFalse(LauncherActivity.isAdminMode);
        // After a wrong pin the pad stays open and neither mode flag changes.
        assertTrue(visible(launcher, R.id.rl_pin_unlock_screen));
    }

    @Test
    public void theFastUnlockPinUnlocksForTenMinutes()
    {
        LauncherActivity launcher = launch();
        LauncherStart.setBattery(90, false);
        press(launcher, R.id.btn_lock);
        openPinPad(launcher);
        enterPin(launcher, FAST_UNLOCK_PIN);
        assertFalse(LauncherActivity.isLocked);
        assertFalse(LauncherActivity.isAdminMode);
        assertFalse(visible(launcher, R.id.rl_lock_screen));
        LauncherStart.run(1500);
        String left = HudViews.text(R.id.tv_unlocked_for_time_out);
        // 1.5 s after the unlock the countdown reads between 0:09:50 and 0:10:00, so either form
        // is accepted; the message shows the actual text on failure.
        assertTrue(left, left.startsWith("0:09:5") || left.equals("0:10:00"));
    }

    @Test
    public void theCustomerPinFromSetUnlockUnlocksForItsTimeThenLocksAgain()
    {
        LauncherActivity launcher = launch();
        LauncherStart.setBattery(90, false);
        // Sets 4321 as the customer pin with a time of 3000; the 6 s wait below must be long
        // enough for the relock after that time.
        command(launcher, "set unlock[4321][3000]");
        press(launcher, R.id.btn_lock);
        openPinPad(launcher);
        enterPin(launcher, "4321");
        assertFalse(LauncherActivity.isLocked);
        assertFalse(visible(launcher, R.id.rl_pin_unlock_screen));
        assertTrue(waitFor(() -> LauncherActivity.isLocked, 6));
        assertTrue(visible(launcher, R.id.rl_lock_screen));
    }

    @Test
    public void onTheLockScreenTheHardwareKeysEnterTheCustomerPin()
    {
        LauncherActivity launcher = launch();
        LauncherStart.setBattery(90, false);
        command(launcher, "set unlock[4321][60000]");
        press(launcher, R.id.btn_lock);
        // The leading 7 is an extra key before the pin; the unlock asserted below still follows
        // from the four keys after it.
        for(int key : new int[] { KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1 })
            launcher.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        LauncherStart.run(600);
        assertFalse(LauncherActivity.isLocked);
        assertFalse(visible(launcher, R.id.rl_lock_screen));
    }

    @Test
    public void backClosesThePinPadElseTurnsToCustomerMode()
    {
        LauncherActivity launcher = launch();
        // Back in admin mode with no pin pad open leaves admin mode but does not lock.
        launcher.onBackPressed();
        LauncherStart.run(400);
        assertFalse(LauncherActivity.isAdminMode);
        assertFalse(LauncherActivity.isLocked);

        openPinPad(launcher);
        launcher.onBackPressed();
        LauncherStart.run(600);
        assertFalse(visible(launcher, R.id.rl_pin_unlock_screen));
    }

    @Test
    public void languageMenuSavesTheLanguageUnlessAnUpdateRuns()
    {
        LauncherActivity launcher = launch();
        press(launcher, R.id.ll_lang_select);
        assertTrue(visible(launcher, R.id.ll_lang_list));
        press(launcher, R.id.ll_lang_select);
        assertFalse(visible(launcher, R.id.ll_lang_list));

        press(launcher, R.id.ll_lang_select);
        press(launcher, R.id.ll_lang_item_de);
        // The language code lands in the launcher's preferences file under lang_code.
        assertEquals("de", app.getSharedPreferences("6faf3419fae4565686340d8c0e22687d", 0).getString("lang_code", null));

        // A static flag on HUD; TabletCase restores it to its starting value before the next test.
        HUD.isUpdating = true;
        press(launcher, R.id.ll_lang_select);
        press(launcher, R.id.ll_lang_item_cs);
        assertEquals("Can not change language during update!", ShadowToast.getTextOfLatestToast());
        assertEquals("de", app.getSharedPreferences("6faf3419fae4565686340d8c0e22687d", 0).getString("lang_code", null));
    }

    @Test
    public void aShowAdRequestWithoutTheAdAppChangesNothing()
    {
        LauncherActivity launcher = launch();
        press(launcher, R.id.btn_lock);
        // With no ad app installed, this broadcast must leave isAdRunning false.
        app.sendBroadcast(new Intent(HUD.BROADCAST_ACTION).putExtra("showAd", true));
        LauncherStart.run(200);
        assertFalse(LauncherActivity.isAdRunning);
    }

    @Test
    public void theWallpaperFileShowsWhenPresentElseTheModesWallpaper() throws Exception
    {
        // A 4x4 PNG is written under the wallpaper.jpg name before the launch, so the launcher
        // finds it at start and shows it as a BitmapDrawable.
        File dir = new File(Environment.getExternalStorageDirectory(), ".tablend");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "wallpaper.jpg"));
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        LauncherActivity launcher = launch();
        assertTrue(launcher.findViewById(R.id.rl_main_screen).getBackground() instanceof BitmapDrawable);

        // Deleting the file makes the background fall back to the admin wallpaper resource.
        command(launcher, "delete wallpaper");
        assertFalse(new File(dir, "wallpaper.jpg").exists());
        assertEquals(R.drawable.wallpaper_admin, background(launcher));
        assertTrue(console().contains("PROCESS: Wallpaper deleted..."));
    }

    @Test
    public void settingsSurviveARestart() throws Exception
    {
        LauncherActivity launcher = launch();
        command(launcher, "set unlock[4321][60000]");
        command(launcher, "uninstall app[com.skype.raider]");
        press(launcher, R.id.btn_lock);
        // restart() resets the statics to their starting values, so an equal key afterwards shows
        // the launcher read it back from storage rather than keeping it in memory.
        String securityKey = LauncherConstant.SECURITY_KEY;
        launcher = restart();
        assertTrue(LauncherActivity.isLocked);
        assertFalse(LauncherActivity.isAdminMode);
        assertTrue(visible(launcher, R.id.rl_lock_screen));
        assertEquals(securityKey, LauncherConstant.SECURITY_KEY);
        assertEquals(ADMIN_PIN, LauncherConstant.PIN_CODE_ADMIN);
        // After skype's uninstall command only the browser is left in the filter.
        assertEquals("[cz.draviria.tablendbrowser]", LauncherActivity.appFilter);

        // Entering 4321 with hardware keys after the restart shows the customer pin set before it
        // was kept.
        for(int key : new int[] { KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1 })
            launcher.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        LauncherStart.run(600);
        assertFalse(LauncherActivity.isLocked);
    }
}
