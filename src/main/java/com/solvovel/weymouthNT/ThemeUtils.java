package com.solvovel.weymouthNT;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * The three steps from a theme attribute such as R.attr.toolbar_theme to a tint colour:
 * {@code toColor(getThemeColor(context, getAttributeResourceId(context, R.attr.toolbar_theme)))}.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id the context's theme gives the attribute, or 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * The text colour (android:textColorPrimary) the theme style gives; white when it gives none.
     */
    public static int getThemeColor(Context context, int themeResId)
    {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /**
     * The colour made opaque, as a tint for icons and text.
     */
    public static int toColor(int color)
    {
        return color | 0xFF000000;
    }
}
