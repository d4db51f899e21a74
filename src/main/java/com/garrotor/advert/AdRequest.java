/*
 * Holds what the app says about a requested ad on top of the base request fields, carries it
 * through a Parcel, and turns it into the ad server URL. Setters fill the fields. buildUrl appends
 * the fixed parameters first, then the optional ones only when they are set, then the caller's
 * keyword map, and last the app's custom parameters, whose keys addCustomParameter checks against
 * the reserved list. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them, after the base class has read its own.
 */
package com.garrotor.advert;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrotor.advert.internal.BaseRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the app tells about an ad it asks for. {@link AdView#requestAd(AdRequest)} adds the
 * keyword, size and user id and sends it to the ad server.
 */
public class AdRequest extends BaseRequest {

	/**
	 * Lets Android rebuild a request from a Parcel through the private constructor.
	 */
	public static final Parcelable.Creator<AdRequest> CREATOR = new Parcelable.Creator<AdRequest>() {
		@Override
		public AdRequest createFromParcel(Parcel parcel) {
			return new AdRequest(parcel);
		}

		@Override
		public AdRequest[] newArray(int size) {
			return new AdRequest[size];
		}
	};

	/**
	 * Custom parameters may not take the name of a parameter the SDK sends itself.
	 */
	private static final String[] reservedKeys = {"b", "c", "p", "s", "ui", "uis", "ll", "dbi", "pm", "dguid", "ip", "pos", "postal", "lat", "med", "appid", "appver", "hwmdl"};

	private Category category;
	private boolean limitUserTrackingEnabled = false;
	private int displayBlockId;
	private String partnerModuleId;
	private String dguid;
	private String deviceIp;
	private AdPosition position = AdPosition.UNKNOWN;
	private String postal;
	private boolean mediated = false;
	/**
	 * Keeps insertion order, so parameters reach the parcel and the URL in the order they were
	 * added; adding a key again replaces its value but keeps its first place.
	 */
	private final Map<String, String> customParameters = new LinkedHashMap<String, String>();
	/**
	 * True when the app set the location itself rather than the SDK finding it.
	 */
	public boolean isLocationOverridden = false;

	public AdRequest() {
	}

	private AdRequest(Parcel parcel) {
		super(parcel);
		String categoryName = parcel.readString();
		// A null string means no category, matching the null that writeToParcel writes for a
		// missing category.
		category = categoryName != null ? Category.valueOf(categoryName) : null;
		limitUserTrackingEnabled = parcel.readInt() != 0;
		displayBlockId = parcel.readInt();
		partnerModuleId = parcel.readString();
		dguid = parcel.readString();
		deviceIp = parcel.readString();
		// The writer side never has a null position, because the field starts as UNKNOWN and
		// setPosition maps null to UNKNOWN, so a name is always present here.
		position = AdPosition.valueOf(parcel.readString());
		postal = parcel.readString();
		mediated = parcel.readInt() != 0;
		isLocationOverridden = parcel.readInt() != 0;
		// The count is written before the pairs, and each pair is read key first, then value.
		int count = parcel.readInt();
		for (int i = 0; i < count; i++) {
			customParameters.put(parcel.readString(), parcel.readString());
		}
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The base class writes first because the Parcel constructor calls super(parcel) before it
		// reads these fields.
		super.writeToParcel(parcel, flags);
		parcel.writeString(category != null ? category.name() : null);
		parcel.writeInt(limitUserTrackingEnabled ? 1 : 0);
		parcel.writeInt(displayBlockId);
		parcel.writeString(partnerModuleId);
		parcel.writeString(dguid);
		parcel.writeString(deviceIp);
		parcel.writeString(position.name());
		parcel.writeString(postal);
		parcel.writeInt(mediated ? 1 : 0);
		parcel.writeInt(isLocationOverridden ? 1 : 0);
		parcel.writeInt(customParameters.size());
		for (Map.Entry<String, String> entry : customParameters.entrySet()) {
			parcel.writeString(entry.getKey());
			parcel.writeString(entry.getValue());
		}
	}

	/**
	 * Searches the constants for a matching value. A value with no constant gives UNKNOWN; for
	 * example, 2 falls between ABOVE_THE_FOLD (1) and BELOW_THE_FOLD (3) and so returns UNKNOWN.
	 */
	public static AdPosition adPositionFromInt(int value) {
		for (AdPosition position : AdPosition.values()) {
			if (position.getValue() == value) {
				return position;
			}
		}
		return AdPosition.UNKNOWN;
	}

	public static boolean isValidCustomKey(String key) {
		// Null and empty keys are both refused.
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		for (String reserved : reservedKeys) {
			// The comparison ignores case, so "UI" or "Appid" is refused just as "ui" and "appid"
			// are.
			if (reserved.equalsIgnoreCase(key)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void setLocation(Location location) {
		super.setLocation(location);
		// A null location clears the flag, and any non-null location sets it.
		isLocationOverridden = location != null;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public boolean isLimitUserTrackingEnabled() {
		return limitUserTrackingEnabled;
	}

	public void setLimitUserTrackingEnabled(boolean limitUserTrackingEnabled) {
		this.limitUserTrackingEnabled = limitUserTrackingEnabled;
	}

	public void setDisplayBlockId(int displayBlockId) {
		this.displayBlockId = displayBlockId;
	}

	public void setPartnerModuleId(String partnerModuleId) {
		this.partnerModuleId = partnerModuleId;
	}

	public void setDguid(String dguid) {
		this.dguid = dguid;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public void setPosition(AdPosition position) {
		this.position = position != null ? position : AdPosition.UNKNOWN;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}

	public boolean isMediated() {
		return mediated;
	}

	public void setMediated(boolean mediated) {
		this.mediated = mediated;
	}

	/**
	 * Adds a parameter sent as is; keys the SDK sends itself are refused.
	 * @return whether the parameter was added
	 */
	public boolean addCustomParameter(String key, String value) {
		if (!isValidCustomKey(key)) {
			return false;
		}
		// A later value for the same key replaces the earlier one.
		customParameters.put(key, value);
		return true;
	}

	/**
	 * @param adSize the size of the ad asked for, e.g. "320x50"
	 * @return the url of the ad request on the ad server: the base url of the ad server with the
	 * partner keyword, the size and the parameters of this request
	 */
	public String buildUrl(Context context, String adServerUrl, String keyword, String adSize, Map<String, String> customKeywords) {
		// Parameters are added after any query the server URL already has, and
		// appendQueryParameter encodes each key and value.
		Uri.Builder builder = Uri.parse(adServerUrl).buildUpon();
		// A null keyword is still sent, as an empty b value.
		builder.appendQueryParameter("b", keyword != null ? keyword : "");
		builder.appendQueryParameter("s", adSize);
		// When no category is set, the request sends the id of UNKNOWN, which is 0.
		builder.appendQueryParameter("c", String.valueOf((category != null ? category : Category.UNKNOWN).getId()));
		builder.appendQueryParameter("appid", context.getPackageName());
		builder.appendQueryParameter("appver", getAppVersion(context));
		builder.appendQueryParameter("hwmdl", getHardwareModel(context));
		// ui and uis are sent together, and only when the base request has a non-empty ui.
		if (!TextUtils.isEmpty(getUi())) {
			builder.appendQueryParameter("ui", getUi());
			builder.appendQueryParameter("uis", getUis());
		}
		builder.appendQueryParameter("lat", limitUserTrackingEnabled ? "1" : "0");
		// The location is sent only when tracking is not limited; with limitUserTrackingEnabled
		// true, the URL carries lat=1 and no ll.
		if (location != null && !limitUserTrackingEnabled) {
			builder.appendQueryParameter("ll", encodeLocation(location));
		}
		// These values are sent only when set: dbi when above 0, each string when it is non-null,
		// pos when not UNKNOWN (HEADER sends pos=4), and med only as 1.
		if (displayBlockId > 0) builder.appendQueryParameter("dbi", String.valueOf(displayBlockId));
		if (partnerModuleId != null) builder.appendQueryParameter("pm", partnerModuleId);
		if (dguid != null) builder.appendQueryParameter("dguid", dguid);
		if (deviceIp != null) builder.appendQueryParameter("ip", deviceIp);
		if (position != AdPosition.UNKNOWN) builder.appendQueryParameter("pos", String.valueOf(position.getValue()));
		if (postal != null) builder.appendQueryParameter("postal", postal);
		if (mediated) builder.appendQueryParameter("med", "1");
		// The caller's entries are appended as given, after the request's own parameters and
		// before its custom parameters.
		if (customKeywords != null) {
			for (Map.Entry<String, String> entry : customKeywords.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		for (Map.Entry<String, String> entry : customParameters.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder.build().toString();
	}
}
