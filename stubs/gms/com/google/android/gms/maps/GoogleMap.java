// Stand-in for Google Play services maps: map state, drawn by MapView.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    /** Background per map type: grey, beige, dark green, tan, dark blue. */
    private static final int[] COLORS = {0xFF9E9E9E, 0xFFF2EFE9, 0xFF2E4A2E, 0xFFD8C48E, 0xFF1E2F50};

    /** Markers in drawing order, with their icons. */
    final LinkedHashMap<Marker, BitmapDescriptor> markers = new LinkedHashMap<>();
    OnMarkerClickListener markerClickListener;
    OnMapLoadedCallback loadedCallback;
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;
    private int mapType;

    GoogleMap(MapView view) {
        this.view = view;
        setMapType(MAP_TYPE_NORMAL);
    }

    public void setMapType(int type) {
        mapType = type;
        // Paints a flat background colour instead of map tiles; types outside 1 to 4,
        // MAP_TYPE_NONE included, get the grey at index 0.
        view.setBackgroundColor(COLORS[type > 0 && type < 5 ? type : 0]);
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        camera = CameraPosition.fromLatLngZoom(update.target, update.zoom);
        view.invalidate();
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    /**
     * Jumps at once, unlike the real method, which animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        view.checkLoaded();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers, view::invalidate);
        markers.put(m, options.getIcon());
        view.invalidate();
        return m;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
