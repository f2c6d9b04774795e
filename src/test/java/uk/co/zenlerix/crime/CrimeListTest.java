/*
 * Tests the end drawer's crime list, opened by tapping a map marker. Four crimes share one point
 * and form a cluster, while a fifth to the east stays a single marker; start loads them with
 * location refused, waits for the subtitle and sorts the markers by longitude to tell the two
 * apart. rows reads the text of each visible row, adding the count line when a row has one: street
 * rows carry a count, category rows do not.
 */
package uk.co.zenlerix.crime;

import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.zenlerix.crime.AppHarness.crime;
import static uk.co.zenlerix.crime.AppHarness.data;

@RunWith(RobolectricTestRunner.class)
public class CrimeListTest {
    /**
     * The two longitudes differ by 0.0024 degrees, and start asserts that this gives exactly two
     * markers.
     */
    private static final double LAT = 51.505463, WEST = -0.07746627, EAST = -0.07506627;
    private final AppHarness app = new AppHarness();
    /** The cluster (west) and the single crime (east). */
    private Marker cluster, single;

    @Before
    public void start() throws Exception {
        app.start(data(
                crime(1, LAT, WEST, 10, "Tooley Street", "drugs", "2024-05"),
                crime(2, LAT, WEST, 10, "Tooley Street", "burglary", "2024-05"),
                crime(3, LAT, WEST, 11, "Abbey Street", "robbery", "2024-05"),
                crime(4, LAT, WEST, 10, "Tooley Street", "burglary", "2024-05"),
                crime(5, LAT, EAST, 12, "Tower Bridge Road", "theft", "2024-05")));
        app.refuseLocation();
        app.settle(() -> !app.subtitle().isEmpty());
        List<Marker> markers = app.markers();
        // Sorting by longitude puts the western cluster first, whatever order the map keeps its
        // markers in.
        markers.sort(Comparator.comparingDouble(m -> m.getPosition().longitude));
        assertEquals(2, markers.size());
        cluster = markers.get(0);
        single = markers.get(1);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private void open(Marker m) {
        app.tap(m);
        app.settle(() -> app.drawer().isDrawerOpen(Gravity.END));
    }

    private RecyclerView list() {
        return app.activity.findViewById(android.R.id.list);
    }

    /** Each row on screen: a street with its count, or a category with its count. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View v = list().getChildAt(i);
            TextView sub = v.findViewById(android.R.id.text2);
            // Category rows have no text2, so they read as the category alone; a street row reads
            // as name / count.
            rows.add(((TextView) v.findViewById(android.R.id.text1)).getText() + (sub == null ? "" : " / " + sub.getText()));
        }
        return rows;
    }

    private void tapRow(int i) {
        View v = list().getChildAt(i);
        // The touch lands 10 px inside the row's top-left corner, with DOWN at time 0 and UP at 10
        // ms, which makes a short tap.
        float x = v.getLeft() + 10, y = v.getTop() + 10;
        list().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // An always-true condition just runs settle's 20 passes, so the expand or collapse
        // finishes.
        app.settle(() -> true);
    }

    @Test
    public void aClusterTapListsItsCrimesByStreetWithTheFirstStreetOpen() {
        open(cluster);
        // Streets appear in name order rather than data order, and only the first one is expanded.
        assertEquals(Arrays.asList("Abbey Street / 1 crime", "robbery", "Tooley Street / 3 crimes"), rows());
        // An open drawer is unlocked; the last test shows that closing it locks it again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, app.drawer().getDrawerLockMode(Gravity.END));
    }

    @Test
    public void leavingRightAfterATapDoesNotCrash() {
        app.tap(cluster);
        // Destroying the activity while the tap's work is still queued, then running a second of
        // looper time, must throw nothing; the test has no assert.
        ShadowLooper.idleMainLooper();
        app.controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void theInfoIconOpensTheOutcomesDialog() {
        open(cluster);
        // Row 1 is the category row under the first street, whose info icon is tapped.
        list().getChildAt(1).findViewById(R.id.imgInfo).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(app.activity.getString(R.string.OutcomesText), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aSingleCrimeTapListsOneStreetAndOneRow() {
        open(single);
        assertEquals(Arrays.asList("Tower Bridge Road / 1 crime", "theft"), rows());
    }

    @Test
    public void streetsExpandAndCollapseAndClosingLocksTheDrawer() {
        open(cluster);
        tapRow(2);
        // Tapping row 2 expands the second street as well: repeated categories collapse into one
        // row with a count, as burglary (2), and categories appear in name order rather than data
        // order.
        assertEquals(Arrays.asList("Abbey Street / 1 crime", "robbery", "Tooley Street / 3 crimes", "burglary (2)", "drugs"), rows());
        assertEquals(R.drawable.ic_expand_less, indicator(2));
        // Tapping row 0 collapses the first street and the rows below move up; each street's
        // indicator shows expand-less while open and expand-more while closed.
        tapRow(0);
        assertEquals(Arrays.asList("Abbey Street / 1 crime", "Tooley Street / 3 crimes", "burglary (2)", "drugs"), rows());
        assertEquals(R.drawable.ic_expand_more, indicator(0));

        app.drawer().closeDrawers();
        app.settle(() -> !app.drawer().isDrawerOpen(Gravity.END));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, app.drawer().getDrawerLockMode(Gravity.END));
    }

    private int indicator(int row) {
        ImageView image = list().getChildAt(row).findViewById(R.id.image_view);
        // Compares the resource the indicator's drawable was created from, because drawables
        // cannot be compared directly.
        return org.robolectric.Shadows.shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
