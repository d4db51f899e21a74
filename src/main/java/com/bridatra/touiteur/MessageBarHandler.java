/*
 * Shows or hides a message bar view with fade animations, driven by MessageBar change
 * notifications. onMessagesChanged reads the message at the head of the bar's pending queue and
 * posts setMessage to the UI thread. setMessage compares against the text already shown, so the
 * view is touched only when that text actually changes.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public final class MessageBarHandler implements MessageBar.MessageBarListener {
    private final String tag = "MessageBar";
    private final View barView;
    private final TextView messageText;
    private final Animation showAnimation;
    private final Animation hideAnimation;

    private CharSequence pendingMessage;

    public MessageBarHandler(Context context, View view) {
        barView = view;
        if (barView == null)
            throw new NullPointerException("We need a view for the MessageBarHandler");

        messageText = view.findViewById(R.id.TextViewMessage);
        if (messageText == null)
            throw new NullPointerException("We need a text view for the MessageBarHandler");

        // Hidden until a first non-empty message arrives.
        barView.setVisibility(View.GONE);

        showAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        showAnimation.setDuration(500);
        hideAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        hideAnimation.setDuration(100);
    }

    public void setMessage(CharSequence message, boolean isVisible, boolean withAnimation) {
        if (TextUtils.isEmpty(message)) {
            // An empty or null message always means hide, whatever the caller asked.
            isVisible = false;
        }

        boolean messageChange = false;
        if (isVisible) {
            messageChange = !message.equals(pendingMessage);
            // For example, showing "A" on a hidden bar fades it in; then showing "B" only swaps
            // the text, and showing "B" again changes nothing.
            withAnimation &= TextUtils.isEmpty(pendingMessage); // disable animation if the bar is shown already
            pendingMessage = message;
        } else if (pendingMessage != null) {
            messageChange = true;
            pendingMessage = null;
        }

        if (messageChange) {
            if (!isVisible) {
                if (withAnimation) {
                    barView.startAnimation(hideAnimation);
                }
                // the bar fades out while it leaves the layout
                barView.setVisibility(View.GONE);
            } else {
                messageText.setText(pendingMessage);
                barView.setVisibility(View.VISIBLE);
                if (withAnimation)
                    barView.startAnimation(showAnimation);
            }
        }
    }

    @Override
    public void onMessagesChanged(MessageBar messageBar) {
        MessageBar.MessageEntry currentHead = messageBar.pending.peek();
        // Read before posting, so the UI thread shows the head as it was at notification time.
        final CharSequence message = currentHead != null ? currentHead.message : null;
        Touiteur.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMessage(message, !TextUtils.isEmpty(message), true);
            }
        });
    }
}
