/*
 * Base row for timestamped posts: it binds the avatar, sender line, time, text, image previews, a
 * selection marker and an account color strip, and it routes clicks and long clicks on the avatar
 * and the row. setTouit fills the content, while applyStyle and applyTextColors color it.
 * isSelectionActive ties these together: while the row is expanded it brings in a shared accent
 * style, a black sender name and a visible selection marker. Subclasses supply the action handler
 * through getClickListener and may override showSender, which decides whether a private message
 * shows its recipient in place of its sender. onRecycle clears loaded images before the row is
 * reused.
 */
package com.bridatra.touiteur.touits;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.helpers.ReplyRecipients;
import com.bridatra.touiteur.widgets.CustomTimelineImagePreviews;
import com.bridatra.widgets.TextViewWithSpannable;

public abstract class TweetTouitHolder<T extends TimeStampedTouit<?>> extends BaseTouitViewHolder<T> implements View.OnLongClickListener {

    protected final ImageView imageView;
    protected final CustomTimelineImagePreviews previewLayout;
    protected final TextView timeText;
    private final TextViewWithSpannable senderText;
    private final View accountColorView;
    private final ImageView selectedView;
    private final View expandedBottomLine;
    /**
     * When set, its ordered recipients are passed to the text formatter in setTouit; when null,
     * null is passed.
     */
    protected ReplyRecipients touitHelper;

    TweetTouitHolder(LayoutInflater inflater, ViewGroup parent, int layoutResId, ViewTouitSettings displaySettings) {
        super(inflater, parent, layoutResId, displaySettings);

        // The row and the avatar share one long-click handler, and onLongClick tells them apart by
        // comparing the view.
        itemView.setOnLongClickListener(this);

        final ImageView selectedView = (ImageView) itemView.findViewById(R.id.Selected);
        // Without selection support, the marker is removed from the layout and the field is left
        // null, so applyStyle skips it.
        if (!Touiteur.supportsSelection()) {
            ((ViewGroup) itemView).removeView(selectedView);
            this.selectedView = null;
        } else {
            this.selectedView = selectedView;
        }

        accountColorView = itemView.findViewById(R.id.AccountColor);
        expandedBottomLine = itemView.findViewById(R.id.expanded_bottom_line);
        imageView = (ImageView) itemView.findViewById(R.id.ImageFromTouit);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
        senderText = (TextViewWithSpannable) itemView.findViewById(R.id.TextTouitSender);
        timeText = (TextView) itemView.findViewById(R.id.TextTouitTime);

        previewLayout = (CustomTimelineImagePreviews) itemView.findViewById(R.id.LayoutPreview);

        final boolean newStyle = displaySettings.extendedPreviews;
        previewLayout.activity = displaySettings.asTouiteurHost();
        int newNb = newStyle ? R.layout.image_preview_extended : R.layout.image_preview_classic;
        // pictureCount holds the layout resource id last inflated into the preview container.
        // Inflation and the lookup of three previews and three badges happen only when the chosen
        // layout differs from it.
        if (newNb != previewLayout.pictureCount) {
            previewLayout.pictureCount = newNb;
            CustomTimelineImagePreviews.inflate(previewLayout.getContext(), previewLayout.pictureCount, previewLayout);

            previewLayout.previewViews[0] = (ImageView) previewLayout.findViewById(R.id.TweetPic01);
            previewLayout.previewViews[1] = (ImageView) previewLayout.findViewById(R.id.TweetPic02);
            previewLayout.previewViews[2] = (ImageView) previewLayout.findViewById(R.id.TweetPic03);
            previewLayout.videoBadges[0] = (ImageView) previewLayout.findViewById(R.id.TweetPicMediaMark01);
            previewLayout.videoBadges[1] = (ImageView) previewLayout.findViewById(R.id.TweetPicMediaMark02);
            previewLayout.videoBadges[2] = (ImageView) previewLayout.findViewById(R.id.TweetPicMediaMark03);
        }
    }

