package com.garrotor.advert;

import com.garrotor.advert.internal.vrvtypes.ResizeBounds;

/**
 * Answers an ad's request for new bounds.
 */
public interface CompletionHandler {
    /**
     * Reports the outcome of the request along with the bounds given as maxBounds.
     */
    void complete(boolean success, ResizeBounds maxBounds);
}
