/*
 * Runs follow, block and block-retweets actions on one profile user for each account in relations.
 * launchRelationRequest records the action and sets pendingLaunch. If the relations have not
 * arrived, it shows a progress dialog, and accountsLoaded or setUserProfile replays the request
 * once they do. With one account the relation is toggled at once; with several, a checklist lets
 * the user choose per account. Each change updates the local flag and then starts an async task
 * that reports to the AsyncTaskMonitor.
 */
package com.bridatra.touiteur.profile.relations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bridatra.AlertBuilder;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountSelected;
import com.bridatra.touiteur.ListAdapterSelectMultiAccounts;
import com.bridatra.touiteur.R;
import com.bridatra.utils.Network;

import java.util.ArrayList;

public class AccountRelationsDialog {

	/**
	 * True while a requested action waits for data. Cleared when the action runs, when relations
	 * is empty, or when the progress dialog is dismissed.
	 */
	private boolean pendingLaunch;
	private ProgressDialog progressDialog;

	private ProfileRelationType relationType;

	private final Activity activity;
	private final User<TwitterNetwork> profileUser;

	/**
	 * One entry per account, in the order the selection dialog lists them. Null until
	 * accountsLoaded runs, and reset to null when empty.
	 */
	private ArrayList<DTOAccountRelationship<Account<TwitterNetwork>>> relations;
	private final AsyncTaskMonitor monitor;
	public AccountRelationsDialog(Activity activity, User<TwitterNetwork> profileUser, AsyncTaskMonitor monitor) {
		this.activity = activity;
		this.monitor = monitor;
		this.profileUser = profileUser;
	}

	/**
	 * profileUser is final, so this only retries a pending request.
	 */
	public void setUserProfile() {
		if (pendingLaunch) {
			launchRelationRequest(relationType);
		}
	}

	/**
	 * A null result keeps the request waiting behind the progress dialog, because
	 * launchRelationRequest treats null as not loaded yet.
	 */
	public void accountsLoaded(ArrayList<DTOAccountRelationship<Account<TwitterNetwork>>> result) {
		relations = result;
		if (pendingLaunch) {
			launchRelationRequest(relationType);
		}
	}

	/**
	 * Every call sets pendingLaunch first, so when data is missing, a later accountsLoaded call
	 * runs the stored action.
	 */
	public void launchRelationRequest(ProfileRelationType type) {
		relationType = type;
		pendingLaunch = true;
		if (profileUser == null || relations == null) {
			showProgressDialog();
		} else if (!relations.isEmpty()) {
			performRelationAction();
		} else {
			// An empty list leaves no account to act with. The user is told, and the next launch
			// waits for a new load.
			Toast.makeText(activity, R.string.error_profile_loading, Toast.LENGTH_LONG).show();
			this.relations = null;
			pendingLaunch = false;
		}
	}

