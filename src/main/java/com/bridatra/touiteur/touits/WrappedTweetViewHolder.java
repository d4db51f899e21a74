/*
 * Uses a TweetViewHolder's view as an expandable row. The inner holder owns the views and their
 * styling, and this wrapper shares its itemView and display settings.
 */
package com.bridatra.touiteur.touits;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridatra.socialapi.twitter.TouitTweet;

public final class WrappedTweetViewHolder extends ExpandableTouitViewHolder<TouitTweet> {

	private final TweetViewHolder innerHolder;

	public WrappedTweetViewHolder(LayoutInflater inflater, ViewGroup parent, ViewTouitSettings displaySettings) {
		this(new TweetViewHolder(inflater, parent, displaySettings));
	}

	private WrappedTweetViewHolder(TweetViewHolder innerHolder) {
		super(innerHolder.itemView, innerHolder.displaySettings);
		this.innerHolder = innerHolder;
	}

	@Override
	final void handleButtonClick(Button button) { }

	@Override
	public final void bind(TouitTweet touit, int selectColor, int backgroundColor, int accountColor, ViewTouitSettings.ColorStyle colorStyle) {
		// The inner holder gets the touit and its style (highlighted, not expanded, not selected)
		// before super.bind runs on the shared view.
		innerHolder.setTouit(touit, true, false);
		innerHolder.applyStyle(selectColor, colorStyle, true, false, true, false);
		super.bind(touit, selectColor, backgroundColor, accountColor, colorStyle);
	}

}
