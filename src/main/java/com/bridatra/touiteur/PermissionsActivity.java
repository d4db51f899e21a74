/*
 * An activity with no content that checks or requests the permissions passed in its intent, then
 * finishes with RESULT_OK or RESULT_CANCELED. It asks only on its first creation. A recreated
 * instance waits for onRequestPermissionsResult instead of asking again.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * A screen without content that asks for the permissions given in "permissions_for_ask" and
 * answers its caller with RESULT_OK when all of them are granted, RESULT_CANCELED otherwise.
 */
public class PermissionsActivity extends Activity {

	private static final String EXTRA_PERMISSIONS = "permissions_for_ask";
	private static final int REQUEST_PERMISSIONS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
			// With nothing to ask for, the answer is RESULT_CANCELED, not RESULT_OK.
			if (permissions == null || permissions.length == 0) {
				setResult(RESULT_CANCELED);
				finish();
			} else if (allGranted(permissions)) {
				setResult(RESULT_OK);
				finish();
			} else {
				ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
			}
		}
	}

	private boolean allGranted(String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Starting from the length check means an empty result array, as given when the request is
		// interrupted, counts as refused. Otherwise every entry must be granted: [GRANTED, DENIED]
		// gives RESULT_CANCELED.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED)
				granted = false;
		}
		setResult(granted ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
