/*
 * Holds one of our accounts together with its flags towards another user (following, blocking,
 * followed by, blocked by, retweet blocking, muting, notifying, DM allowed) and carries them
 * across a Parcel. Writing stores the account's user and then each flag as 0 or 1. Reading takes
 * the user back and looks up the matching account in AccountRegistry, so the result depends on
 * that registry when the object is unparcelled.
 */
package com.bridatra.touiteur.profile.relations;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.User;
import com.bridatra.touiteur.AccountRegistry;

/**
 * Define relationship between our accounts and another User
 */
public class DTOAccountRelationship<A extends Account<?>> implements Parcelable {
    public final A account;
    public boolean following;
    public boolean blocking;
    public boolean followedBy;
    public boolean blockedBy;
    /**
     * Defaults to true for a new instance; the Parcel constructor overwrites it with the stored
     * value.
     */
    public boolean blockingRetweets = true;
    public boolean muting;
    public boolean notifying;
    public boolean canDm;

    public DTOAccountRelationship(A account) {
        // A null account is rejected here; writeToParcel calls account.getUser() unconditionally.
        if (account==null) throw new NullPointerException();
        this.account = account;
    }

    /**
     * Android uses this to rebuild instances, and arrays of them, from a Parcel; it delegates to
     * the private Parcel constructor.
     */
    public static final Creator<DTOAccountRelationship<?>> CREATOR = new Creator<DTOAccountRelationship<?>>() {
        @Override
        public DTOAccountRelationship<?> createFromParcel(Parcel source) {
            return new DTOAccountRelationship<>(source);
        }

        public DTOAccountRelationship<?>[] newArray(int size) {
            return new DTOAccountRelationship[size];
        }
    };

    // initialize from a Parcel
    @SuppressWarnings("unchecked")
    private DTOAccountRelationship(Parcel p) {
        // Field order here must match writeToParcel exactly: the user first, then the eight flags
        // in declaration order.
        User user = p.readParcelable(getClass().getClassLoader());
        // The registry is keyed by the parcelled user, so the account comes back as the registry's
        // own instance rather than a parcelled copy.
        this.account = (A) AccountRegistry.getInstance().getAccountByUser(user);
        this.following = p.readInt()!=0;
        this.blocking = p.readInt()!=0;
        this.followedBy = p.readInt()!=0;
        this.blockedBy = p.readInt()!=0;
        this.blockingRetweets = p.readInt()!=0;
        this.muting = p.readInt()!=0;
        this.notifying = p.readInt()!=0;
        this.canDm = p.readInt()!=0;
    }

    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // The flags argument is ignored; the user is always written with flags 0.
        dest.writeParcelable(this.account.getUser(), 0);
        dest.writeInt(this.following?1:0);
        dest.writeInt(this.blocking?1:0);
        dest.writeInt(this.followedBy?1:0);
        dest.writeInt(this.blockedBy?1:0);
        dest.writeInt(this.blockingRetweets?1:0);
        dest.writeInt(this.muting?1:0);
        dest.writeInt(this.notifying?1:0);
        dest.writeInt(this.canDm?1:0);
    }
}
