/*
 * Binds one tweet into a timeline row and supplies the static helpers that lay out the expanded
 * conversation beneath it. setTouit reads the quoted tweet from the local database, lets the
 * parent holder bind the common fields, then fills the location, retweet, counter, reply-recipient
 * and quoted-tweet views. The reply line and the first quoted picture are built asynchronously,
 * and their results are posted back or dropped if the row has been rebound since. applyStyle and
 * applyTextColors recolor the same views after binding. The expanded rows are one action row, an
 * optional geolocation row, the cached replies, then a conversation button; getItemViewType,
 * fillHolder and getConversationCount must agree on that order.
 */
package com.bridatra.touiteur.touits;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.LoadedTouitsVoid;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListInstantLoad;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.ProfileTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.helpers.ReplyRecipientsClickListener;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;

import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

public final class TweetViewHolder extends TweetTouitHolder<TouitTweet> {

    /**
     * Reply lists cached per tweet, so row counts, view types and bound replies all see the same
     * list. Weak keys let an entry go once nothing else holds its tweet. A stored entry is
     * returned as is on later lookups.
     */
    private static final WeakHashMap<TouitTweet, LoadedTouits> loadedTouitsCache = new WeakHashMap<>();
    /**
     * Shared placeholder for tweets with no usable reply-to. Callers detect it by identity (==),
     * so it must stay a single instance.
     */
    private final static LoadedTouitsVoid<TwitterNetwork> emptyTouits = new LoadedTouitsVoid.Builder<TwitterNetwork>(TouitList.SortOrder.SORT_NONE).createLoadedTouits(null);

    private TouitBadgeViews badgeHelper;
    private final TextView retweetLabel;
    private final TextView locationView;
    private final ImageView protectedIcon;
    private final TextView retweetCountView;
    private final TextView favoriteCountView;
    private final LinearLayout tweetContainer;
    private final RelativeLayout quotedContainer;
    private final TextView quotedText;
    private final TextView quotedLabel;
    private final TextView quotedSender;
    private final NetworkImageView quotedPreview;
    private Button quotedPlayButton;
    private final Button quotedCounterButton;
    private FrameLayout quotedPreviewRoot;
    private final TextView replyView;

    TweetViewHolder(LayoutInflater inflater, ViewGroup parent, ViewTouitSettings settings) {
        super(inflater, parent, R.layout.list_item_twitter, settings);
        // At this point the field has not been assigned yet, so the badge helper is created for
        // every new holder.
        if (badgeHelper==null) {
            badgeHelper = new TouitBadgeViews(itemView, settings);
        }
        retweetLabel = (TextView) itemView.findViewById(R.id.TextRetweetBy);
        locationView = (TextView) itemView.findViewById(R.id.tweetFromLocation);
        Touiteur.getFontManager().applyTo(displaySettings.fontRegular, locationView);
        protectedIcon = (ImageView) itemView.findViewById(R.id.ImageProtected);
        retweetCountView = (TextView) itemView.findViewById(R.id.tweetRetweetCount);
        favoriteCountView = (TextView) itemView.findViewById(R.id.tweetFavoriteCount);
        tweetContainer = (LinearLayout) itemView.findViewById(R.id.LinearLayoutTweet);
        quotedContainer = (RelativeLayout) itemView.findViewById(R.id.TouitListContentQuoted);
        quotedText = (TextView) quotedContainer.findViewById(R.id.TextTouitTextQuoted);
        quotedLabel = (TextView) quotedContainer.findViewById(R.id.TextTouitQuotedLabel);
        quotedSender = (TextView) quotedContainer.findViewById(R.id.TextTouitQuotedSender);
        quotedPreview = (NetworkImageView) quotedContainer.findViewById(R.id.LayoutPreviewQuoted);
        quotedPlayButton = (Button) quotedContainer.findViewById(R.id.preview_quoted_play_button);
        quotedCounterButton = (Button) quotedContainer.findViewById(R.id.preview_quoted_counter);
        quotedPreviewRoot = (FrameLayout) quotedContainer.findViewById(R.id.LayoutPreviewQuotedRoot);
        replyView = (TextView) itemView.findViewById(R.id.replyContainer);
        replyView.setMovementMethod(LinkMovementMethod.getInstance());

        retweetLabel.setOnClickListener((View.OnClickListener) v -> {
            // Copies the field once so the null check and the use below see the same tweet, even
            // if the row is rebound in between.
            TouitTweet currentTouit = touit;
            if (currentTouit!=null && currentTouit.getRetweeter()!=null && displaySettings.activity!=null) {
                displaySettings.activity.startActivity(ProfileTwitter.intentForUser(displaySettings.activity, currentTouit.getRetweeter()));
            }
        });

        // Casts the host activity to FragmentActivity, so this holder must be shown inside one.
        retweetCountView.setOnClickListener((View.OnClickListener) v -> AppUtils.showRetweetPopup((FragmentActivity) displaySettings.activity, getTouit()));

        favoriteCountView.setOnClickListener((View.OnClickListener) v -> {
        });
    }

