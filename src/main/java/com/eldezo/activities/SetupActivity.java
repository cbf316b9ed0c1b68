package com.eldezo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.beans.Listing;
import com.eldezo.beans.Location;
import com.eldezo.beans.Reservation;
import com.eldezo.utils.PWJSONUtils;
import com.eldezo.utils.PWSQLiteAdapter;
import com.eldezo.utils.PWUtils;

import java.text.ParseException;

/**
 * Setup tab. Lists the locations and lets the user select one
 */
public class SetupActivity extends Activity implements View.OnClickListener {

	/** Tag for debug logs */
	private static final String TAG = "SetupActivity";
	
	/** Instance of the sqlite adapter */
	PWSQLiteAdapter						adapter;
	/** Cursor used for the db */
	Cursor								cursor;
	/** String Display selected Location */
	private static String				selectedName	= "";
	/** Address of the selected Location */
	private static String				selectedStreet	= "";
	/** Progress Dialog Box */
	ProgressDialog						progressDialog;
	/** Intent for calling new and diff screens */
	Intent								intent;
	/** Uses this context for alertboxes and dialogs */
	Context								thisContext;
	/** String to hold the error message */
	private String							errorMessage;
	/** Tab id of this screen */
	private final int					thisTabId	= 3;
	/** TextView that holds the last updated value */
	private TextView						lastUpdateTextView;
	/** Last Updated textview. Blank if never updated */
	private static String				lastUpdated;
	/** TextView on top of the screen displaying the signed in user */
	private TextView					signedInAs;
	/** TextView contains the selected string */
	private TextView					selectedStreetTextView;
	/** Used to hold response from server */
	private String						responseString;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = this;
		PWUtils.lastActiveTab = thisTabId;
		adapter = new PWSQLiteAdapter(this);
		
		setContentView(R.layout.screen_setup);
		signedInAs = (TextView) findViewById(R.id.signedInAsTextView);
		signedInAs.setText(PWUtils.userSignedIn);
		// Pending offline check-ins are sent before any location data is loaded.
		if(PWUtils.isOnline(thisContext))
		{
			PWUtils.doOfflineCheckin(adapter, thisContext);
		}
		
		// Locations come from the server only when callReservation is set; otherwise they come
		// from the database.
		if(PWUtils.callReservation)
		{
			getAllLocations();
		}
		else
		{
			getLocationsOffline();
			getListingsOffline();
		}
		adapter.close();
		
		Button latestReservationButton = (Button)findViewById(R.id.latestReservationButton);
		latestReservationButton.setOnClickListener(latestReservationListener);
		
		Button logoutButton = (Button) findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(logoutListener);
		
