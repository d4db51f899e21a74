/*
 * Shows a single conversation button for a tweet row. Tapping it asks TweetTouitActions to run the
 * CONVERSATION action on the tweet that the parent class's bind last stored.
 */
package com.bridatra.touiteur.touits;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.R;

public final class ConversationViewHolder extends ExpandableTouitViewHolder<TouitTweet> {
	private final Button conversationButton;

	public ConversationViewHolder(ViewTouitSettings displaySettings, LayoutInflater inflater, ViewGroup parent) {
		super(inflater, R.layout.list_item_loadmorebutton, parent, displaySettings);

		conversationButton = (Button)itemView.findViewById(R.id.ButtonViewConversation);
		setupButton(conversationButton);
	}

	@Override
	final void handleButtonClick(Button button) {
		if (button==conversationButton) {
			// boundTouit is the tweet from the most recent bind, so a recycled row always acts on
			// the tweet it currently shows.
			TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.CONVERSATION, settings.asTouiteurHost(), boundTouit, false);
		}
	}

	@Override
	public final void bind(TouitTweet touitRow, int selectColor, int backgroundColor, int accountColor, ViewTouitSettings.ColorStyle colorStyle) {
		super.bind(touitRow, selectColor, backgroundColor, accountColor, colorStyle);
		// The button is styled against the row background colour and is never disabled.
		styleTextButton(conversationButton,	R.drawable.ic_launch_white_24dp,   backgroundColor, colorStyle, true);
	}

}
