/*
 * Binds a Twitter status into an expandable list row and builds that row's child rows. bind fills
 * in the retweeter, location, protected icon, counts and an embedded quoted tweet read from
 * TouitDatabase. The quoted tweet's first media link is parsed asynchronously, and the result is
 * applied only if the row still shows the same tweet; applyTheme and applyTextColors then colour
 * these extra views. The static helpers lay out children as an action row, an optional location
 * row, the conversation tweets and a trailing conversation button. They share one conversation per
 * tweet through a weak cache, so countChildren, getChildViewType and bindChild agree on positions.
 */
package com.bridatra.touiteur.touits;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.BaseTouit;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsVoid;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListInstantLoad;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.ProfileTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.TouitUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.ImageUrlParserListener;
import com.bridatra.touiteur.pictures.PictureUrl;
import com.bridatra.touiteur.pictures.volley.VolleyHelper;

import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

public class ViewTouitTweet extends ViewTimeStampedTouit<TouitTweet> {
	
	/**
	 * Ordinals serve as child view types (0 action, 1 conversation button, 2 conversation tweet),
	 * so reordering these constants changes the type numbers that createChildView and
	 * getChildViewType work with.
	 */
	public enum ChildType {
		ActionTweet,
		ConversationButton,
		ConversationTweet
	}

	private final TextView retweetBy;
	private final TextView locationView;
	private final ImageView protectedIcon;
	private final TextView retweetCount;
	private final TextView favoriteCount;
	final RelativeLayout quotedContainer;
	private final TextView quotedText;
	private final TextView quotedSender;

	private final LinearLayout tweetLayout;
	final NetworkImageView quotedImage;

    /**
     * Holds one conversation per tweet and is filled lazily by getLoadedTouits. As a WeakHashMap
     * it can drop an entry once its tweet key is no longer strongly reachable, after which the
     * conversation is fetched again on next use.
     */
    private static final WeakHashMap<TouitTweet, LoadedTouits> touitCache = new WeakHashMap<>();
    /**
     * Shared marker for "no conversation". countChildren and bindChild compare against it by
     * identity, so fetchConversation must return this exact instance rather than any other empty
     * list.
     */
    private static final LoadedTouitsVoid<TwitterNetwork> emptyTouits = new LoadedTouitsVoid.Builder<TwitterNetwork>(TouitList.SortOrder.SORT_NONE).build(null);
    Button quotedPlayButton;
	private final TextView quotedLabel;
	private FrameLayout quotedPreviewRoot;

