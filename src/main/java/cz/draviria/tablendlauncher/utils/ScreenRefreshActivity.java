package cz.draviria.tablendlauncher.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Invisible activity that applies the "brightness value" extra to its window, so a new screen
 * brightness takes effect at once, then finishes.
 */
public class ScreenRefreshActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = getIntent().getFloatExtra("brightness value", 1.0f);
        getWindow().setAttributes(lp);
        finish();
    }
}
