/*
 * Parses server JSON into flat string maps or into Location, Listing and Reservation objects held
 * in shared PWUtils collections. Each parsing method first wraps input that is not already an
 * array in brackets, so a single object becomes a one-element array, then maps every element with
 * Gson. Most list methods clear their target collection first, while getReservationByResId appends
 * to it and getReservation returns the last element instead of storing anything.
 */
package com.eldezo.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.eldezo.beans.Listing;
import com.eldezo.beans.Location;
import com.eldezo.beans.Reservation;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PWJSONUtils {

	// Extract values from JSON object and sets it as map
	public static Map<String, String> getJsonValues(String jsonString)
			throws JSONException {

		Map<String, String> mMap = null;

		// A null or empty string gives null rather than an empty map.
		if (PWUtils.isNullOrEmptyString(jsonString))
			return mMap;

		mMap = PWUtils.createNewHashMap();

		JSONTokener tokener = new JSONTokener(jsonString);
		// The top-level value is cast straight to JSONObject, so the input must be a JSON object.
		JSONObject object = (JSONObject) tokener.nextValue();

		if (object != null) {
			Iterator<?> itr = object.keys();
			while (itr.hasNext()) {
				String element = (String) itr.next();
				// For values which are json objects
				if (object.get(element) instanceof JSONObject) {

					JSONObject childObject = (JSONObject) object.get(element);
					mMap.putAll(getMapFromChildNodes(childObject));
				}
				// For values which are strings
				else {
					mMap.put(element, object.get(element).toString());
				}
			}
		}

		return mMap;
	}

	/**
	 * Copies one level of keys, turning each value into its string form; a nested object becomes
	 * its JSON text.
	 */
	public static Map<String, String> getMap(JSONObject obj)
			throws JSONException {
		Map<String, String> m = PWUtils.createNewHashMap();
		Iterator<?> itr = obj.keys();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			m.put(key, obj.get(key).toString());
		}
		return m;
	}

	/**
	 * Flattens up to three levels below the object passed in, with later keys overwriting earlier
	 * ones of the same name; with {"x":{"y":{"z":{"w":1}}}} the result is {z="{\"w\":1}"}, as
	 * getMap turns the deepest object into text.
	 */
	public static Map<String, String> getMapFromChildNodes(
			JSONObject childObject) throws JSONException {
		// Iterate over all the child values
		Map<String, String> childMap = PWUtils.createNewHashMap();
		Iterator<?> itr_fir = childObject.keys();

		while (itr_fir.hasNext()) {
			String key_fir = (String) itr_fir.next();
			if (childObject.get(key_fir) instanceof JSONObject) {
				JSONObject obj = (JSONObject) childObject.get(key_fir);
				Iterator<?> itr_sec = obj.keys();
				while (itr_sec.hasNext()) {
					String key2 = (String) itr_sec.next();

					if (obj.get(key2) instanceof JSONObject) {
						JSONObject obj1 = (JSONObject) obj.get(key2);
						Map<String, String> map = getMap(obj1);
						childMap.putAll(map);
					} else {
						childMap.put(key2, obj.get(key2).toString());
					}
				}
			} else {
				// Plain values at the first level are stored under their own key.
				childMap.put(key_fir, childObject.get(key_fir).toString());
			}
		}
		return childMap;
	}

	public static boolean isValidJsonArray(String jsonString) {
		// Only the first character is checked, so text starting with a space is treated as not an
		// array.
		return jsonString.startsWith("[");
	}

	// Locations
	public static void getAllLocations(String jsonString) {

		String s = jsonString;

		// "{...}" becomes "[{...}]" so the same array parsing handles a single object.
		if (!isValidJsonArray(jsonString))
			s = "[" + jsonString + "]";

		// Both shared collections are emptied before parsing, so after this they hold only this
		// response.
		PWUtils.sLocationsList.clear();
		PWUtils.sLocationsData.clear();

		Gson gson = new Gson();
		JsonParser jsonParser = new JsonParser();
		JsonArray locArray = jsonParser.parse(s).getAsJsonArray();

		Location locationObj;

		for (JsonElement aLocation : locArray) {
			locationObj = gson.fromJson(aLocation, Location.class);
			if (locationObj != null) {
				PWUtils.sLocationsList.add(locationObj);
				// Keyed by address, so two locations with the same address leave only the last one
				// in the map while the list keeps both.
				PWUtils.sLocationsData.put(locationObj.getAddress(),
						locationObj);
			}
		}

	}

	// Upcoming Reservations
	public static void getUpcomingReservations(String jsonString) {

		String s = jsonString;

		if (!isValidJsonArray(jsonString))
			s = "[" + jsonString + "]";

		PWUtils.sUpcomingReservationsList.clear();

		Gson gson = new Gson();
		JsonParser jsonParser = new JsonParser();
		JsonArray listingsArray = jsonParser.parse(s).getAsJsonArray();

		Listing listing;

		for (JsonElement aListing : listingsArray) {
			listing = gson.fromJson(aListing, Listing.class);
			if (listing != null) {
				PWUtils.sUpcomingReservationsList.add(listing);
			}
		}
	}

	// Reservation List
	public static void getReservationList(String jsonString) {

		String s = jsonString;

		if (!isValidJsonArray(jsonString))
			s = "[" + jsonString + "]";

		PWUtils.sListingsList.clear();

		Gson gson = new Gson();
		JsonParser jsonParser = new JsonParser();
		JsonArray listingsArray = jsonParser.parse(s).getAsJsonArray();

		Listing listing;

		for (JsonElement aListing : listingsArray) {
			listing = gson.fromJson(aListing, Listing.class);
			if (listing != null) {
				PWUtils.sListingsList.add(listing);
			}
		}
	}

	// Reservation Details - by RId
	public static void getReservationByResId(String jsonString) {

		String s = jsonString;

		if (!isValidJsonArray(jsonString))
			s = "[" + jsonString + "]";

		Gson gson = new Gson();
		JsonParser jsonParser = new JsonParser();
		JsonArray listingsArray = jsonParser.parse(s).getAsJsonArray();

		Reservation reservation;

		for (JsonElement aReservation : listingsArray) {
			reservation = gson.fromJson(aReservation, Reservation.class);
			if (reservation != null) {
				// sReservationsList is not cleared here, so each call adds to entries from earlier
				// calls.
				PWUtils.sReservationsList.add(reservation);
			}
		}
	}

	// Reservation Details - by Reservation Id
	public static Reservation getReservation(String jsonString) {

		String s = jsonString;

		if (!isValidJsonArray(jsonString))
			s = "[" + jsonString + "]";

		Gson gson = new Gson();
		JsonParser jsonParser = new JsonParser();
		JsonArray listingsArray = jsonParser.parse(s).getAsJsonArray();

		// An empty array skips the loop, so the caller gets this new empty Reservation; with
		// several elements only the last is returned.
		Reservation reservation = new Reservation();

		for (JsonElement aReservation : listingsArray) {
			reservation = gson.fromJson(aReservation, Reservation.class);
		}

		return reservation;
	}

}
