package com.bridatra.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Shows a map of a place in a web view, with a marker on the place and a zoom level the user
 * changes.
 */
public class MapWebView extends WebView {

	private static final int MIN_ZOOM = 2;
	private static final int MAX_ZOOM = 18;

	private double latitude;
	private double longitude;
	private String markerUrl;
	private int zoom = 14;
	private int bgColor = 0xFFFFFFFF;

	public MapWebView(Context context) {
		super(context);
	}

	public MapWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setBgColor(int color) {
		this.bgColor = color;
		setBackgroundColor(color);
		reload(false);
	}

	/**
	 * Shows the place with the marker picture on it.
	 */
	public void setLocation(double latitude, double longitude, String markerUrl) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.markerUrl = markerUrl;
		reload(true);
	}

	public void showLocation(double latitude, double longitude, String markerUrl) {
		setLocation(latitude, longitude, markerUrl);
	}

	@Override
	public boolean zoomIn() {
		// Zoom stays within 2 to 18. At a bound, nothing reloads and false is returned.
		if (zoom >= MAX_ZOOM)
			return false;
		zoom++;
		reload(true);
		return true;
	}

	@Override
	public boolean zoomOut() {
		if (zoom <= MIN_ZOOM)
			return false;
		zoom--;
		reload(true);
		return true;
	}

	private void reload(boolean located) {
		// A background change before any location is set shows nothing.
		if (!located && markerUrl == null)
			return;
		// the tile of the place at the zoom level, the marker drawn at the place within the tile
		double n = Math.pow(2, zoom);
		double x = (longitude + 180.0) / 360.0 * n;
		double latRad = Math.toRadians(latitude);
		double y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n;
		int tileX = (int) Math.floor(x);
		int tileY = (int) Math.floor(y);
		// The fractional part of x and y gives the point inside the 256px tile.
		int markerLeft = (int) ((x - tileX) * 256);
		int markerTop = (int) ((y - tileY) * 256);
		// Alpha is masked off for the CSS hex color. Without a marker the extra arguments are
		// ignored by the format. The -50%/-100% translation puts the marker's bottom center on the
		// point.
		String html = String.format(Locale.US,
				"<html><body style=\"margin:0;background:#%06X\"><div style=\"position:relative;width:256px;height:256px;margin:auto\">"
						+ "<img src=\"https://tile.openstreetmap.org/%d/%d/%d.png\" width=\"256\" height=\"256\"/>"
						+ (markerUrl == null ? "" : "<img src=\"%s\" style=\"position:absolute;left:%dpx;top:%dpx;transform:translate(-50%%,-100%%)\"/>")
						+ "</div></body></html>",
				bgColor & 0xFFFFFF, zoom, tileX, tileY, markerUrl, markerLeft, markerTop);
		loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}

	/**
	 * Opens the place in the map application of the device.
	 */
	public static void showExternal(Activity activity, double latitude, double longitude) {
		// Locale.US keeps a decimal point in the geo URI on every device locale.
		Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude));
		try {
			// With no map application installed, nothing happens.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			// no map application
		}
	}

	public static void showLocation(Activity activity, double latitude, double longitude) {
		showExternal(activity, latitude, longitude);
	}
}
