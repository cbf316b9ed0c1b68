/*
 * Builds a four-tab main screen (Scan, List, Calendar and Setup), each tab hosting its own
 * activity, and opens on the Setup tab. While PWUtils.canSwitchTabs is false, picking any tab
 * except Setup shows a non-cancelable dialog whose only button switches back to Setup. A touch
 * listener on each tab indicator lets the Reservations and Calendar tabs react when their tab is
 * pressed again while it is already selected. The static tabHost field is shared with the dialog
 * button and is set in onCreate.
 */
package com.eldezo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import com.eldezo.R;
import com.eldezo.utils.OnTabReselectListener;
import com.eldezo.utils.PWUtils;

public class TabWidget extends TabActivity implements View.OnTouchListener {

	private static final String TAG = "TabWidget";
	/**
	 * Static, so it keeps the host of the most recently created TabWidget; it is null until
	 * onCreate runs.
	 */
	public static TabHost tabHost;
	private String activityId;
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		tabHost = getTabHost();
		intent = new Intent(this, ScanActivity.class);
		// CLEAR_TOP is set on each tab intent; the same intent field is reused and replaced for
		// every tab.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec tabSpec = tabHost
				.newTabSpec("scan")
				.setIndicator("Scan",
						getResources().getDrawable(R.drawable.ic_tab_bar_scan))
				.setContent(intent);
		tabHost.addTab(tabSpec);

		intent = new Intent(this, ReservationsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabSpec = tabHost
				.newTabSpec("reservations")
				.setIndicator("List",
						getResources().getDrawable(R.drawable.ic_tab_bar_list))
				.setContent(intent);
		tabHost.addTab(tabSpec);

		intent = new Intent(this, CalendarActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabSpec = tabHost
				.newTabSpec("calendar")
				.setIndicator(
						"Calendar",
						getResources().getDrawable(
								R.drawable.ic_tab_bar_calendar))
				.setContent(intent);
		tabHost.addTab(tabSpec);

		intent = new Intent().setClass(this, SetupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabSpec = tabHost
				.newTabSpec("setup")
				.setIndicator("Setup",
						getResources().getDrawable(R.drawable.ic_tab_bar_setup))
				.setContent(intent);
		tabHost.addTab(tabSpec);

		// Setup is selected before the change listener is attached, so this first selection never
		// opens the error dialog.
		tabHost.setCurrentTabByTag("setup");
		// Listeners are attached only after all four tabs exist, so every indicator view gets one.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			view.setOnTouchListener(this);
		}

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// By the time this runs the new tab is already shown, so getCurrentActivity is the
				// activity of the tab just chosen.
				Activity currentActivity = getCurrentActivity();
				if (currentActivity instanceof ScanActivity) {
					if (!PWUtils.canSwitchTabs) {
						activityId = "scan";
						buildErrorDialog(activityId);
					}
				} else if (currentActivity instanceof ReservationsActivity) {
					if (!PWUtils.canSwitchTabs) {
						activityId = "reservations";
						buildErrorDialog(activityId);
					}
					hideSoftKeyBoard();
				} else if (currentActivity instanceof CalendarActivity) {
					if (!PWUtils.canSwitchTabs) {
						activityId = "calendar";
						buildErrorDialog(activityId);
					}
					hideSoftKeyBoard();
				} else if (currentActivity instanceof SetupActivity) {
					hideSoftKeyBoard();
				}

			}

		});

	}

	@Override
	public void onBackPressed() {
		// Nothing to do. Disable back button
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The dialog cannot be dismissed with Back or an outside tap; its only way out is the button,
	 * which moves to the Setup tab.
	 */
	private void buildErrorDialog(String id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(TabWidget.this);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.selectLocation);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.errorButton,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tabHost.setCurrentTabByTag("setup");
					}
				});
		builder.show();
	}

	private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whatever way it was opened.
        imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
    }

	/**
	 * A press on the tab that is already selected is sent to the hosted activity as a reselect;
	 * returning true consumes the touch, so TabHost does not also handle it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_DOWN)
				&& (v.equals(getTabHost().getCurrentTabView()))) {
			View currentView = getTabHost().getCurrentView();
			Context currentViewContext = currentView.getContext();
			OnTabReselectListener l = null;

			// Only the Reservations and Calendar activities are cast to the listener; for Scan and
			// Setup l stays null and the touch falls through to normal handling.
			if (currentViewContext instanceof ReservationsActivity) {
				l = (OnTabReselectListener) currentViewContext;
			} else if (currentViewContext instanceof CalendarActivity) {
				l = (OnTabReselectListener) currentViewContext;
			}

			if (l != null) {
				l.onTabReselect();
				return true;
			}
		}
		// Returning false leaves ordinary tab switching to TabHost.
		return false;
	}

}
