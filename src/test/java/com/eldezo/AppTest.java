package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.eldezo.activities.LoginActivity;
import com.eldezo.activities.ScanActivity;
import com.eldezo.activities.SetupActivity;
import com.eldezo.activities.TabWidget;
import com.eldezo.utils.PWJSInterface;
import com.eldezo.utils.PWSQLiteAdapter;
import com.eldezo.utils.PWUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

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

	/** A phone's networks: Wi-Fi off, and the mobile network connected while online. */
	protected static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(online ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, online);
		shadowOf(cm).setActiveNetworkInfo(online ? mobile : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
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

	/** Installs the barcode scanner app, which IntentIntegrator looks for. */
	protected static void installScanner() {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(scanner);
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(scanner, scan);
	}

	/** Opens the Scan tab, hands back what the scanner app read (null: the user cancelled it) and waits for the lookup. */
	protected static ScanActivity scan(TabWidget tabs, String code) throws Exception {
		ScanActivity scan = tab(tabs, ScanActivity.class).get();
		answer(scan, code);
		settle();
		return scan;
	}

	protected static void answer(ScanActivity scan, String code) {
		Intent request = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
		shadowOf(scan).receiveResult(request, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				code == null ? null : new Intent().putExtra("SCAN_RESULT", code));
	}

	/** Waits for the app's background tasks, then runs what they left for the main thread. */
	protected static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected interface Action {
		void run() throws Exception;
	}

	/** Does the action while the API holds every call 3 s and then hangs up; returns the longest the main thread was kept. */
	protected static long longestMainThreadWait(Action action) throws Exception {
		ServerSocket api = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		long hangUp = System.currentTimeMillis() + 3000;
		Thread server = new Thread(() -> {
			List<Socket> calls = new ArrayList<>();
			try (ServerSocket socket = api) {
				socket.setSoTimeout(20);
				while (System.currentTimeMillis() < hangUp) {
					try {
						calls.add(socket.accept());
					} catch (SocketTimeoutException noCall) {
						// none yet
					}
				}
				for (Socket call : calls) {
					call.close();
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		server.start();
		String endPoint = PWUtils.apiEndPoint;
		PWUtils.apiEndPoint = "http://localhost:" + api.getLocalPort();
		long start = System.currentTimeMillis();
		action.run();
		long longest = System.currentTimeMillis() - start;
		while (server.isAlive()) {
			start = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			longest = Math.max(longest, System.currentTimeMillis() - start);
			Thread.sleep(20);
		}
		settle();
		PWUtils.apiEndPoint = endPoint;
		return longest;
	}

	/** Logs in as the seller and chooses Main Street Garage. */
	protected static TabWidget tabsOnMainStreet() throws InterruptedException {
		TabWidget tabs = loggedInTabs();
		chooseMainStreet(tabs);
		return tabs;
	}

	/** The tab that the app's own PWUtils.switchTabs chose. */
	protected static int switchedTab(TabWidget tabs) {
		return ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab();
	}

	/** Opens Setup and presses the row of Main Street Garage; once its task is done, the Scan tab is chosen. */
	protected static SetupActivity chooseMainStreet(TabWidget tabs) throws InterruptedException {
		SetupActivity setup = tab(tabs, SetupActivity.class).get();
		((TableLayout) setup.findViewById(R.id.tableLayout)).getChildAt(1).performClick();
		settle();
		assertEquals(0, switchedTab(tabs));
		return setup;
	}

	/** The texts of the rows a list shows, each row's text views joined by a space. */
	protected static List<String> shown(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			StringBuilder text = new StringBuilder();
			for (int j = 0; j < row.getChildCount(); j++) {
				text.append(j > 0 ? " " : "").append(((TextView) row.getChildAt(j)).getText());
			}
			texts.add(text.toString());
		}
		return texts;
	}

	/** The page a details screen shows. */
	protected static String page(Activity activity) {
		WebView webView = activity.findViewById(R.id.webView);
		return webView == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** The page's part of Check In: its callSetStatus() calls jsinterface.setStatus with the values it holds. */
	protected static void pressCheckIn(Activity activity) {
		WebView webView = activity.findViewById(R.id.webView);
		Matcher call = Pattern.compile("jsinterface\\.setStatus\\((.*?)\\);").matcher(page(activity));
		assertTrue(call.find());
		String[] values = call.group(1).replaceAll("['\\s]", "").split(",");
		((PWJSInterface) shadowOf(webView).getJavascriptInterface("jsinterface"))
				.setStatus(values[0], values[1], values[2], values[3], values[4]);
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
		controller.create();
		controller.start().postCreate(null).resume().visible();
		shadowOf(tabs).setCurrentActivity(controller.get());
		return controller;
	}
}
