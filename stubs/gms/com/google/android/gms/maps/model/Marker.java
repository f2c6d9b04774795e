// Stand-in for Google Play services maps: a marker on the map (identity equality).
package com.google.android.gms.maps.model;

import java.util.Map;

public final class Marker {
    private final Map<Marker, ?> owner;
    private final Runnable redraw;
    private final String title;
    private LatLng position;

    /** For GoogleMap.addMarker: owner is its marker table. */
    public Marker(MarkerOptions options, Map<Marker, ?> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        this.title = options.getTitle();
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
