/*
 * Stand-in for the AVID viewability library's (partner build) friendly obstruction check, which the registry does not
 * serve: only the members AvidLoader and AvidTreeWalker call, kept plain.
 */
package com.aldevio.avid.library.verve.utils;

import android.view.View;

import com.aldevio.avid.library.verve.session.internal.InternalAvidAdSession;

import org.json.JSONObject;

import java.util.Collection;

public class AvidViewObstructionValidator {

    private boolean adViewDetected;

    public void prepare() {
        adViewDetected = false;
    }

    public void checkFriendlyObstruction(View view, JSONObject state, Collection<InternalAvidAdSession> sessions) {
        // No friendly obstructions are registered here, so there is nothing to mark.
    }

    public void adViewDetected() {
        adViewDetected = true;
    }

    public boolean isAdViewDetected() {
        return adViewDetected;
    }
}
