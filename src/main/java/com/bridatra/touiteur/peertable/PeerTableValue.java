package com.bridatra.touiteur.peertable;

import android.support.annotation.Nullable;

/**
 * Non-key columns of a peer row, all of which may be null.
 */
public interface PeerTableValue {

    /**
     * Can be {@code null}.
     */
    @Nullable
    public String getName();

    /**
     * Can be {@code null}.
     */
    @Nullable
    public String getAvatar();

    /**
     * Can be {@code null}.
     */
    @Nullable
    public Long getFresh();
}
