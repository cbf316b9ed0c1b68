/*
 * Tests a reservation's details page and its Check In. pressCheckIn plays the part of the page's
 * JavaScript, the API is asked directly for the status afterwards, and the database is counted for
 * the queued check-ins that opening Setup later posts.
 */
package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.eldezo.activities.ReservationsActivity;
import com.eldezo.activities.SetupActivity;
import com.eldezo.activities.TabWidget;
import com.eldezo.utils.PWUtils;

import org.junit.Test;

/** Jobs 11 and 12: a reservation's page, its check-in, and the check-ins queued offline. */
public class DetailsTest extends AppTest {

	/**
	 * The status label the page shows once a reservation is used.
	 */
	private static final String USED = "<span id=\"statusUsed\" class=\"label label-important\">Used</span>";

	/**
	 * Asks the API for one reservation's JSON synchronously through genericHttpCall, so tests see
	 * what the server holds rather than what the app shows.
	 */
	private static String apiStatus(String id) {
		return PWUtils.genericHttpCall(PWUtils.getURLForReservations(id, 0), null);
	}

	@Test
	public void checkInFromTheListPostsItAndStoresTheAnswer() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
		assertTrue(page(list).contains(PWUtils.statusCheckin));
		pressCheckIn(list);
		// The answer replaces the page and is stored with used set to '1'.
		assertTrue(page(list).contains(USED));
		assertTrue(apiStatus("1001").contains("\"status\":\"used\""));
		assertEquals(1, rows("reservations", "rid = '1001' and status = 'used' and used = '1'"));
	}

	@Test
	public void aCheckInThatTheApiRefusesIsQueuedAndPostedLater() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
		PWUtils.sUserKeys.put("secret_key", "revoked");
		pressCheckIn(list);
		assertEquals(1, rows("checkin", "rid = '1001'"));
		assertEquals(1, rows("reservations", "rid = '1001' and status = 'used'"));

		// With the working key back, opening Setup posts the queue; settle waits for that task.
		PWUtils.sUserKeys.put("secret_key", "sk-seller-1");
		tab(tabs, SetupActivity.class);
		settle();
		assertEquals(0, rows("checkin", null));
		assertTrue(apiStatus("1001").contains("\"status\":\"used\""));
	}

	@Test
	public void aScannedReservationIsCheckedInOnceItsPageHasLoaded() throws Exception {
		installScanner();
		TabWidget tabs = tabsOnMainStreet();
		scan(tabs, "1001");
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		WebView webView = list.findViewById(R.id.webView);
		// Finishing the page load after a scan makes the app run callSetStatus, which checks a
		// scanned code in without a tap.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
		assertEquals("javascript:callSetStatus();", shadowOf(webView).getLastLoadedUrl());
		pressCheckIn(list);
		assertTrue(apiStatus("1001").contains("\"status\":\"used\""));

		// Scanning the same code again shows the Used page and a warning dialog; a code from
		// another location shows Wrong Location.
		scan(tabs, "1001");
		list = tab(tabs, ReservationsActivity.class).get();
		assertTrue(page(list).contains(USED));
		dialogSaying("Sorry, this parking spot is used already");

		scan(tabs, "2001");
		assertTrue(page(tab(tabs, ReservationsActivity.class).get()).contains("Wrong Location!"));
	}

	@Test
	public void offlineCheckInsAreQueuedAndPostedOnceOnline() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		setOnline(false);
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
		pressCheckIn(list);
		assertEquals(1, rows("checkin", "rid = '1001'"));
		assertEquals(1, rows("reservations", "rid = '1001' and status = 'used'"));
		assertTrue(apiStatus("1001").contains("\"status\":\"valid\""));

		setOnline(true);
		// Opening Setup while the API holds calls and then hangs up must leave the queued row in
		// place.
		longestMainThreadWait(() -> tab(tabs, SetupActivity.class));
		assertEquals(1, rows("checkin", "rid = '1001'"));
		tab(tabs, SetupActivity.class);
		settle();
		// After a successful post, the stored page loses its jsinterface call and the queue is
		// empty.
		assertEquals(1, rows("reservations", "rid = '1001' and webView_html not like '%jsinterface%'"));
		assertEquals(0, rows("checkin", null));
		assertTrue(apiStatus("1001").contains("\"status\":\"used\""));
	}
}
