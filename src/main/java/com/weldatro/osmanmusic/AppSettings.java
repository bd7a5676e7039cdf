package com.weldatro.osmanmusic;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public class AppSettings {
    static final String PREF_AUTO_COLUMNS = "auto_columns";
    static final String PREF_GRID_REFERENCE_WIDTH = "grid_reference_width";

    /**
     * @param context context
     * @return whether grids pick their column count from their width; on by default
     */
    @SuppressWarnings("deprecation")
    public static boolean isAutoColumnsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_AUTO_COLUMNS, true);
    }

    /**
     * @param context context
     * @return the width, in pixels, that holds a grid's minimum column count; by default the
     *         display's shorter side
     */
    @SuppressWarnings("deprecation")
    public static int getGridReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_GRID_REFERENCE_WIDTH, Math.min(metrics.widthPixels, metrics.heightPixels));
    }
}
