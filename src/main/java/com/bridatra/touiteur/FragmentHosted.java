package com.bridatra.touiteur;

import android.app.Activity;

public abstract class FragmentHosted extends FragmentTransactionSafe {

	/**
	 * Notifies the containing Activity that the fragment is done
	 */
	protected void dismiss() {
    	// Activities that do not implement FragmentMonitor are not notified.
    	Activity activity = getActivity();
    	if (activity instanceof FragmentMonitor) {
    		((FragmentMonitor) activity).onFragmentDone(this);
    	}
	}
}
