/*
 * Drives the whole app inside Robolectric for the tests. serve starts PoliceApiServer on a data
 * file and sets the police.api property that RestClient reads; start builds Map_ and waits for the
 * location prompt, which the grant and refuse methods then answer. settle pumps the main looper
 * and draws frames until a condition holds, and the other helpers read the toolbar, markers,
 * drawer and snackbar out of the live activity. stop must follow every run, because it waits for
 * background work, then clears the property and process-wide singletons.
 */
package uk.co.zenlerix.crime;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.androidannotations.api.BackgroundExecutor;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import uk.co.zenlerix.crime.helpers.CrimeApi_;
import uk.co.zenlerix.crime.stubs.PoliceApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (ZenlerixApp_, then Map_), with the police data stand-in on
 * loopback, answers the location prompt as a user would and keeps the main looper running.
 */
public class AppHarness {
    /**
     * Order matters: grantLocation builds its result array index by index against this array, and
     * both answers pass it as the prompt's permissions.
     */
    private static final String[] LOCATION = {permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION};
    private PoliceApiServer server;
    public ActivityController<Map_> controller;
    /**
     * Both are set by start and replaced on each later start.
     */
    public Map_ activity;

    /**
     * Starts the police data stand-in on the data file and points the app at it.
     */
    public void serve(File data) throws IOException {
        server = PoliceApiServer.start(data);
        // Must be set before the activity starts, because RestClient reads the property each time
        // a client is built.
        System.setProperty("police.api", server.baseUrl());
    }

    public Map_ start(File data) throws IOException {
        serve(data);
        // setup() takes the activity through create, start and resume, then lays it out.
        controller = Robolectric.buildActivity(Map_.class).setup();
        activity = controller.get();
        // The map loads, the months arrive, then the location prompt is shown.
        settle(() -> shadowOf(activity).getLastRequestedPermission() != null);
        return activity;
    }

    public Map_ start(String json) throws IOException {
        return start(file(json));
    }

    public static File file(String json) throws IOException {
        // The file is removed when the JVM exits, not when the test ends.
        File f = File.createTempFile("police", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * One crime in the API's shape.
     */
    public static String crime(long id, double lat, double lng, long streetId, String street, String category, String month) {
        // Locale.ROOT keeps '.' as the decimal point whatever the default locale. Latitude and
        // longitude are written as JSON strings, the ids as numbers, and the street name gains an
        // "On or near " prefix.
        return String.format(java.util.Locale.ROOT, "{\"category\":\"%s\",\"location\":{\"latitude\":\"%s\",\"street\":{\"id\":%d,\"name\":\"On or near %s\"},\"longitude\":\"%s\"},\"id\":%d,\"month\":\"%s\"}",
                category, lat, streetId, street, lng, id, month);
    }

    public static String data(String... crimes) {
        // Wraps the crimes in the object the server reads under its crimes key; passing no crimes
        // gives an empty array.
        return "{\"crimes\":[" + String.join(",", crimes) + "]}";
    }

    public void refuseLocation() {
        // Calls the activity's result handler directly with both permissions denied and grants
        // nothing on the application.
        activity.onRequestPermissionsResult(100, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    }

    public void grantLocation(double lat, double lng) {
        grantLocation(lat, lng, LOCATION);
    }

    /**
     * Grants only the given permissions of the prompt's two, as a user who picks approximate
     * location does.
     */
    public void grantLocation(double lat, double lng, String... granted) {
        // Permissions are granted on the application before the result arrives, so any check the
        // handler makes already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // The simulated location is in place before the handler runs.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        int[] results = new int[LOCATION.length];
        for (int i = 0; i < results.length; i++) {
            // Example: granting only coarse location gives {DENIED, GRANTED}, because fine
            // location comes first in LOCATION.
            results[i] = Arrays.asList(granted).contains(LOCATION[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(100, LOCATION, results);
    }

    /**
     * Runs the main looper and draws the window, as a phone's frames do (a drawer's slide moves on
     * when it is drawn), and lets background work and the cluster renderer's threads go on, until
     * the condition holds, then a little longer so that what follows from it settles.
     */
    public void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        // after counts down only on passes where the condition holds, so it takes 20 such passes,
        // not necessarily consecutive, before returning; a condition that never holds fails once
        // 20 s of wall time have gone.
        for (int after = 20; after > 0; after -= done.getAsBoolean() ? 1 : 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not settle");
            }
            // Each pass moves the main looper's clock on 50 ms and runs what falls due, so posted
            // delays and animations advance.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Drawing into a 1-by-1 bitmap is enough to run a draw pass over the whole view tree.
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            try {
                // The short real sleep gives other threads time to post their results to the main
                // looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    public String subtitle() {
        CharSequence s = toolbar().getSubtitle();
        // No subtitle reads as empty, so callers can call isEmpty without a null check.
        return s == null ? "" : s.toString();
    }

    /**
     * The map of the fragment in the centre frame.
     */
    public GoogleMap map() {
        // This relies on getMapAsync calling back before it returns; if it has not, m[0] is still
        // null and null is returned.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.centerFrame)).getMapAsync(g -> m[0] = g);
        return m[0];
    }

    public List<Marker> markers() throws Exception {
        return markers(map());
    }

    /**
     * The markers on a map, read from the maps stand-in.
     */
    @SuppressWarnings("unchecked")
    public static List<Marker> markers(GoogleMap map) throws Exception {
        // Reads GoogleMap's private markers field by reflection and copies its keys, so a caller
        // can sort the list without touching the map.
        Field f = GoogleMap.class.getDeclaredField("markers");
        f.setAccessible(true);
        return new ArrayList<>(((java.util.Map<Marker, ?>) f.get(map)).keySet());
    }

    /**
     * A finger's tap on the marker's icon.
     */
    public void tap(Marker marker) {
        // Touching 5 px above the projected position aims at the icon, which is drawn above the
        // marker's anchor point.
        Point p = map().getProjection().toScreenLocation(marker.getPosition());
        View v = activity.getSupportFragmentManager().findFragmentById(R.id.centerFrame).getView();
        // DOWN then UP at the same time and place makes a tap, not a drag or a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
    }

    public DrawerLayout drawer() {
        return activity.findViewById(R.id.slidingDrawer);
    }

    /**
     * The text of the snackbar on screen, or null when none shows.
     */
    public String snackbar() {
        // The search starts at the window's root, so a snackbar is found wherever it is attached.
        TextView t = find(activity.getWindow().getDecorView(), R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    private static TextView find(View v, int id) {
        // Only a view that is visible along with all its ancestors counts, so hidden text is
        // skipped; the first match in depth-first order wins.
        if (v.getId() == id && v.isShown()) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), id);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Ends the run and resets what a phone keeps once per process: the default EventBus and the
     * singleton CrimeApi_. The app's background calls finish first (for at most 10 s), so that none
     * of them posts to a new default EventBus after the reset.
     */
    public void stop() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        // getTaskCount counts every task ever submitted, so once the completed count reaches it no
        // task is queued or running.
        while (pool.getCompletedTaskCount() < pool.getTaskCount() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The server goes down and the property is cleared before the singletons are reset, so the
        // next test starts from nothing.
        stopServer();
        System.clearProperty("police.api");
        clear(EventBus.class, "defaultInstance");
        clear(CrimeApi_.class, "instance_");
    }

    public void stopServer() {
        if (server != null) {
            // Nulling the field lets stop run after stopServer without stopping the server twice.
            server.stop();
            server = null;
        }
    }

    /**
     * The null receiver in set means only static fields can be cleared this way.
     */
    private static void clear(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
