/*
 * Robolectric tests of the launcher's overlay bar. After launch(), each test changes battery and
 * Wi-Fi state through LauncherStart or clicks bar views by id, then reads back texts, visibilities
 * and the drawable resource each ImageView was built from. The bar and the brightness dialog are
 * reached through the static HUD.barView and HUD.brightnessView, so launch() must come first in
 * every test. Activities the launcher starts are drained from the shadow's queue before a click,
 * so the next intent read is the one that click caused.
 */
package cz.draviria.tablendlauncher.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;

import cz.draviria.tablendlauncher.LauncherActivity;
import cz.draviria.tablendlauncher.LauncherStart;
import cz.draviria.tablendlauncher.R;
import cz.draviria.tablendlauncher.TabletCase;
import cz.draviria.tablendlauncher.utils.ScreenRefreshActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * launch(), waitFor(...) and the other unqualified helpers used here are inherited from
 * TabletCase.
 */
public class HUDTest extends TabletCase
{
    /**
     * Compares icons by the R.drawable id the shadow recorded when the drawable was created, not
     * by pixels; the view must be an ImageView or the cast throws.
     */
    private static int icon(int id)
    {
        return shadowOf(((ImageView) HUD.barView.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The 500 ms LauncherStart.run after the click gives the launcher time to act on it before the
     * caller asserts.
     */
    private static void click(int id)
    {
        HUD.barView.findViewById(id).performClick();
        LauncherStart.run(500);
    }

    @Test
    public void barShowsTimeDateBatteryAndWifi()
    {
        launch();
        LauncherStart.run(1100);
        String time = HudViews.text(R.id.tv_time);
        // Either the current minute or the minute two seconds earlier is accepted, so crossing a
        // minute boundary does not fail the test. For example, if the bar was set at 12:59:59 and
        // the check runs at 13:00:00, "now" gives 13:00 but now−2 s gives 12:59, which matches. kk
        // is the 01–24 hour.
        assertTrue(time, time.equals(DateFormat.format("kk:mm", new Date()).toString())
                || time.equals(DateFormat.format("kk:mm", new Date(System.currentTimeMillis() - 2000)).toString()));
        // Only the suffix is checked: the day info ends with the date as dd/MM/yyyy.
        assertTrue(HudViews.text(R.id.tv_date_day_info).endsWith(new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
        // launch() is given no server URL here, so the sync description reads not available.
        assertEquals("not available", HudViews.text(R.id.tv_sync_desc));

        // Each pair is a battery percentage and the icon expected for it, one sample per icon; for
        // example, 30% must show battery_level_25.
        int[][] levels = { { 10, R.drawable.battery_level_0 }, { 30, R.drawable.battery_level_25 }, { 50, R.drawable.battery_level_50 },
                { 70, R.drawable.battery_level_75 }, { 95, R.drawable.battery_level_100 } };
        for(int[] level : levels) {
            LauncherStart.setBattery(level[0], false);
            assertEquals(level[1], icon(R.id.iv_icon_notif_battery));
        }
        // Charging takes precedence over the level: 40% while charging shows the charging icon,
        // not a level icon.
        LauncherStart.setBattery(40, true);
        assertEquals(R.drawable.battery_level_charging, icon(R.id.iv_icon_notif_battery));

        // Pairs of signal strength in dBm and the expected icon, from the weakest (−98) to the
        // strongest (−30).
        int[][] signals = { { -98, R.drawable.icon_notif_wifi_25 }, { -80, R.drawable.icon_notif_wifi_50 }, { -50, R.drawable.icon_notif_wifi_75 },
                { -30, R.drawable.icon_notif_wifi_100 } };
        for(int[] signal : signals) {
            LauncherStart.setWifi(true, "tablend", signal[0]);
            assertEquals(signal[1], icon(R.id.iv_icon_notif_wifi));
            // The bar icon and the panel's state icon must both follow the same signal.
            assertEquals(signal[1], icon(R.id.iv_wifi_icon_state));
        }
        // The access point name is expected wrapped in double quotes.
        assertEquals("\"tablend\"", HudViews.text(R.id.tv_wifi_ap_name));
        // Wi-Fi that is on but has no SSID counts as no connection.
        LauncherStart.setWifi(true, null, -50);
        assertEquals("no connection", HudViews.text(R.id.tv_wifi_ap_name));
        assertEquals(R.drawable.icon_notif_wifi_no_connection, icon(R.id.iv_icon_notif_wifi));
        LauncherStart.setWifi(false, null, -50);
        assertEquals("wifi off", HudViews.text(R.id.tv_wifi_ap_name));
        assertEquals(R.drawable.icon_notif_wifi_off, icon(R.id.iv_icon_notif_wifi));
    }

    @Test
    public void hideShowButtonHidesAndShowsTheBar()
    {
        launch();
        click(R.id.btn_hide_show_system_bar);
        // The same button toggles: the first click hides rl_system_bar and switches to the show
        // icon, and the second click reverses both.
        assertEquals(View.GONE, HUD.barView.findViewById(R.id.rl_system_bar).getVisibility());
        assertEquals(R.drawable.system_bar_btn_show, icon(R.id.btn_hide_show_system_bar));
        click(R.id.btn_hide_show_system_bar);
        assertEquals(View.VISIBLE, HUD.barView.findViewById(R.id.rl_system_bar).getVisibility());
        assertEquals(R.drawable.system_bar_btn_hide, icon(R.id.btn_hide_show_system_bar));
    }

    @Test
    public void brightnessButtonsSetTheLevelAndTheirDialogClosesItself() throws Exception
    {
        LauncherActivity launcher = launch();
        while(shadowOf(launcher).getNextStartedActivity() != null);
        click(R.id.btn_system_bright_down);
        // One step down gives 229 of 255. That is about 0.898, which the dialog shows as 90% and
        // the refresh window gets as 0.9.
        assertEquals(229, Settings.System.getInt(launcher.getContentResolver(), "screen_brightness"));
        assertTrue(HUD.brightnessView.isAttachedToWindow());
        assertEquals("90%", ((android.widget.TextView) HUD.brightnessView.findViewById(R.id.tv_brightness_level_value)).getText().toString());

        Intent refresh = shadowOf(launcher).getNextStartedActivity();
        // Building ScreenRefreshActivity from the captured intent applies the brightness to its
        // own window and finishes it immediately.
        ScreenRefreshActivity screen = Robolectric.buildActivity(ScreenRefreshActivity.class, refresh).create().get();
        assertEquals(0.9f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(screen.isFinishing());

        click(R.id.btn_system_bright_up);
        assertEquals(255, Settings.System.getInt(launcher.getContentResolver(), "screen_brightness"));
        // The dialog is not closed by the test; it has to detach itself within the waitFor limit.
        assertTrue(waitFor(() -> !HUD.brightnessView.isAttachedToWindow(), 6));
    }

    @Test
    public void panelOpensAndItsWifiButtonIsForTheAdminOnly()
    {
        LauncherActivity launcher = launch();
        click(R.id.ll_time_wifi_sync_panel_settings);
        // A bar height above 100 is taken as the sign that the panel is open.
        assertTrue(HUD.barView.getLayoutParams().height > 100);
        while(shadowOf(launcher).getNextStartedActivity() != null);
        click(R.id.ibtn_wifi_settings);
        // Opening the Wi-Fi picker also collapses the panel.
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(launcher).getNextStartedActivity().getAction());
        assertFalse(HUD.barView.getLayoutParams().height > 100);

        // After onBackPressed, the same button shows the Admin only! toast instead of starting the
        // picker.
        launcher.onBackPressed();
        click(R.id.ll_time_wifi_sync_panel_settings);
        click(R.id.ibtn_wifi_settings);
        assertEquals("Admin only!", ShadowToast.getTextOfLatestToast());
        // A tap on the area outside the popup closes the panel.
        click(R.id.rl_system_popup_settings_click_out);
        assertFalse(HUD.barView.getLayoutParams().height > 100);
    }
}
