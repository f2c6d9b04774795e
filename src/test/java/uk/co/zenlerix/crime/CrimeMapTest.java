/*
 * Tests the map screen end to end on six crimes placed around the stored position, with one far to
 * the north, one in an earlier month and one in another city. Each test starts the app on that
 * data, answers the location prompt and waits for the subtitle, then checks the count it shows,
 * the markers, the camera, the stored preferences or the menus. Some tests drive the month and
 * map-type menus, or stop the server to see a failure reported.
 */
package uk.co.zenlerix.crime;

import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.zenlerix.crime.AppHarness.crime;
import static uk.co.zenlerix.crime.AppHarness.data;

@RunWith(RobolectricTestRunner.class)
public class CrimeMapTest {
    /** The position kept in preferences until the map moves. */
    private static final double LAT = 51.505463, LNG = -0.07626627;
    /**
     * Only crimes 1 to 3 are in view around the stored position in the latest month: crime 4 is
     * 0.02 degrees north, crime 5 is in the earlier month and crime 6 is far away, as the
     * three-crime subtitle checks.
     */
    private static final String DATA = data(
            crime(1, LAT + 0.0002, LNG, 10, "Tooley Street", "burglary", "2024-05"),
            crime(2, LAT + 0.0002, LNG, 10, "Tooley Street", "burglary", "2024-05"),
            crime(3, LAT - 0.0003, LNG + 0.0006, 11, "Horselydown Lane", "drugs", "2024-05"),
            crime(4, LAT + 0.02, LNG, 12, "Far Street", "drugs", "2024-05"),
            crime(5, LAT, LNG - 0.0004, 11, "Horselydown Lane", "robbery", "2024-04"),
            crime(6, 53.4808, -2.2426, 13, "Market Street", "robbery", "2024-05"));
    private final AppHarness app = new AppHarness();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private void startRefused() throws Exception {
        app.start(DATA);
        app.refuseLocation();
        app.settle(() -> !app.subtitle().isEmpty());
    }

    @Test
    public void refusedLocationShowsTheCrimesInViewAroundTheStoredPosition() throws Exception {
        startRefused();
        // The subtitle gives the count, then the month in words.
        assertEquals("3 crimes (May 2024)", app.subtitle());
        // The progress bar is hidden once loading ends.
        assertEquals(View.GONE, app.activity.findViewById(R.id.prg).getVisibility());
        assertEquals(LAT, app.map().getCameraPosition().target.latitude, 1e-5);
        assertFalse(app.markers().isEmpty());
    }

    @Test
    public void grantedLocationMovesTheMapToTheDevice() throws Exception {
        app.start(DATA);
        app.grantLocation(53.4808, -2.2426);
        app.settle(() -> !app.subtitle().isEmpty());
        // Around the device's location only crime 6 is in view, so both the subtitle and the
        // marker count show one.
        assertEquals("1 crime (May 2024)", app.subtitle());
        assertEquals(53.4808, app.map().getCameraPosition().target.latitude, 1e-6);
        // The device's position is also written to preferences.
        assertEquals(53.4808, ZenlerixApp.prefs.Latitude().get(), 1e-4);
        assertEquals(1, app.markers().size());
    }

    @Test
    public void anApproximateLocationIsEnoughToMoveTheMapToTheDevice() throws Exception {
        app.start(DATA);
        // Only coarse location is granted and fine is denied, yet the map still moves to the
        // device.
        app.grantLocation(53.4808, -2.2426, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        app.settle(() -> !app.subtitle().isEmpty());
        assertEquals(53.4808, app.map().getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void pickingAMonthFetchesThatMonthsCrimes() throws Exception {
        startRefused();
        SubMenu months = app.toolbar().getMenu().findItem(R.id.mnuChooseMonth).getSubMenu();
        // The month submenu lists months latest first, with the latest checked.
        assertEquals("2024-05", months.getItem(0).getTitle());
        assertTrue(months.getItem(0).isChecked());
        assertEquals("2024-04", months.getItem(1).getTitle());

        ((MenuBuilder) months).performItemAction(months.getItem(1), 0);
        // performItemAction above runs the item's click as a tap would; the earlier month holds
        // only crime 5, so the subtitle moves to one crime.
        app.settle(() -> app.subtitle().contains("April"));
        assertEquals("1 crime (April 2024)", app.subtitle());
    }

    @Test
    public void theMapTypeIsAppliedAndKeptAcrossARestart() throws Exception {
        startRefused();
        app.toolbar().getMenu().performIdentifierAction(R.id.mnuMapSatellite, 0);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, app.map().getMapType());

        // The map type must come back from stored state when start builds a new activity after the
        // old one is destroyed.
        app.controller.pause().stop().destroy();
        app.start(DATA);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, app.map().getMapType());
        // The satellite item is checked in the new activity's menu as well.
        assertTrue(app.toolbar().getMenu().findItem(R.id.mnuMapSatellite).isChecked());
    }

    @Test
    public void theCameraIsKeptInsideTheUk() throws Exception {
        startRefused();
        GoogleMap map = app.map();
        // A target outside the UK is refused outright: the camera stays exactly at the stored
        // position and is not pulled to an edge.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.8584, 2.2945), 15));
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-5);

        // A move inside the UK is accepted, and its new centre is written to preferences.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.4808, -2.2426), 15));
        assertEquals(53.4808, ZenlerixApp.prefs.Latitude().get(), 1e-4);
        assertEquals(-2.2426, ZenlerixApp.prefs.Longitude().get(), 1e-4);
    }

    @Test
    public void tooManyCrimesAndFailingCallsShowASnackbar() throws Exception {
        List<String> many = new ArrayList<>();
        // 10001 crimes in the latest month bring up the too-many message; the one crime in the
        // earlier month gives the month menu a second entry to pick.
        for (int i = 0; i < 10001; i++) {
            many.add(crime(i, LAT, LNG, 1, "Busy Street", "drugs", "2024-05"));
        }
        many.add(crime(0, LAT, LNG, 1, "Busy Street", "drugs", "2024-04"));
        app.start(data(many.toArray(new String[0])));
        app.refuseLocation();
        String tooMany = app.activity.getString(R.string.TooManyCrimes);
        app.settle(() -> app.snackbar() != null);
        assertEquals(tooMany, app.snackbar());
        assertEquals(View.GONE, app.activity.findViewById(R.id.prg).getVisibility());

        // With the server gone, picking the earlier month makes the call fail: a different
        // snackbar appears, the subtitle is cleared and the progress bar is hidden again.
        app.stopServer();
        SubMenu months = app.toolbar().getMenu().findItem(R.id.mnuChooseMonth).getSubMenu();
        ((MenuBuilder) months).performItemAction(months.getItem(1), 0);
        app.settle(() -> app.snackbar() != null && !app.snackbar().equals(tooMany));
        assertEquals("", app.subtitle());
        assertEquals(View.GONE, app.activity.findViewById(R.id.prg).getVisibility());
    }

    @Test
    public void aCrimeMissingAKeyIsLeftOut() throws Exception {
        app.start(data(crime(1, LAT, LNG, 10, "Tooley Street", "burglary", "2024-05"),
                "{\"category\":\"drugs\",\"id\":2,\"month\":\"2024-05\",\"location\":{\"latitude\":\"51.5055\",\"longitude\":\"-0.0763\"}}"));
        app.refuseLocation();
        app.settle(() -> !app.subtitle().isEmpty());
        assertEquals("1 crime (May 2024)", app.subtitle());
    }
}
