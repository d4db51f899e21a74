/*
 * Rebuilds Touit objects from a Parcel by trying factories in a fixed order: Twitter, then
 * Facebook, then the inherited base factory. The first non-null result wins. If all three return
 * null, an InvalidParameterException names the class. getInstance creates one shared instance
 * lazily.
 */
package com.bridatra.touiteur;

import android.os.Parcel;

import com.bridatra.socialapi.Touit;

import java.security.InvalidParameterException;

public class TouitFactory extends com.bridatra.socialapi.TouitFactory {
    private final com.bridatra.socialapi.twitter.TouitFactory mTwitterFactory;
	private final com.bridatra.socialapi.facebook.TouitFactory mFacebookFactory;

	private static TouitFactory mInstance;

	static TouitFactory getInstance() {
		if (mInstance == null)
			mInstance = new TouitFactory();

		return mInstance;
	}

	private TouitFactory() {
        mTwitterFactory = new com.bridatra.socialapi.twitter.TouitFactory();
		mFacebookFactory = new com.bridatra.socialapi.facebook.TouitFactory();
	}

    @Override
    public Touit createTouit(String className, Parcel in) {
        // Each factory receives the same Parcel, so a factory that returns null must not have read
        // from it; otherwise the next factory would start mid-stream.
        Touit result = mTwitterFactory.createTouit(className, in);
        if (result == null) {
        	result  = mFacebookFactory.createTouit(className, in);
        	if (result == null) {
				result = super.createTouit(className, in);
				if (result == null)
					throw new InvalidParameterException("bad Touit class to expand:" + className);
        	}
        }
        return result;
    }

}
