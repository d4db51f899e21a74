package com.bridatra.touiteur;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.twitter.UserTwitter;

import java.io.IOException;

import twitterstandin.TwitterStandIn;

/** The Twitter stand-in as API host, with its user signed in. */
final class StandInAccount {
	static TwitterStandIn signIn() throws IOException {
		TwitterStandIn standIn = TwitterStandIn.start(0);
		UserPreferences.getInstance().edit().putString(UserPreferences.RestServer.getKey(), "localhost").commit();
		AccountRegistry.getInstance().waitForDataLoaded();
		SocialApi.getAccountProvider().addAccount(new UserTwitter("standin", null, null), "standin-token", "standin-secret");
		return standIn;
	}
}
