package com.bridatra.touiteur.pictures;

/**
 * Base of an image-load callback that draws into something other than a plain ImageView.
 * Loading progress is shown through showPlaceholder, which does nothing unless overridden.
 */
public abstract class AbstractImageCallback implements ImageLoadCallback {

	@Override
	public void showPlaceholder(boolean enable) {
	}

	@Override
	public void setLoading(boolean loading) {
		// Loading is shown only through the placeholder, so subclasses override showPlaceholder
		// rather than this.
		showPlaceholder(loading);
	}
}
