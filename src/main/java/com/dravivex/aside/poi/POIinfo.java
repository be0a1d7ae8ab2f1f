/*
 * Parses one place search reply into a page count and the places of this page, each built by
 * Place's constructor.
 */
package com.dravivex.aside.poi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the place search reply: {"status":0,"total":N,"results":[place...]}. The search is
 * asked for 20 places a page.
 */
public class POIinfo {
	private static final int PAGE_SIZE = 20;
	private int totalPage;
	/**
	 * Initialised here, so getPlaces() is never null, even when "results" is missing.
	 */
	private ArrayList<Place> places = new ArrayList<Place>();

	/**
	 * A reply without "total" or "results" gives no pages and no places. A bad place throws.
	 */
	public POIinfo(JSONObject json) throws JSONException {
		if (!json.isNull("total")) {
			int total = json.getInt("total");
			// Ceiling division: a total of 45 gives (45 + 19) / 20 = 3 pages, 40 gives 2, and 0
			// gives 0.
			totalPage = (total + PAGE_SIZE - 1) / PAGE_SIZE;
		}
		if (!json.isNull("results")) {
			JSONArray arr = json.getJSONArray("results");
			for (int i = 0; i < arr.length(); i++) {
				places.add(new Place(arr.getJSONObject(i)));
			}
		}
	}

	public int getTotalPage() {
		return totalPage;
	}

	public ArrayList<Place> getPlaces() {
		return places;
	}
}
