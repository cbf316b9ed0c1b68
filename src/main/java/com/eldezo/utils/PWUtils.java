/*
 * Shared static helpers and state for the reservation-scanning screens. The helpers check the
 * network and switch tabs, and they build API URLs by appending the stored user keys to
 * apiEndPoint. They also make blocking GET and POST calls, and an instance sends a single
 * asynchronous request with a delayed progress dialog and a timeout. The reservation HTML is
 * rewritten so that its setStatus script becomes a callSetStatus function, and its status
 * paragraph becomes a label chosen by getStatus. Reservations are mapped between SQLite cursors
 * and beans, and check-ins made offline are queued. toggleEndPoint must run, and sUserKeys must
 * hold public_key and secret_key, before any URL builder or HTTP helper is used.
 */
package com.eldezo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import com.eldezo.R;
import com.eldezo.activities.TabWidget;
import com.eldezo.beans.Listing;
import com.eldezo.beans.Location;
import com.eldezo.beans.Reservation;
import com.eldezo.http.PWHttpClient;
import com.eldezo.http.PWResponseListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;

/**
 * Static members hold app-wide state; an instance acts as the PWResponseListener for one request,
 * and startAsyncHTTP overwrites getRequest, timer, context and tabNum on every call.
 */
public class PWUtils implements PWResponseListener {

	private static final String TAG = "PWUtils";

	public static final String SPACE = " ";
	public static final String COMMA = ",";
	/**
	 * The Java literal holds two backslashes and an n; used as a regex, it matches a literal
	 * backslash followed by n.
	 */
	public static final String NEWLINE_CHAR = "\\\\n";
	public static final String TAB_CHAR = "\\\\t";
	public static final String SEMICOLON = ";";
	/**
	 * Holds the regex-escaped form of a question mark, so it is meant for regex calls such as
	 * split or replaceAll, not plain text.
	 */
	public static final String QUESTION = "\\?";
	public static final String HASH = "#";
	public static final String PERCENT = "%";
	public static final String SLASH = "/";
	public static final String QUOTE = "'";

	/**
	 * replaceScriptTag puts this in front of the extracted setStatus call, so the call runs on
	 * window.jsinterface.
	 */
	public static final String jsinterface = "window.jsinterface.";
	/**
	 * replaceHREF puts this attribute where the check-in anchor's href was, so a tap runs
	 * callSetStatus instead of following a link.
	 */
	public static final String functionCall = " onClick=\"callSetStatus()\"";
	/**
	 * Each status markup below is a candidate for spanValue; getStatus picks one and replacePTag
	 * wraps it in startPTag and endPTag.
	 */
	public static final String statusCheckin = "<a id=\"statusCheckin\" onClick=\"callSetStatus()\" class=\"btn btn-large btn-primary tick\">Check In</a>";
	public static final String statusUpcoming = "<span id=\"statusUpcoming\" class=\"label label-important\">Upcoming</span>";
	public static final String statusUsed = "<span id=\"statusUsed\" class=\"label label-important\">Used</span>";
	public static final String statusWrongLocation = "<span id=\"statusWrongLocation\" class=\"label label-important\">Wrong Location!</span>";
	public static final String statusCanceled = "<span id=\"statusCanceled\" class=\"label label-important\">Canceled</span>";
	public static final String startPTag = "<p id=\"statusContainer\">";
	public static final String endPTag = "</p>";

	/**
	 * functionStart and functionEnd wrap the rewritten setStatus call into the callSetStatus
	 * function that the onClick attributes call.
	 */
	public static String functionStart = "function callSetStatus(){";
	public static String functionEnd = "}";
	/**
	 * This is the output of getStatus and is read right after by replacePTag; being static, it
	 * holds only the most recently computed label.
	 */
	public static String spanValue = "";
	public static boolean callReservation;
	/**
	 * When true, extractText and both getStatus overloads treat the reservation as used and not
	 * checked in.
	 */
	public static boolean toggleCheckin;
	public static boolean canSwitchTabs;
	public static String sJsonString;

	/**
	 * Group 2 is the href value; the lazy match stops at the first closing quote.
	 */
	static String hrefRegex = "(id=\"statusCheckin\" href=\")(.+?)(\")";
	/**
	 * Matches one setStatus(...); call lazily, so two calls on the same line match separately.
	 */
	static String reg = "setStatus\\((.*?)\\);";
	/**
	 * Group 2 is the inner content of the status paragraph.
	 */
	static String pReg = "(<p id=\"statusContainer\">)(.*?)(</p>)";
	/**
	 * extractScriptTag sets this to the current setStatus call before replacePTag reads it through
	 * extractStatus.
	 */
	static String statusString = "";
	/**
	 * Filled from the HTML by extractScriptTag; getStatus compares it with selectedLocationId.
	 */
	static String locationId = "";
	public static boolean isTestingEndPoint = false;
	public static String apiEndPoint = "";

	public static String userSignedIn;
	public static String searchString = "";
	public static String offLineScanResId = "";

	public static int selectedLocationId = 0;
	public static boolean noReservations = false;
	/**
	 * This is the tab to return to after a failed async request.
	 */
	public static int lastActiveTab = 3;
	
