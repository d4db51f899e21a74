package com.bridatra.socialapi.facebook;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Media object of the Graph API, with its thumbnail, source, size, video formats and images.
 */
public class FacebookMedia extends FacebookGraphId {

    /**
     * The Graph field names are "picture" and "source", not the names of the Java fields.
     */
    @SerializedName("picture") public String thumbnail;
    @SerializedName("source") public String mediaUrl;

    @SerializedName("height") public int height;
    @SerializedName("width") public int width;

    /**
     * The Graph "format" array maps to a list of video variants.
     */
    @SerializedName("format") public List<FacebookApi.FacebookVideo> videos;
    @SerializedName("images") public List<FacebookApi.FacebookImage> images;
}