    @Override
    final void setTouit(TouitTweet touit, boolean compactView, boolean showRetweetCount) {
        // Must run before super.setTouit, while this.touit is still the previously bound tweet. If
        // the new tweet can replace it, changes are animated over 200 ms. Otherwise the quoted
        // preview's image and click listeners are cleared so the old row's picture cannot linger,
        // and the animation is turned off.
        if (touit.canReplace(this.touit)) {
            LayoutTransition transition = new LayoutTransition();
            transition.setDuration(200);
            tweetContainer.setLayoutTransition(transition);
        } else {
            quotedPlayButton.setOnClickListener(null);
            quotedPreview.setImageUrl(null, VolleySingleton.getInstance().imageLoader);
            quotedPreview.setOnClickListener(null);
            tweetContainer.setLayoutTransition(null);
        }

        if (tweetContainer!=null) {
            // Posted so the badges update after the current layout pass. It uses the tweet passed
            // in here, not whatever the field holds when it runs.
            tweetContainer.post(() -> updateBadges(touit));
        }

        // The reply-recipient line is skipped when there is no valid reply-to, or when the text
        // begins with "RT ". For example, "RT @a: hi" starts at index 0 and is hidden.
        if (touit.getReplyto()==null || touit.getReplyto().isInvalid() || touit.getText()!=null && touit.getText().indexOf("RT ")==0) {
            replyView.setVisibility(View.GONE);
            touitHelper=null;
        } else {
            replyView.setVisibility(View.VISIBLE);

            // The listener builds the spanned recipient text off this call. Its callback goes
            // through onSpannedReady, which posts the result to the UI thread. A null touitHelper
            // later tells applyStyle there is nothing to recolor.
            touitHelper=new ReplyRecipientsClickListener(displaySettings.asTouiteurHost());
            touitHelper.inReplyToUser=touit.getInreplyto()!=null ? "@"+touit.getInreplyto() : null;
            touitHelper.setup(Touiteur.appContext.getApplicationContext(), touit.getText(), touit.getDisplayTextRange(), displaySettings, (list, builder, entities) -> onSpannedReady(list, builder, entities));
        }

        final TouitTweet quotedTouit;
        // The quoted tweet is looked up locally in one table first, then in the other. If neither
        // has it, the quoted block is hidden.
        if (touit.getQuotedStatusId()>0) {
            // Looks in the table selected by true first and only asks the other table if that
            // returns null.
            long quotedTouitId = touit.getQuotedStatusId();
            TouitTweet savedTouit = (TouitTweet) TouitDatabase.getInstance().getTouitFromTable(TweetId.fromId(quotedTouitId), true);
            if (savedTouit==null) {
                savedTouit = (TouitTweet) TouitDatabase.getInstance().getTouitFromTable(TweetId.fromId(quotedTouitId), false);
            }
            quotedTouit = savedTouit;
        } else {
            quotedTouit = null;
        }
        // Parent binding of the shared fields happens here, after the quoted lookup and before the
        // views owned by this class are filled.
        super.setTouit(touit, compactView, showRetweetCount);

        // Location is hidden in compact view or when the tweet has neither coordinates nor a place
        // name. When a place name exists, it is shown as text.
        if (compactView || touit.getGeoLocation()==null && TextUtils.isEmpty(touit.getPlace())) {
            locationView.setVisibility(View.GONE);
        } else {
            locationView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(touit.getPlace())) {
                locationView.setText(touit.getPlace());
            } else {
                locationView.setTag(R.string.geolocated_tweet);
            }
        }
        // The retweeter label appears only in full view and only for retweets. Both counters
        // follow the showRetweetCount flag and are filled only when shown.
        retweetLabel.setVisibility(!compactView && touit.getRetweeter()!=null ? View.VISIBLE : View.GONE);
        retweetCountView.setVisibility(showRetweetCount ? View.VISIBLE : View.GONE);
        favoriteCountView.setVisibility(showRetweetCount ? View.VISIBLE : View.GONE);
        if (showRetweetCount) {
            retweetCountView.setText(Integer.toString(touit.getRetweetCount()));
            favoriteCountView.setText(Integer.toString(touit.getFavoriteCount()));
        }

