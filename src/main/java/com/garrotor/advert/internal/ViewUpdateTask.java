package com.garrotor.advert.internal;

import android.view.View;

/**
 * Coalesces update requests: however many requests come in before the view's next frame, update()
 * runs once, on the view's thread.
 */
public abstract class ViewUpdateTask implements Runnable {
    private final View view;
    private boolean pending = false;

    public ViewUpdateTask(View view) {
        this.view = view;
    }

    public final void requestUpdate() {
        // While a post is pending, further requests only return. Only one run is queued per frame.
        if (!pending) {
            pending = true;
            view.post(this);
        }
    }

    @Override
    public final void run() {
        // The flag is cleared before update(), so a request made inside update() posts a new run.
        pending = false;
        update();
    }

    protected abstract void update();
}
