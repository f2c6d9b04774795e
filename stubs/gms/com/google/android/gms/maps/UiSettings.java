// Stand-in for Google Play services maps: on-map controls (none are drawn).
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Both setters here do nothing, where the real ones show or hide the control.
     */
    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
