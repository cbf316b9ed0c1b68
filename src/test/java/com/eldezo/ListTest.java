/*
 * Tests the List tab's search box: online it queries the API and offline the database, with
 * results arriving asynchronously. The search text must survive pause and resume, and neither
 * searching nor clearing may hold the main thread while the API stalls.
 */
package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.widget.EditText;
import android.widget.ListView;

import com.eldezo.activities.ReservationsActivity;
import com.eldezo.activities.TabWidget;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 10: the List tab. */
public class ListTest extends AppTest {

	private static ListView list(ReservationsActivity activity) {
		return activity.findViewById(android.R.id.list);
	}

	/**
	 * Types the text, then waits until the rows equal the expected ones, because results arrive
	 * from a background task.
	 */
	private static void search(ReservationsActivity activity, String text, String... expected) throws Exception {
		((EditText) activity.findViewById(R.id.searchEditText)).setText(text);
		waitFor(() -> shown(list(activity)).equals(Arrays.asList(expected)));
	}

	@Test
	public void listSearchesTheApiOrOfflineTheDatabase() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		ActivityController<ReservationsActivity> controller = tab(tabs, ReservationsActivity.class);
		ReservationsActivity list = controller.get();
		assertEquals(Arrays.asList("#1001 Alice Smith", "#1003 Bob Jones"), shown(list(list)));

		// Online, search reaches #2001 from another location, which the offline search below can't
		// find.
		search(list, "erin", "#2001 Erin Green");
		controller.pause().resume();
		assertEquals("erin", ((EditText) list.findViewById(R.id.searchEditText)).getText().toString());
		// No match shows one row whose first text view is empty, hence the leading space that
		// shown() adds.
		search(list, "nobody", " No Results");
		((EditText) list.findViewById(R.id.searchEditText)).setText("bob");
		// Clearing straight after typing bob must end on the full list, and settle then checks
		// that the late answer for bob doesn't replace it.
		search(list, "", "#1001 Alice Smith", "#1003 Bob Jones");
		settle();
		assertEquals(2, shown(list(list)).size());

		setOnline(false);
		// Offline search matches the email for bob@ and part of the ids for 100.
		search(list, "bob@", "#1003 Bob Jones");
		search(list, "100", "#1001 Alice Smith", "#1003 Bob Jones");
		search(list, "erin", " No Results");
	}

	@Test
	public void searchingAndClearingLeaveTheScreenFreeWhileTheApiAnswers() throws Exception {
		ReservationsActivity list = tab(tabsOnMainStreet(), ReservationsActivity.class).get();
		EditText search = list.findViewById(R.id.searchEditText);
		// Each edit must return within a second while the API holds calls for 3 s.
		assertTrue(longestMainThreadWait(() -> search.setText("bob")) < 1000);
		assertTrue(longestMainThreadWait(() -> search.setText("")) < 1000);
	}

	@Test
	public void searchWorksOnADeviceWithoutAMobileNetwork() throws Exception {
		ReservationsActivity list = tab(tabsOnMainStreet(), ReservationsActivity.class).get();
		ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi only, with no mobile network info at all, which the app's online check must still
		// accept.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		search(list, "erin", "#2001 Erin Green");
	}

	@Test
	public void aRowOpensItsDetailsAndBackReturnsToTheList() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		// Row 1 is #1003, whose page shows the Used label; back returns to the two-row list.
		shadowOf(list(list)).performItemClick(1);
		assertTrue(page(list).contains("Reservation #1003"));
		assertTrue(page(list).contains("<span id=\"statusUsed\" class=\"label label-important\">Used</span>"));
		list.onBackPressed();
		assertEquals(2, shown(list(list)).size());
	}
}
