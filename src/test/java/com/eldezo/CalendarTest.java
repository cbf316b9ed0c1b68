/*
 * Walks the Calendar tab through its three levels and back again with the back key: the listings,
 * one listing's reservations, and one reservation's page. It does this online, offline from the
 * database, and against an API that stalls or refuses a check-in.
 */
package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.eldezo.activities.CalendarActivity;
import com.eldezo.activities.TabWidget;
import com.eldezo.utils.PWUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** Job 13: the Calendar tab. */
public class CalendarTest extends AppTest {

	private static ListView list(CalendarActivity calendar) {
		return calendar.findViewById(android.R.id.list);
	}

	@Test
	public void calendarGoesFromListingsToReservationsToDetailsAndBack() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		CalendarActivity calendar = tab(tabs, CalendarActivity.class).get();
		// The date is in seconds, hence the 1000, and is formatted with the JVM's default locale
		// and time zone, as the row must show it.
		String day = new SimpleDateFormat("MMM d").format(new Date(PWUtils.sUpcomingReservationsList.get(0).getDate() * 1000));
		// Each row shows the date, the title cut short with an ellipsis, and the number of
		// reservations.
		assertEquals(day + " Springfield Symphony Orch... 2", shown(list(calendar)).get(0));
		assertTrue(shown(list(calendar)).get(1).endsWith(" Hockey Night 2"));

		shadowOf(list(calendar)).performItemClick(1);
		settle();
		assertEquals(Arrays.asList("#1002 Carol White", "#1004 Dan Brown"), shown(list(calendar)));
		shadowOf(list(calendar)).performItemClick(1);
		assertTrue(page(calendar).contains("Reservation #1004"));
		assertTrue(page(calendar).contains(PWUtils.statusCanceled));

		// Back first returns from the page to the listing's reservations, then from those to the
		// listings.
		calendar.onBackPressed();
		settle();
		assertEquals(Arrays.asList("#1002 Carol White", "#1004 Dan Brown"), shown(list(calendar)));
		calendar.onBackPressed();
		assertEquals(2, shown(list(calendar)).size());
		assertTrue(shown(list(calendar)).get(0).contains("Springfield Symphony Orch..."));
	}

	@Test
	public void offlineOnlyTheFirstListingOpensFromTheDatabase() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		setOnline(false);
		CalendarActivity calendar = tab(tabs, CalendarActivity.class).get();
		// Offline, the second listing gives the download error, while the first opens from the
		// database.
		shadowOf(list(calendar)).performItemClick(1);
		dialogSaying(calendar.getString(R.string.downloadErrorMsg));
		shadowOf(list(calendar)).performItemClick(0);
		settle();
		assertEquals(Arrays.asList("#1001 Alice Smith", "#1003 Bob Jones"), shown(list(calendar)));
	}

	@Test
	public void aListingOpensWithoutHoldingTheScreenAndACheckInTheApiRefusesIsQueued() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		CalendarActivity calendar = tab(tabs, CalendarActivity.class).get();
		// Opening a listing while the API holds every call for 3 s must keep the main thread busy
		// for under a second.
		assertTrue(longestMainThreadWait(() -> shadowOf(list(calendar)).performItemClick(0)) < 1000);

		calendar.onBackPressed();
		shadowOf(list(calendar)).performItemClick(0);
		settle();
		shadowOf(list(calendar)).performItemClick(0);
		// A revoked key makes the API refuse the check-in, so it is queued in the checkin table
		// and the stored reservation is marked used.
		PWUtils.sUserKeys.put("secret_key", "revoked");
		pressCheckIn(calendar);
		assertEquals(1, rows("checkin", "rid = '1001'"));
		assertEquals(1, rows("reservations", "rid = '1001' and status = 'used'"));
	}
}
