/*
 * Shows the header of a Facebook user's profile: the avatar, the location, a bio with clickable
 * links, the name, and three radio buttons that switch between posts, friends and likes. The
 * selected mode is held in a field. It is saved to the instance state and restored from it, and
 * every applyMode call reports it to an optional ProfileModeListener. createContentView builds and
 * wires the view. showUser later fills it, using the settings that onAttach takes from a
 * TouiteurActivity host. Links in the bio are opened through UrlHandler by a custom
 * LinkMovementMethod, either on a tap or on a center or enter key press over a selection.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.os.Bundle;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.TextFormatter;
import com.bridatra.socialapi.facebook.FacebookUser;
import com.bridatra.socialapi.facebook.UserFacebook;
import com.bridatra.touiteur.FragmentProfileHeaderFacebook.ProfileModeListener.ProfileMode;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.AvatarCache;
import com.bridatra.touiteur.pictures.FixedImageSize;
import com.bridatra.touiteur.pictures.PictureLoader;
import com.bridatra.touiteur.pictures.PhotoCache;
import com.bridatra.touiteur.touits.ViewTouitSettings;

public class FragmentProfileHeaderFacebook extends ContentFragment {
	/**
	 * Current tab, starting at POSTS; it survives recreation through onSaveInstanceState and
	 * onCreate.
	 */
	private ProfileModeListener.ProfileMode mode = ProfileMode.POSTS;
	interface ProfileModeListener {
		enum ProfileMode {POSTS, FRIENDS, LIKES}
		void onModeChanged(ProfileMode mode);
	}
	/**
	 * Optional receiver of mode changes; while null, a mode change only updates the radio buttons.
	 */
	ProfileModeListener modeListener;

	/**
	 * Rebuilt in showUser for each user shown; it supplies the text styles, the header labels and
	 * the accent colour.
	 */
	ProfileTextStyle profileHelper;
	ViewTouitSettings settings;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as the enum ordinal, so reordering ProfileMode changes which mode a saved state
        // restores.
        outState.putInt("current_mode", mode.ordinal());
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// With any other host, settings stays null, and showUser dereferences it, so this fragment
		// needs a TouiteurActivity host.
		if (getActivity() instanceof TouiteurActivity)
			settings = ((TouiteurActivity)getActivity()).getTouitSettings();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Dropped so the detached fragment keeps no reference to the activity's settings.
		settings = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
            int ordinal = savedInstanceState.getInt("current_mode", ProfileMode.POSTS.ordinal());
            // Only ordinals from 1 to length-1 are applied, so a saved 2 restores LIKES. A saved 0
            // or an out-of-range value keeps the default POSTS.
            if (ordinal < ProfileMode.values().length && ordinal > 0)
                mode = ProfileMode.values()[ordinal];
        }
	}

	@Override
	protected final View createContentView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container) {
		final View v = inflater.inflate(R.layout.viewprofileheader, container, false);
		// The shared header layout's following and mention-name views have no use here, so they
		// are hidden.
		v.findViewById(R.id.TextFollowing).setVisibility(View.GONE);
		v.findViewById(R.id.TextMentionName).setVisibility(View.GONE);

		// Each radio button applies its own mode; note that the Followers button maps to LIKES,
		// not to a followers list.
		v.findViewById(R.id.RadioButtonFriends).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				applyMode(getView(), ProfileMode.FRIENDS);
			}
		});
		v.findViewById(R.id.RadioButtonFollowers).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				applyMode(getView(), ProfileMode.LIKES);
			}
		});
		v.findViewById(R.id.RadioButtonTweets).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				applyMode(getView(), ProfileMode.POSTS);
			}
		});
		v.findViewById(R.id.ImageViewProfile).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (modeListener != null) {
					ProfileModeListener listener = modeListener;
				}
			}
		});

		// Re-applying the mode on each new view checks the matching radio button and notifies the
		// listener after recreation.
		if (mode != null)
			applyMode(v, mode);
		return v;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		AvatarCache.getInstance();
		// Drops the in-memory entries of the photo cache under memory pressure.
		PhotoCache.clearMemoryCache();
	}

	private void applyMode(View header, ProfileMode mode) {
		// The field is set before any lookup, so a later save of the instance state keeps the new
		// mode even when no button is found.
		this.mode = mode;
		// The listener is called even when the mode has not changed, including the re-apply from
		// createContentView.
		if (modeListener!=null)
			modeListener.onModeChanged(mode);

		CompoundButton activeButton = null;
		switch (mode) {
		case LIKES:
			activeButton = (CompoundButton)header.findViewById(R.id.RadioButtonFollowers);
			break;
		case FRIENDS:
			activeButton = (CompoundButton)header.findViewById(R.id.RadioButtonFriends);
			break;
		case POSTS:
			activeButton = (CompoundButton)header.findViewById(R.id.RadioButtonTweets);
			break;
        default:
            break;
		}

		// Stays null if the header layout lacks the button for this mode; then nothing is checked.
		if (activeButton!=null)
			activeButton.setChecked(true);
	}

	/**
	 * Fills the header from both user objects: fbUser supplies the name, location and bio, and
	 * user supplies the avatar. It does nothing before the content view exists or when user is
	 * null.
	 */
	final void showUser(FacebookUser fbUser, UserFacebook user) {
		if (getView() == null)
			return;
		ImageView bannerView = ((ImageView) getView().findViewById(R.id.ImageBanner));

		if (user == null)
			return;

		profileHelper = new ProfileTextStyle(getActivity(), settings, fbUser);

		final NetworkImageView profileImageView = (NetworkImageView) getView().findViewById(R.id.ImageViewProfile);
		// The avatar is requested as a square, profileAvatarSize pixels on each side.
		final int imageSize = profileImageView.getContext().getResources().getDimensionPixelSize(R.dimen.profileAvatarSize);
		final FixedImageSize imageMax = new FixedImageSize(imageSize, imageSize);
		AvatarCache.getInstance().loadAvatar(user, profileImageView, imageMax);

		getView().findViewById(R.id.TextVerified).setVisibility(View.GONE);

		// At 320 dpi the left side is 320*180/160*520 = 187200. A 720 px wide screen gives 720*260
		// = 187200, which is not smaller, so the banner uses CENTER_CROP; a 1080 px screen gives
		// 280800 and uses FIT_CENTER.
		if ((getResources().getDisplayMetrics().densityDpi*180/160*520) < getResources().getDisplayMetrics().widthPixels*260) {
			bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else
			bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		((ImageView)getView().findViewById(R.id.Protected)).setVisibility(View.GONE);

		// A missing location becomes an empty string. The pin icon is then INVISIBLE rather than
		// GONE, so it keeps its space in the layout.
		final String location = fbUser.location!=null?
				fbUser.location.name
				: null;
		final String nullSafeLocation = location != null?location:"";
		TextView locationText = ((TextView) getView().findViewById(R.id.TextLocation));
		profileHelper.applyProfileStyle(locationText);

		settings.setTouitTextSimple(locationText, new SpannableString(nullSafeLocation.trim()), false);
		getView().findViewById(R.id.LocationImage).setVisibility(TextUtils.isEmpty(nullSafeLocation)?View.INVISIBLE:View.VISIBLE);
		getView().findViewById(R.id.TextLink).setVisibility(View.GONE);
		getView().findViewById(R.id.LocationLink).setVisibility(View.GONE);

		TextView tv = ((TextView) getView().findViewById(R.id.TextBio));

		// An empty or null bio hides the view, but the default style and the movement method are
		// still set on it.
		if (TextUtils.isEmpty(fbUser.bio)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);

			SpannableStringBuilder formatedDesc = new SpannableStringBuilder(fbUser.bio);
			// LinkClickMovement reacts only to URLSpan entries that end up in this text.
			TextFormatter.linkify(formatedDesc);
			tv.setText(formatedDesc);
		}		
		profileHelper.applyDefaultStyle(tv);

		// A single movement instance is created lazily and reused by later showUser calls.
		if (linkMovement == null)
			linkMovement = new LinkClickMovement();
		tv.setMovementMethod(linkMovement);

		((TextView) getView().findViewById(R.id.RadioButtonFriends))
				.setText(profileHelper.buildHeaderText(R.string.profile_friends_fb, 0));
		((TextView) getView().findViewById(R.id.RadioButtonFollowers))
				.setText(profileHelper.buildHeaderText(R.string.profile_likes, 0));
		((TextView) getView().findViewById(R.id.RadioButtonTweets))
				.setText(profileHelper.buildHeaderText(R.string.profile_posts, 0));
		
		((TextView)getView().findViewById(R.id.TextName)).setText(fbUser.name);
		// The whole header background takes the accent colour chosen by profileHelper for this
		// user.
		getView().setBackgroundColor(profileHelper.accentColor);
		getView ().findViewById (R.id.RadioButtonRetweets).setVisibility (View.GONE);
	}
	
	private LinkClickMovement linkMovement;
	
	/**
	 * Replaces the default link handling: a tap or a center/enter key press opens the first
	 * matching URLSpan through openUrl, and every other event falls back to LinkMovementMethod.
	 */
	final class LinkClickMovement extends LinkMovementMethod {
		/**
		 * Marker span: a buffer that carries it but has no selection is treated as if the cursor
		 * sat at its end.
		 */
		private final Object noCopyTag = new NoCopySpan.Concrete();

		@Override
		public final boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
	        switch (keyCode) {
	            case KeyEvent.KEYCODE_DPAD_CENTER:
	            case KeyEvent.KEYCODE_ENTER:
	                // Only the first press acts; auto-repeated key events go to the default
	                // handler.
	                if (event.getRepeatCount() == 0) {
	                    Layout layout = widget.getLayout();
	                    // The visible window in text offsets runs from the line at the scroll top
	                    // to the line at the bottom edge, with the padding removed.
	                    final int verticalPadding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();

	                    final int top = widget.getScrollY();
	                    final int bottom = widget.getHeight() + top - verticalPadding;

	                    final int topLine = layout.getLineForVertical(top);
	                    final int bottomLine = layout.getLineForVertical(bottom);
	                    final int topIndex = layout.getLineStart(topLine);
	                    final int bottomIndex = layout.getLineEnd(bottomLine);

	                    final int selStart = Selection.getSelectionStart(buffer);
	                    final int selEnd = Selection.getSelectionEnd(buffer);

	                    boolean handled = false;
	                    int selectionStart = Math.min(selStart, selEnd);
	                    int selectionEnd = Math.max(selStart, selEnd);
	                    // A negative start means there is no selection; with the marker present,
	                    // the selection collapses to the end of the buffer.
	                    if (selectionStart < 0
	                            && buffer.getSpanStart(noCopyTag) >= 0) {
	                        selectionStart = selectionEnd = buffer.length();
	                    }
	                    // A selection below the visible lines is pushed to MAX_VALUE, and one
	                    // above them to -1. Either way both ends become equal, so no link is
	                    // opened.
	                    if (selectionStart > bottomIndex) {
	                    	selectionStart = selectionEnd = Integer.MAX_VALUE;
	                    }
	                    if (selectionEnd < topIndex) {
	                    	selectionStart = selectionEnd = -1;
	                    }
	                    PlumeLog.logError(FragmentProfileHeaderFacebook.class,"clicked on widget "+selectionStart+" to "+selectionEnd);
	    				// A collapsed selection opens nothing; otherwise the first URLSpan
	    				// overlapping the selected range wins.
	    				if (selectionStart != selectionEnd) {
	    					URLSpan[] link = buffer.getSpans(selectionStart, selectionEnd, URLSpan.class);
	    					if (link.length != 0) {
	    						openUrl(link[0]);
	    						handled = true;
	    					}
	    				}
	    				if (handled) {
	    					return true;
	    				}
	    			}
	                break;
	        }
	        // Other keys, and key presses that opened no link, keep the default link navigation.
	        return super.onKeyDown(widget, buffer, keyCode, event);
	    }

		@Override
		public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
	        int action = event.getAction();

	        // Only the finger lifting opens a link; down and move events go straight to the
	        // default handler.
	        if (action == MotionEvent.ACTION_UP) {
	            int x = (int) event.getX();
	            int y = (int) event.getY();

	            // Converts the touch point to layout coordinates. For example, x=50 with left
	            // padding 10 and scroll 5 gives 45.
	            x -= widget.getTotalPaddingLeft();
	            y -= widget.getTotalPaddingTop();

	            x += widget.getScrollX();
	            y += widget.getScrollY();

	            Layout layout = widget.getLayout();
	            int line = layout.getLineForVertical(y);
	            int off = layout.getOffsetForHorizontal(line, x);

	            // A zero-length range at the offset returns the spans that cover that character.
	            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

	            if (link.length != 0) {
	            	openUrl(link[0]);
	                return true;
	            }
	        }

	        return super.onTouchEvent(widget, buffer, event);
	    }

		private void openUrl(URLSpan urlSpan) {
			String url = urlSpan.getURL();
			PlumeLog.logVerbose(FragmentProfileHeaderFacebook.class, "clicked on url "+url);
			// The cast needs a TouiteurActivity host, like the settings lookup in onAttach.
			UrlHandler.browseURL(((TouiteurActivity) getActivity()), url, true, null);
		}
	}
}
