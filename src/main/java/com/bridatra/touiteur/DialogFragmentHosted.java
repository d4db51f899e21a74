/*
 * Base dialog fragment that keeps a subclass's showsDialog choice on first creation, dismisses
 * with state loss allowed, and reports its destruction to a host activity that implements
 * FragmentMonitor. It builds on DialogFragmentTransactionSafe, which refuses show calls once state
 * has been saved.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

public abstract class DialogFragmentHosted extends DialogFragmentTransactionSafe {

    public DialogFragmentHosted() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate can overwrite showsDialog, so the value set earlier is captured and
        // reapplied, but only on a fresh creation; on recreation the restored state decides.
        boolean showsDialog = getShowsDialog();
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            setShowsDialog(showsDialog);
    }

    /* trap dismiss() calls to check if we can safely dismiss */
    @Override
    public void dismiss() {
        final FragmentActivity activity = getActivity();
        // Dismisses only while attached to an activity, and with state loss allowed, so a dismiss
        // after the state is saved does not throw.
        if (activity!=null && activity.getSupportFragmentManager() != null)
            super.dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FragmentMonitor) {
            ((FragmentMonitor)activity).onFragmentDone(this);
        }
        super.onDestroy();
    }

    /**
     * @return the {@link Activity} that is hosting this DialogFragment
     */
    protected Activity getDialogActivity() {
        // Prefers the dialog's own context when it is an Activity, and falls back to the
        // fragment's activity otherwise.
        return getDialog()!=null && getDialog().getContext() instanceof Activity ? (Activity)getDialog().getContext() : getActivity();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        OOMHandler.handleOutOfMemory(null);
    }
}
