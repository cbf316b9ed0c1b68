/*
 * A tab that lists reservations and shows one at a time in a web view, swapping layouts inside
 * this one activity; lastView records which layout is on screen. onCreate uploads pending offline
 * check-ins when online, then loads the stored reservations. onResume acts on scanner output:
 * PWUtils.sJsonString when online, or PWUtils.offLineScanResId offline. Typed search text goes
 * through SearchTask, and server results come back through the static PWUtils.sReservationsList. A
 * check-in started from the page reaches the OnCheckInListener through PWJSInterface, which posts
 * it to the server or stores it for later upload.
 */
package com.eldezo.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eldezo.R;
import com.eldezo.beans.Reservation;
import com.eldezo.utils.CustomReservationAdapter;
import com.eldezo.utils.OnCheckInListener;
import com.eldezo.utils.OnTabReselectListener;
import com.eldezo.utils.PWConstant;
import com.eldezo.utils.PWJSInterface;
import com.eldezo.utils.PWJSONUtils;
import com.eldezo.utils.PWSQLiteAdapter;
import com.eldezo.utils.PWUtils;

import java.util.List;

public class ReservationsActivity extends ActivityGroup implements OnTabReselectListener {
	
	private ListView parkingListView;
	private CustomReservationAdapter customAdapter;
	private EditText searchEditText;
	String responseString;
	Context thisContext;
	Reservation reservation;
	PWSQLiteAdapter adapter;
	Cursor cursor;
	Intent intent;
	int itemSelected;
	/**
	 * "Reservation" while details are shown and "List" after going back; onBackPressed rebuilds
	 * the list only in the first case.
	 */
	String lastView;
	WebView webView;
	String name, email, phone;
	String status, rid;
	boolean mCheckin;
	long mStart, mEnd;
	String duration;
	String locationName;
	String locationAddress;
	int tabNum;
	/**
	 * After a server fetch this is the same object as PWUtils.sReservationsList, so clearing that
	 * static list also empties this one.
	 */
	private List<Reservation> mReservationList;
	String href;
	private static final String TAG = "ReservationsActivity";
	/**
	 * The newest search task; each new keystroke cancels the previous one before starting another.
	 */
	private SearchTask mSearchTask;
	
