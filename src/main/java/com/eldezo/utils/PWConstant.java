/*
 * Shared settings for the app: switches for logging and the camera, the user agent, two server
 * base addresses, API path fragments and common strings.
 */
package com.eldezo.utils;

public interface PWConstant {

	/**
	 * Separate from PWLogging.LOGGING, which holds true.
	 */
	public static final boolean LOGGING = false;

	public static final boolean LOGRESPONSE = false;
	public static final boolean LOGURL = false;

	// For allowing Camera
	public static final boolean USE_CAMERA = true;

	// Server Information
	public static final String USER_AGENT       = "PW Attendant A1.0";
	/**
	 * PROD_ENDPOINT uses HTTPS while TESTING_ENDPOINT uses plain HTTP.
	 */
	public static final String PROD_ENDPOINT    = "https://api.parking.example";
	public static final String TESTING_ENDPOINT = "http://sandbox.api.parking.example";
	public static final String LOGIN_URL        = "/api_credentials/";

	public static final String RESERVATIONS_BY_LISTING_URL = "/seller/reservations/";
	public static final String LOCATIONS_URL               = "/seller/locations/";
	/**
	 * Holds the same path as RESERVATIONS_BY_LISTING_URL.
	 */
	public static final String GET_CALENDAR_LISTING_URL    = "/seller/reservations/";

	// Constants
	public static final String EMPTY_STRING = "";
	public static final String NO_RESULTS   = "No Results";

}
