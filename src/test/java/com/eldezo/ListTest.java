package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.eldezo.activities.ReservationsActivity;
import com.eldezo.activities.TabWidget;

import java.util.Arrays;

import org.junit.Test;

/** Job 10: the List tab. */
public class ListTest extends AppTest {

	private static ListView list(ReservationsActivity activity) {
		return activity.findViewById(android.R.id.list);
	}

	private static void search(ReservationsActivity activity, String text, String... expected) throws Exception {
		((EditText) activity.findViewById(R.id.searchEditText)).setText(text);
		waitFor(() -> shown(list(activity)).equals(Arrays.asList(expected)));
	}

	@Test
	public void listSearchesTheApiOrOfflineTheDatabase() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		assertEquals(Arrays.asList("#1001 Alice Smith", "#1003 Bob Jones"), shown(list(list)));

		search(list, "erin", "#2001 Erin Green");
		search(list, "nobody", " No Results");
		search(list, "", "#1001 Alice Smith", "#1003 Bob Jones");

		setOnline(false);
		search(list, "bob@", "#1003 Bob Jones");
		search(list, "100", "#1001 Alice Smith", "#1003 Bob Jones");
		search(list, "erin", " No Results");
	}

	@Test
	public void aRowOpensItsDetailsAndBackReturnsToTheList() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		shadowOf(list(list)).performItemClick(1);
		assertTrue(page(list).contains("Reservation #1003"));
		assertTrue(page(list).contains("<span id=\"statusUsed\" class=\"label label-important\">Used</span>"));
		list.onBackPressed();
		assertEquals(2, shown(list(list)).size());
	}
}
