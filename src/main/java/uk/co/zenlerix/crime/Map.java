/*
 * Hosts the crime map screen: a start-side navigation drawer swaps the center fragment between the
 * map and neighbourhood screens, and an end-side drawer stays locked until the map fragment
 * reports a crime list. When the map fragment reports ready, the activity asks for location
 * permission, then builds a Google API client and takes one device fix; on denial or failure it
 * raises a location event with a stored position instead. Search box text goes to Places
 * autocomplete on a background thread, results show as suggestions, and picking one looks up that
 * place and raises its coordinates.
 */
package uk.co.zenlerix.crime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import uk.co.zenlerix.crime.helpers.Events;
import uk.co.zenlerix.crime.helpers.MapSearchAdapter;
import uk.co.zenlerix.crime.helpers.Utils;

@SuppressLint("Registered")
@EActivity(R.layout.activitymap)
public class Map extends AppCompatActivity implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        fragMap.Callbacks, fragCrimeInfo.Callbacks, fragNeighbourhood.Callbacks {

    /**
     * Request code passed to the Play services error dialog when the user can resolve the
     * availability problem.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 8192;
    private static final String TAG = Map.class.getSimpleName();

    @ViewById
    NavigationView nav;

    @ViewById
    ProgressBar prg;

    @ViewById
    DrawerLayout slidingDrawer;

    private ActionBarDrawerToggle toggle;

    @ViewById
    Toolbar toolbar;

    private GoogleApiClient client;

    private HashMap<Integer, Integer> mapTypes = new HashMap<>();

    /**
     * Saved across recreation, so a rotation after the permission prompt does not prompt again;
     * once true, a still-missing permission goes straight to LocationDenied.
     */
    @InstanceState
    boolean locationRequested = false;

    /**
     * Last search text, saved across recreation and put back into the SearchView by InitSearch.
     */
    @InstanceState
    String _searchText = "";

    /**
     * Runs after the injected views are bound, so nav, toolbar, prg and slidingDrawer are non-null
     * from here on.
     */
    @AfterViews
    void CallAfterViews() {

        setSupportActionBar(toolbar);

        slidingDrawer.setDrawerShadow(R.drawable.shadow_right, Gravity.START);
        slidingDrawer.setDrawerShadow(R.drawable.shadow_left, Gravity.END);
        // The end drawer starts locked closed; only NotifyCrimeListReady unlocks it, and MyToggle
        // locks it again each time a drawer closes.
        slidingDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

        toggle = new MyToggle(this, slidingDrawer, toolbar);

        // Syncing after the layout pass lets the drawer icon match a drawer state restored during
        // recreation.
        slidingDrawer.post(new Runnable() {
            @Override
            public void run() {
                toggle.syncState();
            }
        });

        slidingDrawer.setDrawerListener(toggle);

        toggle.setDrawerIndicatorEnabled(true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setupNavigation();

        // After recreation the fragment manager restores the old center fragment, so a new map is
        // added only when the frame is empty.
        if (getSupportFragmentManager().findFragmentById(R.id.centerFrame) == null)
            openMap();

    }

    @Override
    public void onBackPressed() {
        // Back first closes any open drawer; from a non-map screen it returns to the map; only on
        // the map does the default back behavior run.
        if (slidingDrawer.isDrawerOpen(Gravity.START)
                || slidingDrawer.isDrawerOpen(Gravity.END)) {
            slidingDrawer.closeDrawers();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.centerFrame);
            if (f instanceof fragMap) {
                super.onBackPressed();
                return;
            } else {
                openMap();
                return;
            }

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // toggle is only set in CallAfterViews, hence the null checks here and in
        // onConfigurationChanged.
        if (toggle != null)
            toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (toggle != null)
            toggle.onConfigurationChanged(newConfig);
    }

    /**
     * Drawer toggle that re-locks the end drawer on every close, whichever drawer closed, so the
     * crime list cannot be swiped open again until NotifyCrimeListReady unlocks it.
     */
    private static class MyToggle extends ActionBarDrawerToggle {

        private final DrawerLayout slidingDrawer;

        public MyToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
            super(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

            this.slidingDrawer = drawerLayout;
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            slidingDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        }
    }

    private void checkPermissions() {

        // A request is made only when both fine and coarse are missing; holding either one counts
        // as granted.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            if (locationRequested) {

                LocationDenied();

            } else {

                locationRequested = true;
                // Request code 100 must match the check in onRequestPermissionsResult; both
                // permissions are asked for in one dialog.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 100);

            }

        } else {
            LocationGranted();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Either fine or coarse counts here, as in checkPermissions; two refusals or another
        // request code go to LocationDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the request was cancelled
        if (requestCode == 100 && grantResults.length > 1 &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

            LocationGranted();

        } else {

            LocationDenied();

        }

    }

    @Override
    public void NotifyCrimeListReady() {
        // The end drawer is unlocked and opened each time a crime list is ready; once it closes,
        // MyToggle locks it again.
        slidingDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        slidingDrawer.openDrawer(Gravity.END);
    }

