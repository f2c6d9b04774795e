/*
 * A singleton that calls the street-crime web API on background threads and reports each outcome
 * through EventBus instead of return values. GetCrimeDates must finish before GetAllCrimes or
 * getCurrentDate, because both read the shared list of months and the selected index that
 * setDateValue changes. Crime lists and the dates-ready signal are posted sticky, so a subscriber
 * that registers later still gets the latest one. Errors and neighbourhood details are posted
 * normally, so they are lost if nobody is subscribed.
 */
package uk.co.zenlerix.crime.helpers;

import android.text.Html;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenlerix.crime.ZenlerixApp;
import uk.co.zenlerix.crime.R;
import uk.co.zenlerix.crime.cluster.CrimeItem;
import uk.co.zenlerix.crime.cluster.NeighbourhoodItem;

@EBean(scope = EBean.Scope.Singleton)
public class CrimeApi {
	private final String TAG = CrimeApi.class.getSimpleName();

	private List<String> AllCrimeDates = null;
	private int DateIndex = 0;

	public boolean hasDates() {
		return AllCrimeDates != null;
	}

	/**
	 * Precondition: hasDates() is true, otherwise this throws a NullPointerException.
	 */
	public String getCurrentDate() {
		return AllCrimeDates.get(DateIndex);
	}

	public List<String> getAllCrimeDates() {
		return AllCrimeDates;
	}

