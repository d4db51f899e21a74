/*
 * A child row that embeds a full ViewTouitTweet and shares its item view. setTouit binds and
 * colours that tweet view before the base binding runs.
 */
package com.bridatra.touiteur.touits;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridatra.socialapi.twitter.TouitTweet;

public class ViewChildTweetTouit extends ViewChildTouit<TouitTweet> {
    private final ViewTouitTweet tweetView;

    /**
     * The private constructor lets the public one build the ViewTouitTweet first, so its itemView
     * and settings can be passed to super.
     */
    private ViewChildTweetTouit(@NonNull ViewTouitTweet viewTouitTweet) {
        super(viewTouitTweet.itemView, viewTouitTweet.mSettings);
        tweetView = viewTouitTweet;
    }

    public ViewChildTweetTouit(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup root, @NonNull ViewTouitSettings settings) {
        this(new ViewTouitTweet(layoutInflater, root, settings));
    }

    @Override
    public void setTouit(@NonNull final TouitTweet t, int userColor, int bgColor, int accountColor, ViewTouitSettings.ColorStyle touitTheme) {

        tweetView.bindTouit(t, true, false);
        tweetView.setupColors(userColor, touitTheme, true, false, true, false);
        // The base binding runs after the embedded tweet view has been bound and coloured.
        super.setTouit(t, userColor, bgColor, accountColor, touitTheme);
    }

    @Override
    void handleButtonClick(Button button) {
    }
}
