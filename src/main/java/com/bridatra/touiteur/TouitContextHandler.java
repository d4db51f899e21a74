package com.bridatra.touiteur;

import android.support.annotation.NonNull;

import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.touits.TouitActionHandler;

/**
 * Describes what the current context allows on touits of network N.
 */
public interface TouitContextHandler<N extends SocialNetwork> {
    Class<N> getNetworkType();

    boolean isPublic();
    boolean isProfileShown();

    /**
     * @return true if the Touit sender is our own account
     */
    boolean isOurOwn();

    boolean canReply();
    boolean canDelete();
    boolean canMessagePrivately();
    boolean hasGeoTagging();

    /**
     * @param action action to execute
     * @return true if the action can be called on the passed touit
     */
    boolean canHandleAction(@NonNull TouitActionHandler.TouitAction action, @NonNull TimeStampedTouit<N> touit);

    /** Called to force an action */
    void handleAction(@NonNull TouitActionHandler.TouitAction action);
}
