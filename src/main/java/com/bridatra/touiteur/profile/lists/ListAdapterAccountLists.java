/*
 * Keeps the checked state of each list row for the multi-choice dialog, indexed like accountLists,
 * and writes each click into that array.
 */
package com.bridatra.touiteur.profile.lists;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class ListAdapterAccountLists implements DialogInterface.OnMultiChoiceClickListener {

	private boolean checkBoxes[];
	private final ArrayList<DTOAccountList> accountLists;

	public ListAdapterAccountLists(Context context, ArrayList<DTOAccountList> accountLists) {
		this.accountLists = accountLists;
		initCheckBoxes(accountLists);
	}

	private void initCheckBoxes(ArrayList<DTOAccountList> accountLists) {
		// The array is sized to the list and filled from isInList at construction, so later
		// changes to isInList do not show up here.
		checkBoxes = new boolean[accountLists.size()];
		for (int i = 0; i < accountLists.size(); i++) {
			checkBoxes[i] = accountLists.get(i).isInList;
		}
	}

	/**
	 * Returns the live array, not a copy, so the save task sees the final clicks.
	 */
	public boolean[] getCheckBoxes() {
		return checkBoxes;
	}

	/**
	 * Stops at the first row whose box differs from isInList. For rows in and out with boxes true
	 * and true, index 1 differs and the result is true.
	 */
	public boolean hasChanged() {
		boolean changed = false;
		for (int i = 0, size = accountLists.size(); i < size; i++) {
			if (isItemChanged(i, checkBoxes, accountLists)) {
				changed = true;
				break;
			}
		}
		return changed;
	}

	private boolean isItemChanged(int position, boolean[] lChecks, ArrayList<DTOAccountList> lAccountLists) {
		return lChecks[position] != lAccountLists.get(position).isInList;
	}

	public ArrayList<DTOAccountList> getAccountLists() {
		return accountLists;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the row index, so it must lie within the array built in the constructor.
		checkBoxes[which] = isChecked;
	}
}
