/*
 * Maps pixel sizes to media URLs and picks one URL for a display width. It is Parcelable, and
 * TwitterMediaVariantsAdapter fills it through the package-visible variants map.
 */
package com.galdenix.twitter;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.JsonAdapter;

import java.util.Collections;
import java.util.Map;

@JsonAdapter(TwitterMediaVariantsAdapter.class)
public class TwitterMediaVariants implements Parcelable {
    /**
     * Instances from the no-arg and Parcel constructors may hold the immutable
     * Collections.emptyMap, so only the byte constructor guarantees a map that accepts put.
     */
    final Map<Point, String> variants;
    public TwitterMediaVariants() {
        this.variants = Collections.emptyMap();
    }

    /**
     * Reads back the layout writeToParcel writes: a count, then for each entry the URL, the width
     * and the height, in that order.
     */
    private TwitterMediaVariants(Parcel in) {
        final int size = in.readInt();
        if (size == 0)
        {
            variants = Collections.emptyMap();
        } else {
            variants = new ArrayMap<>(size);
            for (int i=0; i<size; i++)
            {
                String value = in.readString();
                Point key = new Point(in.readInt(), in.readInt());
                variants.put(key, value);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(variants.size());
        for (Map.Entry<Point, String> item : variants.entrySet()) {
            dest.writeString(item.getValue());
            dest.writeInt(item.getKey().x);
            dest.writeInt(item.getKey().y);
        }
    }

    /**
     * Picks the variant whose width is the largest one strictly below the given width. With widths
     * 150, 600 and 1024 and a width of 700 the 600 URL is returned; with no smaller width the
     * lookup key stays null and the result is null.
     */
    public final String getUrlForWidth(int width) {
        Point foundSize = null;
        for(Point size : variants.keySet()) {
            if( size.x < width) {
                if( foundSize == null || foundSize.x < size.x) {
                    foundSize = size;
                }
            }
    	}
        return variants.get(foundSize);
    }

    public static final Creator<TwitterMediaVariants> CREATOR = new Creator<TwitterMediaVariants>() {
        @Override
        public TwitterMediaVariants createFromParcel(Parcel in) {
            return new TwitterMediaVariants(in);
        }

        @Override
        public TwitterMediaVariants[] newArray(int size) {
            return new TwitterMediaVariants[size];
        }
    };

    /**
     * The byte argument only selects this constructor, which gives the adapter a mutable map to
     * fill.
     */
    public TwitterMediaVariants(byte unused) {
        this.variants = new ArrayMap<Point, String>(9);
    }

}
