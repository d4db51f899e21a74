package com.bridatra.socialapi.twitter;

import android.widget.ImageView;

import twitter4j.User;

/**
 * Interface for the PictureCache to retrieve the associated profile picture
 */
public interface PictureCacheTwitter {
	
    /**
     * Display the picture of the user in imageView
     * @param user user of which we want to display the picture
     * @param imageView the view to store the picture in
     * @param defaultPic the default picture resource
     * @param loadFromCache whether the picture may be taken from the cache
     */
	public void getUserPicInView(User user, ImageView imageView, int defaultPic, boolean loadFromCache);
}
