// Stand-in for Google Play services location: how fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    /**
     * Ignores the priority, unlike Play services.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
