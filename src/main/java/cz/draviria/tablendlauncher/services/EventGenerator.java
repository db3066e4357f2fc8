/*
 * Key-code constants plus a helper that injects one press-and-release of a key through
 * Instrumentation.
 */
package cz.draviria.tablendlauncher.services;

import android.app.Instrumentation;

public class EventGenerator
{
    public static final int KEY_VOLUME_UP = 24;
    public static final int KEY_VOLUME_DOWN = 25;

    public static final int KEY_BACK = 4;
    public static final int KEY_HOME = 3;

    /** Sends a key press on a background thread */
    protected static void invokeKeyPress(final int key)
    {
        // sendKeyDownUpSync waits for the event and cannot run on the main thread, so each press
        // gets a new thread of its own.
        new Thread(new Runnable()
        {
            public void run()
            {
                new Instrumentation().sendKeyDownUpSync(key);
            }
        }).start();
    }
}