    @Override
    protected void applyTextColors(ViewTouitSettings.ColorStyle displaySettings, boolean highlight) {
        // Highlighted unread rows use the unread color for time, body and links and make both
        // texts bold; all other rows get the normal colors and fonts.
        if (highlight && touit.isUnread()) {
            int textColor = displaySettings.colorFor(ViewTouitSettings.ColorRole.UnreadText);
            timeText.setTextColor(textColor);
            touitText.setLinkTextColor(textColor);
            touitText.setTextColor(textColor);

            Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoBold, touitText);
            Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoBold, timeText);
        } else {
            int linkColor = displaySettings.resolveColor(ViewTouitSettings.ColorRole.Link, highlight);
            int textColor = displaySettings.colorFor(ViewTouitSettings.ColorRole.Text);
            int headerColor = displaySettings.colorFor(ViewTouitSettings.ColorRole.TimeText);

            timeText.setTextColor(headerColor);
            // In the Underline and None linkify modes, links take the plain text color; other
            // modes use the Link color resolved with the highlight flag.
            if (this.displaySettings.linkifyMode == UserPreferences.LinkifyMode.Underline
                    || this.displaySettings.linkifyMode == UserPreferences.LinkifyMode.None)
                touitText.setLinkTextColor(textColor);
            else
                touitText.setLinkTextColor(linkColor);
            touitText.setTextColor(textColor);

            Touiteur.getFontManager().applyTo(this.displaySettings.fontRegular, touitText);

            Touiteur.getFontManager().applyTo(FontManager.FontFamily.roboto, timeText);
        }
    }

    @Override
    protected void applyStyle(int baseColor, ViewTouitSettings.ColorStyle displaySettings, boolean listBackground, boolean applyScrollAnimation, boolean multiChoiceActive, boolean flag) {
        super.applyStyle(baseColor, displaySettings, listBackground, applyScrollAnimation, multiChoiceActive, flag);
        // The bottom line is optional in the layout. With a list background it is cleared;
        // otherwise it takes the separator color derived from baseColor.
        if (expandedBottomLine != null) {
            if (listBackground) {
                expandedBottomLine.setBackgroundDrawable(null);
            } else {
                expandedBottomLine.setBackgroundColor(this.displaySettings.colorFor(ViewTouitSettings.ColorRole.Separator, baseColor));
            }
        }

        if (touit != null) {
            // With selection active, the name formatter gets black in place of baseColor; the last
            // two format flags are true only for unread items during multi-choice.
            if (senderText != null)
                senderText.setText(this.displaySettings.nameFormatterFor(isSelectionActive() ? Color.BLACK : baseColor)
                        .format(touit,
                                false,
                                true,
                                multiChoiceActive && touit.isUnread(),
                                multiChoiceActive && touit.isUnread()));

            previewLayout.placeholderRes = this.displaySettings.pictureBackgroundFor(ViewTouitSettings.SpacingStyle.smallSpacing, baseColor);
            previewLayout.errorRes = this.displaySettings.pictureBackgroundFor(ViewTouitSettings.SpacingStyle.largeSpacing, baseColor);
        }

        if (selectedView != null) {
            // The marker drawable is requested only while selection is active; a null result
            // clears and hides the marker.
            Drawable d = isSelectionActive() ? this.displaySettings.drawableFor(ViewTouitSettings.BackgroundKind.contextIndicator, baseColor) : null;
            if (d == null) {
                selectedView.setImageDrawable(null);
                selectedView.setVisibility(View.GONE);
            } else {
                selectedView.setImageDrawable(d);
                selectedView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @return <code>true</code> if {@link ViewTouitSettings#expanded} and {@link #isExpanded()} are <code>true</code>
     */
    protected final boolean isSelectionActive() {
        return displaySettings.expanded && isExpanded();
    }

    @Override
    protected final ViewTouitSettings.ColorStyle getColorScheme(int baseColor) {
        if (isSelectionActive()) {
            // shared style instance, created on first use
            if (ViewTouitSettings.cachedStyle == null) {
                // The accent style is an inner instance tied to the ViewTouitSettings of the first
                // holder that reaches here, and every later selected holder reuses it.
                ViewTouitSettings.cachedStyle = displaySettings.new AccentStyle();
            }
            return ViewTouitSettings.cachedStyle;
        }
        return super.getColorScheme(baseColor);
    }

    @Override
    void setTouit(T touitTR, boolean condensed, boolean highlight) {
        super.setTouit(touitTR, condensed, highlight);

        // The time text follows the FancyTime preference.
        timeText.setText(SocialApi.formatTouitTime(UserPreferences.getInstance().get(UserPreferences.FancyTime), touitTR.getDate()));

        // avatar updates
        if (displaySettings.hideAvatars) {
            // Hiding avatars also clears the image, so no stale picture stays attached.
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        } else {
            User sender = touit.getSender();
            // With showSender on, a private item of our own shows the DM recipient. The else-if
            // runs only when this first test fails: an own direct message whose sender has no
            // picture uses the user of the receiving account. Both branches cast to TouitTweet.
            if (showSender() && touit.isPrivate()) {
                if (((TouitTweet) touit).isOurOwn())
                    sender = ((TouitTweet) touit).getDMRecipient();
            } else if (touit.getType() == TouitTweet.TOUIT_DIRECT && ((TouitTweet) touit).isOurOwn()
                    && TextUtils.isEmpty(sender.getPic(0))) {
                sender = AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount()).getUser();
            }

            // A stored picture URL is loaded through Glide at high priority with a cross-fade;
            // without one, a profile image URL built from the screen name is loaded. A null sender
            // loads nothing, but the view is still made visible.
            if (sender != null) {
                String url = sender.getPic(0);
                if (url != null && url.length() > 0) {
                    Glide.with(Touiteur.appContext).load(url)
                            .apply(new RequestOptions().placeholder(R.drawable.loading_image_placeholder).priority(Priority.HIGH))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageView);
                } else {
                    url = "https://twitter.com/"+sender.getScreenName()+"/profile_image?size=original";
                    Glide.with(Touiteur.appContext).load(url)
                            .apply(new RequestOptions().placeholder(R.drawable.loading_image_placeholder).priority(Priority.HIGH))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageView);
                }
            }
            imageView.setVisibility(View.VISIBLE);
        }

        // image previews
        if (condensed || !displaySettings.showPreview) {
            // Condensed rows and disabled previews both clear the preview strip.
            previewLayout.setTouit(null);
        } else {
            previewLayout.setTouit(touitTR);
        }

        // touit text
        boolean coloredBackground = isSelectionActive() || !condensed && getBackgroundColor(touitTR) != 0;
        // True only for a tweet whose quoted id is positive and which is not found in the local
        // database.
        boolean quoteMissing = touitTR instanceof TouitTweet
                && ((TouitTweet)touitTR).getQuotedStatusId()>0
                && TouitDatabase.getInstance().getTouitFromTable(TweetId.fromId(((TouitTweet)touitTR).getQuotedStatusId()), true)==null;
        // True whenever the item's mentions are empty.
        boolean originalTweetMissing = android.text.TextUtils.isEmpty(touitTR.getMentions());

        displaySettings.setTouitText(touitText, touitTR.getDisplayText(), coloredBackground, quoteMissing,
                touitHelper!=null ? touitHelper.getOrderedRecipients() : null, originalTweetMissing);

        // account color
        if (accountColorView != null) {

            // Condensed rows hide the strip. Full rows show it only when Twitter is connected and
            // the screen is not a profile; the strip takes the receiving account's color, uses
            // DEFAULT_COLOR when that is 0, and brightens it by 50.
            if (condensed) {
                accountColorView.setVisibility(View.GONE);
            } else {
                boolean showAccountColor = displaySettings.twitterConnected && !displaySettings.isProfileScreen();
                accountColorView.setVisibility(showAccountColor ? View.VISIBLE : View.GONE);
                if (showAccountColor) {
                    int accColor = ViewTouitSettings.appDefaults.getColor(touitTR.getReceiverAccount());
                    if (accColor == 0)
                        accColor = Account.DEFAULT_COLOR;
                    accountColorView.setBackgroundColor(AppUtils.brighten(accColor, 50));
                }
            }
        }
    }

    @Override
    final void onRecycle() {
        super.onRecycle();
        // Clearing the previews and the avatar keeps a recycled row from briefly showing the
        // previous item's images.
        previewLayout.setTouit(null);
        imageView.setImageBitmap(null);
    }

    @Override
    public final boolean isClickable() {
        return true;
    }

    @Override
    public boolean onTouitClick(View v) {
        // Avatar taps open the profile through the subclass's action handler, passing showSender;
        // taps on any other view go to the parent.
        if (touit != null && v == imageView) {
            getClickListener().performAction(TouitActions.TouitAction.SHOW_PROFILE, displaySettings.asTouiteurHost(), touit, showSender());
            return true;

        } else {
            return super.onTouitClick(v);
        }
    }

    /**
     * Returning false makes setTouit and getBackgroundColor keep the sender of private items
     * instead of switching to the DM recipient.
     */
    protected boolean showSender() {
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // Without a bound item or a host, long clicks are not consumed.
        if (touit == null || displaySettings.asTouiteurHost() == null)
            return false;

        if (v == imageView) {
            // An avatar long press needs a network connection. Offline, it shows a toast and
            // returns false; otherwise it returns the preview call's result, passing the sender's
            // first picture for both arguments.
            if (!AppUtils.hasNetworkConnection()) {
                ToastUtils.showLongToast(displaySettings.asTouiteurHost(), R.string.error_msg_no_connection);
                return false;
            }
            return displaySettings.asTouiteurHost().showPicturePreview(touit.getSender().getPic(0), touit.getSender().getPic(0));

        } else {
            // A long press on any other view opens the mute dialog and consumes the click.
            AppUtils.showMuteDialog(displaySettings.asTouiteurHost(), touit);
            return true;
        }
    }

    protected abstract TouitActions<T, ?> getClickListener();

    @Override
    protected int getBackgroundColor(T touit) {
        // The sender is resolved the same way as for the avatar, from the holder's touit field;
        // the parameter is only checked for null below.
        User sender = this.touit.getSender();
        if (showSender() && this.touit.isPrivate() && ((TouitTweet) this.touit).isOurOwn())
            sender = ((TouitTweet) this.touit).getDMRecipient();

        // The per-user color from the app defaults is tried first. If that is 0 and user colors
        // are on, a tweet's link color brightened by 20 is used. Otherwise the result is 0, which
        // setTouit reads as no colored background. Example: user color 0 and a nonzero link color
        // with useUserColors give the brightened link color.
        final int accColor = touit == null ? 0 : ViewTouitSettings.appDefaults.getColor(sender);
        if (accColor != 0)
            return accColor;

        if (touit instanceof TouitTweet && displaySettings.useUserColors) {
            TouitTweet twTouit = (TouitTweet) touit;
            if (twTouit.getColor_link() != 0)
                return AppUtils.brighten(twTouit.getColor_link(), 20);
        }
        return 0;
    }

}
