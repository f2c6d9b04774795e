/*
 * Declares the app's persisted settings with their defaults. AndroidAnnotations generates the
 * implementation, whose accessors return these defaults until a value is written.
 */
package uk.co.zenlerix.crime.helpers;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultFloat;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * This component is an abstraction to store and retrieve SharedPreferences.
 */
@SharedPref(SharedPref.Scope.UNIQUE)
public interface IPrefs {
	/**
	 * Read back together with Longitude by Utils.getLastPosition.
	 */
	@DefaultFloat(51.505463f)
	float Latitude();

	@DefaultFloat(-0.07626627f)
	float Longitude();

	@DefaultInt(1)
	int MapType();

	@DefaultBoolean(false)
	boolean NeighbourhoodExplained();
}
