package com.bridatra.touiteur;

import android.support.v4.app.Fragment;

/**
 * Simple interface to notify when a Fragment is finished doing something
 */
public interface FragmentMonitor {

    /**
     * Called once the fragment has finished its work.
     */
    void onFragmentDone(Fragment fragment);

}
