/*
 * Drives the Scan tab end to end. Each test logs in and picks the first location, then hands
 * ScanActivity codes as if the scanner app had returned them. It then checks which tab the app
 * switched to and what the reservations screen shows. The assertions expect tab 1 where a
 * reservation opens and tab 3 after a rejected code.
 */
package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.eldezo.activities.ReservationsActivity;
import com.eldezo.activities.ScanActivity;
import com.eldezo.activities.SetupActivity;
import com.eldezo.activities.TabWidget;
import com.eldezo.utils.PWUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9: the Scan tab. */
public class ScanTest extends AppTest {

	@Test
	public void withoutTheScannerAppTheScanTabOffersToGetIt() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		// installScanner is not called, so opening the tab finds no app for the scan intent and
		// shows the install dialog instead.
		tab(tabs, ScanActivity.class);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(install).getMessage().toString().contains("Barcode Scanner"));
	}

	@Test
	public void aScannedReservationOpensInTheListTab() throws Exception {
		installScanner();
		TabWidget tabs = tabsOnMainStreet();
		scan(tabs, "1001");
		assertEquals(1, switchedTab(tabs));
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		assertTrue(page(list).contains("Reservation #1001"));

		// Offline, the lookup uses the reservations stored when the location was chosen, and
		// records the scanned id in offLineScanResId.
		setOnline(false);
		scan(tabs, "1003");
		assertEquals(1, switchedTab(tabs));
		assertEquals("1003", PWUtils.offLineScanResId);
		list = tab(tabs, ReservationsActivity.class).get();
		assertTrue(page(list).contains("Reservation #1003"));
	}

	@Test
	public void theLookupLeavesTheScreenFreeAndRefusedKeysShowTheListingsReservations() throws Exception {
		installScanner();
		TabWidget tabs = tabsOnMainStreet();
		ActivityController<ScanActivity> scan = tab(tabs, ScanActivity.class);
		// The API holds each call for 3 s, and the main thread must never be kept for a second.
		// Pausing and resuming the tab during the lookup must not launch the scanner again.
		assertTrue(longestMainThreadWait(() -> {
			answer(scan.get(), "1001");
			scan.pause().resume();
			IntentForResult started;
			while ((started = shadowOf(scan.get()).getNextStartedActivityForResult()) != null) {
				assertNotEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
			}
		}) < 1000);

		// When the API refuses the keys, the scan falls back to the listing's reservations. They
		// show as list rows with no page, and sJsonString is emptied.
		PWUtils.sUserKeys.put("secret_key", "revoked");
		scan(tabs, "1001");
		assertEquals(1, switchedTab(tabs));
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		assertEquals("", page(list));
		assertEquals(Arrays.asList("#1001 Alice Smith", "#1003 Bob Jones"), shown(list.findViewById(android.R.id.list)));
		assertEquals("", PWUtils.sJsonString);
	}

	@Test
	public void aBadCodeGoesBackToTheLastTabWithTheInvalidQrDialog() throws Exception {
		installScanner();
		TabWidget tabs = tabsOnMainStreet();
		// A non-numeric code and a rejected numeric one both return to tab 3, where Setup shows
		// the invalid-code dialog.
		for (String code : new String[] {"not-a-number", "9999"}) {
			scan(tabs, code);
			assertEquals(3, switchedTab(tabs));
			SetupActivity setup = tab(tabs, SetupActivity.class).get();
			dialogSaying(setup.getString(R.string.invlaidQRCodeMsg));
		}
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		// A cancelled scan goes to tab 1 and loads no page.
		scan(tabs, null);
		assertEquals(1, switchedTab(tabs));
		assertEquals("", page(list));
	}
}