    @Override
    public boolean IsProgressShown() {
        // Counts only VISIBLE as shown; setProgressShown hides with GONE, so a hidden bar takes no
        // layout space.
        return prg.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setProgressShown(boolean visible) {
        prg.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setToolbarTitle(String s) {
        // The text goes to the toolbar's subtitle line, leaving the title unchanged.
        toolbar.setSubtitle(s);
    }

    @Override
    public void NotifyMapReady() {
        // The whole permission and location chain starts here, once the map fragment reports
        // ready.
        checkPermissions();
    }

    @Override
    public void initSearch(MenuItem searchItem) {
        InitSearch(searchItem);
    }

    /**
     * The item's action view must be a support SearchView, or the cast fails.
     */
    private void InitSearch(MenuItem itm) {

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) itm.getActionView();

        // Links the view to this activity's searchable configuration through SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Iconified first: iconifying a SearchView that holds text clears it.
        searchView.setIconified(true);
        // false puts the saved text back without submitting it.
        searchView.setQuery(_searchText, false);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // Both typing and submit go through DoPreSearch, so each keystroke with non-empty text
        // starts a lookup.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchValue) {
                DoPreSearch(searchView, searchValue);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchValue) {
                DoPreSearch(searchView, searchValue);
                return true;
            }
        });

        // Expanding the search view resets the stored text to empty, which starts no lookup.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoPreSearch(searchView, "");
            }
        });

    }

    /**
     * Stores the text for state saving first, then skips the lookup for empty text, leaving
     * whatever suggestions were already set.
     */
    private void DoPreSearch(SearchView sv, String searchValue) {

        _searchText = searchValue;

        if (!searchValue.isEmpty())
            startAutocomplete(sv, searchValue);

    }

    @UiThread
    void Toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs off the UI thread because await blocks for up to 60 seconds. A disconnected client or
     * failed status still calls showSuggestions with null, which shows an empty list. Lookups run
     * one at a time in the order typed, so the latest text's suggestions are shown last.
     */
    @Background(serial = "autocomplete")
    void startAutocomplete(final SearchView sv, CharSequence constraint) {

        // client is null until permission is granted and Play services pass checkPlayServices.
        if ((client == null) || (!client.isConnected())) {

            Toast("Google API client is not connected for autocomplete query.");
            Log.e(TAG, "Google API client is not connected for autocomplete query.");

            showSuggestions(sv, null);

            return;

        }

        Log.i(TAG, "Starting autocomplete query for: " + constraint);

        // The query is limited to Utils.getAllowedBounds(); the null filter puts no limit on place
        // types.
        PendingResult<AutocompletePredictionBuffer> results =
                Places.GeoDataApi
                        .getAutocompletePredictions(client, constraint.toString(),
                                Utils.getAllowedBounds(), null);

        AutocompletePredictionBuffer autocompletePredictions = results
                .await(60, TimeUnit.SECONDS);

        final Status status = autocompletePredictions.getStatus();

        if (!status.isSuccess()) {

            Toast("Error contacting Google: " + status.toString());
            Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());

            // The buffer is released on failure; on success freezeAndClose copies the predictions
            // into a list and closes the buffer.
            autocompletePredictions.release();

            showSuggestions(sv, null);

        } else {

            Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount() + " predictions.");

            showSuggestions(sv, DataBufferUtils.freezeAndClose(autocompletePredictions));
        }

    }

    @UiThread
    void showSuggestions(final SearchView sv, ArrayList<AutocompletePrediction> buffer) {

        // One span is passed to getPrimaryText, which applies it to the parts of each prediction
        // that match the query.
        final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

        // _id is a running row number, TEXT_1 holds the place ID and INTENT_DATA the styled
        // primary text; three predictions give rows with _id 0, 1 and 2.
        MatrixCursor suggestions = new MatrixCursor
                (new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA});

        // With a null or empty list the cursor stays empty, so the new adapter shows no
        // suggestions.
        if (buffer != null && !buffer.isEmpty()) {
            int count = 0;
            for (AutocompletePrediction b : buffer)
                suggestions.addRow(new Object[]{count++, b.getPlaceId(), b.getPrimaryText(STYLE_BOLD)});
            suggestions.moveToFirst();
        }

        // A new adapter and listener replace the previous ones on every result.
        sv.setSuggestionsAdapter(new MapSearchAdapter(this, suggestions));

        sv.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                boolean handled = false;
                String placeId;

                try {
                    // getItem returns the adapter's cursor moved to position, and the place ID is
                    // read back from TEXT_1; selection and click share this logic.
                    MatrixCursor m = (MatrixCursor) sv.getSuggestionsAdapter().getItem(position);
                    placeId = m.getString(m.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                    if (!placeId.isEmpty()) {
                        SelectedPlace(placeId);
                        handled = true;
                    }
                } catch (Exception e) {
                    // Any exception, such as a bad position, is printed and false returned, so
                    // SearchView applies its default handling.
                    e.printStackTrace();
                }

                return handled;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                boolean handled = false;
                String placeId;

                try {
                    MatrixCursor m = (MatrixCursor) sv.getSuggestionsAdapter().getItem(position);
                    placeId = m.getString(m.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                    if (!placeId.isEmpty()) {
                        SelectedPlace(placeId);
                        handled = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return handled;
            }
        });
    }

    private void SelectedPlace(String selectedPlace) {
        // The lookup is asynchronous; the callback gets a PlaceBuffer that is released whether or
        // not a place was found.
        Places.GeoDataApi.getPlaceById(client, selectedPlace)
                .setResultCallback(new ResultCallback<PlaceBuffer>() {
                    @Override
                    public void onResult(PlaceBuffer places) {
                        if (places.getStatus().isSuccess() && places.getCount() > 0) {
                            final Place myPlace = places.get(0);
                            Log.i(TAG, "Place found: " + myPlace.getName());
                            // The first match's coordinates are raised with true, whereas every
                            // device-location and fallback path in this class passes false.
                            Events.LocationReceivedEvent.Raise(myPlace.getLatLng(), true);
                        } else {
                            Log.e(TAG, "Place not found");
                        }
                        places.release();
                    }
                });
    }

    private LatLng getLastPosition() {
        // Reads the stored latitude and longitude from ZenlerixApp.prefs.
        return new LatLng(ZenlerixApp.prefs.Latitude().get(), ZenlerixApp.prefs.Longitude().get());
    }

    private void LocationDenied() {

        // Denial does not stop the flow: the stored position is raised in place of a device fix.
        Events.LocationReceivedEvent.Raise(getLastPosition(), false);

    }

    private void LocationGranted() {
        initGoogleClient();
    }

    private void initGoogleClient() {

        // If Play services are unavailable, no client is built and no location event is raised
        // from here.
        if (checkPlayServices(this)) {

            // enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
            // unresolved failures to onConnectionFailed; addConnectionCallbacks routes onConnected
            // here.
            client = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, 100, this)
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .addConnectionCallbacks(this)
                    .build();

            clientConnect();

        }

    }

    /**
     * Runs in the background because blockingConnect blocks until the connection succeeds or
     * fails; if it is still not connected, the fallback from Utils.getLastPosition is raised with
     * false.
     */
    @Background
    void clientConnect() {

        client.blockingConnect();

        if (client == null || !client.isConnected())
            Events.LocationReceivedEvent.Raise(Utils.getLastPosition(), false);

    }

    private boolean checkPlayServices(FragmentActivity activity) {

        GoogleApiAvailability play = GoogleApiAvailability.getInstance();

        int resultCode = play.isGooglePlayServicesAvailable(activity);

        if (resultCode != ConnectionResult.SUCCESS) {
            // A resolvable problem shows the Play services dialog, anything else a long toast;
            // both return false.
            if (play.isUserResolvableError(resultCode)) {
                play.getErrorDialog(activity, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(this, R.string.PlayServicesError, Toast.LENGTH_LONG)
                        .show();
            }
            return false;
        }

        return true;

    }

    /**
     * Google play utilities
     */

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        LocationRequest request = new LocationRequest();
        // Balanced power priority favors network-based fixes over GPS.
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        try {
            // Throws SecurityException if permission was withdrawn after the check; that case
            // raises the fallback position instead.
            LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
        } catch (SecurityException se) {
            se.printStackTrace();
            Events.LocationReceivedEvent.Raise(Utils.getLastPosition(), false);
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location loc) {

        // Updates are removed on the first fix, so each connection yields a single location event.
        LocationServices.FusedLocationApi.removeLocationUpdates(client, this);

        Events.LocationReceivedEvent.Raise(loc.getLatitude(), loc.getLongitude(), false);

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only a toast is shown; no location event is raised here.
        Toast.makeText(this, R.string.ConnectionFailed, Toast.LENGTH_LONG).show();
    }

    /**
     * Navigation Utilities
     */

    private void setupNavigation() {

        nav.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem itm) {

                // Checking the item highlights it in the drawer; only the map and neighbourhood
                // items swap fragments.
                itm.setChecked(true);

                switch (itm.getItemId()) {
                    case R.id.mnuMap:
                        openMap();
                        break;

                    case R.id.mnuNeighbourhood:
                        openNeighbourhood();
                        break;

                }

                // The drawers close 150 ms after the fragment transaction is committed rather than
                // at once.
                nav.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slidingDrawer.closeDrawers();
                    }
                }, 150);

                // Returning true keeps the item shown as selected.
                return true;
            }
        });

    }

    private void openMap() {
        // If a fragment with fragMap.TAG is already present, nothing changes; no back stack entry
        // is added, so moving back between screens relies on onBackPressed.
        fragMap f = (fragMap) getSupportFragmentManager().findFragmentByTag(fragMap.TAG);
        if (f == null) {
            f = fragMap_.builder().build();
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.centerFrame, f, fragMap.TAG)
                    .commit();
        }
    }

    private void openNeighbourhood() {
        // Same reuse-by-tag pattern as openMap, with no back stack entry.
        fragNeighbourhood f = (fragNeighbourhood) getSupportFragmentManager().findFragmentByTag(fragNeighbourhood.TAG);
        if (f == null) {
            f = fragNeighbourhood_.builder().build();
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.centerFrame, f, fragNeighbourhood.TAG)
                    .commit();
        }
    }

}