		// A QR code error left by the scan tab is shown when this tab is created.
		if(!PWUtils.sErrorCodeMap.isEmpty())
		{
			if("QR_Code_Error".equals(PWUtils.sErrorCodeMap.get("qrcodeError")))
			{
				PWUtils.buildQRCodeError(thisContext);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PWUtils.lastActiveTab = thisTabId;
		// lastUpdated and selectedName are static, so they keep their values when this activity is
		// recreated in the same process.
		if(!(PWUtils.isNullOrEmptyString(lastUpdated)))
		{
			lastUpdateTextView = (TextView) findViewById(R.id.lastUpdatedTextView);
			lastUpdateTextView.setText(lastUpdated);
		}
		if(!(PWUtils.isNullOrEmptyString(selectedName)))
		{
			selectedStreetTextView = (TextView) findViewById(R.id.selectedStreetLabelTextView);
			selectedStreetTextView.setText(selectedName);
		}
		if(PWUtils.callReservation)
		{
			getAllLocations();
		}
		else
		{
			getLocationsOffline();
			getListingsOffline();
		}
		if(!PWUtils.isOnline(thisContext))
		{
			getLocationsOffline();
			getListingsOffline();
		}
		
		Log.d(TAG, "Length of locations : " + PWUtils.sLocationsList.size());
		// With no locations, a non-cancelable dialog offers only logout or the store page.
		if(PWUtils.sLocationsList.size() == 0)
		{
			AlertDialog.Builder	builder	= new AlertDialog.Builder(this);
			builder.setTitle					(R.string.noLocationsTitle);
			builder.setMessage					(R.string.noLocations);
			builder.setCancelable				(false);
			builder.setNegativeButton("Logout", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					logout();
				}
			});
			builder.setNeutralButton(R.string.noLocationsButton, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.eldezo.driverApp"));
					startActivity(intent);
				}
			});
			builder.show();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(adapter != null)
		{
			adapter.close();
		}
		if(cursor != null)
		{
			cursor.close();
		}
	}
	
	/**
	 * This method is used to delete all the data in the tables on logout
	 * 
	 */
	private void clearTablesOnLogout()
	{
		adapter.openToWrite();
		adapter.clearAllOnLogout();
		adapter.close();
	}
	
	/**
	 * Called when user selects logout
	 */
	private void logout()
	{
		// In-memory state is cleared before the tables, then the login screen is started.
		PWUtils.sUserKeys.clear();
		PWUtils.sErrorCodeMap.clear();
		PWUtils.noReservations = false;
		clearTablesOnLogout();
		intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Gets the list of locations in the database to display on the setup screen
	 */
	private void getLocationsOffline()
	{
		adapter.openToRead();
		cursor = adapter.getAllLocations();
		
		// Cleared before filling. sLocationsData is keyed by address, so rows with the same
		// address keep only the last one.
		PWUtils.sLocationsList.clear();
		if (cursor.moveToFirst())
		{
			// Expected column order is id, name, address, city, state, selected.
			boolean itemAdded = cursor.moveToFirst();
			while (itemAdded)
			{
				Location locData = new Location();
				locData.setId(cursor.getInt(0));
				locData.setName(cursor.getString(1));
				locData.setAddress(cursor.getString(2));
				locData.setCity(cursor.getString(3));
				locData.setState(cursor.getString(4));
				locData.setSelected(cursor.getInt(5));
				
				PWUtils.sLocationsList.add(locData);
				PWUtils.sLocationsData.put		(locData.getAddress(), locData);
				
				itemAdded = cursor.moveToNext();
			}
		}
		if(adapter != null)
		{
			adapter.close();
		}
		if(cursor != null)
		{
			cursor.close();
		}
		populateLocations();
	}
	
	/**
	 * Drops the listings table and inserts a fresh list of listings data
	 * in the database table
	 */
	private void insertAllListings()
	{
		adapter.openToWrite();
		try
		{
			// The table is dropped before inserting. Entries whose error is "No locations." are
			// not stored.
			adapter.dropTable(PWSQLiteAdapter.DB_TABLE_LISTINGS);
			for(Listing listingItem : PWUtils.sUpcomingReservationsList)
			{
				if(! "No locations.".equals(listingItem.getError()))
				{
					adapter.insertListings(PWUtils.getFormattedDate(), listingItem);
				}
			}
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
		cancelProgressDialog();
		adapter.close();
	}
	
	/**
	 * Get listings data from sqlite that is associated with a location
	 */
	private void getListingsOffline()
	{
		String lastLocation = null;
		
		adapter.openToRead();
		//check the location that was previously selected
		cursor = adapter.getLastSelectedLocation();
		if(cursor.moveToFirst())
		{
			boolean itemAdded = cursor.moveToFirst();
			while (itemAdded)
			{
				lastLocation = cursor.getString(0);
				itemAdded = cursor.moveToNext();
			}
		}
		// Cached listings load only when the stored selection matches selectedStreet, ignoring
		// case. A null lastLocation never matches, and the list is then left unchanged.
		if(selectedStreet.equalsIgnoreCase(lastLocation))
		{
			cursor.close();
			cursor = adapter.getAllListings();
			PWUtils.sUpcomingReservationsList.clear();
			if (cursor.moveToFirst())
			{
				boolean itemAdded = cursor.moveToFirst();
				while (itemAdded)
				{
					Listing listing = new Listing();
					listing.setTitle(cursor.getString(0));
					// Date and count are stored as text. A non-numeric value throws
					// NumberFormatException.
					listing.setDate(Long.parseLong(cursor.getString(1)));
					listing.setEvent_id(cursor.getString(2));
					listing.setLocation_id(cursor.getString(3));
					listing.setReslist_url(cursor.getString(4));
					listing.setCount(Integer.parseInt(cursor.getString(5)));
					listing.setAmount(cursor.getString(6));
					
					PWUtils.sUpcomingReservationsList.add(listing);
					itemAdded = cursor.moveToNext();
				}
			}
		}
		if(adapter != null)
		{
			adapter.close();
		}
		if(cursor != null)
		{
			cursor.close();
		}
	}
	
	/**
	 * Creates the drop table for the location table and insert a fresh list of location data
	 * in the database table
	 */
	private void insertAllLocations()
	{
		adapter.openToWrite();
		try
		{
			// If getFormattedDate throws, the remaining locations are not inserted. The dialog is
			// still cancelled and the adapter closed.
			adapter.dropTable(PWSQLiteAdapter.DB_TABLE_LOCATIONS);
			for(Location locData : PWUtils.sLocationsList)
			{
				adapter.insertLocations(PWUtils.getFormattedDate(), locData);
			}
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
		cancelProgressDialog();
		adapter.close();
	}
	
	/**
	 * Update selected location
	 */
	private void updateLocationSelected()
	{
		adapter.openToWrite();
		// The reset comes first so at most one location stays marked as selected.
		adapter.resetLocationSelected();
		adapter.updateLocationSelected(PWUtils.sLocationsData.get(selectedStreet));
		adapter.close();
	}
	
	/**
	 * Creates the drop table for the reservations table and insert a fresh list of reservations data
	 * in the database table
	 */
	private void insertReservations()
	{
		adapter.openToWrite();
		//Reservations table is always dropped and reloaded
		adapter.dropTable(PWSQLiteAdapter.DB_TABLE_RESERVATIONS);
		for(Reservation reservationItem : PWUtils.sReservationsList)
		{
			adapter.insertReservations(reservationItem);
		}
		cancelProgressDialog();
		adapter.close();
	}

	/**
	 * Populates tablelayout with data about locations i.e, 
	 * all the rows of a TableLayout
	 */
	private void populateLocations()
	{
		TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		// A child after the heading row means location rows were added before
		View headingView = tableLayout.getChildAt(1);
		
		if(headingView != null)
		{
			int totalRows = tableLayout.getChildCount();
			tableLayout.removeViews(1, totalRows - 1);
		}
		
		if(!PWUtils.isNullOrEmptyList(PWUtils.sLocationsList))
		{
			for(Location loc : PWUtils.sLocationsList)
			{
				// Once set, noReservations makes rows show the error text and stay unclickable. It
				// is not reset here.
				if("No locations.".equals(loc.getError()))
				{
					PWUtils.noReservations = true;
				}
				generateTable(tableLayout, loc);
			}
		}
	}
	
	/**
	 * Generates the parent tablerow for the tablelayout
	 * 
	 * @param tableLayout	- the tablelayout to add the row to
	 * @param location	- the location instance to display
	 */
	private void generateTable(TableLayout tableLayout, Location location)
	{
		TableRow outerRow = new TableRow(this);
		TableLayout leftTable			= new TableLayout(this);
		TableLayout rightTable					= new TableLayout(thisContext);
		
		// The tick column stays hidden unless this location is the selected one.
		rightTable.setVisibility(TableLayout.INVISIBLE);
		
		TableRow firstLeftRow		= new TableRow(this);
		TableRow secondLeftRow	= new TableRow(this);
		TableRow firstRightRow				= new TableRow(thisContext);

		// 100 by 50 pixels.
		TableRow.LayoutParams ivParm			= new TableRow.LayoutParams(100,50);// fill exactly the size of the table entry and squash the image into it
		
		TextView firstTextView			= new TextView(this);
		TextView lastTextView			= new TextView(this);
		ImageView imageView = new ImageView(thisContext);
		
		imageView.setLayoutParams(ivParm);
		imageView.setImageResource(R.drawable.btn_check);
		
		// A row marked selected (1) restores the selected id, name and street, and allows tab
		// switching.
		if(location.getSelected() == 1)
		{
			PWUtils.selectedLocationId = location.getId();
			PWUtils.canSwitchTabs = true;
			rightTable.setVisibility(TableLayout.VISIBLE);
			selectedName = location.getName();
			selectedStreet = location.getAddress();
		}
		
		// rows of the left table
		firstTextView.setTextAppearance(this, R.style.UpperTextView);
		firstTextView.setTypeface(null, Typeface.BOLD);
		if(PWUtils.noReservations)
		{
			firstTextView.setText(location.getError());
		}
		else
		{
			firstTextView.setText(location.getName());
		}
		
		// definitely needed
		firstTextView.setSingleLine(false);
		
		// add to first row
		firstLeftRow.addView(firstTextView);
		
		//Textview for the address line
		lastTextView.setTextAppearance(this, R.style.LowerTextView);
		if(PWUtils.noReservations)
		{
			lastTextView.setText(location.getError());
		}
		else
		{
			lastTextView.setText(location.getAddress());
		}
		
		// definitely needed
		lastTextView.setSingleLine(false);
		// add to second row
		secondLeftRow.addView(lastTextView);
		
		//add both rows to the table
		leftTable.addView(firstLeftRow);
		leftTable.addView(secondLeftRow);
		
		//add tick to the right TableLayout
		firstRightRow.addView(imageView);
		firstRightRow.setGravity(Gravity.CENTER_HORIZONTAL);
		//add row to the rightTable layout
		rightTable.addView(firstRightRow);
		
		// add both Left and Right Tables to the Parent TableRow
		outerRow.addView(leftTable);
		outerRow.addView(rightTable);
		
		//set on click listener if there are locations available
		if(!PWUtils.noReservations)
		{
			// Rows are clickable only when locations exist.
			outerRow.setOnClickListener(this);
		}
		outerRow.setBackgroundResource(R.layout.upper_textview_border);
		
		// add the parent tablerow component to the tablelayout
		tableLayout.addView(outerRow);
		
		tableLayout.setBackgroundResource(R.layout.location_textview_border);
	}
	
	/**
	 * Calls the latest reservation concurrent task
	 */
	View.OnClickListener latestReservationListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new AsyncTask<Object, Object, Object>() 
			{
				@Override
				protected void onPreExecute()
				{
				}

				@Override
				protected Object doInBackground(Object... params)
				{
					// The flag is set and the locations are loaded from the server here, off the
					// UI thread.
					if(! PWUtils.noReservations)
					{
						PWUtils.callReservation = true;
						getAllLocations();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result)
				{
					if(PWUtils.noReservations)
					{
						cancelProgressDialog();
					}
				}
			}.execute((Object[]) null);
		}
	};
	
	/**
	 * View.OnClickListener for the Logout button
	 */
	View.OnClickListener logoutListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			logout();
		}
	};
	
	/**
	 * Switches the tabs after the a location is selected
	 */
	private void callScanView()
	{
		cancelProgressDialog();
		PWUtils.switchTabs(this,0);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Cancel the Progress Dialog
	 */
	private void cancelProgressDialog()
	{
		if(progressDialog != null)
		{
			progressDialog.cancel();
		}
	}
	
	/**
	 * Gets a list of all locations and calls other methods to display them 
	 * ot insert in database if required
	 */
	private void getAllLocations()
	{
		String URL = PWUtils.getURLForAllLocations();
		responseString = PWUtils.genericHttpCall(URL, this);
		
		if(PWUtils.hasErrorCode(responseString))
		{
			Log.e(TAG, "Download error: " + responseString);
			PWUtils.buildDownloadError(this);
			cancelProgressDialog();
		}
		else
		{
			PWJSONUtils.getAllLocations(responseString);
			// Reset so the next resume reads locations from the database.
			PWUtils.callReservation = false;
			insertAllLocations();
			// The screen is updated on the UI thread, also when the refresh runs this in the background
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					populateLocations();
					
					try
					{
						if(lastUpdateTextView == null)
						{
							lastUpdateTextView = (TextView) findViewById(R.id.lastUpdatedTextView);
						}
						lastUpdateTextView.setText("Last Updated " + PWUtils.getFormattedDate());
						lastUpdated = lastUpdateTextView.getText().toString();
					}
					catch(ParseException e)
					{
						e.printStackTrace();
					}
				}
			});
			cancelProgressDialog();
		}
	}
	
	/**
	 * Gets the upcoming reservations for the selected location and stores them
	 * 
	 * @return true if the reservations were loaded and the scan tab was shown
	 */
	private boolean getUpcomingReservations()
	{
		boolean result = false;
		PWUtils.selectedLocationId = 0;
		// selectedStreet must be an address key in sLocationsData, or get returns null and getId
		// throws NullPointerException.
		PWUtils.selectedLocationId = PWUtils.sLocationsData.get(selectedStreet).getId();
		
		String URL = PWUtils.getURLForUpcomingReservationsByLocId(PWUtils.selectedLocationId);
		responseString = PWUtils.genericHttpCall(URL, this);
		if(PWUtils.hasErrorCode(responseString))
		{
			PWUtils.buildDownloadError(this);
			cancelProgressDialog();
			result = false;
		}
		else
		{
			PWJSONUtils.getUpcomingReservations(responseString);
			PWUtils.callReservation = false;
			if(!PWUtils.isNullOrEmptyList(PWUtils.sUpcomingReservationsList))
			{
				// An error on the first listing shows that message, and the method returns false
				// without storing anything.
				if(!PWUtils.isNullOrEmptyString(PWUtils.sUpcomingReservationsList.get(0).getError()))
				{
					errorMessage = PWUtils.sUpcomingReservationsList.get(0).getError();
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							buildNoReservationsError();
						}
					});
					result = false;
				}
				else
				{
					insertAllListings();
					// Shown on the UI thread, as this runs in the background
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								if(lastUpdateTextView == null)
								{
									lastUpdateTextView = (TextView) findViewById(R.id.lastUpdatedTextView);
								}
								lastUpdateTextView.setText("Last Updated " + PWUtils.getFormattedDate());
								lastUpdated = lastUpdateTextView.getText().toString();
							}
							catch(ParseException e)
							{
								e.printStackTrace();
							}
						}
					});
					
					// Only the first listing's reservation list is fetched.
					String reslist_url = PWUtils.sUpcomingReservationsList.get(0).getReslist_url();
					
					getAllReservations(reslist_url);
					
					PWUtils.sReservationsList.clear();
					if(!PWUtils.isNullOrEmptyList(PWUtils.sListingsList))
					{
						// Only the first entry of sListingsList is used. Reservations without an
						// id are skipped.
						for(Reservation reservation : PWUtils.sListingsList.get(0).getReservations())
						{
							if(reservation.getId() != null)
							{
								getReservationById(reservation.getId());
							}
						}
						insertReservations();
					}
					
					// responseString holds the last HTTP response, so success depends on the final
					// call made above.
					if(!PWUtils.hasErrorCode(responseString))
					{
						result = true;
						callScanView();
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the reservations of a listing
	 * 
	 * @param reslist_url	- the reservation list url of the listing
	 */
	private void getAllReservations(String reslist_url)
	{
		String URL = PWUtils.getURLForReservationsByListing(reslist_url);
		responseString = PWUtils.genericHttpCall(URL, this);
		if(PWUtils.hasErrorCode(responseString))
		{
			PWUtils.sListingsList.clear();
			PWUtils.buildDownloadError(this);
			cancelProgressDialog();
		}
		else
		{
			PWJSONUtils.getReservationList(responseString);
			PWUtils.callReservation = false;
		}
	}
	
	/**
	 * Gets a single reservation by its id
	 * 
	 * @param reservationId	- the id of the reservation
	 */
	private void getReservationById(String reservationId)
	{
		// 0 is passed as the location id for lookups by reservation id.
		String URL = PWUtils.getURLForReservations(reservationId, 0);
		responseString = PWUtils.genericHttpCall(URL, this);
		if(PWUtils.hasErrorCode(responseString))
		{
			PWUtils.buildDownloadError(this);
			cancelProgressDialog();
		}
		else
		{
			PWJSONUtils.getReservationByResId(responseString);
		}
	}
	
	/**
	 * When a new location is selected this task gets the reservations associated with that
	 * location
	 */
	private class LatestReservationTask extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected Object doInBackground(Object... params)
		{
			// Closes the database handles, then, online, loads the location's data here, off the
			// UI thread. null means offline.
			if(adapter != null)
			{
				adapter.close();
			}
			if(cursor != null)
			{
				cursor.close();
			}
			//check the network status
			if(PWUtils.isOnline(thisContext))
			{
				//Get the upcoming reservation for the selected location
				return getUpcomingReservations();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if(result != null)
			{
				//The upcoming reservations of the selected location were loaded in doInBackground
				if((Boolean) result)
				{
					// The selection is saved only after reservations load. On failure, lists and
					// rows are rebuilt from the database.
					updateLocationSelected();
				}
				else
				{
					getLocationsOffline();
					getListingsOffline();
				}
			}
			else
			{
				getLocationsOffline();
				getListingsOffline();
				// Offline, the scan tab opens with whatever data is cached.
				callScanView();
			}
		}
		
	}
	
	/**
	 * Creates a dialog box which displays the error message after a call
	 * to latest reservation
	 */
	private void buildNoReservationsError()
	{
		AlertDialog.Builder	builder	= new AlertDialog.Builder(this);
		builder.setTitle					(R.string.error);
		builder.setMessage					(errorMessage);
		builder.setCancelable				(false);
		builder.setNeutralButton(R.string.errorButton, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				cancelProgressDialog();
			}
		});
		builder.show();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		if(v instanceof TableRow)
		{
			TableRow outerRow = (TableRow) v;
			// Relies on the layout built by generateTable: child 0 holds the name and address
			// rows, child 1 the tick table.
			TableLayout leftTable = (TableLayout) outerRow.getChildAt(0);
			TableLayout rightTable = (TableLayout) outerRow.getChildAt(1);
			rightTable.setVisibility(TableLayout.VISIBLE);
			
			TableRow firstLeftRow = (TableRow) leftTable.getChildAt(0);
			TableRow lastLeftRow = (TableRow) leftTable.getChildAt(1);
			
			TextView locationName = (TextView) firstLeftRow.getChildAt(0);
			TextView locationAddress = (TextView) lastLeftRow.getChildAt(0);
			
			selectedName = locationName.getText().toString();
			// The displayed address becomes selectedStreet, which getUpcomingReservations uses as
			// the sLocationsData key.
			selectedStreet = locationAddress.getText().toString();
			PWUtils.canSwitchTabs = true;
			new LatestReservationTask().execute((Object[]) null);
		}
	}
}
