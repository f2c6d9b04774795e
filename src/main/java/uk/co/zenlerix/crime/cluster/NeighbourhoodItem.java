/*
 * Holds the description and contact details of one neighbourhood as five strings, each read and
 * written through its own getter and setter with no checks.
 */
package uk.co.zenlerix.crime.cluster;

/**
 * Details of a police neighbourhood. Every field is "" until it is set.
 */
public class NeighbourhoodItem {
	/**
	 * Each field starts non-null, so a reader sees null only after a setter has been passed null.
	 */
	private String _areaName = "";
	private String _description = "";
	private String _email = "";
	private String _phone = "";
	private String _web = "";

	public String getAreaName() {
		return _areaName;
	}

	public void setAreaName(String s) {
		_areaName = s;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String s) {
		_description = s;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String s) {
		_email = s;
	}

	public String getPhone() {
		return _phone;
	}

	public void setPhone(String s) {
		_phone = s;
	}

	public String getWeb() {
		return _web;
	}

	public void setWeb(String s) {
		_web = s;
	}
}
