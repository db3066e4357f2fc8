package cz.draviria.tablendlauncher.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import cz.draviria.tablendlauncher.LauncherActivity;
import cz.draviria.tablendlauncher.LauncherConstant;
import cz.draviria.tablendlauncher.LauncherStart;
import cz.draviria.tablendlauncher.R;
import cz.draviria.tablendlauncher.TabletCase;
import cz.draviria.tablendlauncher.utils.SecurityUtil;
import cz.draviria.tablendlauncher.utils.SystemInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * server, files, launch(), console(), shellLog(), command(), apk() and installApp() are inherited
 * from TabletCase.
 */
public class ServerLinkTest extends TabletCase
{
    /**
     * The JSON file the tests write before an update or push so the launcher receives that content
     * as its metapackage.
     */
    private File metapackage;

    @Before
    public void startTablendServer() throws Exception
    {
        startServer();
        metapackage = new File(files, "metapackage.json");
    }

    /**
     * Polls up to 15 for any recorded PUBLISH containing part. Messages from earlier in the test
     * also match, so tests clear published where only new ones must count.
     */
    private boolean published(String part)
    {
        return waitFor(() -> server.published.stream().anyMatch(m -> m.contains(part)), 15);
    }

    /**
     * The hash the launcher puts in its unblock topic. It is the SHA-256 auth hash of the Wi-Fi
     * MAC and LauncherConstant.SECURITY_KEY, and the key is read on each call, so the result
     * changes once a new key is set.
     */
    private static String hash()
    {
        return SecurityUtil.getAuthHash(SystemInfo.getWifiMAC(RuntimeEnvironment.getApplication(), true), LauncherConstant.SECURITY_KEY, "SHA-256");
    }

    /** The launcher on the charger with Wi-Fi, linked to the server: subscribed and beating. */
    private LauncherActivity connect()
    {
        LauncherActivity launcher = launch(server.getAuthUrl());
        LauncherStart.setWifi(true, "tablend", -50);
        LauncherStart.setBattery(80, true);
        // The limit of 60 covers the HTTP auth, the socket handshake and the first PUBLISH.
        assertTrue(waitFor(() -> server.published.stream().anyMatch(m -> m.contains("\"ec\":1")), 60));
        return launcher;
    }

    private static File tablendFile(String name)
    {
        // Files the launcher saves (descriptors, wallpaper, ad) live in the hidden .tablend folder
        // on external storage.
        return new File(Environment.getExternalStorageDirectory(), ".tablend/" + name);
    }

    @Test
    public void linkAuthenticatesConnectsSubscribesBeatsAndReconnects()
    {
        connect();
        String console = console();
        assertTrue(console.contains("HTTP(S): Auth info:"));
        assertTrue(console.contains("WSS: Connected to ws://127.0.0.1:"));
        // The SUBSCRIBE frame [5, topic] must carry this tablet's own hash, which is what lets
        // server.unblock reach it.
        assertTrue(console.contains("WSS: Sent (OK):\n[5,\"/v1.0/pubsub/tablet/unblock/" + hash() + "\"]"));
        assertEquals("connected", HudViews.text(R.id.tv_sync_desc));

        LauncherStart.setBattery(80, false);
        // Going off the charger publishes "ec":4, and coming back on publishes "ec":3.
        assertTrue(published("\"ec\":4"));
        LauncherStart.setBattery(80, true);
        assertTrue(published("\"ec\":3"));

        // Clearing first means the wait below can only be satisfied by the "ec":1 sent after the
        // reconnect.
        server.published.clear();
        server.dropConnections();
        assertTrue(waitFor(() -> console().contains("WSS: Disconnected!"), 5));
        // no next address: it authenticates again, then connects
        assertTrue(waitFor(() -> server.published.stream().anyMatch(m -> m.contains("\"ec\":1")), 80));
    }

    @Test
    public void anAuthErrorIsRetried() throws Exception
    {
        int port = Integer.parseInt(server.getAddress().substring(server.getAddress().lastIndexOf(':') + 1));
        // With the server stopped, the first auth request fails and the launcher logs its retry
        // message.
        server.stop();
        launch(server.getAuthUrl());
        LauncherStart.setWifi(true, "tablend", -50);
        assertTrue(waitFor(() -> console().contains("HTTP(S): Get auth info error! Try after 30 seconds..."), 15));
        server.start(port);
        // The limit of 40 leaves room for the 30-second retry delay.
        assertTrue(waitFor(() -> console().contains("HTTP(S): Auth info:"), 40));
    }

