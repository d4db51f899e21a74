/*
 * Maps a relationship response read by Gson, where every flag sits inside a nested "source"
 * object. Each accessor reads one flag from that nested object. If the JSON had no "source"
 * object, every accessor throws a NullPointerException.
 */
package com.galdenix.twitter;

import com.google.gson.annotations.SerializedName;

public class Relationship {

    @SerializedName("source")
    private SourceRelationship sourceRelationship;

    /**
     * Gson fills these booleans by their serialised names; a key that is absent leaves its flag
     * false.
     */
    static class SourceRelationship {
        @SerializedName("following")
        protected boolean following;
        @SerializedName("followed_by")
        protected boolean followedBy;
        @SerializedName("blocking")
        protected boolean blocking;
        @SerializedName("blocked_by")
        protected boolean blockedBy;
        @SerializedName("want_retweets")
        protected boolean wantsRetweets;
        @SerializedName("muting")
        protected boolean muting;
        @SerializedName("can_dm")
        protected boolean canDm;

        /**
         * Gson can call a private no-argument constructor through reflection.
         */
        private SourceRelationship() {
        }
    }

    public final boolean isFollowing() {
        return this.sourceRelationship.following;
    }

    public final boolean isBlocking() {
        return this.sourceRelationship.blocking;
    }

    public final boolean isFollowedBy() {
        return this.sourceRelationship.followedBy;
    }

    public final boolean isBlockedBy() {
        return this.sourceRelationship.blockedBy;
    }

    public final boolean wantsRetweets() {
        return this.sourceRelationship.wantsRetweets;
    }

    public final boolean isMuting() {
        return this.sourceRelationship.muting;
    }

    public final boolean canDm() {
        return this.sourceRelationship.canDm;
    }

}
