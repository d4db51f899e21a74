/*
 * Shows one tweet in a context column, adding retweet, direct-message and spam buttons, retweet
 * and favorite counters, a small client or recipient line after the text, and the reply chain
 * above the tweet. The superclass drives binding and formatting, and this class overrides its
 * hooks: formatDate and formatTouitText append to the base text, and applyColors restyles the
 * buttons and rebuilds the conversation views every time it runs. Link taps on hashtags and user
 * names open a search column or a profile, and other links go to the superclass. The type value 3
 * changes several behaviours: the retweet button quotes instead, the favorite button is hidden,
 * and isActive depends on it.
 */
package com.bridatra.touiteur.columns.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.bridatra.TextFormatter;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListInstantLoad;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.PlumeColumn;
import com.bridatra.touiteur.ProfileTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.SearchToken;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TweetActions;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.RestorableContextTweet;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.touits.ColorTypefaceSpans;
import com.bridatra.touiteur.touits.ConversationViewHolder;
import com.bridatra.touiteur.touits.TouitActions;
import com.bridatra.touiteur.touits.TweetTouitActions;
import com.bridatra.touiteur.touits.TweetViewHolder;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.bridatra.touiteur.touits.WrappedTweetViewHolder;

public class ContextTweetFragment extends TouitContextFragment {

	private TextView retweetButton;
	private TextView directMessageButton;
	private TextView spamButton;
	private TextView retweetCountView;
	private TextView favoriteCountView;
	private View conversationTitleView;
	private ViewGroup conversationContainer;
	private View conversationTitleSeparator;

	@Override
	public final ColumnData createData() {
		return new RestorableContextTweet();
	}

	@Override
	public final Class<TwitterNetwork> getTouitClass() {
		return TwitterNetwork.class;
	}

	@Override
	public final boolean isLoading() {
		return true;
	}

	@Override
	protected final void bindViews(View view) {
		super.bindViews(view);

		retweetButton = view.findViewById(R.id.ButtonExpRT);
		directMessageButton = view.findViewById(R.id.ButtonExpDM);
		spamButton = view.findViewById(R.id.ButtonExpSpam);

		setClickableText(retweetButton);
		setClickableText(directMessageButton);
		setClickableText(spamButton);

		conversationTitleView = view.findViewById(R.id.LayoutConvTitle);
		conversationContainer = conversationTitleView.findViewById(R.id.LayoutConversation);
		conversationTitleSeparator = view.findViewById(R.id.ConvTitleSep);
		retweetCountView = view.findViewById(R.id.tweetRetweetCount);
		favoriteCountView = view.findViewById(R.id.tweetFavoriteCount);
		Touiteur.getFontManager().applyTo(settings.fontRegular, retweetCountView);
		Touiteur.getFontManager().applyTo(settings.fontRegular, favoriteCountView);
		TextView conversationTitle = conversationTitleView.findViewById(R.id.TextTitleConv);
		applyRobotoSlab(conversationTitle);
	}

	@Override
	protected final TouitActions<TouitTweet, TwitterNetwork> getTouitActions() {
		return TweetTouitActions.getInstance();
	}

	/**
	 * Every button except the superclass's own is ignored while no tweet is bound.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (getTouit()==null)
			return;

		if (v==retweetButton) {
			// For type 3 the retweet button opens quoting and does not run the RETWEET action.
			if (((TouitTweet) getTouit()).getType()==3) {
				TweetActions.quoteTweetWithMode((TouiteurActivity)getActivity(), (TouitTweet) getTouit(), false);
				return;
			}
			performAction(TouitActions.TouitAction.RETWEET);
		} else if (v==directMessageButton) {
			performAction(TouitActions.TouitAction.DIRECTMESSAGE);
		} else if (v == spamButton) {
			performAction(TouitActions.TouitAction.MARK_SPAM);
		}
	}

	/**
	 * Appends a comma and the retweeted-by text only when the tweet has a retweeter.
	 */
	@Override
	protected final CharSequence formatDate(int iColor) {
		SpannableStringBuilder text = new SpannableStringBuilder(super.formatDate(iColor));
		if (((TouitTweet) getTouit()).getRetweeter()!=null) {
			text.append(',');
			text.append(settings.styleFor(iColor).formatRetweetedBy(getActivity(), (TouitTweet) getTouit()));
		}
		return text;
	}

