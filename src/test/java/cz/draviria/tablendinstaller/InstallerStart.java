package cz.draviria.tablendinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetManager;
import android.view.ViewGroup;
import android.widget.ListView;

import cz.draviria.tablendlauncher.LauncherStart;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The installer's start: the host's part is the installer's bundled assets (the files of
 * -Dinstaller.assets=FOLDER) and each bundled <package>.apk being known at /data/app once pm has
 * installed it. Then Robolectric builds the installer's activity, runs the main looper and prints its
 * messages and the device shell's log.
 *
 * mvn test -Dtest=InstallerStart [-Dinstaller.assets=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerStart
{
    /** Bundles the files as the installer's assets; each <package>.apk is known at /data/app. */
    public static void bundle(File... assets) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File pack = File.createTempFile("assets", ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack));
        for(File asset : assets) {
            zip.putNextEntry(new ZipEntry("assets/" + asset.getName()));
            zip.write(Files.readAllBytes(asset.toPath()));
            zip.closeEntry();
            if(asset.getName().endsWith(".apk"))
                LauncherStart.installed(asset.getName().substring(0, asset.getName().length() - 4));
        }
        zip.close();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), pack.getPath());
    }

    @Test
    public void start() throws Exception
    {
        File shell = new File(System.getenv("TABLEND_DEVICE_DIR"), "shell.log");
        shell.delete();
        if(System.getProperty("installer.assets") != null)
            bundle(new File(System.getProperty("installer.assets")).listFiles());
        InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        LauncherStart.run(Integer.getInteger("start.seconds", 10) * 1000);
        ListView messages = (ListView) ((ViewGroup) installer.findViewById(android.R.id.content)).getChildAt(0);
        for(int i = 0; i < messages.getAdapter().getCount(); i++)
            System.out.println(messages.getAdapter().getItem(i));
        System.out.println("Started: " + shadowOf(installer).getNextStartedActivity());
        if(shell.exists())
            System.out.print("Device shell:\n" + new String(Files.readAllBytes(shell.toPath())));
    }
}
