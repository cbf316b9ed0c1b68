package com.eldezo;

import static org.junit.Assert.assertEquals;

import com.eldezo.activities.SetupActivity;
import com.eldezo.activities.TabWidget;

import org.junit.Test;

public class SmokeTest extends AppTest {
	@Test
	public void loginAndSetup() throws Exception {
		assertEquals(TabWidget.class.getName(), login(SELLER, "attendant1").getComponent().getClassName());
		TabWidget tabs = tabs();
		SetupActivity setup = tab(tabs, SetupActivity.class).get();
		android.widget.TableLayout table = setup.findViewById(R.id.tableLayout);
		assertEquals(3, table.getChildCount());
	}
}
