/*
 * Identifying fields of a peer_table row: its id, and the screen and network pair that also
 * locates it.
 */
package com.bridatra.touiteur.peertable;

import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.BaseModel;

public interface PeerTableKey extends BaseModel {

    public long getId();

    @NonNull
    public String getScreen();

    @NonNull
    public NetworkType getNetwork();
}
