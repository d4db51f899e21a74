package com.bridatra.touiteur.columns;

import android.os.Parcel;

import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.FragmentColumn;

import org.json.JSONObject;

/**
 * A column read with one account, stored in its parameters.
 */
public abstract class ColumnRestorableWithAccount<F extends FragmentColumn, N> extends ColumnRestorableTouit<F, N> {

	protected ColumnRestorableWithAccount(Account<N> account) {
		super(1);
		if (account == null)
			throw new NullPointerException();
		setAccount(account);
	}

	protected ColumnRestorableWithAccount(JSONObject settings, int columnType) {
		super(settings, columnType);
	}

	protected ColumnRestorableWithAccount(Parcel source) {
		super(source);
	}
}
