/*
 * Holds the CREATE TABLE IF NOT EXISTS scripts for the five tables PWSQLiteAdapter uses, built
 * from that adapter's table and column constants. onCreate either runs all five scripts or, when
 * PWSQLiteAdapter.DROP_TABLE_NAME names a table, only that table's script. onUpgrade drops the
 * named table and then calls onCreate, so the two methods work as a pair for dropTable. Each table
 * has an autoincrement _id key, and its other columns are declared VARCHAR or INTEGER, which
 * SQLite treats as type affinity.
 */
package com.eldezo.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper Class to create database Tables
 *
 */
public class PWSQLiteHelper extends SQLiteOpenHelper {

    
    //SQL Statement to create Login table
    private static final String SCRIPT_CREATE_LOGIN_TABLE =
            "CREATE TABLE IF NOT EXISTS " + PWSQLiteAdapter.DB_TABLE_LOGIN + " (" +
            		PWSQLiteAdapter.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            		PWSQLiteAdapter.KEY_USER_EMAIL + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_PUBLIC + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_SECRET + " VARCHAR(255)); ";

    //SQL Statement to create checkin table
    private static final String SCRIPT_CREATE_CHECKIN_TABLE =
            "CREATE TABLE IF NOT EXISTS " + PWSQLiteAdapter.DB_TABLE_CHECKIN + " (" +
            		PWSQLiteAdapter.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            		PWSQLiteAdapter.KEY_RID + " VARCHAR(20)); ";

    //SQL Statement to create listings table
    private static final String SCRIPT_CREATE_LISTINGS_TABLE =
            "CREATE TABLE IF NOT EXISTS " + PWSQLiteAdapter.DB_TABLE_LISTINGS + " (" +
            		PWSQLiteAdapter.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            		PWSQLiteAdapter.KEY_TITLE + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_DATE + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_EVENT_ID + " INTEGER(6), " +
            		PWSQLiteAdapter.KEY_LOCATION_ID + " INTEGER(6), " +
            		PWSQLiteAdapter.KEY_RES_URL + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_COUNT + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_AMOUNT + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_DATE_TIME + " VARCHAR(255));";


    //SQL Statement to create locations table
    private static final String SCRIPT_CREATE_LOCATIONS_TABLE =
            "CREATE TABLE IF NOT EXISTS " + PWSQLiteAdapter.DB_TABLE_LOCATIONS + " (" +
            		PWSQLiteAdapter.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            		PWSQLiteAdapter.KEY_LOCATION_ID + " INTEGER(6), " +
            		PWSQLiteAdapter.KEY_LOCATION_NAME + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_LOCATION_ADDRESS + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_LOCATION_CITY + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_LOCATION_STATE + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_SELECTED_LOCATION + " INTEGER(1), " +
            		PWSQLiteAdapter.KEY_DATE_TIME + " VARCHAR(255));";


    //SQL Statement to create reservations table
    private static final String SCRIPT_CREATE_RESERVATION_TABLE =
            "CREATE TABLE IF NOT EXISTS " + PWSQLiteAdapter.DB_TABLE_RESERVATIONS + " (" +
            		PWSQLiteAdapter.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            		PWSQLiteAdapter.KEY_RID + " VARCHAR(20), " +
            		PWSQLiteAdapter.KEY_LOCATION_ID + " VARCHAR(6), " +
            		PWSQLiteAdapter.KEY_LOCATION_NAME + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_LOCATION_ADDRESS + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_LOCATION_CITY + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_LOCATION_STATE + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_LOCATION_ZIP + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_LOCATION_LATITUDE + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_LOCATION_LONGITUDE + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_START + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_END + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_END_AFTER_EVENT + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_DURATION_STRING + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_VALID + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_STATUS + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_CHECKIN + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_CUSTOMER_NAME + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_CUSTOMER_EMAIL + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_CUSTOMER_PHONE + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_VEHICLE_LICENSE + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_VEHICLE_DESCRIPTION + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_EVENT_ID + " VARCHAR(25), " +
            		PWSQLiteAdapter.KEY_EVENT_NAME + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_CREATED + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_USED + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_CANCELED + " VARCHAR(255), " +
            		PWSQLiteAdapter.KEY_WEBVIEW_HTML + " VARCHAR(255));";
	

	public PWSQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// The adapter passes DB_NAME, a null factory for the default cursor and DB_VERSION.
		// SQLiteOpenHelper calls onCreate when it first creates the database file.
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase _db) {
		// Decides between a full build and a rebuild of one table after dropTable, using the
		// shared static name.
		if (PWUtils.isNullOrEmptyString(PWSQLiteAdapter.DROP_TABLE_NAME)) {
			//Create tables if not exists.
			_db.execSQL(SCRIPT_CREATE_LOGIN_TABLE);
	        // CREATE TABLE IF NOT EXISTS makes rerunning these scripts leave existing tables and
	        // their rows untouched.
	        _db.execSQL(SCRIPT_CREATE_LISTINGS_TABLE);
	        _db.execSQL(SCRIPT_CREATE_RESERVATION_TABLE);
	        _db.execSQL(SCRIPT_CREATE_LOCATIONS_TABLE);
	        _db.execSQL(SCRIPT_CREATE_CHECKIN_TABLE);
		} else {
			//Recreate only the table that was just dropped
			if (PWSQLiteAdapter.DB_TABLE_LISTINGS.equals(PWSQLiteAdapter.DROP_TABLE_NAME)) {
				// Only listings, reservations and locations are rebuilt here; any other name gets
				// no CREATE statement.
				_db.execSQL(SCRIPT_CREATE_LISTINGS_TABLE);
			} else if (PWSQLiteAdapter.DB_TABLE_RESERVATIONS.equals(PWSQLiteAdapter.DROP_TABLE_NAME)) {
				_db.execSQL(SCRIPT_CREATE_RESERVATION_TABLE);
			} else if (PWSQLiteAdapter.DB_TABLE_LOCATIONS.equals(PWSQLiteAdapter.DROP_TABLE_NAME)) {
				_db.execSQL(SCRIPT_CREATE_LOCATIONS_TABLE);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table name is joined into the SQL text, and IF EXISTS makes dropping a missing table
		// do nothing.
		db.execSQL("DROP TABLE IF EXISTS " + PWSQLiteAdapter.DROP_TABLE_NAME);
		// Calling onCreate here is what recreates the dropped table, empty and with its original
		// columns.
		onCreate(db);
	}

}
