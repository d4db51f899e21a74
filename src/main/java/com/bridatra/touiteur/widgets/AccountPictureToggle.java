package com.bridatra.touiteur.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.pictures.AvatarCache;

/**
 * Widget for displaying and updating the Account picture.<br>
 * This widget has a {@link #greyLayout} that is used to make the image appear grayed out.<br>
 * This widget also has a {@link #selected} property that makes use of the existing {@link #greyLayout} to make the image appear highlighted.<br>
 * This widget can be set to show a placeholder which is used for all accounts of a network.<br>
 * The {@link #setClickable(boolean)} must be set to true, for the {@link #greyLayout} to be visible.<br>
 */
public class AccountPictureToggle extends RelativeLayout {

	/**
	 * {@link com.bridatra.socialapi.Account} object associated with the widget.<br>
	 * Can be null, which means no picture is to be shown.
	 */
	private Account<?> account;

	/**
	 * Displays the {@link #account}'s picture
	 */
	private NetworkImageView accountPic;

	/**
	 * Overlay for displaying harsh colors and pictures
	 */
	private View greyLayout;

	/**
	 * Shows the icon of the account's network
	 */
	private ImageView accountType;

	/**
	 * Set to true if this widget is to be highlighted
	 */
	public boolean selected;

	/**
	 * Widget will not be highlighted if set to false
	 */
	public boolean showHighlight = true;

	/**
	 * Used to update the highlight.<br>
	 */
	private final Runnable backgroundUpdater = new Runnable() {
		// Runs on the UI thread via setHighlighted. Selected shows the highlight corner (or
		// nothing when showHighlight is false); unselected shows the greyed overlay. With no
		// account the overlay is left as it was.
		@Override
		public final void run() {
			if (account!=null)
				greyLayout.setBackgroundResource(selected ? (showHighlight ? R.drawable.account_highlight_corner : android.R.color.transparent) : R.drawable.account_greyed);
		}
	};

	public AccountPictureToggle(Context context) {
		super(context);
		this.init(context);
	}

	public AccountPictureToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	/**
	 * Inflates the child views into this layout, then forces clickable to true, which runs
	 * updateView once the fields are bound.
	 */
	private void init(Context context) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.widget_img_account, this);
		accountPic = this.findViewById(R.id.account_pic);
		accountType = this.findViewById(R.id.account_type);
		greyLayout = this.findViewById(R.id.account_grey_layout);
		// Must come after the findViewById calls, because setClickable may call updateView, which
		// dereferences the child views.
		this.setClickable(true);
		updateView();
	}

	public Account<?> getAccount() {
		return this.account;
	}

	public void setAccount(Account<?> account) {
		this.account = account;
		updateView();
	}

	/**
	 * Picks the placeholder when no account is set; compared by identity with the network classes,
	 * so any other class or null gives the loading placeholder.
	 */
	private Class<? extends Object> networkType;

	/**
	 * Updates the view, based off of the internal field values<br>
	 * If account is null, then a placeholder icon is set, unless in edit mode.<br>
	 * The greyLayout id toggled. <br>
	 */
	private void updateView() {
		// The overlay is shown only while the widget is clickable, so a non-clickable toggle never
		// looks greyed or highlighted.
		if (account != null) {
			AvatarCache.getInstance().showAvatar(account.getUser(), accountPic);
			if (account instanceof FacebookAccount) {
				accountType.setVisibility(VISIBLE);
				accountType.setImageResource(R.drawable.facebook_ico);
				// Reapplies the stored selection state to the overlay after a new account is set.
				backgroundUpdater.run(); // ensure we're set correctly
			} else if (account instanceof TwitterAccount) {
				accountType.setVisibility(VISIBLE);
				accountType.setImageResource(R.drawable.twitter_ico);
				backgroundUpdater.run(); // ensure we're set correctly
			}
			greyLayout.setVisibility(isClickable() ? View.VISIBLE : View.GONE);
		} else {
			accountType.setImageBitmap(null);
			accountType.setVisibility(GONE);
			greyLayout.setVisibility(GONE);
			// The network placeholder is skipped in the layout editor.
			if (!this.isInEditMode()) {
				int avatarId = R.drawable.loading_image_placeholder;
				if (networkType == FacebookNetwork.class) {
					avatarId = R.drawable.avatar_facebook;
				} else if (networkType == TwitterNetwork.class) {
					avatarId = R.drawable.avatar_twitter;
				}
				accountPic.setDefaultImageResId(avatarId);
				// An empty URL makes the image view fall back to the default resource set just
				// above.
				accountPic.setImageUrl("", null);
			}
		}
	}

	/**
	 * Updates the highlight state and refreshes the background on the UI thread
	 */
	public final void setHighlighted(boolean highlighted, boolean showHigh) {
		// Fields are written on the calling thread; only the background update is posted to the UI
		// thread.
		selected = highlighted;
		showHighlight = showHigh;
		Touiteur.uiHandler.runOnUiThread(backgroundUpdater);
	}

	/**
	 * Clears the account and shows the placeholder of the given network.
	 *
	 * @param allAccounts network class whose placeholder is shown, or null for the default one.
	 */
	public void setAllAccounts(Class<? extends Object> allAccounts) {
		account = null;
		networkType = allAccounts;
		updateView();
	}

	@Override
	public void setClickable(boolean clickable) {
		// Skips the redraw when the state does not change.
		if(clickable != isClickable()){
			super.setClickable(clickable);
			updateView();
		}
	}
}
