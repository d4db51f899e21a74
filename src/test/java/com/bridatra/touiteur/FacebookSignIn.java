package com.bridatra.touiteur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bridatra.socialapi.facebook.AddFacebookAccount;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import facebookstandin.FacebookStandIn;

/** A Facebook account signed in through AddFacebookAccount, the SDK's LoginManager and the login and Graph API stand-ins. */
final class FacebookSignIn {
	/** The Graph API stand-in, and the SDK set up as the manifest's FacebookInitProvider does on a device at the app's start. */
	static FacebookStandIn start() throws Exception {
		// Registers the provider under its manifest authority so the SDK is set up before
		// LoginManager is used.
		Robolectric.setupContentProvider(FacebookInitProvider.class, "com.bridatra.touiteur.FacebookInitProvider");
		return FacebookStandIn.start();
	}

	static FacebookAccount signIn() throws Exception {
		start();
		// Waits for the registry to load before AddFacebookAccount adds an account to it.
		AccountRegistry.getInstance().waitForDataLoaded();
		ActivityController<AddFacebookAccount> controller = Robolectric.buildActivity(AddFacebookAccount.class, AddFacebookAccount.getAddIntent(RuntimeEnvironment.getApplication())).setup();
		AddFacebookAccount activity = controller.get();
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Hands the login's answer back as RESULT_OK, as the login activity would.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, LoginStandIn.answer(login));
		// Up to 100 frames for AddFacebookAccount to finish after the answer.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++)
			StandInScreen.frame(activity.getWindow().getDecorView());
		controller.pause().stop().destroy();
		return AccountRegistry.getInstance().getDefaultAccountForType(FacebookAccount.class);
	}
}
