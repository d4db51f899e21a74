/*
 * Shows one tweet in a context pane: setTouit stores the TouitTweet, and updateView fills the
 * views cached by setupView with the sender, the text, the background, the action buttons, a map,
 * the conversation thread and up to three picture previews. Preview slots fill asynchronously:
 * setPreviewImage starts an ImageUrlParser with the slot number as cookie, and the parser's
 * setPreview callback ignores results for a tweet no longer shown and posts view work to the UI
 * thread. Taps on links in the text go through InternalLinkHandler, which routes hashtags, user
 * names and other URLs differently. A rotation replaces the fragment with a fresh copy holding the
 * same tweet.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import androidx.fragment.app.FragmentTransaction;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.TextFormatter;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.widgets.MapWebView;

import java.security.InvalidParameterException;

import twitter4j.GeoLocation;

public class FragmentContextTweet extends FragmentContextTouit implements ImageUrlParser.ImageUrlParserMonitor {

	/**
	 * Created lazily the first time links are shown, then reused by later updates.
	 */
	private InternalLinkHandler mInternalLinks;
	/**
	 * Null until setTouit; most click handlers check it before acting.
	 */
	private TouitTweet mTouit;

	private ImageView preview1;
	private ImageView preview2;
	private ImageView preview3;
	private View previewTitle;

	private View mapView;
	private MapWebView map;
	private View mapTitle;

	private View convTitle;
	private ViewGroup convView;
	private TextView favorite;
	private View delete;
	private View delete_s;
	private View rt;
	private View rt_s;
	
	/**
	 * Orientation recorded at the last resume or change; compared in onConfigurationChanged to
	 * detect a rotation.
	 */
	private int mOrientation;

	public FragmentContextTweet() {
	}

	@Override
	public boolean isCompatible(Touit touit) {
		return touit instanceof TouitTweet;
	}

	@Override
	public boolean setTouit(TimeStampedTouit touit) {
		if (touit==null)
			throw new NullPointerException("We need a valid touit");
		if (!(touit instanceof TouitTweet))
			throw new InvalidParameterException("We need a TouitTweet"); 

		// Same tweet again: returns true without calling super, so nothing is redone.
		if (touit.equals(mTouit))
			return true;

		mTouit = (TouitTweet) touit;
		return super.setTouit(touit);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real orientation change rebuilds the fragment; other configuration changes only
		// reach super.
		if (mOrientation != newConfig.orientation) {
			mOrientation = newConfig.orientation;
			
			// Removing this fragment and adding a new one under the same container id and tag, in
			// one transaction, makes the layout inflate again for the new orientation;
			// commitAllowingStateLoss lets it commit even after state was saved.
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.remove(this);
			FragmentContextTweet replacement = new FragmentContextTweet();
			replacement.setTouit(mTouit);
			trans.add(getId(), replacement, getTag());
			trans.commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on each resume so the first change after resuming is compared against the
		// current orientation.
		mOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.contexttweet;
	}

	@Override
	protected void setupView(View v) {
		// Only looks up views and attaches listeners; no tweet data is read here, which is left to
		// updateView.
		favorite = (TextView) v.findViewById(R.id.ButtonExpFav);
		
		delete = v.findViewById(R.id.ButtonExpDel);
		delete_s=v.findViewById(R.id.ImageViewDel);
		
		previewTitle = v.findViewById(R.id.LayoutPreviewTitle);
		preview1 = (ImageView) v.findViewById(R.id.TweetPic01);
		preview2 = (ImageView) v.findViewById(R.id.TweetPic02);
		preview3 = (ImageView) v.findViewById(R.id.TweetPic03);

		mapView = v.findViewById(R.id.LayoutMap);
		
		mapTitle = v.findViewById(R.id.LayoutMapTitle);
		
		// The map and its zoom buttons are looked up inside mapView rather than the whole root.
		map=(MapWebView) mapView.findViewById(R.id.MapView);
		
		convTitle = v.findViewById(R.id.LayoutConvTitle);
		convView = (ViewGroup) v.findViewById(R.id.LayoutConversation);
		
		ImageButton zoomIn = (ImageButton) mapView.findViewById(R.id.ImageZoomIn);
		zoomIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				map.zoomIn();
			}
		});
		ImageButton zoomOut = (ImageButton) mapView.findViewById(R.id.ImageZoomOut);
		zoomOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				map.zoomOut();
			}
		});
		
		View reply = v.findViewById(R.id.ButtonExpReply);
		reply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mTouit!=null) {
					// For a type 3 message a reply opens a new private message to the sender;
					// every other type goes through TweetUtils.doReply.
					if (mTouit.getType()==3) {
						// the only state where we answer a DM is when we are going to
						// send a new DM
						getActivitySender().prepareToDM(mTouit.getTwitterAccount(), mTouit.getSenderScreenName(), null);
					} else {
						TweetUtils.doReply(getActivitySender(), mTouit);
					}
				}
			}
		});
		
		rt_s=v.findViewById(R.id.ImageViewRT);
		rt = v.findViewById(R.id.ButtonExpRT);
		rt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mTouit!=null) {
					// For type 3 messages this button quotes (with false) instead of retweeting.
					if (mTouit.getType()==3) {
						TweetUtils.doQuote(getActivity(), mTouit, false);
					} else {
						TweetUtils.doRetweet(getActivity(), mTouit);
					}
				}
			}
		});
		
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mTouit != null) TweetUtils.deleteTweet(mSettings.activity,mTouit);
			}
		});
		
		favorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mTouit != null) TweetUtils.doFavorite(getActivity(), mTouit);
			}
		});
		
		v.findViewById(R.id.largeAvatar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent touiteurProfileIntent = ProfileTwitter.getViewIntent(getActivity(), mTouit.getSenderScreenName());
				// Request code 2 is also the one pushURL uses when opening a profile.
				getActivity().startActivityForResult(touiteurProfileIntent, 2);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// The map is destroyed and nulled before super so it is released together with the view.
		if (map!=null) {
			map.destroy();
			map = null;
		}
		super.onDestroyView();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void updateView(View v) {
		// Nothing to draw without both a tweet and a root view.
		if (mTouit == null || v == null)
			return;

		assertSettings();

		TouiteurCache picCache = TouiteurCache.getInstance();

		picCache.getAvatarPicInView(mTouit, (ImageView) v.findViewById(R.id.largeAvatar), 64,
				mTouit.isShortTermSender());

		TextView senderView = (TextView) v.findViewById(R.id.TextTouitSender);
		senderView.setText(mSettings.touitNameBuilder.getFormattedText(mTouit));

		TextView textView = (TextView) v.findViewById(R.id.TextTouitText);
		
		// With links on, the spanned text is kept and InternalLinkHandler takes the touches;
		// otherwise toString() drops the spans and leaves plain text.
		if (mSettings.showLinks) {
			if (mInternalLinks==null)
				mInternalLinks = new InternalLinkHandler();
			if (mInternalLinks!=null) textView.setMovementMethod(mInternalLinks);
			textView.setText(mTouit.getDisplayText());
		} else {
			textView.setText(mTouit.getDisplayText().toString());
		}

		rt.setVisibility(mTouit.isProtected() ? View.GONE
				: View.VISIBLE);
		rt_s.setVisibility(mTouit.isProtected() ? View.GONE
				: View.VISIBLE);

		int linkColors;
		// Link colour is lightened (minimum 70) on a dark or non-light theme, and darkened by 40
		// on the light theme.
		if (mSettings.useDarkTheme || ! mSettings.useLightTheme) {
			linkColors = TouiteurUtils.GenerateLightColorWithMin(mTouit.getColor_link(), 70);
		} else {
			linkColors = TouiteurUtils.GenerateDarkColor(mTouit.getColor_link(), 40);
		}
        
		textView.setLinkTextColor(linkColors);
		textView.setTextColor(mSettings.defTextColor);

		View vl = v.findViewById(R.id.linearLayoutBG);
		GradientDrawable bg;
		
		// The gradient path builds a new drawable from getColorGradient; the other path recolours
		// the context_wrapper drawable with the tweet's background colour.
		if (mSettings.useGradient) { // Gradient.
			int[] colors = getColorGradient(mSettings.getBackgroundColor(mTouit));
			bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			bg.setCornerRadius(8);
		} else { // No gradient.
			bg = (GradientDrawable) getResources().getDrawable(R.drawable.context_wrapper);
			bg.setColor(mSettings.getBackgroundColor(mTouit));
		}
		
		vl.setBackgroundDrawable(bg);

		// All three slots are cancelled and hidden first so pictures of the previous tweet do not
		// linger; the loop below shows the ones that get a picture.
		picCache.cancelPictureForView(preview1);
		picCache.cancelPictureForView(preview2);
		picCache.cancelPictureForView(preview3);
		preview1.setVisibility(View.GONE);
		preview2.setVisibility(View.GONE);
		preview3.setVisibility(View.GONE);

		if (mTouit.getType()==3) {
			favorite.setVisibility(View.GONE);
		} else {
			favorite.setVisibility(View.VISIBLE);
			if (mTouit.isFavorite())
				favorite.setText(R.string.exp_unfav);
			else
				favorite.setText(R.string.exp_fav);
		}

		// Delete is shown only when the sender's screen name matches a registered Twitter account.
		if (AccountRegistry.getInstance().getAccountByScreenName(TwitterAccount.class, mTouit.getSenderScreenName()) != null) {
			delete.setVisibility(View.VISIBLE);
			delete_s.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.GONE);
			delete_s.setVisibility(View.GONE);
		}
		
		if (mTouit.getGeoLocation()==null) {
			mapView.setVisibility(View.GONE);
			mapTitle.setVisibility(View.GONE);
		}else {
			GeoLocation loc = mTouit.getGeoLocation();
			map.setLocation(loc.getLatitude(), loc.getLongitude(), "file:///android_asset/map_marker.png");
		
			mapView.setVisibility(View.VISIBLE);
			mapTitle.setVisibility(View.VISIBLE);
		}
		
		// A fresh ascending list is filled on each update, with at most maxThread entries.
		TouitList mThreadedTouits = new TouitList(TouitList.SortOrder.SORT_ASCENDING);
		TouitDatabase.getInstance().loadConversation(mThreadedTouits, mSettings.maxThread, mTouit);
		
		convView.removeAllViews();
		// The section shows when earlier tweets were loaded or the tweet has a valid reply-to;
		// only TouitTweet entries get a row, and a ViewChildTweetConv row for the current tweet
		// always closes it.
		if (mThreadedTouits.getReadSize()!=0 || !mTouit.getReplyto().isInvalid()) {
			convView.setVisibility(View.VISIBLE);
			convTitle.setVisibility(View.VISIBLE);
			
			for (int i=0;i<mThreadedTouits.getReadSize(); i++) {
				Touit touit = mThreadedTouits.get(i);
				if (touit instanceof TouitTweet) {
					ViewTouitTweet tweetView = (ViewTouitTweet) ViewTouitTweet.create(getActivity().getLayoutInflater(), mSettings);
					ViewChildTweetTouit conItem = new ViewChildTweetTouit(tweetView);
					conItem.setTouit(touit, 0);
					convView.addView(conItem.getView());
				}
			}
			
			ViewChildTweetConv more = new ViewChildTweetConv(mSettings, getActivity().getLayoutInflater());
			more.setTouit(mTouit, 0);
			convView.addView(more.getView());
		}else {
			convView.setVisibility(View.GONE);
			convTitle.setVisibility(View.GONE);
			
		}
		
		// preview_index is the next free slot, 1 to 3, and advances only when a URL yields a UUID.
		// Example: URLs A (no UUID), B, C, D: A tries slot 1 and fails, B takes slot 1, C slot 2,
		// D slot 3, the index reaches 4 and the loop stops.
		int preview_index=1;
		for (String url : ImageUrlParser.getPictureURLs(mTouit))
		{
			if (setPreviewImage(preview_index, url, mTouit))
				preview_index++;
			if (preview_index>3)
				break;
		}
		// Slots at or above preview_index are cleared; with index 2, slots 2 and 3 are disabled.
		// The title hides only when no slot was used.
		previewTitle.setVisibility(View.VISIBLE);
		if (preview_index<=1) {
			previewTitle.setVisibility(View.GONE);
			disablePreview(preview1, picCache);
		}
		if (preview_index<=2)
			disablePreview(preview2, picCache);
		if (preview_index<=3)
			disablePreview(preview3, picCache);
	}

	/**
	 * Resets a slot completely: pending load cancelled, image, tag and both listeners cleared,
	 * view hidden.
	 */
	private void disablePreview(ImageView view, TouiteurCache picCache) {
		picCache.cancelPictureForView(view);
		view.setImageDrawable(null);
		view.setTag(null);
		view.setVisibility(View.GONE);
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
	}

	/**
	 * The parser gets this fragment as monitor and the slot index as cookie; true means setUrl
	 * produced a UUID. The picture itself arrives later through setPreview.
	 */
	private boolean setPreviewImage(int previewIndex, String url, Touit touit) {
		ImageUrlParser mParser = new ImageUrlParser(this, previewIndex, touit);
		mParser.setUrl(url);
		return mParser.getUUID() != null;
	}

	/**
	 * Returns top and bottom colours, lighter on the light theme and light-to-dark otherwise; on
	 * the dark theme it returns null.
	 */
	private int[] getColorGradient(int startColor)
	{
		int[] color = null;
		
		if (mSettings.useDarkTheme) {
			// For dark themes, no gradient.
		}else {
			color = new int[2];

			if (mSettings.useLightTheme) {
				color[0] = TouiteurUtils.GenerateLightColor(startColor, 130);	//Toplight
				color[1] = TouiteurUtils.GenerateLightColor(startColor, 70);	//Bottomlight
			} else { // Gradient
				color[0] = TouiteurUtils.GenerateLightColor(startColor, 35);	//Toplight
				color[1] = TouiteurUtils.GenerateDarkColor(startColor, 20);	//Bottomlight
			}
		}

		return color;
	}

	@Override
	public void setPreview(final ImageUrlParser parser, Object cookie, final Touit touit) {
		// Drops callbacks from parsers started for a tweet that is no longer shown.
		if (!touit.equals(mTouit))
			return;
		final Integer imgIndex = (Integer) cookie;
		// The callback may come from another thread, so all view work is posted to the UI thread.
		mSettings.activity.runOnUiThread(new Runnable() {
			public void run() {
				final ImageView previewItem;
				
				// The cookie maps back to a slot; any value other than 1 to 3 is ignored.
				if (imgIndex==1)
					previewItem=preview1;
				else if (imgIndex==2)
					previewItem=preview2;
				else if (imgIndex==3)
					previewItem=preview3;
				else
					return; // not sure from which image 

				TouiteurCache picCache = TouiteurCache.getInstance();
				if (parser!=null && !TextUtils.isEmpty(parser.getUUID())) {
					previewItem.setVisibility(View.VISIBLE);
					String picURL;
					// The large image URL is preferred, the small one is the fallback.
					if (parser.getLargeImageUrl()!=null)
						picURL = parser.getLargeImageUrl();
					else
						picURL = parser.getSmallImageUrl();
					picCache.getPictureInFixedHeightView(picURL, parser.getUUID(), 0L, previewItem, mSettings.defaultDraw, 0,
							mPreviewHeight, false, true, 0);
					
					// Listeners are attached only when the host is a TouiteurActivity. A click
					// tries the in-app large image and opens the source URL externally when there
					// is no large URL or showLargeImage returns false; a long click always opens
					// it externally.
					if (getActivity() instanceof TouiteurActivity) {
						final TouiteurActivity activity = (TouiteurActivity) getActivity();
						previewItem.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (parser.getLargeImageUrl()==null
										|| !activity.showLargeImage(parser.getLargeImageUrl(), parser.getUUID(), mTouit, parser.getSourceUrl())) {
									UrlHandler.launchURLExternally(getActivity(), parser.getSourceUrl(), true, null);
								}
							}
						});
						previewItem.setOnLongClickListener(new View.OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								UrlHandler.launchURLExternally(getActivity(), parser.getSourceUrl(), true, null);
								return true;
							}
						});
					}
				} else {
					disablePreview(previewItem, picCache);
				}
			}
		});
	}

	@Override
	public void handleMoreAction(ListAdapterMore.MoreType item, TouiteurActivity activity) {
		// The parent handles the item first, then the tweet-specific handler with the current
		// tweet.
		super.handleMoreAction(item, activity);
		ViewChildTweetActionTweet.handleMoreAction(item, activity, mTouit);
	}

	@Override
	public boolean hasGeoTagging() {
		return false;
	}
	
	@Override
	public boolean isPublic() {
		// Public unless it is a type 3 message or from a protected account; our own tweets and
		// text matching TextFormatter count as public too. No tweet counts as public.
		return mTouit==null || (mTouit.getType()!=3 && !mTouit.isProtected()) || isOurOwn() || TextFormatter.matcher(mTouit.getText()).find();
	}

	@Override
	public boolean isOurOwn() {
		return mTouit==null?false:mTouit.isOurOwn();
	}
	
	@Override
	public boolean canDelete() {
		// Deletion is allowed only for own tweets, and never when no tweet is set.
		return isOurOwn();
	}

	@Override
	public boolean canMessagePrivately() {
		return true;
	}

	@Override
	public boolean canReply() {
		return true;
	}

	@Override
	public Class<? extends Account> getType() {
		return TwitterAccount.class;
	}

	class InternalLinkHandler extends LinkMovementMethod {
		/**
		 * Read in handleClick: when there is no selection and this span is in the buffer, the
		 * selection is taken as the end of the text.
		 */
		private final Object FROM_BELOW = new NoCopySpan.Concrete();
		
		@Override
		public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
			boolean handled;

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Only the first, non-repeated press of centre or enter opens the selected link;
				// if none is selected, the default handling runs.
				if (event.getRepeatCount() == 0 && handleClick(widget, buffer)) {
					handled = true;
				} else {
					handled = super.onKeyDown(widget, buffer, keyCode, event);
				}
				break;

			default:
				handled = super.onKeyDown(widget, buffer, keyCode, event);
				break;
			}

			return handled;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			// On finger-up, view coordinates become layout coordinates by removing padding and
			// adding scroll, then a character offset. Example: x 50, left padding 10, scroll 0
			// gives layout x 40.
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

				URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
				// The first URLSpan at that offset is opened and the event consumed; otherwise
				// default handling runs.
				if (link.length != 0 && action == MotionEvent.ACTION_UP) {
					pushURL(link[0]);
					return true;
				}
			}

			return super.onTouchEvent(widget, buffer, event);
		}

		private void pushURL(URLSpan urlSpan) {
			String url = urlSpan.getURL();
			TouiteurLog.v(false, "clicked on url "+ url);
			// Routing order: a hashtag starts a search, a user name opens a profile, anything else
			// is made browsable first.
			if (FilterHashtag.isHashtag(url)) {
				PlumeColumn.doTweetSearch(getActivity(), new SearchInfo(url, -1));
			} else if (FilterTweeter.isTweeter(url)) {
				Intent touiteurProfileIntent = ProfileTwitter.getViewIntent(getActivity(), url);
				startActivityForResult(touiteurProfileIntent, 2);
			} else {
				url = UrlHandler.getBrowsableUrl(urlSpan.getURL());
				
				// The InternalBrowser preference defaults to true; the browser fragment is pushed
				// only if setURL succeeds and the activity is a FragmentNavigation.
				if  (TouiteurUtils.getPrefs().getBoolean("InternalBrowser",true)) {
					FragmentWebBrowser browser = new FragmentWebBrowser();
					if (!browser.setURL(getActivity(), url)) {
						TouiteurLog.w(false, "failed to load the browser fragment with "+url);
					} else if (getActivity() instanceof FragmentNavigation) {
						FragmentNavigation navigation = (FragmentNavigation) getActivity();
						navigation.pushFragmentContext(browser);
					}
				} else {
					TouiteurLog.d(false, "Using external browser");
					Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The new-task flag is set on the intent, and a missing handler for the URL is
					// logged instead of thrown.
					urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						getActivity().startActivity(urlIntent);
					} catch (ActivityNotFoundException e) {
						TouiteurLog.w(false, "Could not run activity for url "+url);
					}
				}
			}
		}

		/**
		 * Works out the character range of the visible lines, from the top scroll position down by
		 * the height minus vertical padding, and checks the current selection against it.
		 */
		private boolean handleClick(TextView widget, Spannable buffer) {
			Layout layout = widget.getLayout();
			int padding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
			int areatop = widget.getScrollY();
			int areabot = areatop + widget.getHeight() - padding;
			int linetop = layout.getLineForVertical(areatop);
			int linebot = layout.getLineForVertical(areabot);
			int first = layout.getLineStart(linetop);
			int last = layout.getLineEnd(linebot);

			int a = Selection.getSelectionStart(buffer);
			int b = Selection.getSelectionEnd(buffer);

			int selStart = Math.min(a, b);
			int selEnd = Math.max(a, b);
			// Clamping: no selection with FROM_BELOW present moves to the text end; a selection
			// past the visible text becomes MAX_VALUE, one before it becomes -1, so an empty
			// selection returns false.
			if (selStart < 0 && buffer.getSpanStart(FROM_BELOW) >= 0) {
				selEnd = selStart = buffer.length();
			}
			if (selStart > last) {
				selEnd = selStart = Integer.MAX_VALUE;
			}
			if (selEnd < first) {
				selEnd = selStart = -1;
			}

			TouiteurLog.e(false, "clicked on widget "+ selStart +" to "+ selEnd);
			
			if (selStart == selEnd) {
				return false;
			}

			// The first URLSpan overlapping the selection is opened.
			URLSpan[] link = buffer.getSpans(selStart, selEnd, URLSpan.class);

			if (link.length == 0)
				return false;

			pushURL(link[0]);
			return true;
		}
	}
}
