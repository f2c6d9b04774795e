// Stand-in for Google Play places: a filter for predictions (not used by this stand-in).
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
}
