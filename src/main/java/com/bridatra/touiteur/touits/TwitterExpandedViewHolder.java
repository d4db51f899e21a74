/*
 * Adds the Twitter buttons (retweet, follow, unfollow, favourite, direct message and spam) to the
 * expanded strip and supplies the parent's hooks for tweets. Every bind goes through bindTweet,
 * which lets the parent style the shared buttons before this class styles its own. All actions
 * except follow and unfollow, including those of the shared buttons, reach TweetTouitActions
 * through setFilter, which drops a click that comes within half a second of the last action.
 * Follow and unfollow instead call confirmFollow on the profile screen.
 */
package com.bridatra.touiteur.touits;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridatra.TextFormatter;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ProfileTwitter;
import com.bridatra.touiteur.R;

@SuppressWarnings("ConstantConditions")
public final class TwitterExpandedViewHolder extends ExpandedTouitViewHolder {
	private final Button favoriteButton, retweetButton, directMessageButton, spamButton, followButton, unfollowButton;

	/**
	 * Both bind overloads lead to bindTweet, so whichever signature the caller uses, the row is
	 * cast to TouitTweet and bound the same way.
	 */
	@Override
	final void bind(TimeStampedTouit touitRow, int selectColor, int backgroundColor, int accountColor, ViewTouitSettings.ColorStyle colorStyle) {
		bindTweet((TouitTweet)touitRow, selectColor, backgroundColor, accountColor, colorStyle);
	}

	@Override
	final void bind(HasMoreMarker touitRow, int selectColor, int backgroundColor, int accountColor, ViewTouitSettings.ColorStyle colorStyle) {
		bindTweet((TouitTweet)touitRow, selectColor, backgroundColor, accountColor, colorStyle);
	}

	TwitterExpandedViewHolder(ViewTouitSettings displaySettings, LayoutInflater inflater, ViewGroup parent) {
		super(inflater, R.layout.list_item_twitter_expanded, parent, displaySettings);

		retweetButton = (Button)itemView.findViewById(R.id.ButtonExpRT);
		setupButton(retweetButton);
		followButton = (Button)itemView.findViewById(R.id.ButtonExpFollow);
		setupButton(followButton);
		unfollowButton = (Button)itemView.findViewById(R.id.ButtonExpUnFollow);
		setupButton(unfollowButton);
		favoriteButton = (Button)itemView.findViewById(R.id.ButtonExpFav);
		setupButton(favoriteButton);
		directMessageButton = (Button)itemView.findViewById(R.id.ButtonExpDM);
		setupButton(directMessageButton);
		spamButton = (Button)itemView.findViewById(R.id.ButtonExpSpam);
		setupButton(spamButton);
	}

	@Override
	final void handleButtonClick(final Button button) {
		// The parent dispatches the shared buttons first and matches none of the buttons below, so
		// at most one action runs per click.
		super.handleButtonClick(button);

		// Follow and unfollow skip setFilter and its throttle. They cast settings.activity to
		// ProfileTwitter, the only screen where bindTweet enables them.
		if (button==retweetButton) {
			setFilter(TouitActions.TouitAction.RETWEET);
		} else if (button==followButton) {
			((ProfileTwitter)settings.activity).confirmFollow(((TouitTweet)boundTouit).getSender(), true);
		} else if (button==unfollowButton) {
			((ProfileTwitter)settings.activity).confirmFollow(((TouitTweet)boundTouit).getSender(), false);
		} else if (button==favoriteButton) {
			setFilter(TouitActions.TouitAction.FAVORITE);
		} else if (button==directMessageButton) {
			setFilter(TouitActions.TouitAction.DIRECTMESSAGE);
		} else if (button==spamButton) {
			setFilter(TouitActions.TouitAction.MARK_SPAM);
		}
	}

