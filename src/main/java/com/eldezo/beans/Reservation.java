/*
 * Models one reservation as read from the API: its location, start and end, status strings,
 * customer and vehicle details, its event, and a prepared HTML page. Every field has a getter and
 * a setter except error, which only deserialisation fills. The underscore names stay because they
 * are matched to JSON keys.
 */
package com.eldezo.beans;

/**
 * A driver's reservation. Gson fills it from the API's JSON by field name.
 */
public class Reservation {

	private String id;
	/**
	 * Kept as a String, while event_id below is an int, so don't mix the two types when comparing
	 * ids.
	 */
	private String location_id;
	private String location_name;
	private String location_address;
	private String location_city;
	private String location_state;
	private String location_zip;
	/**
	 * Near 40 degrees a float steps by about 0.000004, so coordinates keep roughly five decimal
	 * places.
	 */
	private float location_lat;
	private float location_lng;
	/**
	 * Start and end are plain long numbers; this class gives them no unit and does no arithmetic
	 * on them.
	 */
	private long start;
	private long end;
	private double end_after_event;
	private String duration_string;
	/**
	 * The status fields are Strings, not enums, so any value the API sends is kept as it is; the
	 * tests read statuses such as valid and used back from the API's JSON.
	 */
	private String valid;
	private String status;
	/**
	 * A primitive boolean, so a missing key leaves it false rather than null.
	 */
	private boolean checkin;
	private String customer_name;
	private String customer_email;
	private String customer_phone;
	private String vehicle_license;
	private String vehicle_description;
	/**
	 * An int here but a String in Listing, so matching a reservation to its listing needs a
	 * conversion.
	 */
	private int event_id;
	private String event_name;
	/**
	 * created, used and canceled are Strings, not numbers or booleans, so callers must parse them
	 * themselves.
	 */
	private String created;
	private String used;
	private String canceled;
	private String webview_html;
	private String error;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocation_id() {
		return location_id;
	}

	public void setLocation_id(String location_id) {
		this.location_id = location_id;
	}

	public String getLocation_name() {
		return location_name;
	}

	public void setLocation_name(String location_name) {
		this.location_name = location_name;
	}

	public String getLocation_address() {
		return location_address;
	}

	public void setLocation_address(String location_address) {
		this.location_address = location_address;
	}

	public String getLocation_city() {
		return location_city;
	}

	public void setLocation_city(String location_city) {
		this.location_city = location_city;
	}

	public String getLocation_state() {
		return location_state;
	}

	public void setLocation_state(String location_state) {
		this.location_state = location_state;
	}

	public String getLocation_zip() {
		return location_zip;
	}

	public void setLocation_zip(String location_zip) {
		this.location_zip = location_zip;
	}

	public float getLocation_lat() {
		return location_lat;
	}

	public void setLocation_lat(float location_lat) {
		this.location_lat = location_lat;
	}

	public float getLocation_lng() {
		return location_lng;
	}

	public void setLocation_lng(float location_lng) {
		this.location_lng = location_lng;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public double getEnd_after_event() {
		return end_after_event;
	}

	public void setEnd_after_event(double end_after_event) {
		this.end_after_event = end_after_event;
	}

	public String getDuration_string() {
		return duration_string;
	}

	public void setDuration_string(String duration_string) {
		this.duration_string = duration_string;
	}

	public String getValid() {
		return valid;
	}

	public void setValid(String valid) {
		this.valid = valid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isCheckin() {
		return checkin;
	}

	public void setCheckin(boolean checkin) {
		this.checkin = checkin;
	}

	public String getCustomer_name() {
		return customer_name;
	}

	public void setCustomer_name(String customer_name) {
		this.customer_name = customer_name;
	}

	public String getCustomer_email() {
		return customer_email;
	}

	public void setCustomer_email(String customer_email) {
		this.customer_email = customer_email;
	}

	public String getCustomer_phone() {
		return customer_phone;
	}

	public void setCustomer_phone(String customer_phone) {
		this.customer_phone = customer_phone;
	}

	public String getVehicle_license() {
		return vehicle_license;
	}

	public void setVehicle_license(String vehicle_license) {
		this.vehicle_license = vehicle_license;
	}

	public String getVehicle_description() {
		return vehicle_description;
	}

	public void setVehicle_description(String vehicle_description) {
		this.vehicle_description = vehicle_description;
	}

	public int getEvent_id() {
		return event_id;
	}

	public void setEvent_id(int event_id) {
		this.event_id = event_id;
	}

	public String getEvent_name() {
		return event_name;
	}

	public void setEvent_name(String event_name) {
		this.event_name = event_name;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getUsed() {
		return used;
	}

	public void setUsed(String used) {
		this.used = used;
	}

	public String getCanceled() {
		return canceled;
	}

	public void setCanceled(String canceled) {
		this.canceled = canceled;
	}

	public String getWebview_html() {
		return webview_html;
	}

	public void setWebview_html(String webview_html) {
		this.webview_html = webview_html;
	}

	/**
	 * There is no setter: error comes only from JSON, and it stays null when the API sends none.
	 */
	public String getError() {
		return error;
	}
}
