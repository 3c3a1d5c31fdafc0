/*
 * Hosts a web page from the configured server in a WebView and keeps browsing on that server
 * inside the app. Each link click is checked on a background thread with a HEAD request, then
 * loaded in place or handed to an external viewer. After each page load, a JavaScript shim
 * replaces navigator.geolocation.getCurrentPosition so that position requests go through the
 * "Android" bridge to requestCurrentLocation. Answers go back by evaluating JavaScript that calls
 * the stored success or error callback. The entry URL comes from the "url" intent extra, and only
 * http or https URLs on the server host are loaded in the WebView.
 */
package cc.diffusion.progression.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.webkit.WebViewClientCompat;

import cc.diffusion.progression.android.Progression;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.location.Location;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class EntryPointActivity extends ProgressionActivity {
	private static final Logger LOG = Logger.getLogger(EntryPointActivity.class);
	private WebView wv;
	private String serverHost;
	private Location lastLocation;

	@SuppressLint("AddJavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a network connection the WebView serves pages only from its cache, so previously
		// visited pages can still open offline.
		requestGpsPermission(null);
		setContentView(R.layout.activity_web_component);
		serverHost = Utils.getPreference(this, ProgressionPreference.SERVER);
		wv = findViewById(R.id.wv);
		wv.setWebViewClient(new WebViewClientCompat() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				LOG.warn("Webview error : " + errorCode + " " + description);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				try {
					LOG.warn("Webview HTTP error : " + errorResponse.getStatusCode() + " " + IOUtils.toString(errorResponse.getData()));
				} catch (Exception e) {
					LOG.warn("Webview HTTP error. Unable to read response.");
				}
			}

			// The HEAD request cannot run on the main thread, so the decision is made on a new
			// thread. The method returns true at once so the WebView never loads the URL itself.
			// The worker thread then loads it with view.loadUrl or opens it externally.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				new Thread(() -> {
					String contentType = checkContentType(url);
					// Need to run the rest of the code on the main thread
					runOnUiThread(() -> {
						try {
							String host = new URL(url).getHost();

							// The URL goes to an external app when it carries target=_blank,
							// points to another host, or has a content type that is unknown or
							// PDF. An unknown type includes any failed HEAD request, since
							// checkContentType then returns null.
							if (url.contains("target=_blank") ||
									// Host is not the specified server
									!isServerHost(host) ||
									// Content type is unknown or is a PDF
									contentType == null || Objects.equals(contentType, "application/pdf")
							) {
								// Open the URL in an external viewer/browser
								openUrlInExternalViewer(url, contentType);
							} else {
								view.loadUrl(url);
							}
						} catch (MalformedURLException e) {
							openUrlInExternalViewer(url, contentType);
						}
					});
				}).start();

				// Return true to indicate we have handled the URL
				return true;
			}

			// The shim must be injected again after every load because each new page starts with a
			// fresh window object. The callback counter gives each request a unique id, and the
			// map holds that request's callbacks until the app answers by id.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Define a custom geolocation object that asks the app for coordinates
				String customGeolocationJs = "window.customGeolocation = {" +
						"    getCurrentPosition: function(successCallback, errorCallback) {" +
						"        var callbackId = ++window.customGeolocation.callbackCounter;" +
						"        window.customGeolocation.callbackMap[callbackId] = {" +
						"            successCallback: successCallback," +
						"            errorCallback: errorCallback" +
						"        };" +
						"        window.Android.requestCurrentLocation(callbackId);" +
						"    }," +
						"    callbackCounter: 0," +
						"    callbackMap: {}" +
						"};";
				wv.evaluateJavascript(customGeolocationJs, null);

				// Override navigator.geolocation.getCurrentPosition
				wv.evaluateJavascript("navigator.geolocation.getCurrentPosition = window.customGeolocation.getCurrentPosition;", null);
			}
		});

		// A native dialog replaces the JavaScript alert. It is not cancelable, so confirm() is
		// always reached through OK, which releases the script waiting on the alert.
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(view.getContext())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setCancelable(false)
						.create()
						.show();
				return true;
			}
		});

		WebSettings s = wv.getSettings();
		if (!isNetworkAvailable(this, false, R.string.noNetwork, null))
			s.setCacheMode(WebSettings.LOAD_CACHE_ONLY);

		s.setJavaScriptEnabled(true);
		s.setGeolocationEnabled(true);
		s.setDomStorageEnabled(true);
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);

		// Registering under "Android" is what makes window.Android.requestCurrentLocation in the
		// injected shim reach this activity.
		wv.addJavascriptInterface(this, "Android");

		String url = getIntent().getStringExtra("url");
        if (url == null) {
			LOG.error("No URL provided to load the entry point.");
            return;
        }

		// An entry URL that is off-server or not http or https is handed to an external app, and
		// the WebView stays empty.
		if (!isServerUrl(url)) {
			// The entry point is not on the specified server, open it in an external viewer/browser
			openUrlInExternalViewer(url, null);
			return;
		}

		wv.loadUrl(url);
	}

	private boolean isServerUrl(String url) {
		try {
			URL parsed = new URL(url);
			String protocol = parsed.getProtocol();
			String host = parsed.getHost();
			return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) &&
					isServerHost(host);
		} catch (MalformedURLException e) {
			return false;
		}
	}

	private boolean isServerHost(String host) {
		if (serverHost == null || host == null || host.isEmpty())
			return false;
		int i = serverHost.indexOf(host);
		while (i >= 0) {
			int end = i + host.length();
			boolean startOk = i == 0 || serverHost.charAt(i - 1) == '/' || serverHost.charAt(i - 1) == '@';
			boolean endOk = end == serverHost.length() || ":/?#".indexOf(serverHost.charAt(end)) >= 0;
			if (startOk && endOk)
				return true;
			i = serverHost.indexOf(host, i + 1);
		}
		return false;
	}

	/**
	 * Called from page JavaScript on a WebView background thread, so every evaluateJavascript call
	 * is posted to the UI thread. The error codes 1 and 2 match the standard geolocation
	 * PERMISSION_DENIED and POSITION_UNAVAILABLE values. Each answer deletes its callbackMap
	 * entry.
	 */
	@JavascriptInterface
	public void requestCurrentLocation(final int callbackId) {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			runOnUiThread(() -> {
				String callbackErrorJs = "window.customGeolocation.callbackMap[" + callbackId + "].errorCallback({ code: 1, message: 'Permission denied' });";
				wv.evaluateJavascript(callbackErrorJs, null);
				wv.evaluateJavascript("delete window.customGeolocation.callbackMap[" + callbackId + "]", null);
			});

			return;
		}

		// The cached application location is used first. Only when it is null is an update
		// requested and the value read again.
		Location location = ((Progression) getApplication()).getLastLocation();

		if (location == null) {
			((Progression) getApplication()).updateLastLocation();
			location = ((Progression) getApplication()).getLastLocation();
		}

		lastLocation = location;
		final Location found = location;

		if (found != null) {
			// The timestamp is sent as epoch milliseconds via getTime(), the form page scripts
			// expect for position.timestamp.
			Timestamp lastLocationTimestamp = ((Progression) getApplication()).getLastLocationTimestamp();
			runOnUiThread(() -> {
				String callbackJs = "if (window.customGeolocation && typeof window.customGeolocation.callbackMap[" + callbackId + "].successCallback === 'function') {" +
						"   window.customGeolocation.callbackMap[" + callbackId + "].successCallback({" +
						"       coords: { latitude: " + found.getLatitude() + ", longitude: " + found.getLongitude() + " }," +
						"        timestamp: " + lastLocationTimestamp.getTime() +
						"   });" +
						"}";

				wv.evaluateJavascript(callbackJs, null);
				// Delete the callback after it's been called
				wv.evaluateJavascript("delete window.customGeolocation.callbackMap[" + callbackId + "]", null);
			});
		} else {
			LOG.warn("Location is null, cannot inject geolocation data.");
			runOnUiThread(() -> {
				String callbackErrorJs = "window.customGeolocation.callbackMap[" + callbackId + "].errorCallback({ code: 2, message: 'Position unavailable' });";
				wv.evaluateJavascript(callbackErrorJs, null);
				wv.evaluateJavascript("delete window.customGeolocation.callbackMap[" + callbackId + "]", null);
			});
		}
	}

	/**
	 * Setting the type when it is known lets Android pick an app for that type, such as a PDF
	 * viewer. Failures, including no app able to handle the intent, are only logged.
	 */
	private void openUrlInExternalViewer(String url, String contentType) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (contentType != null && !contentType.isEmpty()) {
				intent.setDataAndType(Uri.parse(url), contentType);
			} else {
				intent.setData(Uri.parse(url));
			}
			startActivity(intent);
		} catch (Exception e) {
			LOG.error("Failed to open URL: " + url, e);
		}
	}

	/**
	 * Sends a HEAD request and returns the media type without parameters, for example "text/html;
	 * charset=UTF-8" becomes "text/html". It returns null when the server gives no type or when
	 * any step throws.
	 */
	private String checkContentType(String url) {
		String result = null;

		// Check the content type
		try {
			URL fileURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) fileURL.openConnection();

			conn.setRequestMethod("HEAD");
			conn.connect();

			String contentType = conn.getContentType();

			// Get rid of any parameters
			if (contentType != null) {
				if (contentType.contains(";")) {
					contentType = contentType.split(";")[0];
				}
			}

			result = contentType;

			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
