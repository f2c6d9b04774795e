/*
 * Wraps Android calls whose name or availability changed between API levels and picks the right
 * one at runtime, so callers need no version checks. The NewApi lint warning is suppressed because
 * each newer call sits behind an SDK_INT check.
 */
package uk.co.zenlerix.crime.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressLint("NewApi")
class SdkHelper {
	//region Fields
	private static final String TAG = SdkHelper.class.getSimpleName();
	//endregion

	public static void SetImageAlpha(ImageView img, int i) {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			img.setAlpha(i);
		} else {
			img.setImageAlpha(i);
		}
	}

	/**
	 * Below Lollipop there is no elevation, so the view is left unchanged. The value 20 is in
	 * pixels.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setElevation(View view) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.setElevation(20);
		}
	}

	public static void SetBackground(ViewGroup container, Drawable d) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			container.setBackground(d);
		} else {
			container.setBackgroundDrawable(d);
		}
	}

	public static void SetAlarm(AlarmManager am, int rtcWakeup, long alarmTime, PendingIntent sender) {
		// From KitKat onward set() may deliver the alarm inexactly, so setExact is used to keep
		// the requested time.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(rtcWakeup, alarmTime, sender);
		} else {
			am.set(rtcWakeup, alarmTime, sender);
		}
	}
}
