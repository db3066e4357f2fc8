package cz.draviria.tablendlauncher.services;

import android.widget.TextView;

/**
 * The HUD's overlay views, for the tests.
 */
public class HudViews
{
    public static String text(int id)
    {
        return ((TextView) HUD.barView.findViewById(id)).getText().toString();
    }
}
