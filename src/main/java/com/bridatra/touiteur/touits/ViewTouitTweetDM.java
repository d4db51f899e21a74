/*
 * Renders one direct-message row. The constructor chooses a received, sent or sent-transient
 * layout, and drops the mute button when the message is our own. Expanding the row shows a bar of
 * links, delete, copy and mute buttons that dispatch through the tweet action handler. setTouit
 * binds the message, then sets the date header, time visibility and links button. It also records
 * isBottomOne, which onExpandedChanged reads to keep the button bar open.
 */
package com.bridatra.touiteur.touits;

import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.R;
import com.bridatra.widgets.HintedImageButton;

public class ViewTouitTweetDM extends ViewTouitTimestamped<TouitTweet> {

	private final View dateSeparator;
	private final TextView dateSeparatorText;
	private final View convButtons;
	/**
	 * When true, the button bar keeps wrap_content height even while the row is collapsed.
	 */
	private boolean isBottomOne = false;
	private final HintedImageButton linksButton;
	private final HintedImageButton deleteButton;
	private final HintedImageButton muteButton;
	private final HintedImageButton copyButton;

	ViewTouitTweetDM(@NonNull LayoutInflater inflater, @NonNull ViewGroup root, @NonNull ViewTouitSettings settings, boolean isOurOwn, boolean isTransient) {
		super(inflater, root, chooseLayout(isOurOwn, isTransient), settings);

		this.dateSeparator = itemView.findViewById(R.id.separatorDate_ref);
		this.dateSeparatorText = (TextView) itemView.findViewById(R.id.separatorDate);
		this.convButtons = itemView.findViewById(R.id.convButtons_ref);
		linksButton = (HintedImageButton)itemView.findViewById(R.id.ButtonExpGetLinks);
		deleteButton = (HintedImageButton)itemView.findViewById(R.id.ButtonExpDelete);
		HintedImageButton muteButton = (HintedImageButton)itemView.findViewById(R.id.ButtonExpMute);
		// Our own messages cannot be muted, so the button is removed and the field left null. A
		// null field never matches a clicked view in onViewClicked.
		if (isOurOwn) {
			((ViewGroup)muteButton.getParent()).removeView(muteButton);
			this.muteButton = null;
		} else {
			this.muteButton = muteButton;
			this.muteButton.setOnClickListener(this);
		}
		copyButton = (HintedImageButton)itemView.findViewById(R.id.ButtonExpCopy);
		linksButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		copyButton.setOnClickListener(this);
	}

	@Override
	protected boolean onViewClicked(View view) {
		if (mTouit != null) {
			if (linksButton == view) {
				getActionHandler().handleTouitAction(TouitActionHandler.TouitAction.LINKS, mSettings.getActivitySender(), this.mTouit, false);
			} else if (deleteButton == view) {
				getActionHandler().handleTouitAction(TouitActionHandler.TouitAction.DELETE, mSettings.getActivitySender(), this.mTouit, false);
			} else if (copyButton == view) {
				getActionHandler().handleTouitAction(TouitActionHandler.TouitAction.CLIPBOARD, mSettings.getActivitySender(), this.mTouit, false);
			} else if (muteButton == view) {
				getActionHandler().handleTouitAction(TouitActionHandler.TouitAction.MUTE, mSettings.getActivitySender(), this.mTouit, false);
			} else {
				// Any other view, such as the avatar, is handled by the parent classes.
				return super.onViewClicked(view);
			}
			return true;
		} else {
			return super.onViewClicked(view);
		}
	}

	@Override
	protected TouitActionHandler<TouitTweet, TwitterNetwork> getActionHandler() {
		return TouitActionHandlerTweet.getInstance();
	}

	@LayoutRes
	private static int chooseLayout(boolean isOurOwn, boolean isTransient) {
		if (isOurOwn) {
			if (isTransient) {
				return R.layout.list_item_twitter_dm_sent_transient;
			}
			return R.layout.list_item_twitter_dm_sent;
		}
		return R.layout.list_item_twitter_dm_recv;
	}

	@Override
	protected boolean avatarIsPeer() {
		// Message rows show the sender's own avatar and base the profile and background on the
		// sender, not the conversation peer.
		return false;
	}

	@Override
	protected int getBackgroundColor(TouitTweet touitTweet) {
		return mSettings.styleForColor(ViewTouitSettings.ColorRole.ExpandableBg, Color.TRANSPARENT);
	}

	@Override
	protected void setupColors(int tileBg, ViewTouitSettings.ColorStyle theme, boolean expanded, boolean mentionHighlight, boolean withUnreadStatus, boolean withBackgroundState) {
		// Unread styling, mention highlight and background state are always turned off for
		// messages, whatever the caller passes.
		super.setupColors(tileBg, theme, expanded, false, false, false);
		linksButton.setImageDrawable(mSettings.rowDrawable(R.drawable.ic_link_white_24dp, tileBg, false));
		deleteButton.setImageDrawable(mSettings.rowDrawable(R.drawable.ic_delete_white_24dp, tileBg, false));
		copyButton.setImageDrawable(mSettings.rowDrawable(R.drawable.ic_content_copy_white_24dp, tileBg, false));
		if (muteButton!=null) {
			muteButton.setImageDrawable(mSettings.rowDrawable(R.drawable.ic_visibility_off_white_24dp, tileBg, false));
		}
	}

	public void setTouit(@NonNull TouitTweet tweet, boolean threaded, CharSequence date, boolean isToday, boolean isBottomOne) {
		bindTouit(tweet, threaded, false);
		this.isBottomOne = isBottomOne;
		final StringUrlSpan text = tweet.getDisplayText();
		// The links button is shown only when the display text contains at least one URLSpan.
		if (text.getSpans(0, text.length(), URLSpan.class).length==0) {
			linksButton.setVisibility(View.GONE);
		} else {
			linksButton.setVisibility(View.VISIBLE);
		}
		// The time shows only for messages from today. A non-null date string adds a date header
		// above the row.
		time.setVisibility(isToday ? View.VISIBLE : View.GONE);
		if (date==null) {
			dateSeparator.setVisibility(View.GONE);
		} else {
			dateSeparator.setVisibility(View.VISIBLE);
			dateSeparatorText.setText(date);
		}
	}

	@Override
	protected void onExpandedChanged() {
		// relayout records whether the bar's height actually changes, so requestLayout is called
		// only when needed. The collapsed bar is INVISIBLE with height 0.
		boolean relayout = false;
		super.onExpandedChanged();
		if (isExpanded()) {
			relayout = convButtons.getLayoutParams().height!=ViewGroup.LayoutParams.WRAP_CONTENT;
			convButtons.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			convButtons.setVisibility(View.VISIBLE);
		} else {
			relayout = convButtons.getLayoutParams().height!=0;
			convButtons.getLayoutParams().height = 0;
			convButtons.setVisibility(View.INVISIBLE);
		}

		// This runs after relayout is computed, so on its own it never requests a layout. A bottom
		// row collapsed from height 0 keeps the wrap_content value without a new layout pass.
		if (isBottomOne)
			convButtons.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		if (relayout)
			convButtons.requestLayout();
	}
}
