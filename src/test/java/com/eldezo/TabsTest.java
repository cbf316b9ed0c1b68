package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.eldezo.activities.CalendarActivity;
import com.eldezo.activities.ReservationsActivity;
import com.eldezo.activities.TabWidget;

import org.junit.Test;

/** Job 4: the tabs. */
public class TabsTest extends AppTest {

	@Test
	public void tabsStartOnSetupAndOtherTabsAskForALocationFirst() throws Exception {
		TabWidget tabs = loggedInTabs();
		String[] labels = {"Scan", "List", "Calendar", "Setup"};
		String[] tags = {"scan", "reservations", "calendar", "setup"};
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], shadowOf(shadowOf(TabWidget.tabHost).getSpecByTag(tags[i])).getIndicatorLabel());
		}
		assertEquals("setup", TabWidget.tabHost.getCurrentTabTag());

		tab(tabs, CalendarActivity.class);
		TabWidget.tabHost.setCurrentTab(2);
		AlertDialog error = dialogSaying(tabs.getString(R.string.selectLocation));
		press(error, AlertDialog.BUTTON_POSITIVE);
		assertEquals("setup", TabWidget.tabHost.getCurrentTabTag());

		tabs.onBackPressed();
		assertFalse(tabs.isFinishing());
	}

	@Test
	public void pressingListOrCalendarAgainGoesBackToItsList() throws Exception {
		TabWidget tabs = tabsOnMainStreet();
		ReservationsActivity list = tab(tabs, ReservationsActivity.class).get();
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
		assertTrue(page(list).contains("Reservation #1001"));
		list.onTabReselect();
		assertNotNull(list.findViewById(android.R.id.list));
		assertEquals(2, shown(list.findViewById(android.R.id.list)).size());

		CalendarActivity calendar = tab(tabs, CalendarActivity.class).get();
		shadowOf((ListView) calendar.findViewById(android.R.id.list)).performItemClick(0);
		settle();
		shadowOf((ListView) calendar.findViewById(android.R.id.list)).performItemClick(0);
		assertTrue(page(calendar).contains("Reservation #1001"));
		calendar.onTabReselect();
		assertTrue(shown(calendar.findViewById(android.R.id.list)).get(0).contains("Springfield Symphony"));
	}
}
