/*
 * Builds small reservation pages whose inline script calls setStatus with a status, a location id,
 * and start and end times in epoch seconds. Each page goes through PWUtils.buildWebView, and the
 * tests check the status markup and the rewritten script. The rewrite reads the statics
 * selectedLocationId and toggleCheckin, so each test sets them first.
 */
package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldezo.utils.PWUtils;

import org.junit.Test;

/** The reservation page: the status that buildWebView puts in it, and how it rewrites it. */
public class PageStatusTest extends AppTest {

	/**
	 * Epoch seconds taken once when the class loads; each test's times are offsets from it.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;

	private static String page(String status, int location, long start, long end) {
		return "<p id=\"statusContainer\"><a id=\"statusCheckin\" href=\"/seller/reservations/1/checkin/\">Check In</a></p>"
				+ "<script>var location_id=" + location + ";\nsetStatus('" + status + "', 0, " + location + ", "
				+ start + ", " + end + ");</script>";
	}

	private static String shown(String status, int location, long start, long end) {
		String html = PWUtils.buildWebView(page(status, location, start, end));
		// Returns the text between the opening statusContainer tag, which is 24 characters long,
		// and the first closing p tag.
		return html.substring(html.indexOf("<p id=\"statusContainer\">") + 24, html.indexOf("</p>"));
	}

	@Test
	public void statusRules() {
		PWUtils.selectedLocationId = 1;
		// A valid reservation shows Check In once started, and also shortly before. The cutoff
		// lies between 1700 and 1900 seconds before the start: 1700 s ahead still checks in, while
		// 1900 s ahead shows as upcoming.
		assertEquals(PWUtils.statusCheckin, shown("valid", 1, NOW - 600, NOW + 3600));
		assertEquals(PWUtils.statusCheckin, shown("valid", 1, NOW + 1700, NOW + 3600));
		assertEquals(PWUtils.statusUpcoming, shown("valid", 1, NOW + 1900, NOW + 3600));
		assertEquals(PWUtils.statusCanceled, shown("canceled", 1, NOW + 7200, NOW + 9000));
		assertEquals(PWUtils.statusCanceled, shown("canceled", 1, NOW - 600, NOW + 3600));
		assertEquals(PWUtils.statusUsed, shown("used", 1, NOW - 600, NOW + 3600));
		// A valid reservation whose end has passed shows as used; one at another location than
		// selectedLocationId shows the wrong-location status.
		assertEquals(PWUtils.statusUsed, shown("valid", 1, NOW - 7200, NOW - 60));
		assertEquals(PWUtils.statusWrongLocation, shown("valid", 2, NOW - 600, NOW + 3600));
		PWUtils.toggleCheckin = true;
		// With toggleCheckin set, a reservation that would check in shows as used.
		assertEquals(PWUtils.statusUsed, shown("valid", 1, NOW - 600, NOW + 3600));
	}

	@Test
	public void thePageCallsTheAppInsteadOfTheServer() {
		PWUtils.selectedLocationId = 1;
		// The href of statusCheckin becomes an onClick calling callSetStatus. The setStatus call
		// becomes that function's body, invoked through window.jsinterface, so the page reaches
		// the app instead of the server.
		String html = PWUtils.buildWebView("<div><a id=\"statusCheckin\" href=\"/checkin/\">Check In</a></div>"
				+ page("valid", 1, 1700000000L, 1700003600L));
		assertTrue(html.startsWith("<div><a id=\"statusCheckin\" onClick=\"callSetStatus()\">Check In</a></div>"));
		assertTrue(html.endsWith("<script>var location_id=1;\nfunction callSetStatus(){"
				+ "window.jsinterface.setStatus('valid', 0, 1, 1700000000, 1700003600);}</script>"));

		PWUtils.toggleCheckin = true;
		assertTrue(PWUtils.buildWebView(page("valid", 2, 0, 0)).contains("{window.jsinterface.setStatus('used', 0, 2, 0, 0);}"));
		// extractText rewrites valid to used and the second argument 1 to 0.
		assertEquals("setStatus('used', 0, 1, 1700000000, 1710000001);",
				PWUtils.extractText("setStatus('valid', 1, 1, 1700000000, 1710000001);"));
		// An empty page gives an empty result.
		assertEquals("", PWUtils.buildWebView(""));
	}
}
