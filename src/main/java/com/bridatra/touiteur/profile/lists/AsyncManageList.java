package com.bridatra.touiteur.profile.lists;

import android.os.AsyncTask;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bridatra.Toaster;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.ArrayList;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Applies checkbox changes to list membership. It returns the first TwitterException, or null when
 * every update succeeded.
 */
public class AsyncManageList extends AsyncTask<Void, Void, TwitterException> {

	ArrayList<DTOAccountList> mAccountLists; // the lists of all the account list
	ArrayList<DTOAccountList> mChangedAccountLists; // The list of all the list which need to be changed
	int mAppliedCount; // how many of mChangedAccountLists the server has applied

	/**
	 * The indexes must line up with mAccountLists. A shorter array throws
	 * ArrayIndexOutOfBoundsException in getListsChanged.
	 */
	boolean[] mListValues; // all boolean which correspond to the mAccountLists what was displayed in the popup

	ListenerAccountListImpl mListChanged;
	SherlockFragmentActivity mActivity;

	public AsyncManageList(SherlockFragmentActivity activity, 
			ListenerAccountListImpl listChanged,
			ArrayList<DTOAccountList> list, 
			boolean[] inListValues) {
		this.mAccountLists = list;
		this.mChangedAccountLists = new ArrayList<DTOAccountList>();
		this.mListValues = inListValues;
		this.mActivity = activity;
		this.mListChanged = listChanged;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Check which one will be affected
		this.mChangedAccountLists = this.getListsChanged();
		// Create Toast to inform the users about the changed
		String toastText = this.getToastText();
		// An empty text means nothing changed, so no toast is shown.
		if (toastText.length() > 1) {
			Toaster.createToast(this.mActivity, toastText, R.drawable.toast_send);
		}
	}

	private ArrayList<DTOAccountList> getListsChanged() {
		ArrayList<DTOAccountList> changedAccountLists = new ArrayList<DTOAccountList>();
		int max = mAccountLists.size();
		for (int position = 0; position < max; position++) {
			if (this.isAccountListModified(position, this.mListValues, this.mAccountLists)) {
				// isInList is flipped to the requested state, so from here on it means the target
				// membership that updateTwitterLists applies.
				this.mAccountLists.get(position).isInList = !this.mAccountLists.get(position).isInList;
				changedAccountLists.add(this.mAccountLists.get(position));
			}
		}
		return changedAccountLists;
	}

	private boolean isAccountListModified(int position, boolean[] checkboxes, ArrayList<DTOAccountList> lists) {
		boolean profileRelationBool = lists.get(position).isInList;
		// Example: the box is checked and isInList is false, so the list is modified and the user
		// will be added.
		return checkboxes[position] != profileRelationBool;
	}

	private String getToastText() {
		StringBuilder toastTextBuilder = new StringBuilder();
		int max = this.mChangedAccountLists.size();
		for (int i = 0; i < max; i++) {
			if (i > 0) {
				toastTextBuilder.append("\n");
			}
			if (this.mChangedAccountLists.get(i).isInList) {
				toastTextBuilder.append(this.mActivity.getResources().getString(
						R.string.toast_addedtolist, 
						this.mChangedAccountLists.get(i).userProfile.getScreenName(),
						this.mChangedAccountLists.get(i).userList.getName()));
			} else {
				toastTextBuilder.append(this.mActivity.getResources().getString(
						R.string.toast_removedFromList, 
						this.mChangedAccountLists.get(i).userProfile.getScreenName(),
						this.mChangedAccountLists.get(i).userList.getName()));
			}
		}
		return toastTextBuilder.toString();
	}

	@Override
	protected TwitterException doInBackground(Void... params) {
        TwitterException te = null;
        try {
            // The first failing request stops the loop, so the lists from it on stay unchanged:
            // their isInList is flipped back.
            this.updateTwitterLists(this.mChangedAccountLists);
        } catch (TwitterException e) {
            te = e;
            for (DTOAccountList unapplied : this.mChangedAccountLists.subList(this.mAppliedCount, this.mChangedAccountLists.size()))
                unapplied.isInList = !unapplied.isInList;
            TouiteurLog.e(false, "Error on adding user to list : " +e.getMessage());
        }
        return te;
    }
			

	private void updateTwitterLists(ArrayList<DTOAccountList> changedAccountLists) throws TwitterException {
		for (DTOAccountList dtoAccountList : changedAccountLists) {
			Twitter twitterClient = dtoAccountList.account.getTwitterClient();
			if (dtoAccountList.isInList) {
				twitterClient.addUserListMember(dtoAccountList.userList.getId(), dtoAccountList.userProfile.getId());
			} else {
				twitterClient.deleteUserListMember(dtoAccountList.userList.getId(), dtoAccountList.userProfile.getId());
			}
			this.mAppliedCount++;
		}
	}
	
    @Override
    protected void onPostExecute(TwitterException e) {
        super.onPostExecute(e);
        if (e == null) {
            // Indicate the all the lists have been modified
            this.mListChanged.listChanged(this.mAccountLists);
        } else {
            // Network and rate-limit errors have their own toast; other errors a general one.
            if (e.isCausedByNetworkIssue()) {
                Toaster.createToastError(this.mActivity, R.string.toastlist_error_network);
            } else if (e.exceededRateLimitation()) {
                Toaster.createToastError(this.mActivity, R.string.toastlist_error_apilimit);
            } else {
                Toaster.createToastError(this.mActivity, R.string.toastlist_error_update);
            }
        }
    }
}