	/**
	 * Appends a space and then a source line: "from client" for public tweets or "to user" with
	 * the recipient's name for private ones. The line is shrunk to 0.75 of the text size by a span
	 * that starts after that space.
	 */
	@Override
	protected final CharSequence formatTouitText(int iColor) {
		SpannableStringBuilder touitText = new SpannableStringBuilder(super.formatTouitText(iColor));
		touitText.append(' ');

		int start = touitText.length();

		// A resolved theme index beyond the marginStyles table falls back to 0.
		iColor = settings.resolveThemeIndex(iColor, false);
		if (iColor>=ViewTouitSettings.marginStyles.length)
			iColor = 0;
		ColorTypefaceSpans style = ViewTouitSettings.marginStyles[iColor];

		String clientName;
		String prefixt;
		TouitTweet touit = (TouitTweet) getTouit();
		if (!touit.isPrivate()) {
			clientName = touit.getAppSource();
			prefixt = Touiteur.appContext.getString(R.string.from_client, clientName);
		}
		else {
			clientName = touit.getDMRecipient().getUserName();
			prefixt = Touiteur.appContext.getString(R.string.to_user, clientName);
		}

		Spannable append;

		// An empty client or recipient name adds nothing after the space.
		if (TextUtils.isEmpty(clientName)) {
			append = new SpannableString("");
		}
		else {
			append = new SpannableString(prefixt);
			// spans[0] styles the words around the name and spans[1] the name. For example, with
			// the name starting at index 5 and 3 characters long, 0..5 gets spans[0], 5..8 gets
			// spans[1], and the tail gets spans[0] only if the string is longer than 8.
			int srcIdx = append.toString().indexOf(clientName);

			if (srcIdx>0)
				ColorTypefaceSpans.applyStyles(append, style.spans[0], 0, srcIdx);

			ColorTypefaceSpans.applyStyles(append, style.spans[1], srcIdx, srcIdx+clientName.length());

			if (srcIdx+clientName.length()<append.length())
				ColorTypefaceSpans.applyStyles(append, style.spans[0], srcIdx+clientName.length(), append.length());
		}

		touitText.append(append);

		touitText.setSpan(new RelativeSizeSpan(0.75f), start, touitText.length(), 0);

		return touitText;
	}

