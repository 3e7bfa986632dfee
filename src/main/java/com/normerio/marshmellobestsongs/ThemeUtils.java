package com.normerio.marshmellobestsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and styles read from themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getThemeColor(Context ctx, int attr) {
        return getColor(ctx.getTheme(), attr);
    }

    /**
     * The resource the attribute points to, or 0 when the theme does not set it.
     */
    static int resolveThemeRes(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        return ctx.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the style applied over it.
     */
    static Resources.Theme getTheme(Context ctx, int res) {
        Resources.Theme theme = ctx.getResources().newTheme();
        theme.setTo(ctx.getTheme());
        theme.applyStyle(res, true);
        return theme;
    }

    /**
     * The theme's primary text colour: for a toolbar theme, the colour of the bar's texts and icons.
     */
    static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the alpha of the theme's secondary text, for icons that are off.
     */
    static int applyThemeTint(Resources.Theme theme, int color) {
        int alpha = Color.alpha(getColor(theme, android.R.attr.textColorSecondary)) * Color.alpha(color) / 255;
        return (alpha << 24) | (color & 0xffffff);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
