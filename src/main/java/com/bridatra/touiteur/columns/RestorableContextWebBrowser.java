package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.columns.fragments.FragmentContextWebBrowser;

/**
 * The context column showing a web page, its address kept in the "url" parameter.
 */
public class RestorableContextWebBrowser extends RestorableContext<TimeStampedTouit<?>, FragmentContextWebBrowser> {

	private static final String PARAM_URL = "url";

	public RestorableContextWebBrowser() {
		super();
	}

	private RestorableContextWebBrowser(Parcel source) {
		super(source);
	}

	public String getURL() {
		return getStringIfPresent(PARAM_URL);
	}

	public void setURL(String url) {
		if (url == null)
			removeParam(PARAM_URL);
		else
			putString(PARAM_URL, url);
		notifyObservers();
	}

	@Override
	public String getTitle() {
		String url = getURL();
		return url == null ? "" : url;
	}

	@Override
	protected FragmentContextWebBrowser newFragment() {
		return new FragmentContextWebBrowser();
	}

	public static final Parcelable.Creator<RestorableContextWebBrowser> CREATOR = new Parcelable.Creator<RestorableContextWebBrowser>() {
		public RestorableContextWebBrowser createFromParcel(Parcel source) {
			return new RestorableContextWebBrowser(source);
		}

		public RestorableContextWebBrowser[] newArray(int size) {
			return new RestorableContextWebBrowser[size];
		}
	};
}
