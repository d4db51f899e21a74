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

/**
 * Shows the account's retweeters list column inside a dialog, hosted in a child fragment.
 */
public class FragmentDialogFavoritedList extends DialogFragmentHosted {
	private TouitTweet touitTweet;

	/**
	 * This must be called before the view is created; a recreated dialog gets the tweet back from
	 * its saved state.
	 */
	public void setTouitTweet(TouitTweet t) {
		touitTweet = t;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup root) {
		if (savedInstanceState != null && savedInstanceState.containsKey("touit_id")) {
			touitTweet = savedInstanceState.getParcelable("touit_id");
		}
		TwitterAccount account = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(touitTweet.getReceiverAccount());

		// Inflating with root attaches the layout to it; the returned view is that root.
		View v = inflater.inflate(R.layout.dialog_listview, root);

		ColumnRestorableTwitterRetweeters colRetweeters = new ColumnRestorableTwitterRetweeters();
		colRetweeters.init(account, touitTweet.getId());
		FragmentManager mgr = this.getChildFragmentManager();
		// The column is added to the child manager in the container held by the inflated layout,
		// unless the recreated dialog's child manager already restored it.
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
		getDialog().setTitle("Favorited by");
		getDialog().setCancelable(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("touit_id", touitTweet);
		super.onSaveInstanceState(outState);
	}
}
