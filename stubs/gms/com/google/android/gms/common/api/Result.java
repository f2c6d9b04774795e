// Stand-in for Google Play services base: a call's result carrying its status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
