/*
 * Shows one touit in detail inside a column fragment. bindViews looks up the child views, wires
 * clicks and a swipe tutorial shown at most a few times, then calls onContentReady to attach a
 * link movement method to the text. applyColors fills every view from getData().touit for a given
 * colour, rebuilding the picture previews (one PicturePreviewHolder each), the account line and
 * the map section. Button clicks go through onClick to setFilter, which hands the action to the
 * subclass's TouitActions, while link taps in the text go through SpanClickMovementMethod to
 * openUrl.
 */
package com.bridatra.touiteur.columns.fragments;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButton;

import androidx.core.view.ViewCompat;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.BrowserLauncher;
import com.bridatra.touiteur.ColumnEventListener;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.InternalPrefKey;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouitStreamFilter;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.TouiteurBrowser;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.UserColorsDatabase;
import com.bridatra.touiteur.columns.RestorableContext;
import com.bridatra.touiteur.columns.RestorableContextWebBrowser;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.AvatarCache;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.PictureLoader;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;
import com.bridatra.touiteur.touits.TouitActions;
import com.bridatra.touiteur.touits.TypefaceSpanPair;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.bridatra.widgets.MapWebView;
import com.bridatra.widgets.scroll.swipe.SwipeTouchListener;

import java.util.List;
import java.util.concurrent.Future;

/**
 * D ties a restorable context back to this fragment type, T is its touit and N the network type.
 * The fragment is also the one-shot layout listener for the button strip and the TouitStreamFilter
 * that decides which actions are offered and runs them.
 */
public abstract class BaseContextFragment<D extends RestorableContext<T, ? extends BaseContextFragment<D, T, N>>, T extends TimeStampedTouit<N>, N> extends BaseTouitFragment<D> implements ViewTreeObserver.OnGlobalLayoutListener, TouitStreamFilter<N>
{
	/**
	 * Static, so it is shared by every instance: the last positive measured width of a preview
	 * image. A preview parsed before any image was laid out can still ask for a thumbnail of a
	 * known size. 0 means no width has been measured yet.
	 */
	private static int cachedWidth = 0;
	
	private NetworkImageView touitImage;
	private TextView touitText;
	private TextView senderView;
	private TextView timeView;
	private TextView accountView;
	private View accountColor;
	protected TextView favoriteButton;
	private HorizontalScrollView contextButtons;
	private TextView replyButton;
	private View previewTitle;
	private LinearLayout previewsLayout;
	private TextView deleteButton;
	private TextView linkButton;
	private TextView shareButton;
	private TextView copyButton;
	private TextView muteButton;
	private TextView repliesButton;
	
	private MapWebView mapView;
	private View mapTitleLayout;
	private View zoomInButton;
	private View zoomOutButton;
	private TextView locationText;
	private View locationTitleSep;
	private View locationSep;
	
	/**
	 * Created lazily in onContentReady and kept, so repeated calls set the same instance again.
	 */
	private SpanClickMovementMethod movementMethod;

	protected BaseContextFragment()
	{
	}

	/**
	 * getData().touit may be null. Most callers in this class check for null before reading fields
	 * from it.
	 */
	protected final T getTouit() {
		return getData().touit;
	}

	public final boolean isOwnTouit() {
		if (getTouit() == null) return false;
		return getTouit().isOurOwn();
	}

	/**
	 * A missing touit counts as disabled. Otherwise only a touit that carries a geolocation is
	 * enabled.
	 */
	@Override
	public final boolean isEnabled()
	{
		if (getTouit()==null) return false;
		return getTouit().getGeoLocation()!=null;
	}

