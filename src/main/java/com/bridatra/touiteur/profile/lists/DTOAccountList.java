/*
 * Pairs one account's Twitter list with a profile user and a flag saying whether that user is a
 * member. ListAdapterAccountLists uses isInList as the starting checkbox state and compares
 * against it to detect edits.
 */
package com.bridatra.touiteur.profile.lists;

import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UserTweetList;

public class DTOAccountList {
	public final TwitterAccount account;
	public final User<TwitterNetwork> userProfile;
	public final UserTweetList userList;
	/**
	 * Mutable, unlike the other fields; it is the baseline the dialog's checkboxes are compared
	 * against.
	 */
	public boolean isInList;

	public DTOAccountList(TwitterAccount account, User<TwitterNetwork> userProfile, boolean isInList, UserTweetList userList) {
		this.account = account;
		this.userProfile = userProfile;
		this.isInList = isInList;
		this.userList = userList;
	}
}
