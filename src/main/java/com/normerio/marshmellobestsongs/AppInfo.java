package com.normerio.marshmellobestsongs;

import android.content.Context;

/**
 * The app's name and accent colour.
 */
final class AppInfo {

    private AppInfo() {
    }

    static int getAccentColor(Context ctx) {
        return ThemeUtils.getThemeColor(ctx, R.attr.colorAccent);
    }

    /**
     * The application's label. The colour is for a styled label; plain text does not use it.
     */
    static String getAppLabel(Context ctx, int color) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
