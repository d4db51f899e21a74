/*
 * Opens the column-type chooser, picking the implementation by the running API level.
 */
package com.bridatra.touiteur;

import android.annotation.TargetApi;
import android.os.Build;
import androidx.fragment.app.FragmentActivity;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FragmentSelector {

	public static void selectColumnType(FragmentActivity activity, View view, FragmentTouitColumn column) {
		try {
			// A VerifyError from either implementation is swallowed, so the call then does
			// nothing.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) FragmentColumnSelectorApi11.selectColumnType(activity, view, column);
			else FragmentColumnSelectorApi3.selectColumnType(activity, column);
		} catch (VerifyError e) {
		}
	}

}
