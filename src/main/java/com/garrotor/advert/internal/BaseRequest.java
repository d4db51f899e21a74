package com.garrotor.advert.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * What every request of the SDK to its servers carries: the user id (ui) with its source (uis, see
 * DeviceIdUtils), the location, and the app and device it comes from.
 */
public abstract class BaseRequest implements Parcelable {

	protected Location location;
	private String ui;
	private String uis;

	protected BaseRequest() {
	}

	/**
	 * Reads in the order writeToParcel writes: ui, uis, then location; a subclass must read and
	 * write its own fields after these.
	 */
	protected BaseRequest(Parcel parcel) {
		ui = parcel.readString();
		uis = parcel.readString();
		location = parcel.readParcelable(Location.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(ui);
		parcel.writeString(uis);
		parcel.writeParcelable(location, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getUi() {
		return ui;
	}

	public void setUi(String ui) {
		this.ui = ui;
	}

	public String getUis() {
		return uis;
	}

	public void setUis(String uis) {
		this.uis = uis;
	}

	/**
	 * @return the version name of the app, or "" if unknown
	 */
	protected String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName != null ? info.versionName : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return the device maker and model, e.g. "Google Pixel 3"
	 */
	protected String getHardwareModel(Context context) {
		String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
		String model = Build.MODEL != null ? Build.MODEL : "";
		// e.g. maker "Google" and model "Pixel 3" give "Google Pixel 3"; a model that already
		// starts with the maker is used as it is.
		return model.startsWith(manufacturer) ? model : (manufacturer + " " + model).trim();
	}

	protected String getDeviceModel(Context context) {
		return getHardwareModel(context);
	}

	/**
	 * @return "latitude,longitude" with 6 decimals, e.g. "48.858370,2.294481"
	 */
	protected String encodeLocation(Location location) {
		// Locale.US keeps the decimal mark a dot, so the comma stays the only separator.
		return String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
	}
}
