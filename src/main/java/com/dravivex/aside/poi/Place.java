/*
 * Holds a place result that can be passed between screens because it is Serializable. The JSON
 * constructor keeps the whole source object as a string in obj. It copies each known key only when
 * that key is present and not JSON null, and every other field stays null.
 */
package com.dravivex.aside.poi;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 6140510313991867196L;
	private String name;
	private Gps location;
	private String address;
	private String street_id;
	private String telephone;
	private String uid;
	/**
	 * Raw JSON text of the object this place was parsed from; null when the empty constructor is
	 * used.
	 */
	private String obj;

	public Place() {
		super();
	}

	public Place(JSONObject object) throws JSONException {
		super();
		this.obj = object.toString();
		if (!object.isNull("name")) {
			this.name = object.getString("name");
		}
		if (!object.isNull("location")) {
			// A location object must carry both lat and lng, or getDouble throws JSONException out
			// of the constructor.
			JSONObject loc = object.getJSONObject("location");
			this.location = new Gps(loc.getDouble("lat"), loc.getDouble("lng"));
		}
		if (!object.isNull("address")) {
			this.address = object.getString("address");
		}
		if (!object.isNull("street_id")) {
			this.street_id = object.getString("street_id");
		}
		if (!object.isNull("telephone")) {
			this.telephone = object.getString("telephone");
		}
		if (!object.isNull("uid")) {
			this.uid = object.getString("uid");
		}
	}

	public String getName() {
		return name;
	}

	public Gps getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public String getStreet_id() {
		return street_id;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getUid() {
		return uid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLocation(Gps location) {
		this.location = location;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setStreet_id(String street_id) {
		this.street_id = street_id;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getObj() {
		return obj;
	}

	public void setObj(String obj) {
		this.obj = obj;
	}
}
