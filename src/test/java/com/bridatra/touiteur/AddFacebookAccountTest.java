/*
 * Checks the Facebook sign-in: FacebookSignIn.signIn yields an account and its granted
 * permissions, and a third test hands AddFacebookAccount a login result whose token the server
 * refuses. In that case the activity must finish on its own and show the auth_fb_failed toast.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridatra.socialapi.facebook.AddFacebookAccount;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookApi;
import com.facebook.AccessToken;
import com.facebook.login.LoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class AddFacebookAccountTest {

	@Test
	public void theSignInAddsTheStandInUser() throws Exception {
		FacebookAccount account = FacebookSignIn.signIn();
		assertEquals("Stand-in User", account.getUser().getDisplayName());
	}

	/** Replying asks for the sign-in again unless it granted publish_actions (ViewChildFacebookAction); the wall needs user_posts. */
	@Test
	public void theSignInAsksForPublishingAndTheUsersPosts() throws Exception {
		FacebookSignIn.signIn();
		assertTrue(FacebookApi.hasWritePermission());
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("user_posts"));
	}

	@Test
	public void aTokenTheServerRefusesShowsTheSignInFailedAndCloses() throws Exception {
		FacebookSignIn.start();
		AddFacebookAccount activity = Robolectric.buildActivity(AddFacebookAccount.class).setup().get();
		// The login result is built by hand around a token the server refuses, and the other
		// arguments of AccessToken and LoginResult are left null, so the server's answer decides
		// the outcome.
		activity.onSuccess(new LoginResult(new AccessToken("revoked", "fb-standin-app", "100001", null, null, null, null, null, null, null), null, null));
		// The loop is capped at 100 frames, so an activity that never finishes fails at the
		// assertion below instead of hanging the run.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++)
			StandInScreen.frame(activity.getWindow().getDecorView());
		assertTrue(activity.isFinishing());
		// One more frame runs the work still pending after the finish, so the failure toast is
		// there before its text is read.
		StandInScreen.frame(activity.getWindow().getDecorView());
		assertEquals(activity.getString(R.string.auth_fb_failed), ShadowToast.getTextOfLatestToast());
	}
}
