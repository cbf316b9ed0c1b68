/*
 * Shows the upcoming reservations in PWUtils.sUpcomingReservationsList as a list. Tapping an entry
 * fetches that entry's reservations on a background task and lists them. Tapping a reservation
 * shows its HTML in a WebView, whose script can report a check-in; the check-in is posted to the
 * server or written to SQLite. Views are swapped by calling setContentView again, and lastView
 * records which one is showing so that back and tab reselection rebuild the right screen. PWUtils
 * static fields (lastActiveTab, toggleCheckin, sReservationsList, sListingsList) carry state
 * between this class and the helpers.
 */
package com.eldezo.activities;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eldezo.R;
import com.eldezo.beans.Reservation;
import com.eldezo.utils.CustomCalendarAdapter;
import com.eldezo.utils.CustomReservationAdapter;
import com.eldezo.utils.OnCheckInListener;
import com.eldezo.utils.OnTabReselectListener;
import com.eldezo.utils.PWJSInterface;
import com.eldezo.utils.PWJSONUtils;
import com.eldezo.utils.PWSQLiteAdapter;
import com.eldezo.utils.PWUtils;

import java.util.List;

public class CalendarActivity extends ActivityGroup implements OnTabReselectListener {
	private static final String TAG = "CalendarActivity";
	/**
	 * Written to PWUtils.lastActiveTab in both onCreate and onResume, so returning to this tab
	 * records it again.
	 */
	private final int thisTabId = 2;
	/**
	 * responseString is shared by getAllReservations and getReservationById, and both run inside
	 * doInBackground, so it holds whichever HTTP response came last.
	 */
	String rid, duration, name, phone, email, status, href, responseString;
	long mStart, mEnd;
	String locationName, locationAddress;
	boolean mCheckin;
	Reservation reservation;
	WebView webView;
	Context thisContext;
	Intent intent;
	/**
	 * Set to "Reservation" while the details WebView is shown and to "Calendar" otherwise; only
	 * onBackPressed reads it.
	 */
	String lastView;
	private ListView calendarListView;
	private ListView reservationListView;
	private CustomCalendarAdapter customAdapter;
	/**
	 * Position of the last tapped calendar entry; onBackPressed passes it to
	 * generateReservationList to rebuild that reservation list.
	 */
	int itemSelected;
	/**
	 * Backs the reservation ListView; viewReservationDetailsListener indexes it by the tapped
	 * position, so it must be the same list given to customResAdapter.
	 */
	private List<Reservation> reservationList;
	private List<Reservation> mReservationList;
	private CustomReservationAdapter customResAdapter;
	/**
	 * Shown when a calendar entry is tapped and dismissed in generateReservationList's
	 * onPostExecute.
	 */
	ProgressDialog dialog;
	/**
	 * Closed in onPause; getAllReservationsOffline calls openToRead before each query, so later
	 * reads reopen it.
	 */
	PWSQLiteAdapter adapter;
	Cursor cursor;
	int tabNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = this;
		// Clears the check-in flag so a new visit starts without a previous check-in.
		PWUtils.lastActiveTab = thisTabId;
		PWUtils.toggleCheckin = false;
		adapter = new PWSQLiteAdapter(this);
		setContentView(R.layout.screen_calendar);
		calendarListView = (ListView) findViewById(android.R.id.list);
		calendarListView.setVisibility(View.VISIBLE);
		calendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog stays up until onPostExecute of the background task dismisses it.
				dialog = ProgressDialog.show(CalendarActivity.this, "",
						"Getting Data. Please wait...", true);
				itemSelected = position;
				generateReservationList(position);
			}
		});

		customAdapter = new CustomCalendarAdapter(this,
				R.layout.screen_calendar_list_text_view, PWUtils.sUpcomingReservationsList);
		calendarListView.setAdapter(customAdapter);
		// PWUtils.doOfflineCheckin is called only when there is a connection.
		if(PWUtils.isOnline(thisContext)){
			PWUtils.doOfflineCheckin(adapter, thisContext);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PWUtils.lastActiveTab = thisTabId;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adapter != null) {
			adapter.close();
		}
		if (cursor != null) {
			cursor.close();
		}

	}

	@Override
	public void onBackPressed() {
		PWUtils.toggleCheckin = false;
		// From the details view, back rebuilds the reservation list for itemSelected, fetching it
		// again when online. From any other view, including the reservation list, it rebuilds the
		// calendar list.
		if ("Reservation".equals(lastView)) {
			generateReservationList(itemSelected);
		} else {
			// Calendar Tab
			setContentView(R.layout.screen_calendar);
			calendarListView = (ListView) findViewById(android.R.id.list);
			calendarListView.setVisibility(View.VISIBLE);
			lastView = "Calendar";
			calendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					dialog = ProgressDialog.show(CalendarActivity.this, "",
							"Getting Data. Please wait...", true);
					itemSelected = position;
					generateReservationList(position);
				}
			});

			customAdapter = new CustomCalendarAdapter(this,
					R.layout.screen_calendar_list_text_view, PWUtils.sUpcomingReservationsList);
			calendarListView.setAdapter(customAdapter);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the URL from the listing's reservation-list URL. On an error code it shows the
	 * download error; otherwise it parses with PWJSONUtils.getReservationList, after which
	 * generateReservationList reads PWUtils.sListingsList.
	 */
	private void getAllReservations(String reslist_url) {
		String URL = PWUtils.getURLForReservationsByListing(reslist_url);
		responseString = PWUtils.genericHttpCall(URL, this);
		if (PWUtils.hasErrorCode(responseString)) {
			PWUtils.buildDownloadError(this);
		} else {
			PWJSONUtils.getReservationList(responseString);
		}
	}

	/**
	 * Returns "error" on an error code so the caller's loop stops at the first failed fetch, and
	 * "" after parsing a good response.
	 */
	private String getReservationById(String reservationId) {
		String URL = PWUtils.getURLForReservations(reservationId, 0);
		responseString = PWUtils.genericHttpCall(URL, this);
		if (PWUtils.hasErrorCode(responseString)) {
			PWUtils.buildDownloadError(this);
			return "error";
		} else {
			PWJSONUtils.getReservationByResId(responseString);
			return "";
		}
	}

	AdapterView.OnItemClickListener viewReservationDetailsListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			reservationListView.setVisibility(View.INVISIBLE);
			setContentView(R.layout.screen_details);
			webView = (WebView) findViewById(R.id.webView);
			webView.setVisibility(View.VISIBLE);
			lastView = "Reservation";
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			reservation = reservationList.get(position);
			rid = reservation.getId();
			// These final locals shadow the mStart/mEnd fields so the anonymous callback captures
			// this reservation's own times.
			final long mStart = reservation.getStart();
			final long mEnd = reservation.getEnd();
			final String destinationId = reservation.getLocation_id();
			// Runs with the stored check-in flag before buildWebView; the callback repeats the
			// call with check-in true before it rebuilds the page.
			PWUtils.getStatus(reservation.getStatus(),
					reservation.isCheckin(), destinationId,
					reservation.getStart(), reservation.getEnd());
			href = PWUtils.getURLForCheckin(rid);
			PWJSInterface jsInterface = new PWJSInterface(webView);
			webView.addJavascriptInterface(jsInterface,
					"jsinterface");
			String customHtml = PWUtils
					.buildWebView(reservation.getWebview_html());
			webView.loadDataWithBaseURL("file:///android_asset/",
					customHtml, "text/html", "UTF-8",
					null);
			final String webView_html = reservation.getWebview_html();

			jsInterface.setOnCheckInListener(new OnCheckInListener() {
				@Override
				public void setStatus(String statusString, String checkin,
						String device_location_id, String start, String end) {
					// Called from the page's script with the check-in result
					try {
						// The callback acts only when the status is "valid" and checkin parses to
						// 1. For example, ("valid","1") checks in and ("valid","0") does nothing.
						// A non-numeric checkin throws NumberFormatException, which the catch
						// below absorbs.
						if (("valid".equals(statusString))
								&& (Integer.parseInt(checkin) == 1)) {
							PWUtils.toggleCheckin = true;
							PWUtils.getStatus(statusString, true,
									destinationId, mStart, mEnd);
							String customHtml = PWUtils
									.buildWebView(webView_html);
							webView.loadDataWithBaseURL(
									"file:///android_asset/", customHtml,
									"text/html", "UTF-8", null);
							// Post call to update valid status to true; offline, or when the API
							// did not take it, the check-in is stored for later upload
							String response = PWUtils.isOnline(thisContext) ? PWUtils
									.genericHttpPostCall(
											href,
											thisContext) : "";
							if (!PWUtils.hasErrorCode(response)) {
								// On success the reservation field is replaced by the server's
								// parsed copy and written through the database adapter.
								reservation = PWJSONUtils
										.getReservation(response);
								PWUtils.updateReservation(reservation,
										adapter);
							} else {
								// Otherwise the reservation id is stored with the rebuilt HTML.
								PWUtils.insertOfflineCheckin(adapter,
										rid, customHtml);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * doInBackground returns false when offline, without any network call. Otherwise it fetches
	 * the tapped entry's reservation list, then fetches each reservation by id, stopping at the
	 * first error, and returns true.
	 */
	public void generateReservationList(final int position) {
		// Online, the reservations are fetched off the UI thread; the list shows once they are in
		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				if (!PWUtils.isOnline(thisContext)) {
					return false;
				}
				// position indexes sUpcomingReservationsList, the same list that backs the
				// calendar adapter.
				String reslist_url = PWUtils.sUpcomingReservationsList.get(position).getReslist_url();
				getAllReservations(reslist_url);
				PWUtils.sReservationsList.clear();
				if (!PWUtils.isNullOrEmptyList(PWUtils.sListingsList)) {
					// Only the first listing's reservations are fetched, and entries with a null
					// id are skipped.
					for (Reservation reservation : PWUtils.sListingsList.get(0).getReservations()) {
						if (reservation.getId() != null) {
							if ("error".equals(getReservationById(reservation
									.getId()))) {
								break;
							}
						}

					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean online) {
				// When offline, only position 0 falls back to the SQLite copy. Any other position
				// shows the download error, dismisses the dialog and leaves the calendar list in
				// place; for example, an offline tap on the third entry (position 2) ends here.
				if (!online) {
					if (position != 0) {
						PWUtils.buildDownloadError(thisContext);
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						return;
					} else {
						reservationList = getAllReservationsOffline();
					}
				} else {
					reservationList = PWUtils.sReservationsList;
				}
				// The dismissal is posted to the UI thread from a new thread. Because
				// onPostExecute already runs on the UI thread, the posted dismissal runs only
				// after this method has switched the layout.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						CalendarActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							}
						});
					}
				});
				thread.start();
				setContentView(R.layout.screen_calendar);
				reservationListView = (ListView) findViewById(android.R.id.list);
				reservationListView.setVisibility(View.VISIBLE);
				// "Calendar" here means back from the reservation list returns to the calendar
				// list.
				lastView = "Calendar";
				reservationListView
						.setOnItemClickListener(viewReservationDetailsListener);
				customResAdapter = new CustomReservationAdapter(CalendarActivity.this,
						R.layout.screen_reservation_list_text_view, reservationList);
				reservationListView.setAdapter(customResAdapter);
			}
		}.execute((Object[]) null);
	}

	/**
	 * Rebuilds the calendar list the same way onBackPressed does, resetting the check-in flag
	 * first.
	 */
	@Override
	public void onTabReselect() {
		PWUtils.toggleCheckin = false;
		setContentView(R.layout.screen_calendar);
		calendarListView = (ListView) findViewById(android.R.id.list);
		calendarListView.setVisibility(View.VISIBLE);
		lastView = "Calendar";
		calendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog = ProgressDialog.show(CalendarActivity.this, "",
						"Getting Data. Please wait...", true);
				itemSelected = position;
				generateReservationList(position);
			}
		});

		customAdapter = new CustomCalendarAdapter(this,
				R.layout.screen_calendar_list_text_view, PWUtils.sUpcomingReservationsList);
		calendarListView.setAdapter(customAdapter);
	}

	/**
	 * Builds a Reservation from every row returned by getAllReservations. Numeric columns are read
	 * as strings and parsed, so a null or non-numeric value throws and ends the read. Check-in
	 * uses Boolean.parseBoolean, so any value other than "true" (in any case) becomes false.
	 */
	private List<Reservation> getAllReservationsOffline() {
		Reservation reservationLocal;
		mReservationList = PWUtils.createNewList();
		adapter.openToRead();
		cursor = adapter.getAllReservations();
		// An empty table skips the loop and returns an empty list; otherwise rows are read until
		// moveToNext returns false.
		if (cursor.moveToFirst()) {
			boolean next = cursor.moveToFirst();
			while (next) {
				reservationLocal = new Reservation();
				reservationLocal.setCanceled(cursor.getString(cursor
						.getColumnIndex("canceled")));
				reservationLocal.setCheckin(Boolean.parseBoolean(cursor
						.getString(cursor.getColumnIndex("mCheckin"))));
				reservationLocal.setCreated(cursor.getString(cursor
						.getColumnIndex("created")));
				reservationLocal.setCustomer_email(cursor.getString(cursor
						.getColumnIndex("customer_email")));
				reservationLocal.setCustomer_name(cursor.getString(cursor
						.getColumnIndex("customer_name")));
				reservationLocal.setCustomer_phone(cursor.getString(cursor
						.getColumnIndex("customer_phone")));
				reservationLocal.setDuration_string(cursor.getString(cursor
						.getColumnIndex("duration_string")));
				reservationLocal.setEnd(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("mEnd"))));
				reservationLocal
						.setEnd_after_event(Double.parseDouble(cursor
								.getString(cursor
										.getColumnIndex("end_after_event"))));
				reservationLocal.setEvent_id(Integer.parseInt(cursor
						.getString(cursor.getColumnIndex("event_id"))));
				reservationLocal.setEvent_name(cursor.getString(cursor
						.getColumnIndex("event_name")));
				reservationLocal.setId(cursor.getString(cursor
						.getColumnIndex("rid")));
				reservationLocal.setLocation_address(cursor.getString(cursor
						.getColumnIndex("location_address")));
				reservationLocal.setLocation_city(cursor.getString(cursor
						.getColumnIndex("location_city")));
				reservationLocal.setLocation_id(cursor.getString(cursor
						.getColumnIndex("location_id")));
				reservationLocal.setLocation_lat(Float.parseFloat(cursor
						.getString(cursor.getColumnIndex("location_lat"))));
				reservationLocal.setLocation_lng(Float.parseFloat(cursor
						.getString(cursor.getColumnIndex("location_lng"))));
				reservationLocal.setLocation_name(cursor.getString(cursor
						.getColumnIndex("location_name")));
				reservationLocal.setLocation_state(cursor.getString(cursor
						.getColumnIndex("location_state")));
				reservationLocal.setLocation_zip(cursor.getString(cursor
						.getColumnIndex("location_zip")));
				reservationLocal.setStart(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("mStart"))));
				reservationLocal.setStatus(cursor.getString(cursor
						.getColumnIndex("status")));
				reservationLocal.setUsed(cursor.getString(cursor
						.getColumnIndex("used")));
				reservationLocal.setValid(cursor.getString(cursor
						.getColumnIndex("valid")));
				reservationLocal.setVehicle_description(cursor.getString(cursor
						.getColumnIndex("vehicle_description")));
				reservationLocal.setVehicle_license(cursor.getString(cursor
						.getColumnIndex("vehicle_license")));
				reservationLocal.setWebview_html(cursor.getString(cursor
						.getColumnIndex("webView_html")));
				mReservationList.add(reservationLocal);
				next = cursor.moveToNext();
			}
		}
		// The cursor is kept in a field so that onPause can close it as well.
		if (cursor != null) {
			cursor.close();
		}
		return mReservationList;
	}
}
