package com.garrotor.advert.internal;

/**
 * Orientation handler that performs no orientation checks.
 */
class AdActivityBaseHandler implements OrientationHandlerInterface {

    /**
     * Kept for subclasses or callers; checkOrientation itself never reads it.
     */
    final AdActivityBase base;

    AdActivityBaseHandler(AdActivityBase base) {
        this.base = base;
    }

    @Override
    public void checkOrientation() {
    }

}
