/*
 * Shared row behaviour for items that carry a date. Binding fills the relative time, avatar, image
 * previews, link text and account color strip. Color setup picks unread or normal text styling,
 * the separator and a selection indicator. Any pending avatar download is cancelled before a new
 * bind and on recycle, so a download started for an earlier item is dropped. Clicking the avatar
 * opens a profile through the subclass's action handler, and long clicks open a large avatar or a
 * link dialog. Subclasses choose through avatarIsPeer whether a private message shows the other
 * party's avatar.
 */
package com.bridatra.touiteur.touits;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.PlumeToaster;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurUtils;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.pictures.AvatarCache;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;
import com.bridatra.touiteur.widgets.CustomTimelineImagePreviews;
import com.bridatra.widgets.TextViewWithSpannable;

public abstract class ViewTouitTimestamped<T extends TimeStampedTouit<?>> extends ViewTouit<T> implements View.OnLongClickListener {
	/**
	 * Stays null on non-tablets, where the view is removed from the layout, so every use is
	 * null-checked.
	 */
	private final ImageView selectedIndicator;
	private final View accountColorView;
	private final NetworkImageView touitImage;
	private final TextViewWithSpannable senderText;
	private final View expandedBottomLine;
	protected final TextView time;
	private final CustomTimelineImagePreviews previewLayout;
	/**
	 * Set only for avatars loaded directly through Volley, which are gif URLs; other avatars go
	 * through AvatarCache. It is kept so that rebinding or recycling can cancel it.
	 */
	private ImageRequest avatarRequest;

	ViewTouitTimestamped(@NonNull LayoutInflater inflater, @NonNull ViewGroup root, @LayoutRes int id, @NonNull ViewTouitSettings settings) {
		super(inflater, root, id, settings);
		itemView.setOnLongClickListener(this);
		ImageView selectedIndicator = (ImageView) itemView.findViewById(R.id.Selected);
		if (!Touiteur.isTablet) {
			((ViewGroup) itemView).removeView(selectedIndicator);
			selectedIndicator = null;
		}
		this.selectedIndicator = selectedIndicator;
		accountColorView = itemView.findViewById(R.id.AccountColor); // may be null
		expandedBottomLine = itemView.findViewById(R.id.expanded_bottom_line); // may be null
		touitImage = (NetworkImageView) itemView.findViewById(R.id.ImageFromTouit);
		touitImage.setOnClickListener(this);
		touitImage.setOnLongClickListener(this);
		senderText = (TextViewWithSpannable) itemView.findViewById(R.id.TextTouitSender);
		time = (TextView) itemView.findViewById(R.id.TextTouitTime);
		previewLayout = (CustomTimelineImagePreviews) itemView.findViewById(R.id.LayoutPreview);
		previewLayout.setExtendedPreview(settings.isExtendedPreview, settings.getActivitySender());
	}

	@Override
	protected boolean canExpand() {
		return true;
	}

