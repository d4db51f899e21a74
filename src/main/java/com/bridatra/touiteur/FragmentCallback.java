/*
 * One-method callback, handed the new fragment whenever a caller reports a fragment change.
 */
package com.bridatra.touiteur;

import androidx.fragment.app.Fragment;

public interface FragmentCallback {

	void onFragmentChanged(Fragment newFragment);
}
