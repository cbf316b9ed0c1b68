/*
 * Checks PWUtils.startAsyncHTTP against the test API and against local sockets. It covers what the
 * method keeps from a response, which tab it selects, how it flags an unknown QR code, when its
 * loading dialog shows and goes, and that it gives up on a silent server.
 */
package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.eldezo.activities.TabWidget;
import com.eldezo.utils.PWUtils;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: PWUtils.startAsyncHTTP. */
public class AsyncHttpTest extends AppTest {

	@Test
	public void theBodyIsKeptAndTheTabSwitchedOrTheQrErrorFlagged() throws Exception {
		TabWidget tabs = loggedInTabs();
		new PWUtils().startAsyncHTTP(PWUtils.getURLForReservations("1001", 0), 1, tabs);
		waitFor(() -> TabWidget.tabHost.getCurrentTab() == 1);
		assertTrue(PWUtils.sJsonString.contains("\"customer_name\":\"Alice Smith\""));

		// With lastActiveTab at 2, a code the API doesn't know must set the QR error flag and
		// leave the tab at 2 instead of moving it to 1.
		PWUtils.lastActiveTab = 2;
		new PWUtils().startAsyncHTTP(PWUtils.getURLForReservations("9999", 0), 1, tabs);
		waitFor(() -> "QR_Code_Error".equals(PWUtils.sErrorCodeMap.get("qrcodeError")));
		assertEquals(2, TabWidget.tabHost.getCurrentTab());

		// The server answers only after the main looper's clock has moved on a second, so the
		// loading dialog must be up before the reply and gone after it.
		try (ServerSocket late = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new PWUtils().startAsyncHTTP("http://localhost:" + late.getLocalPort() + "/", 1, tabs);
			try (Socket connection = late.accept()) {
				Dialog loading = loadingAfterASecond();
				connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes(StandardCharsets.US_ASCII));
				waitFor(() -> TabWidget.tabHost.getCurrentTab() == 1);
				assertFalse(loading.isShowing());
			}
		}
	}

	/**
	 * Moves the main looper's clock on one second and requires the newest dialog to be showing by
	 * then.
	 */
	private static Dialog loadingAfterASecond() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aRequestWithoutAnAnswerIsAbortedAfterFiveSeconds() throws Exception {
		TabWidget tabs = loggedInTabs();
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			long start = System.currentTimeMillis();
			new PWUtils().startAsyncHTTP("http://localhost:" + silent.getLocalPort() + "/", 1, tabs);
			Dialog loading;
			try (Socket connection = silent.accept()) {
				loading = loadingAfterASecond();
				// Reads until the client closes the connection; the 20 s timeout fails the test
				// instead of hanging it if the client never aborts.
				connection.setSoTimeout(20000);
				InputStream in = connection.getInputStream();
				while (in.read() != -1) {
					// the request, until the client hangs up
				}
			}
			long waited = System.currentTimeMillis() - start;
			// The abort must come after 5 s but well before 10 s, measured from the call.
			assertTrue(waited >= 5000 && waited < 10000);
			waitFor(() -> !loading.isShowing());
		}
		// A timed-out call keeps no body and changes no tab.
		assertNull(PWUtils.sJsonString);
		assertEquals(3, TabWidget.tabHost.getCurrentTab());
	}
}
