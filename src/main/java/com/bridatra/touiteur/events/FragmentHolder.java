package com.bridatra.touiteur.events;

import androidx.fragment.app.Fragment;

/**
 * Wraps a single fragment reference in a public, mutable field.
 */
public final class FragmentHolder {
    public Fragment fragment;

    public FragmentHolder(Fragment fragment) {
        this.fragment = fragment;
    }
}
