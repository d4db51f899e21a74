package com.bridatra.touiteur.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds one Otto Bus for the whole process, shared through getInstance.
 */
public final class BusHolder {

    private static final BusHolder instance = new BusHolder();
    /**
     * ThreadEnforcer.ANY lets posting and registering happen from any thread.
     */
    public Bus bus = new Bus(ThreadEnforcer.ANY);

    private BusHolder() {
    }

    public static BusHolder getInstance() {
        return instance;
    }

}
