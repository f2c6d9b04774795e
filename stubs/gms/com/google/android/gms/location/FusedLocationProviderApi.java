// Stand-in for Google Play services location: hands on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, Forward> listeners = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Listens on each enabled provider; soon gives the newest last known fix. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = manager(client);
        Forward f = new Forward(listener);
        Location last = null;
        try {
            // Ignores the request, so every enabled platform provider sends every fix, unlike the
            // fused provider, which follows the request's priority and interval.
            for (String p : lm.getProviders(true)) {
                lm.requestLocationUpdates(p, 0L, 0f, f, Looper.getMainLooper());
                Location l = lm.getLastKnownLocation(p);
                last = l != null && (last == null || l.getTime() > last.getTime()) ? l : last;
            }
        } catch (SecurityException e) {
            lm.removeUpdates(f);
            throw e;
        }
        listeners.put(listener, f);
        if (last != null) {
            Location fix = last;
            new Handler(Looper.getMainLooper()).post(() -> f.onLocationChanged(fix));
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forward f = listeners.remove(listener);
        if (f != null) {
            manager(client).removeUpdates(f);
        }
    }

    /** Forwards each fix once (passive repeats the others) while registered. */
    private final class Forward implements android.location.LocationListener {
        final LocationListener target;
        String last;

        Forward(LocationListener target) {
            this.target = target;
        }

        @Override
        public void onLocationChanged(Location l) {
            String fix = l.getTime() + " " + l.getLatitude() + " " + l.getLongitude();
            if (listeners.get(target) == this && !fix.equals(last)) {
                last = fix;
                target.onLocationChanged(l);
            }
        }
    }
}
