package com.bridatra.touiteur;

import android.content.Intent;
import android.os.Bundle;

import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.fragments.touit.FragmentTouitColumn;

/**
 * Shows one column on its own, outside the columns of the main screen: a search, a list, the
 * replies or conversation of a touit.
 */
public class PlumeColumn extends TouiteurActivity {

	private static final String EXTRA_COLUMN = "column";

	public FragmentTouitColumn columnFragment;

	public static Intent createIntent(ColumnRestorableTouit<?, ?> column) {
		Intent intent = new Intent(Touiteur.appContext, PlumeColumn.class);
		intent.putExtra(EXTRA_COLUMN, column);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		if (savedInstanceState == null) {
			ColumnRestorableTouit<?, ?> column = getIntent().getParcelableExtra(EXTRA_COLUMN);
			columnFragment = (FragmentTouitColumn) column.createAttachedFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, columnFragment).commit();
		} else {
			columnFragment = (FragmentTouitColumn) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}
}