        if (touit.getQuotedStatusId()>0) {
            if (quotedTouit!=null) {
                quotedContainer.setVisibility(View.VISIBLE);
                // With avatars hidden, the quoted block gets fixed margins on its existing layout
                // params.
                if (UserPreferences.getInstance().getBoolean(UserPreferences.HideAvatars)) {
                    ((LinearLayout.LayoutParams) quotedContainer.getLayoutParams()).setMargins(7, 7, 7, 7);
                }

                if (!compactView && displaySettings.showPreview) {
                    quotedPreviewRoot.setVisibility(View.VISIBLE);

                    List<ImageUrlParser.ParsedUrl> pics = ImageUrlParser.getParsedUrls(quotedTouit);
                    // No parsed pictures hides the preview area. The iterator below is then null
                    // or empty, so nothing further is set up.
                    if (pics == null || pics.size() == 0) {
                        quotedPreviewRoot.setVisibility(View.GONE);
                    }

                    // only the first picture is previewed
                    Iterator<ImageUrlParser.ParsedUrl> iterator = pics == null ? null : pics.iterator();
                    if (iterator != null && iterator.hasNext()) {
                        ImageUrlParser.ParsedUrl parsedUrl = iterator.next();
                        if (parsedUrl != null) {
                        String bigUrl = parsedUrl.tooltip;
                        String mediumUrl = parsedUrl.url;
                        // Chooses the play button from the first picture. A YouTube link always
                        // shows it. A tooltip URL that is not a GIF, Periscope or photo link shows
                        // it only for ".mp4", ".m3u8" or a recognised video URL. Without a
                        // tooltip, a URL that is none of those three types hides it.
                        if (ImageUrlParser.isYoutubeUrl(parsedUrl.url)) {
                            quotedPlayButton.setVisibility(View.VISIBLE);
                        } else if (bigUrl != null) {
                            if (!ImageUrlParser.isGiphyGif(bigUrl) && !ImageUrlParser.isPeriscopeUrl(bigUrl)
                                    && !ImageUrlParser.isPhotoUrl(bigUrl)) {
                                quotedPlayButton.setVisibility((bigUrl.contains(".mp4") || ImageUrlParser.isVideoUrl(bigUrl) || bigUrl.contains(".m3u8")) ? View.VISIBLE : View.GONE);
                            }
                        } else if (!ImageUrlParser.isGiphyGif(parsedUrl.url) && !ImageUrlParser.isPeriscopeUrl(parsedUrl.url)
                                && !ImageUrlParser.isPhotoUrl(parsedUrl.url)) {
                            quotedPlayButton.setVisibility(View.GONE);
                        }

                        // The counter replaces the play button. With no play button and, say, 3
                        // pictures, it reads "3". With one picture or a visible play button, it is
                        // hidden.
                        if (quotedPlayButton.getVisibility() == View.GONE && pics.size() > 1) {
                            quotedCounterButton.setText("" + pics.size());
                            quotedCounterButton.setVisibility(View.VISIBLE);
                        } else {
                            quotedCounterButton.setVisibility(View.GONE);
                        }

                        // Parses the first picture's URL asynchronously. The result is ignored if
                        // it is for a tweet other than this quoted tweet, or if the row was rebound
                        // to another tweet in the meantime.
                        final TouitTweet boundTouit = touit;
                        // Parsing starts only when the first picture has a URL. Without one, the
                        // preview keeps whatever setTouit cleared or left.
                        if (mediumUrl != null)
                        new ImageUrlParser<>(new ImageUrlParser.UrlParseListener() {
                            @Override
                            public final <N extends Object> void onParsed(ImageUrlParser<N> parser, TimeStampedTouit<N> touit, boolean isValidType) {
                                // Drops the result if it belongs to a tweet other than this quoted
                                // one, or if the row now holds a tweet that boundTouit cannot
                                // replace.
                                if (!touit.equals(quotedTouit) || !boundTouit.canReplace(TweetViewHolder.this.touit)) {
                                    return;
                                }
                                if (isValidType) {
                                    // For Periscope, GIF and photo results, the play button is
                                    // recomputed from the parsed URL with the same
                                    // .mp4/.m3u8/video test, and a null URL hides it.
                                    if (parser.isPeriscope() || parser.isGif() || parser.isPhoto()) {
                                        if (parser.url!=null) {
                                            boolean vis = (parser.url.contains(".mp4") || ImageUrlParser.isVideoUrl(parser.url) || parser.url.contains(".m3u8"));
                                            quotedPlayButton.setVisibility(vis ? View.VISIBLE : View.GONE);
                                            Log.e("####", parser.url + ", visibility: "+vis);
                                            quotedPlayButton.requestLayout();
                                        } else {
                                            Log.e("####", parser.url + ", gone: ");
                                            quotedPlayButton.setVisibility(View.GONE);
                                        }
                                    }

                                    // Requests the image URL for size 64. A null result leaves the
                                    // preview without an image or click listener.
                                    String imageUrl = parser.getUrlForSize(64);
                                    if (imageUrl == null) {
                                        return;
                                    }

                                    quotedPreview.setImageUrl(imageUrl, VolleySingleton.getInstance().imageLoader);
                                    quotedPreview.setOnClickListener(v -> onPreviewClick(touit, v));
                                    quotedContainer.requestLayout();

                                    // The play listener is attached only while the button is
                                    // visible, so a hidden button never keeps a stale handler.
                                    if (quotedPlayButton.getVisibility() == View.VISIBLE) {
                                        quotedPlayButton.setOnClickListener(v -> onPlayClick(touit, v));
                                    } else {
                                        quotedPlayButton.setOnClickListener(null);
                                    }
                                }
                            }

                            // Without a network connection a toast is shown instead. Otherwise the
                            // quoted tweet's picture preview opens at index 0.
                            private void onPreviewClick(TimeStampedTouit touit, View view) {
                                if (!AppUtils.hasNetworkConnection()) {
                                    ToastUtils.showLongToast(displaySettings.asTouiteurHost(), R.string.error_msg_no_connection);
                                    return;
                                }
                                displaySettings.asTouiteurHost().showPicturePreview(touit, 0);
                            }

                            // Does the same as a preview tap: a toast without a connection,
                            // otherwise the picture preview at index 0.
                            private void onPlayClick(TimeStampedTouit touit, View view) {
                                if (!AppUtils.hasNetworkConnection()) {
                                    ToastUtils.showLongToast(displaySettings.asTouiteurHost(), R.string.error_msg_no_connection);
                                    return;
                                }
                                displaySettings.asTouiteurHost().showPicturePreview(touit, 0);
                            }

                            // Futures from the parser are not kept, so a parse in flight is not
                            // cancelled when the row is rebound. The guard in onParsed handles
                            // that case instead.
                            @Override
                            public void track(Future<?> future) {
                            }
                        }, quotedTouit, mediumUrl);
                        }
                    }
                } else {
                    quotedPreviewRoot.setVisibility(View.GONE);
                }

                // Full quoted text is shown when selection is active, or in normal view unless the
                // theme color is 0.
                boolean showMore = isSelectionActive() || !compactView && !(getThemeColor(touit)==0);
                // For example, compact view with no selection shows the short form. Full view with
                // theme color 0 also does. Any active selection shows the full text.
                displaySettings.setTouitTextSimple(quotedText, quotedTouit.getDisplayText(), showMore);

                final TextView titleView = quotedSender;
                // The sender name is drawn in black while the row is selected, so it stays
                // readable on the selection background. Otherwise it uses the theme color.
                titleView.setText(displaySettings.nameFormatterFor(isSelectionActive() ? Color.BLACK : displaySettings.themeColor)
                        .format(quotedTouit, false, true, false, false));

            } else {
                quotedContainer.setVisibility(View.GONE);
            }
        } else {
            quotedContainer.setVisibility(View.GONE);
        }

