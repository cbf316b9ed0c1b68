/*
 * Logs a seller in and opens the main tabs. A tap with both fields filled starts a background task
 * that calls the login endpoint and parses the returned keys into PWUtils.sUserKeys. It then calls
 * the locations endpoint, and only if that succeeds does it store the email and keys in the local
 * database. The flags validateUserResult and isUserNotSeller are written on the background thread
 * and read back in onPostExecute. The progress dialog opened in onPreExecute is cancelled on each
 * of the three outcomes.
 */
package com.eldezo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.eldezo.R;
import com.eldezo.utils.PWJSONUtils;
import com.eldezo.utils.PWSQLiteAdapter;
import com.eldezo.utils.PWUtils;

import java.util.Map;

public class LoginActivity extends Activity{
	
	private EditText emailEditText;
	private EditText passwordEditText;
	/**
	 * Raw body of the login response, kept so hasErrorCode and the JSON parser read the same text.
	 */
	private String responseString;
	/**
	 * Set only by getKeysFromHttpCall on the worker thread; onPostExecute reads this field rather
	 * than the task's result object.
	 */
	private boolean validateUserResult;
	/**
	 * Updated only after the keys parse, so it can hold the value from an earlier attempt; this is
	 * why onPostExecute tests validateUserResult first.
	 */
	private boolean isUserNotSeller;
	ProgressDialog progressDialog;
	Context thisContext;
	PWSQLiteAdapter adapter;
	Cursor cursor;
	Intent intent;
	private static final String TAG = "LoginActivity";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = this;
		setContentView(R.layout.screen_login);
		
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(loginListener);
		// The callout and the "wrong user type" alert both open the same store listing through an
		// ACTION_VIEW intent on a market URI.
		ImageView callout = (ImageView) findViewById(R.id.driverAppCallout);
		callout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW); 
		        intent.setData(Uri.parse("market://details?id=com.eldezo.driverApp"));
		        startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	View.OnClickListener loginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An empty email or password shows an alert and makes no network call.
			if(PWUtils.isNullOrEmptyEditText(emailEditText) || PWUtils.isNullOrEmptyEditText(passwordEditText)){
				buildLoginRequiredAlert();
			} else {
				new AsyncTask<Object, Object, Object>() {
					
					@Override
					protected void onPreExecute() {
						progressDialog = ProgressDialog.show(LoginActivity.this,
								"", "Logging in...", true);
					}

					@Override
					protected Object doInBackground(Object... params) {
						// Both HTTP requests run here, off the UI thread, and the result is
						// returned through the fields.
						getKeysFromHttpCall();
						return validateUserResult;
					}
					
					@Override
					protected void onPostExecute(Object result) {
						if(!validateUserResult) {
							// The progress dialog stays up until the user presses this alert's
							// button, which cancels it.
							buildInvalidLoginAlert();
						} else if(isUserNotSeller){
							buildInvalidUserTypeAlert();
							cancelProgressDialog();
						} else {
							launchTabs();
						}
					}
				}.execute((Object[]) null);
			}
		}
	};
	
	private void buildLoginRequiredAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.errorTitleLoginFail);
		builder.setMessage(R.string.errorMessageLoginRequired);
		builder.setPositiveButton(R.string.errorButton, null);
		builder.show();
		
		return;
	}
	
	private void buildInvalidLoginAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.errorTitleLoginFail);
		builder.setMessage(R.string.errorMessageInvalidLogin);
		// Not cancelable, so the only way to close it is the button, the one place that cancels
		// the progress dialog.
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.errorButton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				cancelProgressDialog();
			}
		});
		builder.show();
		
		return;
	}
	
	private void buildInvalidUserTypeAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.errorMessageInvalidUserType);
		// "Remain" only closes the alert; the neutral button leaves for the store listing.
		builder.setCancelable(true);
		builder.setNegativeButton("Remain", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setNeutralButton(R.string.noLocationsButton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW); 
		        intent.setData(Uri.parse("market://details?id=com.eldezo.driverApp"));
		        startActivity(intent);
			}
		});
		builder.show();
		
		return;
	}

	private void launchTabs() {
		intent = new Intent(this, TabWidget.class);
		startActivity(intent);
		// The progress dialog is cancelled after the tabs activity has been started, so it stays
		// visible until then.
		cancelProgressDialog();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Builds the login URL from the email, passed through PWUtils.toggleEndPoint, and the
	 * password, then sets validateUserResult and isUserNotSeller from the two responses.
	 */
	private void getKeysFromHttpCall() {
		String email = emailEditText.getText().toString();
		String pass = passwordEditText.getText().toString();
		String URL = PWUtils.getURLForLogin(PWUtils.toggleEndPoint(email), pass);
		responseString = PWUtils.genericHttpCall(URL, this);
		if(PWUtils.hasErrorCode(responseString)) {
			validateUserResult = false;
		} else {
			try {
				// The parsed keys go into the static map before the locations request runs, and
				// they are cleared again if that request fails.
				PWUtils.sUserKeys = PWJSONUtils.getJsonValues(responseString);
				validateUserResult = true;
			} catch(Exception e) {
				// No keys in the answer: the login failed, and nothing is asked or stored with other keys
				e.printStackTrace();
				validateUserResult = false;
				return;
			}
			
			try {
				String locationsURL = PWUtils.getURLForAllLocations();
				String locationsResponse = PWUtils.genericHttpCall(locationsURL, this);
				// A locations error means the account is not a seller, so its keys are removed
				// from shared state and nothing is stored.
				if(PWUtils.hasErrorCode(locationsResponse)) {
					PWUtils.sUserKeys.clear();
					isUserNotSeller = true;
				} else {
					isUserNotSeller = false;
					// Seller login successful. Store public key and secret key for offline use
					insertLoginDetails(emailEditText.getText().toString(), PWUtils.sUserKeys);
				}
			} catch(Exception e) {
				// An exception here leaves isUserNotSeller at its earlier value.
				e.printStackTrace();
			}
		} 
	}

	private void cancelProgressDialog() {
		if(progressDialog != null) {
			progressDialog.cancel();
		}
	}

	/**
	 * Keeps one stored login: any existing login rows are cleared with clearAllOnLogout before the
	 * new email and its public and secret keys are inserted.
	 */
	private void insertLoginDetails(String email, Map<String, String> sUserKeys) {
		adapter = new PWSQLiteAdapter(thisContext);
		adapter.openToWrite();
		cursor = adapter.getLoginDetails();
		if(cursor != null && cursor.getCount() > 0) {
			adapter.clearAllOnLogout();
		}
		adapter.insertLoginDetails(email, sUserKeys.get("public_key"), sUserKeys.get("secret_key"));
		PWUtils.callReservation = true;
		adapter.close();
		cursor.close();
	}
}
