package com.bridatra.touiteur;

import android.content.Intent;

import com.bridatra.socialapi.Account;

/**
 * Edits one of our accounts from its own profile: the color its touits are marked with, which is
 * the color of the account's user.
 */
public class TouiteurEditAccount extends TouiteurSelectUserColor {

	public static Intent createIntent(Account<?> account) {
		Intent intent = new Intent(Touiteur.appContext, TouiteurEditAccount.class);
		// The screen is opened on the account's user, since the color edited belongs to that user.
		intent.putExtra(EXTRA_VIEW_USER, account.getUser());
		return intent;
	}
}
