/*
 * Tests that PermissionsActivity finishes with RESULT_OK when the asked permission is already
 * granted. It must finish with RESULT_CANCELED when a request answer denies one of the asked
 * permissions. ask builds the launching intent, passing the permissions as a String array under
 * the permissions_for_ask extra.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class PermissionsActivityTest {

	/**
	 * The varargs array becomes the extra unchanged, so one helper serves single and multiple
	 * requests.
	 */
	private static Intent ask(String... permissions) {
		return new Intent(RuntimeEnvironment.getApplication(), PermissionsActivity.class).putExtra("permissions_for_ask", permissions);
	}

	@Test
	public void aGrantedPermissionAnswersOkAtOnce() {
		// Granting before the activity is built lets it answer during setup, with no request
		// answer fed in.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, ask(Manifest.permission.CAMERA)).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void aRefusedPermissionAnswersCanceled() {
		PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, ask(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION)).setup().get();
		// The answer is fed by hand with one grant and one denial. A single denial is enough for
		// the CANCELED result.
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
