/*
 * Timeline list for streaming, built on TouitListDBTweets with unchanged constructors and
 * parcelling, that calls assertTouitNew right after the inherited post-creation setup.
 */
package com.bridatra.socialapi.twitter.stream;

import android.os.Parcel;

import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TouitListDBTweets;

import java.util.ArrayList;

public class TouitListStreamTimeline extends TouitListDBTweets {

	public TouitListStreamTimeline(int touitsPerPage, TouitList.SortOrder order, boolean loadViaMore, boolean startupLoading) {
		super(touitsPerPage, order, loadViaMore, startupLoading);
	}

	public TouitListStreamTimeline(Parcel in) {
		super(in);
	}

	@Override
	protected void postCreateInit(ArrayList<Touit> list) {
		super.postCreateInit(list);
		assertTouitNew();
	}
}
