package com.bridatra.touiteur;

import androidx.fragment.app.Fragment;

/**
 * Simple interface to notify when a Fragment is finished doing something
 */
public interface FragmentMonitor {

    /**
     * Called once the fragment has finished its work.
     */
    void onFragmentDone(Fragment fragment);

}