	@Override
	public void onDestroyView()
	{
		// The map web view is destroyed and the field cleared, so a second call does not destroy
		// it twice. The layout listener is removed too, because onGlobalLayout only unregisters
		// itself if a layout pass actually ran.
		if (mapView!=null) {
			mapView.destroy();
			mapView = null;
		}
		if (contextButtons!=null) {
			contextButtons.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		super.onDestroyView();
	}

	@Override
	protected void bindViews(View rootView)
	{
		// Each id looked up below must exist in the subclass layout, since the results are cast
		// and used without null checks.
		super.bindViews(rootView);

		locationTitleSep = rootView.findViewById(R.id.LocationTitleSep);

		touitImage = (NetworkImageView) rootView.findViewById(R.id.ImageFromTouit);
		touitText = (TextView) rootView.findViewById(R.id.TextTouitText);
		senderView = (TextView) rootView.findViewById(R.id.TextTouitSender);
		timeView = (TextView) rootView.findViewById(R.id.TextTouitTime);
		accountView = (TextView) rootView.findViewById(R.id.TextTouitAccount);
		accountColor = rootView.findViewById(R.id.AccountColor);
		contextButtons = (HorizontalScrollView) rootView.findViewById(R.id.ContextButtons);
		// Removed again in onGlobalLayout after the first pass, so the strip jumps to its right
		// end once per view creation.
		contextButtons.getViewTreeObserver().addOnGlobalLayoutListener(this);
		favoriteButton = (TextView) rootView.findViewById(R.id.ButtonExpFav);
		replyButton = (TextView) rootView.findViewById(R.id.ButtonExpReply);
		deleteButton = (TextView) rootView.findViewById(R.id.ButtonExpDel);
		linkButton = (TextView) rootView.findViewById(R.id.ButtonExpLink);
		shareButton = (TextView) rootView.findViewById(R.id.ButtonExpShare);
		copyButton = (TextView) rootView.findViewById(R.id.ButtonExpCopy);
		muteButton = (TextView) rootView.findViewById(R.id.ButtonExpMute);
		repliesButton = (TextView) rootView.findViewById(R.id.ButtonExpReplies);

		mapTitleLayout = rootView.findViewById(R.id.LayoutMapTitle);
		mapView = (MapWebView) rootView.findViewById(R.id.MapView);
		zoomInButton = rootView.findViewById(R.id.ImageZoomIn);
		zoomOutButton = rootView.findViewById(R.id.ImageZoomOut);
		locationText = (TextView) rootView.findViewById(R.id.TextLocation);
		locationSep = rootView.findViewById(R.id.TextLocationSep);

		previewsLayout = (LinearLayout) rootView.findViewById(R.id.LayoutPreviews);
		previewTitle = rootView.findViewById(R.id.LayoutPreviewTitle);

		View txtExpander = rootView.findViewById(R.id.ButtonExpTutorial);
		// scrollCount counts completed swipes and scrollBanner counts how often the tutorial was
		// shown. It is shown only while no swipe happened and fewer than two showings occurred.
		// For example, banner 1 shows it and stores 2, and the next bind hides it.
		final int scrollCount = InternalPrefKey.getPreferences().getInt(InternalPrefKey.ExpandableScrollTutorialSwiped);
		final int scrollBanner = InternalPrefKey.getPreferences().getInt(InternalPrefKey.ExpandableScrollTutorialCount);
		if (scrollCount <= 0 && scrollBanner < 2) {
			InternalPrefKey.getPreferences().putInt(InternalPrefKey.ExpandableScrollTutorialCount, scrollBanner + 1);
			txtExpander.setOnTouchListener(new SwipeTouchListener(txtExpander, new SwipeTouchListener.SwipeCallback() {
				@Override
				public final void onSwiped(View v) {
					// Detaching first stops a second swipe from running the hide and counter
					// update again.
					txtExpander.setOnTouchListener(null);
					// Posting to the next animation frame defers the hide and the scroll-back
					// until the swipe handling has returned.
					ViewCompat.postOnAnimation(contextButtons, new Runnable() {
						@Override
						public final void run() {
							// Hide the expander
							txtExpander.setVisibility(View.GONE);

							// Hide the expander forever
							int discoveryCount = InternalPrefKey.getPreferences().getInt(InternalPrefKey.ExpandableScrollTutorialSwiped);
							// Makes scrollCount positive, so the condition above hides the
							// expander in every later bind.
							InternalPrefKey.getPreferences().putInt(InternalPrefKey.ExpandableScrollTutorialSwiped, discoveryCount + 1);

							// scroll the horizontal list back to the start
							ObjectAnimator.ofInt(contextButtons, "scrollX", 0).setDuration(2000).start();
						}
					});
				}
			}));
		} else {
			txtExpander.setVisibility(View.GONE);
		}

		// Only these four views use this fragment as their click listener directly. The action
		// buttons are set up through setClickableText.
		touitImage.setOnClickListener(this);
		senderView.setOnClickListener(this);
		zoomInButton.setOnClickListener(this);
		zoomOutButton.setOnClickListener(this);

		setClickableText(favoriteButton);
		setClickableText(deleteButton);
		setClickableText(replyButton);
		setClickableText(linkButton);
		setClickableText(shareButton);
		setClickableText(copyButton);
		setClickableText(muteButton);
		setClickableText(repliesButton);

		applyRobotoSlab((TextView)rootView.findViewById(R.id.textTitleMedias));
		Touiteur.getFontManager().applyTo(settings.fontRegular, timeView);
		Touiteur.getFontManager().applyTo(settings.fontRegular, touitText);

		// Must run after touitText is bound, because it installs the movement method on that view.
		onContentReady();
	}

	/**
	 * A zero timestamp or an absent SocialApi.instance yields an empty string instead of a
	 * formatted epoch date. A touit must be present, which applyColors ensures before calling
	 * this.
	 */
	protected CharSequence formatDate(int colors) {
		final long when = getTouit().getDate();
		if (when != 0L && SocialApi.instance != null) {
			return DateUtils.formatDateTime(SocialApi.instance.context, when, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
		}
		return "";
	}

	/**
	 * A theme index past the formatter array falls back to formatter 0. For example, index 4 with
	 * three formatters uses formatters[0].
	 */
	protected CharSequence formatTouitText(int colors) {
		int themeIndex = settings.resolveThemeIndex(colors, false);
		return ViewTouitSettings.nameFormattersAlt[themeIndex < ViewTouitSettings.nameFormattersAlt.length ? themeIndex : 0].format(getTouit(), true, false, false, false);
	}

	@Override
	protected void applyColors(View rootView, int colors)
	{
		// Runs on each colour change and refills all content, so every call must fully reset what
		// it shows.
		super.applyColors(rootView, colors);
		mapTitleLayout.setBackgroundColor(colors);
		setContextBackground(locationTitleSep, colors);

		// In the two colour modes links get the link colour. In every other mode they take the
		// text colour and blend into the text.
		if ((settings.linkifyMode==UserPreferences.LinkifyMode.Color) || (settings.linkifyMode==UserPreferences.LinkifyMode.ColorUnderline)) {
			touitText.setLinkTextColor(settings.colorFor(ViewTouitSettings.ColorRole.Link, colors));
		} else {
			touitText.setLinkTextColor(settings.colorFor(ViewTouitSettings.ColorRole.Text, colors));
		}
		touitText.setTextColor(settings.colorFor(ViewTouitSettings.ColorRole.Text, colors));
		timeView.setTextColor(settings.colorFor(ViewTouitSettings.ColorRole.TimeText, colors));
		// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the base 15sp is scaled. For example, fontScale
		// 1.2 gives 18sp.
		touitText.setTextSize(2, settings.fontScale * 15.f);
		ViewTouitSettings.ColorStyle style = settings.styleForColor(colors);
		replyButton.setVisibility(isLoading() ? View.VISIBLE : View.GONE);
		styleButton(replyButton, R.drawable.ic_reply_white_24dp, colors, style);

		// With linkify off, onContentReady leaves the text without a movement method, so this
		// button becomes the way to reach the links.
		linkButton.setVisibility(settings.linkifyMode == UserPreferences.LinkifyMode.None ? View.VISIBLE : View.GONE);
		styleButton(linkButton, R.drawable.ic_link_white_24dp, colors, style);

		shareButton.setVisibility(isActive() ? View.VISIBLE : View.GONE);
		styleButton(shareButton, R.drawable.ic_share_white_24dp, colors, style);
		setButtonBackground(contextButtons, colors);

		// Cleared before the null check, so a missing touit leaves no stale previews from an
		// earlier bind.
		previewsLayout.removeAllViews();

		// Without a touit only these sections are hidden before returning. The text, sender, time
		// and delete/replies buttons keep whatever they showed before.
		if (getTouit()==null) {
			mapTitleLayout.setVisibility(View.GONE);

			previewTitle.setVisibility(View.GONE);

			accountView.setVisibility(View.GONE);
			accountColor.setVisibility(View.GONE);

			return;
		}

		settings.setTouitTextSimple(touitText, getTouit().getDisplayText(), false);

		// Delete and replies are offered only when the subclass's TouitActions accept that action
		// for this touit.
		deleteButton.setVisibility(acceptTouit(TouitActions.TouitAction.DELETE, getTouit()) ? View.VISIBLE : View.GONE);
		styleButton(deleteButton, R.drawable.ic_delete_white_24dp, colors, style);

		repliesButton.setVisibility(acceptTouit(TouitActions.TouitAction.REPLIES, getTouit()) ? View.VISIBLE : View.GONE);
		styleButton(repliesButton, R.drawable.ic_call_merge_white_24dp, colors, style);
		styleButton(copyButton, R.drawable.ic_content_copy_white_24dp, colors, style);
		styleButton(muteButton, R.drawable.ic_visibility_off_white_24dp, colors, style);

		CharSequence touitName = formatTouitText(colors);
		senderView.setText(touitName);

		timeView.setText(formatDate(colors));

		// The receiving account is shown only when at least two accounts are authorised for this
		// network. With one account it is implied.
		if (AccountRegistry.getInstance().countAuthorizedForNetwork(getTouitClass()) < 2) {
			accountView.setVisibility(View.GONE);
			accountColor.setVisibility(View.GONE);
		} else {
			accountView.setVisibility(View.VISIBLE);
			accountView.setTextColor(settings.colorFor(ViewTouitSettings.ColorRole.TimeText, colors));
			TypefaceSpanPair sp = new TypefaceSpanPair(new FontManager.FontFamily[] {settings.fontRegular, FontManager.FontFamily.robotoSlab});
			String name = getTouit().getReceiverAccount().getUserName();
			SpannableString ss;
			if (TextUtils.isEmpty(name))
				ss = new SpannableString("");
			else {
				ss = new SpannableString(Touiteur.appContext.getString(R.string.context_account, name));
				// postCmd is where the name sits in the formatted string. The text before and
				// after it gets the regular font and the name gets slab. For example, a 12-char
				// string with a 5-char name at 4 spans 0–4, 4–9 and 9–12. A name at position 0
				// skips the leading span.
				int postCmd = ss.toString().indexOf(name);
				if (postCmd>0)
					TypefaceSpanPair.applySpan(ss, sp.spans[0], 0, postCmd);
				TypefaceSpanPair.applySpan(ss, sp.spans[1], postCmd, postCmd + name.length());
				if (postCmd + name.length()<ss.length())
					TypefaceSpanPair.applySpan(ss, sp.spans[0], postCmd + name.length(), ss.length());
			}
			accountView.setText(ss);
			// A stored colour of 0 means none was chosen, so the default account colour is used,
			// then brightened by 50.
			int accountColor = UserColorsDatabase.getInstance().getColor(getTouit().getReceiverAccount());
			if (accountColor==0) accountColor= Account.DEFAULT_COLOR;
			accountColor = AppUtils.brighten(accountColor, 50);

			this.accountColor.setBackgroundColor(accountColor);
			this.accountColor.setVisibility(View.VISIBLE);
		}

		// picture preview
		List<URLSpan> previewUrls = ImageUrlParser.getPreviewSpans(getTouit(), false);
		if (previewUrls.isEmpty()) {
			previewTitle.setVisibility(View.GONE);
		} else {
			previewTitle.setVisibility(View.VISIBLE);
			previewTitle.setBackgroundColor(colors);
			int i = 0;
			for (URLSpan us : previewUrls) {
				ViewGroup previewView = (ViewGroup) settings.activity.getLayoutInflater().inflate(R.layout.context_picture, previewsLayout, false);
				// The holder is not stored. It stays reachable through the click listeners it sets
				// on the row's views.
				new PicturePreviewHolder(previewView, us, i++, colors);

				if (us instanceof StringSpanInfo) {
					StringSpanInfo ssi = (StringSpanInfo) us;
					// The play badge appears only for StringSpanInfo spans whose tooltip or URL
					// marks video, gif, HLS playlist or animation content.
					if (ssi.tooltip != null && (ssi.tooltip.contains(".mp4")
							|| ssi.tooltip.contains("gif")
							|| ImageUrlParser.isVideoUrl(us.getURL())
							|| ssi.tooltip.contains(".m3u8") // m3u playlists
							|| ImageUrlParser.isAnimationUrl(us.getURL())
					)) {
						previewView.findViewById(R.id.PlayBtn).setVisibility(View.VISIBLE);
					}
				}

				previewsLayout.addView(previewView);
			}
		}


		touitImage.setVisibility(settings.hideAvatars ? View.GONE : View.VISIBLE);
		if (!settings.hideAvatars) {
			AvatarCache.getInstance().showAvatar(getTouit().getSender(), touitImage);
		}

		// The section is hidden when geolocation display is off, or when the touit has neither
		// coordinates nor a place name. Inside it, the place text and the map show independently,
		// and the separator shows only when both do.
		if (!settings.showGeoLocation
				|| (getTouit().getGeoLocation()==null && TextUtils.isEmpty(getTouit().getPlace()))) {
			mapTitleLayout.setVisibility(View.GONE);
		} else {
			mapTitleLayout.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(getTouit().getPlace()))
				locationText.setVisibility(View.GONE);
			else {
				locationText.setVisibility(View.VISIBLE);
				locationText.setText(getTouit().getPlace());
				setNameColor(locationText, colors);
			}
			GeoLocation location = getTouit().getGeoLocation();
			if (location==null) {
				mapView.setVisibility(View.GONE);
			} else {
				mapView.setVisibility(View.VISIBLE);
				mapView.showLocation(location.latitude, location.longitude, "file:///android_asset/map_marker.png");
			}
			if (location!=null && !TextUtils.isEmpty(getTouit().getPlace())) {
				locationSep.setVisibility(View.VISIBLE);
				setContextBackground(locationSep, colors);
			} else {
				locationSep.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Clicks are ignored without a touit. Action views map to a TouitAction, while the zoom
		// buttons drive the map directly.
		if (getTouit()==null) return;

		if (v == touitImage || v == senderView) {
			setFilter(TouitActions.TouitAction.SHOW_PROFILE);
		} else if (v == favoriteButton) {
			setFilter(TouitActions.TouitAction.FAVORITE);
		} else if (v == replyButton) {
			setFilter(TouitActions.TouitAction.REPLY);
		} else if (v == deleteButton) {
			setFilter(TouitActions.TouitAction.DELETE);
		} else if (v == repliesButton) {
			setFilter(TouitActions.TouitAction.REPLIES);
		} else if (v == shareButton) {
			setFilter(TouitActions.TouitAction.SHARE);
		} else if (v == copyButton) {
			setFilter(TouitActions.TouitAction.CLIPBOARD);
		} else if (v == muteButton) {
			setFilter(TouitActions.TouitAction.MUTE);
		} else if (v == linkButton) {
			setFilter(TouitActions.TouitAction.LINKS);
		} else if (v == zoomInButton) {
			mapView.zoomIn();
		} else if (v == zoomOutButton) {
			mapView.zoomOut();
		}
	}

	/**
	 * Binds one inflated preview row: it styles the row, sets a title derived from the URL, and
	 * creates an ImageUrlParser that reports back here. It then loads the thumbnail and handles
	 * taps on the image and share button.
	 */
	final class PicturePreviewHolder implements View.OnClickListener, ImageUrlParser.UrlParseListener {
		private final URLSpan span;
		private final int index;
		private final TextView titleView;
		private final View titleSeparator;
		private final View buttonsLayout;
		private final TextView shareButton;
		private final TextView rotateLeftButton;
		private final TextView rotateRightButton;
		private final View previewTitleSeparator;
		private final NetworkImageView previewImage;
		/**
		 * Only the latest request is kept; setRequest cancels the one it replaces.
		 */
		private Future<?> request;
		private ImageLoader imageLoader;
		private ImageUrlParser<N> urlParser;

		protected PicturePreviewHolder(ViewGroup layout, URLSpan activeSpan, int i, int colors) {
			span = activeSpan;
			index = i;
			titleView = (TextView) layout.findViewById(R.id.PictureTitle);
			titleSeparator = layout.findViewById(R.id.PictureTitleSep);
			buttonsLayout = layout.findViewById(R.id.PictureButtons);
			shareButton = (TextView) layout.findViewById(R.id.PictureShare);
			rotateLeftButton = (TextView) layout.findViewById(R.id.PictureRotateLeft);
			rotateRightButton = (TextView) layout.findViewById(R.id.PictureRotateRight);
			previewTitleSeparator = layout.findViewById(R.id.PreviewTitleSep);
			previewImage = (NetworkImageView) layout.findViewById(R.id.LayoutPreview);

			ViewTouitSettings.ColorStyle style = settings.styleForColor(colors);

			setContextBackground(titleSeparator, colors);
			setContextBackground(previewTitleSeparator, colors);
			setButtonBackground(buttonsLayout, colors);
			styleButton(shareButton, R.drawable.ic_share_white_24dp, colors, style);
			setNameColor(titleView, colors);

			Touiteur touiteur = Touiteur.appContext;
			imageLoader = PictureLoader.getImageLoader();

			((ZoomButton)zoomInButton).setImageDrawable(UserPreferences.getInstance().getEnum(UserPreferences.DisplayTheme)== UserPreferences.ThemeMode.Light
					? settings.rowDrawable(R.drawable.ic_add_black_36dp, colors, false)
					: settings.rowDrawable(R.drawable.btn_plus_pressed, colors, false));
			((ZoomButton)zoomOutButton).setImageDrawable(UserPreferences.getInstance().getEnum(UserPreferences.DisplayTheme)== UserPreferences.ThemeMode.Light
					? settings.rowDrawable(R.drawable.ic_remove_black_36dp, colors, false)
					: settings.rowDrawable(R.drawable.btn_minus_pressed, colors, false));

			// The parser gets this holder as its listener, so onUrlParsed and setRequest are
			// called back on it.
			urlParser = new ImageUrlParser<N>(this, getTouit(), activeSpan.getURL());

			shareButton.setOnClickListener(this);
			rotateLeftButton.setOnClickListener(this);
			rotateRightButton.setOnClickListener(this);
			previewImage.setOnClickListener(this);

			applyLowercaseText(shareButton);
			applyLowercaseText(rotateLeftButton);
			applyLowercaseText(rotateRightButton);
			applyRobotoSlabTitle(locationText);
			applyRobotoSlabTitle(titleView);

			CharSequence label = null;
			if (activeSpan instanceof StringSpanInfo) {
				label = ((StringSpanInfo)activeSpan).text;
			}
			if (TextUtils.isEmpty(label) || label.length()==1) {
				label = activeSpan.getURL();
			}
			Uri pictureUri = Uri.parse(label.toString());
			StringBuilder sb = new StringBuilder(64);
			if (!TextUtils.isEmpty(pictureUri.getHost())) {
				if (pictureUri.getHost().startsWith("www.")) {
					sb.append(pictureUri.getHost().substring(4));
				} else {
					sb.append(pictureUri.getHost());
				}
			}
			if (!TextUtils.isEmpty(pictureUri.getPath())) {
				sb.append(pictureUri.getPath());
			}
			if (!TextUtils.isEmpty(pictureUri.getQuery())) {
				sb.append('?').append(pictureUri.getQuery());
			}

			titleView.setText(sb);
		}

		@Override
        public final <SN> void onUrlParsed(final ImageUrlParser<SN> parser, TimeStampedTouit<SN> parsedTouit, boolean isGif) {
			// Loading is skipped once the fragment is detached. The parser reference is still
			// dropped either way.
			if (getActivity() != null) {
				int width = previewImage.getMeasuredWidth();
				if (width>0) {
					cachedWidth = width;
				}

				// Before any preview has been measured, cachedWidth is 0 and the parser's default
				// width is requested instead.
				String thumbnailUrl = parser.getThumbnailUrl(cachedWidth == 0 ? ImageUrlParser.getDefaultWidth() : cachedWidth);
				previewImage.setImageUrl(thumbnailUrl, VolleySingleton.getInstance().imageLoader);
			}
			urlParser = null;
		}

		@Override
		public final void setRequest(Future<?> request) {
			Future<?> precedent = this.request;
			if (precedent != null) {
				// Cancelling with interruption means a newer request supersedes the previous one
				// rather than both running.
				precedent.cancel(true);
			}
			this.request = request;
		}

		@Override
		public final void onClick(View v) {
			if (v == previewImage) {
				// Without a network connection only a toast is shown. Otherwise the activity opens
				// the picture viewer at this row's index.
				if (!AppUtils.hasNetworkConnection()) {
					ToastUtils.showLongToast((TouiteurActivity) getActivity(), R.string.error_msg_no_connection);
				} else {
					((TouiteurActivity) getActivity()).showPicture(getTouit(), index);
				}
			} else if (v == shareButton) {
				CharSequence linkLabel = null;
				String linkUrl = null;
				// The URL comes from the span. The label becomes the share subject only when it
				// has more than one character.
				if (span instanceof StringSpanInfo) {
					linkUrl = span.getURL();
					linkLabel = ((StringSpanInfo)span).text;
				}
				if (TextUtils.isEmpty(linkUrl) || linkUrl.length()==1) {
					linkUrl = span.getURL();
				}

				Intent shareLink = new Intent(Intent.ACTION_SEND);
				shareLink.setType("text/plain");
				if (!TextUtils.isEmpty(linkLabel) && linkLabel.length()>1)
					shareLink.putExtra(Intent.EXTRA_SUBJECT, linkLabel);
				shareLink.putExtra(Intent.EXTRA_TEXT, linkUrl);
				// Checking resolveActivity first avoids launching a chooser when no app accepts a
				// text/plain send; a toast is shown instead.
				if (getActivity().getPackageManager().resolveActivity(shareLink, PackageManager.MATCH_DEFAULT_ONLY) == null)
					ToastUtils.showLongToast(getActivity(), R.string.err_share_not_available);
				else
					startActivity(Intent.createChooser(shareLink, getText(R.string.more_share)));
			}
		}

	}

	@Override
	protected final void onContentReady()
	{
		// Linkify off installs no movement method, so the spans in the text do not react to taps
		// or keys.
		if (settings.linkifyMode != UserPreferences.LinkifyMode.None) {
			if (movementMethod == null) {
				movementMethod = new SpanClickMovementMethod();
			}
			touitText.setMovementMethod(movementMethod);
		} else {
			touitText.setMovementMethod(null);
		}
	}

	/**
	 * Unless the internal-browser preference is set, the external launcher is tried first, with
	 * the span label as title when present. If that reports failure, the URL is opened internally:
	 * a ColumnEventListener activity receives a web-browser context through onColumnRemoved, and
	 * otherwise a TouiteurBrowser activity is started. A failure to start it is only logged.
	 */
	protected void openUrl(final URLSpan span) {
		String url = span.getURL();
		PlumeLog.logVerbose(BaseContextFragment.class, "clicked on url "+url);

		boolean handledUrl = false;
		if (!UserPreferences.getInstance().getBoolean(UserPreferences.InternalBrowser)) {
			PlumeLog.logDebug(BaseContextFragment.class, "Using external browser");
			Uri title = null;
			if (span instanceof StringSpanInfo) {
				StringSpanInfo ssi = (StringSpanInfo) span;
				if (!TextUtils.isEmpty(ssi.label))
					title = Uri.parse(ssi.label);
			}
			handledUrl = BrowserLauncher.openUrl(getActivity(), url, true, title);
		}

		if (!handledUrl) {
			if (getActivity() instanceof ColumnEventListener) {
				RestorableContextWebBrowser browser = new RestorableContextWebBrowser();
				browser.setUrl(url);
				((ColumnEventListener)getActivity()).onColumnRemoved(browser);
			} else if (getActivity() != null) {
				Intent browser = TouiteurBrowser.newIntent(url);
				try {
					getActivity().startActivity(browser);
				} catch (ActivityNotFoundException e) {
					PlumeLog.logWarning(BaseContextFragment.class, "Could not run internal browser for url "+url);
				}
			}
		}
	}

	@Override
	public final void setFilter(TouitActions.TouitAction action) {
		if (getTouit()!=null)
			getTouitActions().performAction(action, (TouiteurActivity) getActivity(), getTouit(), false);
	}

	@Override
	public final boolean acceptTouit(TouitActions.TouitAction action, TimeStampedTouit<N> touit) {
		// Shown buttons and the actions themselves are decided by the same network-specific
		// TouitActions.
		return getTouitActions().isActionAvailable(action, touit);
	}

	/**
	 * Each subclass supplies the action set for its own touit and network types.
	 */
	protected abstract TouitActions<T,N> getTouitActions();
	
	@Override
	protected abstract int getLayoutId();

	@Override
	public void onGlobalLayout() {
		// Unregistering first keeps the layout caused by the scroll from triggering this again.
		// The scroll reveals the rightmost buttons, and the tutorial swipe animates back to 0.
		contextButtons.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		contextButtons.fullScroll(View.FOCUS_RIGHT);
	}

	/**
	 * Sends link activations to openUrl, so the fragment's browser choice applies instead of
	 * URLSpan's own click handling.
	 */
	final class SpanClickMovementMethod extends LinkMovementMethod {
		/**
		 * When nothing is selected, a start position for this marker in the buffer moves the
		 * selection point to the end of the text.
		 */
		private final Object selectionMarker = new NoCopySpan.Concrete();

		@Override
		public final boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
					&& event.getRepeatCount() == 0) {
				// The visible text runs from scrollY to scrollY plus height minus vertical
				// padding. first and last are the character offsets of the lines at those edges.
				Layout layout = widget.getLayout();
				int padding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
				int areaTop = widget.getScrollY();
				int areaBot = areaTop + widget.getHeight() - padding;
				int lineTop = layout.getLineForVertical(areaTop);
				int lineBot = layout.getLineForVertical(areaBot);
				int first = layout.getLineStart(lineTop);
				int last = layout.getLineEnd(lineBot);

				int selStart = Selection.getSelectionStart(buffer);
				int selEnd = Selection.getSelectionEnd(buffer);

				int start = Math.min(selStart, selEnd);
				int end = Math.max(selStart, selEnd);

				if (start < 0) {
					if (buffer.getSpanStart(selectionMarker) >= 0) {
						end = buffer.length();
						start = end;
					}
				}

				// A selection wholly below the visible lines becomes MAX_VALUE and one wholly
				// above becomes -1. Both collapse start and end to one value.
				if (start > last) {
					end = Integer.MAX_VALUE;
					start = Integer.MAX_VALUE;
				}
				if (end < first) {
					end = -1;
					start = -1;
				}

				PlumeLog.logError(BaseContextFragment.class, "clicked on widget "+start+" to "+end);
				boolean handled = false;
				// An empty range leaves handled false, so the base implementation processes the
				// key.
				if (start == end) {
				} else {
					URLSpan[] url = buffer.getSpans(start, end, URLSpan.class);
					if (url.length != 0) {
						openUrl(url[0]);
						handled = true;
					} 
				}
				if (handled)
					return true;
			} 

			return super.onKeyDown(widget, buffer, keyCode, event);
		}

		@Override
		public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();

			// Only finger-up is handled. The touch point is converted to layout coordinates by
			// removing padding and adding scroll. For example, x=40 with left padding 16 and
			// scrollX 0 gives 24.
			if (action == MotionEvent.ACTION_UP) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				// The first URL span at the touched offset is opened and the event consumed.
				// Touches off any link fall through to LinkMovementMethod.
				URLSpan[] url = buffer.getSpans(off, off, URLSpan.class);
				if (url.length != 0) {
					openUrl(url[0]);
					return true;
				}
			}

			return super.onTouchEvent(widget, buffer, event);
		}

	}
}
