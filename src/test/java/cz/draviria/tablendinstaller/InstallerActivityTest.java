/*
 * Robolectric tests for the installer, using the device shell log and helpers inherited from
 * TabletCase. The first test bundles a built APK and a boot animation as assets and runs the
 * activity. It checks that the system bar is hidden first, that the APK is installed before it is
 * copied out of /data/app, and that the chmod and boot animation commands run. It also checks that
 * the staged APK is removed, the icon folder exists, the launcher starts and "ADB> Success" is
 * shown. The second checks that installBootAnim's closing message arrives only after su has
 * received both commands.
 */
package cz.draviria.tablendinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import cz.draviria.tablendlauncher.LauncherActivity;
import cz.draviria.tablendlauncher.TabletCase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InstallerActivityTest extends TabletCase
{
    @Test
    public void installerMovesTheBundledApksToTheSystemPartitionThenStartsTheLauncher() throws Exception
    {
        // A temporary folder holding the files bundled as assets.
        File build = Files.createTempDirectory("build").toFile();
        File animation = new File(build, "bootanimation.zip");
        // The contents are arbitrary; the installer only copies the file.
        Files.write(animation.toPath(), new byte[] { 1, 2, 3 });
        // bundle also makes the package known at /data/app, as pm would after installing it.
        InstallerStart.bundle(apk(build, "cz.draviria.tablendexample.apk", "cz.draviria.tablendexample", "1.0"), animation);

        // setup runs onCreate, which starts the install thread.
        InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        String storage = Environment.getExternalStorageDirectory().getPath();
        assertTrue(shellGot("su> chmod 644 /system/app/cz.draviria.tablendexample.apk;"));
        assertTrue(shellGot("su> cat " + storage + "/bootanimation.zip > /data/local/bootanimation.zip &&"));
        String shell = shellLog();
        // SystemBar.hide must reach the shell before any other command.
        assertTrue(shell.startsWith("service call activity 42 s16 com.android.systemui\n"));
        // pm install must come before the copy out of /data/app, so installApk runs before
        // moveApkToSystem.
        assertTrue(shell.indexOf("pm install -r " + storage + "/cz.draviria.tablendexample.apk") < shell.indexOf("su> cat /data/app/cz.draviria.tablendexample-1.apk"));
        // The staged copy on external storage is gone after the move.
        assertFalse(new File(storage, "cz.draviria.tablendexample.apk").exists());
        // Created by initHiIconsStorage.
        assertTrue(new File(storage, ".tablend/.icons").isDirectory());

        Intent launcher = shadowOf(installer).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // The content view's only child is the ListView passed to setContentView.
        ListView messages = (ListView) ((ViewGroup) installer.findViewById(android.R.id.content)).getChildAt(0);
        boolean answered = false;
        // The |= keeps answered true once any line matches.
        for(int i = 0; i < messages.getAdapter().getCount(); i++)
            answered |= "ADB> Success".equals(messages.getAdapter().getItem(i));
        assertTrue(answered);
    }

    @Test
    public void rootCommandsAreReportedDoneOnlyOnceSuHasThem() throws Exception
    {
        StringBuilder atClose = new StringBuilder();
        // The lambda is the ConsoleMessageReceiver; it snapshots the shell log when the closing
        // message arrives.
        assertTrue(ApkFactory.installBootAnim("/sdcard/", "anim.zip", (message, verbose) -> {
            try {
                if(message.equals("--- ADB CLOSED ---"))
                    atClose.append(shellLog());
            } catch(Exception e) {
                // Rethrown unchecked because the receiver method declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }));
        // Both commands, each ending in a space and a newline, must already be logged when the
        // close is reported.
        assertTrue(atClose.toString().endsWith("su> cat /sdcard/anim.zip > /data/local/anim.zip && \nsu> rm /sdcard/anim.zip; \n"));
    }
}
