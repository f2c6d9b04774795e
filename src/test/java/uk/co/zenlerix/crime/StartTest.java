/*
 * Starts the app with a single crime and checks the first screen: the application class, the map
 * fragment in the centre frame and the end-side drawer locked closed.
 */
package uk.co.zenlerix.crime;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void startOpensTheMapWithTheCrimeListDrawerLockedShut() throws Exception {
        // start returns the launched Map_ activity, which is used directly for the application and
        // fragment checks.
        Map_ map = app.start(AppHarness.data(AppHarness.crime(1, 51.5055, -0.0763, 7, "High Street", "burglary", "2024-05")));
        assertTrue(map.getApplication() instanceof ZenlerixApp_);
        assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.centerFrame) instanceof fragMap_);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, app.drawer().getDrawerLockMode(Gravity.END));
        assertEquals(2, app.drawer().getChildCount() - 1);
    }
}
