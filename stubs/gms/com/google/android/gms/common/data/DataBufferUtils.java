// Stand-in for Google Play services base: copies rows out of a buffer.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {
    public static <T> ArrayList<T> freezeAndClose(DataBuffer<T> buffer) {
        ArrayList<T> list = new ArrayList<>();
        for (T row : buffer) {
            list.add(row);
        }
        buffer.release();
        return list;
    }
}
