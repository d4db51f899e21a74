package com.bridatra.socialapi;

import androidx.loader.content.CursorLoader;

/**
 * The loader of the touits of a list stored in the database; the database sets its query
 * (see {@link TouitDbAccessor#bindLoader}).
 */
public class CursorTouitLoader extends CursorLoader {

	public CursorTouitLoader() {
		super(SocialApi.getContext());
	}
}
