package com.bridatra.touiteur.pictures;

import android.widget.ImageView;

/**
 * Full picture cache contract. R is the handle for a running load; AUTH_COOKIE and AUTH_LOADER
 * carry what a load needs for authentication.
 */
public interface PictureCache<L, R extends RunningLoad, AUTH_COOKIE, AUTH_LOADER, VIEW_TYPE extends ImageView> {

	/**
	 * Get a PictureLoader to pre-cache pictures
	 */
	PictureLoader getPrecacheLoader();

	/**
	 * Load a picture from any thread.
	 */
	void loadFromAnyThread(String id, PictureLoader loader, SizeConstraint constraint, AUTH_LOADER authLoader, AUTH_COOKIE cookie);

	/**
	 * Load a picture with a specific size into the given view
	 * @return the running load
	 */
	R load(VIEW_TYPE view, String id, PictureLoader loader, SizeConstraint constraint, AUTH_LOADER authLoader, AUTH_COOKIE cookie, long flags);

	/**
	 * Load the data of a picture into the given array
	 */
	void loadBytesInArray(String url, SizeConstraint constraint, Object[] outputData, int outputSize, AUTH_COOKIE imageType);

	/**
	 * @param url URL of the image
	 * @param type Format used to get the image
	 * @return true if the picture is available without downloading it
	 */
	boolean isAvailableWithoutDownload(String url, SizeConstraint type);

	/**
	 * Empties the whole cache.
	 */
	void clear();
	/**
	 * Empties only the in-memory part.
	 */
	void clearMemory();

	/**
	 * Stores the specified picture in the external Gallery.
	 * @param pictureUrl a URL pointing to the picture.
	 * @return true if the picture could be stored in the Gallery.
	 * @throws SecurityException
	 */
	boolean saveInGallery(String pictureUrl, AUTH_COOKIE imageType) throws SecurityException;
}
