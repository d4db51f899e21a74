/*
 * A wall list filled from the local touit database instead of the network. getTypes limits the
 * loaded rows to TOUIT_FB_HOME, createTouitPool supplies the FacebookTouitPool that rebuilds them,
 * and CREATOR restores the list from a Parcel.
 */
package com.bridatra.socialapi.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.TouitBuilderFactory;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListFromTouitDB;

public class TouitListDBFacebookWall extends TouitListFromTouitDB<FacebookNetwork> {

	/**
	 * The set of types getTypes returns; posts stored under other codes, such as comments or
	 * messages, are not loaded into this list.
	 */
	public static final int[] TYPES_LOAD = new int[] {
            TouitFacebook.TOUIT_FB_HOME
	};

	public TouitListDBFacebookWall(TouitList.SortOrder order, boolean includeDeleted) {
		super(order, includeDeleted);
	}

    private TouitListDBFacebookWall(Parcel in) {
        super(in);
    }

	@Override
	public TouitBuilderFactory<FacebookNetwork> createTouitPool() {
		return new FacebookTouitPool();
	}

	@Override
	public int[] getTypes() {
		return TYPES_LOAD;
	}

    public static final Parcelable.Creator<TouitListDBFacebookWall> CREATOR = new Parcelable.Creator<TouitListDBFacebookWall>() {
        @Override
        public TouitListDBFacebookWall createFromParcel(Parcel source) {
            return new TouitListDBFacebookWall(source);
        }

        @Override
        public TouitListDBFacebookWall[] newArray(int size) {
            return new TouitListDBFacebookWall[size];
        }
    };

}
