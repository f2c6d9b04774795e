// Stand-in for Google Play places: answers from the local list named by the places.file property.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeoDataApi {
    /** Lines of name, latitude, longitude split by tabs; the id is the line number. */
    private static List<Place> places() {
        List<Place> out = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(System.getProperty("places.file")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return out;
        }
        for (int i = 0; i < lines.size(); i++) {
            String[] f = lines.get(i).split("\t");
            try {
                if (!f[0].trim().isEmpty() && !f[0].startsWith("#")) {
                    LatLng p = new LatLng(Double.parseDouble(f[1]), Double.parseDouble(f[2]));
                    out.add(new Place(String.valueOf(i + 1), f[0].trim(), p));
                }
            } catch (RuntimeException e) {
                // not a place: skipped
            }
        }
        return out;
    }

    /** Names containing the query in any case, those inside the bounds first. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        // Ignores the client and the filter; unlike the Places service, bounds only order the
        // matches and never drop one, and a match is any substring in any case.
        List<AutocompletePrediction> in = new ArrayList<>();
        List<AutocompletePrediction> out = new ArrayList<>();
        int n = query.length();
        for (Place p : places()) {
            String name = p.getName().toString();
            for (int i = 0; i + n <= name.length(); i++) {
                if (name.regionMatches(true, i, query, 0, n)) {
                    (bounds == null || bounds.contains(p.getLatLng()) ? in : out)
                            .add(new AutocompletePrediction(p, i, i + n));
                    break;
                }
            }
        }
        in.addAll(out);
        return new PendingResult<>(new AutocompletePredictionBuffer(in));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (Place p : places()) {
            if (Arrays.asList(placeIds).contains(p.getId())) {
                found.add(p);
            }
        }
        return new PendingResult<>(new PlaceBuffer(found));
    }
}
