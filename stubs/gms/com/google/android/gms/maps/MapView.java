// Stand-in for Google Play services maps: a plain view painting the map type and marker icons.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

final class MapView extends View {
    final GoogleMap map;

    MapView(Context context) {
        super(context);
        setClickable(true);
        map = new GoogleMap(this);
    }

    /** Where the icon goes (bottom centre at the marker), or null without one. */
    private Rect place(Projection p, Map.Entry<Marker, BitmapDescriptor> e) {
        Bitmap b = e.getValue() == null ? null : e.getValue().getBitmap(getContext());
        if (b == null) {
            return null;
        }
        Point s = p.toScreenLocation(e.getKey().getPosition());
        int x = s.x - b.getWidth() / 2;
        return new Rect(x, s.y - b.getHeight(), x + b.getWidth(), s.y);
    }

    void checkLoaded() {
        // Fires once the view has a size, without waiting for any tiles to be drawn.
        if (map.loadedCallback != null && getWidth() > 0 && getHeight() > 0) {
            new Handler(Looper.getMainLooper()).post(() -> {
                GoogleMap.OnMapLoadedCallback c = map.loadedCallback;
                map.loadedCallback = null;
                if (c != null) {
                    c.onMapLoaded();
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        checkLoaded();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection p = map.getProjection();
        for (Map.Entry<Marker, BitmapDescriptor> e : map.markers.entrySet()) {
            Rect r = place(p, e);
            if (r != null) {
                canvas.drawBitmap(e.getValue().getBitmap(getContext()), null, r, null);
            }
        }
    }

    /** A touch ending on marker icons clicks the topmost one. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches never pan or zoom the camera, unlike the real map view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            Projection p = map.getProjection();
            Marker top = null;
            for (Map.Entry<Marker, BitmapDescriptor> e : map.markers.entrySet()) {
                Rect r = place(p, e);
                top = r != null && r.contains((int) event.getX(), (int) event.getY()) ? e.getKey() : top;
            }
            if (top != null && map.markerClickListener != null) {
                map.markerClickListener.onMarkerClick(top);
            }
        }
        return true;
    }
}
