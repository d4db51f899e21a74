/*
 * Shows one Facebook post in a context pane, with its sender, its text and clickable links, like,
 * delete and reply buttons, up to three picture previews and a location map. The base class
 * inflates the layout and calls setupView once to find views and attach handlers, then updateView,
 * which setTouit also reruns whenever the shown post changes. Each preview URL is handed to an
 * ImageUrlParser together with this fragment and the slot number 1 to 3, and setPreview expects
 * that number back as its cookie; results for a post that is no longer shown are dropped. Taps on
 * links in the text go through InternalLinkHandler.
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

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.GeoLocation;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.widgets.MapWebView;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class FragmentContextFacebook extends FragmentContextTouit implements ImageUrlParser.ImageUrlParserMonitor {
	/**
	 * Keeps the post typed as TouitFacebook; the base class stores its own copy as a
	 * TimeStampedTouit.
	 */
	private TouitFacebook mTouit;

	private TextView favorite;
	private View delete;
	private View delete_s;
	
	@Override
	public boolean isCompatible(Touit t) {
		return t instanceof TouitFacebook;
	}

	@Override
	public boolean setTouit(TimeStampedTouit t) {
		if (t==null) throw new NullPointerException("We need a valid touit");
		if (!(t instanceof TouitFacebook)) throw new InvalidParameterException("We need a TouitFacebook");
		// Showing the same post again returns true without redrawing.
		if (t.equals(mTouit)) return true;
		// Must be assigned before super.setTouit, because that calls updateView, which reads this
		// field.
		this.mTouit = (TouitFacebook)t;
		return super.setTouit(t);
	}
	
	/**
	 * Orientation seen at the last resume or configuration change; it starts at 0 until onResume
	 * sets it.
	 */
	private int mOrientation;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mOrientation!=newConfig.orientation) {
			// rebuild the fragment so its layout matches the new orientation
			mOrientation = newConfig.orientation;
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.remove(this);
			final FragmentContextFacebook replacement = new FragmentContextFacebook();
			// The replacement has no view yet, so the updateView run by this call gets a null view
			// and returns at once; its view is filled later in onCreateView.
			replacement.setTouit(this.mTouit);
			trans.add(getId(), replacement, this.getTag());
			// commitAllowingStateLoss lets the swap proceed even if the activity has already saved
			// its state.
			trans.commitAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.context_facebook;
	}

	/**
	 * Every post-related handler reads mTouit when clicked, so it acts on whichever post is
	 * current and does nothing while none is set.
	 */
	@Override
	protected void setupView(View v) {
		favorite = (TextView)v.findViewById(R.id.ButtonExpFav);

		delete = v.findViewById(R.id.ButtonExpDel);
		delete_s = v.findViewById(R.id.ImageViewDel);

		previewTitle = v.findViewById(R.id.LayoutPreviewTitle);
		preview1 = (ImageView)v.findViewById(R.id.TweetPic01);
		preview2 = (ImageView)v.findViewById(R.id.TweetPic02);
		preview3 = (ImageView)v.findViewById(R.id.TweetPic03);

		mapView = v.findViewById(R.id.LayoutMap);
		mapTitle = v.findViewById(R.id.LayoutMapTitle);

		// The map and its zoom buttons are looked up inside the map container, not in the root
		// view.
		map = (MapWebView)mapView.findViewById(R.id.MapView);
		convTitle = v.findViewById(R.id.LayoutConvTitle);
		convView = (ViewGroup)v.findViewById(R.id.LayoutConversation);

		ImageButton b = (ImageButton)mapView.findViewById(R.id.ImageZoomIn);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map.zoomIn();
			}
		});
		b = (ImageButton)mapView.findViewById(R.id.ImageZoomOut);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map.zoomOut();
			}
		});

		reply = v.findViewById(R.id.ButtonExpReply);
		reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null!=mTouit)
					getActivitySender().prepareToReply(mTouit, null);
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTouit==null) return;
				ViewChildFacebookAction.deletePost(getActivity(), mTouit);
			}
		});

		favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTouit==null) return;
				FacebookAccount ta = mTouit.getFacebookAccount();
				if (ta==null) return;
				// Sends the opposite of the current like state; the button label changes only when
				// updateView runs again.
				DBOutbox.getInstance().likeFacebookPost(ta, mTouit.getFacebookId(), !mTouit.isLiked());
			}
		});

		v.findViewById(R.id.largeAvatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTouit==null) return;
				Intent touiteurProfileIntent = ProfileFacebook.getViewIntent(getActivity(), mTouit.getSenderScreenName(), mTouit.getSenderName());
				getActivity().startActivityForResult(touiteurProfileIntent, 2);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// The map WebView is destroyed along with the view, and setupView finds a new one the next
		// time a view is created.
		if (null!=map) {
			map.destroy();
			map=null;
		}
		super.onDestroyView();
	}

	@Override
	protected void updateView(View v) {
		// A null view occurs when setTouit runs before onCreateView.
		if (mTouit==null || v==null) return;

		assertSettings();

		TouiteurCache picCache = TouiteurCache.getInstance();

		picCache.getAvatarPicInView( mTouit, (ImageView)v.findViewById(R.id.largeAvatar), 64, mTouit.isShortTermSender() );

		TextView vt = (TextView)v.findViewById(R.id.TextTouitSender);
		vt.setText(mSettings.touitNameBuilder.getFormattedText(mTouit));

		TextView vt1 = (TextView)v.findViewById(R.id.TextTouitText);
		// With links shown the text keeps its spans and InternalLinkHandler handles taps;
		// otherwise toString strips the spans and leaves plain text.
		if(mSettings.showLinks) {
			if(mInternalLinks==null)
				mInternalLinks=new InternalLinkHandler();

			if(null!=mInternalLinks)
				vt1.setMovementMethod(mInternalLinks);

			vt1.setText(mTouit.getDisplayText());
		} else {
			vt1.setText(mTouit.getDisplayText().toString());
		}

		if (mTouit.getType() == 8)
			reply.setVisibility(View.GONE);
		else
			reply.setVisibility(View.VISIBLE);

		final int linkColors;
		// A dark link colour is used only for the light theme when the dark theme is off; every
		// other combination gets a light colour with a minimum of 70.
		if (!mSettings.useDarkTheme && mSettings.useLightTheme)
			linkColors=TouiteurUtils.GenerateDarkColor(0, 40);
		else
			linkColors=TouiteurUtils.GenerateLightColorWithMin(0, 70);

		vt1.setLinkTextColor(linkColors);

		vt1.setTextColor(mSettings.defTextColor);

		GradientDrawable bg;

		View vl = v.findViewById(R.id.linearLayoutBG);
		if(mSettings.useGradient){
			int[] colors = getColorGradient(mSettings.getBackgroundColor(mTouit));
			bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			bg.setCornerRadius(8.0f);
		} else {
			bg = (GradientDrawable)getResources().getDrawable(R.drawable.context_wrapper);
			bg.setColor(mSettings.getBackgroundColor(mTouit));
		}
		vl.setBackgroundDrawable(bg);

		// Pending loads are cancelled before new previews are requested, so pictures of the
		// previous post cannot land in these views.
		picCache.cancelPictureForView(preview1);
		picCache.cancelPictureForView(preview2);
		picCache.cancelPictureForView(preview3);
		preview1.setVisibility(View.GONE);
		preview2.setVisibility(View.GONE);
		preview3.setVisibility(View.GONE);

		// Posts of type 3 get no like button; for others the label offers the opposite of the
		// current like state.
		if (mTouit.getType() == 3) {
			favorite.setVisibility(View.GONE);
		} else {
			favorite.setVisibility(View.VISIBLE);
			if (mTouit.isLiked())
				favorite.setText(R.string.exp_unlike);
			else
				favorite.setText(R.string.exp_like);
		}

		// Delete is offered only when the sender's screen name matches a registered Facebook
		// account.
		if (null!=AccountRegistry.getInstance().getAccountByScreenName(FacebookAccount.class, mTouit.getSenderScreenName())) {
			delete.setVisibility(View.VISIBLE);
			delete_s.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.GONE);
			delete_s.setVisibility(View.GONE);
		}

		if (mTouit.getGeoLocation() == null) {
			mapView.setVisibility(View.GONE);
			mapTitle.setVisibility(View.GONE);
		} else {
			GeoLocation loc = mTouit.getGeoLocation();
			map.setLocation(loc.getLatitude(), loc.getLongitude(), "file:///android_asset/map_marker.png");
			mapView.setVisibility(View.VISIBLE);
			mapTitle.setVisibility(View.VISIBLE);
		}

		// The conversation area is always emptied and hidden here.
		convView.removeAllViews();
		convView.setVisibility(View.GONE);
		convTitle.setVisibility(View.GONE);

		ArrayList<String> urls = ImageUrlParser.getPictureURLs(mTouit);

		// preview_index is the next free slot and advances only when the parser yields a UUID. For
		// example, with URLs a and b where only a yields one, the index goes from 1 to 2, so slots
		// 2 and 3 are cleared below and slot 1 waits for setPreview.
		int preview_index = 1;
		for (String url : urls) {
			if(setPreviewImage(preview_index, url, mTouit))
				preview_index++;
			if (preview_index > 3)
				break;
		}

		previewTitle.setVisibility(View.VISIBLE);

		// An index still at 1 means no URL produced a preview, so the title is hidden too.
		if(preview_index <= 1) {
			previewTitle.setVisibility(View.GONE);
			picCache.cancelPictureForView(preview1);
			preview1.setImageDrawable(null);
			preview1.setTag(null);
			preview1.setVisibility(View.GONE);
		}		

		if(preview_index <= 2) {
			picCache.cancelPictureForView(preview2);
			preview2.setImageDrawable(null);
			preview2.setTag(null);
			preview2.setVisibility(View.GONE);
		}

		if(preview_index <= 3) {
			picCache.cancelPictureForView(preview3);
			preview3.setImageDrawable(null);
			preview3.setTag(null);
			preview3.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setPreview(final ImageUrlParser parser, final Object cookie, Touit touit) {
		// Drops results that arrive after the pane has switched to another post.
		if (!touit.equals(mTouit)) {
			return;
		}

		final Integer imgIndex =(Integer)cookie;
		mSettings.activity.runOnUiThread(new Runnable() {
			public void run() {
				final ImageView previewItem;
				// The cookie is the slot number passed to ImageUrlParser; any value outside 1 to 3
				// is ignored.
				if(imgIndex == 1)
					previewItem = preview1;
				else if(imgIndex == 2)
					previewItem = preview2;
				else if(imgIndex == 3)
					previewItem = preview3;
				else
					return;

				final TouiteurCache picCache = TouiteurCache.getInstance();
				// A non-empty UUID means a picture was found; the large image URL is preferred
				// over the small one.
				if(parser!=null && !TextUtils.isEmpty(parser.getUUID())) {
					previewItem.setVisibility(View.VISIBLE);
					String picURL;
					if (parser.getLargeImageUrl()!=null)
						picURL = parser.getLargeImageUrl();
					else
						picURL = parser.getSmallImageUrl();

					picCache.getPictureInFixedHeightView(picURL, parser.getUUID(), 0L, previewItem, mSettings.defaultDraw, 0, mPreviewHeight, false, true, 0);
					if(getActivity() instanceof TouiteurActivity){
						final TouiteurActivity activity = (TouiteurActivity) getActivity();
						previewItem.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// A tap shows the large image in the app when one exists and the
								// activity accepts it; otherwise, like a long press, it opens the
								// source URL externally.
								if (parser.getLargeImageUrl()==null || !activity.showLargeImage(parser.getLargeImageUrl(), parser.getUUID(), mTouit, parser.getSourceUrl()))
				                	UrlHandler.launchURLExternally(getActivity(), parser.getSourceUrl(), true, null);
							}
						});

						previewItem.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View v) {
								UrlHandler.launchURLExternally(getActivity(), parser.getSourceUrl(), true, null);
								return true;
							}
						});
					}
				} else {
					// No picture: the slot is reset and its listeners cleared, so a stale tap
					// cannot open an old URL.
					picCache.cancelPictureForView(previewItem);
					previewItem.setImageDrawable(null);
					previewItem.setTag(null);
					previewItem.setVisibility(View.GONE);
					previewItem.setOnClickListener(null);
					previewItem.setOnLongClickListener(null);
				}
			}
		});
	}

	/**
	 * The slot counts as used only if the parser has a UUID right after setUrl.
	 */
	private boolean setPreviewImage(int previewIndex, String url, Touit touit){

		final ImageUrlParser mParser = new ImageUrlParser(this, previewIndex, touit);
		mParser.setUrl(url);
		if(mParser.getUUID()!=null)
			return true;
		else
			return false;
	}

	private ImageView preview1;
	private ImageView preview2;
	private ImageView preview3;

	private View previewTitle;

	private MapWebView map;
	private View reply;

	private View mapView;
	private View mapTitle;

	private View convTitle;
	private ViewGroup convView;
	
	/**
	 * Returns null for the dark theme. For the light theme it returns two lighter shades, 130 at
	 * the top and 70 at the bottom; otherwise 35 lighter at the top and 20 darker at the bottom.
	 */
	private int[] getColorGradient(int defBackgroundColor){
		if(mSettings.useDarkTheme)
			return null;

		int[] colors = new int[2];	
		if(mSettings.useLightTheme) {
			colors[0] = TouiteurUtils.GenerateLightColor(defBackgroundColor, 130);
			colors[1] = TouiteurUtils.GenerateLightColor(defBackgroundColor, 70);
		} else {
			colors[0] = TouiteurUtils.GenerateLightColor(defBackgroundColor, 35);
			colors[1] = TouiteurUtils.GenerateDarkColor(defBackgroundColor, 20);
		}
		return colors;
	}

	@Override
	public void handleMoreAction(ListAdapterMore.MoreType type, TouiteurActivity activity) {
		// The base class handles the generic actions on the post first, then the Facebook-specific
		// ones run.
		super.handleMoreAction(type, activity);
		ViewChildFacebookAction.handleMoreAction(type, activity, mTouit);
	}

    @Override
    public boolean hasGeoTagging() {
        return false;
    }

    @Override
    public boolean isPublic() {
        return true;
    }

    @Override
    public boolean isOurOwn() {
        return mTouit==null ? false : mTouit.isOurOwn();
    }

    @Override
    public boolean canDelete() {
        // Deletion also requires the post's source to equal one fixed string, besides being our
        // own.
        return mTouit!=null && isOurOwn() && "Plume".equals(mTouit.getSource());
    }

    @Override
    public boolean canMessagePrivately() {
        return false;
    }

    @Override
    public boolean canReply() {
        // Posts of type 8 cannot be replied to, matching the reply button that updateView hides.
        return mTouit!=null && mTouit.getType() != 8;
    }

    @Override
    public Class<? extends Account> getType() {
        return FacebookAccount.class;
    }

    /**
     * Replaces LinkMovementMethod's link opening so that every tapped URLSpan goes through
     * pushURL.
     */
    class InternalLinkHandler extends LinkMovementMethod {

		@Override
		public boolean onKeyDown(TextView widget, Spannable buffer,
				int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Enter or D-pad center without key repeat opens the link under the selection; if
				// none is found, the default handling runs.
				if (event.getRepeatCount() == 0 && handleClick(widget, buffer)) {
					return true;
				}
				break;
			}
			return super.onKeyDown(widget, buffer, keyCode, event);
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer,
				MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP) {
				// Converts the touch point to text coordinates by removing padding and adding
				// scroll; a touch at x=50 with 10 px left padding and no scroll gives x=40, which
				// is then mapped to a line and a character offset.
				int x = (int) event.getX();
				int y = (int) event.getY();
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();
				x += widget.getScrollX();
				y += widget.getScrollY();
				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				// Only the first span at that offset is opened; touches on plain text fall through
				// to the default handling.
				URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
				if (link.length != 0 && action == MotionEvent.ACTION_UP) {
					pushURL(link[0]);
					return true;
				}
			}
			return super.onTouchEvent(widget, buffer, event);
		}

		private void pushURL(URLSpan span) {
			String url = span.getURL();
			TouiteurLog.v(false, "clicked on url "+url);
			// Hashtags start a search, tweeter-style links are ignored, and any other URL opens in
			// the browser fragment or, if the InternalBrowser preference is off, an external
			// browser.
			if(FilterHashtag.isHashtag(url)){
				PlumeColumn.doTweetSearch(getActivity(), new SearchInfo(url, -1));
				
			} else if(FilterTweeter.isTweeter(url)) {
				return;
			} else {
				url = UrlHandler.getBrowsableUrl(span.getURL());
				if(TouiteurUtils.getPrefs().getBoolean("InternalBrowser", true)) {
					FragmentWebBrowser fragment = new FragmentWebBrowser();
					if(!fragment.setURL(getActivity(), url))
						TouiteurLog.w(false, "failed to load the browser fragment with "+url);
					else if (getActivity() instanceof FragmentNavigation) {
						FragmentNavigation fragmentNav = (FragmentNavigation)getActivity();
						fragmentNav.pushFragmentContext(fragment);
					}
				} else {
					TouiteurLog.d(false, "Using external browser");
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// An ActivityNotFoundException when no app handles the URL is logged instead
					// of thrown.
					try {
						getActivity().startActivity(browserIntent);
					} catch (ActivityNotFoundException e) {
						TouiteurLog.w(false, "Could not run activity for url "+url);
					}
				}
			}
		}

		/**
		 * Finds the text range visible on screen from the scroll position and height, then clamps
		 * the selection to it. A selection past the visible text becomes Integer.MAX_VALUE and one
		 * before it becomes -1; in both cases start equals end, so no link is opened.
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

			int start = Math.min(a, b);
			int end = Math.max(a, b);

			if (start < 0) {
				// With no selection, a FROM_BELOW span moves the range to the end of the buffer.
				if (buffer.getSpanStart(FROM_BELOW) >= 0) {
					end = start = buffer.length();
				}
			}
			if (start > last) {
				end = start = Integer.MAX_VALUE;
			}
			if (end < first) {
				end = start = -1;
			}

			TouiteurLog.e(false, "clicked on widget "+start+" to "+end);
			// Only a non-empty range is searched for links, and the first one found is opened.
			if (start != end) {
				URLSpan[] link = buffer.getSpans(start, end, URLSpan.class);
				if(link.length == 0)
					return false;
				pushURL(link[0]);
				return true;
			}
			return false;
		}
		private final Object FROM_BELOW = new NoCopySpan.Concrete();
	}

	private InternalLinkHandler mInternalLinks;
}
