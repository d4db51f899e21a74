// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// an oEmbed answer (https://oembed.com), read with Gson.
package co.tophe.oembed;

import co.tophe.gson.GsonReflected;

import com.google.gson.annotations.SerializedName;

public class OEmbed implements GsonReflected {
    @SerializedName("type")
    String type;
    @SerializedName("url")
    String url;
    @SerializedName("width")
    int width;
    @SerializedName("height")
    int height;
    @SerializedName("thumbnail_url")
    String thumbnailUrl;
    @SerializedName("thumbnail_width")
    int thumbnailWidth;
    @SerializedName("thumbnail_height")
    int thumbnailHeight;

    public String getThumbnail() {
        return thumbnailUrl;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    /** @return the picture URL of a "photo" answer, null for other types */
    public String getPhotoUrl() {
        return "photo".equals(type) ? url : null;
    }

    public int getPhotoWidth() {
        return width;
    }

    public int getPhotoHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "OEmbed{" + type + ' ' + url + " thumb:" + thumbnailUrl + '}';
    }
}
