package com.bridatra.touiteur.events;

import com.bridatra.socialapi.TouitId;
import com.bridatra.touiteur.touits.TouitListManager;

/**
 * Helper class to pass a list manager and an id
 */
public final class TouitRef {
    /**
     * The list manager that owns the referenced tweet.
     */
    public final TouitListManager adapter;
    /**
     * This field is not final, so a receiver may reassign it.
     */
    public TouitId<?> touitId;

    public TouitRef(final TouitListManager adapter, TouitId<?> touitId) {
        this.adapter = adapter;
        this.touitId = touitId;
    }
}
