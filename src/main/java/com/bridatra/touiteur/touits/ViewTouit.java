/*
 * Base list row holder for a touit, plus static helpers that map touits to integer view types and
 * build the matching holders. Small view types are ViewTouitType ordinals, 99 is a placeholder,
 * 100 to 199 are tweet child views and 200 upward are Facebook child views, each offset from its
 * base. bind only stores the touit and selection; each view state change re-derives the view type,
 * fetches its theme from the settings and applies text colours, text size and background.
 * Construction requires settings and applies their font to the text view, which a layout may lack.
 */
package com.bridatra.touiteur.touits;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.HasMoreTouit;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.twitter.SaveListTouit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouitUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences.LinkifyMode;
import com.belletec.recyclerview.BaseViewHolder;

public abstract class ViewTouit<T extends Touit> extends BaseViewHolder {

	/**
	 * Ordinals serve as view-type numbers, so reordering constants changes what getTouitType
	 * returns and what create decodes.
	 */
	public enum ViewTouitType {
		Tweet,
		TweetDMOurs, TweetDMOursTransient, TweetDMPeer,
		Facebook,
		HasMore,
		SaveList,
		Empty,
		;
	}

	protected T touit;
	protected boolean selected;

	protected final TextView textView;
	protected final ViewTouitSettings settings;

	ViewTouit(View view, ViewTouitSettings settings) {
		super(view);
		if (settings==null)
			throw new IllegalArgumentException("we need display settings!");
		this.settings = settings;
		this.textView = (TextView) itemView.findViewById(R.id.TextTouitText);
		Touiteur.getFontManager().applyTo(this.settings.font, this.textView);
	}
	
	ViewTouit(LayoutInflater inflater, ViewGroup parent, int layoutId, ViewTouitSettings settings) {
		// Inflates with attachToRoot false, so the parent's layout params apply but the list adds
		// the view itself.
		this(inflater.inflate(layoutId, parent, false), settings);
	}

	/**
	 * Subclasses may override; the base uses the settings' default type whatever the touit.
	 */
	protected int getViewType(T touit) {
		return settings.defaultViewType;
	}

	protected void applyTextColors(Theme theme, boolean selected) {
		if (textView!=null) {
			int linkColor = theme.colorFor(ViewTouitSettings.ColorRole.Link);
			int textColor = theme.colorFor(ViewTouitSettings.ColorRole.Text);

			// Underline and None modes draw links in the body text colour; other modes use the
			// link colour.
			if (settings.linkDisplayMode == LinkifyMode.Underline || settings.linkDisplayMode == LinkifyMode.None)
				textView.setLinkTextColor(textColor);
			else
				textView.setLinkTextColor(linkColor);

			textView.setTextColor(textColor);
		}
	}

	protected void applyTheme(int viewType, Theme theme, boolean opaqueBG, boolean drawCorner, boolean applyMargins, boolean hasActions) {
		if(textView!=null) {

			applyTextColors(theme, applyMargins);

			float ratioSize = settings.getTextSizeRatio();
			// Base size of 15sp scaled by the settings' ratio, so a ratio of 1.2 gives 18sp.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ratioSize*15);
		}
		// The background is rebuilt on every call from the actions and corner flags.
		itemView.setBackgroundDrawable(theme.buildDrawable(hasActions, drawCorner));
	}

	/**
	 * Only stores state; nothing is redrawn until the next view state change.
	 */
	void bind(T touit, boolean selected, boolean hasMoreAbove) {
		this.selected = selected;
		this.touit = touit;
	}

	protected Theme getTheme(int viewType) {
		return settings.getTheme(viewType);
	}

	@Override
	protected void onViewStateChanged() {
		super.onViewStateChanged();
		int viewType = getViewType(touit);
		Theme theme = getTheme(viewType);
		// Uses the base holder's isSelected(), no corner, and both margins and actions enabled.
		applyTheme(viewType, theme, isSelected(), false, true, true);
	}

	void clearState() {
	}

	@Override
	public String toString() {
		// Without a touit, falls back to the text view's content when there is one.
		return touit != null
				? super.toString() + "," + getClass().getSimpleName() + ":" + touit
				: super.toString() + "," + getClass().getSimpleName() + (textView==null ? "" : ":" + textView.getText());
	}