	private void showProgressDialog() {
		// Only one progress dialog exists at a time, and a repeat call keeps the first title.
		// BLOCK_RT also gets the block title.
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(activity);
			this.progressDialog.setTitle(relationType == ProfileRelationType.FOLLOW ? R.string.profile_followtitle
					: R.string.profile_blocktitle);
			this.progressDialog.setMessage(activity.getString(R.string.dialog_relation_loading));
			// If the user dismisses the dialog, the pending action is dropped, so data arriving
			// later does not trigger it.
			this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					progressDialog = null;
					pendingLaunch = false;
				}});
			this.progressDialog.show();
		}
	}

	/**
	 * Dismissing also fires the listener above, which clears pendingLaunch. Any throwable from
	 * dismiss is swallowed.
	 */
	private void dismissProgressDialog() {
		if (this.progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	/**
	 * pendingLaunch is cleared here as well, which covers the case where no progress dialog was
	 * shown.
	 */
	private void performRelationAction() {
		dismissProgressDialog();
		pendingLaunch = false;
		if (relations.size() == 1) {
			applySingleAccountRelation();
		} else {
			showAccountSelectionDialog();
		}
	}

	/**
	 * Flips the stored flag for the only account and sends the new state. The flag changes right
	 * after the task is handed to Network.execute, without waiting for its result.
	 */
	private void applySingleAccountRelation() {
		// The cast expects every account here to be a TwitterAccount; any other Account type
		// throws ClassCastException.
		final TwitterAccount account = (TwitterAccount) relations.get(0).account;
		if (relationType == ProfileRelationType.FOLLOW) {
			boolean follow = !relations.get(0).following;
			setFollow(account, follow);
			relations.get(0).following = follow;
		} else if (relationType == ProfileRelationType.BLOCK) {
			boolean block = !relations.get(0).blocking;
			setBlock(account, block);
			relations.get(0).blocking = block;
		} else if (relationType == ProfileRelationType.BLOCK_RT) {
			// blockingRetweets is set to the value sent as the block-retweets state, so blocking
			// retweets stores true here.
			boolean block = !relations.get(0).blockingRetweets;
			setBlockRT(account, block);
			relations.get(0).blockingRetweets = block;
		}
	}

	private void setFollow(final TwitterAccount account, boolean follow) {
		// Each setter passes profileUser as the task's single parameter, which doInBackground
		// reads as element 0.
		Network.execute(new AsyncSetFriendship(monitor, account, follow), profileUser);
	}

	private void setBlock(final TwitterAccount account, boolean state) {
		Network.execute(new AsyncSetBlock(monitor, account, state), profileUser);
	}

	private void setBlockRT(final TwitterAccount account, boolean state) {
		Network.execute(new AsyncSetBlockRT(monitor, account, state), profileUser);
	}

	/**
	 * Builds the list of checked accounts in the same order as relations; the update methods
	 * depend on that index match. For BLOCK_RT a checked box means retweets are blocked, which is
	 * the inverse of blockingRetweets.
	 */
	private void showAccountSelectionDialog() {
		if (!relations.isEmpty()) {
			boolean isSelected;
			final ArrayList<AccountSelected> asAccountSelected = new ArrayList<AccountSelected>(relations.size());
			for (int i = 0; i < relations.size(); i++) {
				if (relationType == ProfileRelationType.FOLLOW) {
					isSelected = relations.get(i).following;
				} else if (relationType == ProfileRelationType.BLOCK) {
					isSelected = relations.get(i).blocking;
				} else {
					// For BLOCK_RT a checked box means retweets are shown, the inverse of
					// blockingRetweets. For example, blockingRetweets false shows the box checked.
					isSelected = !relations.get(i).blockingRetweets;
				}
				// add(i, ...) on a list filled in order simply appends, which keeps index i tied
				// to relations.get(i).
				asAccountSelected.add(i, new AccountSelected(relations.get(i).account, isSelected));
			}
			final ListAdapterSelectMultiAccounts adapter = new ListAdapterSelectMultiAccounts(activity, asAccountSelected.toArray(new AccountSelected[asAccountSelected.size()]));
			final AlertBuilder.AlertBuild alertBuilder = AlertBuilder.build(activity, false);
			alertBuilder.setAdapter(adapter, null);
			alertBuilder.setTitle(relationType == ProfileRelationType.FOLLOW ? R.string.profile_followtitle
					: R.string.profile_blocktitle);
			alertBuilder.setNegativeButton(android.R.string.cancel, null);
			alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// getCheckBoxes yields AccountSelected entries in relations order, and each
					// update loop depends on that.
					if (relationType == ProfileRelationType.FOLLOW) {
						updateFollowFromSelection(adapter.getCheckBoxes());
					} else if (relationType == ProfileRelationType.BLOCK) {
						updateBlockFromSelection(adapter.getCheckBoxes());
					} else {
						updateRetweetFromSelection(adapter.getCheckBoxes());
					}
				}
			});
			alertBuilder.show();
		}
	}

	/**
	 * Sends a request only for accounts whose box differs from the stored flag. For example,
	 * following true with the box unchecked sets following to false and starts an unfollow.
	 */
	private void updateFollowFromSelection(AccountSelected[] accountSelected) {
		for (int i = 0; i < accountSelected.length; i++) {
			if (relations.get(i).following != accountSelected[i].isSelected) {
				relations.get(i).following = accountSelected[i].isSelected;
				setFollow((TwitterAccount) relations.get(i).account, accountSelected[i].isSelected);
			}
		}
	}

	private void updateBlockFromSelection(AccountSelected[] accountSelected) {
		for (int i = 0; i < accountSelected.length; i++) {
			if (relations.get(i).blocking != accountSelected[i].isSelected) {
				relations.get(i).blocking = accountSelected[i].isSelected;
				setBlock((TwitterAccount) relations.get(i).account, accountSelected[i].isSelected);
			}
		}
	}

	/**
	 * Because the boxes are inverted, equality means a change. For example, blockingRetweets false
	 * with the box unchecked (false) becomes blockingRetweets true and calls setBlockRT(true).
	 */
	private void updateRetweetFromSelection(AccountSelected[] accountSelected) {
		for (int i = 0; i < accountSelected.length; i++) {
			if (relations.get(i).blockingRetweets == accountSelected[i].isSelected) {
				relations.get(i).blockingRetweets = !accountSelected[i].isSelected;
				setBlockRT((TwitterAccount) relations.get(i).account, !accountSelected[i].isSelected);
			}
		}
	}

	/**
	 * Callback contract for the relation tasks. onAsyncStarting runs from onPreExecute.
	 * onAsyncDone runs from onPostExecute, with the profile on success or null on failure.
	 * handleTwitterError is called from doInBackground, so it runs on the worker thread.
	 */
	public interface AsyncTaskMonitor {
		public void onAsyncStarting(AsyncTask<?, ?, ?> task);
		public void onAsyncDone(User profile, AsyncTask<?, ?, ?> task);
		public boolean handleTwitterError(final TwitterError error, final Object task);
	}
}
