package cz.draviria.tablendupdater;

import android.content.Intent;

import cz.draviria.tablendlauncher.LauncherStart;
import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TablendServer;

/**
 * The updater's start: Robolectric, the host, builds its activity with the intent the launcher
 * sends (extra updateUrl), runs the main looper and prints each step and the device shell's log.
 * The host's part also knows the launcher's APK at /data/app, where pm puts it.
 * With -Dtablend.standin=FOLDER the download stand-in serves FOLDER's files on 127.0.0.1:8011.
 *
 * mvn test -Dtest=UpdaterStart -DupdateUrl=URL [-Dtablend.standin=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterStart
{
    @Test
    public void start() throws Exception
    {
        File shell = new File(System.getenv("TABLEND_DEVICE_DIR"), "shell.log");
        shell.delete();
        LauncherStart.installed("cz.draviria.tablendlauncher");
        TablendServer standIn = null;
        if(System.getProperty("tablend.standin") != null) {
            standIn = new TablendServer(new File(System.getProperty("tablend.standin")), null);
            standIn.start(8011);
        }
        Intent intent = new Intent().setClassName("cz.draviria.tablendupdater", UpdaterActivity.class.getName());
        if(System.getProperty("updateUrl") != null)
            intent.putExtra("updateUrl", System.getProperty("updateUrl"));
        Robolectric.buildActivity(UpdaterActivity.class, intent).setup();
        LauncherStart.run(Integer.getInteger("start.seconds", 10) * 1000);
        for(LogItem item : Logger.getInstance(RuntimeEnvironment.getApplication()).getLogItems())
            System.out.println(item.getTag() + ": " + item.getBody());
        if(shell.exists())
            System.out.print("Device shell:\n" + new String(Files.readAllBytes(shell.toPath())));
        if(standIn != null)
            standIn.stop();
    }
}
