/*
 * Checks the static helpers of PWUtils directly: the endpoint switch driven by an email prefix,
 * the URLs built on that endpoint, error detection on response bodies, and small formatting
 * helpers. The URL checks depend on toggleEndPoint running first, because it sets the static
 * apiEndPoint that the URL builders read, along with the keys in sUserKeys.
 */
package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldezo.utils.PWUtils;

import java.util.Calendar;

import org.junit.Test;

/** PWUtils: the API's URLs, the endpoint, error bodies and the values the screens show. */
public class PWUtilsTest extends AppTest {

	@Test
	public void urlsCarryTheEndpointAndEncodedValues() {
		// Without the demo! prefix the email comes back unchanged and the non-sandbox endpoint is
		// set. With the prefix, the prefix is stripped, the sandbox endpoint is chosen and
		// userSignedIn is filled in.
		assertEquals("plain@x.example", PWUtils.toggleEndPoint("plain@x.example"));
		assertEquals("https://api.parking.example", PWUtils.apiEndPoint);
		assertEquals("a+b@x.example", PWUtils.toggleEndPoint("demo!a+b@x.example"));
		assertEquals("Signed in as a+b@x.example", PWUtils.userSignedIn);
		String api = "http://sandbox.api.parking.example";
		assertEquals(api, PWUtils.apiEndPoint);

		// Query values are form-encoded: + becomes %2B, @ becomes %40, & becomes %26, and a space
		// becomes +, as the public key below shows.
		assertEquals(api + "/api_credentials/?email=a%2Bb%40x.example&password=p%26w", PWUtils.getURLForLogin("a+b@x.example", "p&w"));
		PWUtils.sUserKeys.put("public_key", "p k");
		PWUtils.sUserKeys.put("secret_key", "s/2");
		String keys = "key=p+k&secret_key=s%2F2";
		assertEquals(api + "/seller/locations/?" + keys, PWUtils.getURLForAllLocations());
		// The location id goes into the path, and the keys always come last in the query.
		assertEquals(api + "/seller/locations/1/reservations/?" + keys, PWUtils.getURLForUpcomingReservationsByLocId(1));
		assertEquals(api + "/seller/reservations/?event_id=11&" + keys,
				PWUtils.getURLForReservationsByListing("/seller/reservations/?event_id=11"));
		// A location id of 0 adds no location_id parameter; a nonzero id such as 2 is appended
		// after the keys.
		assertEquals(api + "/seller/reservations/1001/?" + keys, PWUtils.getURLForReservations("1001", 0));
		assertEquals(api + "/seller/reservations/1001/?" + keys + "&location_id=2", PWUtils.getURLForReservations("1001", 2));
		assertEquals(api + "/seller/reservations/?search=al+s&" + keys, PWUtils.getURLForSearch("al s"));
		// The check-in URL alone carries no keys.
		assertEquals(api + "/seller/reservations/1001/checkin/", PWUtils.getURLForCheckin("1001"));
	}

	@Test
	public void anEmptyBodyOrOneWithAnErrorIsAFailure() {
		// Null and empty bodies count as failures. A body with an error field also copies that
		// field into sErrorCodeMap. A JSON array, even an empty one or one whose values contain
		// the word error, does not count.
		assertTrue(PWUtils.hasErrorCode(null));
		assertTrue(PWUtils.hasErrorCode(""));
		assertTrue(PWUtils.hasErrorCode("{\"error\":\"Invalid API keys.\"}"));
		assertEquals("Invalid API keys.", PWUtils.sErrorCodeMap.get("error"));
		assertFalse(PWUtils.hasErrorCode("[{\"customer_name\":\"no error here\"}]"));
		assertFalse(PWUtils.hasErrorCode("[]"));
	}

	@Test
	public void codesTitlesAndDates() {
		// A sign and a decimal point are accepted; trailing letters and the empty string are
		// rejected.
		assertTrue(PWUtils.isNumeric("1001"));
		assertTrue(PWUtils.isNumeric("-5"));
		assertTrue(PWUtils.isNumeric("12.5"));
		assertFalse(PWUtils.isNumeric("10a"));
		assertFalse(PWUtils.isNumeric(""));

		// A title over 25 characters keeps its first 25, drops a trailing space, and gets ...
		// appended. A title of exactly 25 characters is unchanged, and null passes through.
		assertEquals("Springfield Symphony Orch...", PWUtils.trimListingTitle("Springfield Symphony Orchestra"));
		assertEquals("abcdefghijklmnopqrstuvwx...", PWUtils.trimListingTitle("abcdefghijklmnopqrstuvwx yz"));
		assertEquals("abcdefghijklmnopqrstuvwxy", PWUtils.trimListingTitle("abcdefghijklmnopqrstuvwxy"));
		assertNull(PWUtils.trimListingTitle(null));

		Calendar day = Calendar.getInstance();
		day.set(2026, Calendar.DECEMBER, 6, 23, 30);
		// getMonthDate takes seconds, hence the division by 1000, and gives the abbreviated month
		// and the day with no leading zero.
		assertEquals("Dec 6", PWUtils.getMonthDate(day.getTimeInMillis() / 1000));
	}
}
