/*
 * Packages a call to destroy the given facade as a Runnable, to be run later by whatever executes
 * it.
 */
package com.valvonex.sdk.mraid;

final class FacadeDestroyTask implements Runnable {

    private final MraidFacade facade;

    FacadeDestroyTask(MraidFacade facade) {
        this.facade = facade;
    }

    @Override
    public void run() {
        facade.destroy();
    }
}
