/*
 * Rebuilds a Touit from a Parcel by class name; only TouitFacebook's name is recognised, and any
 * other name yields null.
 */
package com.bridatra.socialapi.facebook;

import android.os.Parcel;

import com.bridatra.socialapi.Touit;

public class TouitFactory {

    public Touit createTouit(final String instanceName, final Parcel in) {
        if (instanceName.equals(TouitFacebook.class.getName())) {
            return TouitFacebook.CREATOR.createFromParcel(in);
        } else {
            return null;
        }
    }

}
