/*
 * Keeps one SQLite database file for the app behind a single object. openToRead or openToWrite
 * builds a PWSQLiteHelper and stores its SQLiteDatabase in a field, and every insert, update,
 * query and delete method here then uses that field. Table and column names are public constants
 * that PWSQLiteHelper also uses to build its CREATE TABLE scripts, so renaming one changes the
 * schema too. Query methods return their Cursor open and unpositioned, for the caller to move and
 * close. dropTable hands a table name to the helper through the static DROP_TABLE_NAME field and
 * then asks the helper to drop and rebuild that table.
 */
package com.eldezo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.eldezo.beans.Listing;
import com.eldezo.beans.Location;
import com.eldezo.beans.Reservation;

public class PWSQLiteAdapter {

    //READING,UPDATING,DELETING FUNCTIONALITY
	
	private static final String TAG = "PWSQLiteAdapter";
	
	/**
	 * Replaced by a new helper each time an open method finds no usable connection; close uses it
	 * to release the database.
	 */
	private PWSQLiteHelper sqLiteHelper;
	/**
	 * Starts null and is set only by openToRead or openToWrite, so one of them must run before any
	 * data method here.
	 */
	private SQLiteDatabase sqLiteDatabase;
	
	/**
	 * Passed to every PWSQLiteHelper this adapter creates.
	 */
	private Context context;

	/**
	 * dropTable passes this as both the old and the new version to onUpgrade.
	 */
	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "eldezo.db";
	
	
	//TABLES in Database
	public static final String DB_TABLE_LOGIN = "login";
	public static final String DB_TABLE_CHECKIN = "checkin";
	public static final String DB_TABLE_LISTINGS = "listings";
	public static final String DB_TABLE_LOCATIONS = "locations";
	public static final String DB_TABLE_RESERVATIONS = "reservations";
	
	/**
	 * Static and mutable, so it is shared by all adapters and helpers. Empty means onCreate builds
	 * every table, while a table name makes onUpgrade drop that table and onCreate rebuild only
	 * it. dropTable sets it and nothing here clears it, so later helper callbacks still see the
	 * last name.
	 */
	public static String DROP_TABLE_NAME = "";


	//COMMON COLUMNS Database
	public static final String KEY_ID = "_id";

	
	//LOGIN Columns
	public static final String KEY_USER_EMAIL = "user_email";
	public static final String KEY_PUBLIC = "public_key";
	public static final String KEY_SECRET = "secret_key";
	
	//CKECKIN Columns
	public static final String KEY_RID = "rid";
	
	//LISTING_ARRAY
	public static final String KEY_TITLE = "title";
	public static final String KEY_DATE = "date";
	public static final String KEY_EVENT_ID = "event_id";
	public static final String KEY_LOCATION_ID = "location_id";
	public static final String KEY_RES_URL = "res_url";
	public static final String KEY_COUNT = "count";
	public static final String KEY_AMOUNT = "amount";
	
	//LOCATIONS Columns
	public static final String KEY_LOCATION_NAME = "location_name";
	public static final String KEY_LOCATION_ADDRESS = "location_address";
	public static final String KEY_LOCATION_CITY = "location_city";
	public static final String KEY_LOCATION_STATE = "location_state";
	public static final String KEY_SELECTED_LOCATION = "selected_location";
	
	//LOCATIONS & LISTINGS Columns
	public static final String KEY_DATE_TIME = "date_time";
	
