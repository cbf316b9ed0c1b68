/*
 * Feeds literal JSON strings to PWJSONUtils and checks both what it returns and what it leaves in
 * the static lists of PWUtils, which restartApp resets before each test. getJsonValues is checked
 * for how it flattens nesting, and the list parsers for taking either one object or an array.
 */
package com.eldezo;

import static org.junit.Assert.assertEquals;

import com.eldezo.utils.PWJSONUtils;
import com.eldezo.utils.PWUtils;

import java.util.Map;

import org.junit.Test;

/** PWJSONUtils: flattening the API's objects, and parsing its lists into the app's lists. */
public class PWJSONUtilsTest extends AppTest {

	@Test
	public void jsonValuesFlattenNestedObjectsAndDropTheirKeys() throws Exception {
		// Nested objects are lifted to the top level under their inner keys, so b, d and f vanish.
		// Nine keys are written and six come back: a, c, e, g, h and i. The array and the null
		// come back as their JSON text.
		Map<String, String> values = PWJSONUtils.getJsonValues(
				"{\"a\":\"1\",\"b\":{\"c\":2,\"d\":{\"e\":3,\"f\":{\"g\":4}}},\"h\":[1,2],\"i\":null}");
		assertEquals("1", values.get("a"));
		assertEquals("2", values.get("c"));
		assertEquals("3", values.get("e"));
		assertEquals("4", values.get("g"));
		assertEquals("[1,2]", values.get("h"));
		assertEquals("null", values.get("i"));
		assertEquals(6, values.size());
		// Flattening stops at a depth: w sits four levels down, so its object value stays as JSON
		// text and no v key appears.
		assertEquals("{\"v\":1}", PWJSONUtils.getJsonValues("{\"x\":{\"y\":{\"z\":{\"w\":{\"v\":1}}}}}").get("w"));
		// An empty body gives null, not an empty map.
		assertEquals(null, PWJSONUtils.getJsonValues(""));
	}

	@Test
	public void listsTakeASingleObjectOrAnArray() {
		PWJSONUtils.getAllLocations("{\"id\":7,\"name\":\"Lot\",\"address\":\"7 Elm St\",\"selected\":1}");
		assertEquals(1, PWUtils.sLocationsList.size());
		assertEquals(7, PWUtils.sLocationsData.get("7 Elm St").getId());
		// Each call replaces the location list: one object gives one entry, then a two-element
		// array gives two entries in array order.
		PWJSONUtils.getAllLocations("[{\"id\":1,\"address\":\"1 A St\"},{\"id\":2,\"address\":\"2 B St\"}]");
		assertEquals(2, PWUtils.sLocationsList.size());
		assertEquals(1, PWUtils.sLocationsList.get(0).getId());

		PWJSONUtils.getUpcomingReservations("[{\"title\":\"One\",\"date\":1700000000,\"event_id\":11,\"count\":2}]");
		// The error body replaces the earlier entry, leaving one item that carries the error text.
		PWJSONUtils.getUpcomingReservations("{\"error\":\"No upcoming reservations.\"}");
		assertEquals(1, PWUtils.sUpcomingReservationsList.size());
		assertEquals("No upcoming reservations.", PWUtils.sUpcomingReservationsList.get(0).getError());

		PWJSONUtils.getReservationList("{\"title\":\"One\",\"reservations\":[{\"id\":\"1001\"},{\"id\":\"1003\"}]}");
		assertEquals("1003", PWUtils.sListingsList.get(0).getReservations().get(1).getId());

		PWJSONUtils.getReservationByResId("{\"id\":\"1001\",\"checkin\":true,\"start\":1700000000}");
		PWJSONUtils.getReservationByResId("[{\"id\":\"1002\"}]");
		// Unlike the lists above, this list grows across calls: one object and then a one-element
		// array leave two entries.
		assertEquals(2, PWUtils.sReservationsList.size());
		assertEquals(true, PWUtils.sReservationsList.get(0).isCheckin());
		// Given two reservations, getReservation returns the second.
		assertEquals("1002", PWJSONUtils.getReservation("[{\"id\":\"1001\"},{\"id\":\"1002\"}]").getId());
	}
}
