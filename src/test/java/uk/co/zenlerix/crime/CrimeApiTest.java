/*
 * Tests CrimeApi on its own, without an activity. The test serves four crimes, loads the month
 * list, picks a month and asks for crimes inside a small box, then reads the event CrimeApi posts
 * to the default EventBus, on which the test registers itself as a subscriber.
 */
package uk.co.zenlerix.crime;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.zenlerix.crime.cluster.CrimeItem;
import uk.co.zenlerix.crime.helpers.CrimeApi;
import uk.co.zenlerix.crime.helpers.CrimeApi_;

import static org.junit.Assert.assertEquals;
import static uk.co.zenlerix.crime.AppHarness.crime;
import static uk.co.zenlerix.crime.AppHarness.data;

@RunWith(RobolectricTestRunner.class)
public class CrimeApiTest {
    private final AppHarness app = new AppHarness();
    /**
     * volatile because the event can be delivered on a background thread while the test thread
     * polls the field.
     */
    private volatile CrimeApi.GotCrimesEvent got;

    @Subscribe
    public void onCrimes(CrimeApi.GotCrimesEvent e) {
        got = e;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 2000 tries, about 20 s, and returns quietly on timeout,
        // leaving the asserts that follow to fail.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void crimesOfTheChosenMonthInsideTheBoundsArePosted() throws Exception {
        app.serve(AppHarness.file(data(crime(1, 51.50, -0.10, 1, "A Street", "drugs", "2024-05"),
                crime(2, 51.50, -0.10, 1, "A Street", "drugs", "2024-04"),
                crime(3, 51.52, -0.10, 2, "B Street", "theft", "2024-04"),
                crime(4, 51.60, -0.10, 3, "C Street", "theft", "2024-04"))));
        EventBus.getDefault().register(this);
        CrimeApi api = CrimeApi_.getInstance_(RuntimeEnvironment.getApplication());
        api.GetCrimeDates();
        await(api::hasDates);
        // Months come back latest first, each listed once although three of the crimes share one
        // month.
        assertEquals(Arrays.asList("2024-05", "2024-04"), api.getAllCrimeDates());
        api.setDateValue("2024-04");
        api.GetAllCrimes(new LatLng(51.51, -0.10), new LatLngBounds(new LatLng(51.49, -0.11), new LatLng(51.53, -0.09)));
        await(() -> got != null);
        List<Long> ids = new ArrayList<>();
        for (CrimeItem c : got.getCrimes()) {
            ids.add(c.getId());
        }
        // Crime 1 is in the other month and crime 4's latitude of 51.60 lies north of the box's
        // 51.53 edge, which leaves crimes 2 and 3 in data order.
        assertEquals(Arrays.asList(2L, 3L), ids);
        assertEquals("2024-04", got.getDate());
    }
}