	//RESERVATIONS Columns
	public static final String KEY_LOCATION_ZIP = "location_zip";
	public static final String KEY_LOCATION_LATITUDE = "location_lat";
	public static final String KEY_LOCATION_LONGITUDE = "location_lng";
	public static final String KEY_VEHICLE_LICENSE = "vehicle_license";
	public static final String KEY_VEHICLE_DESCRIPTION = "vehicle_description";
	public static final String KEY_CUSTOMER_NAME = "customer_name";
	public static final String KEY_CUSTOMER_EMAIL = "customer_email";
	public static final String KEY_CUSTOMER_PHONE = "customer_phone";
	public static final String KEY_EVENT_NAME = "event_name";
	public static final String KEY_CANCELED = "canceled";
	public static final String KEY_CREATED = "created";
	public static final String KEY_CHECKIN = "mCheckin";
	public static final String KEY_DIRECTIONS = "directions";
	public static final String KEY_DURATION_STRING = "duration_string";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_ERROR = "error";
	public static final String KEY_ETICKET = "eticket";
	public static final String KEY_STATUS = "status";
	public static final String KEY_END = "mEnd";
	public static final String KEY_RECOMMENDATIONS = "recommendations";
	public static final String KEY_START = "mStart";
	public static final String KEY_VALID = "valid";
	public static final String KEY_USED = "used";
	public static final String KEY_WEBVIEW_HTML = "webView_html";
	public static final String KEY_END_AFTER_EVENT = "end_after_event";
	public static final String KEY_ELDEZO_URL = "eldezo_url";

	
	/**
	 * Projection for getAllLocations: six columns in this order, leaving out _id and date_time.
	 */
	private final String[] LOCATION_ARRAY = {KEY_LOCATION_ID, KEY_LOCATION_NAME, KEY_LOCATION_ADDRESS, KEY_LOCATION_CITY, KEY_LOCATION_STATE, KEY_SELECTED_LOCATION};
	/**
	 * Projection for getAllListings; _id and date_time are not returned even though rows are
	 * sorted by _id.
	 */
	private final String[] LISTING_ARRAY = {KEY_TITLE, KEY_DATE, KEY_EVENT_ID, KEY_LOCATION_ID, KEY_RES_URL, KEY_COUNT, KEY_AMOUNT};
	/**
	 * Projection for both reservation queries, listing the same 27 columns that insertReservations
	 * and updateReservations write, without _id.
	 */
	private final String[] RESERVATION_ARRAY = {KEY_RID, KEY_LOCATION_ID, KEY_LOCATION_NAME, KEY_LOCATION_ADDRESS, KEY_LOCATION_CITY,
		KEY_LOCATION_STATE, KEY_LOCATION_ZIP, KEY_LOCATION_LATITUDE, KEY_LOCATION_LONGITUDE, KEY_START, KEY_END,
		KEY_END_AFTER_EVENT, KEY_DURATION_STRING, KEY_VALID, KEY_STATUS, KEY_CHECKIN, KEY_CUSTOMER_NAME, KEY_CUSTOMER_EMAIL, KEY_CUSTOMER_PHONE,
		KEY_VEHICLE_LICENSE, KEY_VEHICLE_DESCRIPTION, KEY_EVENT_ID, KEY_EVENT_NAME, KEY_CREATED, KEY_USED, KEY_CANCELED, KEY_WEBVIEW_HTML};
	
	
	/**
	 * The WHERE clause of getReservationsByKeyword. It has three placeholders, so
	 * getReservationsByKeyword must pass exactly three values, one per column.
	 */
	String keywordSelection = KEY_RID + " LIKE ?" +
            " OR " + KEY_CUSTOMER_NAME + " LIKE ?" +
            " OR " + KEY_CUSTOMER_EMAIL + " LIKE ?";
	
	/**
	 * Only stores the context; no database is touched until an open method runs.
	 */
	public PWSQLiteAdapter(Context c){
		this.context = c;
	}
	
