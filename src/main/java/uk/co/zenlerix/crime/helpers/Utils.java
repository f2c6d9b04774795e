/*
 * Static helpers for the UI and data: Snackbar builders styled from the current theme, month
 * formatting, the last saved map position, a process-wide id counter, a fixed allowed map area and
 * keyboard hiding. Every Snackbar overload ends in one of three View-based builders. Each of them
 * colours the bar with colorPrimaryDark, allows three lines of text and raises the bar through
 * SdkHelper.
 */
package uk.co.zenlerix.crime.helpers;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import uk.co.zenlerix.crime.ZenlerixApp;
import uk.co.zenlerix.crime.R;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * Holds the last id handed out, so the first getUniqueID call returns 101.
	 */
	private static Long _uniqueId = 100L;

	public static void SnackBar(Activity activity, int message) {
		// The activity's content root gives the Snackbar a parent to attach to.
		View v = activity.findViewById(android.R.id.content);
		SnackBar(v, message);
	}

	public static void SnackBar(Activity activity, String message) {
		View v = activity.findViewById(android.R.id.content);
		SnackBar(v, message);
	}

	public static void SnackBar(Activity activity, String message, int resAction, View.OnClickListener listener) {
		View v = activity.findViewById(android.R.id.content);
		SnackBar(v, message, resAction, listener);
	}

	private static void SnackBar(View v, int message) {
		SnackBar(v, v.getContext().getString(message));
	}

	public static void SnackBar(View v, int message, int resAction, View.OnClickListener listener) {
		SnackBar(v, v.getContext().getString(message), resAction, listener);
	}

	private static void SnackBar(View v, String message, int resAction, View.OnClickListener listener) {
		// Bars with an action stay for 5000 ms, and plain message bars for 3000 ms.
		Snackbar sb = Snackbar.make(v, message, 5000);
		View vi = sb.getView();
		((TextView) vi.findViewById(R.id.snackbar_text)).setMaxLines(3);
		vi.setBackgroundColor(getColorFromTheme(v.getContext(), R.attr.colorPrimaryDark));
		SdkHelper.setElevation(sb.getView());

		sb.setActionTextColor(getColorFromTheme(v.getContext(), R.attr.colorAccent));
		sb.setAction(resAction, listener);
		sb.show();
	}

	/**
	 * Unlike the other overloads, this one neither shows the bar nor sets an action. The caller
	 * does both with the returned Snackbar.
	 */
	public static Snackbar SnackBar(View v, int message, int length) {
		Snackbar sb = Snackbar.make(v, message, length);
		View vi = sb.getView();
		((TextView) vi.findViewById(R.id.snackbar_text)).setMaxLines(3);
		vi.setBackgroundColor(getColorFromTheme(v.getContext(), R.attr.colorPrimaryDark));
		SdkHelper.setElevation(sb.getView());
		sb.setActionTextColor(getColorFromTheme(v.getContext(), R.attr.colorAccent));
		return sb;
	}

	public static void SnackBar(View v, String message) {
		Snackbar sb = Snackbar.make(v, message, 3000);
		View vi = sb.getView();
		((TextView) vi.findViewById(R.id.snackbar_text)).setMaxLines(3);
		vi.setBackgroundColor(getColorFromTheme(v.getContext(), R.attr.colorPrimaryDark));
		SdkHelper.setElevation(sb.getView());
		sb.show();
	}

	/**
	 * Returns the raw data of the resolved attribute, which is the colour value when the theme
	 * attribute holds a colour directly.
	 */
	private static int getColorFromTheme(Context c, int attr) {
		TypedValue typedValue = new TypedValue();
		c.getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.data;
	}

	/**
	 * Expects "YYYY-MM" text and returns the full month name and year in the device locale. For
	 * example, a month part of "03" sets MONTH to 2, since Calendar months count from 0, and it
	 * formats as the third month's name.
	 */
	public static String convertDate(String d) {
		Calendar c = Calendar.getInstance();
		// Avoid rolling into the next month when today's day doesn't exist in the target month
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, Integer.parseInt(d.split("-")[0]));
		c.set(Calendar.MONTH, Integer.parseInt(d.split("-")[1]) - 1);
		SimpleDateFormat df = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
		return df.format(c.getTime());
	}

	public static LatLng getLastPosition() {
		double lat = ZenlerixApp.prefs.Latitude().get();
		double lon = ZenlerixApp.prefs.Longitude().get();
		return new LatLng(lat, lon);
	}

	/**
	 * The counter is shared across the process and never reset, so ids keep rising for the whole
	 * run.
	 */
	public static Long getUniqueID() {
		_uniqueId++;
		return _uniqueId;
	}

	/**
	 * A fixed rectangle, built as a new object on each call.
	 */
	public static LatLngBounds getAllowedBounds() {
		return new LatLngBounds(new LatLng(49.90878, -7.69042), new LatLng(60.959425, 1.79223));
	}

	public static void HideKeyboard(FragmentActivity activity) {
		if (activity != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.
				getSystemService(Activity.INPUT_METHOD_SERVICE);
			View view = activity.getCurrentFocus();
			// With nothing focused, a fresh View stands in so that getWindowToken has a view to be
			// called on.
			if (view == null) {
				view = new View(activity);
			}
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