	/**
	 * Looks up every view once so that bind and the theming methods can reuse them. The quoted
	 * views are searched inside quotedContainer, so the list_item_twitter layout must nest them
	 * under it. The settings font is applied to the location line here once, not on each bind.
	 */
	ViewTouitTweet(final LayoutInflater inflater, final ViewGroup parent, final ViewTouitSettings settings) {
		super(inflater, parent, R.layout.list_item_twitter, settings);

		retweetBy = (TextView) itemView.findViewById(R.id.TextRetweetBy);
		locationView = (TextView) itemView.findViewById(R.id.tweetFromLocation);
		Touiteur.getFontManager().applyTo(this.settings.font, locationView);
		protectedIcon = (ImageView) itemView.findViewById(R.id.ImageProtected);
		retweetCount = (TextView) itemView.findViewById(R.id.tweetRetweetCount);
		favoriteCount = (TextView) itemView.findViewById(R.id.tweetFavoriteCount);
		tweetLayout = (LinearLayout) itemView.findViewById(R.id.LinearLayoutTweet);

		// quote
		quotedContainer = (RelativeLayout) itemView.findViewById(R.id.TouitListContentQuoted);
		quotedText = (TextView)quotedContainer.findViewById(R.id.TextTouitTextQuoted);
		quotedLabel = (TextView)quotedContainer.findViewById(R.id.TextTouitQuotedLabel);
		quotedSender = (TextView)quotedContainer.findViewById(R.id.TextTouitQuotedSender);
		quotedImage = (NetworkImageView)quotedContainer.findViewById(R.id.LayoutPreviewQuoted);
		quotedPlayButton = (Button) quotedContainer.findViewById(R.id.preview_quoted_play_button);
		quotedPreviewRoot = (FrameLayout) quotedContainer.findViewById(R.id.LayoutPreviewQuotedRoot);

		// Opens the retweeter's profile, and does nothing when no tweet is bound, the tweet is not
		// a retweet, or settings hold no activity.
		retweetBy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (touit!=null && touit.getRetweetedBy()!=null) {
					if (ViewTouitTweet.this.settings.activity!=null)
						ViewTouitTweet.this.settings.activity.startActivity(ProfileTwitter.createIntent(ViewTouitTweet.this.settings.activity, touit.getRetweetedBy()));
				}
			}
		});

		// Passes the host activity cast to android.support.v4.app.p, so the activity in settings
		// must be of that type or the click throws a ClassCastException.
		retweetCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TouitUtils.showRetweets((android.support.v4.app.p) ViewTouitTweet.this.settings.activity, ViewTouitTweet.this.getTouit());
			}
		});
		favoriteCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Queries the database with the flag true first and falls back to false. It returns null when
	 * neither lookup finds the tweet, and bind then hides the quoted box.
	 */
	private TouitTweet loadTweetById(final long tweetid) {
		TouitTweet quoted = (TouitTweet) TouitDatabase.getInstance().getTouit(TweetId.valueOf(tweetid), true);
		if (quoted==null) {
			quoted = (TouitTweet) TouitDatabase.getInstance().getTouit(TweetId.valueOf(tweetid), false);
        }
		return quoted;
	}

    @Override
	void bind(final TouitTweet touit, final boolean showLongDate, final boolean showCounts) {

		final TouitTweet quoted;
		// Rebinding the same tweet keeps the quoted media and animates layout changes over 200 ms.
		// A different tweet means the row is being reused, so the previous tweet's thumbnail and
		// click listeners are cleared and animation is switched off, keeping the swap from
		// animating.
		if (!touit.isSame(this.touit)) {
			this.tweetLayout.setLayoutTransition(null);
			this.quotedPlayButton.setOnClickListener(null);
			this.quotedImage.setImageUrl(null, VolleyHelper.getInstance().getImageLoader());
			this.quotedImage.setOnClickListener(null);
		} else {
			final LayoutTransition layoutTransition = new LayoutTransition();
			layoutTransition.setDuration(200);
			this.tweetLayout.setLayoutTransition(layoutTransition);
		}
		// Loaded before super.bind and held in a final local, so the asynchronous parse callback
		// below can check that its result belongs to exactly this quoted tweet.
		quoted = (touit.getQuotedTweetId() > 0) ? loadTweetById(touit.getQuotedTweetId()) : null;
		super.bind(touit, showLongDate, showCounts);

		// The location line is dropped in the long-date layout. A place name wins over a bare
		// location, which only shows the generic geolocated label.
		if (!showLongDate && (touit.getLocation()!=null || !TextUtils.isEmpty(touit.getPlaceName()))) {
			this.locationView.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(touit.getPlaceName())) {
				this.locationView.setText(touit.getPlaceName());
			} else {
				this.locationView.setText(R.string.geolocated_tweet);
			}
		} else {
			this.locationView.setVisibility(View.GONE);
		}
		if (!showLongDate && touit.isProtected()) {
			this.protectedIcon.setVisibility(View.VISIBLE);
		} else {
			this.protectedIcon.setVisibility(View.GONE);
		}

		// Only visibility is decided here; the retweet line's text, colour, icon and background
		// are set in applyTheme.
		this.retweetBy.setVisibility(showLongDate || touit.getRetweetedBy()==null ? View.GONE : View.VISIBLE);

		this.retweetCount.setVisibility(showCounts ? View.VISIBLE : View.GONE);
		this.favoriteCount.setVisibility(showCounts ? View.VISIBLE : View.GONE);
		if (showCounts) {
			this.retweetCount.setText(Integer.toString(touit.getRetweetCount()));
			this.favoriteCount.setText(Integer.toString(touit.getFavoriteCount()));
		}

		if (touit.getQuotedTweetId()>0) {
			// If the quoted id is set but the tweet is not in the database, the quoted container
			// is hidden.
			if (quoted!=null) {
				quotedContainer.setVisibility(View.VISIBLE);
				// With avatars hidden, the quoted box gets a margin of 7 on every side. setMargins
				// takes pixel values, not dp.
				if (UserPreferences.getInstance().getBoolean(UserPreferences.HideAvatars)) {
					LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) quotedContainer.getLayoutParams();
					mParams.setMargins(7, 7, 7, 7);
				}

				// Quoted media previews appear only in the compact layout, and only when previews
				// are enabled in settings.
				if (showLongDate || !settings.showPreviews) {
					quotedPreviewRoot.setVisibility(View.GONE);
				} else {
					quotedPreviewRoot.setVisibility(View.VISIBLE);

					List<PictureUrl> tweetMediaUrls = ImageUrlParser.getMediaUrls(quoted);
					// Hiding the preview does not stop the code below, which still iterates a
					// non-null list.
					if (tweetMediaUrls == null || tweetMediaUrls.size() == 0) {
						quotedPreviewRoot.setVisibility(View.GONE);
					}

					// Only the first media entry is used, so a quoted tweet with three photos
					// previews just the first one.
					Iterator<PictureUrl> piter = tweetMediaUrls == null ? null : tweetMediaUrls.iterator();
					if (piter != null && piter.hasNext()) {
						final PictureUrl pictureUrl = piter.next();
						// A null first media entry skips the media handling below.
						if (pictureUrl != null) {

						String videoUrl = pictureUrl.getVideoUrl();
						String imageUrl = pictureUrl.getImageUrl();
						// A video page always shows the play button. A URL judged to be a gif,
						// animation or embedded video leaves the current visibility for the async
						// parse to settle. Otherwise a video URL shows the button only for .mp4,
						// .m3u8 or a stream URL, and no video URL hides it. For example, a video
						// URL ending in .m3u8 that is none of gif, animation or embedded gives
						// VISIBLE.
						if (ImageUrlParser.isVideoPage(pictureUrl.getImageUrl())) {
							quotedPlayButton.setVisibility(View.VISIBLE);
						} else if (videoUrl == null) {
							if (ImageUrlParser.isGif(pictureUrl.getImageUrl()) || ImageUrlParser.isAnimation(pictureUrl.getImageUrl()) || ImageUrlParser.isEmbeddedVideo(pictureUrl.getImageUrl())) {
								// play button visibility left as it is
							} else {
								quotedPlayButton.setVisibility(View.GONE);
							}
						} else {
							if (ImageUrlParser.isGif(videoUrl) || ImageUrlParser.isAnimation(videoUrl) || ImageUrlParser.isEmbeddedVideo(videoUrl)) {
								// play button visibility left as it is
							} else {
								quotedPlayButton.setVisibility(videoUrl.contains(".mp4") ||
										ImageUrlParser.isStreamUrl(videoUrl) ||
										videoUrl.contains(".m3u8") ? View.VISIBLE : View.GONE);
							}
						}

						// Without an image URL nothing can be parsed.
						if (imageUrl != null) {

						// Starts the async parse of the quoted tweet's image URL. The submitted
						// future is ignored and nothing here cancels the task, so a result can
						// arrive after the row has been rebound; the callback's three checks keep
						// such late results off the view.
						new ImageUrlParser<>(new ImageUrlParserListener() {
							@Override
							public void onTaskSubmitted(final Future<?> future) {}

							@Override
							public <N> void onImageParsed(final ImageUrlParser<N> parsedUrl, final TimeStampedTouit<N> parsedTouit, final boolean isMedia) {
								// The parse finishes asynchronously. Results are applied only if
								// they belong to the quoted tweet captured in this bind, the view
								// still shows the same tweet, and they are media.
								if (parsedTouit.equals(quoted) && isMedia && touit.isSame(ViewTouitTweet.this.touit)) {
									// For a video page, gif or embedded video, a resolved video
									// URL shows the button only for .mp4, .m3u8 or stream URLs,
									// and a missing video URL hides it. Other media keep the
									// visibility decided during bind.
									if (parsedUrl.hasVideoPage() || parsedUrl.hasGif() || parsedUrl.hasEmbeddedVideo()) {
										if (parsedUrl.getVideoUrl()!=null) {
											boolean isVideo = parsedUrl.getVideoUrl().contains(".mp4") || ImageUrlParser.isStreamUrl(parsedUrl.getVideoUrl()) || parsedUrl.getVideoUrl().contains(".m3u8");
											quotedPlayButton.setVisibility(isVideo ? View.VISIBLE : View.GONE);
											Log.e("####", parsedUrl.getVideoUrl() + ", visibility: " + isVideo);
											quotedPlayButton.requestLayout();
										} else {
											Log.e("####", parsedUrl.getVideoUrl() + ", gone: ");
											quotedPlayButton.setVisibility(View.GONE);
										}
									}

									// thumbnail show.
									String shortImageUrl = parsedUrl.getThumbnailUrl(64);
									// When the parser has no thumbnail for size 64, nothing below
									// runs, so the image, its click handler and the play listener
									// stay as the reset at the top of bind left them.
									if (shortImageUrl!=null) {
										// thumbnail show.
										quotedImage.setImageUrl(shortImageUrl, VolleyHelper.getInstance().getImageLoader());
										// Opens the parsed tweet's first media item, index 0, in
										// the host, or shows a no-connection toast when offline.
										quotedImage.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (!TouitUtils.isOnline()) {
													ToastUtils.showShortToast(settings.getHost(), R.string.error_msg_no_connection);
												} else
													settings.getHost().openMedia(parsedTouit, 0);
											}
										});
										quotedContainer.requestLayout();

										// play button.
										if (quotedPlayButton.getVisibility() == View.VISIBLE) {
											// The listener depends on the visibility set earlier
											// in this callback, so this check has to follow those
											// updates; a hidden button gets its listener removed.
											quotedPlayButton.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													if (!TouitUtils.isOnline()) {
														ToastUtils.showShortToast(settings.getHost(), R.string.error_msg_no_connection);
													} else
													settings.getHost().openMedia(parsedTouit, 0);
												}
											});
										} else {
											quotedPlayButton.setOnClickListener(null);
										}
									}
								}
							}
						}, quoted, imageUrl);
						}
						}
					}
				}
				// Quoted text is highlighted with the row, and also in the compact layout whenever
				// getViewType gives the main tweet a non-zero type.
				boolean highlightQuotedText = isHighlighted() || (!showLongDate && getViewType(touit) != 0);
				settings.setTouitText(quotedText, quoted.getText(), highlightQuotedText, false);
				// The sender line is drawn black on highlighted rows and in the accent colour
				// otherwise.
				quotedSender.setText(settings.getSenderFormatter(isHighlighted() ? Color.BLACK : settings.accentColor).formatSender(quoted, false, true, false, false));
			} else {
				quotedContainer.setVisibility(View.GONE);
			}
		} else {
			quotedContainer.setVisibility(View.GONE);
		}
		// For display state 3, the main text is truncated with a trailing ellipsis.
		if (this.touit.getDisplayState() == 3) {
			this.textView.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/**
	 * Passes adjusted flags to the base theme, then tints the extra icons and the quoted box using
	 * the swipe position and highlight state. Everything after the super call is skipped when no
	 * tweet is bound.
	 */
	@Override
	protected void applyTheme(final int swipePos, final ViewTouitSettings.ColorStyle theme, final boolean unread, final boolean favorite, final boolean statusBarColor, final boolean expanded) {
		// A placeholder is never drawn as unread, and display state 2 is passed as the favorite
		// flag. The touit may be null here, as handled by the check below.
		super.applyTheme(swipePos, theme, touit!=null && touit.isPlaceholder() ? false : unread, touit!=null && touit.getDisplayState() == 2, statusBarColor, expanded);

		if (touit != null) {
			// The place icon is updated only when the location line can show. The retweet line is
			// restyled only for retweets, and its background is built from the incoming favorite
			// flag, not the display-state flag passed to super.
			if (touit.getLocation()!=null || !TextUtils.isEmpty(touit.getPlaceName())) {
				this.locationView.setCompoundDrawablesWithIntrinsicBounds(settings.getIcon(R.drawable.ic_place_white_18dp, swipePos, isHighlighted()), null, null, null);
			}
			if (touit.getRetweetedBy()!=null) {
				int color = theme.colorFor(ViewTouitSettings.ColorRole.RetweetText);
				this.retweetBy.setTextColor(color);
				this.retweetBy.setText(settings.getRetweetFormatter(swipePos).formatRetweetedBy(retweetBy.getContext(), touit));
				this.retweetBy.setCompoundDrawablesWithIntrinsicBounds(settings.getIcon(R.drawable.ic_repeat_white_18dp, swipePos, isHighlighted()), null, null, null);
				this.retweetBy.setBackgroundDrawable(theme.buildDrawable(expanded, favorite));
			}

			this.favoriteCount.setCompoundDrawablesWithIntrinsicBounds(settings.getIcon(R.drawable.ic_favorite_white_24dp, swipePos, isHighlighted()), null, null, null);
			this.retweetCount.setCompoundDrawablesWithIntrinsicBounds(settings.getIcon(R.drawable.ic_repeat_white_24dp, swipePos, isHighlighted()), null, null, null);

			int linkColor = theme.colorFor(ViewTouitSettings.ColorRole.Link);
			int normalColor = theme.colorFor(ViewTouitSettings.ColorRole.Text);
			// Underline and None modes show quoted-text links in the normal text colour; every
			// other mode uses the theme's link colour.
			if (settings.linkDisplayMode == UserPreferences.LinkifyMode.Underline || settings.linkDisplayMode == UserPreferences.LinkifyMode.None) {
				this.quotedText.setLinkTextColor(normalColor);
			} else {
				this.quotedText.setLinkTextColor(linkColor);
			}
			this.quotedText.setTextColor(normalColor);
			this.quotedLabel.setBackgroundColor(settings.accentColor);
			this.quotedLabel.setTextColor(normalColor);
		}
	}

	/**
	 * The boolean named swipePos selects unread styling: when it is true and the tweet is unread,
	 * sender and text take the unread colour and bold Roboto; otherwise only the text font is
	 * reset to the settings font. touit is read without a null check, so a tweet must be bound
	 * before this runs. Counts and quoted text always take the normal text colour.
	 */
	@Override
	protected void applyTextColors(final ViewTouitSettings.ColorStyle theme, final boolean swipePos) {
		super.applyTextColors(theme, swipePos);

		if (swipePos && touit.isUnread()) {
			final int textUnread = theme.colorFor(ViewTouitSettings.ColorRole.UnreadText);
			this.senderView.setTextColor(textUnread);
			this.textView.setLinkTextColor(textUnread);
			this.textView.setTextColor(textUnread);
			Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoBold, this.textView);
			Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoBold, this.senderView);
		} else {
			Touiteur.getFontManager().applyTo(settings.font, this.textView);
		}
		final int textNormal = theme.colorFor(ViewTouitSettings.ColorRole.Text);
		this.retweetCount.setTextColor(textNormal);
		this.favoriteCount.setTextColor(textNormal);
		this.quotedText.setTextColor(textNormal);
		Touiteur.getFontManager().applyTo(settings.font, this.retweetCount);
		Touiteur.getFontManager().applyTo(settings.font, this.favoriteCount);
	}

    /**
     * Returns the cached conversation for the tweet, fetching and storing it on first request.
     * countChildren, getChildViewType and bindChild all go through here, so they see the same list
     * and count.
     */
    private static LoadedTouits getLoadedTouits(final TouitTweet touit) {
        LoadedTouits loader = touitCache.get(touit);
        if (loader==null) {
            loader = fetchConversation(touit);
            touitCache.put(touit, loader);
        }
        return loader;
    }

    /**
     * Only tweets replying to a valid id get a conversation. A ConversationLoader built with the
     * tweet and 4 is wrapped in a TouitListInstantLoad whose getLoader returns it for any id; the
     * list is then loaded and its touits returned. Every other tweet gets the shared empty marker.
     */
    private static LoadedTouits fetchConversation(final TouitTweet mainTouit) {
        if (mainTouit.getInReplyToId() != null && !mainTouit.getInReplyToId().isInvalid()) {
            final ConversationLoader conversation = new ConversationLoader(mainTouit, 4);
            final TouitList touitList = new TouitListInstantLoad(TouitList.SortOrder.NEWER_FIRST) {
                @Override
                public ConversationLoader getLoader(final int i, final Bundle bundle) {
                    return conversation;
                }
            };
            touitList.load();
            return touitList.getTouits();
        }
        return emptyTouits;
    }

    /**
     * Compares viewType with bare ChildType ordinals, whereas getChildViewType returns them plus
     * extendedOffset. Any unmatched type gives null.
     */
    static ViewTouit<? extends BaseTouit> createChildView(final LayoutInflater inflater, final ViewGroup parent, final int viewType, final ViewTouitSettings settings) {
        if (viewType==ChildType.ActionTweet.ordinal())
            return new ViewActionTweet(settings, inflater, parent);

        if (viewType==ChildType.ConversationButton.ordinal())
            return new ViewConversationButton(settings, inflater, parent);

        if (viewType==ChildType.ConversationTweet.ordinal())
            return new ViewConversationTweet(inflater, parent, settings);

        return null;
    }

	/**
	 * Position 0 is the action row. When showLocation is on and the tweet has a location, position
	 * 1 is an extra row of defaultType and conversation rows start at 2; otherwise they start at
	 * 1. The position right after the last conversation tweet is the button. Example: a location
	 * row plus 3 conversation tweets gives 0 action, 1 default, 2 to 4 conversation, and 5 button
	 * (2 + 3).
	 */
	public static int getChildViewType(final TouitTweet touit, final int childPosition, final ViewTouitSettings settings, final int extendedOffset, final int defaultType) {
		if (childPosition==0)
            return extendedOffset + ChildType.ActionTweet.ordinal();


		final boolean hasQuotedChild;
		if (settings.showLocation && touit.getLocation()!=null) {
			hasQuotedChild = true;
		} else {
			hasQuotedChild = false;
		}
		final int childrenOffset = hasQuotedChild ? 2 : 1;
		if (childPosition==1 && hasQuotedChild) {
			return defaultType;
		} else if (childPosition==childrenOffset+getLoadedTouits(touit).getCount()) {
			return extendedOffset + ChildType.ConversationButton.ordinal();
		}
		return extendedOffset + ChildType.ConversationTweet.ordinal();
	}

	/**
	 * Picks the tweet a child row draws. The parent is used for the action row, the location row,
	 * the conversation button, any position past the conversation, and when there is no
	 * conversation. Conversation tweets are read at position minus the offset, so in the example
	 * above position 3 reads index 1 and position 5 gets the parent. A position counts as last
	 * from itemCount - 1 onward, and each child is drawn with the expandable background and theme
	 * 0.
	 */
	static void bindChild(final TouitDrawContext<TouitTweet> drawContext, final int position, final int itemCount, final TouitTweet parentTouit, final ViewTouitSettings settings, final int extendedOffset) {
		final TouitTweet child;
		if (position>0) {
			final boolean hasQuotedChild;
			if (settings.showLocation && parentTouit.getLocation()!=null) {
				hasQuotedChild = true;
			} else {
				hasQuotedChild = false;
			}
			final int childrenOffset = hasQuotedChild ? 2 : 1;
			if (position==1 && hasQuotedChild) {
				child = parentTouit;
			} else {
                final LoadedTouits conversation = getLoadedTouits(parentTouit);
                if (conversation == emptyTouits) {
                    child = parentTouit;
                } else {
                    final int conversationPos = position-childrenOffset;
                    if (conversationPos < conversation.getCount())
                        child = (TouitTweet) conversation.get(conversationPos);
                    else
                        child = parentTouit;
                }
			}
		} else {
			child = parentTouit;
		}
		drawContext.setFirst(position==0);
		drawContext.setLast(position>=(itemCount-1));

		drawContext.setTouit(child, 0, settings.resolveColor(ViewTouitSettings.ColorRole.ExpandableBg, 0), extendedOffset, settings.getTheme(0));
	}

	/**
	 * Placeholders have no children. The count must match the positions used by getChildViewType
	 * and bindChild; for example, a location row and a three-tweet conversation give 1 + 4 + 1 = 6
	 * rows, at positions 0 to 5.
	 */
	static int countChildren(final TouitTweet touit, final ViewTouitSettings settings) {
		if (touit.isPlaceholder())
			return 0;
		int count = 1; // the action row is always there

        final LoadedTouits conversation = getLoadedTouits(touit);
        if (conversation != emptyTouits)
            count += conversation.getCount() + 1; // conversation tweets plus the conversation button

		if (settings.showLocation && touit.getLocation()!=null)
			count++;

		return count;
	}

	/**
	 * Tweet actions go through the single shared TweetActionHandler instance.
	 */
	@Override
	protected TouitActionHandler<TouitTweet, TwitterNetwork> getActionHandler() {
		return TweetActionHandler.getInstance();
	}

}
