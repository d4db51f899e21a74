/*
 * Extends the shared expanded action row with Twitter buttons for retweet, follow, unfollow,
 * favourite, direct message and spam. Both setTouit and bindTouit lead to bindTweet, which runs
 * the parent binding and then sets the extra buttons from the tweet and the hosting activity. A
 * click is first offered to the parent's mapping and then matched against the Twitter buttons.
 * Actions go to the TouitActionHandlerTweet singleton, with a 500 ms gap required between
 * dispatches.
 */
package com.bridatra.touiteur.touits;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridatra.TextFormatter;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ProfileTwitter;
import com.bridatra.touiteur.R;

public class ViewChildTweetAction extends ViewChildTouitAction {
    private final Button retweetButton;
    private final Button followButton;
    private final Button unfollowButton;
    private final Button favoriteButton;
    private final Button messageButton;
    private final Button spamButton;

    /**
     * -1 makes the first click always pass the delay check.
     */
    long lastActionTime = -1;
    /**
     * Minimum milliseconds between two dispatched actions.
     */
    private final long clickDelay = 500;

    @Override
    void bindTouit(@NonNull TimeStampedTouit timeStampedTouit, int userColor, int bgColor, int accountColor, ViewTouitSettings.ColorStyle ctheme) {
        // Any touit bound through the parent path is cast to TouitTweet, so a non-tweet fails
        // here.
        this.bindTweet((TouitTweet) timeStampedTouit, userColor, bgColor, accountColor, ctheme);
    }

    @Override
    void setTouit(@NonNull Touit touit, int userColor, int bgColor, int accountColor, ViewTouitSettings.ColorStyle ctheme) {
        this.bindTweet((TouitTweet) touit, userColor, bgColor, accountColor, ctheme);
    }

    ViewChildTweetAction(@NonNull ViewTouitSettings settings, @NonNull LayoutInflater inflater, @NonNull ViewGroup root) {
        super(inflater, R.layout.list_item_twitter_expanded, root, settings);

        retweetButton = (Button) itemView.findViewById(R.id.ButtonExpRT);
        setupExpandableButton(retweetButton);
        followButton = (Button) itemView.findViewById(R.id.ButtonExpFollow);
        setupExpandableButton(followButton);
        unfollowButton = (Button) itemView.findViewById(R.id.ButtonExpUnFollow);
        setupExpandableButton(unfollowButton);
        favoriteButton = (Button) itemView.findViewById(R.id.ButtonExpFav);
        setupExpandableButton(favoriteButton);
        messageButton = (Button) itemView.findViewById(R.id.ButtonExpDM);
        setupExpandableButton(messageButton);
        spamButton = (Button) itemView.findViewById(R.id.ButtonExpSpam);
        setupExpandableButton(spamButton);

    }

    @Override
    void handleButtonClick(Button button) {
        super.handleButtonClick(button);
        // Follow and unfollow cast the activity to ProfileTwitter; bindTweet sets their flag from
        // profileMode, which is true only when the activity is a ProfileTwitter.
        if (button == retweetButton) {
            handleAction(TouitActionHandler.TouitAction.RETWEET);
        } else if (button == followButton) {
            ((ProfileTwitter) (mSettings.activity)).followUser(((TouitTweet) mTouit).getSender(), true);
        } else if (button == unfollowButton) {
            ((ProfileTwitter) (mSettings.activity)).followUser(((TouitTweet) mTouit).getSender(), false);
        } else if (button == favoriteButton) {
            handleAction(TouitActionHandler.TouitAction.FAVORITE);
        } else if (button == messageButton) {
            handleAction(TouitActionHandler.TouitAction.DIRECTMESSAGE);
        } else if (button == spamButton) {
            handleAction(TouitActionHandler.TouitAction.MARK_SPAM);
        }
    }

    void bindTweet(@NonNull final TouitTweet tweet, int userColor, int bgColor, int accountColor, ViewTouitSettings.ColorStyle ctheme) {
        super.bindTouit(tweet, userColor, bgColor, accountColor, ctheme);

        // The label flips between unfavourite and favourite from the tweet's current state, as the
        // icon does below.
        favoriteButton.setText(tweet.isFavorite() ? R.string.exp_unfav : R.string.exp_fav);

        // True only inside a ProfileTwitter screen whose user is not the tweet's sender.
        final boolean profileMode = mSettings.activity instanceof ProfileTwitter && !((ProfileTwitter) mSettings.activity).isUser(tweet.getSender());

        // Retweet is flagged off for protected or private tweets.
        updateExpandableButton(retweetButton, R.drawable.ic_repeat_white_24dp, userColor, ctheme, !tweet.isProtected() && !tweet.isPrivate());
        updateExpandableButton(followButton, R.drawable.ic_person_add_white_24dp, userColor, ctheme, profileMode);
        updateExpandableButton(unfollowButton, R.drawable.ic_person_outline_white_24dp, userColor, ctheme, profileMode);
        updateExpandableButton(favoriteButton, tweet.isFavorite() ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp, userColor, ctheme, tweet.getType() != 3);
        updateExpandableButton(messageButton, R.drawable.ic_forum_white_24dp, userColor, ctheme,  canMessagePrivately());
        // The spam flag is false for our own tweets.
        updateExpandableButton(spamButton, R.drawable.ic_report_white_24dp, userColor, ctheme, !isOurOwn());
    }

    @Override
    public boolean hasGeoTagging() {
        // Geotagging depends only on the tweet carrying a geolocation.
        return ((TouitTweet)mTouit).getGeoLocation() != null;
    }

    @Override
    public Class<TwitterNetwork> getNetworkType() {
        return TwitterNetwork.class;
    }

    @Override
    public boolean isPublic() {
        // A tweet whose type is 3 or that is protected counts as public only if it is our own or
        // its text matches TextFormatter's pattern. Every other tweet is public.
        return ((TouitTweet) mTouit).getType() == 3 || ((TouitTweet)mTouit).isProtected()
                ? isOurOwn() || TextFormatter.matcher(((TouitTweet) mTouit).getText()).find()
                : true;
    }

    @Override
    public boolean canMessagePrivately() {
        // Never for our own tweets. Outside a ProfileTwitter screen it is always allowed; inside
        // one, that activity's canDoDM decides for the sender.
        return !isOurOwn() && (
            !(mSettings.activity instanceof ProfileTwitter)
                    || ((ProfileTwitter)mSettings.activity).canDoDM(((TouitTweet)mTouit).getSender())
        );
    }

    @Override
    public boolean canReply() {
        return true;
    }

    @Override
    public void handleAction(@NonNull TouitActionHandler.TouitAction type) {
        // check click delay
        if (System.currentTimeMillis() - lastActionTime > clickDelay) {
            // The timestamp is updated only when an action is dispatched, so dropped clicks don't
            // extend the wait. Example: a click at 1000 ms is sent, one at 1300 ms is dropped (300
            // ≤ 500), and one at 1600 ms is sent (600 > 500).
            TouitActionHandlerTweet.getInstance().handleTouitAction(type, mSettings.getActivitySender(), (TouitTweet) mTouit, false);
            lastActionTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean canHandleAction(@NonNull TouitActionHandler.TouitAction type, @NonNull TimeStampedTouit timeStampedTouit) {
        // Delegates to the same singleton that handles the action, so availability and handling
        // agree.
        return TouitActionHandlerTweet.getInstance().canHandle(type, timeStampedTouit);
    }
}