    @Test
    public void anUnblockEventUnlocksTheLockedTabletOffTheChargerUntilItIsBackOn()
    {
        LauncherActivity launcher = connect();
        // two events within one second are both answered
        assertEquals(1, server.unblock(hash(), 2));
        // unblock returns how many subscribed connections got the event; 1 means only this tablet.
        assertEquals(1, server.unblock(hash(), 2));
        // While the tablet is unlocked, each of the two events is answered with a PUBLISH
        // containing "result":501.
        assertTrue(waitFor(() -> server.published.stream().filter(m -> m.contains("\"result\":501")).count() == 2, 15));

        launcher.findViewById(R.id.btn_lock).performClick();
        LauncherStart.run(1000);
        assertTrue(LauncherActivity.isLocked);
        server.unblock(hash(), 2);
        // When locked and on the charger, the event is answered with "result":100 and the padlock
        // turns to unlocked, but isLocked stays true until the tablet leaves the charger.
        assertTrue(published("\"result\":100"));
        assertEquals(R.drawable.padlock_unlocked, shadowOf(((ImageView) launcher.findViewById(R.id.iv_padlock_image)).getDrawable()).getCreatedFromResId());
        assertTrue(LauncherActivity.isLocked);

        LauncherStart.setBattery(80, false);
        LauncherStart.run(1500);
        assertFalse(LauncherActivity.isLocked);
        assertEquals(View.GONE, launcher.findViewById(R.id.rl_lock_screen).getVisibility());
        String left = HudViews.text(R.id.tv_unlocked_for_time_out);
        // rent_time 2 shows as a two-minute countdown. About 1.5 s after unplugging it reads
        // 0:02:00 or 0:01:5x, so both are accepted.
        assertTrue(left, left.startsWith("0:01:5") || left.equals("0:02:00"));

        LauncherStart.setBattery(80, true);
        LauncherStart.run(1000);
        // Back on the charger, the tablet locks again and the lock screen returns.
        assertTrue(LauncherActivity.isLocked);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.rl_lock_screen).getVisibility());
    }

    @Test
    public void anUpdateInstallsAppsSavesTheAdWallpaperAndBrowserAndHandsTheLauncherOn() throws Exception
    {
        // Builds an APK for com.example.maps version 2.0 in the folder the server serves under
        // /files/.
        apk(files, "maps.apk", "com.example.maps", "2.0");
        FileOutputStream picture = new FileOutputStream(new File(files, "wallpaper.jpg"));
        // A 4×4 bitmap encoded as PNG is written under the .jpg name the metapackage links to.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        picture.close();
        Files.write(new File(files, "ad.mp4").toPath(), new byte[] { 1, 2, 3 });
        // The metapackage lists the maps app, the launcher itself at 9.9, one ad, a wallpaper and
        // a browser home. The server replaces ${server} with its own HTTP address.
        Files.write(metapackage.toPath(), ("{\"apps\": [{\"name\": \"com.example.maps\", \"version\": \"2.0\", \"link\": \"${server}/files/maps.apk\"},"
                + " {\"name\": \"cz.draviria.tablendlauncher\", \"version\": \"9.9\", \"link\": \"${server}/files/launcher.apk\"}],"
                + " \"ads\": [{\"content-type\": \"video/mp4\", \"link\": \"${server}/files/ad.mp4\", \"campaign_name\": \"spring\", \"delay\": 60, \"skip_ad\": 5, \"show_for\": 20}],"
                + " \"wallpaper\": {\"link\": \"${server}/files/wallpaper.jpg\"}, \"browser\": {\"home\": \"http://127.0.0.1/\"}}").getBytes());
        installApp("cz.draviria.tablendupdater");
        installApp("cz.draviria.tablendbrowser");
        LauncherActivity launcher = connect();

        command(launcher, "invoke update");
        assertTrue(published("\"ec\":5"));
        // Both "ec":5 and "ec":6 must be published during the update.
        assertTrue(published("\"ec\":6"));
        assertTrue(waitFor(() -> console().contains("PROCESS: Request TablendLauncher update"), 10));
        // Ordinary apps are installed with pm install -r from tmp.apk on external storage.
        assertTrue(shellLog().contains("pm install -r " + Environment.getExternalStorageDirectory().getPath() + "/tmp.apk"));
        assertTrue(LauncherActivity.appFilter.contains("[com.example.maps]"));
        // The installed browser is not among the metapackage's apps, so it is uninstalled and
        // dropped from appFilter.
        assertTrue(shellLog().contains("pm uninstall cz.draviria.tablendbrowser"));
        assertFalse(LauncherActivity.appFilter.contains("tablendbrowser"));
        assertTrue(launcher.findViewById(R.id.rl_main_screen).getBackground() instanceof BitmapDrawable);
        assertTrue(new String(Files.readAllBytes(tablendFile("advertisement.dsc").toPath())).contains("\"campaign_name\":\"spring\",\"delay\":60"));
        assertEquals(3, tablendFile("advertisement.raw").length());
        // browser.dsc holds the browser object as serialized by org.json, with each slash escaped
        // as \/.
        assertEquals("{\"home\":\"http:\\/\\/127.0.0.1\\/\"}", new String(Files.readAllBytes(tablendFile("browser.dsc").toPath())));
        Intent updater = shadowOf(launcher).getNextStartedActivity();
        // Skips other started intents until the one for the updater package. The launcher's own
        // new version is handed to the updater with the link as updateUrl instead of going through
        // pm.
        while(!"cz.draviria.tablendupdater".equals(updater.getPackage()))
            updater = shadowOf(launcher).getNextStartedActivity();
        assertEquals(server.getAddress() + "/files/launcher.apk", updater.getStringExtra("updateUrl"));

        // The second metapackage keeps only the maps app. After the push, the saved wallpaper and
        // ad files go away and the background falls back to wallpaper_admin.
        Files.write(metapackage.toPath(), "{\"apps\": [{\"name\": \"com.example.maps\", \"version\": \"2.0\", \"link\": \"${server}/files/maps.apk\"}]}".getBytes());
        server.published.clear();
        assertEquals(1, server.push());
        assertTrue(published("\"ec\":6"));
        assertTrue(waitFor(() -> !tablendFile("wallpaper.jpg").exists() && !tablendFile("advertisement.dsc").exists(), 5));
        assertEquals(R.drawable.wallpaper_admin, shadowOf(launcher.findViewById(R.id.rl_main_screen).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aLockedTabletAsksForTheMetapackageItself()
    {
        LauncherActivity launcher = connect();
        launcher.findViewById(R.id.btn_lock).performClick();
        // Once locked, the launcher sends its own CALL [2, call id, metapackage procedure]; the
        // regex accepts any lowercase hex call id.
        assertTrue(waitFor(() -> console().matches("(?s).*WSS: Sent \\(OK\\):\n\\[2,\"[0-9a-f]+\",\"/v1.0/rpc/tablet/metapackage\".*"), 75));
        assertTrue(waitFor(() -> console().contains("PROCESS: Uninstallation done ..."), 10));
    }

    @Test
    public void theAdAppStartsAfterTheAdDelayAndItsShowtimeIsTracked() throws Exception
    {
        Files.write(new File(files, "ad.mp4").toPath(), new byte[] { 1, 2, 3 });
        Files.write(metapackage.toPath(), ("{\"ads\": [{\"content-type\": \"video/mp4\", \"link\": \"${server}/files/ad.mp4\","
                + " \"campaign_name\": \"spring\", \"delay\": 3, \"skip_ad\": 5, \"show_for\": 20}]}").getBytes());
        installApp("cz.draviria.tablendadvertisement");
        LauncherActivity launcher = connect();
        command(launcher, "invoke update");
        assertTrue(published("\"ec\":6"));
        launcher.onBackPressed();
        // The ad's delay of 3 starts counting after onBackPressed; isAdRunning turns true once the
        // ad app is launched.
        assertTrue(waitFor(() -> LauncherActivity.isAdRunning, 10));
        Intent ad = shadowOf(launcher).getNextStartedActivity();
        while(!"cz.draviria.tablendadvertisement".equals(ad.getPackage()))
            ad = shadowOf(launcher).getNextStartedActivity();

        app.sendBroadcast(new Intent("cz.draviria.tablendadvertisement.SHOWTIME").putExtra("showtime", 12));
        // The broadcast's showtime of 12 is reported as time_showed in an ads/track PUBLISH. t_sn
        // is the same 020000123456 that the key test hashes as the Wi-Fi MAC.
        assertTrue(published("[7,\"/v1.0/ads/track\",{\"t_sn\":\"020000123456\",\"campaign_name\":\"spring\",\"time_showed\":12}]"));
        assertFalse(LauncherActivity.isAdRunning);
    }

    @Test
    public void theRequestFileIsReadDeletedAndHandledLikeAServerMessage() throws Exception
    {
        LauncherActivity launcher = launch();
        launcher.findViewById(R.id.btn_lock).performClick();
        LauncherStart.run(1000);
        // This test uses no server link. The request file carries an EVENT frame for the tablet's
        // own topic, and the launcher reads and deletes it.
        File request = new File("/mnt/sdcard/tablend_request.txt");
        request.getParentFile().mkdirs();
        Files.write(request.toPath(), ("[8,\"/v1.0/pubsub/tablet/unblock/" + hash() + "\",{\"rent_time\":5}]").getBytes());
        try {
            // The limit of 65 allows for the launcher checking the file only at intervals; the
            // finally block removes the file if the test fails first.
            assertTrue(waitFor(() -> !request.exists(), 65));
            LauncherStart.run(500);
            assertTrue(console().contains("ADB: Received (from ADB):"));
            assertEquals(R.drawable.padlock_unlocked, shadowOf(((ImageView) launcher.findViewById(R.id.iv_padlock_image)).getDrawable()).getCreatedFromResId());
        } finally {
            request.delete();
        }
    }

    @Test
    public void losingWifiWhileRentedWarnsWithTheAlertSound()
    {
        LauncherActivity launcher = launch();
        LauncherStart.setWifi(true, "tablend", -50);
        LauncherStart.setBattery(80, false);
        launcher.findViewById(R.id.btn_lock).performClick();
        LauncherStart.run(1000);
        launcher.findViewById(R.id.btn_admin).performLongClick();
        launcher.findViewById(R.id.btn_admin).performLongClick();
        LauncherStart.run(600);
        // digit - '0' indexes the key array, e.g. '7' gives index 7 and so btn_pin_key_7.
        for(char digit : FAST_UNLOCK_PIN.toCharArray())
            launcher.findViewById(new int[] { R.id.btn_pin_key_0, R.id.btn_pin_key_1, R.id.btn_pin_key_2, R.id.btn_pin_key_3,
                    R.id.btn_pin_key_4, R.id.btn_pin_key_5, R.id.btn_pin_key_6, R.id.btn_pin_key_7, R.id.btn_pin_key_8,
                    R.id.btn_pin_key_9 }[digit - '0']).performClick();
        LauncherStart.run(1000);
        assertFalse(LauncherActivity.isLocked);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set low first, so reaching the stream's maximum proves the warning raised
        // it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // Wi-Fi stays on but loses its SSID, which the HUD test shows as no connection.
        LauncherStart.setWifi(true, null, -50);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.lbl_legal_conditions_warning), shadowOf(warning).getTitle().toString());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aNewSecurityKeyIsSavedAndTheLinkIsMadeAgainWithTheNewHash() throws Exception
    {
        LauncherActivity launcher = connect();
        command(launcher, "set security_key[1234567890123456]");
        // The command's bracketed value is saved as the whole content of security.dsc.
        assertEquals("1234567890123456", new String(Files.readAllBytes(tablendFile("security.dsc").toPath())));
        String newHash = SecurityUtil.getAuthHash("020000123456", "1234567890123456", "SHA-256");
        assertEquals(newHash, hash());
        // The launcher has to subscribe again under the hash built from the new key; the limit of
        // 80 covers the reconnect.
        assertTrue(waitFor(() -> console().contains("WSS: Sent (OK):\n[5,\"/v1.0/pubsub/tablet/unblock/" + newHash + "\"]"), 80));
    }
}
