package com.bridatra.touiteur.widgets.thumbnails;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media attached in the composer: its content Uri, the path it was picked from, the
 * placeholder link put in the text for it and whether it is a picture or a video.
 */
public final class ThumbnailItem implements Parcelable {

    public enum Type {
        IMG,
        VIDEO
    }

    public final Uri uri;
    public final String path;
    public final String link;
    public final Type type;

    public ThumbnailItem(Uri uri, String path, String link, Type type) {
        this.uri = uri;
        this.path = path;
        this.link = link;
        this.type = type;
    }

    private ThumbnailItem(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
        link = in.readString();
        int typeIndex = in.readInt();
        // -1 stands for a null type.
        type = typeIndex < 0 ? null : Type.values()[typeIndex];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor.
        dest.writeParcelable(uri, flags);
        dest.writeString(path);
        dest.writeString(link);
        // A null type is written as -1; otherwise its ordinal is written, so reordering or
        // inserting Type constants changes what a stored index reads back as.
        dest.writeInt(type == null ? -1 : type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThumbnailItem> CREATOR = new Creator<ThumbnailItem>() {
        @Override
        public ThumbnailItem createFromParcel(Parcel in) {
            return new ThumbnailItem(in);
        }

        @Override
        public ThumbnailItem[] newArray(int size) {
            return new ThumbnailItem[size];
        }
    };
}
