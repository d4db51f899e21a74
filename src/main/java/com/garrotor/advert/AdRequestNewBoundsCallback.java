package com.garrotor.advert;

import com.garrotor.advert.internal.vrvtypes.ResizeBounds;

/**
 * Asked when an ad wants to be shown in other bounds; the handler gets the answer.
 */
public interface AdRequestNewBoundsCallback {
    /**
     * The ad gets its answer only when completionHandler's complete is called.
     */
    void onAdRequestNewBounds(ResizeBounds resizeBounds, boolean animate, CompletionHandler completionHandler);

    void onAnimationTick(int width, int height);

    void onAnimationEnd();

    void onResized();
}
