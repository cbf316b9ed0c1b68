/*
 * Runnable that passes a stored HTTP response to a PWResponseListener; setResponse must be called
 * before run, or the listener receives null.
 */
package com.eldezo.http;

import org.apache.http.HttpResponse;

public class PWCallbackWrapper implements Runnable {

	private HttpResponse response;
	private PWResponseListener callbackActivity;

	public PWCallbackWrapper( PWResponseListener cbActivity ) {
		this.callbackActivity = cbActivity;
	}

	@Override
	public void run() {
		this.callbackActivity.onResponseReceived(response);
	}
	
	public void setResponse(HttpResponse r ) {
		this.response = r;
	}
	
}
