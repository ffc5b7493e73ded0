package com.elnovan.montreal;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the player controls taken from a theme, such as the one the toolbar_theme
 * attribute names.
 */
public class ThemeUtils {
    /** The resource id the theme attribute refers to, or 0 if the theme does not set it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving follows references to the final value. resourceId is 0 when that value is
        // inline, such as a literal colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context styled by the theme resource. */
    public static Context obtainTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour: the colour for controls drawn on the toolbar. */
    public static int getTextColor(Context themed) {
        // When the theme sets no primary text colour, 0xdfffffff is used: white with alpha 0xdf.
        return color(themed, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The theme's accent colour, or the given colour if the theme has none. */
    public static int getAccentColor(Context themed, int color) {
        return color(themed, R.attr.colorAccent, color);
    }

    private static int color(Context themed, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(attr, value, true))
            return fallback;
        // An inline colour is returned as is. Otherwise the attribute names a colour or selector
        // resource, and its default colour is used.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return ContextCompat.getColorStateList(themed, value.resourceId).getDefaultColor();
    }
}
