/*
 * Tests the neighbourhood screen reached from the navigation drawer. open starts the app on one
 * crime plus the given neighbourhoods, refuses location, waits for the map's subtitle and picks
 * the neighbourhood menu item. Each test then waits for the neighbourhood's name to become the
 * subtitle and reads the texts, buttons, snackbar and inner map of the fragment in the centre
 * frame. The last test walks the back button through the drawer, this screen and the activity.
 */
package uk.co.zenlerix.crime;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zenlerix.crime.AppHarness.crime;

@RunWith(RobolectricTestRunner.class)
public class NeighbourhoodTest {
    private static final String CRIME = crime(1, 51.505463, -0.07626627, 10, "Tooley Street", "drugs", "2024-05");
    /**
     * Latitudes 51.50 to 51.51 and longitudes -0.08 to -0.07 enclose the crime's point, which is
     * also the stored position.
     */
    private static final String AROUND_US = "\"boundary\":[[51.50,-0.08],[51.51,-0.08],[51.51,-0.07],[51.50,-0.07]]";
    private final AppHarness app = new AppHarness();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private void open(String neighbourhoods) throws Exception {
        // Builds the served data with the crimes and neighbourhoods keys side by side, the
        // neighbourhoods given as raw JSON objects.
        app.start("{\"crimes\":[" + CRIME + "],\"neighbourhoods\":[" + neighbourhoods + "]}");
        app.refuseLocation();
        app.settle(() -> !app.subtitle().isEmpty());
        navigate(R.id.mnuNeighbourhood);
    }

    private void navigate(int item) {
        ((NavigationView) app.activity.findViewById(R.id.nav)).getMenu().performIdentifierAction(item, 0);
        // An always-true condition runs settle's fixed 20 passes, so the fragment swap completes.
        app.settle(() -> true);
    }

    private Fragment centre() {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.centerFrame);
    }

    private String text(int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenShowsTheNeighbourhoodOfTheStoredPosition() throws Exception {
        // The name carries an HTML entity and the description a paragraph tag; the asserts below
        // expect both turned into plain text.
        open("{\"force\":\"metropolitan\",\"id\":\"E1\",\"name\":\"Tower &amp; Bridge\",\"description\":\"<p>Our team</p>\",\"url_force\":\"https://force.example\","
                + "\"contact_details\":{\"email\":\"team@example.org\",\"telephone\":\"101\",\"website\":\"https://team.example\"}," + AROUND_US + "}");
        app.settle(() -> app.subtitle().equals("Tower & Bridge"));
        assertTrue(centre() instanceof fragNeighbourhood_);
        assertEquals("Our team", text(R.id.txtDescription).trim());
        assertEquals("101", text(R.id.btnPhone));
        assertEquals("team@example.org", text(R.id.btnEmail));
        assertEquals("https://team.example", text(R.id.btnWebSite));
        // A hint explaining neighbourhoods shows as a snackbar on this first visit.
        assertEquals(app.activity.getString(R.string.NeighbourhoodExplained), app.snackbar());

        // As in AppHarness.map, this depends on getMapAsync calling back before it returns.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) centre().getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        List<Marker> markers = AppHarness.markers(map[0]);
        assertEquals(1, markers.size());
        // The inner map holds one marker, titled as the current location and placed at the stored
        // position.
        assertEquals(app.activity.getString(R.string.CurrentLocation), markers.get(0).getTitle());
        assertEquals(51.505463, markers.get(0).getPosition().latitude, 1e-5);
    }

    @Test
    public void theButtonsHandOverToOtherAppsOrSayNoneCan() throws Exception {
        open("{\"force\":\"metropolitan\",\"id\":\"E1\",\"name\":\"Tower\",\"contact_details\":{\"email\":\"team@example.org\",\"telephone\":\"101\",\"website\":\"https://team.example\"}," + AROUND_US + "}");
        app.settle(() -> app.subtitle().equals("Tower"));
        String[][] expected = {{Intent.ACTION_DIAL, "tel:101"}, {Intent.ACTION_SENDTO, "mailto:team@example.org"}, {Intent.ACTION_VIEW, "https://team.example"}};
        int[] buttons = {R.id.btnPhone, R.id.btnEmail, R.id.btnWebSite};
        for (int i = 0; i < 3; i++) {
            ((Button) app.activity.findViewById(buttons[i])).performClick();
            // Each click starts one intent, read back in order: dial the number, send to the
            // address, view the site.
            Intent started = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(expected[i][0], started.getAction());
            assertEquals(expected[i][1], started.getDataString());
        }

        // checkActivities(true) makes startActivity fail when no activity can handle the intent,
        // and the app reports that with the UnableToLaunch snackbar.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((Button) app.activity.findViewById(R.id.btnEmail)).performClick();
        String unable = app.activity.getString(R.string.UnableToLaunch);
        app.settle(() -> unable.equals(app.snackbar()));
    }

    @Test
    public void withoutAWebsiteTheForcesAddressIsGivenAndTheHintShowsOnce() throws Exception {
        String noWebsite = "{\"force\":\"metropolitan\",\"id\":\"E1\",\"name\":\"Tower\",\"url_force\":\"https://force.example\",\"contact_details\":{\"telephone\":\"101\"}," + AROUND_US + "}";
        open(noWebsite);
        app.settle(() -> app.subtitle().equals("Tower"));
        // With no website in contact_details the web button falls back to url_force, and the
        // missing email leaves its button empty.
        assertEquals("https://force.example", text(R.id.btnWebSite));
        assertEquals("", text(R.id.btnEmail));

        // After a full restart the hint does not show again, so its having been shown outlives the
        // activity.
        app.controller.pause().stop().destroy();
        open(noWebsite);
        app.settle(() -> app.subtitle().equals("Tower"));
        assertNull(app.snackbar());
    }

    @Test
    public void aFailingLookupLeavesTheScreenAsItWas() throws Exception {
        // With no neighbourhoods served the lookup fails, and the screen keeps its empty texts and
        // subtitle.
        open("");
        assertTrue(centre() instanceof fragNeighbourhood_);
        assertEquals("", app.subtitle());
        assertEquals("", text(R.id.btnPhone));
        assertEquals("", text(R.id.txtDescription));
    }

    @Test
    public void backClosesTheDrawerThenReturnsToTheMapThenLeaves() throws Exception {
        open("");
        app.drawer().openDrawer(Gravity.START);
        app.settle(() -> app.drawer().isDrawerOpen(Gravity.START));
        // The first back press only closes the open drawer and keeps the neighbourhood screen.
        app.activity.onBackPressed();
        app.settle(() -> !app.drawer().isDrawerOpen(Gravity.START));
        assertTrue(centre() instanceof fragNeighbourhood_);

        // The second back press returns to the map without finishing the activity.
        app.activity.onBackPressed();
        app.settle(() -> centre() instanceof fragMap_);
        assertFalse(app.activity.isFinishing());

        // Reaching the map through the menu leaves nothing to go back to, so back then finishes
        // the activity.
        navigate(R.id.mnuNeighbourhood);
        navigate(R.id.mnuMap);
        assertTrue(centre() instanceof fragMap_);
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }
}