        // Direct messages have their main text truncated at the end with an ellipsis.
        if (this.touit.getType()==TouitTweet.TOUIT_DIRECT) {
            touitText.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Runs from the post in setTouit. A null tweet or a missing badge helper does nothing. Only
     * direct messages are handled here; every other type goes to the helper's own bindBadges.
     */
    private void updateBadges(TouitTweet touit) {
        if (touit == null) {
            return;
        }
        if (badgeHelper == null) {
            return;
        }
        if (touit.getType()==TouitTweet.TOUIT_DIRECT) {
            // With avatars hidden, both badges are hidden for direct messages whatever the user's
            // flags are.
            if (badgeHelper.settings.hideAvatars) {
                TouitBadgeViews.setVisibilityIfChanged(badgeHelper.verifiedView, View.GONE);
                TouitBadgeViews.setVisibilityIfChanged(badgeHelper.protectedView, View.GONE);
                return;
            }
            // Until the helper reports ready, badges are left unchanged rather than guessed.
            if (!badgeHelper.ready) {
                return;
            }

            User userInfo;
            // Picks whose badges to show. For a non-private tweet, our own message shows the
            // receiving account's user and any other shows the sender. For a private tweet, our
            // own shows the DM recipient and any other shows the sender.
            if (!touit.isPrivate()) {
                userInfo = touit.isOurOwn()
                        ? AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount()).getUser()
                        : touit.getSender();
            } else {
                userInfo = touit.isOurOwn() ? touit.getDMRecipient() : touit.getSender();
            }
            // A missing user hides both badges instead of keeping the previous row's state.
            if (userInfo != null) {
                TouitBadgeViews.setVisibilityIfChanged(badgeHelper.verifiedView, userInfo.isVerified() ? View.VISIBLE : View.GONE);
                TouitBadgeViews.setVisibilityIfChanged(badgeHelper.protectedView, userInfo.isProtected() ? View.VISIBLE : View.GONE);
            } else {
                TouitBadgeViews.setVisibilityIfChanged(badgeHelper.verifiedView, View.GONE);
                TouitBadgeViews.setVisibilityIfChanged(badgeHelper.protectedView, View.GONE);
            }
        } else {
            badgeHelper.bindBadges(touit);
        }
    }

