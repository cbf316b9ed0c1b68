/*
 * Runs the scanner tab: each time it resumes with no lookup pending, it launches the ZXing
 * scanner, and onActivityResult handles the scanned code. A numeric code is looked up online
 * through an AsyncTask, or offline through the SQLite adapter. The result is then handed to other
 * tabs through PWUtils static state: sJsonString, sReservationsList, offLineScanResId and
 * lastActiveTab. A failed lookup or a non-numeric code puts a qrcodeError entry into sErrorCodeMap
 * and switches back to the last active tab, where SetupActivity shows the QR error dialog.
 */
package com.eldezo.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.eldezo.R;
import com.eldezo.beans.Reservation;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.eldezo.utils.PWSQLiteAdapter;
import com.eldezo.utils.PWUtils;

/**
 * Inner tabactivity which implements the ZXing scanner
 */
public class ScanActivity extends ActivityGroup {
	
	//Variable declaration
	PWSQLiteAdapter		adapter;
	Cursor 				cursor;
	Intent 						intent;
	ProgressDialog				progressDialog;
	View						view;
	/** Looks up a scanned code off the UI thread */
	AsyncTask<String, Object, String>	lookupTask;
	
	/* (non-Javadoc)
	 * @see android.app.ActivityGroup#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Kept in a field because the offline branch of onActivityResult passes it to
		// PWUtils.getOfflineReservation.
		adapter = new PWSQLiteAdapter(this);
		adapter.close();
		setContentView(R.layout.screen_scan);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The scanner is launched every time this activity resumes, not only when it is first
		// created, but not while a scanned code is still being looked up.
		if(lookupTask == null || lookupTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			// The scan result returns through onActivityResult under
			// IntentIntegrator.REQUEST_CODE.
			IntentIntegrator integrator = new IntentIntegrator(this);
	        integrator.initiateScan();
		}
	}
	 
    /**
     * Called when the scanner is invoked and a barcode is scanned. Parsing the 
     * results happen here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	// Cleared first so a qrcodeError left by an earlier scan is not shown again by the tab
    	// switched to below.
    	PWUtils.sErrorCodeMap.clear();
	    // Null when the request code is not the scanner's; that case shows the download error
	    // dialog instead.
	    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    if (scanResult != null)
	    {
		    if(IntentIntegrator.REQUEST_CODE == requestCode)
			{
				if (resultCode == RESULT_OK)
				{
					String contents = intent.getStringExtra("SCAN_RESULT");
					// For example, "12345" goes on to a lookup, while "AB-12" is rejected with a
					// qrcodeError.
					if(PWUtils.isNumeric(contents))
					{
						// Cleared so the list holds only the reservation found for this scan.
						PWUtils.sReservationsList.clear();
						if(PWUtils.isOnline(this))
						{
							// The reservation is fetched off the UI thread
							lookupTask = new AsyncTask<String, Object, String>()
							{
								@Override
								protected String doInBackground(String... params)
								{
									// Runs on the background thread; the response is stored and
									// acted on in onPostExecute on the UI thread.
									return PWUtils.genericHttpCall(params[0], getBaseContext());
								}

								@Override
								protected void onPostExecute(String result)
								{
									PWUtils.sJsonString = result;
									// A null or empty response counts as an unrecognised code.
									if(PWUtils.isNullOrEmptyString(PWUtils.sJsonString))
									{
										PWUtils.sErrorCodeMap.put("qrcodeError", "QR_Code_Error");
										PWUtils.switchTabs(ScanActivity.this, PWUtils.lastActiveTab);
									}
									else
									{
										// Set before switching, so a later cancel or error in this
										// activity returns to tab 1.
										PWUtils.lastActiveTab = 1;
										
										PWUtils.switchTabs(ScanActivity.this, PWUtils.lastActiveTab);
									}
								}
							}.execute(PWUtils.getURLForReservations(contents, PWUtils.selectedLocationId));
						}
						else
						{
							Reservation reservation = PWUtils.getOfflineReservation(contents, adapter);
							if(reservation != null)
							{
								// Records which reservation the offline scan matched.
								PWUtils.offLineScanResId = reservation.getId();
								PWUtils.sReservationsList.add(reservation);
								PWUtils.switchTabs(this, 1);
							}
							else
							{
								PWUtils.sErrorCodeMap.put("qrcodeError", "QR_Code_Error");
								PWUtils.switchTabs(this, PWUtils.lastActiveTab);
							}
						}
					}
					else
					{
						PWUtils.sErrorCodeMap.put("qrcodeError", "QR_Code_Error");
						PWUtils.switchTabs(this, PWUtils.lastActiveTab);
					}
				}
				else if (resultCode == RESULT_CANCELED)
				{
					// A cancelled scan leaves no error entry and just goes back.
					PWUtils.switchTabs(this, PWUtils.lastActiveTab);
				}
			}
	    }
	    else
	    {
	    		buildDownloadError();
	    }
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	// Does not call super, so the default Back handling does not finish this activity.
    	finishActivity(0);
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
     * Shows the download error dialog
     */
    private void buildDownloadError()
	{
		AlertDialog.Builder	builder	= new AlertDialog.Builder(this);
		builder.setTitle					(R.string.downloadError);
		builder.setMessage					(R.string.downloadErrorMsg);
		builder.setCancelable				(false);
		builder.setNeutralButton(R.string.errorButton, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Only dismisses the dialog; no tab switch or new scan follows from it.
				dialog.cancel();
			}
		});
		builder.show();
	}
}
