/*
 * A child row holding one button that opens a tweet's conversation through
 * TouitActionHandlerTweet.
 */
package com.bridatra.touiteur.touits;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.R;

public class ViewChildTweetConv extends ViewChildTouit<TouitTweet> {

    private final Button conversationButton;

    public ViewChildTweetConv(@NonNull ViewTouitSettings settings, @NonNull LayoutInflater inflater, @NonNull ViewGroup root) {
        // Uses the load-more button layout, which must contain ButtonViewConversation.
        super(inflater, R.layout.list_item_loadmorebutton, root, settings);
        conversationButton = (Button) itemView.findViewById(R.id.ButtonViewConversation);
        setupExpandableButton(conversationButton);
    }

    @Override
    void handleButtonClick(Button button) {
        // Only the conversation button triggers anything; other buttons are ignored.
        if (button == conversationButton) {
            TouitActionHandlerTweet
                    .getInstance()
                    .handleTouitAction(
                            TouitActionHandler.TouitAction.CONVERSATION, mSettings.getActivitySender(),
                            mTouit,
                            false);
        }
    }

    @Override
    public void setTouit(@NonNull TouitTweet t, int userColor, int bgColor, int accountColor, ViewTouitSettings.ColorStyle touitTheme) {
        super.setTouit(t, userColor, bgColor, accountColor, touitTheme);
        // This row passes bgColor where the action rows pass userColor, and its button flag is
        // always true.
        updateExpandableButton(conversationButton, R.drawable.ic_launch_white_24dp, bgColor, touitTheme, true);
    }
}
