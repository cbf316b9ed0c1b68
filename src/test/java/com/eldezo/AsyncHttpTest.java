package com.eldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldezo.activities.TabWidget;
import com.eldezo.utils.PWUtils;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Job 14: PWUtils.startAsyncHTTP. */
public class AsyncHttpTest extends AppTest {

	@Test
	public void theBodyIsKeptAndTheTabSwitchedOrTheQrErrorFlagged() throws Exception {
		TabWidget tabs = loggedInTabs();
		new PWUtils().startAsyncHTTP(PWUtils.getURLForResrvations("1001", 0), 1, tabs);
		waitFor(() -> TabWidget.tabHost.getCurrentTab() == 1);
		assertTrue(PWUtils.sJsonString.contains("\"customer_name\":\"Alice Smith\""));

		PWUtils.lastActiveTab = 2;
		new PWUtils().startAsyncHTTP(PWUtils.getURLForResrvations("9999", 0), 1, tabs);
		waitFor(() -> "QR_Code_Error".equals(PWUtils.sErrorCodeMap.get("qrcodeError")));
		assertEquals(2, TabWidget.tabHost.getCurrentTab());
	}

	@Test
	public void aRequestWithoutAnAnswerIsAbortedAfterFiveSeconds() throws Exception {
		TabWidget tabs = loggedInTabs();
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			long start = System.currentTimeMillis();
			new PWUtils().startAsyncHTTP("http://localhost:" + silent.getLocalPort() + "/", 1, tabs);
			try (Socket connection = silent.accept()) {
				connection.setSoTimeout(20000);
				InputStream in = connection.getInputStream();
				while (in.read() != -1) {
					// the request, until the client hangs up
				}
			}
			long waited = System.currentTimeMillis() - start;
			assertTrue(waited >= 5000 && waited < 10000);
		}
		assertNull(PWUtils.sJsonString);
		assertEquals(3, TabWidget.tabHost.getCurrentTab());
	}
}
