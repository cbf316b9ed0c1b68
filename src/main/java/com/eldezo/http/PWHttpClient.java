package com.eldezo.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs a request off the UI thread and hands its response to the listener on the main thread
 * through PWCallbackWrapper. A request that fails or is aborted reaches no listener.
 */
public class PWHttpClient {

	public static void sendRequest(final HttpUriRequest request, final PWResponseListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpResponse response = new DefaultHttpClient().execute(request);
					if (response.getEntity() != null) {
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
					}
					PWCallbackWrapper wrapper = new PWCallbackWrapper(listener);
					wrapper.setResponse(response);
					new Handler(Looper.getMainLooper()).post(wrapper);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
