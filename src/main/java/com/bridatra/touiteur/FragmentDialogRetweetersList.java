/*
 * A dialog that lists a tweet's retweeters in a ColumnRestorableTwitterRetweeters column, added
 * into the inflated layout through the child fragment manager. The tweet comes from setTouitTweet,
 * or after recreation from the saved state under "touit_id". Its receiver account is looked up in
 * AccountRegistry to initialise the column.
 */
package com.bridatra.touiteur;

import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterRetweeters;

public class FragmentDialogRetweetersList extends DialogFragmentHosted {
	private TouitTweet touitTweet;

	/**
	 * Must be called before the view is created on first display; later creations read the tweet
	 * back from saved state.
	 */
	public void setTouitTweet(TouitTweet t) {
		touitTweet = t;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup root) {
        // Saved state wins over the setter, so a recreated dialog uses the tweet it had when its
        // state was saved.
        if( savedInstanceState != null && savedInstanceState.containsKey("touit_id")) {
            touitTweet = savedInstanceState.getParcelable("touit_id");
        }

		// The receiver account must be known to AccountRegistry and be a Twitter account, or the cast
		// fails.
		TwitterAccount account = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(touitTweet.getReceiverAccount());

		View v = inflater.inflate(R.layout.dialog_listview, root);

		ColumnRestorableTwitterRetweeters colRetweeters = new ColumnRestorableTwitterRetweeters();
		colRetweeters.init(account, touitTweet.getId());
		FragmentManager mgr = this.getChildFragmentManager();
		// After recreation the child manager has already restored the column in this container;
		// adding another would stack a duplicate.
		if (mgr.findFragmentById(R.id.asdasd) == null) {
			FragmentTransaction trans = mgr.beginTransaction();
			trans.add(R.id.asdasd, colRetweeters.createColumn());
			trans.commit();
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().setTitle(R.string.dlg_title_retweeters);
		getDialog().setCancelable(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written before super so the tweet is in the bundle with the fragment's own state.
		outState.putParcelable("touit_id", touitTweet);
		super.onSaveInstanceState(outState);
	}
}
