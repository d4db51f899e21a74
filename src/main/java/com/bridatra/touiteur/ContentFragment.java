/*
 * Base fragment that routes view creation through the abstract createContentView and keeps an
 * active flag. The flag is set when the view is created and on start, and cleared once instance
 * state has been saved. Because onCreateView is final, the flag is always set before a subclass
 * builds its view.
 */
package com.bridatra.touiteur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class ContentFragment extends Fragment {

    /**
     * True from view creation or onStart until the next onSaveInstanceState.
     */
    private boolean active = true;

    public ContentFragment() {
        // must be public for framework to be able to instantiate the Fragment
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cleared after the superclass saves state, marking the fragment as past its saved point
        // until it starts again.
        active = false;
    }
    
    protected abstract View createContentView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container);

    /**
     * Override {@link #createContentView(LayoutInflater, Bundle, ViewGroup)} instead
     */
    @Override
    @Deprecated
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        active = true;
        return createContentView(inflater, savedInstanceState, container);
    }
}
