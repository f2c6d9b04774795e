// Stand-in for Google Play places: the places found by id.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class PlaceBuffer extends DataBuffer<Place> implements Result {
    PlaceBuffer(List<Place> rows) {
        super(rows);
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
