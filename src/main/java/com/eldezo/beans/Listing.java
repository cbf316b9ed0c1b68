/*
 * Carries one listing between the API's JSON and the screens: event and location ids, a date, the
 * URL of its reservation list and, once loaded, the reservations themselves. The field names are
 * matched to JSON keys, so they form part of the data format and can't be renamed on their own.
 */
package com.eldezo.beans;

import java.util.List;

/**
 * An upcoming listing (event) of a location and, from its reslist_url, its reservations. Gson fills
 * it from the API's JSON by field name.
 */
public class Listing {

	private String title;
	/**
	 * Holds seconds since the epoch; the calendar test multiplies it by 1000 before building a
	 * Date.
	 */
	private long date;
	private String event_id;
	private String location_id;
	private String reslist_url;
	private int count;
	private String amount;
	private String error;
	private List<Reservation> reservations;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getEvent_id() {
		return event_id;
	}

	public void setEvent_id(String event_id) {
		this.event_id = event_id;
	}

	public String getLocation_id() {
		return location_id;
	}

	public void setLocation_id(String location_id) {
		this.location_id = location_id;
	}

	public String getReslist_url() {
		return reslist_url;
	}

	public void setReslist_url(String reslist_url) {
		this.reslist_url = reslist_url;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getError() {
		return error;
	}

	public List<Reservation> getReservations() {
		return reservations;
	}
}
