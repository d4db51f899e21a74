/*
 * Lets an existing ViewTouit act as a child row: it reuses that view and forwards setTouit,
 * dropping bgColor.
 */
package com.bridatra.touiteur;

import com.bridatra.socialapi.Touit;

public class ViewChildTouitEmpty extends ViewChildTouit {
    private final ViewTouit mViewTouit;

    public ViewChildTouitEmpty(ViewTouit holderthread) {
        super(holderthread.getView());
        mViewTouit = holderthread;
    }

    @Override
    void setTouit(Touit t, int bgColor) {
        mViewTouit.setTouit(t, false, false, null, null, null);
    }
}
