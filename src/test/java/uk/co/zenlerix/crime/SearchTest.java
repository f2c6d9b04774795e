/*
 * Runs the app's toolbar search against a four-line place list and three crimes, checking the
 * suggestions shown, what choosing one does, and that typed text outlives recreation of the
 * activity. start writes the places to a temporary file and names it in the places.file system
 * property, which GeoDataApi reads on every query; stop clears the property again. type sets the
 * query, waits until search swaps in a different suggestions adapter and reads each row's
 * intent-data column, while choose fires the text field's item-click listener for a row.
 */
package uk.co.zenlerix.crime;

import android.app.SearchManager;
import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static uk.co.zenlerix.crime.AppHarness.crime;
import static uk.co.zenlerix.crime.AppHarness.data;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void start() throws Exception {
        File places = File.createTempFile("places", ".txt");
        places.deleteOnExit();
        // The line number becomes the place id, so Eiffel Tower is 1 and Old Tower Inn is 4.
        Files.write(places.toPath(), Arrays.asList("Eiffel Tower\t48.8584\t2.2945", "Tower Bridge\t51.5055\t-0.0754",
                "Piccadilly Gardens\t53.4810\t-2.2369", "Old Tower Inn\t52.2053\t0.1218"));
        System.setProperty("places.file", places.getPath());
        // Crime 1 sits exactly at the location granted below, while crimes 2 and 3 lie at or
        // beside Piccadilly Gardens.
        app.start(data(crime(1, 51.505463, -0.07626627, 10, "Tooley Street", "drugs", "2024-05"),
                crime(2, 53.4810, -2.2369, 11, "Oldham Street", "theft", "2024-05"),
                crime(3, 53.4811, -2.2368, 11, "Oldham Street", "theft", "2024-05")));
        app.grantLocation(51.505463, -0.07626627);
        app.settle(() -> !app.subtitle().isEmpty());
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("places.file");
        app.stop();
    }

    private SearchView search() {
        return (SearchView) app.toolbar().getMenu().findItem(R.id.mnuSearch).getActionView();
    }

    private List<String> type(String text) {
        // Kept so the wait below ends only once search has set a different adapter object.
        Object before = search().getSuggestionsAdapter();
        search().setQuery(text, false);
        app.settle(() -> search().getSuggestionsAdapter() != before);
        List<String> shown = new ArrayList<>();
        Cursor c = search().getSuggestionsAdapter().getCursor();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            shown.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        }
        return shown;
    }

    private void choose(int row) {
        AutoCompleteTextView text = search().findViewById(android.support.v7.appcompat.R.id.search_src_text);
        text.getOnItemClickListener().onItemClick(null, null, row, row);
    }

    @Test
    public void choosingASuggestionMovesTheMapThereAndFetchesItsCrimes() {
        search().setIconified(false);
        // Eiffel Tower is first in the file but last here, so it lies outside the bounds the app
        // passes, and GeoDataApi lists matches inside the bounds first.
        assertEquals(Arrays.asList("Tower Bridge", "Old Tower Inn", "Eiffel Tower"), type("tower"));
        assertEquals(Arrays.asList("Piccadilly Gardens"), type("picca"));
        choose(0);
        app.settle(() -> app.subtitle().startsWith("2"));
        assertEquals(53.4810, app.map().getCameraPosition().target.latitude, 1e-6);
        assertEquals("2 crimes (May 2024)", app.subtitle());
    }

    @Test
    public void aPlaceOutsideTheUkIsRefusedAndEmptyTextSendsNoQuery() throws Exception {
        search().setIconified(false);
        search().setQuery("", false);
        app.settle(() -> true);
        // No adapter after empty text shows that no suggestion query ran.
        assertNull(search().getSuggestionsAdapter());

        assertEquals("Eiffel Tower", type("eiffel").get(0));
        choose(0);
        app.settle(() -> app.snackbar() != null);
        assertEquals(app.activity.getString(R.string.InvalidLocation), app.snackbar());
        // The camera keeps the granted latitude, so the refused place did not move it.
        assertEquals(51.505463, app.map().getCameraPosition().target.latitude, 1e-5);
    }

    @Test
    public void theTypedTextSurvivesRecreation() {
        search().setIconified(false);
        search().setQuery("Tower", false);
        // recreate builds a new activity, so the field must point at it before search() reads its
        // toolbar again.
        app.controller.recreate();
        app.activity = app.controller.get();
        app.settle(() -> true);
        assertEquals("Tower", search().getQuery().toString());
    }
}
