/*
 * Binds one direct message into a list row, choosing a sent, transient-sent or received layout. It
 * wires the expanded row's links, delete and copy buttons, plus mute on received rows only, to
 * TweetTouitActions. bindTweet sets the touit and defers badge binding to a posted runnable. It
 * shows the links button only when the text has links outside ton.twitter.com, and toggles the
 * time label and date separator. onBind then opens or collapses the button strip from the expanded
 * and keepExpanded state. onTouitClick maps each button to its action and hands anything else to
 * the parent holder.
 */
package com.bridatra.touiteur.touits;

import android.graphics.Color;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.R;
import com.bridatra.widgets.HintedImageButton;

public final class TouitDmViewHolder extends TweetTouitHolder {

    /**
     * Container and text for the optional date header shown above the message.
     */
    private final View separatorDateRef;
    private final TextView separatorDate;

    /**
     * Strip holding the action buttons; onBind opens and collapses it.
     */
    private final View convButtonsRef;
    private final HintedImageButton deleteButton;
    private final HintedImageButton copyButton;
    private final HintedImageButton muteButton;
    private final ImageView bubbleArrow;
    private HintedImageButton linksButton;
    private TouitBadgeViews menuHelper;
    /**
     * Set by bindTweet and read by onBind to force the button strip's height open.
     */
    private boolean keepExpanded = false;

    /**
     * Both background overrides return the same expandable-row colour, whatever the data.
     */
    @Override
    protected final int getBackgroundColor(TimeStampedTouit data) {
        return getExpandableBackground();
    }

    @Override
    protected final int getBackgroundColor(HasMoreMarker data) {
        return getExpandableBackground();
    }

    /**
     * @param viewSource  Parent container where the view will be added
     * @param displaySettings settings to apply to the view
     */
    TouitDmViewHolder(LayoutInflater inflater, ViewGroup viewSource, ViewTouitSettings displaySettings, boolean showText, boolean recipient) {
        // With showText, recipient chooses between the transient sent layout and the normal sent
        // layout. Without showText the received layout is used.
        super(inflater, viewSource, showText ? (recipient ? R.layout.list_item_twitter_dm_sent_transient : R.layout.list_item_twitter_dm_sent) : R.layout.list_item_twitter_dm_recv, displaySettings);

        if (this.menuHelper == null) {
            // The badge helper is bound to the inflated row, so it can only be created after super
            // has inflated itemView.
            this.menuHelper = new TouitBadgeViews(this.itemView, displaySettings);
        }

        this.separatorDateRef = this.itemView.findViewById(R.id.separatorDate_ref);
        this.separatorDate = this.itemView.findViewById(R.id.separatorDate);

        this.convButtonsRef = this.itemView.findViewById(R.id.convButtons_ref);
        this.linksButton = this.itemView.findViewById(R.id.ButtonExpGetLinks);
        this.deleteButton = this.itemView.findViewById(R.id.ButtonExpDelete);
        this.copyButton = this.itemView.findViewById(R.id.ButtonExpCopy);
        // Kept in a local so the sent branch can detach it while muteButton stays final.
        final HintedImageButton muteButtonView = this.itemView.findViewById(R.id.ButtonExpMute);

        this.bubbleArrow = this.itemView.findViewById(R.id.bubbleArrow);
        // Sent messages drop the mute button; received messages keep it for the MUTE action.
        if (showText) {
            final ViewGroup muteButtonParent = (ViewGroup) muteButtonView.getParent();
            muteButtonParent.removeView(muteButtonView);
            this.muteButton = null;

            // Without avatars, the arrow's right margin is cleared and the other three margins are
            // kept.
            if (this.displaySettings.hideAvatars) {
                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.bubbleArrow.getLayoutParams();
                lp.setMargins(lp.leftMargin, lp.topMargin, 0, lp.bottomMargin);
                this.bubbleArrow.setLayoutParams(lp);
            }
        } else {
            this.muteButton = muteButtonView;
            this.muteButton.setOnClickListener(this);
        }

        this.linksButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.copyButton.setOnClickListener(this);
    }

