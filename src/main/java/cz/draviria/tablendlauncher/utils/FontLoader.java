package cz.draviria.tablendlauncher.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typeface: the system family in the given style.
 */
public class FontLoader
{
    public static Typeface getTypeface(Context context, int style)
    {
        return Typeface.defaultFromStyle(style);
    }
}
