package com.bridatra.touiteur;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.twitter.UserTwitter;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import twitterstandin.TwitterStandIn;

/** The Twitter stand-in as API host, with its user signed in. */
public final class StandInAccount {
	/** An access token of the stand-in's shape, {@code <user id>-access-N}, for its signed-in user (id 1). */
	public static final String TOKEN = "1-access-0";

	public static TwitterStandIn signIn() throws IOException {
		TwitterStandIn standIn = TwitterStandIn.start(0);
		UserPreferences.getInstance().edit().putString(UserPreferences.RestServer.getKey(), "localhost").commit();
		// The registry's stored data is loaded before the account is added to it.
		AccountRegistry.getInstance().waitForDataLoaded();
		// Signs in as standin with TOKEN.
		SocialApi.getAccountProvider().addAccount(new UserTwitter("standin", null, null), TOKEN, "standin-secret");
		return standIn;
	}

	/**
	 * The WorkManager that the manifest's initializer gives the process on a device: a new one for
	 * each test, whose application is new too.
	 */
	public static void startWorkManager() {
		Configuration configuration = new Configuration.Builder().build();
		// Set as the delegate, so the app's WorkManager calls in this test use this instance.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
				new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
	}
}