    /**
     * Called by the reply-recipient listener with the built text. Only the builder is used, and it
     * is posted to the container so the TextView is changed on the UI thread.
     */
    private void onSpannedReady(List list, SpannableStringBuilder builder, List tLinks) {
        if (tweetContainer!=null) {
            tweetContainer.post(() -> setText(builder));
        }
    }

    private void setText(SpannableStringBuilder builder) {
        if (replyView!=null) {
            replyView.setText(builder);
        }
    }

    @Override
    protected final void applyStyle(int baseColor, ViewTouitSettings.ColorStyle style, boolean highlight, boolean prepareCache, boolean allowDominantColor, boolean allowCollapsed) {
        // Private tweets are never highlighted, and caching is prepared only for mentions.
        super.applyStyle(baseColor, style, this.touit != null && this.touit.isPrivate() ? false: highlight, this.touit != null && this.touit.getType()==TouitTweet.TOUIT_MENTION,
                allowDominantColor, allowCollapsed);
        // Returns here only after the parent has styled the row, so an unbound holder still gets
        // base styling.
        if (this.touit == null) {
            return;
        }
        if (touitHelper!=null) {
            touitHelper.colors = style;
        }

        // The place icon is tinted to the base color only when the tweet has location data,
        // matching when setTouit shows the view.
        if (this.touit.getGeoLocation() != null || !TextUtils.isEmpty(this.touit.getPlace())) {
            locationView.setCompoundDrawablesWithIntrinsicBounds(
                    displaySettings.rowDrawable(R.drawable.ic_place_white_18dp, baseColor, isSelectionActive()),
                    null,
                    null,
                    null);
        }


        // Only retweets style the label, using the retweet text color, formatted text, a tinted
        // repeat icon and a background from the style.
        if (this.touit.getRetweeter() != null) {
            final int tColor = style.colorFor(ViewTouitSettings.ColorRole.RetweetText);
            retweetLabel.setTextColor(tColor);
            retweetLabel.setText(displaySettings.styleFor(baseColor).format(retweetLabel.getContext(), this.touit));
            retweetLabel.setCompoundDrawablesWithIntrinsicBounds(
                    displaySettings.rowDrawable(R.drawable.ic_repeat_white_18dp, baseColor, isSelectionActive()),
                    null,
                    null,
                    null);
            retweetLabel.setBackgroundDrawable(style.buildDrawable(allowCollapsed, prepareCache));
        }

        // Both counter icons are re-tinted on every style pass, whether or not the counters are
        // visible.
        favoriteCountView.setCompoundDrawablesWithIntrinsicBounds(
                displaySettings.rowDrawable(R.drawable.ic_favorite_white_24dp, baseColor, isSelectionActive()),
                null,
                null,
                null);
        retweetCountView.setCompoundDrawablesWithIntrinsicBounds(
                displaySettings.rowDrawable(R.drawable.ic_repeat_white_24dp, baseColor, isSelectionActive()),
                null,
                null,
                null);

        int colorLink = style.colorFor(ViewTouitSettings.ColorRole.Link);
        int colorText = style.colorFor(ViewTouitSettings.ColorRole.Text);
        // In Underline and None link modes, quoted links take the plain text color, so only the
        // underline or nothing marks them.
        if (displaySettings.linkifyMode==UserPreferences.LinkifyMode.Underline || displaySettings.linkifyMode==UserPreferences.LinkifyMode.None) {
            quotedText.setLinkTextColor(colorText);
        } else {
            quotedText.setLinkTextColor(colorLink);
        }
        quotedText.setTextColor(colorText);
        // The quoted label uses the theme color as its background, with text in the style's text
        // color.
        quotedLabel.setBackgroundColor(displaySettings.themeColor);
        quotedLabel.setTextColor(colorText);
    }

