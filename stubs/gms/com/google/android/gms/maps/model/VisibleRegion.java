// Stand-in for Google Play services maps: what is on screen.
package com.google.android.gms.maps.model;

/**
 * This holds only the bounds; the real class also has four corner points.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