	/**
	 * Runs on every recolour, so it also rebuilds the counters and the conversation list from the
	 * current tweet.
	 */
	@Override
	protected final void applyColors(View view, int iColor) {
		super.applyColors(view, iColor);
		if (getTouit()==null)
			return;

		TouitTweet touit = (TouitTweet) getTouit();

		ViewTouitSettings.ColorStyle colorStyle = settings.styleForColor(iColor);

		// Retweeting is not offered for protected or private tweets.
		retweetButton.setVisibility(touit.isProtected() || touit.isPrivate() ? View.GONE : View.VISIBLE);

		styleButton(retweetButton, R.drawable.ic_repeat_white_24dp, iColor, colorStyle);
		styleButton(directMessageButton, R.drawable.ic_forum_white_24dp, iColor, colorStyle);
		styleButton(spamButton, R.drawable.ic_report_white_24dp, iColor, colorStyle);

		if (touit.getType()==3) {
			favoriteButton.setVisibility(View.GONE);
		} else {
			favoriteButton.setVisibility(View.VISIBLE);
			favoriteButton.setText(touit.isFavorite() ? R.string.exp_unfav : R.string.exp_fav);
			styleButton(favoriteButton, touit.isFavorite() ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp, iColor, colorStyle);
		}

		// The counters depend on the column's showCounters flag and are hidden when it is off.
		if (!((RestorableContextTweet) getData()).showCounters) {
			retweetCountView.setVisibility(View.GONE);
			favoriteCountView.setVisibility(View.GONE);
		} else {
			retweetCountView.setVisibility(View.VISIBLE);
			favoriteCountView.setVisibility(View.VISIBLE);

			retweetCountView.setTextColor(settings.colorFor(ViewTouitSettings.ColorRole.Text, iColor));
			favoriteCountView.setTextColor(settings.colorFor(ViewTouitSettings.ColorRole.Text, iColor));

			retweetCountView.setText(Integer.toString(touit.getRetweetCount()));
			favoriteCountView.setText(Integer.toString(touit.getFavoriteCount()));

			favoriteCountView.setCompoundDrawablesWithIntrinsicBounds(settings.rowDrawable(R.drawable.ic_favorite_white_24dp, iColor, false), null, null, null);
			retweetCountView.setCompoundDrawablesWithIntrinsicBounds(settings.rowDrawable(R.drawable.ic_repeat_white_24dp, iColor, false), null, null, null);
		}

		// The container is emptied first, so repeated calls do not stack duplicate conversation
		// rows.
		conversationContainer.removeAllViews();

		// Without a valid replied-to tweet the whole conversation section is hidden and nothing is
		// loaded.
		if (touit.getReplyto()==null || touit.getReplyto().isInvalid()) {
			conversationContainer.setVisibility(View.GONE);
			conversationTitleView.setVisibility(View.GONE);
			return;
		}

		conversationContainer.setVisibility(View.VISIBLE);
		conversationTitleView.setVisibility(View.VISIBLE);
		setContextBackground(conversationTitleView, iColor);
		setContextBackground(conversationTitleSeparator, iColor);

		// The reply chain is loaded by wrapping ReplyLoader in a TouitListInstantLoad. Its entries
		// are read right after reloadFromScratch returns, so only what the list holds at that
		// point is shown.
		TweetViewHolder.ReplyLoader rowLoader = new TweetViewHolder.ReplyLoader((TouitTweet) getTouit());

		final Loader loader = rowLoader;
		TouitList touits = new TouitListInstantLoad(TouitList.SortOrder.NEWER_FIRST) {

			@Override
			public Loader onCreateLoader(int id, Bundle args) {
				return loader;
			}

		};
		touits.reloadFromScratch();

		LoadedTouits loadedTouits = touits.getLoadedTouits();

		ViewTouitSettings.ColorStyle baseStyle = settings.styleForColor(0);
		for (int i = 0; i < loadedTouits.size(); i++) {
			HasMoreMarker touitTweet = loadedTouits.get(i);
			// Entries that are not tweets, such as more-markers, are skipped. Rows use the
			// NEWER_FIRST order, and the current tweet is added after them.
			if (!(touitTweet instanceof TouitTweet)) {
				continue;
			}
			WrappedTweetViewHolder h = new WrappedTweetViewHolder(getActivity().getLayoutInflater(), conversationContainer, settings);
			h.bind((TouitTweet) touitTweet, iColor, 0, 0, baseStyle);
			conversationContainer.addView(h.itemView);
		}

		// add the 'current' touit at the end
		ConversationViewHolder h = new ConversationViewHolder(settings, getActivity().getLayoutInflater(), conversationContainer);
		h.bind(touit, iColor, 0, 0, baseStyle);
		conversationContainer.addView(h.itemView);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.context_tweet;
	}

	@Override
	protected final void openUrl(URLSpan urlLink) {
		String url = urlLink.getURL();
		PlumeLog.logVerbose(ContextTweetFragment.class, "clicked on url "+url);

		// Hashtag links open a search column and user links open the profile screen. Anything else
		// goes to the superclass.
		if (FilterHashtag.isHashtag(url)) {
			PlumeColumn.showSearch((TouiteurActivity) getActivity(), new SearchToken(url, -1L));
		} else if (FilterTweeter.isTweeter(url)) {
			startActivityForResult(ProfileTwitter.intentForScreenName(getActivity(), url), 2);
		} else
			super.openUrl(urlLink);
	}

	/**
	 * A missing tweet counts as active. Otherwise the tweet is inactive only when it is type 3 or
	 * protected, is not the user's own, and TextFormatter's pattern finds nothing in its text. For
	 * example, another user's protected tweet with no match gives false; the same tweet with a
	 * match gives true.
	 */
	@Override
	public final boolean isActive() {
		if (getTouit()==null)
			return true;

		return !((((TouitTweet) getTouit()).getType()==3 || ((TouitTweet) getTouit()).isProtected())
				 && !isOwnTouit()
				 && !TextFormatter.matcher(((TouitTweet) getTouit()).getText()).find());
	}

}
