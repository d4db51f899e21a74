package com.bridatra.touiteur.touits;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.TouitHasMore;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.twitter.TouitSaveList;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.UrlHandler;
import com.belletec.recyclerview.ExpandableRecyclerView;

/**
 * Base for every touit row holder; settings are required and the text view may be absent from the
 * layout.
 */
public abstract class BaseTouitViewHolder<T extends HasMoreMarker> extends ExpandableRecyclerView.ExpandableViewHolder implements View.OnClickListener {
	protected final ViewTouitSettings displaySettings;
	protected final TextView touitText;

	BaseTouitViewHolder(View itemView, ViewTouitSettings settings) {
		super(itemView);
		if (settings==null) throw new IllegalArgumentException("we need display settings!");
		this.displaySettings = settings;
		touitText = (TextView)itemView.findViewById(R.id.TextTouitText);
		// Runs even if the layout has no TextTouitText view, so the font helper gets null then.
		Touiteur.getFontManager().applyTo(displaySettings.fontRegular, touitText);
		if (touitText != null && displaySettings.activity instanceof TouiteurActivity) {
			// a link tapped in the row goes through the app's routing; other taps reach the row
			touitText.setMovementMethod(new LinkMovementMethod() {
				@Override
				public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
					int offset = widget.getOffsetForPosition(event.getX(), event.getY());
					URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
					if (spans.length != 0 && event.getAction() == MotionEvent.ACTION_UP)
						UrlHandler.interpretLink((TouiteurActivity) displaySettings.activity, spans[0]);
					return spans.length != 0;
				}
			});
			touitText.setFocusable(false);
			touitText.setClickable(false);
			touitText.setLongClickable(false);
		}
	}

	BaseTouitViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId, ViewTouitSettings settings) {
		this(inflater.inflate(layoutId, parent, false), settings);
	}

	protected int getThemeColor(T touit) {
		return displaySettings.themeColor;
	}

	protected void applyTextColors(ViewTouitSettings.ColorStyle colorStyle, boolean locked) {
		if (touitText != null) {
			int textLinkColor = colorStyle.colorFor(ViewTouitSettings.ColorRole.Link);
			int textTextColor = colorStyle.colorFor(ViewTouitSettings.ColorRole.Text);
			// With Underline or None modes links take the plain text color.
			if (displaySettings.linkifyMode == UserPreferences.LinkifyMode.Underline || displaySettings.linkifyMode == UserPreferences.LinkifyMode.None) {
				touitText.setLinkTextColor(textTextColor);
			} else {
				touitText.setLinkTextColor(textLinkColor);
			}
			touitText.setTextColor(textTextColor);
		}
	}

	protected void applyStyle(int selectColor, ViewTouitSettings.ColorStyle colorStyle, boolean highlight, boolean isExpanded, boolean locked, boolean selected) {
		if (touitText != null) {
			applyTextColors(colorStyle, locked);
			// Text size is 15 sp times the font scale, e.g. scale 1.2 gives 18 sp.
			touitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, displaySettings.fontScale * 15.0F);
		}
		itemView.setBackgroundDrawable(colorStyle.buildDrawable(selected, isExpanded));
	}

	// true if we are in expandable mode
	protected boolean isExpandable;
	// the displayed touit
	protected T touit;
	// true if the row is shown highlighted
	protected boolean highlighted;

	void setTouit(T touit, boolean expandable, boolean highlight) {
		isExpandable = expandable;
		this.touit = touit;
		highlighted = highlight;
	}

	/**
	 * @return true if a touch on the row is handled by {@link #onTouitClick(View)}
	 */
	public boolean isClickable() {
		return false;
	}

	/** A row whose touch is handled expands and collapses. */
	@Override
	public boolean isExpandable() {
		return isClickable();
	}

	@Override
	public void onClick(View v) {
		onTouitClick(v);
	}

	/**
	 * A click on the row or one of its views: by default the list's group click (expand/collapse).
	 * @return true if the click was handled
	 */
	public boolean onTouitClick(View v) {
		return onViewClicked(v);
	}

	/**
	 * @return the background color of the row for this touit, 0 for none
	 */
	protected int getBackgroundColor(T touit) {
		return 0;
	}

	protected ViewTouitSettings.ColorStyle getColorScheme(int selectColor) {
		return displaySettings.styleForColor(selectColor);
	}

	@Override
	public void onBind() {
		super.onBind();
		// The theme color is used here as the select color.
		int selectColor = getThemeColor(touit);
		applyStyle(selectColor, getColorScheme(selectColor),
				highlighted, false, true, true);
	}

	@Override
	public String toString() {
		return touit!=null ? (super.toString()+","+getClass().getSimpleName()+":"+touit) : (super.toString()+","+getClass().getSimpleName()+(touitText==null ? "" : (":"+touitText.getText())));
	}

	public final T getTouit() {
		return touit;
	}

	public static final class TouitKind {
		/**
		 * getValues hands out a copy so callers cannot change the shared table.
		 */
		private static final int[] VALUES = new int[] {1, 2, 3, 4, 5, 6, 7, 8};

		public final static int TWEET = 1;
		public final static int OWN_PRIVATE_TWEET = 2;
		public final static int TRANSIENT_TWEET = 3;
		public final static int PRIVATE_TWEET = 4;
		public final static int FACEBOOK_TOUIT = 5;
		public final static int ACCOUNT_TOUIT = 6;
		public final static int SAVED_LIST = 7;
		public final static int OTHER_TOUIT = 8;

		public static int[] getValues() {
			return VALUES.clone();
		}

		protected TouitKind() { }
	}

	/**
	 * Get the ViewHolder type covering a HasMoreMarker
	 * @param data HasMoreMarker The touit being checked
	 * @param conversationDisplay TouitListManager The display holder
	 * @return The type index (TouitKind - 1)
	 */
	public static int getTouitType(HasMoreMarker data, TouitListManager conversationDisplay) {
		// Returns a zero-based index: the TouitKind value minus 1, e.g. a Facebook touit gives 4.
		int type = TouitKind.TWEET;
		if (data instanceof TouitTweet) {
			final TouitTweet tweet = (TouitTweet)data;
			// Private tweets get their own kinds only when the display has a location.
			if (conversationDisplay.hasLocation() && tweet.isPrivate()) {
				if (tweet.isOurOwn()) {
					if (tweet.isTransient) {
						type = TouitKind.TRANSIENT_TWEET;
					}
					else {
						type = TouitKind.OWN_PRIVATE_TWEET;
					}
				}
				else {
					type = TouitKind.PRIVATE_TWEET;
				}
			}
			else {
				type = TouitKind.TWEET;
			}
		} else if (data instanceof TouitFacebook) {
			type = TouitKind.FACEBOOK_TOUIT;
		} else if (data instanceof TouitHasMore) {
			type = TouitKind.ACCOUNT_TOUIT;
		} else if (data instanceof TouitSaveList) {
			type = TouitKind.SAVED_LIST;
		} else {
			type = TouitKind.OTHER_TOUIT;
		}
		return type-1;
	}

	/**
	 * Create a BaseTouitViewHolder bases on a view type
	 * @param inflater LayoutInflater Thread's inflater
	 * @param parent ViewGroup The parent viewGroup
	 * @param type Int The BaseTouitViewHolder type
	 * @return BaseTouitViewHolder The View holder
	 */
	public static BaseTouitViewHolder<? extends HasMoreMarker> create(LayoutInflater inflater, ViewGroup parent, int type, ViewTouitSettings settings) {
		// 99 is the map row, types from 100 to 199 are handled by TweetViewHolder
		if (type==99) {
			return new MapViewHolder(inflater, parent, settings);
		} else if (type<100) {
			// Indexes the kind table; a type of 8 through 98 throws
			// ArrayIndexOutOfBoundsException.
			int touitType = TouitKind.getValues()[type];
			if (touitType == TouitKind.PRIVATE_TWEET) {
				return new TouitDmViewHolder(inflater, parent, settings, false, false);
			}
			if (touitType == TouitKind.OWN_PRIVATE_TWEET) {
				return new TouitDmViewHolder(inflater, parent, settings, true, false);
			}
			if (touitType == TouitKind.TRANSIENT_TWEET) {
				return new TouitDmViewHolder(inflater, parent, settings, true, true);
			}
			if (touitType == TouitKind.TWEET) {
				return new TweetViewHolder(inflater, parent, settings);
			}
			if (touitType == TouitKind.FACEBOOK_TOUIT) {
				return new FacebookTouitHolder(inflater, parent, settings);
			}
			if (touitType == TouitKind.ACCOUNT_TOUIT) {
				return new LoadingTouitHolder(inflater, parent, settings);
			}
			if (touitType == TouitKind.SAVED_LIST) {
				return new SaveListTouitHolder(inflater, parent, settings);
			}
			if (touitType == TouitKind.OTHER_TOUIT) {
				return new EmptyViewHolder(inflater, parent, settings);
			}
		}
		if (type < 200) {
			// Reached for types 100 to 199 passed as 0 to 99.
			return TweetViewHolder.createHolder(inflater, parent, type-100, settings);
		} else {
			return FacebookTouitHolder.create(inflater, parent, settings);
		}
	}

	/**
	 * Get the height of a given BaseTouitViewHolder content
	 * @param data HasMoreMarker Touit content
	 * @param type Int The ViewHolder type
	 * @return Int The value computed by the matching holder, 0 for other rows
	 */
	public static int getItemHeight(HasMoreMarker data, int type, ViewTouitSettings settings) {
		if (data instanceof TouitTweet) {
			return TweetViewHolder.getItemViewType((TouitTweet)data, type, settings);
		} else if (data instanceof TouitFacebook) {
			return FacebookTouitHolder.getPreviewLimit((TouitFacebook)data, type, settings);
		}
		return 0;
	}

	static void bindContent(ExpandableTouitViewHolder viewHolder, HasMoreMarker data, int position, int count, ViewTouitSettings settings) {
		if (data instanceof TimeStampedTouit) {
			// The account color is skipped when Twitter is not connected or on a profile screen,
			// leaving 0.
			boolean misColor = !settings.twitterConnected || settings.isProfileScreen();
			int brightHomeColor = 0;
			if (!misColor) {
				int homeColor = ViewTouitSettings.appDefaults.getColor(((TimeStampedTouit)data).getReceiverAccount());
				// A zero account color falls back to the default, then is brightened by 50.
				brightHomeColor = AppUtils.brighten((homeColor ==0 ? Account.DEFAULT_COLOR : homeColor), 50);
			}
			if (data instanceof TouitTweet) {
				TweetViewHolder.fillHolder(viewHolder, position, count, (TouitTweet)data, settings, brightHomeColor);
			}
			if (data instanceof TouitFacebook) {
				FacebookTouitHolder.fillRowState(viewHolder, position, count, (TouitFacebook)data, settings, brightHomeColor);
			}
		}
	}
	static int getContentHeight(HasMoreMarker data, ViewTouitSettings settings) {
		if (data instanceof TouitTweet) {
			return TweetViewHolder.getConversationCount((TouitTweet)data, settings);
		} else if (data instanceof TouitFacebook) {
			return FacebookTouitHolder.getLayoutType((TouitFacebook)data, settings);
		}
		return 0;
	}

	/**
	 * No-op hook; subclasses release per-row state here.
	 */
	void onRecycle() {
	}
}