	public static int getTouitType(Touit touit, ViewOptions options) {
		if (touit instanceof TouitTweet) {
			TouitTweet tweet = (TouitTweet)touit;
			// Direct messages get their own types only in conversation view; elsewhere they are
			// plain Tweet rows. A pending message from the owner maps to TweetDMOursTransient.
			if (options.isConversationView() && tweet.isDirectMessage()) {
				if (tweet.isFromOwner()==false)
					return ViewTouitType.TweetDMPeer.ordinal();
				else if (tweet.pending)
					return ViewTouitType.TweetDMOursTransient.ordinal();
				else
					return ViewTouitType.TweetDMOurs.ordinal();
			}
			return ViewTouitType.Tweet.ordinal();
		} else if (touit instanceof TouitFacebook) {
			return ViewTouitType.Facebook.ordinal();
		} else if (touit instanceof HasMoreTouit) {
			return ViewTouitType.HasMore.ordinal();
		} else if (touit instanceof SaveListTouit) {
			return ViewTouitType.SaveList.ordinal();
		} else {
			return ViewTouitType.Empty.ordinal();
		}
	}

	public static ViewTouit<? extends Touit> create(LayoutInflater inflater, ViewGroup parent, int viewType, ViewTouitSettings settings) {
		// 99 is tested before the ordinal decode below, which would not accept it.
		if (viewType==99)
			return new PlaceholderTouitView(inflater, parent, settings);

		if (viewType<100) {
			ViewTouitType type = ViewTouitType.values()[viewType];
			switch (type) {
			case Tweet:
				return new ViewTouitTweet(inflater, parent, settings);
			case Facebook:
				return new FacebookTouitView(inflater, parent, settings);
			case Empty:
				return new EmptyTouitView(inflater, parent, settings);
			case HasMore:
				return new HasMoreTouitView(inflater, parent, settings);
			case SaveList:
				return new SaveListTouitView(inflater, parent, settings);
			case TweetDMOursTransient:
				// The two flags follow the enum split: ours and transient (true, true), ours
				// (true, false), peer (false, false).
				return new DirectMessageTouitView(inflater, parent, settings, true, true);
			case TweetDMOurs:
				return new DirectMessageTouitView(inflater, parent, settings, true, false);
			case TweetDMPeer:
				return new DirectMessageTouitView(inflater, parent, settings, false, false);
			default:
				break;
			}
		}
		
		// child view types: from 100 for tweets, from 200 for Facebook posts
		if (viewType<200) {
			// Subtracts the base to recover the child index, so 105 becomes tweet child 5 and 230
			// becomes Facebook child 30.
			return ViewTouitTweet.createChildView(inflater, parent, viewType-100, settings);
		} else {
			return FacebookTouitView.createChildView(inflater, parent, viewType-200, settings);
		}
	}

	public static int getTouitViewType(Touit touit, int childIndex, ViewTouitSettings settings) {
		if (touit instanceof TouitTweet) {
	        // Passes each network's base and the placeholder type 99; touits of other kinds return
	        // 0.
	        return ViewTouitTweet.getChildViewType((TouitTweet) touit, childIndex, settings, 100, 99);
		} else if (touit instanceof TouitFacebook) {
			return FacebookTouitView.getChildViewType((TouitFacebook) touit, childIndex, settings, 200, 99);
		} else {
			return 0;
		}
	}

	static void applyDecorations(TouitDrawContext drawContext, Touit touit, int offset, int position, ViewTouitSettings settings) {
		if (touit instanceof TimeStampedTouit<?>) {
			TimeStampedTouit<?> stamped = (TimeStampedTouit<?>) touit;
			// The account colour is shown only when enabled and more than one account exists.
			boolean hasAvatar = settings.showAccountColors && !settings.hasSingleAccount();
			int avatarId = 0;

			if (hasAvatar) {
				avatarId = ViewTouitSettings.appDefaults.getColor(stamped.getAccount());
				// A stored colour of 0 is replaced by the account default before alpha 50 is
				// applied.
				if (avatarId==0) avatarId=Account.DEFAULT_COLOR;
				avatarId = TouitUtils.applyAlpha(avatarId, 50);
			}
			if (touit instanceof TouitTweet)
				ViewTouitTweet.bindChild(drawContext, offset, position, (TouitTweet) touit, settings, avatarId);
			if (touit instanceof TouitFacebook)
				FacebookTouitView.bindChild(drawContext, offset, position, (TouitFacebook) touit, settings, avatarId);
		}
	}

	static int getTouitHeight(Touit touit, ViewTouitSettings settings) {
		// Counts child rows per touit; kinds without child views report 0.
		if (touit instanceof TouitTweet)
			return ViewTouitTweet.countChildren((TouitTweet)touit, settings);
		else if (touit instanceof TouitFacebook)
			return FacebookTouitView.countChildren((TouitFacebook)touit, settings);
		else return 0;
	}
	
	public final T getTouit() {
		return touit;
	}
}
