package com.bridatra.touiteur;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DialogFragmentTransactionSafe extends DialogFragment {
    // if false, the state has been saved and showing the dialog is not safe
    private boolean canShow = true;

    protected DialogFragmentTransactionSafe() {
        super();
    }

    @Override
    public void onStart() {
        super.onStart();
        canShow = true;
    }

    // The activity is now paused and the state saved, we shouldn't show
    // the dialog anymore until it comes back to the screen
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // After the state is saved, show would fail a fragment transaction, so showing is blocked
        // until onStart or onCreateView sets the flag again.
        canShow = false;
    }

    @Override
    @Deprecated
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        canShow = true;
        // The framework signature is final here; subclasses implement the variant with arguments
        // reordered so they cannot skip resetting canShow.
        return onCreateView(inflater, savedInstanceState, container);
    }

    abstract protected View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container);

    /**
     * Helper to run the Runnable on the DialogFragment's Activity UI Thread.
     * @param r the Runnable to execute
     */
    protected void runOnUiThread(Runnable r) {
        if (getActivity()!=null)
            getActivity().runOnUiThread(r);
    }

    /* trap show() calls to check if we can safely show the dialog */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Returns -1 instead of a transaction id when showing is blocked, and nothing is
        // committed.
        return !canShow ? -1 : super.show(transaction, tag);
    }


    /* trap show() calls to check if we can safely show the dialog */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (canShow)
            super.show(manager, tag);
    }
}
