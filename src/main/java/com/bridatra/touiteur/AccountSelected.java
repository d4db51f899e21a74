package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;

/**
 * An account with a check mark, the row of a multi-account choice.
 */
public class AccountSelected {
	public final Account account;
	public boolean isSelected;

	public AccountSelected(Account account, boolean isSelected) {
		this.account = account;
		this.isSelected = isSelected;
	}
}
