package com.valvonex.sdk.mraid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.valvonex.sdk.MraidHelperActivity;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.AdEvent;
import com.valvonex.sdk.ad.AdFormat;
import com.valvonex.sdk.device.Bounds;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.LocationTracker;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkConfig;
import com.valvonex.sdk.util.ViewUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class MraidFacade {

	final Object lock = new Object();;

	WebView webView;
	Context context;
	Context baseContext;
	MraidAdRenderer adRenderer;
	private float density = 1;
	final String requestId;
	
	AdEventListener activityListener = new AdEventListener() {
		
		@Override
		public void onActivityStackPush(Activity activity) {
			synchronized (lock) {
				context = activity;
			}		
		}
		
		@Override
		public void onActivityStackPop(Activity activity) {
			synchronized (lock) {
				context = baseContext;
			}
		}
	};
	
	public MraidFacade(Context ctx, String requestId, WebView webView, MraidAdRenderer adRenderer) {
		this.context = ctx;
		this.baseContext = ctx;
		this.webView = webView;
		this.adRenderer = adRenderer;
		this.requestId = requestId;
		density = ctx.getResources().getDisplayMetrics().density;
		ListenerRegistry.register(requestId, activityListener);
	}

	/**
	 * Sends the ad format and the RelativeLayout rule constants to the JavaScript.
	 */
	public void sendInit(AdFormat format) {
		int centerInParent = RelativeLayout.CENTER_IN_PARENT;
		int alignCenterHorizontal = RelativeLayout.CENTER_HORIZONTAL;
		int alignCenterVertical = RelativeLayout.CENTER_VERTICAL;
		int alignLeft = RelativeLayout.ALIGN_PARENT_LEFT;
		int alignTop = RelativeLayout.ALIGN_PARENT_TOP;
		int alignRight = RelativeLayout.ALIGN_PARENT_RIGHT;
		int alignBottom = RelativeLayout.ALIGN_PARENT_BOTTOM;

		String formatName = format.name();
		String alignMap = String.format("{CENTER_IN_PARENT: %d, CENTER_HORIZONTAL: %d, CENTER_VERTICAL: %d, ALIGN_PARENT_LEFT: %d, ALIGN_PARENT_TOP: %d, ALIGN_PARENT_RIGHT: %d, ALIGN_PARENT_BOTTOM: %d}",
			centerInParent, alignCenterHorizontal, alignCenterVertical, alignLeft, alignTop, alignRight, alignBottom);
		evaluate(String.format("init(\"%s\", %s)", formatName, alignMap));
	}

	/**
	 * Used to send the current volume level to the JavaScript.
	 */
	public void sendVolumeChanged(Float fraction) {
		evaluate("onVolumeChanged(" + fraction + ")");
	}

	/**
	 * Used to fire the MRAID 2 onHostReady event.
	 */
	public void sendHostReady(WebView view, final int x, final int y, final int width, final int height) {
		String rectJson = rectJson(x, y, width, height);
		evaluateScript(view, String.format("onHostReady(%s)", rectJson));
	}

	final void evaluate(String script) {
		evaluateScript(webView, script);
	}

	final void evaluateScript(final WebView view, final String script) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (view == null) {
					return;
				}
	
				String statement = String.format("if (typeof valvonex.sdk !== 'undefined') { valvonex.sdk.%s; }", script);
				ViewUtils.evaluateJavascript(view, statement, null);
			}	
		});
	}

	// ----------------------------------------------------------------------------------------------------
	// Unit conversion and JSON helpers, followed by the methods called by the ad JavaScript.
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Convert an integer in PX to DP.
	 */
	int toDp(int px) {
		return Math.round(px / density);
	}

	/**
	 * Convert an integer in DP to PX.
	 */
	private int toPx(int dp) {
		return Math.round(dp * density);
	}

	/**
	 * Convert a rectangle to a JSON dictionary. Coordinates are converted to DP.
	 */
	private String rectJson(int x, int y, int width, int height) {
		return String.format("{\"x\": %d, \"y\": %d, \"width\": %d, \"height\": %d}", toDp(x), toDp(y), toDp(width), toDp(height));
	}

	/**
	 * Convert a size to a JSON dictionary. Dimensions are converted to DP.
	 */
	private String sizeJson(int width, int height) {
		return String.format("{\"width\": %d, \"height\": %d}", toDp(width), toDp(height));
	}



	/**
	 * Get the version of the SDK. Support call from JavaScript.
	 */
	@JavascriptInterface
	public String getSdkVersion() {
		return "2.1.2";
	}

	/**
	 * Gets the Android advertising identifier. Supports the ADID call from JavaScript.
	 */
	@JavascriptInterface
	public String getAdid() {
		return DeviceInfo.getAdvertisingId();
	}

	/**
	 * Gets the ID of the application that this ad is running within. Returns an empty string if
	 * there is no context.
	 */
	@JavascriptInterface
	public String getAppId() {
		synchronized (lock) {
			return (context == null) ? "" : context.getPackageName();
		}
	}

	/**
	 * Get the current position and size of the ad. Supports the MRAID 1 getCurrentPosition call from JavaScript.
	 */
	@JavascriptInterface
	public String getCurrentPosition() {
		Bounds devRect = new Bounds(0,0,0,0);

		synchronized (lock) {
			if ((context != null) && (adRenderer != null)) {
				devRect = adRenderer.getLocation();
			}

			return rectJson(devRect.left, devRect.top, devRect.right, devRect.bottom);
		}
	}

	/**
	 * Collapse the ad back to its normal size and position. Supports the MRAID collapse() call from JavaScript.
	 */
	@JavascriptInterface
	public void collapseExpandedAd() {
		synchronized(lock) {
			if (adRenderer != null) {
				adRenderer.collapse();
			}
		}
	}

	/**
	 * Restore the ad to its default size and position. Supports the MRAID collapse() call from JavaScript.
	 */
	@JavascriptInterface
	public void collapseResizedAd() {
		synchronized(lock) {
			if (adRenderer != null) {
				adRenderer.restoreDefault();
			}
		}
	}

	/**
	 * Returns true if we need to provide COPPA compliant responses.
	 */
	@JavascriptInterface
	public String getCoppa() {
		return SdkConfig.isCoppaApplies() ? "true" : "false";
	}

	/**
	 * Start an activity and get the returned data. Supports the startActivity() call from JavaScript.
	 */
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public String startActivity(String action, String data, String extras) {
		String result = null;

		Logger2.debug("MraidFacade", "Staring activity with action=" + action + ", data=" + data + ", extras=" + extras);
		Context ctx = context;

		if (ctx == null) {
			Logger2.warning("MraidFacade", "Cannot start activity because context is null");
			return result;
		}

		try {
			Cursor cursor = ctx.getContentResolver().query(Uri.parse(data), null, null, null, null);
			Long startID = null;

			if (cursor != null) {
				if (cursor.moveToLast()) {
					startID = cursor.getLong(cursor.getColumnIndex("_id"));
				}
			}

			Intent intent = new Intent(ctx, MraidHelperActivity.class);
			intent.putExtra("requestId", requestId);
			intent.putExtra("action", action);
			intent.putExtra("data", data);
			intent.putExtra("extras", extras);
			ctx.startActivity(intent);

			final AtomicBoolean finished = new AtomicBoolean(false);
			AdEventListener finishListener = new AdEventListener() {
				
				@Override
				public void onHelperActivityFinished() {
					synchronized (finished) {
						finished.set(true);
						finished.notifyAll();
					}
					
				}
			};

			ListenerRegistry.register(requestId, finishListener);
			synchronized (finished) {
				while (!finished.get()) {
					try {
						finished.wait();
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}

			cursor = ctx.getContentResolver().query(Uri.parse(data), null, null, null, null);
			Long endID = null;
			if (cursor != null) {
				if (cursor.moveToLast()) {
					endID = cursor.getLong(cursor.getColumnIndex("_id"));
				}
			}

			if ((endID != null) && (!endID.equals(startID))) {
				result = endID.toString();
			}
		} catch (Exception ex) {
			Logger2.error("MraidFacade", "Exception starting activity: " + ex.toString());
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Update the content resolver. Support the updateContentResolver() call from JavaScript.
	 */
	@JavascriptInterface
	public boolean updateContentResolver(String uri, String where, String contentValues) {
		Logger2.debug("MraidFacade", "Updating content resolver with uri=" + uri + ", where=" + where + ", contentValues=" + contentValues);

		try {
			Uri target = Uri.parse(uri);
			// Ads may only update the calendar events they add through startActivity().
			if (!CalendarContract.AUTHORITY.equals(target.getAuthority()) || target.getPathSegments().isEmpty()
					|| !"events".equals(target.getPathSegments().get(0))) {
				return false;
			}

			ContentValues vals = new ContentValues();
			JSONObject valuesJson = new JSONObject(contentValues);

			for (Iterator<String> it = valuesJson.keys(); it.hasNext();) {
				String key = it.next();
				JSONObject sub = valuesJson.optJSONObject(key);

				if (sub != null) {
					if ("Boolean".equals(sub.opt("type"))) {
						vals.put(key, sub.optBoolean("value"));
					} else if ("Integer".equals(sub.opt("type"))) {
						vals.put(key, sub.optInt("value"));
					} else if ("Long".equals(sub.opt("type"))) {
						vals.put(key, sub.optLong("value"));
					} else if ("Float".equals(sub.opt("type")) || "Double".equals(sub.opt("type"))) {
						vals.put(key, sub.optDouble("value"));
					} else if ("String".equals(sub.opt("type"))) {
						vals.put(key, sub.optString("value"));
					} else {
						Object value = sub.opt("value");
						vals.put(key, value != null ? value.toString() : (String) null);
					}
				}
			}

			Context ctx = context;
			if (ctx != null) {
				ctx.getApplicationContext().getContentResolver().update(target, vals, where, null);
				return true;
			} else {
				return false;
			}
		} catch (JSONException jsone) {
			jsone.printStackTrace();
			return false;	
		}
	}

	/**
	 * Close the ad entirely. Supports the MRAID close() call from JavaScript.
	 */
	@JavascriptInterface
	public void dismissAd() {
		synchronized (lock) {
			if (adRenderer != null) {
				adRenderer.dismissAndNotify();
			}
		}
	}

	/**
	 * Close the expanded ad. Supports the dismissExpandedAd() call from JavaScript.
	 */
	@JavascriptInterface
	public void dismissExpandedAd() {
		synchronized (lock) {
			if (adRenderer != null) {
				adRenderer.dispatchEvent(new AdEvent(AdEvent.EventType.COLLAPSED));

				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}

				adRenderer.dismissAndNotify();
			}
		}
	}

	/**
	 * Expand the ad to the indicated size. Supports the expand() call from JavaScript.
	 */
	@JavascriptInterface
	public void expandAd(String expandUrl, int w, int h, boolean useCloseButton, boolean disableBackButton, String lockedOrientation) {
		synchronized (lock) {
			if (adRenderer != null) {
				adRenderer.expandAd(expandUrl, toPx(w), toPx(h), useCloseButton, disableBackButton, lockedOrientation);
			}
		}
	}

	/**
	 * Indicates that the ad failed for some reason.
	 */
	@JavascriptInterface
	public void failAd() {
		synchronized (lock) {
			if (adRenderer != null) {
				adRenderer.failAd(Reason.INVALID_AD_CONTENT);
			}
		}
	}

	/**
	 * Indicates if tracking must be limited. Supports getGoogleAdvertisingInfo() from JavaScript.
	 */
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public boolean getLimitAdTracking() {
		return DeviceInfo.isLimitAdTracking();
	}

	/**
	 * Get the last location retrieved by the SDK. Supports getLocation() call from JavaScript.
	 */
	@JavascriptInterface
	public String getLocation() {
		Location location = null;

		synchronized (lock) {
			if (context != null) {
				location = LocationTracker.getLocation(context);
			}
		}

		if (location != null) {
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			float accuracy = location.getAccuracy();
			long time = location.getTime();
			return String.format("{\"lat\":%f,\"lon\":%f,\"accuracy\":%f,\"time\":%d}", lat, lon, accuracy, time); 
		} else {
			Logger2.debug("MraidFacade", "Cannot get location because it has not been retrieved");
			return null;
		}
	}

	/**
	 * Indicates whether the user did something during creative display. Support the 
	 * hasRecentUserInteraction() call from JavaScript.
	 */
	@JavascriptInterface
	public boolean hasRecentUserInteraction() {
		synchronized (lock) {
			if (adRenderer != null) {
				return adRenderer.wasRecentlyTouched();
			} else {
				return false;
			}
		}
	}

	/**
	 * Open the web browser to the indicated URL. Supports mraid.open() from JavaScript.
	 */
	@JavascriptInterface
	public void openUrl(String url) {
		synchronized (lock) {
			if (adRenderer != null) {
				adRenderer.dispatchEvent(new AdEvent(AdEvent.EventType.CLICKED));

				try {
					adRenderer.openUrl(url);
				} catch (ActivityNotFoundException anf) {
					Logger2.error("MraidAdRenderer", "Cannot handle mraid.open() because no web browser is installed");
				} catch (Exception ex) {
					Logger2.error("MraidAdRenderer", "Exception handling mraid.open(): " + ex.toString());
				}
			}
		}
	}
	
	/**
	 * Set whether a full-screen interstitial ad prohibits orientation change or not. Supports the setOrientation() 
	 * method from JavaScript.
	 */
	@JavascriptInterface
	public void setOrientationRules(boolean allowOrientationChange, String forceOrientation) {
		synchronized (lock) {
			if (adRenderer != null) {
				adRenderer.setOrientation(allowOrientationChange, forceOrientation);
			}
		}
	}

	/**
	 * Resize the ad view to the indicated width and height and an offset position. Supports
	 * the resize() call from JavaScript. The size and offset are in DP and we pass PX to the renderer.
	 */
	@JavascriptInterface
	public void resizeAd(final int width, final int height, int offsetWidth, int offsetHeight, final int allowOffscreen, final int customClosePosition) {
		synchronized (lock) {
			if (adRenderer != null) {
				adRenderer.resizeAd(toPx(width), toPx(height), toPx(offsetWidth), toPx(offsetHeight), allowOffscreen, customClosePosition);
			}
		}
	}

	/**
	 * Obtains the current screen size in DP converted to a JSON string dict. Supports the MRAID 2 device
	 * screenSize property from JavaScript.
	 */
	@JavascriptInterface
	public String getScreenSize() {
		synchronized (lock) {
			if (context == null) {
				return sizeJson(0, 0);
			} else {
				return sizeJson(ViewUtils.getScreenWidth(context), ViewUtils.getScreenHeight(context));
			}
		}
	}
	
	/**
	 * Obtains the current max ad size in DP converted to a JSON string dict. Supports the MRAID 2 placement
	 * maxSize property from JavaScript.
	 */
	@JavascriptInterface
	public String getMaxSize() {
		synchronized (lock) {
			if (context == null) {
				return sizeJson(0, 0);
			} else {
				ViewGroup vg =  ViewUtils.getContentView(context);
				if (vg == null) {
					return sizeJson(0, 0);
				} else {
					return sizeJson(vg.getWidth(), vg.getHeight());
				}
			}
		}
	}

    /**
     * Indicates if auto rotation is enabled. Supports the MRAID 2 isAutoRotateEnabled() method from JavaScript.
     */
    @JavascriptInterface
    public boolean isAutoRotateEnabled() {
        synchronized (lock) {
            if (context == null) {
                return false;
            } else {
                int setting = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                return (setting == 1) ? true : false;
            }
        }
	}

	/**
	 * Requests user interactive permission through a native dialog and blocks until the user answers.
	 * Supports the MRAID 2 requestUserPermission method from JavaScript.
	 */
	@JavascriptInterface
	public boolean requestUserPermission(final String type, final String message) {
		final AtomicBoolean fired = new AtomicBoolean(false);
		final AtomicBoolean result = new AtomicBoolean(false);

		final Context ctx = context;
		if (ctx == null) {
			return false;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(ctx).setTitle(type).setMessage(message).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						synchronized (fired) {
							fired.set(true);
							result.set(true);
							fired.notifyAll();
						}
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						synchronized (fired) {
							fired.set(true);
							result.set(false);
							fired.notifyAll();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						synchronized (fired) {
							fired.set(true);
							result.set(false);
							fired.notifyAll();
						}
					}
				}).show();
			}
		});

		synchronized (fired) {
			while (!fired.get()) {
				try {
					fired.wait();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}

			return result.get();
		}
	}

	/**
	 * Stores the picture URL into the Gallery. Supports MRAID 2 storePicture method from JavaScript.
	 */
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public boolean storePicture(String path) {
		Context ctx = context;
		if (ctx == null) {
			return false;
		} else if (!path.startsWith("http://") && !path.startsWith("https://")) {
			// MRAID storePicture takes the URL of a remote image, never a file on the device.
			return false;
		} else {
			try {
				Bitmap bitmap = null;

				if (path.contains("http://") || path.contains("https://")) {
					URL url = new URL(path);
					URLConnection conn = url.openConnection();
					InputStream is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
				} else if (path.contains("file://")) {
					bitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), Uri.fromFile((new File(path.replace("file://", "")))));
				} else {
					bitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), Uri.fromFile(new File(path)));
				}

				MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bitmap, "", "");
				return true;
			} catch (Exception ex) {
				Logger2.warning("MraidFacade", "Unable to save image to gallery: " + ex.toString());
				return false;
			}
		}
	}

	/**
	 * Checks to see if a feature is supported. In some cases this invokes a permissions check but it does
	 * not invoke a dialog or request permissions from the user. Support the MRAID 2 supports method from
	 * JavaScript.
	 */
	@JavascriptInterface
	public boolean supports(String feature) {
		Context ctx = context;

		switch (feature) {
			case "sms": {
				if (ctx == null) {
					return false;
				} else {
					return DeviceInfo.hasSmsPermission(ctx);
				}
			}

			case "tel": {
				if (ctx == null) {
					return false;
				} else {
					return DeviceInfo.hasCallPermission(ctx);
				}
			}

			case "calendar": {
				if (ctx == null) {
					return false;
				} else {
					return DeviceInfo.hasCalendarPermission(ctx);
				}
			}

			case "storePicture": {
				if (ctx == null) {
					return false;
				} else {
					return DeviceInfo.hasStoragePermission(ctx);
				}
			}
		
			case "inlineVideo": {			
				return true;
			}

			case "vpaid": {
				return false;
			}

			case "location": {
				return false;
			}

			default: {
				return false;
			}
		}
	}

	/**
	 * Replaces the WebView that scripts are evaluated in.
	 */
	public void setWebView(WebView webView) {
		synchronized(lock) {
			this.webView = webView;
		}
	}

	/**
	 * Releases the renderer, WebView and contexts and unregisters the activity listener.
	 */
	public void destroy() {
		new FacadeCleanup(this).run();
	}
}
