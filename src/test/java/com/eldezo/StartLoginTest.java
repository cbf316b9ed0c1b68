package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;

import com.eldezo.activities.LoginActivity;
import com.eldezo.activities.Splash;
import com.eldezo.activities.TabWidget;
import com.eldezo.utils.PWSQLiteAdapter;
import com.eldezo.utils.PWUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 3: the splash, the login and the login's driver-app callout. */
public class StartLoginTest extends AppTest {

	private static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void splashOpensLoginOnNewInstallAndTabsWithStoredLogin() throws Exception {
		long start = System.currentTimeMillis();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(LoginActivity.class.getName(), started(nextStarted(splash)));
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertTrue(splash.isFinishing());

		PWSQLiteAdapter adapter = new PWSQLiteAdapter(RuntimeEnvironment.getApplication()).openToWrite();
		adapter.insertLoginDetails(SELLER, "pk-seller-1", "sk-seller-1");
		adapter.close();
		splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(TabWidget.class.getName(), started(nextStarted(splash)));
		assertEquals("sk-seller-1", PWUtils.sUserKeys.get("secret_key"));
		assertEquals("http://sandbox.api.parking.example", PWUtils.apiEndPoint);
		assertTrue(PWUtils.userSignedIn.contains("seller@parking.example"));
	}

	@Test
	public void sellerLogsInAndTheLoginIsStored() throws Exception {
		assertEquals(TabWidget.class.getName(), started(login(SELLER, "attendant1")));
		assertEquals("Signed in as seller@parking.example", PWUtils.userSignedIn);
		assertEquals("pk-seller-1", PWUtils.sUserKeys.get("public_key"));
		Cursor stored = new PWSQLiteAdapter(RuntimeEnvironment.getApplication()).openToRead().getLoginDetails();
		assertTrue(stored.moveToFirst());
		assertEquals(SELLER, stored.getString(0));
		assertEquals("sk-seller-1", stored.getString(2));
	}

	@Test
	public void loginAlerts() throws Exception {
		LoginActivity empty = submitLogin("", "attendant1");
		assertEquals(empty.getString(R.string.errorMessageLoginRequired), message(latestDialog()));

		LoginActivity wrong = submitLogin(SELLER, "wrong");
		dialogSaying(wrong.getString(R.string.errorMessageInvalidLogin));

		LoginActivity driver = submitLogin("demo!driver@parking.example", "driver1");
		AlertDialog userType = dialogSaying(driver.getString(R.string.errorMessageInvalidUserType));
		assertEquals("Remain", userType.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		press(userType, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("market://details?id=com.eldezo.driverApp", shadowOf(driver).getNextStartedActivity().getDataString());
		assertTrue(PWUtils.sUserKeys.isEmpty());
	}

	@Test
	public void driverAppCalloutOpensTheStorePage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.driverAppCallout).performClick();
		Intent store = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.eldezo.driverApp", store.getDataString());
	}
}
