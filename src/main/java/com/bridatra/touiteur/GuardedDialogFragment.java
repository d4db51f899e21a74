/*
 * Dialog fragment base whose show calls do nothing after onSaveInstanceState until onStart or
 * onCreateView runs again; subclasses build their view in createContentView.
 */
package com.bridatra.touiteur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragment Dialog that is not shown once its state has been saved
 */

public abstract class GuardedDialogFragment extends DialogFragment {

    private boolean canShow = true;

    protected GuardedDialogFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        canShow = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        canShow = false;
    }

    @Override
    @Deprecated @SuppressWarnings("deprecation")
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        canShow = true;
        // onCreateView is final so every subclass goes through here and reopens the guard.
        return createContentView(inflater, savedInstanceState, container);
    }

    protected abstract View createContentView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container);

    protected final void runIfAttached(Runnable runnable) {
        // Posts to the UI thread only while attached; otherwise the runnable is dropped.
        if (getActivity()!=null) getActivity().runOnUiThread(runnable);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        if (canShow)
            return super.show(transaction, tag);

        // -1 in place of a back stack id tells the caller nothing was committed.
        return -1;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (canShow)
            super.show(manager, tag);
    }

}
