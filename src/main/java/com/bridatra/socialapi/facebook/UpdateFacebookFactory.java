/*
 * A single shared update manager whose createThread always makes an UpdateFacebookHome task,
 * whatever flavor is passed in.
 */
package com.bridatra.socialapi.facebook;

import com.bridatra.socialapi.UpdateFlavor;
import com.bridatra.socialapi.UpdateListener;
import com.bridatra.socialapi.UpdateManager;
import com.bridatra.socialapi.UpdateTask;

public class UpdateFacebookFactory extends UpdateManager<FacebookNetwork> {

	/**
	 * The constructor is private, so this field is the only instance.
	 */
	public static final UpdateFacebookFactory instance = new UpdateFacebookFactory();
	
	private UpdateFacebookFactory() {
	}

	@Override
	public UpdateTask<FacebookNetwork> createThread(
			UpdateFlavor<FacebookNetwork> flavor, UpdateListener<FacebookNetwork> updateListener) {
		return new UpdateFacebookHome(flavor, updateListener);
	}

}
