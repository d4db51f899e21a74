/*
 * Shows one tweet in a column's detail panel and adds tweet-only controls on top of the shared
 * touit context: retweet, direct-message and spam buttons, retweet and favorite counters, and the
 * reply thread above the tweet. setupView looks up and styles the views once, and
 * updateViewFromTouit then rebuilds their state from getTouit() and the background color on each
 * refresh. The thread is filled from a one-off instant-load list that hands out a conversation
 * loader capped at four tweets. onClick and pushURL send button taps to the Twitter action handler
 * and send hashtag or mention links to a search column or a profile screen.
 */
package com.bridatra.touiteur.columns.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.loader.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.TextFormatter;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListInstantLoad;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.PlumeColumn;
import com.bridatra.touiteur.ProfileTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.SearchInfo;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TweetUtils;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.columns.RestorableContextTweet;
import com.bridatra.touiteur.loaders.TweetConversationImmediateLoader;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.touits.AppNameFormatter;
import com.bridatra.touiteur.touits.TouitActionHandler;
import com.bridatra.touiteur.touits.TouitActionHandlerTweet;
import com.bridatra.touiteur.touits.ConversationViewHolder;
import com.bridatra.touiteur.touits.WrappedTweetViewHolder;
import com.bridatra.touiteur.touits.ViewTouitSettings;

public class FragmentContextTweet extends FragmentContextTouit<RestorableContextTweet, TouitTweet, TwitterNetwork> {

    /**
     * Both counter views are looked up once in setupView and are shown only when the column data
     * enables counter display.
     */
    private TextView retweetCountView;
    private TextView favoriteCountView;

    private TextView retweetButton;
    private TextView directMessageButton;
    private TextView spamButton;
    private View conversationTitleLayout;
    private ViewGroup conversationLayout;
    private View conversationTitleSeparator;

    @Override
    protected RestorableContextTweet createColumnData() {
        return new RestorableContextTweet();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.context_tweet;
    }

    @Override
    protected TouitActionHandler<TouitTweet, TwitterNetwork> getActionHandler() {
        return TouitActionHandlerTweet.getInstance();
    }

    @Override
    protected void setupView(View mainView) {
        super.setupView(mainView);
        retweetButton = (TextView) mainView.findViewById(R.id.ButtonExpRT);
        directMessageButton = (TextView) mainView.findViewById(R.id.ButtonExpDM);
        spamButton = (TextView) mainView.findViewById(R.id.ButtonExpSpam);

        setupButton(retweetButton);
        setupButton(directMessageButton);
        setupButton(spamButton);

        conversationTitleLayout = mainView.findViewById(R.id.LayoutConvTitle);
        conversationLayout = (ViewGroup) conversationTitleLayout.findViewById(R.id.LayoutConversation);
        conversationTitleSeparator = mainView.findViewById(R.id.ConvTitleSep);
        retweetCountView = (TextView) mainView.findViewById(R.id.tweetRetweetCount);
        favoriteCountView = (TextView) mainView.findViewById(R.id.tweetFavoriteCount);
        Touiteur.getFontManager().applyTo(mSettings.fontRegular, retweetCountView);
        Touiteur.getFontManager().applyTo(mSettings.fontRegular, favoriteCountView);

        setupTitle((TextView) conversationTitleLayout.findViewById(R.id.TextTitleConv));
    }

    @Override
    public void onClick(View view) {
        // The superclass handles the shared buttons first. The null check then stops the
        // tweet-only branches from acting before a tweet is loaded.
        super.onClick(view);

        if (getTouit() == null)
            return;

        if (view == retweetButton) {
            // A direct message is quoted through TweetUtils instead of retweeted. Every other
            // tweet type goes to the handler's RETWEET action.
            if (getTouit().getType() == TouitTweet.TOUIT_DIRECT)
                TweetUtils.doQuote(getActivitySender(), getTouit(), false);
            else {
                handleAction(TouitActionHandler.TouitAction.RETWEET);
            }
        } else if (view == directMessageButton) {
            handleAction(TouitActionHandler.TouitAction.DIRECTMESSAGE);
        } else if (view == spamButton) {
            handleAction(TouitActionHandler.TouitAction.MARK_SPAM);
        }
    }

