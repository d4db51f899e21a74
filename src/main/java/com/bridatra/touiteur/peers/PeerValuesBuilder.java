/*
 * Fills ContentValues for one peer_table row from an identity and a profile. With baseItemOnly
 * set, the screen and network columns are left out of the values, while screen_lower and the
 * profile columns are always written.
 */
package com.bridatra.touiteur.peers;

import com.bridatra.touiteur.database.RowValues;

public final class PeerValuesBuilder extends RowValues {
    /**
     * Starts with no columns set; the setters add them one by one.
     */
    public PeerValuesBuilder() {
    }

    public PeerValuesBuilder(PeerIdentity identity, PeerProfile profile, boolean baseItemOnly) {
        if (!baseItemOnly)
            setScreen(identity.getScreen());
        // Runs even when baseItemOnly is set, so a null screen always throws
        // IllegalArgumentException here.
        setScreenLower(null != identity.getScreen() ? identity.getScreen().toLowerCase() : null);
        if (!baseItemOnly)
            setNetwork(identity.getNetwork());
        setName(profile.getName());
        setAvatar(profile.getAvatar());
        setFresh(profile.getFresh());
        Long userId = profile.getUserId();
        // A null user id is stored as-is.
        this.values.put("user_id", userId);
        boolean itemVerified = profile.isVerified();
        // Booleans are stored as 1 or 0, which PeerCursor reads back as true only for 1.
        this.values.put("IS_VERIFIED", itemVerified ? Integer.valueOf(1) :
                Integer.valueOf(0));
        boolean itemProtected = profile.isProtected();
        this.values.put("IS_PROTECTED", itemProtected ? Integer.valueOf(1) :
                Integer.valueOf(0));
        long updateTime = profile.getUpdateTime();
        this.values.put("UPDATE_TIME", Long.valueOf(updateTime));
    }

    /**
     * @param screen Screen name with capitals
     * @see BasePeer#getScreen()
     */
    public final PeerValuesBuilder setScreen(String screen) {
        if (null == screen)
            throw new IllegalArgumentException("screen must not be null");
        this.values.put("screen", screen);
        return this;
    }

    /**
     * Lowercase version of the screen name
     */
    public final PeerValuesBuilder setScreenLower(String screenLower) {
        if (null == screenLower)
            throw new IllegalArgumentException("screen must not be null");
        this.values.put("screen_lower", screenLower);
        return this;
    }

    public final PeerValuesBuilder setNetwork(NetworkType network) {
        if (null == network)
            throw new IllegalArgumentException("network must not be null");
        // The enum's ordinal is stored; PeerCursor.getNetwork maps it back.
        this.values.put("network", Integer.valueOf(network.ordinal()));
        return this;
    }

    public final PeerValuesBuilder setName(String name) {
        this.values.put("name", name);
        return this;
    }

    public final PeerValuesBuilder setAvatar(String avatar) {
        this.values.put("avatar", avatar);
        return this;
    }

    public final PeerValuesBuilder setFresh(Long fresh) {
        this.values.put("fresh", fresh);
        return this;
    }
}
