/*
 * Builds, for one profile given by screen name, the lists of every registered Twitter account,
 * each marked with whether that profile is a member. onPreExecute shows a progress dialog and
 * onPostExecute dismisses it. In between, doInBackground looks up the profile through the default
 * account, then queries each account's lists and their membership. The result goes to the
 * listener's listLoaded, as null when the lookup failed. For example, two accounts with three and
 * two lists give five entries.
 */
package com.bridatra.touiteur.profile.lists;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.ArrayList;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.UserList;

public class AsyncLoadList extends AsyncTask<Void, Void, ArrayList<DTOAccountList>> {

	private final String mProfileScreenName;
	private final ListenerAccountListImpl mLoadingLister;
	private final SherlockFragmentActivity mActivity;

	/**
	 * Its own dismiss listener sets it to null, so onPostExecute only dismisses a dialog that is
	 * still open.
	 */
	private ProgressDialog pDial ;

    private final AccountRegistry dbAccounts = AccountRegistry.getInstance();

	public AsyncLoadList(SherlockFragmentActivity activity, ListenerAccountListImpl loadingLister, String inProfileScreenName) {
		this.mProfileScreenName = inProfileScreenName;
		this.mLoadingLister = loadingLister;
		this.mActivity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDial = new ProgressDialog(mActivity);
		pDial.setTitle(R.string.dialog_list_title);
		pDial.setMessage(mActivity.getString(R.string.msg_refreshing_lists2));
		pDial.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				pDial = null;
			}
		});
		pDial.show();
	}
	
	@Override
	protected ArrayList<DTOAccountList> doInBackground(Void... params) {
		// We retrieve all the ListsAvaible for the twitterAccount
		ArrayList<DTOAccountList> listAccountList = this.loadLists();
		return listAccountList;
	}
	
	/**
	 * Returns null only when the profile lookup fails. Otherwise it returns a list, empty if no
	 * account has lists, that joins the per-account results in the order the registry returns the
	 * accounts.
	 */
	private ArrayList<DTOAccountList> loadLists() {
		ArrayList<DTOAccountList> list = null;
		User user = this.getUserScreenNameId();
		if (user == null) {
			return null;
		}
		list = new ArrayList<DTOAccountList>();
		// Retrieve alls the list for each account
		ArrayList<TwitterAccount> accounts = this.dbAccounts.getAccounts(TwitterAccount.class);
		for (TwitterAccount ta : accounts) {
			ArrayList<DTOAccountList> temp = this.getListFollower(ta, user);
			if (temp != null) {
				list.addAll(temp);
			}
		}
		return list;
	}
	
	private User getUserScreenNameId() {
		User user = null;
		try {
			// The lookup uses the default account. An empty response or a missing default account
			// ends in a caught exception, and null is returned.
			Twitter twitter = this.dbAccounts.getDefaultAccount(TwitterAccount.class).getTwitterClient();
			ResponseList<User> user1 = twitter.lookupUsers(new String[]{mProfileScreenName});
			TouiteurLog.v(false, "userListNumber:"+user1.size()+" | userid:"+user1.get(0).getName());
			user = user1.get(0);
		} catch (TwitterException e) {
		} catch (NullPointerException e) {
		} catch (IndexOutOfBoundsException e) {
		}
		return user;
	}
	
	/**
	 * Fetches the account's user lists and checks whether inUser is a member of each, with one
	 * request per list. If the lists cannot be fetched, an empty result is returned rather than
	 * null.
	 */
	private ArrayList<DTOAccountList> getListFollower(TwitterAccount ta, User inUser) {
        Twitter twitter = ta.getTwitterClient();
		ArrayList<DTOAccountList> mAccountListArray = new ArrayList<DTOAccountList>();
		UserTwitter profileUser = new UserTwitter(inUser.getId(), inUser.getScreenName(), inUser.getName(), inUser.getOriginalProfileImageURLHttps());
		ResponseList<UserList> userLists = null;
		try {
			userLists = twitter.getAllUserLists(ta.getUserId());
		} catch (TwitterException e) {
			TouiteurLog.d(false, "No user lists : "+e.getMessage());
		}
		if (userLists == null || userLists.size()==0) {
			return mAccountListArray;
		}
		// Check a user is in the list
		for (UserList userList : userLists) { 
			User user = null;
			User owner = userList.getUser();
			UserTweetList tweetList = new UserTweetList(ta, userList.getId(), new UserTwitter(owner.getId(), owner.getScreenName(), owner.getName(), owner.getOriginalProfileImageURLHttps()), userList.getFullName(), userList.getName());
			try {
				// Any TwitterException here, including one raised when the user is not a member,
				// records the list with isInList false, so a failed check still yields an entry.
				user = twitter.showUserListMembership(userList.getId(),inUser.getId());
				mAccountListArray.add(new DTOAccountList(ta, profileUser, user != null ,tweetList));
			} catch (TwitterException e) {
				TouiteurLog.v(false, "No user "+mProfileScreenName+" in "+userList.getFullName());
				TouiteurLog.v(false, "Error : "+e.getMessage());
				mAccountListArray.add(new DTOAccountList(ta, profileUser, false ,tweetList));
			}
		}
		return mAccountListArray;
	}

	@Override
	protected void onPostExecute(ArrayList<DTOAccountList> list) {
		super.onPostExecute(list);
		// The listener is called before the dialog is dismissed, and any error from dismiss is
		// ignored.
		this.mLoadingLister.listLoaded(list);
		if (pDial != null) {
			try {
				pDial.dismiss();
			} catch (Throwable t) {
			}
		}
	}
}
