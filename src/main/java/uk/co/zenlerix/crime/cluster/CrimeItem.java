/*
 * Turns one crime record from the street-crime JSON into a map cluster item with its id, fixed
 * position, category, street id and street name. ParseFromJson is the only way to build one. It
 * returns null instead of throwing when any expected key is missing, and GetAllCrimes skips those
 * nulls.
 */
package uk.co.zenlerix.crime.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONException;
import org.json.JSONObject;

public class CrimeItem implements ClusterItem {
	private final long _id;
	private final LatLng _position;
	private String _streetName;
	private String _category;
	private long _streetID;

	private CrimeItem(long id, double latitude, double longitude) {
		this._id = id;
		_position = new LatLng(latitude, longitude);
	}

	public static CrimeItem ParseFromJson(JSONObject itm) {
		CrimeItem item = null;
		try {
			JSONObject l = itm.getJSONObject("location");
			item = new CrimeItem(itm.getLong("id"), l.getDouble("latitude"), l.getDouble("longitude"));
			// Hyphens become spaces, so "a-b-c" is stored as "a b c".
			item._category = itm.getString("category").replace("-", " ");
			JSONObject s = l.getJSONObject("street");
			item._streetID = s.getInt("id");
			// Removes every "On or near " occurrence, leaving only the street text.
			item._streetName = s.getString("name").replace("On or near ", "");
		} catch (JSONException e) {
			e.printStackTrace();
			item = null;
		}
		return item;
	}

	public long getId() {
		return _id;
	}

	public String getStreetName() {
		return _streetName;
	}

	public String getCategory() {
		return _category;
	}

	public long getStreetID() {
		return _streetID;
	}

	public void setCategory(String s) {
		_category = s;
	}

	@Override
	public LatLng getPosition() {
		return _position;
	}
}