    @Override
    public final boolean onTouitClick(View v) {
        // With no bound touit there is nothing to act on, so the parent's handling applies.
        if (this.touit == null) {
            return super.onTouitClick(v);
        }

        if (this.linksButton == v) {
            TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.LINKS, this.displaySettings.asTouiteurHost(), (TouitTweet) this.touit, false);
        } else if (this.deleteButton == v) {
            TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.DELETE, this.displaySettings.asTouiteurHost(), (TouitTweet) this.touit, false);
        } else if (this.copyButton == v) {
            TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.CLIPBOARD, this.displaySettings.asTouiteurHost(), (TouitTweet) this.touit, false);
        } else if (this.muteButton == v) {
            TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.MUTE, this.displaySettings.asTouiteurHost(), (TouitTweet) this.touit, false);
        } else {
            return super.onTouitClick(v);
        }
        // true reports the click as handled by one of the row buttons.
        return true;
    }

    @Override
    protected final TouitActions<TouitTweet, TwitterNetwork> getClickListener() {
        return TweetTouitActions.getInstance();
    }

    private int getExpandableBackground() {
        return this.displaySettings.colorFor(ViewTouitSettings.ColorRole.ExpandableBg, Color.TRANSPARENT);
    }

    @Override
    protected final void applyStyle(int baseColor, ViewTouitSettings.ColorStyle colorStyle, boolean namesInMultipleLine, boolean forceMiddleText, boolean forceSmallAvatar, boolean showPreview) {
        // DM rows always pass false for middle text, small avatar and preview, whatever the caller
        // asked. Only baseColor, colorStyle and namesInMultipleLine pass through.
        super.applyStyle(baseColor, colorStyle, namesInMultipleLine, false, false, false);
        if (this.linksButton != null) {
            // Each action icon comes from rowDrawable with the row's baseColor.
            this.linksButton.setImageDrawable(this.displaySettings.rowDrawable(R.drawable.ic_link_white_24dp, baseColor, false));
        }
        this.deleteButton.setImageDrawable(this.displaySettings.rowDrawable(R.drawable.ic_delete_white_24dp, baseColor, false));
        this.copyButton.setImageDrawable(this.displaySettings.rowDrawable(R.drawable.ic_content_copy_white_24dp, baseColor, false));
        if (this.muteButton != null) {
            this.muteButton.setImageDrawable(this.displaySettings.rowDrawable(R.drawable.ic_visibility_off_white_24dp, baseColor, false));
        }
    }

    public final void bindTweet(final TouitTweet touitTweet, CharSequence separatorMessage, final boolean displayTime, boolean keepExpandedState) {
        setTouit(touitTweet, false, false);
        // Badge binding is posted to the item view's queue, so it runs after this bind returns
        // rather than inside it.
        this.itemView.post((Runnable) () -> TouitDmViewHolder.this.bindMenu(touitTweet));
        this.keepExpanded = keepExpandedState;

        final StringUrlSpan text = touitTweet.getDisplayText();
        URLSpan[] urls = text.getSpans(0, text.length(), URLSpan.class);
        if (this.linksButton != null) {
            int linkCount = 0;
            // Only links outside ton.twitter.com count. For example, two URL spans of which one
            // contains that host give linkCount 1, so the button shows.
            if (urls != null && urls.length > 0) {
                for (URLSpan us : urls) {
                    if (us.getURL() != null && !us.getURL().contains("ton.twitter.com")) {
                        linkCount++;
                    }
                }
            }
            if (linkCount == 0) {
                // With no links, the row loses its long-click handler and the preview layout has
                // long click disabled.
                this.linksButton.setVisibility(View.GONE);
                this.itemView.setOnLongClickListener(null);
                this.previewLayout.setDisableLongClick(true);
            } else {
                this.linksButton.setVisibility(View.VISIBLE);
                this.itemView.setOnLongClickListener(this);
                this.linksButton.setOnClickListener(this);
            }
        }

        // The time label is hidden with GONE, not just emptied, when displayTime is false.
        this.timeText.setVisibility(displayTime ? View.VISIBLE : View.GONE);

        // A null separator hides the date header; any other text is shown in it.
        if (separatorMessage == null) {
            this.separatorDateRef.setVisibility(View.GONE);
        } else {
            this.separatorDateRef.setVisibility(View.VISIBLE);
            this.separatorDate.setText(separatorMessage);
        }
    }

    private void bindMenu(TouitTweet mergedTweet) {
        this.menuHelper.bindBadges(mergedTweet);
    }

    @Override
    public final void onBind() {
        super.onBind();

        boolean requestLayout = false;
        // requestLayout is set only when the strip's height actually changes, so a rebind in the
        // same state triggers no layout pass.
        if (this.expanded) {
            if (this.convButtonsRef.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                requestLayout = true;
            }
            this.convButtonsRef.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.convButtonsRef.setVisibility(View.VISIBLE);
        } else {
            if (this.convButtonsRef.getLayoutParams().height != 0) {
                requestLayout = true;
            }
            this.convButtonsRef.getLayoutParams().height = 0;
            // Height 0 plus INVISIBLE collapses the strip while keeping the view in the hierarchy.
            this.convButtonsRef.setVisibility(View.INVISIBLE);
        }
        // keepExpanded sets only the height to WRAP_CONTENT, after the change check. It changes
        // neither the visibility chosen above nor requestLayout.
        if (this.keepExpanded) {
            this.convButtonsRef.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (requestLayout) {
            this.convButtonsRef.requestLayout();
        }
    }

    @Override
    protected final boolean showSender() {
        return false;
    }
}