	/**
	 * A LinkedHashMap keeps the locations in insertion order.
	 */
	public static Map<String, Location> sLocationsData = createNewLinkedHashMap();
	public static Map<String, String> sUserKeys = createNewHashMap();

	public static List<Location> sLocationsList = createNewList();
	public static List<Listing> sUpcomingReservationsList = createNewList();
	public static List<Listing> sListingsList = createNewList();
	public static List<Reservation> sReservationsList = createNewList();

	/**
	 * hasErrorCode, genericHttpCall, genericHttpPostCall and the async error paths write this map;
	 * buildDownloadError reads it and buildQRCodeError clears it.
	 */
	public static Map<String, String> sErrorCodeMap = createNewHashMap();
	private HttpGet getRequest;

	ProgressDialog mProgressDialog;
	private Handler loaderHandler = new Handler();
	Runnable showLoader;
	private Timer timer;
	private Context context;
	private int tabNum;
	private String result;
	/**
	 * The lazy group stops at the first semicolon after location_id=; extractLocationId keeps the
	 * last match.
	 */
	static String locationRegex = "location_id=(.*?);";


	public PWUtils() {

	}
	
	public static boolean isNullOrEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmptyEditText(EditText e) {
		return e == null || e.getEditableText().length() == 0;
	}
	
