/*
 * A social-network touit with its own type codes, a like flag, a deletion rule and a way to expand
 * link spans back into raw URLs. The nested Builder sets "Facebook" as the default app source, and
 * build() passes its favorited flag in as isLiked. Instances are rebuilt from a Parcel through
 * CREATOR, and getTouitPool hands out a FacebookTouitPool for building related touits.
 */
package com.bridatra.socialapi.facebook;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.bridatra.TextFormatter;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitBuilderFactory;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.User;

public class TouitFacebook extends TimeStampedTouit<FacebookNetwork> {

    /**
     * Type codes stored on each touit: PostAdapter uses HOME for posts and COMMENT for comments,
     * and isPrivate treats MESSAGE as private.
     */
    public static final int TOUIT_FB_HOME = 6;
    public static final int TOUIT_FB_MESSAGE = 7;
    public static final int TOUIT_FB_COMMENT = 8;
    /**
     * Starts as the builder's favorited flag; setLiked can change it later.
     */
    protected boolean isLiked;

    public static class Builder extends TimeStampedTouit.Builder<FacebookNetwork> {
        /**
         * Both constructors set this value first, so a later setAppSource call, such as
         * PostAdapter's application name, replaces it.
         */
        private static final String DEFAULT_APPSOURCE = "Facebook";

        public Builder(User<FacebookNetwork> sender, int type, String idString, long date) {
            super(sender, type, FacebookId.fromString(idString, date));
            setCreateDate(date);
            setAppSource(DEFAULT_APPSOURCE);
        }

        /**
         * Leaves the id, date and sender to setters, which is how PostAdapter fills a touit field
         * by field.
         */
        protected Builder() {
            setAppSource(DEFAULT_APPSOURCE);
        }

        @Override
        public TouitFacebook build() {
            return new TouitFacebook(this.account, this.sender, this.type, this.id, this.date, this.text, this.appSource, this.location, this.place, this.isTransient, this.isFavorited);
        }
    }

    private TouitFacebook(User<FacebookNetwork> account, User<FacebookNetwork> sender, int type, TouitId<FacebookNetwork> id, long date,
                         StringUrlSpan text, String appSource, GeoLocation location, String place, boolean isTransient, boolean isLiked) {
        super(account, sender, type, id, date, text, appSource, location, place, isTransient);
        this.isLiked = isLiked;
    }

    private TouitFacebook(Parcel in) {
        super(in);
    }

    @Override
    public TouitBuilderFactory<FacebookNetwork> getTouitPool() {
        return new FacebookTouitPool();
    }

    @Override
    public boolean isPrivate() {
        return getType() == TOUIT_FB_MESSAGE;
    }

    @Override
    public boolean isUnread() {
        return false;
    }

    @Override
    public String getLinkText() {
        // replace all embedded URLs with their actual URLs
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int copyFrom = 0;
        try {
            URLSpan urlSpans[] = this.text.getSpans(0, this.text.length(), URLSpan.class);
            for (int i=0; i<urlSpans.length; i++) {
                int start = this.text.getSpanStart(urlSpans[i]);
                int end = this.text.getSpanEnd(urlSpans[i]);
                result.append(this.text.subSequence(copyFrom, start));
                CharSequence realUrl = this.text.subSequence(start, end);
                if (TextFormatter.URL_PATTERN.matcher(realUrl).find()) {
                    // the span is itself a URL
                    result.append(realUrl);
                } else {
                    // the span is not a URL, we take the Url we included instead
                    if ((start>1) && (copyFrom==start)) {
                        result.append('\n');
                    }
                    result.append(urlSpans[i].getURL());
                }
                copyFrom = end;
            }
        } catch (Throwable t) {
            // in case something goes wrong with the parsing, show what we can
            AppLogger.getInstance().debug("PlumeSocial", "failed to get links from " + text, t);
        }
        // Appends the tail after the last span handled, which also finishes the output after a
        // failure part way through.
        result.append(this.text.subSequence(copyFrom, this.text.length()));
        return result.toString();
    }

    public boolean isLiked() {
        return this.isLiked;
    }

    public void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    @Override
    public boolean canDelete() {
        // Deletion also requires that the touit was posted with the app source "Plume".
        return super.canDelete() && "Plume".equals(getAppSource());
    }

    public static final Parcelable.Creator<TouitFacebook> CREATOR = new Parcelable.Creator<TouitFacebook>() {
        @Override
        public TouitFacebook createFromParcel(Parcel source) {
            return new TouitFacebook(source);
        }

        @Override
        public TouitFacebook[] newArray(int size) {
            return new TouitFacebook[size];
        }
    };
}
