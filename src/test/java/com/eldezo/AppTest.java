package com.eldezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TableLayout;

import com.eldezo.activities.LoginActivity;
import com.eldezo.activities.SetupActivity;
import com.eldezo.activities.TabWidget;
import com.eldezo.utils.PWSQLiteAdapter;
import com.eldezo.utils.PWUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import parkingapi.ParkingApiStub;

/** Runs each test against a fresh stand-in API and fresh app state, with the host's parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String SELLER = "demo!seller@parking.example";

	@Before
	public void freshStart() throws Exception {
		ParkingApiStub.start();
		restartApp();
	}

	/** The app keeps its state in statics, which outlive an activity and a test in this JVM. */
	protected static void restartApp() throws IllegalAccessException {
		PWUtils.sUserKeys = new HashMap<>();
		PWUtils.sErrorCodeMap = new HashMap<>();
		PWUtils.sLocationsData = new LinkedHashMap<>();
		PWUtils.sLocationsList = new ArrayList<>();
		PWUtils.sUpcomingReservationsList = new ArrayList<>();
		PWUtils.sListingsList = new ArrayList<>();
		PWUtils.sReservationsList = new ArrayList<>();
		PWUtils.callReservation = PWUtils.toggleCheckin = PWUtils.canSwitchTabs = PWUtils.isTestingEndPoint = false;
		PWUtils.noReservations = false;
		PWUtils.sJsonString = PWUtils.userSignedIn = null;
		PWUtils.apiEndPoint = PWUtils.searchString = PWUtils.offLineScanResId = "";
		PWUtils.selectedLocationId = 0;
		PWUtils.lastActiveTab = 3;
		PWSQLiteAdapter.DROP_TABLE_NAME = "";
		for (Field f : SetupActivity.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				f.set(null, "");
			}
		}
	}

	/** Runs the main looper until the condition holds: AsyncTasks work on real threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static Intent nextStarted(Activity activity) throws InterruptedException {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The latest dialog that is not a progress dialog, once one shows. */
	protected static AlertDialog latestDialog() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits for a dialog with that message. */
	protected static AlertDialog dialogSaying(String text) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (online) {
			shadowOf(cm).setDefaultNetworkActive(true);
		}
		shadowOf(cm).setActiveNetworkInfo(online ? cm.getAllNetworkInfo()[0] : null);
	}

	/** Fills in the login screen and presses Sign In. */
	protected static LoginActivity submitLogin(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.emailEditText)).setText(email);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	/** Logs in through the login screen; returns the activity it started. */
	protected static Intent login(String email, String password) throws InterruptedException {
		return nextStarted(submitLogin(email, password));
	}

	/** Opens the tabs; the layout's TabHost, which Robolectric keeps apart, starts on the same tab. */
	protected static TabWidget tabs() {
		TabWidget tabs = Robolectric.buildActivity(TabWidget.class).setup().get();
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(TabWidget.tabHost.getCurrentTab());
		return tabs;
	}

	protected static TabWidget loggedInTabs() throws InterruptedException {
		login(SELLER, "attendant1");
		return tabs();
	}

	/** The tab that the app's own PWUtils.switchTabs chose. */
	protected static int switchedTab(TabWidget tabs) {
		return ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab();
	}

	/** Opens Setup and presses the row of Main Street Garage; waits until the Scan tab is chosen. */
	protected static SetupActivity chooseMainStreet(TabWidget tabs) throws InterruptedException {
		SetupActivity setup = tab(tabs, SetupActivity.class).get();
		((TableLayout) setup.findViewById(R.id.tableLayout)).getChildAt(1).performClick();
		waitFor(() -> switchedTab(tabs) == 0);
		return setup;
	}

	protected static long rows(String table, String where) {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(PWSQLiteAdapter.DB_NAME, 0, null);
		try {
			return DatabaseUtils.queryNumEntries(db, table, where);
		} finally {
			db.close();
		}
	}

	/** The host's part of starting a tab: the tab's activity, with the tabs as its parent. */
	protected static <T extends Activity> ActivityController<T> tab(TabWidget tabs, Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type);
		shadowOf(controller.get()).setParent(tabs);
		controller.setup();
		shadowOf(tabs).setCurrentActivity(controller.get());
		return controller;
	}
}
