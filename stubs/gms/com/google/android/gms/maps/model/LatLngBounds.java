// Stand-in for Google Play services maps: a box between two corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * There is no check that south lies below north; the real constructor throws then.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** West east of east: the box crosses the 180th meridian. */
    public boolean contains(LatLng p) {
        double w = southwest.longitude;
        double e = northeast.longitude;
        boolean lng = w <= e ? w <= p.longitude && p.longitude <= e : w <= p.longitude || p.longitude <= e;
        return lng && southwest.latitude <= p.latitude && p.latitude <= northeast.latitude;
    }
}