	/**
	 * Fetches only while the list is null; once it is loaded, the call returns without posting any
	 * event. A non-200 status or any exception posts an ApiErrorEvent labelled with the
	 * crime-dates string.
	 */
	@Background
	public void GetCrimeDates() {
		try {
			if (AllCrimeDates == null) {
				RestClient r = new RestClient("https://data.police.uk/api/crimes-street-dates");
				RestClient.restResponse response = r.executeGet();
				if (response.responseCode == 200) {
					JSONArray AllItems = new JSONArray(response.response);
					// The list is assigned only once every item is parsed, so a failure partway
					// through leaves it null and hasDates() returns false.
					List<String> dates = new ArrayList<>();
					for (int i = 0; i < AllItems.length(); i++) {
						JSONObject CI = AllItems.getJSONObject(i);
						dates.add(CI.getString("date"));
					}
					AllCrimeDates = dates;
					DatesRetrievedEvent.Raise();
				} else {
					ApiErrorEvent.Raise(ZenlerixApp.app.getString(R.string.CrimeDates), response.responseMessage);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ApiErrorEvent.Raise(ZenlerixApp.app.getString(R.string.CrimeDates), e.getMessage());
		}
	}

	/**
	 * Queries by the visible map rectangle when bounds are given, otherwise by a single point,
	 * always for the selected month. If dates were never loaded, the list lookup throws and the
	 * catch reports it as an ApiErrorEvent.
	 */
	@Background(id = "GetAllCrimes")
	public void GetAllCrimes(LatLng position, LatLngBounds currentBounds) {
		List<CrimeItem> items = new ArrayList<>();
		try {
			RestClient r = new RestClient("https://data.police.uk/api/crimes-street/all-crime");
			if (currentBounds != null) {
				StringBuilder poly = new StringBuilder();
				// Builds a four-corner polygon of lat,lng pairs joined by colons in the order SW,
				// NW, NE, SE. For SW (1,2) and NE (3,4) it yields
				// "1.0,2.0:3.0,2.0:3.0,4.0:1.0,4.0:".
				poly.append(currentBounds.southwest.latitude).append(",").append(currentBounds.southwest.longitude).append(":").append(currentBounds.northeast.latitude).append(",").append(currentBounds.southwest.longitude).append(":").append(currentBounds.northeast.latitude).append(",").append(currentBounds.northeast.longitude).append(":").append(currentBounds.southwest.latitude).append(",").append(currentBounds.northeast.longitude).append(":");
				r.AddParam("poly", poly.toString());
			} else {
				r.AddParam("lat", String.valueOf(position.latitude));
				r.AddParam("lng", String.valueOf(position.longitude));
			}
			r.AddParam("date", AllCrimeDates.get(DateIndex));
			RestClient.restResponse response = r.executeGet();
			switch (response.responseCode) {
				case 200:
					// A 200 with an empty body posts no GotCrimesEvent at all.
					if (!response.response.isEmpty()) {
						JSONArray AllItems = new JSONArray(response.response);
						for (int i = 0; i < AllItems.length(); i++) {
							JSONObject CI = AllItems.getJSONObject(i);
							// Records that fail to parse come back null and are dropped, so one
							// bad entry doesn't lose the rest.
							CrimeItem c = CrimeItem.ParseFromJson(CI);
							if (c != null) {
								items.add(c);
							}
						}
						GotCrimesEvent.Raise(items, position, AllCrimeDates.get(DateIndex));
					}
					break;
				// A 503 is reported with the too-many-crimes message rather than the server's
				// status text.
				case 503:
					ApiErrorEvent.Raise(ZenlerixApp.app.getString(R.string.GetCrimes), ZenlerixApp.app.getString(R.string.TooManyCrimes));
					break;
				// A cancelled request is only logged, and no event is posted.
				case RestClient.CANCELLED:
					Log.e(TAG, "Task was cancelled");
					break;
				default:
					items.clear();
					ApiErrorEvent.Raise(ZenlerixApp.app.getString(R.string.GetCrimes), response.responseMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
			items.clear();
			ApiErrorEvent.Raise(ZenlerixApp.app.getString(R.string.GetCrimes), e.getMessage());
		}
	}

	/**
	 * The value must be an entry of the loaded list. An unknown value makes the index -1, and
	 * later lookups with it throw.
	 */
	public void setDateValue(String dateValue) {
		DateIndex = AllCrimeDates.indexOf(dateValue);
	}

	/**
	 * Makes two chained requests: the first resolves the point to a force and a neighbourhood id,
	 * the second fetches that neighbourhood's details. A non-200 status or an exception at either
	 * step falls through to AfterGetNeighbourhood(null), which posts an error event.
	 */
	@Background
	public void getNeighbourhood(LatLng pos) {
		JSONObject details = null;
		try {
			RestClient r = new RestClient("https://data.police.uk/api/locate-neighbourhood");
			String lat = String.valueOf(pos.latitude);
			String lon = String.valueOf(pos.longitude);
			r.AddParam("q", lat + "," + lon);
			RestClient.restResponse resp = r.executeGet();
			if (resp.responseCode == 200) {
				JSONObject itm = new JSONObject(resp.response);
				String force = itm.getString("force");
				String neighbourhood = itm.getString("neighbourhood");
				RestClient r1 = new RestClient("https://data.police.uk/api/" + force + "/" + neighbourhood);
				resp = r1.executeGet();
				if (resp.responseCode == 200) {
					details = new JSONObject(resp.response);
					AfterGetNeighbourhood(details);
					// Returning here keeps the fall-through null call from also posting an error.
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AfterGetNeighbourhood(null);

	}

	/**
	 * A null argument, from a failed lookup, posts an error event.
	 */
	private void AfterGetNeighbourhood(JSONObject details) {
		if (details != null) {
			NeighbourhoodItem n = new NeighbourhoodItem();
			try {
				JSONObject contact = null;
				if (details.has("contact_details")) {
					contact = details.getJSONObject("contact_details");
				}
				// Html.fromHtml turns the HTML-formatted name and description into plain text, and
				// missing keys become empty strings.
				n.setAreaName(details.has("name") ? Html.fromHtml(details.getString("name")).toString() : "");
				n.setDescription(details.has("description") ? Html.fromHtml(details.getString("description")).toString() : "");
				if (contact != null) {
					n.setEmail(contact.has("email") ? contact.getString("email") : "");
					n.setPhone(contact.has("telephone") ? contact.getString("telephone") : "");
					n.setWeb(contact.has("website") ? contact.getString("website") : "");
				}
				// When the contact details give no website, the force-wide URL is used instead, or
				// an empty string if that is missing too.
				if (n.getWeb().equals("")) {
					n.setWeb(details.has("url_force") ? details.getString("url_force") : "");
				}
				NeighbourhoodReceivedEvent.Raise(n);
			} catch (JSONException e) {
				e.printStackTrace();
				ApiErrorEvent.Raise("Neighbourhood", ZenlerixApp.app.getString(R.string.NeighbourhoodFailure));
			}
		} else {
			ApiErrorEvent.Raise("Neighbourhood", ZenlerixApp.app.getString(R.string.NeighbourhoodFailure));
		}
	}

	/**
	 * Carries the crime list together with the query point and month, so a subscriber can tell
	 * which request it answers.
	 */
	public static class GotCrimesEvent {
		final List<CrimeItem> crimes;
		final LatLng position;
		final String date;

		public GotCrimesEvent(List<CrimeItem> crimes, LatLng position, String date) {
			this.crimes = crimes;
			this.position = position;
			this.date = date;
		}

		public List<CrimeItem> getCrimes() {
			return crimes;
		}

		public LatLng getPosition() {
			return position;
		}

		public String getDate() {
			return date;
		}

		public static void Raise(List<CrimeItem> crimes, LatLng position, String date) {
			EventBus.getDefault().postSticky(new GotCrimesEvent(crimes, position, date));
		}
	}

	/**
	 * message names the failing operation, and error holds the server message, the exception
	 * message or an explanation for the user.
	 */
	public static class ApiErrorEvent {
		private final String message;
		private final String error;

		public ApiErrorEvent(String message, String error) {
			this.message = message;
			this.error = error;
		}

		public String getMessage() {
			return message;
		}

		public String getError() {
			return error;
		}

		public static void Raise(String message, String error) {
			EventBus.getDefault().post(new ApiErrorEvent(message, error));
		}
	}

	public static class NeighbourhoodReceivedEvent {
		private final NeighbourhoodItem _n;

		public NeighbourhoodReceivedEvent(NeighbourhoodItem n) {
			_n = n;
		}

		public NeighbourhoodItem getNeighbourhood() {
			return _n;
		}

		public static void Raise(NeighbourhoodItem n) {
			EventBus.getDefault().post(new NeighbourhoodReceivedEvent(n));
		}
	}

	/**
	 * Has no fields and only signals that getAllCrimeDates() is now non-null.
	 */
	public static class DatesRetrievedEvent {
		public static void Raise() {
			EventBus.getDefault().postSticky(new DatesRetrievedEvent());
		}
	}
}
