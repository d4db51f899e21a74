package com.bridatra.touiteur.events;

import com.squareup.a.b_2;
import com.squareup.a.i;

public final class BusHolder {

    private static final BusHolder instance = new BusHolder();
    /**
     * Single event bus shared by the whole app through this holder.
     */
    public b_2 bus = new b_2(i.a);

    private BusHolder() {
    }

    public static BusHolder getInstance() {
        return instance;
    }

}
