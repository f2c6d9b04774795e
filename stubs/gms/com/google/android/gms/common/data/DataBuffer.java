// Stand-in for Google Play services base: a list of rows that is released after use.
package com.google.android.gms.common.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class DataBuffer<T> implements Iterable<T> {
    private List<T> rows;

    protected DataBuffer(List<T> rows) {
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    public T get(int position) {
        return rows.get(position);
    }

    public void release() {
        rows = Collections.emptyList();
    }

    @Override
    public Iterator<T> iterator() {
        return rows.iterator();
    }
}
