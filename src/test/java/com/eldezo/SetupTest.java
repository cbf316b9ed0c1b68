/*
 * Tests the Setup tab through full activities: login through AppTest, then the table of locations,
 * choosing one, refresh, logout and the offline path. Each test checks both the views and the rows
 * the app left in its SQLite tables. The table's child 0 is not a location, so locations start at
 * index 1. Each location row holds a nested table whose first text is the name, and a second child
 * that is visible only for the chosen location.
 */
package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.eldezo.activities.LoginActivity;
import com.eldezo.activities.SetupActivity;
import com.eldezo.activities.TabWidget;
import com.eldezo.utils.PWUtils;

import org.junit.Test;

/** Jobs 5 to 8: the Setup tab. */
public class SetupTest extends AppTest {

	private static TableRow row(SetupActivity setup, int index) {
		return (TableRow) ((TableLayout) setup.findViewById(R.id.tableLayout)).getChildAt(index);
	}

	private static String name(TableRow row) {
		// The name is the first text view in the first row of the table nested in the row's first
		// cell.
		return ((TextView) ((TableRow) ((TableLayout) row.getChildAt(0)).getChildAt(0)).getChildAt(0)).getText().toString();
	}

	private static boolean ticked(TableRow row) {
		return row.getChildAt(1).getVisibility() == View.VISIBLE;
	}

	@Test
	public void setupShowsTheSellersLocationsAndStoresThem() throws Exception {
		SetupActivity setup = tab(loggedInTabs(), SetupActivity.class).get();
		// The demo! prefix used at login is gone from the signed-in line.
		assertEquals("Signed in as seller@parking.example", ((TextView) setup.findViewById(R.id.signedInAsTextView)).getText().toString());
		assertEquals(3, ((TableLayout) setup.findViewById(R.id.tableLayout)).getChildCount());
		assertEquals("Main Street Garage", name(row(setup, 1)));
		assertEquals("Harbor Lot", name(row(setup, 2)));
		// Loading Setup also stores both locations in the locations table.
		assertEquals(2, rows("locations", null));
		assertTrue(((TextView) setup.findViewById(R.id.lastUpdatedTextView)).getText().toString().startsWith("Last Updated "));
	}

	@Test
	public void sellerWithoutLocationsIsOfferedLogoutOrTheStore() throws Exception {
		login("demo!empty@parking.example", "empty1");
		SetupActivity setup = tab(tabs(), SetupActivity.class).get();
		AlertDialog none = dialogSaying(setup.getString(R.string.noLocations));
		// The neutral button opens the app's store page and the negative one starts LoginActivity;
		// the same dialog takes both presses.
		press(none, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("market://details?id=com.eldezo.driverApp", shadowOf(setup).getNextStartedActivity().getDataString());
		press(none, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void choosingALocationStoresItsListingsAndReservationsAndOpensScan() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		// Choosing the first row sets selectedLocationId to that location's id, 1, and stores its
		// two listings and two reservations with their status.
		assertEquals(1, PWUtils.selectedLocationId);
		assertEquals(2, rows("listings", null));
		assertEquals(2, rows("reservations", null));
		assertEquals(1, rows("reservations", "rid = '1001' and status = 'valid'"));
		assertEquals(1, rows("locations", "location_id = 1 and selected_location = 1"));
		// A fresh Setup screen reads the stored choice back and ticks only the chosen row.
		SetupActivity again = tab(tabs, SetupActivity.class).get();
		assertTrue(ticked(row(again, 1)));
		assertTrue(!ticked(row(again, 2)));
	}

	@Test
	public void offlineAfterARestartTheCachedListingsLoadAndScanOpens() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		// restartApp clears the statics but not the database, so with the network off the listings
		// come from the rows the first choice stored, titles untrimmed.
		restartApp();
		setOnline(false);
		tabs = tabs();
		chooseMainStreet(tabs);
		assertEquals(2, PWUtils.sUpcomingReservationsList.size());
		assertEquals("Springfield Symphony Orchestra: Winter Gala", PWUtils.sUpcomingReservationsList.get(0).getTitle());
	}

	@Test
	public void anApiErrorOnChoosingShowsTheDownloadError() throws Exception {
		SetupActivity setup = tab(loggedInTabs(), SetupActivity.class).get();
		// With a refused key, the API's error text becomes the dialog message under the
		// downloadError title.
		PWUtils.sUserKeys.put("secret_key", "revoked");
		row(setup, 1).performClick();
		AlertDialog error = dialogSaying("Invalid API keys.");
		assertEquals(setup.getString(R.string.downloadError), shadowOf(error).getTitle().toString());
	}

	@Test
	public void choosingAndRefreshingLeaveTheScreenFreeWhileTheApiAnswers() throws Exception {
		SetupActivity setup = tab(loggedInTabs(), SetupActivity.class).get();
		// Both the row click and the refresh button must give the main thread back within a second
		// while the API holds calls for 3 s.
		assertTrue(longestMainThreadWait(() -> row(setup, 1).performClick()) < 1000);
		assertTrue(longestMainThreadWait(() -> setup.findViewById(R.id.latestReservationButton).performClick()) < 1000);
	}

	@Test
	public void refreshReloadsTheLocationsFromTheApi() throws Exception {
		SetupActivity setup = tab(loggedInTabs(), SetupActivity.class).get();
		// Both the in-memory list and the stored rows are cleared first, so the restored counts
		// show that the refresh fetched them again.
		PWUtils.sLocationsList.clear();
		setup.openOrCreateDatabase("eldezo.db", 0, null).delete("locations", null, null);
		setup.findViewById(R.id.latestReservationButton).performClick();
		settle();
		assertEquals(2, rows("locations", null));
		assertEquals(3, ((TableLayout) setup.findViewById(R.id.tableLayout)).getChildCount());
	}

	@Test
	public void logoutClearsKeysAndTablesAndOpensLogin() throws Exception {
		TabWidget tabs = loggedInTabs();
		SetupActivity setup = chooseMainStreet(tabs);
		// Logout starts LoginActivity during the click itself, so no wait is needed. It also
		// empties sUserKeys and the four tables counted below.
		setup.findViewById(R.id.logoutButton).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(PWUtils.sUserKeys.isEmpty());
		assertEquals(0, rows("login", null) + rows("locations", null) + rows("listings", null) + rows("reservations", null));
	}
}