	private void bindTweet(final TouitTweet touitTweet, int selectColor, int backgroundColor, int accountColor, final ViewTouitSettings.ColorStyle colorStyle) {
		super.bind(touitTweet, selectColor, backgroundColor, accountColor, colorStyle);
		// The label follows the current favourite state, and the icon set below does too.
		favoriteButton.setText(touitTweet.isFavorite() ? (R.string.exp_unfav) : (R.string.exp_fav) );
		// The follow buttons are shown only on a Twitter profile screen and only for tweets whose
		// sender is not the owner of that profile. Follow and unfollow share this flag.
		boolean showFollow = settings.activity instanceof ProfileTwitter && !((ProfileTwitter)settings.activity).isProfileOf(touitTweet.getSender());

		// These buttons are styled with backgroundColor where the base class passes selectColor.
		styleTextButton(retweetButton,	  R.drawable.ic_repeat_white_24dp, backgroundColor, colorStyle, !touitTweet.isProtected() && !touitTweet.isPrivate());
		styleTextButton(followButton,	  R.drawable.ic_person_add_white_24dp, backgroundColor, colorStyle, showFollow);
		styleTextButton(unfollowButton,	  R.drawable.ic_person_outline_white_24dp, backgroundColor, colorStyle, showFollow);
		// Favourite is disabled for direct-message tweets; retweet, styled above, is disabled for
		// protected or private tweets.
		styleTextButton(favoriteButton,	  touitTweet.isFavorite() ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp, backgroundColor, colorStyle, touitTweet.getType()!=TouitTweet.TOUIT_DIRECT);
		// Direct message needs a tweet that is not our own and, on a profile screen, needs
		// areRetweetsHidden to return true for the sender.
		styleTextButton(directMessageButton, R.drawable.ic_forum_white_24dp, backgroundColor, colorStyle, !isOwnTouit() && (!(settings.activity instanceof ProfileTwitter) || ((ProfileTwitter)settings.activity).areRetweetsHidden(((TouitTweet)boundTouit).getSender())));
		// Spam reporting is offered only for tweets that are not our own.
		styleTextButton(spamButton,		R.drawable.ic_report_white_24dp, backgroundColor, colorStyle, !isOwnTouit());
	}

	@Override
	public final boolean isEnabled() {
		// The parent uses this for the map button, which is enabled only when the tweet has a
		// geolocation.
		return ((TouitTweet)boundTouit).getGeoLocation()!=null;
	}

	@Override
	public final Class<TwitterNetwork> getTouitClass() {
		// Tells the stream filter which network's touits this holder handles.
		return TwitterNetwork.class;
	}

	@Override
	public final boolean isActive() {
		// The parent uses this for the share button. It is allowed for tweets that are neither
		// direct nor protected, for our own tweets, or when TextFormatter's pattern finds a match
		// in the text.
		return (((TouitTweet)boundTouit).getType()!=TouitTweet.TOUIT_DIRECT && !((TouitTweet)boundTouit).isProtected())
				|| isOwnTouit() || TextFormatter.matcher(((TouitTweet)boundTouit).getText()).find();
	}

	// ignore action that happen too close from the previous one (500ms)
	long lastActionTime = -1;
	private final long actionThrottleDelay = 100*5;

	@Override
	public final void setFilter(final TouitActions.TouitAction filter) {
		// Example: with lastActionTime at -1, the first click always passes. A second click 300 ms
		// later gives 300 > 500, which is false, so that click is dropped. A click 600 ms after
		// the first runs and restarts the window.
		if (System.currentTimeMillis()-lastActionTime>actionThrottleDelay) {
			TweetTouitActions.getInstance().performAction(filter, settings.asTouiteurHost(), (TouitTweet)boundTouit, false);
			// The time is read after performAction returns, so the window starts once the action
			// has been dispatched.
			lastActionTime = System.currentTimeMillis();
		}
	}

	@Override
	public final boolean acceptTouit(final TouitActions.TouitAction filter, TimeStampedTouit data) {
		// The parent uses this for the mute button's enabled state.
		return TweetTouitActions.getInstance().isActionAvailable(filter, data);
	}

	@Override
	public final boolean isLoading() {
		// The parent enables the reply button from this value, so reply is always available for
		// tweets.
		return true;
	}

}
