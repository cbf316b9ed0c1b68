/*
 * Shows a splash screen for at least one second, then opens the tabbed main screen when login
 * details are stored on the device, or the login screen when they are not. onCreate reads the
 * location table first to set PWUtils.callReservation, then starts ForwardAction, whose
 * onPostExecute reads the login table on the UI thread, copies the stored endpoint and keys into
 * PWUtils and picks the next activity.
 */
package com.eldezo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.eldezo.R;
import com.eldezo.utils.PWSQLiteAdapter;
import com.eldezo.utils.PWUtils;

public class Splash extends Activity {

	PWSQLiteAdapter adapter;
	Cursor cursor;
	Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		adapter = new PWSQLiteAdapter(this);
		// Reservations are fetched online when the device DB holds at most
		// one location
		PWUtils.callReservation = shouldGetReservationOnline();
		new ForwardAction(this).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns true when the location query gives no cursor or at most one row. The adapter and
	 * cursor are closed here.
	 */
	private boolean shouldGetReservationOnline() {
		boolean result = false;
		adapter.openToRead();
		cursor = adapter.getAllLocations();
		// A null cursor or a count of 0 or 1 gives true; two or more rows give false.
		if (cursor != null && cursor.getCount() > 1) {
			result = false;
		} else {
			result = true;
		}
		if (adapter != null)
			adapter.close();
		if (cursor != null)
			cursor.close();
		return result;
	}

	/**
	 * Returns true when at least one login row exists and copies its fields into PWUtils; with
	 * several rows, each row overwrites the previous values, so the last row wins.
	 */
	private boolean hasLoginDetails() {

		boolean hasItem = false;

		adapter.openToRead();
		cursor = adapter.getLoginDetails();

		// moveToFirst is called again on the next line, so the loop starts from the first row.
		if (cursor.moveToFirst()) {
			hasItem = cursor.moveToFirst();
			while (hasItem) {
				PWUtils.canSwitchTabs = true;
				PWUtils.userSignedIn = PWUtils.toggleEndPoint(cursor.getString(0));
				PWUtils.sUserKeys.put("public_key", cursor.getString(1));
				PWUtils.sUserKeys.put("secret_key", cursor.getString(2));
				hasItem = cursor.moveToNext();
			}
			adapter.close();
			cursor.close();

			return true;
		} else {
			if (adapter != null)
				adapter.close();
			if (cursor != null)
				cursor.close();
			return false;
		}

	}

	private class ForwardAction extends AsyncTask<Void, Void, Void> {

		static final long SPLASH_MIN_MILLIS = 1000L;
		long time;
		Context context;

		private ForwardAction(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			time = System.currentTimeMillis();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// time is taken in onPreExecute just before this runs, so diffTime is usually near 0
			// and the sleep is nearly the full second; if 200 ms had passed, it would sleep 800
			// ms.
			long diffTime = System.currentTimeMillis() - time;
			if (diffTime < SPLASH_MIN_MILLIS) {
				try {
					Thread.sleep(SPLASH_MIN_MILLIS - diffTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (hasLoginDetails()) {
				intent = new Intent(context, TabWidget.class);
			} else {
				intent = new Intent(context, LoginActivity.class);
			}
			startActivity(intent);
			// Finishing the splash removes it from the back stack, so Back from the next screen
			// does not return here.
			finish();
		}

	}

}