	@Override
	protected void setupTextColor(ViewTouitSettings.ColorStyle theme, boolean withUnreadStatus) {
		// Unread rows use the one UnreadText color for time, text and links, in bold. Otherwise
		// time, text and links get separate colors and the regular fonts.
		if (withUnreadStatus && mTouit.isUnread()) {
			final int newColor = theme.colorFor(ViewTouitSettings.ColorRole.UnreadText);
			time.setTextColor(newColor);
			text.setLinkTextColor(newColor);
			text.setTextColor(newColor);
			Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoBold, text);
			Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoBold, time);
		} else {
			final int colorLink = theme.resolveColor(ViewTouitSettings.ColorRole.Link, withUnreadStatus);
			final int colorText = theme.colorFor(ViewTouitSettings.ColorRole.Text);
			final int colorTime = theme.colorFor(ViewTouitSettings.ColorRole.TimeText);
			time.setTextColor(colorTime);
			// In Underline or None link modes, links take the plain text color. This leaves them
			// marked only by underline, or not at all.
			if (mSettings.linkmode == UserPreferences.LinkifyMode.Underline || mSettings.linkmode == UserPreferences.LinkifyMode.None)
				text.setLinkTextColor(colorText);
			else
				text.setLinkTextColor(colorLink);
			text.setTextColor(colorText);
			Touiteur.getFontManager().applyTo(mSettings.regularTextFont, text);
			Touiteur.getFontManager().applyTo(FontManager.FontFamily.roboto, time);
		}
	}

	@Override
	protected void setupColors(int bgColor, ViewTouitSettings.ColorStyle theme, boolean expanded, boolean mentionHighlight, boolean withUnreadStatus, boolean withBackgroundState) {
		super.setupColors(bgColor, theme, expanded, mentionHighlight, withUnreadStatus, withBackgroundState);

		if (expandedBottomLine!=null) {
			if (expanded) {
				// An expanded row drops the separator line; a collapsed row paints it with the
				// Separator color resolved against the row background.
				expandedBottomLine.setBackgroundDrawable(null);
			} else {
				expandedBottomLine.setBackgroundColor(mSettings.styleForColor(ViewTouitSettings.ColorRole.Separator, bgColor));
			}
		}

		if (mTouit != null) {
			if (senderText != null)
				senderText.setText(mSettings.getTouitNameFormatter(displayAsSelected()?Color.BLACK:bgColor).getFormattedText(mTouit, false, true, withUnreadStatus&&mTouit.isUnread(), withUnreadStatus&&mTouit.isUnread()));
			previewLayout.setExtendedPreviewTheme(mSettings.getBackgroundForBgColor(ViewTouitSettings.ThemeBackground.ExtendedPreviewLoading, bgColor),
				mSettings.getBackgroundForBgColor(ViewTouitSettings.ThemeBackground.ExtendedPreviewError, bgColor));
		}

		if (selectedIndicator!=null) {
			// The indicator appears only when the row is drawn as selected and the settings supply
			// a drawable for this background. Otherwise it is emptied and hidden.
			Drawable selectedDrawable = displayAsSelected() ? mSettings.getDrawableForBgColor(ViewTouitSettings.ThemeDrawable.SelectedIndicator, bgColor) : null;
			if (null == selectedDrawable) {
				selectedIndicator.setImageDrawable(null);
				selectedIndicator.setVisibility(View.GONE);
			} else {
				selectedIndicator.setImageDrawable(selectedDrawable);
				selectedIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	protected boolean avatarIsPeer() {
		return true;
	}

	protected boolean displayAsSelected() {
		// Selection changes the drawing only when the highlightSelected setting is on.
		return mSettings.highlightSelected && isSelected();
	}

	@Override
	protected ViewTouitSettings.ColorStyle getTouitTheme(int color) {
		if (displayAsSelected())
			return mSettings.getSelectedTheme();
		else
			return super.getTouitTheme(color);
	}

	@Override
	void bindTouit(@NonNull T touit, boolean isContextTouit, boolean hideContext) {
		super.bindTouit(touit, isContextTouit, hideContext);

		time.setText(TouitContext.generateTimeFromNow(UserPreferences.getInstance().getBoolean(UserPreferences.FancyTime), touit.getDate()));

		// Cancel the previous row's gif download before starting another, so its bitmap is not
		// painted into this reused row.
		if (avatarRequest != null) {
			avatarRequest.cancel();
			avatarRequest = null;
		}
		if (mSettings.HideAvatars) {
			touitImage.setImageDrawable(null);
			touitImage.setVisibility(View.GONE);
		} else {
			User user = mTouit.getSender();
			// With peer avatars, a private message that we sent shows the recipient's avatar
			// rather than our own.
			if (avatarIsPeer() && mTouit.isPrivate()) {
				TouitTweet touitCast = ((TouitTweet)mTouit);
				user = touitCast.isOurOwn() ? touitCast.getDMRecipient() : user;
			} else if (mTouit.getType() == 3 && ((TouitTweet)mTouit).isOurOwn() && TextUtils.isEmpty(user.getPic(0))) {
				user = AccountRegistry.getInstance().getAccountByUser(mTouit.getReceiverAccount()).getUser();
			}
			// URLs ending in "gif" are fetched as a bitmap with no size limit (max width and
			// height 0). An error clears the image. Every other URL goes through AvatarCache,
			// which is given the item's date.
			if (user.getPic(0).endsWith("gif")) {
				final ImageRequest mPublicImageRequest = new ImageRequest(user.getPic(0),
						new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap bitmap) {
								showBitmap(bitmap);
							}

							public void showBitmap(Bitmap bitmap) {
								touitImage.setImageBitmap(bitmap);
							}
						}, 0, 0, null,
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								touitImage.setImageResource(0);
							}
						});
				VolleySingleton.getInstance().requestQueue.add(mPublicImageRequest);
				avatarRequest = mPublicImageRequest;
			} else {
				AvatarCache.getInstance().getUserPicInView(user, touitImage, mTouit.getDate());
			}
			touitImage.setVisibility(View.VISIBLE);
		}
		// Image previews appear only on non-context rows and only when showPreview is on.
		// Otherwise the preview layout is cleared with null.
		final boolean showPinky = !isContextTouit && mSettings.showPreview;
		if (showPinky)
			previewLayout.setTouit(touit);
		else
			previewLayout.setTouit(null);

		// deletedContent is true when the item quotes a status (id > 0) that TouitDatabase cannot
		// return. For example, a quoted id of 42 with no stored tweet 42 gives true. Both flags
		// are handed to setLinkText.
		final boolean hasColor = displayAsSelected() || (!isContextTouit && getBackgroundColor(touit) != Color.TRANSPARENT);
		final boolean deletedContent = (touit instanceof TouitTweet && ((TouitTweet) touit).getQuotedStatusId()>0L && TouitDatabase.getInstance().getTouitForId(TweetId.fromId(((TouitTweet) touit).getQuotedStatusId()), true)==null);
		mSettings.setLinkText(text, touit.getDisplayText(), hasColor, deletedContent);

		if (accountColorView!=null) {
			if (isContextTouit) {
				accountColorView.setVisibility(View.GONE);
			} else {
				final boolean hideColor = !mSettings.showAccountColor || mSettings.hideAccountColor();
				accountColorView.setVisibility(hideColor ? View.GONE : View.VISIBLE);
				if (!hideColor) {
					// A stored color of 0 means none is set, so Account.DEFAULT_COLOR is used.
					// Either way the color is lightened by 50 before it paints the strip.
					int accountColor = ViewTouitSettings.UserColorDB.getUserColor(touit.getReceiverAccount());
					if (accountColor==0) accountColor = Account.DEFAULT_COLOR;
					accountColor = TouiteurUtils.generateLighterColor(accountColor, 50);
					accountColorView.setBackgroundColor(accountColor);
				}
			}
		}
	}

	@Override
	void recycle() {
		super.recycle();
		previewLayout.setTouit(null);
		// Clearing the NetworkImageView URL and cancelling the gif request keep a recycled row
		// from receiving a late avatar.
		touitImage.setImageUrl(null, VolleySingleton.getInstance().imageLoader);
		if (avatarRequest != null) {
			avatarRequest.cancel();
			avatarRequest = null;
		}
	}

	@Override
	protected boolean onViewClicked(View view) {
		if (mTouit != null) {
			if (view == touitImage) {
				// Tapping the avatar opens a profile. avatarIsPeer is passed along so the handler
				// can pick the peer of a private message.
				getActionHandler().handleTouitAction(TouitActionHandler.TouitAction.SHOW_PROFILE, mSettings.getActivitySender(), this.mTouit, avatarIsPeer());
				return true;
			}
		}
		return super.onViewClicked(view);
	}

	@Override
	public boolean onLongClick(View view) {
		if (mTouit != null && mSettings.getActivitySender() != null) {
			if (view == touitImage) {
				// Without a network connection, a long press on the avatar shows a toast and
				// returns false, leaving the event unconsumed. Long presses anywhere else open the
				// link dialog.
				if (!AppUtils.hasNetworkConnection()) {
					PlumeToaster.showLongToast(mSettings.getActivitySender(), R.string.error_msg_no_connection);
					return false;
				} else
					return mSettings.getActivitySender().showLargeImage(mTouit.getSender().getPic(0), mTouit.getSender().getPic(0));
			}
			AppUtils.showLinkDialog(mSettings.getActivitySender(), mTouit);
			return true;
		}
		return false;
	}

	@Override
	protected int getBackgroundColor(T touit) {
		// The user chosen here follows the same peer rule as avatar binding, so the background
		// matches the avatar shown.
		User user = mTouit.getSender();
		if (avatarIsPeer() && mTouit.isPrivate()) {
			TouitTweet touitCast = ((TouitTweet)mTouit);
			user = touitCast.isOurOwn() ? touitCast.getDMRecipient() : user;
		}
		return mSettings.getBackgroundColor(touit, user);
	}

	protected abstract TouitActionHandler<T, ?> getActionHandler();
}
