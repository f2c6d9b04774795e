/*
 * Holds the app's custom MAPS_RECEIVE permission name as a constant.
 */
package uk.co.zenlerix.crime;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="uk.co.zenlerix.crime.permission.MAPS_RECEIVE";
    }
}