    @Override
    protected CharSequence getTimeText(int bgColor) {
        // This reads getTouit() without a null check, so it must only run while a tweet is set.
        // For a retweet, a comma and the styled retweet text follow the base time text.
        SpannableStringBuilder builder = new SpannableStringBuilder(super.getTimeText(bgColor));
        if (getTouit().getRetweeter() != null) {
            builder.append(',');
            CharSequence retweet = this.mSettings.styleFor(bgColor).format(getActivity(), getTouit());
            builder.append(retweet);
        }
        return builder;
    }

    @Override
    protected CharSequence getSenderText(int bgColor) {
        SpannableStringBuilder builder = new SpannableStringBuilder(super.getSenderText(bgColor));
        builder.append(' ');
        // The app name starts here, so the 0.75 size span shrinks only the app name, not the
        // sender text or the separating space.
        final int insertFrom = builder.length();
        builder.append(new AppNameFormatter(this.mSettings.colorFor(ViewTouitSettings.ColorRole.TimeText, bgColor)).getFormattedText(getTouit()));
        builder.setSpan(new RelativeSizeSpan(.75f), insertFrom, builder.length(), 0);
        return builder;
    }

    @Override
    protected void updateViewFromTouit(View mainView, int bgColor) {
        super.updateViewFromTouit(mainView, bgColor);

        if (getTouit() != null) {
            final TouitTweet touit = getTouit();
            final ViewTouitSettings.ColorStyle theme = mSettings.styleForColor(bgColor);

            // The retweet button is hidden for protected or private tweets but is still restyled
            // below, so it looks right if a later tweet shows it again.
            retweetButton.setVisibility(!touit.isProtected() && !touit.isPrivate() ? View.VISIBLE : View.GONE);
            updateExpandableButton(retweetButton, R.drawable.ic_repeat_white_24dp, bgColor, theme);
            updateExpandableButton(directMessageButton, R.drawable.ic_forum_white_24dp, bgColor, theme);
            updateExpandableButton(spamButton, R.drawable.ic_report_white_24dp, bgColor, theme);

            // Favoriting is offered only for non-direct tweets. The label and the filled or
            // outlined heart both follow isFavorite().
            if (touit.getType() == TouitTweet.TOUIT_DIRECT) {
                favorite.setVisibility(View.GONE);
            } else {
                favorite.setVisibility(View.VISIBLE);
                favorite.setText(touit.isFavorite() ? R.string.exp_unfav : R.string.exp_fav);
                updateExpandableButton(favorite, touit.isFavorite() ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp, bgColor, theme);
            }

            // When counters are off, both views are set to GONE, so they take no space rather than
            // showing stale numbers.
            if (getColumnData().hasCountersDisplay()) {
                retweetCountView.setVisibility(View.VISIBLE);
                favoriteCountView.setVisibility(View.VISIBLE);
                retweetCountView.setTextColor(mSettings.colorFor(ViewTouitSettings.ColorRole.Text, bgColor));
                favoriteCountView.setTextColor(mSettings.colorFor(ViewTouitSettings.ColorRole.Text, bgColor));

                retweetCountView.setText(Integer.toString(touit.getRetweetCount()));
                favoriteCountView.setText(Integer.toString(touit.getFavoriteCount()));
                favoriteCountView.setCompoundDrawablesWithIntrinsicBounds(mSettings.rowDrawable(R.drawable.ic_favorite_white_24dp, bgColor, false), null, null, null);
                retweetCountView.setCompoundDrawablesWithIntrinsicBounds(mSettings.rowDrawable(R.drawable.ic_repeat_white_24dp, bgColor, false), null, null, null);
            } else {
                retweetCountView.setVisibility(View.GONE);
                favoriteCountView.setVisibility(View.GONE);
            }

            // The thread rows are cleared on every update, so calling this repeatedly never stacks
            // duplicate rows.
            conversationLayout.removeAllViews();
            // The thread section shows only when the tweet has a valid reply-to reference;
            // otherwise the title and container are both hidden.
            if (touit.getReplyto() != null && !touit.getReplyto().isInvalid()) {
                conversationLayout.setVisibility(View.VISIBLE);
                conversationTitleLayout.setVisibility(View.VISIBLE);
                conversationTitleLayout.setBackgroundColor(bgColor);
                updateSeparator(conversationTitleSeparator, bgColor);

                // This limit goes to the loader and caps how many earlier tweets it gathers.
                final int MAX_THREAD = 4;
                final TweetConversationImmediateLoader conversationLoader = new TweetConversationImmediateLoader(getTouit(), MAX_THREAD);

                // instant load
                final TouitList tweetList = new TouitListInstantLoad(TouitList.SortOrder.NEWER_FIRST) {
                    // Every loader request from the list gets the single conversation loader built
                    // above. The results are read right after reloadFromScratch, so this code
                    // relies on the instant-load list having filled them by then.
                    @Override
                    public Loader onCreateLoader(int id, Bundle args) {
                        return getConversationLoader(id, args);
                    }

                    public TweetConversationImmediateLoader getConversationLoader(int id, Bundle args) {
                        return conversationLoader;
                    }
                };
                tweetList.reloadFromScratch();

                LoadedTouits loadedTouits = tweetList.getLoadedTouits();
                final ViewTouitSettings.ColorStyle defaultTheme = mSettings.styleForColor(Color.TRANSPARENT);
                // Entries arrive newest first and are added in that order. Only TouitTweet entries
                // become rows; any other HasMoreMarker entry is skipped.
                for (int i = 0; i < loadedTouits.size(); i++) {
                    final HasMoreMarker prevTouit = loadedTouits.get(i);
                    if (prevTouit instanceof TouitTweet) {
                        final WrappedTweetViewHolder view = new WrappedTweetViewHolder(getActivity().getLayoutInflater(), conversationLayout, mSettings);
                        // Thread rows use the current background color but the
                        // transparent-background style, so they keep one look whatever the panel
                        // color.
                        view.bind((TouitTweet) prevTouit, bgColor, 0, 0, defaultTheme);
                        conversationLayout.addView(view.itemView);
                    }
                }

                // The current tweet is added last, after its earlier tweets, and uses the
                // conversation row layout.
                final ConversationViewHolder view = new ConversationViewHolder(mSettings, getActivity().getLayoutInflater(), conversationLayout);
                view.bind(touit, bgColor, 0, 0, defaultTheme);
                conversationLayout.addView(view.itemView);
            } else {
                conversationLayout.setVisibility(View.GONE);
                conversationTitleLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void pushURL(URLSpan url) {
        String href = url.getURL();
        TouiteurLog.v(FragmentContextTweet.class, "clicked on url " + href);
        // A hashtag opens a search column for that text, and a mention opens the profile screen
        // with request code 2. Every other link falls through to the base handling.
        if (FilterHashtag.isHashtag(href)) {
            startActivity(PlumeColumn.createIntent(new ColumnRestorableTwitterSearchText(new SearchInfo(href, -1L))));
        } else if (FilterTweeter.isTweeter(href)) {
            Intent profileIntent = ProfileTwitter.intentForScreenName(getActivity(), href);
            // no intent when the profile is the one already shown
            if (profileIntent != null)
                startActivityForResult(profileIntent, 2);
        } else
            super.pushURL(url);
    }

    @Override
    public boolean isPublic() {
        // With no tweet loaded, the content counts as public.
        if (getTouit() == null)
            return true;

        // A direct or protected tweet counts as public only if it is ours or its text matches the
        // TextFormatter pattern. For example, a protected tweet from someone else with no match
        // returns false. Every other tweet is public.
        if (getTouit().getType() == TouitTweet.TOUIT_DIRECT
                || getTouit().isProtected())
            return isOurOwn()
                    || TextFormatter.matcher(getTouit().getText()).find();

        return true;
    }

    @Override
    public boolean canMessagePrivately() {
        return true;
    }

    @Override
    public boolean canReply() {
        return true;
    }

    @Override
    public Class<TwitterNetwork> getNetworkType() {
        return TwitterNetwork.class;
    }
}
