/*
 * Checks how many columns ColumnGridLayoutManager uses on a RecyclerView attached to a real
 * activity window at fixed screen qualifiers. Each test lays the view out at a given size, sets
 * the manager with a requested count of 3, and reads getSpanCount. Portrait keeps 3, a wide
 * landscape view gives 5, and a view laid out at zero size keeps 3 until a real layout and a
 * global-layout pass arrive.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Set as an activity's content so the view is attached to a window, as the manager's behaviour
     * on attach needs.
     */
    private RecyclerView attachedView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        activity.setContentView(view);
        return view;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void portraitKeepsTheGivenCount() {
        RecyclerView view = attachedView();
        view.layout(0, 0, 360, 640);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }

    /** The class comment's case: 1080 px portrait, 3 columns, a 1920 px wide view gives 5. */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapePicksTheCountNearestThePortraitCell() {
        RecyclerView view = attachedView();
        // 1920 across against a portrait cell of 1080 / 3 = 360 gives 5.33, and the test expects
        // the nearest whole count, 5.
        view.layout(0, 0, 1920, 1000);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(manager);
        assertEquals(5, manager.getSpanCount());

        // Attached again, it starts from the given 3 once more, not from 5.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void viewNotLaidOutIsRecomputedOnItsFirstLayout() {
        RecyclerView view = attachedView();
        // A zero-size view gives no width to work from, so the requested count of 3 stays.
        view.layout(0, 0, 0, 0);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());

        view.layout(0, 0, 1920, 1000);
        // The global-layout pass after a real layout is what makes the count change from 3 to 5.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(5, manager.getSpanCount());
    }
}
