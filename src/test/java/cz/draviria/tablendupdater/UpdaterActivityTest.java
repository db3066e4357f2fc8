/*
 * Tests of UpdaterActivity, started with the intent the launcher sends, against a loopback
 * download server. A successful run downloads the launcher APK, installs it with pm and copies it
 * from /data/app into /system/app through su, and these steps are checked in the console and shell
 * logs. A failed download or a missing updateUrl must leave pm untouched.
 */
package cz.draviria.tablendupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import cz.draviria.tablendlauncher.TabletCase;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdaterActivityTest extends TabletCase
{
    @Before
    public void startDownloadServer() throws Exception
    {
        startServer();
    }

    /** Starts the updater as the launcher does, with the given updateUrl. */
    private UpdaterActivity startUpdater(String updateUrl)
    {
        Intent intent = new Intent().setClassName("cz.draviria.tablendupdater", UpdaterActivity.class.getName());
        // A null URL leaves the extra out, as in the missing-URL case.
        if(updateUrl != null)
            intent.putExtra("updateUrl", updateUrl);
        return Robolectric.buildActivity(UpdaterActivity.class, intent).setup().get();
    }

    @Test
    public void updaterDownloadsTheLauncherAndMovesItToTheSystemPartition() throws Exception
    {
        apk(files, "launcher.apk", "cz.draviria.tablendlauncher", "9.9");
        installApp("cz.draviria.tablendlauncher");
        UpdaterActivity updater = startUpdater(server.getAddress() + "/files/launcher.apk");
        assertTrue(waitFor(() -> console().contains("ADB: chmod 644 /system/app/'cz.draviria.tablendlauncher.apk';"), 15));
        assertTrue(shellGot("su> chmod 644 /system/app/'cz.draviria.tablendlauncher.apk';"));
        String tmp = Environment.getExternalStorageDirectory().getPath() + "/tmp.apk";
        String shell = shellLog();
        assertTrue(shell.contains("su> rm -r /system/app/'cz.draviria.tablendlauncher.apk';"));
        // pm install -r has to come before the copy from /data/app, because that copy reads the
        // APK pm put there.
        assertTrue(shell.indexOf("pm install -r " + tmp) < shell.indexOf("su> cat /data/app/'cz.draviria.tablendlauncher-1.apk'"));
        assertTrue(console().contains("ADB: Success"));
        // tmp.apk is deleted once it has been installed.
        assertFalse(new File(tmp).exists());
        ListView steps = (ListView) ((ViewGroup) updater.findViewById(android.R.id.content)).getChildAt(0);
        // The activity's list shows one row for each console line.
        assertEquals(console().split("\n").length, steps.getAdapter().getCount());

        // su has had the commands when the call returns
        ApkFactory.uninstallSystemApk("cz.draviria.tablendexample", null);
        // The uninstall ends by removing the APK and then remounting /system read-only.
        assertTrue(shellLog().endsWith("su> rm -r /system/app/'cz.draviria.tablendexample.apk'; \nsu> mount -o remount,ro -t rfs /dev/stl5 /system; \n"));
    }

    @Test
    public void aFailedDownloadOrNoUrlInstallsNothing() throws Exception
    {
        startUpdater(server.getAddress() + "/files/missing.apk");
        assertTrue(waitFor(() -> console().contains("PROCESS: APK file download ERROR!"), 15));
        startUpdater(null);
        // endsWith requires the missing-URL error to be the last line logged.
        assertTrue(console().endsWith("ERROR: No update URL given!\n"));
        assertFalse(shellLog().contains("pm install"));
    }
}
