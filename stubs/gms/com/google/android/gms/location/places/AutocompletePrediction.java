// Stand-in for Google Play places: a place whose name matches a query.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/**
 * Keeps a single match range in the place name; unlike Play services, the primary text styles only
 * that one range.
 */
public final class AutocompletePrediction {
    private final Place place;
    private final int start;
    private final int end;

    AutocompletePrediction(Place place, int start, int end) {
        this.place = place;
        this.start = start;
        this.end = end;
    }

    public String getPlaceId() {
        return place.getId();
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        SpannableString s = new SpannableString(place.getName());
        if (matchStyle != null && end > start) {
            s.setSpan(matchStyle, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }
}
