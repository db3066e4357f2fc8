/*
 * Alert dialog that closes itself after a given number of seconds. A Runnable on a Handler counts
 * the timeout down once a second and calls dismiss when it reaches zero, and onStop cancels any
 * pending tick.
 */
package cz.draviria.tablendlauncher.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class AutoCloseAlertDialog extends AlertDialog
{
    private int timeout;
    /**
     * Built on the constructing thread's Looper, so the dialog must be created on a thread that
     * has one, such as the main thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable;

    public AutoCloseAlertDialog(Context context, int duration)
    {
        super(context);
        timeout = duration;

        runnable = new Runnable()
        {
            public void run()
            {
                timeout--;
                Log.v("AUTOCLOSEALERTDIALOG", "Countdown> "+String.valueOf(timeout));
                // Example: duration 3 ticks at one, two and three seconds and dismisses on the
                // third tick; a duration of 1 or less dismisses on the first tick.
                if(timeout > 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    dismiss();
                }
            }
        };

        // The countdown starts when the dialog is constructed, not when it is shown.
        handler.postDelayed(runnable, 1000);
    }

    @Override
    protected void onStop()
    {
        handler.removeCallbacks(this.runnable);
        timeout = 0;

        super.onStop();
    }
}
