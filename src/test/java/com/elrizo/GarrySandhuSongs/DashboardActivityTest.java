/*
 * Runs the home screen and its grid under Robolectric and checks what the tests expect of them.
 * The launcher intent must resolve to HomeActivity, whose grid is a DetachingRecyclerView with a
 * ColumnGridLayoutManager holding one entry, and clicking that entry starts HomeActivity again.
 * The share item starts a chooser wrapping an ACTION_SEND of the app name, and the home item
 * finishes the activity. A DashboardActivity subclass checks the hidden-bar path, and
 * spanCountAfterLayout builds a bare grid so span counts can be compared across screen qualifiers
 * and repeated attachments.
 */
package com.elrizo.GarrySandhuSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * The base class asks these two hooks whether to hide the action bar and show a content ad, so
     * returning true and false lets one test check the hidden bar with the ad turned off.
     */
    public static class HiddenBarDashboard extends DashboardActivity {
        @Override
        protected boolean hidesActionBar() {
            return true;
        }

        @Override
        protected boolean showsContentAd() {
            return false;
        }
    }

    private HomeActivity launch() {
        // Resolving the package's launcher intent first makes the test fail if the launcher entry
        // is not HomeActivity, and the same intent is then driven through Robolectric's full
        // setup.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elrizo.GarrySandhuSongs");
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherOpensHomeWithItsGridEntryAndActionBar() {
        HomeActivity activity = launch();
        // Idling the main looper runs posted work such as the grid's layout, so a view holder
        // exists at position 0 before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertTrue(grid instanceof DetachingRecyclerView);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(1, grid.getAdapter().getItemCount());
        // HomeActivity is expected to report index 0, while HiddenBarDashboard below reports -1.
        assertEquals(0, activity.selectedIndex);
        assertTrue(activity.getSupportActionBar().isShowing());

        // The started activity is read from the shadow's queue of started intents, not by
        // switching screens.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareOpensChooserAndUpFinishes() {
        HomeActivity activity = launch();
        // The activity fills the RoboMenu with its own onCreateOptionsMenu, so findItem returns
        // the item it inflated.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));

        // An id the helper does not handle must return false and must leave the activity running,
        // which is checked before the home item is sent.
        assertFalse(MenuHelper.onOptionsItemSelected(activity, new RoboMenuItem(R.id.contentAdLayout)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dashboardThatHidesTheBarHidesIt() {
        HiddenBarDashboard activity = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(-1, activity.selectedIndex);
    }

    @Test
    public void detachedGridDropsItsAdapter() {
        HomeActivity activity = launch();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }

    /** A grid 1800 px wide with an initial span count of 2, attached and laid out that often. */
    private int spanCountAfterLayout(int attachments) {
        // A plain Activity keeps the app's own layouts out of the way, and the FrameLayout gives
        // the grid a fixed size of 1800 by 400 px.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        DetachingRecyclerView grid = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(manager);
        for (int i = 0; i < attachments; ++i) {
            // Each pass removes and re-adds the grid, detaching and attaching it again, and idling
            // runs the layout that can change the span count.
            frame.removeAllViews();
            frame.addView(grid, new FrameLayout.LayoutParams(1800, 400));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The span count depends on this width, so the test checks that the fixed 1800 px size
        // took effect.
        assertEquals(1800, grid.getWidth());
        return manager.getSpanCount();
    }

    @Test
    public void phoneKeepsInitialSpanCount() {
        // Under the default qualifiers the layout keeps the initial span count of 2.
        assertEquals(2, spanCountAfterLayout(1));
    }

    @Test
    @Config(qualifiers = "sw720dp-w1200dp-h800dp-mdpi")
    public void tabletPicksSpanCountClosestToColumnWidth() {
        // The screen is 1200 px wide, so a column at 2 spans is 600 px: 1800 / 3 comes closest.
        assertEquals(3, spanCountAfterLayout(1));
        // Reattaching starts again from the initial count and so keeps it.
        assertEquals(3, spanCountAfterLayout(3));
    }
}
