/*
 * Mutable record of one Facebook photo: sizes, URLs, optional local file, timestamps, location,
 * author and stored size variants.
 */
package com.bridatra.socialapi.facebook;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class FacebookImage {
    private String id;
    public int height;
    public int width;
    public String name;
    public URL icon;
    public URL picture;
    public URL source;
    public File sourceFile;
    public int position;
    public Date createdTime;
    public Date updatedTime;
    public GeoLocation location;
    public String geoName;
    public FacebookUser from;
    public URL link;
    public ArrayList<FacebookBasicImage> mImagesStored;

    public FacebookImage(String id) {
        // The author is created empty here, so it is not null after construction unless
        // reassigned.
        this.from = new FacebookUser();
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String mId) {
        this.id = mId;
    }

}
