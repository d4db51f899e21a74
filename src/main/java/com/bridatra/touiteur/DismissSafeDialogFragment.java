/*
 * Dialog fragment base that dismisses without failing after state is saved, keeps its showsDialog
 * setting on first creation, and tells a FragmentCallback host when it is destroyed.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * DialogFragment that dismisses allowing state loss
 */
public abstract class DismissSafeDialogFragment extends GuardedDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which can reset showsDialog; restored only on a fresh start,
        // not when recreated from saved state.
        boolean isNew = savedInstanceState==null;
        boolean showsDialog = getShowsDialog();
        super.onCreate(savedInstanceState);
        if (isNew) {
            setShowsDialog(showsDialog);
        }
    }

    @Override
    public void dismiss() {
        FragmentActivity activity = getActivity();
        // Does nothing when detached; otherwise dismisses allowing state loss so it works even
        // after onSaveInstanceState.
        if (activity!=null && activity.getSupportFragmentManager()!=null) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FragmentCallback) {
            ((FragmentCallback)activity).onFragmentChanged(this);
        }
        super.onDestroy();
    }

    /**
     * Returns the dialog's Activity context if there is one, otherwise the host activity
     */
    protected final Activity getHostActivity() {
        return getDialog()!=null && getDialog().getContext() instanceof Activity 
                ? (Activity) getDialog().getContext()
                : getActivity();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ImageLoaderInit.initImageLoader();
    }
}
