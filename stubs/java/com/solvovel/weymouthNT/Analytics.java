package com.solvovel.weymouthNT;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * STAND-IN for the analytics service, which is not rebuilt here. Its look-ups return the app's own values:
 * the theme colour, the app's name; screen ids are all 0.
 */
public final class Analytics
{
    private Analytics()
    {
    }

    /**
     * The theme's colorPrimary.
     */
    public static int getThemeColor(Context context)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /**
     * The app's name, whatever the id.
     */
    public static String getAppName(Context context, int id)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The id of a screen; the stand-in has none and returns 0.
     */
    public static int getId(Context context, String screenClassName)
    {
        return 0;
    }
}
