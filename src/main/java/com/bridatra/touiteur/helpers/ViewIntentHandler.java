/*
 * Moves the main activity's pager to the page a launching intent asks for, using the action and
 * target fields set before the call. handleIntent acts once, because the handled flag stops later
 * calls. It returns early without marking anything while the pager adapter is absent, so it can be
 * called again later. Most pager work runs while holding the activity's pagerLock.
 */
package com.bridatra.touiteur.helpers;

import android.util.TypedValue;

import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.AccountTouitType;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.RestorableTouitPos;
import com.bridatra.touiteur.TouiteurMain;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.columns.ColumnData;

public final class ViewIntentHandler {

	public String action;
	public TimeStampedTouit touit;
	public ColumnData column;
	public AccountTouitType accountType;
	public boolean fromWidget;
	public ColumnPositionStore.ColumnKind pageType = ColumnPositionStore.ColumnKind.TIMELINE;
	public final ClassLoader classLoader;
	private final TouiteurMain activity;
	private final FontScale<UserPreferences> preferences;

	public ViewIntentHandler(TouiteurMain main, FontScale<UserPreferences> preferences) {
		activity = main;
		classLoader = activity.getClassLoader();
		this.preferences = preferences;
	}

	public final void handleIntent() {
		if (handled) return;
		
		// Returning before handled is set lets a later call retry once the adapter exists.
		if (activity.pagerAdapter==null) return;
		
		if ("com.bridatra.touiteur.intent.action.VIEW_TOUIT".equals(action) && touit!=null) {
			activity.pagerLock.lock();
			try {
				// Checked again while holding the lock, as the earlier check was made without it.
				if (activity.pagerAdapter==null) return;
				// When the preference is off and the intent is not from a widget, the touit is
				// dropped and only the column is shown.
				if (!fromWidget && !UserPreferences.getInstance().getBoolean(UserPreferences.OpenToTweet)) {
					// does not open to the tweet that the user opened but to a timeline
					touit = null;
				}
				
				if (touit!=null) {
					// save position for the column
					TypedValue tv = new TypedValue();
					// The action bar height in pixels is stored with the touit in the restore
					// position for pageType.
					activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
					int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
	
					RestorableTouitPos restore = new RestorableTouitPos(touit, actionBarHeight);
					activity.pagerAdapter.restorePosition(pageType, restore);
				}
				
				final int loc = activity.pagerAdapter.indexOfTouitType(pageType);
	
				// If no page of this kind exists, handled stays false and a later call tries
				// again.
				if (loc!=-1) {
					handled = true;
					activity.viewPager.setCurrentItem(loc);
				}
			} finally {
				activity.pagerLock.unlock();
			}
		} else if ("com.bridatra.touiteur.intent.action.VIEW_TOUIT".equals(action)) {
			// Without a touit the page is selected, but handled is not set.
			final int loc = activity.pagerAdapter.indexOfTouitType(pageType);
			activity.viewPager.setCurrentItem(loc);
		} else if ("com.bridatra.touiteur.intent.action.VIEW_COLUMN".equals(action)) {
			activity.pagerLock.lock();
			try {
				if (activity.pagerAdapter!=null) {
					int column = activity.pagerAdapter.indexOfColumnData(this.column);
					if (column>=0)
						activity.viewPager.setCurrentItem(column, true);
				}
			} finally {
				activity.pagerLock.unlock();
				// Set in finally, so a column that was not found still counts as handled.
				handled = true;
			}
		} else if ("com.bridatra.touiteur.intent.action.VIEW_ACCOUNTTYPE".equals(action)) {
			activity.pagerLock.lock();
			try {
				if (activity.pagerAdapter!=null) {
					final int loc = activity.pagerAdapter.indexOfAccountType(this.accountType);
					if (loc>=0)
						activity.viewPager.setCurrentItem(loc, true);
				}
			} finally {
				activity.pagerLock.unlock();
				handled = true;
			}
		}
	}
	/**
	 * Set once a navigation is done; nothing in this class resets it.
	 */
	private boolean handled = false;
}