	/**
	 * To open connection to the database in READ only mode
	 * @return
	 * @throws SQLException
	 */
	public PWSQLiteAdapter openToRead() throws SQLException {
		// An already open connection is kept as it is, so calling openToRead after openToWrite
		// returns the earlier handle and does not reopen it read only.
		if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
	        // Each reconnect builds a fresh helper, which replaces any earlier one.
	        sqLiteHelper = new PWSQLiteHelper(context, DB_NAME, null, DB_VERSION);
	        sqLiteDatabase = sqLiteHelper.getReadableDatabase();
		}
        // Returns the adapter itself so an open call can be chained straight into a query.
        return this;
    }

	/**
	 * To open connection to the database in WRITE/UPDATE mode
	 * @return
	 * @throws SQLException
	 */
	public PWSQLiteAdapter openToWrite() throws SQLException {
		// As in openToRead, an open connection is reused, so after openToRead this returns without
		// asking for a writable database.
		if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
			sqLiteHelper = new PWSQLiteHelper(context, DB_NAME, null, DB_VERSION);
		    sqLiteDatabase = sqLiteHelper.getWritableDatabase();
		}
        return this;
    }
	
	/**
	 * To close connection to the database
	 * 
	 */
	public void close() {
		// If no open method ever ran, a helper is created here just so close has something to
		// call.
		if (sqLiteHelper == null) sqLiteHelper = new PWSQLiteHelper(context, DB_NAME, null, DB_VERSION);
        // Closing the helper closes the database it opened, so the next open call sees isOpen()
        // false and reconnects.
        sqLiteHelper.close();
    }
	
	/**
	 * To insert the login details 
	 * @param userEmail
	 * @param publicKey
	 * @param secretKey
	 * @return
	 */
    public long insertLoginDetails(String userEmail, String publicKey, String secretKey) {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_EMAIL, userEmail);
        initialValues.put(KEY_PUBLIC, publicKey);
        initialValues.put(KEY_SECRET, secretKey);
        // Each call adds a row, and earlier login rows stay until clearAllOnLogout. As with
        // SQLiteDatabase.insert, the result is the new row id, or -1 on failure.
        return sqLiteDatabase.insert(DB_TABLE_LOGIN, null, initialValues);
    }
        
    /**
	 * To fetch the login details
	 * @return
	 */
    public Cursor getLoginDetails() {
    	// Returns every stored login row sorted by email; if there are several, the caller picks
    	// among them.
    	Cursor mCursor = sqLiteDatabase.query(DB_TABLE_LOGIN,
    			new String[] {KEY_USER_EMAIL, KEY_PUBLIC, KEY_SECRET},
    			null, null, null ,null ,KEY_USER_EMAIL);
        return mCursor;
    }
    
    /**
	 * To insert the locations details 
	 * @param dateUpdated
	 * @param locData
	 * @return
	 */
	public long insertLocations(String dateUpdated, Location locData) {
	    ContentValues locationValues = new ContentValues();
	    locationValues.put(KEY_LOCATION_ID, locData.getId());
	    locationValues.put(KEY_LOCATION_NAME, locData.getName());
	    locationValues.put(KEY_LOCATION_ADDRESS, locData.getAddress());
	    locationValues.put(KEY_LOCATION_CITY, locData.getCity());
	    locationValues.put(KEY_LOCATION_STATE, locData.getState());
	    locationValues.put(KEY_SELECTED_LOCATION, locData.getSelected());
	    locationValues.put(KEY_DATE_TIME, dateUpdated);
	    // Always adds a new row, so storing the same location_id twice gives two rows; date_time
	    // keeps dateUpdated but getAllLocations does not return it.
	    return sqLiteDatabase.insert(DB_TABLE_LOCATIONS, null, locationValues);
	}

	/**
	 * Sets selected_location to 0 on every row and returns how many rows it changed. Calling this
	 * before updateLocationSelected leaves only rows for the chosen location marked.
	 */
	public int resetLocationSelected() {
		ContentValues args = new ContentValues();
		args.put(KEY_SELECTED_LOCATION, 0);
		return sqLiteDatabase.update(DB_TABLE_LOCATIONS, args, null, null);
	}

	public int updateLocationSelected(Location location) {
		ContentValues args = new ContentValues();
		args.put(KEY_SELECTED_LOCATION, 1);
		// The id is joined into the WHERE text and not bound as an argument, so an id of 12 gives
		// the clause location_id=12. Every row with that id is set to 1.
		return sqLiteDatabase.update(DB_TABLE_LOCATIONS, args, KEY_LOCATION_ID + "=" + location.getId(), null);
	}
	
	/**
	 * To get all the locations details
	 * @return
	 */
	public Cursor getAllLocations() {
		// Sorted by location_id, the id from the Location object, not by insertion order.
		Cursor mCursor = sqLiteDatabase.query(DB_TABLE_LOCATIONS, LOCATION_ARRAY, 
				null, null, null, null, KEY_LOCATION_ID);
		return mCursor;
	}
	
	/**
	 * To insert listings data
	 * @param dateUpdated
	 * @param listingItem
	 * @return
	 */
	public long insertListings(String dateUpdated,Listing listingItem) {
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(KEY_TITLE, listingItem.getTitle());
	    initialValues.put(KEY_DATE, listingItem.getDate());
	    initialValues.put(KEY_EVENT_ID, listingItem.getEvent_id());
	    initialValues.put(KEY_LOCATION_ID, listingItem.getLocation_id());
	    initialValues.put(KEY_RES_URL, listingItem.getReslist_url());
	    initialValues.put(KEY_COUNT, listingItem.getCount());
	    initialValues.put(KEY_AMOUNT, listingItem.getAmount());
	    initialValues.put(KEY_DATE_TIME, dateUpdated);
	    // Adds a new row on each call with dateUpdated in date_time; the result is the row id or
	    // -1.
	    return sqLiteDatabase.insert(DB_TABLE_LISTINGS, null, initialValues);
	}
	

	/**
	 * Sorted by the autoincrement _id, so rows come back in the order they were inserted.
	 */
	public Cursor getAllListings() {
		Cursor mCursor = sqLiteDatabase.query(DB_TABLE_LISTINGS, LISTING_ARRAY, 
				null, null, null, null, KEY_ID);
		return mCursor;
	}
	

    // ---insert a Reservation directly---
	public long insertReservations(Reservation reservationItem) {
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(KEY_RID, reservationItem.getId());
	    initialValues.put(KEY_LOCATION_ID, reservationItem.getLocation_id());
	    initialValues.put(KEY_LOCATION_NAME, reservationItem.getLocation_name());
	    initialValues.put(KEY_LOCATION_ADDRESS, reservationItem.getLocation_address());
	    initialValues.put(KEY_LOCATION_CITY, reservationItem.getLocation_city());
	    initialValues.put(KEY_LOCATION_STATE, reservationItem.getLocation_state());
	    initialValues.put(KEY_LOCATION_ZIP, reservationItem.getLocation_zip());
	    initialValues.put(KEY_LOCATION_LATITUDE, reservationItem.getLocation_lat());
	    initialValues.put(KEY_LOCATION_LONGITUDE, reservationItem.getLocation_lng());
	    initialValues.put(KEY_START, reservationItem.getStart());
	    initialValues.put(KEY_END, reservationItem.getEnd());
	    initialValues.put(KEY_END_AFTER_EVENT, reservationItem.getEnd_after_event());
	    initialValues.put(KEY_DURATION_STRING, reservationItem.getDuration_string());
	    initialValues.put(KEY_VALID, reservationItem.getValid());
	    initialValues.put(KEY_STATUS, reservationItem.getStatus());
	    initialValues.put(KEY_CHECKIN, reservationItem.isCheckin());
	    initialValues.put(KEY_CUSTOMER_NAME, reservationItem.getCustomer_name());
	    initialValues.put(KEY_CUSTOMER_EMAIL, reservationItem.getCustomer_email());
	    initialValues.put(KEY_CUSTOMER_PHONE, reservationItem.getCustomer_phone());
	    initialValues.put(KEY_VEHICLE_LICENSE, reservationItem.getVehicle_license());
	    initialValues.put(KEY_VEHICLE_DESCRIPTION, reservationItem.getVehicle_description());
	    initialValues.put(KEY_EVENT_ID, reservationItem.getEvent_id());
	    initialValues.put(KEY_EVENT_NAME, reservationItem.getEvent_name());
	    initialValues.put(KEY_CREATED, reservationItem.getCreated());
	    initialValues.put(KEY_USED, reservationItem.getUsed());
	    initialValues.put(KEY_CANCELED, reservationItem.getCanceled());
	    initialValues.put(KEY_WEBVIEW_HTML, reservationItem.getWebview_html());
	    
	    return sqLiteDatabase.insert(DB_TABLE_RESERVATIONS, null, initialValues);
	}

	
	/**
	 * Rewrites every column, rid included, in all rows whose rid equals the reservation's id. It
	 * returns the number of rows changed; 0 means no row had that rid, and no row is inserted in
	 * that case.
	 */
	public int updateReservations(Reservation reservationItem) {
		String id = reservationItem.getId();
	    ContentValues args = new ContentValues();
	    args.put(KEY_RID, reservationItem.getId());
	    args.put(KEY_LOCATION_ID, reservationItem.getLocation_id());
	    args.put(KEY_LOCATION_NAME, reservationItem.getLocation_name());
	    args.put(KEY_LOCATION_ADDRESS, reservationItem.getLocation_address());
	    args.put(KEY_LOCATION_CITY, reservationItem.getLocation_city());
	    args.put(KEY_LOCATION_STATE, reservationItem.getLocation_state());
	    args.put(KEY_LOCATION_ZIP, reservationItem.getLocation_zip());
	    args.put(KEY_LOCATION_LATITUDE, reservationItem.getLocation_lat());
	    args.put(KEY_LOCATION_LONGITUDE, reservationItem.getLocation_lng());
	    args.put(KEY_START, reservationItem.getStart());
	    args.put(KEY_END, reservationItem.getEnd());
	    args.put(KEY_END_AFTER_EVENT, reservationItem.getEnd_after_event());
	    args.put(KEY_DURATION_STRING, reservationItem.getDuration_string());
	    args.put(KEY_VALID, reservationItem.getValid());
	    args.put(KEY_STATUS, reservationItem.getStatus());
	    args.put(KEY_CHECKIN, reservationItem.isCheckin());
	    args.put(KEY_CUSTOMER_NAME, reservationItem.getCustomer_name());
	    args.put(KEY_CUSTOMER_EMAIL, reservationItem.getCustomer_email());
	    args.put(KEY_CUSTOMER_PHONE, reservationItem.getCustomer_phone());
	    args.put(KEY_VEHICLE_LICENSE, reservationItem.getVehicle_license());
	    args.put(KEY_VEHICLE_DESCRIPTION, reservationItem.getVehicle_description());
	    args.put(KEY_EVENT_ID, reservationItem.getEvent_id());
	    args.put(KEY_EVENT_NAME, reservationItem.getEvent_name());
	    args.put(KEY_CREATED, reservationItem.getCreated());
	    args.put(KEY_USED, reservationItem.getUsed());
	    args.put(KEY_CANCELED, reservationItem.getCanceled());
	    args.put(KEY_WEBVIEW_HTML, reservationItem.getWebview_html());
	    return sqLiteDatabase.update(DB_TABLE_RESERVATIONS, args, KEY_RID + "=?", new String[] {String.valueOf(id)});
	}
	

	/**
	 * Adds a rid to the checkin table, which getAllCheckin lists and deleteCheckin clears.
	 * Duplicate rids are stored as separate rows.
	 */
	public long insertOfflineCheckin(String rid) {
	    ContentValues args = new ContentValues();
	    args.put(KEY_RID, rid);
	    return sqLiteDatabase.insert(DB_TABLE_CHECKIN, null, args);
	}
	

	/**
	 * Drop table from database
	 * @param tableName
	 */
	public void dropTable(String tableName) {
		// Set before the helper call because onUpgrade and onCreate read the table name from this
		// static.
		DROP_TABLE_NAME = tableName;
		// Calling onUpgrade directly with equal versions runs DROP TABLE and then onCreate on the
		// current connection. An earlier open call is needed so that both sqLiteHelper and
		// sqLiteDatabase are set.
		sqLiteHelper.onUpgrade(sqLiteDatabase, DB_VERSION, DB_VERSION);
	}
	

    /**
     * Returns every row with that rid, which can be more than one because inserts do not check for
     * duplicates.
     */
    public Cursor getReservationById(String rid) {
        Cursor mCursor = sqLiteDatabase.query(DB_TABLE_RESERVATIONS,
                RESERVATION_ARRAY, KEY_RID + "=?", new String[] {String.valueOf(rid)}, null,
                null, null);

        return mCursor;
    }
	
	public void deleteCheckin(String rid) {
		// Loads every checkin row and compares the rids in Java instead of deleting by rid
		// straight away.
		Cursor itemCursor = sqLiteDatabase.query(DB_TABLE_CHECKIN, null, null, null, null, null, null);
		// On an empty cursor, moveToPosition(0) leaves it after the last row, so the loop body
		// does not run.
		itemCursor.moveToPosition(0);
		while (!itemCursor.isAfterLast()) {
			String fetchRID = itemCursor.getString(itemCursor.getColumnIndex(KEY_RID));
			// The argument is the receiver, so a stored null rid simply fails to match.
			if (rid.equals(fetchRID)) {
				// Removes every row with this rid at once. The cursor still holds its original
				// rows, so a later duplicate runs a delete that removes nothing.
				sqLiteDatabase.delete(DB_TABLE_CHECKIN, KEY_RID + "=?", new String[] {rid});
			}
			itemCursor.moveToNext();
		}
		if(itemCursor != null && !itemCursor.isClosed()) {
			itemCursor.close();
		}
    }
	
    /**
     * Empties all five tables but keeps their structure, unlike dropTable.
     */
    public void clearAllOnLogout() {
    	sqLiteDatabase.delete(DB_TABLE_LOGIN, null, null);
    	sqLiteDatabase.delete(DB_TABLE_CHECKIN, null, null);
    	sqLiteDatabase.delete(DB_TABLE_LISTINGS, null, null);
    	sqLiteDatabase.delete(DB_TABLE_LOCATIONS, null, null);
    	sqLiteDatabase.delete(DB_TABLE_RESERVATIONS, null, null);
    }
    
	/**
	 * Sorted by _id, which is insertion order.
	 */
	public Cursor getAllReservations() {
		Cursor mCursor = sqLiteDatabase.query(DB_TABLE_RESERVATIONS, RESERVATION_ARRAY, 
			null, null, null, null, KEY_ID);
		return mCursor;
	}
	
	
	/**
	 * Returns only the rid column, sorted by rid.
	 */
	public Cursor getAllCheckin() {
		Cursor mCursor = sqLiteDatabase.query(DB_TABLE_CHECKIN, new String[] {KEY_RID}, 
				null, null, null, null, KEY_RID);
		return mCursor;
	}

	/**
	 * Returns the address of every row whose selected_location is 1, or no rows if nothing is
	 * selected.
	 */
	public Cursor getLastSelectedLocation() {
		Cursor mCursor = sqLiteDatabase.query(DB_TABLE_LOCATIONS,
			new String[] {KEY_LOCATION_ADDRESS}, KEY_SELECTED_LOCATION + "=1",
				null, null ,null ,null);
		return mCursor;
	}

	/**
	 * Wraps the search text in % so that LIKE matches it anywhere in rid, customer name or
	 * customer email, passing one copy of the pattern for each of the three placeholders. For
	 * example, ab becomes %ab%. SQLite's LIKE ignores ASCII case, and a % or _ inside searchText
	 * acts as a wildcard. An empty search gives %%, which matches every row where any of the three
	 * columns is not null.
	 */
	public Cursor getReservationsByKeyword(String searchText) {
        Cursor mCursor;
        mCursor = sqLiteDatabase.query(DB_TABLE_RESERVATIONS,
                RESERVATION_ARRAY, keywordSelection, new String[] {"%" + searchText + "%","%" + searchText + "%","%" + searchText + "%"},
                null, null, KEY_RID);
        return mCursor;
	}
	
}