    @Override
    protected final void applyTextColors(ViewTouitSettings.ColorStyle style, boolean highlight) {
        super.applyTextColors(style, highlight);
        // Unread tweets in a highlighted row use the unread color and bold Roboto for both text
        // and time. Otherwise the regular font is applied to the tweet text and the reply line.
        if (highlight && touit.isUnread()) {
            final int unreadColor = style.colorFor(ViewTouitSettings.ColorRole.UnreadText);

            timeText.setTextColor(unreadColor);
            touitText.setLinkTextColor(unreadColor);
            touitText.setTextColor(unreadColor);

            Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoBold, touitText);
            Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoBold, timeText);
        } else {
            Touiteur.getFontManager().applyTo(displaySettings.fontRegular, touitText);
            Touiteur.getFontManager().applyTo(displaySettings.fontRegular, replyView);
        }
        // Reply, counter and quoted text take the plain text color in both cases, and the counters
        // always use the regular font.
        int colorText = style.colorFor(ViewTouitSettings.ColorRole.Text);
        replyView.setTextColor(colorText);
        retweetCountView.setTextColor(colorText);
        favoriteCountView.setTextColor(colorText);
        quotedText.setTextColor(colorText);

        Touiteur.getFontManager().applyTo(displaySettings.fontRegular, retweetCountView);
        Touiteur.getFontManager().applyTo(displaySettings.fontRegular, favoriteCountView);
    }


    /**
     * Looks up replies in the cache first. On a miss with a valid reply-to, it wraps a ReplyLoader
     * in an instant-load list, reloads it from scratch and keeps the resulting touits. Otherwise
     * it stores the shared empty placeholder, so later calls for the same tweet do not load again.
     */
    private static LoadedTouits getReplyTouits(TouitTweet tweet) {
        LoadedTouits replies = loadedTouitsCache.get(tweet);
        if (replies==null) {
            if (tweet.getReplyto()!=null && !tweet.getReplyto().isInvalid()) {
                final ReplyLoader loader = new ReplyLoader(tweet);
                TouitList container = new TouitListInstantLoad(TouitList.SortOrder.NEWER_FIRST) {
                    @Override
                    public Loader onCreateLoader(int id, Bundle args) {
                        return loader;
                    }
                };
                container.reloadFromScratch();
                replies = container.getLoadedTouits();
            } else {
                replies = emptyTouits;
            }
            loadedTouitsCache.put(tweet, replies);
        }
        return replies;
    }

    /**
     * Maps a plain ViewType ordinal to a holder. Any other value, including values with the +100
     * offset added by getItemViewType, returns null.
     */
    static BaseTouitViewHolder<? extends HasMoreMarker> createHolder(LayoutInflater inflater, ViewGroup parent, int viewType, ViewTouitSettings viewTouitSettings) {
        if (viewType==ViewType.ActionTweet.ordinal()) {
            return new TwitterExpandedViewHolder(viewTouitSettings, inflater, parent);
        } else if (viewType==ViewType.ConversationButton.ordinal()) {
            return new ConversationViewHolder(viewTouitSettings, inflater, parent);
        } else if (viewType== ViewType.ConversationTweet.ordinal()) {
            return new WrappedTweetViewHolder(inflater, parent, viewTouitSettings);
        }
        return null;
    }

    public enum ViewType {
        ActionTweet,
        ConversationButton,
        ConversationTweet
    }

    /**
     * Row 0 is the action row. If geolocation is enabled and the tweet has coordinates, row 1 is
     * the geolocation row and replies start at 2; otherwise they start at 1. The row just past the
     * replies is the conversation button. For example, with no geolocation and 3 replies, rows 1
     * to 3 give 102 and row 4 gives 101.
     */
    static public int getItemViewType(TouitTweet touit, int position, ViewTouitSettings viewTouitSettings) {
        int type;
        if (position == 0) {
            type = ViewType.ActionTweet.ordinal();
        } else {
            boolean scrollToTop = false;
            if (viewTouitSettings.showGeoLocation) {
                if (touit.getGeoLocation() != null) scrollToTop = true;
            }

            int delta = 1;
            if (scrollToTop) {
                delta++;
            }
            if (position == 1 && scrollToTop) {
                // Returned directly, so it skips the +100 offset added to the other types.
                return 99; // geolocation row
            }

            final LoadedTouits replies = getReplyTouits(touit);
            if (position == delta + replies.size()) {
                type = ViewType.ConversationButton.ordinal();
            } else {
                type = ViewType.ConversationTweet.ordinal();
            }
        }

        return type+100;
    }

    /**
     * Chooses the tweet for an expanded row using the same layout as getItemViewType. The action
     * row, the geolocation row, the button row and any row with the empty placeholder show the
     * parent tweet, while reply rows show replies.get(position - delta). For example, with
     * geolocation and delta 2, row 3 shows reply 1.
     */
    static void fillHolder(ExpandableTouitViewHolder<TouitTweet> touitViewHolder, int position, int count, TouitTweet touit, ViewTouitSettings viewTouitSettings, int accountColor) {
        TouitTweet touitToDisplay;
        if (position==0) {
            // no touit changed
            touitToDisplay=touit;
        } else {
            boolean scrollToTop = false;
            if (viewTouitSettings.showGeoLocation) {
                if (touit.getGeoLocation() != null) scrollToTop = true;
            }

            int delta = 1;
            if (scrollToTop) {
                delta++;
            }
            if (position == 1 && scrollToTop) {
                touitToDisplay = touit;
            } else {
                // get reply
                final LoadedTouits replies = getReplyTouits(touit);
                if (replies == emptyTouits || position-delta>=replies.size()) {
                    touitToDisplay = touit;
                } else {
                    touitToDisplay = (TouitTweet) replies.get(position - delta);
                }
            }
        }

        // Only the first row gets a shadow. The last row (position >= count - 1) gets the
        // gradient.
        touitViewHolder.showShadow = position == 0;
        touitViewHolder.showGradient = position >= count - 1;
        touitViewHolder.bind(touitToDisplay, 0, viewTouitSettings.colorFor(ViewTouitSettings.ColorRole.ExpandableBg, 0), accountColor, viewTouitSettings.styleForColor(0));
    }

    /**
     * Private tweets have no conversation rows. Otherwise the count is 1 for the action row, 1 + n
     * when replies were loaded (button plus n replies), and 1 more for a shown geolocation row.
     * For example, 3 replies with geolocation gives 1 + 4 + 1 = 6 rows, matching positions 0 to 5
     * above.
     */
    static int getConversationCount(TouitTweet touit, ViewTouitSettings viewTouitSettings) {
        if (touit.isPrivate()) {
            return 0;
        }
        int replyCount = 1;
        final LoadedTouits replies = getReplyTouits(touit);
        if (replies!=emptyTouits) {
            replyCount += 1 + replies.size();
        }
        if (viewTouitSettings.showGeoLocation) {
            if (touit.getGeoLocation() != null) {
                replyCount++;
            }
        }
        return replyCount;
    }

    @Override
    protected final TouitActions<TouitTweet, TwitterNetwork> getClickListener() {
        return TweetTouitActions.getInstance();
    }

    /**
     * Loads the thread a touit replies to from the local store.
     */
    public static final class ReplyLoader extends Loader<LoadedTouitsInMemory.Builder> {

        /**
         * The tweet whose reply-to is loaded. The thread is read from the local store, not the
         * network.
         */
        private final TouitTweet touit;
        private final int maxCount;

        public ReplyLoader(TouitTweet touit) {
            super(Touiteur.appContext);
            this.touit = touit;
            // Limits both the result container and the thread query to 4 touits.
            this.maxCount = 4;
        }

        @Override
        public final void onStartLoading() {
            super.onStartLoading();
            // Starting and content changes both rebuild the whole result synchronously and deliver
            // it at once, so each delivery replaces the previous list.
            buildResult();
        }

        @Override
        public final void onContentChanged() {
            super.onContentChanged();
            buildResult();
        }

        /**
         * Fills a new in-memory builder from the database thread rooted at the reply-to id, capped
         * at maxCount, and hands it to the loader's listener.
         */
        private void buildResult() {
            final LoadedTouitsInMemory.Builder container = new LoadedTouitsInMemory.Builder(null, this.maxCount);
            TouitDatabase.getInstance().loadThread(container, this.maxCount, touit.getReplyto());
            deliverResult(container);
        }
    }

}
