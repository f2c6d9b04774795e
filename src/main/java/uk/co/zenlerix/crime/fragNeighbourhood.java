/*
 * Shows the neighbourhood for the saved position. A child map marks the current location, and each
 * refresh asks CrimeApi for the neighbourhood, whose contact details and description arrive as an
 * EventBus event and fill the buttons and text. The map is held inside the allowed bounds; camera
 * moves inside them save the position and, once CrimeApi has dates, redraw the marker and fetch
 * again. Tapping the phone, email or website button hands its text to the dialer, a mail app or a
 * browser, with a snackbar if that fails.
 */
package uk.co.zenlerix.crime;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map.Entry;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.zenlerix.crime.cluster.NeighbourhoodItem;
import uk.co.zenlerix.crime.helpers.CrimeApi;
import uk.co.zenlerix.crime.helpers.Utils;

@EFragment(R.layout.neighbourhood)
public class fragNeighbourhood extends Fragment {
    public static final String TAG = fragNeighbourhood.class.getSimpleName();
    /**
     * Only the keys are read here, by chooseMap, to check the saved map type.
     */
    private final HashMap<Integer, Integer> mapTypes = new HashMap<>();
    @InstanceState
    float lastZoom = 16.618784f;
    @Bean
    CrimeApi api;
    /**
     * Bound by field name to views in R.layout.neighbourhood. They are filled with text when
     * NeighbourhoodReceived runs, and that text is what the click handlers launch.
     */
    @ViewById
    Button btnPhone, btnEmail, btnWebSite;
    @ViewById
    TextView txtDescription;
    private GoogleMap map;
    private Object _neighbourhood;
    private Callbacks callBacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapTypes.put(GoogleMap.MAP_TYPE_NORMAL, R.id.mnuMapNormal);
        mapTypes.put(GoogleMap.MAP_TYPE_SATELLITE, R.id.mnuMapSatellite);
        mapTypes.put(GoogleMap.MAP_TYPE_TERRAIN, R.id.mnuMapTerrain);
        mapTypes.put(GoogleMap.MAP_TYPE_HYBRID, R.id.mnuMapHybrid);
    }

    @AfterViews
    void CallAfterView() {
        // The map is a child fragment with id R.id.map. If it is absent, map stays null and
        // RefreshData does nothing.
        SupportMapFragment smf = (SupportMapFragment) (getChildFragmentManager().findFragmentById(R.id.map));

        if (smf != null) {
            smf.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap map) {
                    fragNeighbourhood.this.map = map;

                    chooseMap(ZenlerixApp.prefs.MapType().get());

                    final LatLngBounds allowedBounds = Utils.getAllowedBounds();
                    // Opens at the last saved position with the last zoom.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.getLastPosition(), lastZoom));

                    map.getUiSettings().setCompassEnabled(false);
                    map.getUiSettings().setZoomControlsEnabled(false);

                    // The first marker and neighbourhood fetch happen on map load, whether or not
                    // dates are known.
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            RefreshData();
                        }
                    });

                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            Log.v(TAG, "Camera Changed to " + cameraPosition.toString() + " Zoom: " + cameraPosition.zoom);
                            // Don't allow panning out of the allowed bounds.
                            if (!allowedBounds.contains(cameraPosition.target)) {
                                // Only in-bounds centres are saved, so this snaps back to the last
                                // accepted one.
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.getLastPosition(), lastZoom));
                            } else {
                                lastZoom = cameraPosition.zoom;

                                // Saved as floats; RefreshData then places the marker at the
                                // stored last position.
                                ZenlerixApp.prefs.Latitude().put((float) cameraPosition.target.latitude);
                                ZenlerixApp.prefs.Longitude().put((float) cameraPosition.target.longitude);

                                // Only refresh if we have dates available
                                if (api.hasDates()) {
                                    RefreshData();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Blanks the title until the neighbourhood's area name arrives.
        callBacks.setToolbarTitle("");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // One-time explanation. The snackbar stays until OK is tapped, but the flag is saved
        // straight away, so it will not show again even if the snackbar is never dismissed.
        if (!ZenlerixApp.prefs.NeighbourhoodExplained().get()) {
            final Snackbar sb = Utils.SnackBar(getView(), R.string.NeighbourhoodExplained, Snackbar.LENGTH_INDEFINITE);
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sb.dismiss();
                }
            };
            sb.setAction(R.string.OK, click);
            sb.show();

            ZenlerixApp.prefs.NeighbourhoodExplained().put(true);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Fails early, because onStart and the event handlers call callBacks without checks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callBacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callBacks = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnError(CrimeApi.ApiErrorEvent e) {
        // Shows the error text and blanks the title; the views keep any earlier neighbourhood.
        Utils.SnackBar(getView(), e.getError());
        callBacks.setToolbarTitle("");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void NeighbourhoodReceived(CrimeApi.NeighbourhoodReceivedEvent e) {
        final NeighbourhoodItem n = e.getNeighbourhood();
        // Fills the title and views; the button texts become the targets the click handlers
        // launch.
        callBacks.setToolbarTitle(n.getAreaName());
        btnPhone.setText(n.getPhone());
        btnEmail.setText(n.getEmail());
        btnWebSite.setText(n.getWeb());
        txtDescription.setText(n.getDescription());
    }

    private void RefreshData() {
        if (map != null) {
            // Clearing first means only one location marker is ever on the map.
            map.clear();
            MarkerOptions options = new MarkerOptions();
            options.position(Utils.getLastPosition());
            options.title(getResources().getString(R.string.CurrentLocation));
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
            map.addMarker(options);

            // The result arrives later as NeighbourhoodReceivedEvent.
            api.getNeighbourhood(Utils.getLastPosition());
        }
    }

    @Click(R.id.btnPhone)
    protected void ClickPhone() {
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            // Any failure, such as no app handling the intent, shows the snackbar.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + btnPhone.getText().toString()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            Utils.SnackBar(getView(), ZenlerixApp.app.getString(R.string.UnableToLaunch));
        }
    }

    @Click(R.id.btnWebSite)
    protected void ClickWeb() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The button text is used as the URI exactly as received.
            i.setData(Uri.parse(btnWebSite.getText().toString()));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ex) {
            Utils.SnackBar(getView(), ZenlerixApp.app.getString(R.string.UnableToLaunch));
        }
    }

    @Click(R.id.btnEmail)
    protected void ClickEmail() {
        try {
            // SENDTO with a mailto URI limits the choice to email apps.
            Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + btnEmail.getText().toString()));
            startActivity(shareIntent);
        } catch (Exception ex) {
            Utils.SnackBar(getView(), ZenlerixApp.app.getString(R.string.UnableToLaunch));
        }
    }

    private void chooseMap(int id) {
        // Sets the type only when id is one of the four keys; otherwise the map keeps its current
        // type.
        for (Entry<Integer, Integer> entry : mapTypes.entrySet()) {
            int key = entry.getKey();
            if (key == id) {
                map.setMapType(key);
            }
        }
    }

    /**
     * This screen only needs the host to set the toolbar title.
     */
    public interface Callbacks {
        void setToolbarTitle(String value);
    }
}
