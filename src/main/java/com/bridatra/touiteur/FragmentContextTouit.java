/*
 * Base for panes that show the context of one post. create picks the subclass for the post's type,
 * onCreateView inflates the subclass layout and calls setupView and then updateView, and the More
 * button opens a popup whose choice comes back through handleMoreAction. setTouit stores the post
 * and redraws the current view. Settings are created lazily, and the preview height is read once
 * from the theme and shared by all instances through a static field.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.ViewTouitSettings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.viewpagerindicator.CounterView;

public abstract class FragmentContextTouit extends FragmentColumn implements TouitContextHandler {

	/**
	 * Returns null for any post that is neither a tweet nor a Facebook post.
	 */
	public static FragmentContextTouit create(Touit t) {
		if (t instanceof TouitTweet)
			return new FragmentContextTweet();
		if (t instanceof TouitFacebook)
			return new FragmentContextFacebook();
		return null;
	}

	protected ViewTouitSettings mSettings;
	private TimeStampedTouit mTouit;
	/**
	 * Zero means it has not yet been read from the theme.
	 */
	protected static int mPreviewHeight;

	protected void assertSettings() {
		if (mSettings==null) mSettings = new ViewTouitSettings(getActivitySender());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		assertSettings();
		// Falls back to 64 px when the theme has no largePreviewHeight attribute.
		if (mPreviewHeight==0) {
			TypedArray vals = getActivity().obtainStyledAttributes(new int [] {R.attr.largePreviewHeight});
			mPreviewHeight = vals.getDimensionPixelSize(0, 64);
			vals.recycle();			
		}
	}

	public boolean setTouit(TimeStampedTouit t) {
		mTouit = t;
		// getView is null before the view is created, so updateView implementations must accept
		// null.
		updateView(getView());
		return true;
	}

	public boolean isCompatible(Touit t) {
		return true;
	}

	@Override
	protected final View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Inflated without a parent, so layout params filling the parent are set explicitly.
		View v = inflater.inflate(getLayoutId(), null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		v.setLayoutParams(lp);
		setupView(v);
		
		Button more = (Button)v.findViewById(R.id.ButtonExpMore);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewChildTouitAction.showMorePopup(getActivitySender(), FragmentContextTouit.this);
			}
		});
		
		// Runs after setupView, because updateView relies on the fields that setupView assigned.
		updateView(v);
		return v;
	}

	@Override
	public void handleMoreAction(ListAdapterMore.MoreType type, TouiteurActivity activity) {
		// Acts on the post stored by setTouit here, not the subclass's copy.
		ViewChildTouitAction.handleMoreAction(type, activity, mTouit);
	}

	@Override
	public String getColumnName(Context context) {
		return "";
	}

	@Override
	protected boolean isCounterIndicatorShown() {
		return false;
	}

	@Override
	protected CounterView.CounterState getCounterStateMode() {
		return CounterView.CounterState.OFFLINE;
	}

	protected abstract int getLayoutId();
	protected abstract void setupView(View v);
	protected abstract void updateView(View v);
}
