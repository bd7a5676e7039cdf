/*
 * Checks that ColumnGridLayoutManager starts at the span count it is given and, once its
 * RecyclerView is attached in landscape, raises that count only while the auto-columns preference
 * is on. attach() writes the preference, attaches a fresh RecyclerView in a new activity and idles
 * the main looper so work posted on attach runs.
 */
package com.weldatro.osmanmusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ColumnGridLayoutManager picks its span count from its RecyclerView's width.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private ColumnGridLayoutManager attach(boolean autoColumns) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the preference is in place before the view is
        // attached.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(AppSettings.PREF_AUTO_COLUMNS, autoColumns).commit();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        // Still 2 before idling: the span count changes only after the main looper runs.
        assertEquals(2, manager.spanCount);
        shadowOf(getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "land")
    public void widerViewTakesMoreColumnsOnceLaidOut() {
        // The landscape width yields three columns.
        assertEquals(3, attach(true).getSpanCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void keepsTheMinimumWithAutoColumnsOff() {
        assertEquals(2, attach(false).getSpanCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void turningAutoColumnsOffOnReattachRestoresTheMinimum() {
        ColumnGridLayoutManager manager = attach(true);
        RecyclerView view = manager.recyclerViewRef.get();
        PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit()
                .putBoolean(AppSettings.PREF_AUTO_COLUMNS, false).commit();
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and re-adding detaches and reattaches the view, so the manager reads the
        // preference again and falls back to 2.
        parent.removeView(view);
        parent.addView(view);
        assertEquals(2, manager.getSpanCount());
    }
}
