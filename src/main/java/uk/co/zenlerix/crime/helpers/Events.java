/*
 * Holds the sticky EventBus event that hands subscribers a map location and an animate flag.
 * Because it is sticky, a subscriber that registers later still receives the last location posted.
 */
package uk.co.zenlerix.crime.helpers;

import com.google.android.gms.maps.model.LatLng;

import org.greenrobot.eventbus.EventBus;

public class Events {
	public static class LocationReceivedEvent {
		private final LatLng location;
		private boolean _animate;

		/**
		 * Without a flag the event does not animate. This form has no Raise helper, so it is only
		 * ever built directly.
		 */
		public LocationReceivedEvent(LatLng location) {
			this.location = location;
			this._animate = false;
		}

		public LocationReceivedEvent(LatLng location, boolean animate) {
			this.location = location;
			this._animate = animate;
		}

		public LocationReceivedEvent(double lat, double lon, boolean animate) {
			this.location = new LatLng(lat, lon);
			_animate = animate;
		}

		public static void Raise(LatLng location, boolean animate) {
			EventBus.getDefault().postSticky(new LocationReceivedEvent(location, animate));
		}

		public static void Raise(double lat, double lon, boolean animate) {
			EventBus.getDefault().postSticky(new LocationReceivedEvent(lat, lon, animate));
		}

		public LatLng getLocation() {
			return location;
		}

		public boolean getAnimate() {
			return _animate;
		}
	}
}
