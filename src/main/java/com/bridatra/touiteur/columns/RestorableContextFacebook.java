package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.columns.fragments.FragmentContextFacebook;

/**
 * The context column of a Facebook post.
 */
public class RestorableContextFacebook extends RestorableContext<TouitFacebook, FragmentContextFacebook> {

	public RestorableContextFacebook() {
		super();
	}

	public RestorableContextFacebook(TouitFacebook post) {
		super(post, false);
	}

	private RestorableContextFacebook(Parcel source) {
		super(source);
	}

	@Override
	protected FragmentContextFacebook newFragment() {
		return new FragmentContextFacebook();
	}

	public static final Parcelable.Creator<RestorableContextFacebook> CREATOR = new Parcelable.Creator<RestorableContextFacebook>() {
		public RestorableContextFacebook createFromParcel(Parcel source) {
			return new RestorableContextFacebook(source);
		}

		public RestorableContextFacebook[] newArray(int size) {
			return new RestorableContextFacebook[size];
		}
	};
}
