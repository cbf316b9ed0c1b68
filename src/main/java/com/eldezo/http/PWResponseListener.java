/*
 * Callback receiving an HTTP response, called by PWCallbackWrapper.run.
 */
package com.eldezo.http;

import org.apache.http.HttpResponse;

public interface PWResponseListener {
	
	public void onResponseReceived(HttpResponse response);

}