	/**
	 * A null or empty string counts as an error. Any text containing the quoted key "error" is
	 * parsed into a fresh sErrorCodeMap, and the result is still true if that parsing throws,
	 * which leaves the previous map in place.
	 */
	public static boolean hasErrorCode(String jsonString) {

		boolean hasError = false;
		if (isNullOrEmptyString(jsonString)) {
			hasError = true;
		} else if (jsonString.contains("\"error\"")) {
			try {
				sErrorCodeMap = PWJSONUtils.getJsonValues(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hasError = true;
		}
		return hasError;
	}

	/**
	 * A list whose first element is null also counts as empty, so a list holding null and then a
	 * value returns true.
	 */
	public static <K> boolean isNullOrEmptyList(List<K> list) {
		return list == null || list.size() == 0
				|| list.size() > 0 && list.get(0) == null;
	}

	/**
	 * This throws on null. For example, "-3.5" and "42" match, while "3." and ".5" do not.
	 */
	public static boolean isNumeric(String str) {
		return str.matches("-?\\d+(\\.\\d+)?"); // match a number with optional
												// '-' and decimal.
	}

	/**
	 * This only formats, in the default locale's date-time style, although it declares
	 * ParseException.
	 */
	public static String getFormattedDate() throws ParseException {

		DateFormat format = DateFormat.getDateTimeInstance();
		String formatedDate = format.format(Calendar.getInstance().getTime());
		return formatedDate;
	}

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both connected and connecting states count as online.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public static String getNetWorkInfo(Context ctx) {
		ConnectivityManager conMan = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// mobile, none on a device without a mobile radio
		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
		// wifi, none on a device without Wi-Fi
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
		// Mobile is checked first, so when both mobile and Wi-Fi are up, the result is "mobile".
		if (mobile == NetworkInfo.State.CONNECTED
				|| mobile == NetworkInfo.State.CONNECTING) {
			return "mobile";
		}

		if (wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING) {
			return "wifi";
		} else {
			return "NoNetwork";
		}
	}

	/**
	 * The context must be an Activity whose parent holds the TabHost. When called off the main
	 * thread, the method reposts itself, and the reposted call passes the looper check.
	 */
	public static final void switchTabs(final Context context, final int tabIndex) {
		// A background task hands the switch to the UI thread
		if (Looper.myLooper() != Looper.getMainLooper()) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					switchTabs(context, tabIndex);
				}
			});
			return;
		}
		TabHost tabHost = (TabHost) ((Activity) context).getParent()
				.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(tabIndex);
	}

	public static <K, V> HashMap<K, V> createNewHashMap() {
		return new HashMap<K, V>();
	}

	public static <K> List<K> createNewList() {
		return new ArrayList<K>();
	}

	public static <K, V> LinkedHashMap<K, V> createNewLinkedHashMap() {
		return new LinkedHashMap<K, V>();
	}

	// Enabling/Disabling the endpoints for login
	public static String toggleEndPoint(String emailId) {

		// A "demo!" prefix on the login e-mail switches to the testing endpoint
		if (emailId.startsWith("demo!")) {
			emailId = emailId.substring(5);
			// Nothing in this class sets the flag back to false, so later logins without the
			// prefix also use the testing endpoint.
			isTestingEndPoint = true;
		}

		// Every URL builder prepends apiEndPoint, so this must run before any of them.
		if (isTestingEndPoint) {
			apiEndPoint = PWConstant.TESTING_ENDPOINT;
		} else {
			apiEndPoint = PWConstant.PROD_ENDPOINT;
		}
		userSignedIn = "Signed in as " + emailId;
		return emailId;
	}
	
	/*
	 * Formating the raw time stamp for reservation into yyyy-MM-dd
	 * for easy interpretation
	 */
	
	public static String getDateFromUnixTimeStamp(long rawTime) {
		String dateFormat = "yyyy-MM-dd";

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		// The timestamp is in seconds and is scaled to milliseconds; for example, 1700000000
		// becomes 1700000000000. The result is formatted in the device's default time zone.
		String formattedDate = sdf.format(new Date(rawTime * 1000));

		return formattedDate;
	}
	
	public static String getMonthDate(long rawTime){
		String startDateFormat = "MMM d, yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(startDateFormat);
		String startDate = sdf.format(new Date(rawTime * 1000));
		// Keeps the text before the first comma, which is the month and day. In a locale whose
		// output has no comma, indexOf returns -1 and substring throws.
		startDate = startDate.substring(0, startDate.indexOf(COMMA));
		return startDate;
	}

	public static String getURLForLogin(String email, String password) {
		StringBuilder url = new StringBuilder();
		// The email and password are URL-encoded; for example, "a+b@c" becomes "a%2Bb%40c".
		url.append(apiEndPoint).append(PWConstant.LOGIN_URL).append("?email=")
				.append(encodeQueryValue(email)).append("&password=")
				.append(encodeQueryValue(password));
		return url.toString();

	}

	private static String encodeQueryValue(String value) {
		if (value == null) {
			// A null value passes through, and StringBuilder.append then writes the text "null"
			// into the URL.
			return null;
		}
		try {
			// UTF-8 is a charset every Java platform must support; if encoding still fails, the
			// raw value is returned.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/*
	 * Preparing URLs to get all the data
	 */
	// URL for getting All the Locations
	public static String getURLForAllLocations() {
		StringBuilder url = new StringBuilder();

		// This reads sUserKeys, so it throws if called after clearDataOnLogOut has nulled the map
		// and before it is set again.
		url.append(apiEndPoint).append(PWConstant.LOCATIONS_URL).append("?key=")
				.append(encodeQueryValue(sUserKeys.get("public_key"))).append("&secret_key=")
				.append(encodeQueryValue(sUserKeys.get("secret_key")));
		return url.toString();
	}

	// URL for getting the Reservations for the location
	public static String getURLForUpcomingReservationsByLocId(int location_id) {
		StringBuilder url = new StringBuilder();

		// The location id becomes a path segment between LOCATIONS_URL and "/reservations/".
		url.append(apiEndPoint).append(PWConstant.LOCATIONS_URL)
				.append(location_id).append("/reservations/").append("?key=")
				.append(encodeQueryValue(sUserKeys.get("public_key"))).append("&secret_key=")
				.append(encodeQueryValue(sUserKeys.get("secret_key")));
		return url.toString();
	}

	// URL for getting the reservations for the given listing
	public static String getURLForReservationsByListing(String reslist_url) {
		StringBuilder url = new StringBuilder();

		// reslist_url is appended unchanged, and the keys are joined with "&", so it must already
		// carry a query string.
		url.append(apiEndPoint).append(reslist_url).append("&key=")
				.append(encodeQueryValue(sUserKeys.get("public_key"))).append("&secret_key=")
				.append(encodeQueryValue(sUserKeys.get("secret_key")));
		return url.toString();
	}

	// URL for getting a Reservation
	public static String getURLForReservations(String reservationId, int location_id) {
		StringBuilder url = new StringBuilder();

		url.append(apiEndPoint).append("/seller/reservations/")
				.append(reservationId).append("/").append("?key=")
				.append(encodeQueryValue(sUserKeys.get("public_key"))).append("&secret_key=")
				.append(encodeQueryValue(sUserKeys.get("secret_key")));
		// Zero, the default of selectedLocationId, leaves location_id out of the URL.
		if (location_id > 0){
			url.append("&location_id=").append(location_id);
		}
		return url.toString();
	}

	// URL for search the data
	public static String getURLForSearch(String search_key) {
		StringBuilder url = new StringBuilder();

		url.append(apiEndPoint).append("/seller/reservations/")
				.append("?search=").append(encodeQueryValue(search_key)).append("&key=")
				.append(encodeQueryValue(sUserKeys.get("public_key"))).append("&secret_key=")
				.append(encodeQueryValue(sUserKeys.get("secret_key")));
		return url.toString();
	}

	// URL for performing Check-In
	public static String getURLForCheckin(String reservationId) {
		StringBuilder url = new StringBuilder();

		// No keys go into this URL; genericHttpPostCall sends them in the form body.
		url.append(apiEndPoint).append("/seller/reservations/")
				.append(reservationId).append("/").append("checkin/");
		return url.toString();
	}

	// Trim the listing Title to a fixed length
	public static String trimListingTitle(String listingTitle) {
		if (!PWUtils.isNullOrEmptyString(listingTitle)
				&& listingTitle.length() > 25) {
			// Cuts the title to 25 characters, trims trailing spaces, then adds "..."; a
			// 30-character title becomes at most 28 characters.
			listingTitle = listingTitle.substring(0, 25).trim()
					+ "...";
		}
		return listingTitle;
	}

	// Requests a reservation asynchronously and switches to the given tab on success
	public void startAsyncHTTP(final String URL, int tabNumber, Context context) {
		// The context and tab number are kept for the callbacks, which run after this method
		// returns.
		this.context = context;
		tabNum = tabNumber;
		try {
			getRequest = new HttpGet(URL);
			HttpProtocolParams.setUserAgent(getRequest.getParams(),
					PWConstant.USER_AGENT);
			PWHttpClient.sendRequest(getRequest, this);
			// The loader and the timeout start after the request is handed to PWHttpClient.
			startLoader();
			startTimeout();
		} catch (Exception e) {
			// On failure, sJsonString gets whatever result holds from an earlier response, which
			// may be null, and the screen returns to lastActiveTab with a qrcodeError recorded.
			sJsonString = result;
			sErrorCodeMap.put("qrcodeError", "QR_Code_Error");
			TabWidget.tabHost.setCurrentTab(PWUtils.lastActiveTab);
		}
	}

	@Override
	public void onResponseReceived(HttpResponse response) {
		
		// The timer is cancelled and the pending loader removed before the body is read, so
		// neither the timeout nor a late dialog can fire afterwards.
		timer.cancel();
		loaderHandler.removeCallbacks(showLoader);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		
		try{
			InputStream is = response.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The body is read into the buffer 16384 bytes at a time.
			int chunkSize = 16384;
			byte[] bytesRecvd = new byte[chunkSize];
			int numBytes = bis.read(bytesRecvd);
			while(numBytes != -1 && numBytes <= chunkSize){
				out.write(bytesRecvd, 0, numBytes);
				numBytes = bis.read(bytesRecvd);
			}
			if(numBytes != -1){
				out.write(bytesRecvd, 0, numBytes);
			}
			
			// The body is decoded as UTF-8; if reading throws, result keeps its earlier value.
			result = new String(out.toByteArray(), "UTF-8");
			
			out.close();
			bis.close();
		} catch (Exception e) {
			//Do Nothing
		}


		try {
			// A 200 response with a non-empty body is published to sJsonString and opens tabNum. A
			// 200 response with an empty body changes nothing. Any other status records
			// qrcodeError and returns to lastActiveTab.
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				if (!isNullOrEmptyString(result)) {
					sJsonString = result;
					TabWidget.tabHost.setCurrentTab(tabNum);
				}
			} else {
				sErrorCodeMap.put("qrcodeError", "QR_Code_Error");
				TabWidget.tabHost.setCurrentTab(PWUtils.lastActiveTab);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	// Aborts the request if no response arrives within the timeout
	private void startTimeout() {
		// This runs on the Timer thread after 5000 ms and cancels the request, the pending loader
		// and any dialog shown.
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				getRequest.abort();
				loaderHandler.removeCallbacks(showLoader);
				timer.cancel();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

			}
		};
		timer = new Timer();
		// Together with the 1000 ms loader delay, the dialog appears only when no response has
		// arrived within one second, and it is removed at five seconds at the latest.
		timer.schedule(timerTask, 5000L);
	}

	// Show Progress dialog
	public void startLoader() {
		// The dialog needs the Activity context stored by startAsyncHTTP; the Handler posts the
		// Runnable back to the thread that created this instance.
		showLoader = new Runnable() {

			@Override
			public void run() {
				mProgressDialog = ProgressDialog.show(context, "Loading",
				"Loading...", true);
			}
		};
		
		loaderHandler.postDelayed(showLoader, 1000L);
		
	}

	/**
	 * The lists and maps become null, not empty, so any helper that reads them needs them
	 * reassigned first. isTestingEndPoint, apiEndPoint and selectedLocationId keep their values.
	 */
	public static void clearDataOnLogOut() {
		canSwitchTabs = false;
		sJsonString = null;

		sListingsList = null;
		sLocationsData = null;
		sLocationsList = null;
		sReservationsList = null;

		searchString = null;
		sUpcomingReservationsList = null;
		sUserKeys = null;
		userSignedIn = null;
		sErrorCodeMap = null;
	}

	public static void buildQRCodeError(Context ctx) {
		// The context must be an Activity. Unlike buildDownloadError, this method does not check
		// the calling thread.
		AlertDialog.Builder builder = new AlertDialog.Builder((Activity) ctx);

		builder.setTitle(R.string.invalidQRCode);
		builder.setMessage(R.string.invlaidQRCodeMsg);
		builder.setCancelable(false);
		// Button to dismiss the error
		builder.setNeutralButton(R.string.errorButton,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
		// The error map is cleared once the dialog is shown, so the next buildDownloadError falls
		// back to its default message.
		sErrorCodeMap.clear();
	}

	/**
	 * This is a blocking call, so it must run off the main thread. The result is an empty string
	 * on a non-200 status or on any exception. The IOException thrown for a bad status is caught
	 * right away, so only sErrorCodeMap and the stack trace record the failure.
	 */
	public static String genericHttpCall(String URL,Context context) {
		String responseString = "";
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(httpclient.getParams(),
				PWConstant.USER_AGENT);
		
		try {
			HttpResponse response = httpclient.execute(new HttpGet(URL));
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				// ByteArrayOutputStream.toString decodes the bytes with the platform default
				// charset.
				responseString = out.toString();
			} else {
				// The entry is stored as the code and the reason phrase, such as "404 Not Found".
				sErrorCodeMap.put("error",
						statusLine.getStatusCode() + SPACE
								+ statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return responseString;
	}

	public static String genericHttpPostCall(String URL,Context context) {
		String responseString = "";
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(httpclient.getParams(),
				PWConstant.USER_AGENT);
		HttpPost httpPost = new HttpPost(URL);

		// The keys go in a URL-encoded form body, not in the query string.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("key",
				sUserKeys.get("public_key")));
		nameValuePairs.add(new BasicNameValuePair(
				"secret_key", sUserKeys
						.get("secret_key")));
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = httpclient.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				// The success and failure handling is the same as in genericHttpCall: body text on
				// 200, otherwise an "error" entry and an empty result.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					sErrorCodeMap.put("error",
							statusLine.getStatusCode() + SPACE
									+ statusLine.getReasonPhrase());
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}

		}  catch (Exception e) {
			e.printStackTrace();
		}
		return responseString;
	}

	public static void buildDownloadError(final Context context) {
		// A background task hands the dialog to the UI thread
		if (Looper.myLooper() != Looper.getMainLooper()) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					buildDownloadError(context);
				}
			});
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder((Activity) context);

		builder.setTitle(R.string.downloadError);

		// If the map has entries but no "error" key, such as a lone qrcodeError, setMessage
		// receives null.
		if (!sErrorCodeMap.isEmpty()) {
			builder.setMessage(sErrorCodeMap.get("error"));
		} else {
			builder.setMessage(R.string.downloadErrorMsg);
		}
		builder.setCancelable(false);
		// Button to dismiss the error
		builder.setNeutralButton(R.string.errorButton,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();

	}

	public static String buildWebView(String html_email) {

		if (!PWUtils.isNullOrEmptyString(html_email)) {
			// replaceHREF runs first, so the anchor already calls callSetStatus when
			// extractScriptTag defines that function.
			return PWUtils.extractScriptTag(PWUtils.replaceHREF(html_email));
		} else {
			return html_email;
		}
	}

	public static final String replaceHREF(String html) {

		Pattern pattern = Pattern.compile(hrefRegex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(html);
		// For example, id="statusCheckin" href="/x/" becomes id="statusCheckin"
		// onClick="callSetStatus()". The match ignores case.
		html = matcher.replaceAll("id=\"statusCheckin\"" + functionCall);
		return html;
	}

	public static String replaceScriptTag(String originalString) {
		String setStatusString = originalString;

		Pattern pattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(setStatusString);

		// For example, setStatus('valid', 1, 5, 100, 200); becomes function
		// callSetStatus(){window.jsinterface.setStatus('valid', 1, 5, 100, 200);}.
		String text = extractText(setStatusString);

		text = jsinterface + text;

		text = functionStart + text + functionEnd;

		// Every setStatus call in the input is replaced by the same text. replaceAll treats $ and
		// backslash in that text as special.
		setStatusString = matcher.replaceAll(text);

		return setStatusString;
	}

	public static String extractScriptTag(String html) {

		Pattern pattern = Pattern.compile(reg, Pattern.MULTILINE);
		Matcher m = pattern.matcher(html);
		int i = 0;
		StringBuilder sb = new StringBuilder();
		String newText = "";
		// The location id is read before the loop because getStatus, reached through replacePTag,
		// compares against it.
		locationId = extractLocationId(html);
		while (m.find()) {
			// The text before each setStatus call has its status paragraph rebuilt from that call.
			// A paragraph is therefore rendered from the first call that follows it.
			newText = html.substring(i, m.start());

			statusString = m.group();

			newText = replacePTag(newText);

			sb.append(newText);

			newText = replaceScriptTag(m.group());
			sb.append(newText);
			i = m.end();
		}

		// The text after the last call is copied unchanged, so a status paragraph placed there
		// keeps its original content.
		newText = html.substring(i);
		sb.append(newText);

		return sb.toString();
	}

	public static String replacePTag(String originalString) {

		Pattern pattern = Pattern.compile(pReg, Pattern.DOTALL);

		Matcher matcher = pattern.matcher(originalString);

		int i = 0;
		StringBuilder sb = new StringBuilder();
		String newText = "";
		while (matcher.find()) {
			newText = originalString.substring(i, matcher.start());
			sb.append(newText);

			// The label is recomputed for each paragraph from the current statusString, so
			// getStatus must set spanValue before the next line reads it.
			getStatus(extractStatus(statusString));

			newText = startPTag + spanValue + endPTag;

			sb.append(newText);

			i = matcher.end();
		}

		newText = originalString.substring(i);
		sb.append(newText);

		return sb.toString();
	}

	public static String extractText(String originalString) {

		Pattern p = Pattern.compile(reg, Pattern.DOTALL);

		Matcher matcher = p.matcher(originalString);

		String newText = "";

		// Only the last match is kept, and the result is an empty string when there is none.
		while (matcher.find()) {
			newText = matcher.group();

			// With toggleCheckin set, setStatus('valid', 1, 5, 100, 200); becomes
			// setStatus('used', 0, 5, 100, 200);. Every "valid" in the call is replaced.
			if (toggleCheckin) {
				if (newText.contains("valid")) {
					newText = newText.replace("valid", "used");
				}

				// The check-in flag, the second value, goes from 1 to 0
				newText = newText.replaceFirst(
						"^(?<head>setStatus\\([^,]*,\\s*)1(?=\\s*,)", "${head}0");
			}
		}

		return newText;
	}

	// 0-Status, 1-Checked In, 2- Location_Id, 3-Start_Time,
	// 4-End_Time
	public static String[] extractStatus(String originalString) {
		Pattern p = Pattern.compile("\\((.*?)\\);", Pattern.DOTALL);

		Matcher m = p.matcher(originalString);

		p = Pattern.compile("[^,(]+($|(?=,)|(\\(.*?\\)))");

		String newText = "";
		String[] arr = new String[5];
		int count = 0;

		// Keeps the argument list of the last parenthesized group ending in ");".
		while (m.find()) {
			newText = m.group(1);
		}

		m = p.matcher(newText);

		// Values are split at commas with quotes and spaces removed, so "'valid', 1, 5, 100, 200"
		// gives valid, 1, 5, 100 and 200. A sixth value overflows the array, and fewer than five
		// leave null entries.
		while (m.find()) {
			newText = m.group().replaceAll(QUOTE, "")
					.replaceAll(SPACE, "");
			arr[count] = newText;
			count++;
		}

		return arr;
	}

	public static String extractSpan(String originalString) {

		Pattern pattern = Pattern.compile(pReg, Pattern.DOTALL);

		Matcher matcher = pattern.matcher(originalString);
		String newText = "";

		while (matcher.find()) {
			newText = matcher.group();
		}

		// Reduces the last status paragraph to its inner content, or returns an empty string when
		// there is none.
		newText = newText.replaceAll(pReg, "$2");

		return newText;
	}

	public static String extractLocationId(String originalString) {

		Pattern p = Pattern.compile(locationRegex, Pattern.DOTALL);

		Matcher matcher = p.matcher(originalString);

		String newText = "";

		// Keeps the value from the last location_id= match, or an empty string when there is none.
		while (matcher.find()) {
			newText = matcher.group(1);
		}

		return newText;
	}

	public static void getStatus(String[] status) {

		String statusString = status[0];
		boolean checkin = Boolean.parseBoolean(status[1]);
		// Both times are Unix seconds, compared with now in seconds; non-numeric text throws
		// NumberFormatException.
		long start = Long.parseLong(status[3]);
		long end = Long.parseLong(status[4]);

		if (toggleCheckin) {
			statusString = "used";
			checkin = false;
		}

		long now = System.currentTimeMillis() / 1000;

		// Checks run in order: wrong location, then used or ended, then canceled or not yet
		// eligible, and the check-in button otherwise. Index 2 is not read; the location comes
		// from locationId, and a non-numeric value throws here.
		if (!PWUtils.isNullOrEmptyString(locationId)
				&& selectedLocationId != Integer.parseInt(locationId)) {

			spanValue = statusWrongLocation;

		} else if ("used".equals(statusString) || end < now) {
			spanValue = statusUsed;
		} else if ("canceled".equals(statusString) || !checkin && (end <= now || start > now + 1800)) {
			if ("canceled".equals(statusString)) {
				spanValue = statusCanceled;
			} else {
				spanValue = statusUpcoming;
			}
		} else {
			spanValue = statusCheckin;
		}
	}

	public static void getStatus(String status, boolean checkin,
			String device_location_id, long start, long end) {

		// device_location_id goes into index 2, which the array overload does not read.
		String[] statusArr = new String[5];

		if (toggleCheckin) {
			status = "used";
			checkin = false;
		}

		statusArr[0] = status;
		statusArr[1] = Boolean.toString(checkin);
		statusArr[2] = device_location_id;
		statusArr[3] = String.valueOf(start);
		statusArr[4] = String.valueOf(end);

		getStatus(statusArr);

	}

	/*
	 * Records an offline check-in and stores the reservation as used
	 */
	public static void insertOfflineCheckin(PWSQLiteAdapter adapter, String rid,
			String checkinString) {
		// The reservation is queued for a later check-in and its stored row is rewritten as used.
		// checkin is set to false, valid to "0", and the given HTML is stored.
		adapter.openToWrite();
		adapter.insertOfflineCheckin(rid);

		Cursor cursor = adapter.getReservationById(rid);
		Reservation reservation = new Reservation();

		// If several rows match, the values from the last row win. If none match, a blank
		// Reservation is still passed to updateReservation.
		if (cursor.moveToFirst()) {
			do {
				reservation.setCanceled(cursor.getString(cursor
						.getColumnIndex("canceled")));
				reservation.setCheckin(false);
				reservation.setCreated(cursor.getString(cursor
						.getColumnIndex("created")));
				reservation.setCustomer_email(cursor.getString(cursor
						.getColumnIndex("customer_email")));
				reservation.setCustomer_name(cursor.getString(cursor
						.getColumnIndex("customer_name")));
				reservation.setCustomer_phone(cursor.getString(cursor
						.getColumnIndex("customer_phone")));
				reservation
						.setDuration_string(cursor.getString(cursor
								.getColumnIndex("duration_string")));
				// Numeric columns are stored as text and parsed here, so a null or non-numeric
				// value throws.
				reservation.setEnd(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("mEnd"))));
				reservation.setEnd_after_event(Double.parseDouble(cursor.getString(cursor
								.getColumnIndex("end_after_event"))));
				reservation.setEvent_id(Integer.parseInt(cursor.getString(cursor
								.getColumnIndex("event_id"))));
				reservation
						.setEvent_name(cursor.getString(cursor
								.getColumnIndex("event_name")));
				reservation.setId(cursor.getString(cursor
						.getColumnIndex("rid")));
				reservation
						.setLocation_address(cursor.getString(cursor
								.getColumnIndex("location_address")));
				reservation.setLocation_city(cursor.getString(cursor
						.getColumnIndex("location_city")));
				reservation.setLocation_id(cursor.getString(cursor
						.getColumnIndex("location_id")));
				reservation.setLocation_lat(Float.parseFloat(cursor.getString(cursor
								.getColumnIndex("location_lat"))));
				reservation.setLocation_lng(Float.parseFloat(cursor.getString(cursor
								.getColumnIndex("location_lng"))));
				reservation.setLocation_name(cursor.getString(cursor
						.getColumnIndex("location_name")));
				reservation.setLocation_state(cursor.getString(cursor
						.getColumnIndex("location_state")));
				reservation.setLocation_zip(cursor.getString(cursor
						.getColumnIndex("location_zip")));
				reservation.setStart(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("mStart"))));
				reservation.setStatus("used");
				reservation.setUsed(cursor.getString(cursor
						.getColumnIndex("used")));
				reservation.setValid("0");
				reservation
						.setVehicle_description(cursor.getString(cursor
								.getColumnIndex("vehicle_description")));
				reservation.setVehicle_license(cursor.getString(cursor
						.getColumnIndex("vehicle_license")));
				reservation.setWebview_html(checkinString);

			} while (cursor.moveToNext());
		}

		cursor.close();
		if (reservation != null) {
			// updateReservation opens and closes the adapter itself, so the adapter is open again
			// only until the close below.
			updateReservation(reservation, adapter);
		}

		adapter.close();
	}

	/*
	 * Sends the check-ins stored while offline to the API
	 */

	public static void doOfflineCheckin(PWSQLiteAdapter adapter, final Context context) {
		// Starts one AsyncTask for each queued reservation id. The tasks may still be running
		// after this method has closed the outer adapter and cursor.
		adapter.openToWrite();
		Cursor cursor = adapter.getAllCheckin();

		if (cursor.moveToFirst()) {
			do {
				final String rId = cursor.getString(0);
				final String URL = PWUtils.getURLForCheckin(rId);
				
				AsyncTask<String, Object, Object> offLineCheckinTask = new AsyncTask<String, Object, Object>() {

					@Override
					protected Object doInBackground(String... params) {
						
						// execute passes only the URL, so this loop runs once, and it posts the
						// captured URL.
						for(int i = 0;i < params.length; i ++){
							// The check-in leaves the queue once the API has answered it
							if(updateOffLineReservation(URL,context)) {
								// A separate adapter is opened because the outer one is closed
								// when this method returns.
								PWSQLiteAdapter queue = new PWSQLiteAdapter(context);
								queue.openToWrite();
								queue.deleteCheckin(rId);
								queue.close();
							}
						}
						
						return null;
					}
				};

				offLineCheckinTask.execute(URL);

			} while (cursor.moveToNext());
		}

		if (null != adapter)
			adapter.close();
		if (null != cursor)
			cursor.close();
	}

	/*
	 * doing a check in to API and storing the returned reservation; false when the API did not
	 * answer, so the check-in has to be sent again
	 */
	public static boolean updateOffLineReservation(String href, Context thisContext) {
		PWSQLiteAdapter adapter = new PWSQLiteAdapter(thisContext);
		String response = PWUtils.genericHttpPostCall(href, thisContext);
		// An empty response means a non-200 status or a failed call, and returning false leaves
		// the check-in queued for the next attempt.
		if (isNullOrEmptyString(response)) {
			return false;
		}
		Reservation reservation = PWJSONUtils.getReservation(response);
		updateReservation(reservation, adapter);
		return true;
	}

	/*
	 * updating a particular reservation to db
	 */
	public static void updateReservation(Reservation reservation,
			PWSQLiteAdapter adapter) {
		// Each call opens and closes the adapter, so a caller must not rely on it staying open.
		adapter.openToWrite();
		adapter.updateReservations(reservation);
		adapter.close();
	}

	/*
	 * retrieving the reservation from db for the given reservationId
	 */
	public static Reservation getOfflineReservation(String rId, PWSQLiteAdapter adapter) {
		// Stays null when no row matches; if several match, the last row is returned.
		Reservation reservation = null;

		adapter.openToRead();
		Cursor cursor = adapter.getReservationById(rId);

		if (cursor.moveToFirst()) {
			do {

				reservation = new Reservation();
				reservation.setCanceled(cursor.getString(cursor
						.getColumnIndex("canceled")));
				// Boolean.parseBoolean gives true only for the text "true" in any letter case.
				reservation.setCheckin(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("mCheckin"))));
				reservation.setCreated(cursor.getString(cursor
						.getColumnIndex("created")));
				reservation.setCustomer_email(cursor.getString(cursor
						.getColumnIndex("customer_email")));
				reservation.setCustomer_name(cursor.getString(cursor
						.getColumnIndex("customer_name")));
				reservation.setCustomer_phone(cursor.getString(cursor
						.getColumnIndex("customer_phone")));
				reservation
						.setDuration_string(cursor.getString(cursor
								.getColumnIndex("duration_string")));
				reservation.setEnd(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("mEnd"))));
				reservation.setEnd_after_event(Double.parseDouble(cursor.getString(cursor.getColumnIndex("end_after_event"))));
				reservation.setEvent_id(Integer.parseInt(cursor.getString(cursor.getColumnIndex("event_id"))));
				reservation
						.setEvent_name(cursor.getString(cursor
								.getColumnIndex("event_name")));
				reservation.setId(cursor.getString(cursor
						.getColumnIndex("rid")));
				reservation
						.setLocation_address(cursor.getString(cursor
								.getColumnIndex("location_address")));
				reservation.setLocation_city(cursor.getString(cursor
						.getColumnIndex("location_city")));
				reservation.setLocation_id(cursor.getString(cursor
						.getColumnIndex("location_id")));
				reservation.setLocation_lat(Float.parseFloat(cursor.getString(cursor.getColumnIndex("location_lat"))));
				reservation.setLocation_lng(Float.parseFloat(cursor.getString(cursor.getColumnIndex("location_lng"))));
				reservation.setLocation_name(cursor.getString(cursor
						.getColumnIndex("location_name")));
				reservation.setLocation_state(cursor.getString(cursor
						.getColumnIndex("location_state")));
				reservation.setLocation_zip(cursor.getString(cursor
						.getColumnIndex("location_zip")));
				reservation.setStart(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("mStart"))));
				reservation.setStatus(cursor.getString(cursor
						.getColumnIndex("status")));
				reservation.setUsed(cursor.getString(cursor
						.getColumnIndex("used")));
				reservation.setValid(cursor.getString(cursor
						.getColumnIndex("valid")));
				reservation
						.setVehicle_description(cursor.getString(cursor
								.getColumnIndex("vehicle_description")));
				reservation.setVehicle_license(cursor.getString(cursor
						.getColumnIndex("vehicle_license")));
				reservation.setWebview_html(cursor.getString(cursor.getColumnIndex("webView_html")));

			} while (cursor.moveToNext());
		}

		if (null != adapter)
			adapter.close();
		if (null != cursor)
			cursor.close();

		return reservation;
	}

	public static List<Reservation> getAllReservationsFromDB(PWSQLiteAdapter adapter, String keyword) {
		List<Reservation> mReservationList = PWUtils.createNewList();

		adapter.openToRead();
		Cursor cursor;
		
		// A null or empty keyword selects every reservation.
		if(isNullOrEmptyString(keyword)){
			cursor = adapter.getAllReservations();
		} else {
			cursor = adapter.getReservationsByKeyword(keyword);
		}

		if (cursor.moveToFirst()) {
			do {

				Reservation reservation = new Reservation();
				reservation.setCanceled(cursor.getString(cursor
						.getColumnIndex("canceled")));
				reservation.setCheckin(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("mCheckin"))));
				reservation.setCreated(cursor.getString(cursor
						.getColumnIndex("created")));
				reservation.setCustomer_email(cursor.getString(cursor
						.getColumnIndex("customer_email")));
				reservation.setCustomer_name(cursor.getString(cursor
						.getColumnIndex("customer_name")));
				reservation.setCustomer_phone(cursor.getString(cursor
						.getColumnIndex("customer_phone")));
				reservation
						.setDuration_string(cursor.getString(cursor
								.getColumnIndex("duration_string")));
				reservation.setEnd(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("mEnd"))));
				reservation.setEnd_after_event(Double.parseDouble(cursor.getString(cursor.getColumnIndex("end_after_event"))));
				reservation.setEvent_id(Integer.parseInt(cursor.getString(cursor.getColumnIndex("event_id"))));
				reservation
						.setEvent_name(cursor.getString(cursor
								.getColumnIndex("event_name")));
				reservation.setId(cursor.getString(cursor
						.getColumnIndex("rid")));
				reservation
						.setLocation_address(cursor.getString(cursor
								.getColumnIndex("location_address")));
				reservation.setLocation_city(cursor.getString(cursor
						.getColumnIndex("location_city")));
				reservation.setLocation_id(cursor.getString(cursor
						.getColumnIndex("location_id")));
				reservation.setLocation_lat(Float.parseFloat(cursor.getString(cursor.getColumnIndex("location_lat"))));
				reservation.setLocation_lng(Float.parseFloat(cursor.getString(cursor.getColumnIndex("location_lng"))));
				reservation.setLocation_name(cursor.getString(cursor
						.getColumnIndex("location_name")));
				reservation.setLocation_state(cursor.getString(cursor
						.getColumnIndex("location_state")));
				reservation.setLocation_zip(cursor.getString(cursor
						.getColumnIndex("location_zip")));
				reservation.setStart(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("mStart"))));
				reservation.setStatus(cursor.getString(cursor
						.getColumnIndex("status")));
				reservation.setUsed(cursor.getString(cursor
						.getColumnIndex("used")));
				reservation.setValid(cursor.getString(cursor
						.getColumnIndex("valid")));
				reservation
						.setVehicle_description(cursor.getString(cursor
								.getColumnIndex("vehicle_description")));
				reservation.setVehicle_license(cursor.getString(cursor
						.getColumnIndex("vehicle_license")));
				reservation.setWebview_html(cursor.getString(cursor.getColumnIndex("webView_html")));

				mReservationList.add(reservation);

			} while (cursor.moveToNext());
		}

		// The cursor is closed here, but the adapter is left open.
		if (null != cursor)
			cursor.close();

		return mReservationList;
	}

}