	/**
	 * Written to PWUtils.lastActiveTab in onCreate and onResume.
	 */
	private final int thisTabId = 1;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_reservations);
		parkingListView = (ListView) findViewById(android.R.id.list);
		parkingListView.setVisibility(View.VISIBLE);
		thisContext = this;
		adapter = new PWSQLiteAdapter(this);
		// Only when checkin page button clicked, this value is true
		PWUtils.toggleCheckin = false;
		
		// Last active tab
		PWUtils.lastActiveTab = thisTabId;
		
		// If offline checkin values are already available then upload them before loading the list
		if(PWUtils.isOnline(thisContext))
		{
			PWUtils.doOfflineCheckin(adapter, thisContext);
		}
					
		mReservationList = PWUtils.getAllReservationsFromDB(adapter, "");
		adapter.close();
		
		parkingListView.setOnItemClickListener(viewParkingListener);
		customAdapter = new CustomReservationAdapter(this, R.layout.screen_reservation_list_text_view, mReservationList);
		parkingListView.setAdapter(customAdapter);
		
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.setVisibility(View.VISIBLE);
		searchEditText.addTextChangedListener(textWatcher);
		
		/* Show error message from the scanner application */
		if(!PWUtils.sErrorCodeMap.isEmpty() && "QR_Code_Error".equals(PWUtils.sErrorCodeMap.get("qrcodeError"))) {
			PWUtils.buildQRCodeError(thisContext);
		}
	}

	// Reads the scanned data when the activity resumes
	@Override
	protected void onResume() {
		super.onResume();
		// Set once scanned server data has been handled, so the offline lookup below is skipped.
		boolean fromServer = false;
		
		PWUtils.lastActiveTab = this.thisTabId;
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		if(searchEditText != null) {
			searchEditText.setVisibility(View.VISIBLE);
			// Appending restores the last search only when the field is empty, and the append
			// fires the text watcher added in onCreate, which starts a search.
			if(PWUtils.isNullOrEmptyEditText(searchEditText)) searchEditText.append(PWUtils.searchString);	
		}
		
		mReservationList = PWUtils.getAllReservationsFromDB(adapter, "");
		
		if(PWUtils.isOnline(thisContext) && !PWUtils.isNullOrEmptyString(PWUtils.sJsonString)) {
			try {
				// Cleared before parsing, so the static list the parser fills holds only the
				// scanned reservation.
				PWUtils.sReservationsList.clear();
				PWJSONUtils.getReservationByResId(PWUtils.sJsonString);
				
				if(!PWUtils.isNullOrEmptyList(PWUtils.sReservationsList)) {
					mReservationList = PWUtils.sReservationsList;
				}
				adapter.close();
				PWUtils.sJsonString = ""; // Reset string so that if user presses back button then scanned data will not be retrieved.
				
				// Invalid API keys - for this case just show the reservations of the listing, in the list
				if("Invalid API keys.".equals(mReservationList.get(0).getError())) {
					if(!PWUtils.isNullOrEmptyList(PWUtils.sListingsList)) {
						// Setting lastView first makes onBackPressed rebuild the list layout. The
						// list is then replaced by the first listing's reservations that have an
						// id.
						lastView = "Reservation";
						onBackPressed();
						mReservationList = PWUtils.createNewList();
						for(Reservation temp:PWUtils.sListingsList.get(0).getReservations()) {
							if(temp.getId() != null) {
								mReservationList.add(temp);
							}
						}
						customAdapter = new CustomReservationAdapter(this, R.layout.screen_reservation_list_text_view, mReservationList);
						parkingListView.setAdapter(customAdapter);
					}
				} else {
					if(!PWUtils.isNullOrEmptyList(mReservationList)) {
						// fromScan true lets the details view check the reservation in
						// automatically or warn that it was used.
						showReservationDetails(mReservationList.get(0), true);
					}
				}
				fromServer = true; // Data retrieved from server
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// If offline then retrieve based on offline res_id
		if(!fromServer && !PWUtils.isNullOrEmptyString(PWUtils.offLineScanResId)) {
			// Offline scans are looked up in the local database by the reservation id that the
			// scanner saved.
			Reservation reservation = PWUtils.getOfflineReservation(PWUtils.offLineScanResId, adapter); 
			showReservationDetails(reservation,true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(adapter!=null)
			adapter.close();
		if(cursor!=null){
			cursor.close();
		}
		
	}

	@Override
	protected void onStop() {
		if(cursor!=null)
			cursor.deactivate();
		super.onStop();
	}

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			// Cleared on every edit; each branch below refills the list or reads the database
			// instead.
			PWUtils.sReservationsList.clear();

			if(!PWUtils.isNullOrEmptyEditText(searchEditText)) {
				// cancel(false) does not interrupt the sleep; the task checks isCancelled after
				// waiting, and a cancelled task never reaches onPostExecute.
				if(mSearchTask != null && !mSearchTask.isCancelled()) mSearchTask.cancel(false);
				PWUtils.searchString = s.toString();
				mSearchTask = new SearchTask();
				mSearchTask.execute(new String[] {PWUtils.searchString});
			} else {
				PWUtils.searchString = "";
				// A search still waiting to run is for text that is gone
				if(mSearchTask != null && !mSearchTask.isCancelled()) mSearchTask.cancel(false);
				
				if(!PWUtils.isOnline(thisContext)) {
					mReservationList = PWUtils.getAllReservationsFromDB(adapter, "");
				} else {
					if (!PWUtils.isNullOrEmptyList(PWUtils.sListingsList)) {
						// The reservations are fetched off the UI thread; the list shows them once they are in
						new AsyncTask<Object, Object, Object>() {
							@Override
							protected Object doInBackground(Object... params) {
								// Fetches each reservation of the first listing by id; each
								// response, or a no-results placeholder, is appended to
								// PWUtils.sReservationsList.
								for (Reservation li:PWUtils.sListingsList.get(0).getReservations()) {
									getReservationList(li.getId());
								}
								return null;
							}

							@Override
							protected void onPostExecute(Object result) {
								// Done reading from sListingsList as it has all the details that we need
								mReservationList = PWUtils.sReservationsList; 
								customAdapter = new CustomReservationAdapter(ReservationsActivity.this, R.layout.screen_reservation_list_text_view, mReservationList);
								parkingListView.setAdapter(customAdapter);
							}
						}.execute((Object[]) null);
						// Returning here keeps the code below from setting an adapter on the list
						// before the background fetch has filled it.
						return;
					} else {
						// Handle case for reservations that haven't been loaded at runtime yet
						mReservationList = PWUtils.getAllReservationsFromDB(adapter, "");
					}
				}
			}
						
			customAdapter = new CustomReservationAdapter(ReservationsActivity.this, R.layout.screen_reservation_list_text_view, mReservationList);
			parkingListView.setAdapter(customAdapter);
		}
	};
	
	AdapterView.OnItemClickListener viewParkingListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		itemSelected = position;
		// position indexes mReservationList, the list the current adapter was built from.
		if(!PWUtils.isNullOrEmptyList(mReservationList)) showReservationDetails(mReservationList.get(position), false);
		}
	};
	


	@Override
	public void onBackPressed() {
		PWUtils.toggleCheckin = false;
		if("Reservation".equals(lastView)) {
			setContentView(R.layout.screen_reservations);
			parkingListView = (ListView) findViewById(android.R.id.list);
			parkingListView.setVisibility(View.VISIBLE);
			mReservationList = PWUtils.getAllReservationsFromDB(adapter, "");
			parkingListView.setOnItemClickListener(viewParkingListener);
			customAdapter = new CustomReservationAdapter(this, R.layout.screen_reservation_list_text_view, mReservationList);
			parkingListView.setAdapter(customAdapter);
			searchEditText = (EditText) findViewById(R.id.searchEditText);
			searchEditText.setVisibility(View.VISIBLE);
			searchEditText.addTextChangedListener(textWatcher);
			searchEditText.append(PWUtils.searchString);
			lastView = "List";
		} 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig); 
	}
	
	/** Shows the details of a reservation in the web view **/
	private void showReservationDetails(Reservation reservation, boolean fromScan) {
		if(reservation!= null) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		LayoutInflater inflater = (LayoutInflater) thisContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LinearLayout myView = (LinearLayout)inflater.inflate(R.layout.screen_reservations, null);
	    parkingListView = (ListView) myView.findViewById(android.R.id.list);
	    parkingListView.setVisibility(View.INVISIBLE);
	    searchEditText = (EditText) myView.findViewById(R.id.searchEditText);
	    searchEditText.setVisibility(View.INVISIBLE);
	    setContentView(R.layout.screen_details);
		webView = (WebView) findViewById(R.id.webView);
		webView.setVisibility(View.VISIBLE);
		lastView = "Reservation";
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		//Get data
		rid = reservation.getId();
		final long mStart = reservation.getStart();
		final long mEnd = reservation.getEnd();
		final String destinationId = reservation.getLocation_id();
		PWUtils.getStatus(reservation.getStatus(), reservation.isCheckin(), destinationId, reservation.getStart(), reservation.getEnd());
		
		// Check-in URL for this reservation id, posted to later by the check-in listener.
		href = PWUtils.getURLForCheckin(rid);
		
		final String webView_html = reservation.getWebview_html();
		PWJSInterface jsInterface = new PWJSInterface(webView);
	    webView.addJavascriptInterface(jsInterface, "jsinterface");
	    String customHtml = PWUtils.buildWebView(reservation.getWebview_html());
		// With assets as the base URL, relative references in the generated HTML resolve to the
		// app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/",customHtml, "text/html", "UTF-8", null);
		jsInterface.setOnCheckInListener(new OnCheckInListener() {
			
			@Override
			public void setStatus(String statusString, String checkin, String device_location_id, String start, String end) {
								
				try{
					// Acts only on a "valid" status with checkin equal to 1; a checkin value that
					// is not a number throws NumberFormatException, which the catch absorbs.
					if("valid".equals(statusString) && Integer.parseInt(checkin) == 1) {
						PWUtils.toggleCheckin = true;
						// The page is rebuilt with the checked-in state before the server is
						// contacted, so it changes even when offline.
						PWUtils.getStatus(statusString, true, destinationId, mStart, mEnd);
						String customHtml = PWUtils.buildWebView(webView_html);
						webView.loadDataWithBaseURL("file:///android_asset/",customHtml, "text/html", "UTF-8", null);
						String response = PWUtils.isOnline(thisContext) ? PWUtils.genericHttpPostCall(href, thisContext) : ""; // href will have end point and resid embedded in it
						if (!PWUtils.hasErrorCode(response)){
							Reservation reservation = PWJSONUtils.getReservation(response);
							PWUtils.updateReservation(reservation, adapter);
						} else {
							// Offline, or the API did not take it: store the check in for later upload
							PWUtils.insertOfflineCheckin(adapter, rid, customHtml);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		/* Check in automatically once the scanned page has loaded */
		if(fromScan && customHtml != null && customHtml.contains(PWUtils.statusCheckin)) {
			try {
				webView.setWebViewClient(new WebViewClient(){
					@Override
					public void onPageFinished(WebView view, String url) {
						webView.setWebViewClient(null);
						webView.loadUrl("javascript:callSetStatus();");
				   } 
				});
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/* Show used ticket alert message from scanner */
		if(fromScan && customHtml != null && customHtml.contains(PWUtils.statusUsed)) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error);
				builder.setMessage("Sorry, this parking spot is used already");
				builder.setPositiveButton(R.string.errorButton, null);
				builder.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	  }
	}
	
	/** Get the reservations for a reservation id and add them to the reservations list **/
	private void getReservationList(String reservationId) {
		// Asks for page 0 of the results; an error response adds a single NO_RESULTS placeholder
		// so the list shows a message instead of being empty.
		String URL = PWUtils.getURLForReservations(reservationId, 0);
		responseString = PWUtils.genericHttpCall(URL, thisContext);
		if(PWUtils.hasErrorCode(responseString)) {
			reservation = new Reservation();
			reservation.setCustomer_name(PWConstant.NO_RESULTS);
			PWUtils.sReservationsList.add(reservation);
		} else PWJSONUtils.getReservationByResId(responseString);
	}
	
	/** Get the searched list of reservations for a location **/
	private void getReservationListBySearch(String search_key) {
		String URL = PWUtils.getURLForSearch(search_key);
		responseString = PWUtils.genericHttpCall(URL, thisContext);
		if(PWUtils.hasErrorCode(responseString)) {
			reservation = new Reservation();
			reservation.setCustomer_name(PWConstant.NO_RESULTS);
			PWUtils.sReservationsList.add(reservation);
		} else PWJSONUtils.getReservationByResId(responseString);
	}
	
	@Override
	public void onTabReselect() {
		onBackPressed();
	}
		
	/**
	 * Debounces search. The wait depends on the network type: 500 ms on wifi, 1000 ms on mobile,
	 * and no wait for any other type. The server is searched in the background, while the offline
	 * database search runs in onPostExecute.
	 */
	private class SearchTask extends AsyncTask<String, Integer , Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			if((params.length > 0 && !PWUtils.isNullOrEmptyString(params[0]))) {
				
				try{
					// Wait 500 - 1000 milli secs so that user gets to type the search string before the server request happens
					if("wifi".equals(PWUtils.getNetWorkInfo(thisContext))){
						Thread.sleep(500);
					} else 
					if("mobile".equals(PWUtils.getNetWorkInfo(thisContext))){
						Thread.sleep(1000);
					}
	
					if(!isCancelled()) {
						// Online, the server is searched here, off the UI thread
						if(PWUtils.isOnline(thisContext)) {
							getReservationListBySearch(PWUtils.searchString);
						}
						// Returns true even when offline, so that onPostExecute runs the database
						// search.
						return true;
					}
				} catch(InterruptedException e){
					e.printStackTrace();		
				}
			} 

			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result != null && result) {
				if(!PWUtils.isOnline(thisContext)) {
					// Offline, the search runs on the stored reservations
					mReservationList.clear();
					// The list is cleared before being replaced, which also empties
					// PWUtils.sReservationsList when the two are the same object.
					mReservationList = PWUtils.getAllReservationsFromDB(adapter, PWUtils.searchString);
					// An empty offline result is shown as one NO_RESULTS row, the same way as a
					// server error.
					if(PWUtils.isNullOrEmptyList(mReservationList)) {
						reservation = new Reservation();
						reservation.setCustomer_name(PWConstant.NO_RESULTS);
						mReservationList.add(reservation);
					}
				} else {
					// Update from server when online: doInBackground searched it
					mReservationList = PWUtils.sReservationsList;
				}
				
				customAdapter = new CustomReservationAdapter(ReservationsActivity.this, R.layout.screen_reservation_list_text_view, mReservationList);
				parkingListView.setAdapter(customAdapter);
			}
		}
	} // End of search task
}
