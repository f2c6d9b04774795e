/*
 * Shows crimes on a retained map fragment. Once the map is ready, the fragment restores the saved
 * camera and map type and installs a cluster manager. Each camera move inside the allowed bounds
 * saves the position and, once dates are known, asks CrimeApi for crimes in the visible bounds.
 * Results come back as EventBus events on the main thread; these place clustered markers and set
 * the toolbar title. The host activity, reached through Callbacks, owns the progress indicator,
 * which also serves as the busy flag that stops overlapping fetches. The options menu offers map
 * types and the months CrimeApi reports, and is rebuilt when the map or the date list becomes
 * available.
 */
package uk.co.zenlerix.crime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.SubMenu;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.api.BackgroundExecutor;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.zenlerix.crime.cluster.CrimeItem;
import uk.co.zenlerix.crime.helpers.CrimeApi;
import uk.co.zenlerix.crime.helpers.Events;
import uk.co.zenlerix.crime.helpers.Utils;

@EFragment
@OptionsMenu(R.menu.mapmenu)
public class fragMap extends SupportMapFragment {
    public static final String TAG = fragMap.class.getSimpleName();
    /**
     * Maps each GoogleMap type constant to the menu item id that selects it. It is filled in
     * onCreate and read both ways: from item id to type when a menu item is picked, and from type
     * to item id when ticking the saved type.
     */
    private final HashMap<Integer, Integer> mapTypes = new HashMap<>();
    @Bean
    CrimeApi api;
    @OptionsMenuItem
    MenuItem mnuChooseMonth, mnuMapType, mnuSearch;
    @InstanceState
    float lastZoom = 16.618784f;
    private GoogleMap map;
    private ClusterManager<CrimeItem> clusters;
    /**
     * Visible region at the last in-bounds camera change. It stays null until the first such
     * change and is passed as-is to GetAllCrimes.
     */
    private LatLngBounds currentBounds = null;
    private Callbacks callBacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps map and clusters across configuration changes, which is why
        // InitMap only builds the cluster manager when clusters is still null.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mapTypes.put(GoogleMap.MAP_TYPE_NORMAL, R.id.mnuMapNormal);
        mapTypes.put(GoogleMap.MAP_TYPE_SATELLITE, R.id.mnuMapSatellite);
        mapTypes.put(GoogleMap.MAP_TYPE_TERRAIN, R.id.mnuMapTerrain);
        mapTypes.put(GoogleMap.MAP_TYPE_HYBRID, R.id.mnuMapHybrid);
    }

    @AfterViews
    void CallAfterViews() {
        InitMap();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are only delivered between onStart and onStop. The sticky DatesRetrievedEvent is
        // delivered again on each registration if it has already been posted.
        EventBus.getDefault().register(this);
        // Blanks the title until CrimesRetrieved sets the count and date title.
        callBacks.setToolbarTitle("");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Fails early, because every later use of callBacks assumes the host implements Callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callBacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // callBacks is only valid between onAttach and onDetach; clearing it stops the fragment
        // holding the old activity.
        callBacks = null;
    }

    private void InitMap() {
        // The map arrives asynchronously. Until then map stays null, which hides the map-type menu
        // and makes CrimesRetrieved skip placing markers.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                fragMap.this.map = map;

                AppCompatActivity aca = (AppCompatActivity) getActivity();
                if (aca != null) {
                    // Re-runs onPrepareOptionsMenu so the map-type menu appears now that map is
                    // set.
                    aca.invalidateOptionsMenu();
                }

                // Applies the saved map type; chooseMap needs map set, which it now is.
                chooseMap(ZenlerixApp.prefs.MapType().get());

                // Built once per retained instance, together with its click listeners and the
                // renderer.
                if (clusters == null) {
                    clusters = new ClusterManager<>(getContext(), map);
                    clusters.setRenderer(new CrimeRenderer(ZenlerixApp.app, map, clusters));

                    clusters.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<CrimeItem>() {
                        @Override
                        public boolean onClusterClick(final Cluster<CrimeItem> cluster) {
                            clickSound();
                            // Copies every crime in the tapped cluster into a new list for the
                            // info view. Returning true consumes the click, so the map's default
                            // marker handling does not run.
                            fragCrimeInfo.ShowCrimeInfoEvent.Raise(new ArrayList<>(cluster.getItems()));
                            return true;
                        }
                    });

                    clusters.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<CrimeItem>() {
                        @Override
                        public boolean onClusterItemClick(CrimeItem i) {
                            clickSound();
                            List<CrimeItem> list = new ArrayList<>();
                            // Wraps a single crime in a one-element list so the same info event
                            // serves both cases.
                            list.add(0, i);
                            fragCrimeInfo.ShowCrimeInfoEvent.Raise(list);
                            return true;
                        }
                    });

                }
                // Captured once per map-ready call and made final for the camera listener below.
                final LatLngBounds allowedBounds = Utils.getAllowedBounds();
                // Opens at the last saved position with the last zoom.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.getLastPosition(), lastZoom));

                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);

                // Dates are requested only after the map has loaded. Until DatesRetrievedEvent
                // arrives, hasDates is false, so camera moves do not fetch crimes.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        api.GetCrimeDates();
                    }
                });

                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        Log.v(TAG, "Camera Changed to " + cameraPosition.toString() + " Zoom: " + cameraPosition.zoom);
                        // Don't allow panning out of the allowed bounds.
                        if (!allowedBounds.contains(cameraPosition.target)) {
                            // Only in-bounds positions are ever saved, so this snaps back to the
                            // last accepted centre. The resulting camera change is in bounds and
                            // takes the else branch.
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.getLastPosition(), lastZoom));
                        } else {
                            // Recorded before RefreshData so the fetch uses the region now on
                            // screen.
                            currentBounds = map.getProjection().getVisibleRegion().latLngBounds;

                            lastZoom = cameraPosition.zoom;

                            if (clusters != null) {
                                // This listener takes the map's camera callback slot, so the
                                // cluster manager has to be told here to re-cluster for the new
                                // zoom.
                                clusters.onCameraChange(cameraPosition);
                            }
                            // Stores the accepted centre in prefs as floats, which drops precision
                            // beyond float range.
                            ZenlerixApp.prefs.Latitude().put((float) cameraPosition.target.latitude);
                            ZenlerixApp.prefs.Longitude().put((float) cameraPosition.target.longitude);

                            // Only refresh if we have dates available
                            if (api.hasDates()) {
                                // RefreshData still skips the fetch while a previous one is in
                                // progress.
                                RefreshData();
                            }
                        }
                    }
                });
            }
        });
    }

    private boolean isApiBusy() {
        // The host's progress indicator is the busy flag. RefreshData sets it, and DatesRetrieved,
        // CrimesRetrieved and OnError clear it.
        return callBacks.IsProgressShown();
    }

    private void RefreshData() {
        // The stored last position is the fetch centre; currentBounds gives the area.
        LatLng pos = Utils.getLastPosition();
        if (isApiBusy()) {
            Log.v(TAG, "Refresh skipped as I am busy " + pos.toString());
        } else {
            Log.v(TAG, "Refreshing Crimes " + pos.toString());

            // Set before the fetch so further camera moves see busy and skip until a result or
            // error event clears it.
            callBacks.setProgressShown(true);
            // Cancel *current* background task as we have a new one with more recent data.
            BackgroundExecutor.cancelAll("GetAllCrimes", true);
            // currentBounds is null until the first in-bounds camera change; a month picked from
            // the menu can trigger this before that.
            api.GetAllCrimes(pos, currentBounds);
        }
    }

    private void clickSound() {
        // Play a click sound and haptic feedback when the markers are clicked.
        if (getView() != null) {
            getView().playSoundEffect(SoundEffectConstants.CLICK);
            getView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The host wires up the search action view each time the menu is created.
        callBacks.initSearch(mnuSearch);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Don't allow choosing of the map if it hasnt been loaded yet
        mnuMapType.setVisible(map != null);
        // Check the correct sub menu for the map
        Integer selectedMap = mapTypes.get(ZenlerixApp.prefs.MapType().get());
        // Looks up the menu id for the saved map type and ticks it.
        menu.findItem(selectedMap).setChecked(true);

        // The month submenu shows only once CrimeApi has dates.
        mnuChooseMonth.setVisible(api.hasDates());
        if (mnuChooseMonth.isVisible()) {
            SubMenu sub = mnuChooseMonth.getSubMenu();
            // Cleared and rebuilt on every prepare so month entries are not duplicated.
            sub.clear();

            String CurrentDate = api.getCurrentDate();
            List<String> dates = api.getAllCrimeDates();

            for (String date : dates) {
                // All entries share id 0 and order 0, so they appear in the order getAllCrimeDates
                // returns and are told apart by title alone.
                MenuItem mnu = sub.add(R.id.Dates, 0, 0, date);
                mnu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        // The entry's title is the date string handed back to CrimeApi before
                        // refetching; the fetch is skipped if one is already running.
                        api.setDateValue(item.getTitle().toString());
                        item.setChecked(true);
                        RefreshData();
                        return true;
                    }
                });

                // Check the current item
                if (date.equals(CurrentDate)) {
                    // Ticks the month CrimeApi reports as current, so the menu matches the data
                    // shown.
                    mnu.setChecked(true);
                }
            }
            // Exclusive checkable makes the group behave like radio buttons, so ticking one month
            // unticks the rest.
            sub.setGroupCheckable(R.id.Dates, true, true);
        }
    }

    @OptionsItem({R.id.mnuMapNormal, R.id.mnuMapSatellite, R.id.mnuMapTerrain, R.id.mnuMapHybrid})
    void setMnuMapChoose(final MenuItem itm) {
        itm.setChecked(true);
        // Reverse lookup from item id to map type. For example, picking R.id.mnuMapSatellite finds
        // MAP_TYPE_SATELLITE, which is applied and saved.
        for (Entry<Integer, Integer> entry : mapTypes.entrySet()) {
            int key = entry.getKey();
            int value = entry.getValue();
            if (value == itm.getItemId()) {
                chooseMap(key);
                ZenlerixApp.prefs.MapType().put(key);
                break;
            }
        }
    }

    private void chooseMap(int id) {
        // Sets the type only when id is one of the four keys; any other value leaves the map
        // unchanged. This needs map set, and the map-type menu is hidden until it is.
        for (Entry<Integer, Integer> entry : mapTypes.entrySet()) {
            int key = entry.getKey();
            if (key == id) {
                map.setMapType(key);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LocationChanged(Events.LocationReceivedEvent e) {
        // Hides the keyboard, for example after a search produced this location.
        Utils.HideKeyboard(getActivity());

        LatLng pos = new LatLng(e.getLocation().latitude, e.getLocation().longitude);
        // Locations outside the allowed bounds get a snackbar and leave the camera where it is.
        if (Utils.getAllowedBounds().contains(pos)) {
            // The position is saved before the camera moves; the resulting camera change then
            // saves it again and may refresh.
            ZenlerixApp.prefs.Latitude().put((float) pos.latitude);
            ZenlerixApp.prefs.Longitude().put((float) pos.longitude);

            if (e.getAnimate()) {
                // The event decides between animating and jumping; either way the current zoom is
                // kept.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, lastZoom));
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, lastZoom));
            }
        } else {
            Utils.SnackBar(getView(), getString(R.string.InvalidLocation));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnError(CrimeApi.ApiErrorEvent e) {
        // Clears the busy flag so the next camera move can fetch again.
        callBacks.setProgressShown(false);
        Utils.SnackBar(getView(), e.getError());
        callBacks.setToolbarTitle("");
    }

    /**
     * Sticky delivery hands over the last DatesRetrievedEvent even if it was posted before this
     * registration, for example after the fragment stops and starts again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void DatesRetrieved(CrimeApi.DatesRetrievedEvent e) {
        callBacks.setProgressShown(false);
        // Trigger re-drawing of Options Menu.
        AppCompatActivity aca = (AppCompatActivity) getActivity();
        if (aca != null) {
            aca.invalidateOptionsMenu();
        }
        // Tells the host that dates are loaded and the map can be used.
        callBacks.NotifyMapReady();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void CrimesRetrieved(CrimeApi.GotCrimesEvent e) {
        // The activity, cluster manager or map may not be available yet, so only place clusters when all are.
        Log.v(TAG, "Attempt to place clusters");
        // If any of these is missing, the crimes are dropped, but progress is still cleared below.
        if (getActivity() != null && clusters != null && map != null) {
            // Replaces the previous result set rather than adding to it.
            clusters.clearItems();
            // Routes marker taps to the cluster manager so its cluster and item click listeners
            // fire.
            map.setOnMarkerClickListener(clusters);
            clusters.addItems(e.getCrimes());
            clusters.cluster();
            // The plural form depends on the count. For example, 25 crimes picks the count_points
            // form for 25 and formats 25 into it, and the formatted date is appended in brackets.
            String title = getResources().getQuantityString(R.plurals.count_points, e.getCrimes().size(), e.getCrimes().size());
            callBacks.setToolbarTitle(title + " (" + Utils.convertDate(e.getDate()) + ")");
        }
        // Cleared whether or not markers were placed, so a dropped result cannot leave the busy
        // flag stuck.
        callBacks.setProgressShown(false);
    }

    /**
     * Contract the host activity must implement. The progress state it holds is shared with
     * RefreshData as the busy flag.
     */
    public interface Callbacks {
        void NotifyMapReady();

        void setProgressShown(boolean v);

        void setToolbarTitle(String value);

        boolean IsProgressShown();

        void initSearch(MenuItem searchItem);
    }

    /**
     * Draws clusters as white-ringed coloured circles showing their size, and single crimes as
     * dark grey circles labelled 1.
     */
    private class CrimeRenderer extends DefaultClusterRenderer<CrimeItem> {

        private final IconGenerator iconGen;
        private final float density;
        /**
         * Icons cached by cluster size, so each size is drawn only once.
         */
        private final SparseArray<BitmapDescriptor> mIcons = new SparseArray<>();
        /**
         * Inner coloured layer of the shared background. Both render methods recolour it
         * immediately before makeIcon, so the colour applies to that icon only.
         */
        private ShapeDrawable mColoredCircleBackground;

        public CrimeRenderer(Context c, GoogleMap map, ClusterManager<CrimeItem> clusterManager) {
            super(c.getApplicationContext(), map, clusterManager);
            this.density = c.getResources().getDisplayMetrics().density;

            iconGen = new IconGenerator(c);
            iconGen.setContentView(makeSquareTextView(c));
            iconGen.setTextAppearance(R.style.ClusterIcon_TextAppearance);
            iconGen.setBackground(makeClusterBackground());
        }

        private LayerDrawable makeClusterBackground() {
            mColoredCircleBackground = new ShapeDrawable(new OvalShape());

            ShapeDrawable outline = new ShapeDrawable(new OvalShape());
            outline.getPaint().setColor(Color.WHITE);
            LayerDrawable background = new LayerDrawable(new Drawable[]{outline,
                    mColoredCircleBackground
            });
            // White ring width of 3dp. At density 2.0 this gives 6px, so the coloured circle is
            // inset 6px on each side.
            int strokeWidth = (int) (density * 3);
            background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
            return background;
        }

        private SquareTextView makeSquareTextView(Context context) {
            SquareTextView squareTextView = new SquareTextView(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            squareTextView.setLayoutParams(layoutParams);
            squareTextView.setId(R.id.text);
            // 12dp padding around the count text; at density 2.0 that is 24px.
            int twelveDpi = (int) (12 * density);
            squareTextView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);
            return squareTextView;
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<CrimeItem> cluster, MarkerOptions markerOptions) {
            // Draw multiple locations.
            int bucket = cluster.getSize();
            // The first cluster of a given size builds its icon, coloured by getColor for that
            // size, and later clusters of the same size reuse it.
            BitmapDescriptor descriptor = mIcons.get(bucket);

            if (descriptor == null) {
                mColoredCircleBackground.getPaint().setColor(getColor(bucket));
                descriptor = BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(String.valueOf(cluster.getSize())));
                mIcons.put(bucket, descriptor);
            }
            markerOptions.icon(descriptor);
        }

        @Override
        protected void onBeforeClusterItemRendered(CrimeItem item, MarkerOptions markerOptions) {
            //draw a single location.
            mColoredCircleBackground.getPaint().setColor(Color.DKGRAY);
            // Single-crime icons are not cached; a new bitmap is made for each item.
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon("1"));
            markerOptions.icon(descriptor);
        }

        /**
         * Groups of two or more get the numbered coloured icon; single crimes go through
         * onBeforeClusterItemRendered.
         */
        @Override
        protected boolean shouldRenderAsCluster(final Cluster cluster) {
            // Only render as a cluster when it holds more than one crime.
            return cluster.getSize() > 1;
        }

    }
}
