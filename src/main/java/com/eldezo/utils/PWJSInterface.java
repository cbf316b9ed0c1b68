/*
 * Passes a check-in status reported through setStatus on to a registered OnCheckInListener;
 * setOnCheckInListener must be called first, as setStatus calls the listener directly.
 */
package com.eldezo.utils;

import android.webkit.WebView;

public class PWJSInterface {

    private WebView webView;
    private OnCheckInListener onCheckInListener;

    public PWJSInterface(WebView webView) {
        this.webView = webView;
    }

    public void setStatus(String statusString, String checkin, String device_location_id,
                          String start, String end) {

        onCheckInListener.setStatus(statusString, checkin, device_location_id, start, end);
    }

    public void setOnCheckInListener(OnCheckInListener onCheckInListener) {
        this.onCheckInListener = onCheckInListener;
    }
}
