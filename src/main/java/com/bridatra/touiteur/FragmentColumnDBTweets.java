/*
 * Shows a Twitter timeline column from the local database, with mentions optionally merged in
 * according to the "showMentions" preference. The flag mShowMentionsWithTweets is refreshed when
 * the list is set up, when that preference changes while the fragment is started, and when counter
 * types are asked for. The flag picks which storage IDs and counter types the column reports. The
 * preference listener is registered in onStart and removed in onStop, so a change made while
 * stopped is seen only at the next setup or counter query.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.TouitListManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListDBTweets;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.stream.TouitListStreamTimeline;

/**
 * fragment columns that displays the tweets from the DB
 */
public class FragmentColumnDBTweets extends FragmentColumnTouitDB implements TouitListManager.TouitListCreator, SharedPreferences.OnSharedPreferenceChangeListener {

	private static final ColumnID[] mColumnId = new ColumnID[] { new ColumnID(ColumnPositionStore.ColumnKind.TIMELINE) };
	/**
	 * Storage IDs used when mentions are merged: the timeline position plus a separate mentions
	 * position.
	 */
	private static final ColumnID[] mColumnIdMentions = new ColumnID[] { new ColumnID(ColumnPositionStore.ColumnKind.TIMELINE), new ColumnID(ColumnPositionStore.ColumnKind.MENTIONS) };
	private static final int[] mCounterType = new int[] { 1 };
	/**
	 * Same length as mColumnIdMentions, just as mCounterType matches mColumnId, so counters and
	 * storage IDs switch together on the same flag.
	 */
	private static final int[] mCounterTypeMentions = new int[] { 1, 2 };
	private static final int RESTORE_VERSION = 3;

	private boolean mShowMentionsWithTweets;

	public FragmentColumnDBTweets() {
		super();
	}

	public FragmentColumnDBTweets(RestorableBlob blob) throws ImpossibleToRestoreColumnException {
		super();
		// Blobs written by a newer version are rejected, while equal or older versions are
		// accepted; nothing else in the blob is read here.
		if (blob.getVersion()>RESTORE_VERSION)
			throw new ImpossibleToRestoreColumnException();
	}

	@Override
	protected Class<? extends Account> getAccountType() {
		return TwitterAccount.class;
	}

	@Override
	public TouitListThreaded createTouitList_internal() {
		return new TouitListStreamTimeline(getTouitsPerPage(), getPrefSortOrder(), true, false);
	}

	@Override
	protected void setupTouitList(TouitListThreaded touitlist) {
		super.setupTouitList(touitlist);
		// The preference is read before the list is told what to show, so getStorageID sees the
		// same value; it defaults to true when unset.
		mShowMentionsWithTweets = TouiteurUtils.getPrefs().getBoolean("showMentions", true);
		((TouitListDBTweets) touitlist).setShowMentions(mShowMentionsWithTweets);
	}

	@Override
	protected ColumnID[] getStorageID() {
		// Depends on the flag at call time, e.g. with mentions on it returns two IDs, TIMELINE
		// then MENTIONS.
		return mShowMentionsWithTweets ? mColumnIdMentions : mColumnId;
	}

	@Override
	public String getColumnName(Context c) {
		return c.getString(R.string.msg_refreshing_timelinemode);
	}

	@Override
	public RestorableBlob getColumnSettings() {
		RestorableBlob params = new RestorableBlob(getClass(), RESTORE_VERSION);
		// The user is written only when the column has one, so a blob without "user" is still
		// valid.
		if (containsParam("columndb:user"))
			params.put("user", getParamString("columndb:user"));
		return params;
	}

	@Override
	public void onStart() {
		super.onStart();
		TouiteurUtils.getPrefs().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		TouiteurUtils.getPrefs().unregisterOnSharedPreferenceChangeListener(this);

		super.onStop();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("showMentions")) {
			boolean newMentions = sharedPreferences.getBoolean(key, true);
			// Acts only on a real change, so rewriting the same value does not rebuild the column
			// views.
			if (mShowMentionsWithTweets != newMentions) {
				mShowMentionsWithTweets = newMentions;
				((TouitListDBTweets) getTouitList(true)).setShowMentions(mShowMentionsWithTweets);
				updateColumnViews(true);
			}
		}
	}

	@Override
	protected int[] getCounterTypes() {
		assertSettings();
		// assertSettings runs first so that mSettings can be read; the flag is overwritten here as
		// well, keeping counters in step with the stored preference.
		mShowMentionsWithTweets = mSettings.getBoolean("showMentions", true);
		return mShowMentionsWithTweets ? mCounterTypeMentions : mCounterType;
	}
}
