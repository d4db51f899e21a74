/*
 * Shows one profile user's membership in the account's Twitter lists as a multi-choice dialog. On
 * first use, LaunchListDialog loads the lists through AsyncLoadAccountLists, which calls back
 * listLoaded; later launches reuse loadedLists. Confirming with changes hands the adapter's lists
 * and checkbox states to AsyncSaveAccountLists. Its listChanged callback replaces the cached
 * lists.
 */
package com.bridatra.touiteur.profile.lists;

import android.content.DialogInterface;

import com.bridatra.AlertBuilder;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.AlertBuilder;
import com.bridatra.touiteur.PlumeToaster;
import com.bridatra.touiteur.R;
import com.galdenix.twitter.UserTwitterFull;

import java.util.ArrayList;

public class AccountListDialog implements AccountListListener {

	private UserTwitterFull profileUser;

	private boolean listsLoaded = false;

	private final TouiteurActivity activity;
	public AccountListDialog(TouiteurActivity activity) {
		this.activity = activity;
	}

	public void setUserProfile(UserTwitterFull user) {
		this.profileUser = user;
	}

	/**
	 * Call setUserProfile first: while profileUser is null nothing loads, and showLists(null)
	 * shows the network error toast.
	 */
	public void LaunchListDialog() {
		if (shouldLoadLists()) {
			(new AsyncLoadAccountLists(activity, this, profileUser)).execute();
		} else {
			showLists(loadedLists);
		}
	}

	private boolean shouldLoadLists() {
		return !listsLoaded && profileUser != null;
	}


	/**
	 * Result of the last load or save; null until one completes.
	 */
	private ArrayList<DTOAccountList> loadedLists;

	@Override
	public void listLoaded(ArrayList<DTOAccountList> result) {
		listsLoaded = true;
		loadedLists = result;
		showLists(result);
	}


	private void showLists(ArrayList<DTOAccountList> result) {
		// Skips all UI once the activity is finishing, so no toast or dialog is attached to a
		// closing activity.
		if (activity.isFinishing())
			return;
		if (result == null) {
			PlumeToaster.showToastError(activity, R.string.toastlist_error_network);
		} else if (result.isEmpty()) {
			PlumeToaster.showShortToast(activity, R.string.toastlist_error_nolists);
		} else {
			final ListAdapterAccountLists adapter = new ListAdapterAccountLists(activity, result);
			// Titles are built in list order, so dialog item i matches checkbox i and adapter
			// entry i.
			final String rgCbox[] = new String[result.size()];
			for (int i = 0; i < result.size(); i++) {
				rgCbox[i] = result.get(i).userList.getFullname();
			}
			final AlertBuilder.AlertBuild dialogBuild = AlertBuilder.build(activity, false);
			dialogBuild.setMultiChoiceItems(rgCbox, adapter.getCheckBoxes(), adapter);
			dialogBuild.setTitle(R.string.dialog_list_title);
			dialogBuild.setNegativeButton(android.R.string.cancel, null);
			dialogBuild.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Nothing is saved when every final checkbox equals its list's isInList.
					if (adapter.hasChanged()) {
						saveChanges(adapter);
					}
				}
			});
			dialogBuild.show();
		}
	}

	private void saveChanges(ListAdapterAccountLists adapter) {
		final ArrayList<DTOAccountList> accountLists = adapter.getAccountLists();
		final boolean[] finalCheckBoxes = adapter.getCheckBoxes();
		(new AsyncSaveAccountLists(activity, this, accountLists, finalCheckBoxes)).execute();
	}

	@Override
	public void listChanged(ArrayList<DTOAccountList> accountList) {
		loadedLists = accountList;

	}
}
