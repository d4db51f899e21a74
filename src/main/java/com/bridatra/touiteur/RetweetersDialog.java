/*
 * Dialog that lists the retweeters of one tweet. createContentView restores the tweet from saved
 * state when present and looks up the receiving account. It then adds a retweeters column fragment
 * to the child container only if none is there yet, so recreation does not add a second list.
 * onSaveInstanceState writes the tweet back under the same key, and onViewCreated sets the title
 * and makes the dialog cancelable. The touit field must be set before the view is first created,
 * because its account and id are read there.
 */
package com.bridatra.touiteur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterRetweeters;

public final class RetweetersDialog extends DismissSafeDialogFragment {
	
	TouitTweet touit = null;
	
	@Override
	protected final View createContentView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container) {
		
		if(savedInstanceState != null && savedInstanceState.containsKey("touit_id"))
			touit = (TouitTweet) savedInstanceState.getParcelable("touit_id");
		
		TwitterAccount twitterAccount = ((TwitterAccount) AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount()));
        View v = inflater.inflate(R.layout.dialog_listview, container);
        ColumnRestorableTwitterRetweeters fragment = new ColumnRestorableTwitterRetweeters();
        TweetId tweetId = touit.getId();
		fragment.account=twitterAccount;
		fragment.tweetId=tweetId;
        
        if (getChildFragmentManager().findFragmentById(R.id.asdasd) == null) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.asdasd, fragment.createFragment());
		ft.commit();
        }
		
		return v;
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		
		getDialog().setTitle(R.string.dlg_title_retweeters);
		getDialog().setCancelable(true);
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState){
		
		outState.putParcelable("touit_id", touit);
		super.onSaveInstanceState(outState);
	}	
}
