/*
 * Stand-in for the AVID viewability library's (partner build) internal ad session, which the registry does not
 * serve: only the members AvidLoader and AvidTreeWalker call, kept plain.
 */
package com.aldevio.avid.library.verve.session.internal;

import android.view.View;

import java.lang.ref.WeakReference;

public class InternalAvidAdSession {

    private final String avidAdSessionId;
    private WeakReference<View> view = new WeakReference<View>(null);
    private boolean active;
    private String lastViewState;

    public InternalAvidAdSession(String avidAdSessionId) {
        this.avidAdSessionId = avidAdSessionId;
    }

    public String getAvidAdSessionId() {
        return avidAdSessionId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public View getView() {
        return view.get();
    }

    public void setView(View view) {
        this.view = new WeakReference<View>(view);
    }

    public void presentedInViewState(String viewState) {
        lastViewState = viewState;
    }

    public void didNotPresentInViewState() {
        lastViewState = null;
    }

    public String getLastViewState() {
        return lastViewState;
    }
}
