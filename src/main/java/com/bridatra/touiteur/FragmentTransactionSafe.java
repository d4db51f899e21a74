package com.bridatra.touiteur;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that tracks whether a transaction is still allowed after onSaveInstanceState()
 */
public abstract class FragmentTransactionSafe extends Fragment {

    /**
     * True from construction and onStart; false after onSaveInstanceState, when commit() would
     * throw.
     */
    private boolean transactionSafe;

    public FragmentTransactionSafe() {
        transactionSafe = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        transactionSafe = true;
    }

    /**
     * @deprecated make sure we don't do a transaction with {@link FragmentTransaction#commit()} until we're ready
     */
    @Deprecated
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses implement the reordered overload; the platform entry is final so this flag is
        // always reset on view creation.
        transactionSafe = true;
        return onCreateView(inflater, savedInstanceState, container);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        transactionSafe = false;
    }

    protected abstract View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container);

    /**
     * Check this before committing a transaction; once it is false, a commit would throw
     * IllegalStateException.
     */
    public boolean canDoTransaction() {
        return transactionSafe;
    }

    /**
     * Safely calls {@link Activity#runOnUiThread(Runnable)}
     */
    protected void runOnUiThread(Runnable runnable) {
        // The runnable is dropped silently while the fragment has no activity.
        if( getActivity()!=null )
            getActivity().runOnUiThread(runnable);
    }
}
