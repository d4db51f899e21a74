/*
 * Shows the header of a user profile: avatar, banner, optional background image, bio with tappable
 * links, location, website, counters and four tab buttons. The selected tab lives in mode, is
 * saved by ordinal in the instance state and restored in onCreate, and every tab change goes
 * through checkModeButton, which informs the ProfileListener and checks the matching radio button.
 * bindProfile fills the views from a profile once data arrives, or resets the images when given
 * null. showFollowing and showMuting store account lists that showRelations merges into one text
 * line. ProfileLinkMovement opens URL spans in the bio on touch or key press, and
 * BackgroundImageCallback scales or tiles a loaded background image.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.bridatra.TextFormatter;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ProfileFragment.ProfileListener.ProfileTab;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.AbstractImageCallback;
import com.bridatra.touiteur.pictures.AvatarCache;
import com.bridatra.touiteur.pictures.FixedImageSize;
import com.bridatra.touiteur.pictures.PictureLoader;
import com.bridatra.touiteur.pictures.PhotoCache;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.galdenix.twitter.TwitterMediaVariants;
import com.galdenix.twitter.UserTwitterFull;

import java.util.List;

public class ProfileFragment extends ContentFragment {

    /**
     * Created on the first non-null bindProfile and reused by later binds.
     */
    private ProfileLinkMovement linkMovement;
    /**
     * Set by bindProfile from the profile when the user-colours preference is on, otherwise 0;
     * read through getBackgroundColor.
     */
    int profileBackgroundColor = 0;

    /**
     * Optional receiver of tab and image events; every call site checks it for null first.
     */
    ProfileListener listener;
    /**
     * Rebuilt for each bound profile; the later style and header-text calls in bindProfile depend
     * on it.
     */
    ProfileTextStyle profileHelper;
    /**
     * Current tab; its ordinal is what gets persisted across recreation.
     */
    private ProfileTab mode = ProfileTab.TWEETS;
    private static AvatarCache pictureLoader;

    /**
     * Stores the tab ordinal under "current_mode" so onCreate can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("current_mode", mode.ordinal());
    }
    
    /**
     * Takes the shared text settings only from a TouiteurActivity host; with any other host the
     * field stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getActivity() instanceof TouiteurActivity) {
            touitSettings = ((TouiteurActivity)getActivity()).getTouitSettings();
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host's settings so the fragment does not keep them after
        // detaching.
        touitSettings = null;
    }
    
    /**
     * Text settings owned by the host activity, valid only between onAttach and onDetach.
     */
    ViewTouitSettings touitSettings;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pictureLoader = AvatarCache.getInstance();

        if(savedInstanceState!=null) {
            final int stored_mode = savedInstanceState.getInt("current_mode", ProfileTab.TWEETS.ordinal());
            // Accepts only ordinals from 1 to the last constant: stored 3 restores RETWEETS, while
            // 0, negative or out-of-range values leave mode as TWEETS, which is already the
            // default for 0.
            if(stored_mode<ProfileTab.values().length&&stored_mode>0)
                mode = ProfileTab.values()[stored_mode];
        }
    }

    @Override
    protected final View createContentView(final LayoutInflater inflater, final Bundle savedInstanceState, final ViewGroup container) {
        // The relations line starts hidden; showRelations reveals it once there is text to show.
        final View v = inflater.inflate(R.layout.viewprofileheader, container, false);
        v.findViewById(R.id.TextFollowing).setVisibility(View.GONE);

        // Set listeners
        v.findViewById(R.id.RadioButtonRetweets).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses getView() because the click parameter shadows the header, and
                // checkModeButton needs the whole header to find the radio button; the same
                // applies to the other tab listeners.
                checkModeButton(getView(), ProfileTab.RETWEETS);
            }
        });

        v.findViewById(R.id.RadioButtonFriends).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkModeButton(getView(), ProfileTab.FOLLOWING);
            }
        });

        v.findViewById(R.id.RadioButtonFollowers).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkModeButton(getView(), ProfileTab.FOLLOWERS);
            }
        });

        v.findViewById(R.id.RadioButtonTweets).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkModeButton(getView(), ProfileTab.TWEETS);
            }
        });

        v.findViewById(R.id.ImageViewProfile).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (listener!=null)
                    listener.onAvatarClick();
            }
        });

        final NetworkImageView bannerView = (NetworkImageView)v.findViewById(R.id.ImageBanner);
        bannerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (listener!=null)
                    listener.onBannerClick();
            }
        });
        // A long press on the banner is forwarded to onAvatarLongClick; with no listener it
        // returns false so the event stays unconsumed.
        bannerView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {
                if (listener!=null)
                    return listener.onAvatarLongClick();
                return false;
            }
        });

        // Reapplies the current or restored tab to the new view, which also notifies the listener
        // already during view creation.
        if (mode!=null) {
            checkModeButton(v, mode);
        }

        return v;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AvatarCache.getInstance();
        // On low memory, clears the in-memory photo cache.
        PhotoCache.clearMemoryCache();
    }

    /**
     * Stores and announces the new tab before checking its button, so the listener sees the change
     * even if no matching button is found.
     */
    private void checkModeButton(final View v, final ProfileTab newMode) {
        mode = newMode;
        if (listener!=null)
            listener.onModeChanged(newMode);
        CompoundButton modeButton = null;
        switch (newMode) {
        case RETWEETS:
            modeButton = (CompoundButton)v.findViewById(R.id.RadioButtonRetweets);
            break;
        case FOLLOWING:
            modeButton = (CompoundButton)v.findViewById(R.id.RadioButtonFriends);
            break;
        case FOLLOWERS:
            modeButton = (CompoundButton)v.findViewById(R.id.RadioButtonFollowers);
            break;
        case TWEETS:
            modeButton = (CompoundButton)v.findViewById(R.id.RadioButtonTweets);
            break;
        // An unmatched tab leaves every button as it was.
        default:
            break;
        }
        if (modeButton!=null)
            modeButton.setChecked(true);
    }

    interface ProfileListener {
        /**
         * Constant order matters: onSaveInstanceState and onCreate store and restore tabs by
         * ordinal, so reordering the constants changes how saved state is read.
         */
        public enum ProfileTab {
            TWEETS,
            FOLLOWERS,
            FOLLOWING,
            RETWEETS,
        }

        public abstract void onModeChanged(ProfileTab newProfileTab);
        public abstract void onAvatarClick();
        public abstract void onBannerClick();
        /**
         * Also called for a long press on the banner; the result decides whether that press is
         * consumed.
         */
        public abstract boolean onAvatarLongClick();
    }

    /**
     * Link movement for the bio that opens URL spans through BrowserLauncher instead of the
     * default link handling.
     */
    final class ProfileLinkMovement extends LinkMovementMethod {
        /**
         * Span marker; if it is attached to the buffer while there is no selection, the key
         * handler treats the cursor as being at the end of the text.
         */
        private final Object noCopyMarker = new NoCopySpan.Concrete();

        @Override
        public final boolean onKeyDown(final TextView widget, final Spannable buffer, final int keyCode, final KeyEvent event) {
            boolean handled = false;

            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // Only the first press is handled; auto-repeats fall through to the default
                // handling.
                if (event.getRepeatCount() == 0) {
                    // get the bounds of the visible lines
                    final Layout layout = widget.getLayout();

                    // Computes the character range on screen. With scrollY 40, height 300 and 20
                    // px of padding, it spans the lines at y 40 through y 320.
                    final int padding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
                    final int top = widget.getScrollY();
                    final int bottom = widget.getHeight() + widget.getScrollY() - padding;
                    final int topLine = layout.getLineForVertical(top);
                    final int bottomLine = layout.getLineForVertical(bottom);
                    final int topOffset = layout.getLineStart(topLine);
                    final int bottomOffset = layout.getLineEnd(bottomLine);

                    int start = Selection.getSelectionStart(buffer);
                    int end = Selection.getSelectionEnd(buffer);
                    // Normalises a backwards selection so start is never after end.
                    if (start > end) {
                        final int temp_i = start;
                        start = end;
                        end = temp_i;
                    }

                    // With no selection and the marker present, this collapses to an empty range
                    // at the end of the text, so no link is opened.
                    if (start < 0 && buffer.getSpanStart(noCopyMarker) >= 0) {
                        start = buffer.length();
                        end = start;
                    }

                    // A selection starting below the visible range collapses to MAX_VALUE on both
                    // ends, so start == end and no link is searched.
                    if (start > bottomOffset)
                        start = end = Integer.MAX_VALUE;

                    // A selection ending above the visible range collapses to -1 on both ends for
                    // the same reason.
                    if (end < topOffset)
                        end = start = -1;
                    PlumeLog.logError(ProfileFragment.class, "clicked on widget "+start+" to "+end);

                    // Opens only the first URL span overlapping a non-empty selection.
                    if (start != end) {
                        final URLSpan[] link = buffer.getSpans(start, end, URLSpan.class);

                        if (link.length != 0) {
                            openUrlSpan(link[0]);
                            handled = true;
                        }
                    }
                }
                if (handled)
                    return true;
                break;
            }
            default:
                break;
            }

            // Unhandled keys, repeats and key presses that find no link go to the default link
            // movement.
            return super.onKeyDown(widget, buffer, keyCode, event);
        }

        @Override
        public final boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
            final int action = event.getAction();

            // Only finger-up is intercepted; down and move events keep their default handling.
            if (action == MotionEvent.ACTION_UP) {
                final int x = (int)event.getX();
                final int y = (int)event.getY();

                // Converts touch coordinates into layout space. A touch at x 50 with 10 px left
                // padding and scrollX 0 maps to x 40.
                int relativeX = x;
                relativeX -= widget.getTotalPaddingLeft();
                relativeX += widget.getScrollX();

                int relativeY = y;
                relativeY -= widget.getTotalPaddingTop();
                relativeY += widget.getScrollY();

                final Layout layout = widget.getLayout();
                final int line = layout.getLineForVertical(relativeY);
                final int off = layout.getOffsetForHorizontal(line, relativeX);

                // A zero-length query returns the spans covering that offset; the first one is
                // opened and the touch is consumed.
                final URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if (link.length != 0) {
                    openUrlSpan(link[0]);
                    return true;
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }

        /**
         * Assumes the host activity is a TouiteurActivity.
         */
        private void openUrlSpan(URLSpan urlSpan) {
            BrowserLauncher.openSpan((TouiteurActivity) getActivity(), urlSpan);
        }
    }

    /**
     * Image callback that either tiles a density-scaled bitmap as the target's background or shows
     * the bitmap as its image over a fallback colour.
     */
    static final class BackgroundImageCallback extends AbstractImageCallback {

        private final Matrix matrix;
        private final ImageView target;
        private final boolean repeat;
        private final int fallbackColor;

        public BackgroundImageCallback(ImageView target, boolean repeat, int fallbackColor) {
            this.target = target;
            this.repeat = repeat;
            this.matrix = new Matrix();
            this.fallbackColor = fallbackColor;

            // The matrix scales by screen density, so at density 2.0 a 100x100 bitmap becomes a
            // 200x200 tile.
            float scale = target.getContext().getResources().getDisplayMetrics().density;
            matrix.setScale(scale, scale);
        }

        @Override
        public final void onBitmapLoaded(String imageUrl, BitmapDrawable bitmap, boolean urlLoaded) {
            // A null bitmap leaves the target untouched.
            if (bitmap!=null) {
                if (repeat) {
                    try {
                        // Builds a scaled copy of the bitmap; if memory runs out, the unscaled
                        // drawable is tiled instead.
                        Bitmap tmpbmp = Bitmap.createBitmap (bitmap.getBitmap(), 0, 0,
                                bitmap.getBitmap().getWidth(), bitmap.getBitmap().getHeight(), matrix, true);
                        bitmap = new BitmapDrawable(tmpbmp);
                    } catch (OutOfMemoryError e) {
                        // keep the unscaled image
                    }
                    bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    // Clears the foreground image after a network load so it does not cover the
                    // tiled background.
                    if (urlLoaded) {
                        target.setImageDrawable(null);
                    }
                    target.setBackgroundDrawable(bitmap);
                } else {
                    // In the non-tiled case the image is set only after a network load, and the
                    // fallback colour fills the area behind it.
                    if (urlLoaded) {
                        target.setImageMatrix(matrix);
                        target.setImageDrawable(bitmap);
                    }
                    target.setBackgroundColor(fallbackColor);
                }
            }
        }

        @Override
        public final void showPlaceholder(boolean showOnTimeout) {
            super.showPlaceholder(showOnTimeout);
            // On timeout the image is also cleared; the fallback colour is applied in every case.
            if (showOnTimeout) {
                target.setImageDrawable(null);
            }
            target.setBackgroundColor(fallbackColor);
        }
    }

    /**
     * Does nothing until the view exists. A null profile only resets the background and banner and
     * returns; otherwise every header view is filled from the profile.
     */
    final void bindProfile(final UserTwitterFull profile, final TwitterMediaVariants bannerImages, final boolean hasRetweetMode) {
        if (getView()==null)
            return;

        final NetworkImageView banner = (NetworkImageView) getView().findViewById(R.id.ImageBanner);
        final NetworkImageView blocking = (NetworkImageView) getView().findViewById(R.id.profileBackground);
        if(profile==null) {   //reset profile
            // True when the screen is wider than twice 180dp in pixels. At 320 dpi, 180dp is 360
            // px, so 1080 px passes (187200 < 280800) and 720 px does not, because the two sides
            // are equal.
            if(((getResources().getDisplayMetrics().densityDpi * 180) / DisplayMetrics.DENSITY_DEFAULT * 520) < getResources().getDisplayMetrics().widthPixels * 260) {
                if (Touiteur.canShowBackground()) {
                    new BackgroundImageCallback(blocking, true, getResources().getColor(R.color.plume_flymenu_bg))
                            .showPlaceholder(true);
                } else {
                    blocking.setBackgroundDrawable(null);
                }
            }

            // Passes the banner to the shared loader's image listener with a transparent default
            // and no error image, then skips the rest of the binding.
            VolleySingleton.getInstance().imageLoader.get("", ImageLoader.getImageListener(banner, android.R.color.transparent, 0));
            return;
        }

        FontScale<UserPreferences> displayOptions = UserPreferences.getInstance();
        // Stored for getBackgroundColor; 0 when the user-colours preference is off.
        profileBackgroundColor = displayOptions.getBoolean(UserPreferences.useUserColors)?profile.getProfileBackgroundColor():0;

        // Must be built before the style and header-text calls below that use it.
        profileHelper = new ProfileTextStyle(getActivity(), touitSettings, profile);

        NetworkImageView avatar = (NetworkImageView)getView().findViewById(R.id.ImageViewProfile);
        // The avatar is requested as a square of the profileAvatarSize dimension.
        int widthSizePx = avatar.getContext().getResources().getDimensionPixelSize(R.dimen.profileAvatarSize);
        int heightSizePx = widthSizePx;
        FixedImageSize imageSize = new FixedImageSize(widthSizePx, heightSizePx);
        OAuthConsumerTwitter.instance.getServerTime();

        AvatarCache.loadAvatar(profile, avatar, imageSize);

        TwitterAccount twitterAccount = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        // When the default Twitter account has the same screen name as this profile, the registry
        // is asked to update that account's user.
        if ((twitterAccount!=null) && twitterAccount.getUser().getScreenName().equals(profile.getScreenName()))
            AccountRegistry.getInstance().updateAccountUser(twitterAccount, twitterAccount.getUser());
        // Same width test as the reset path: wide screens fit the banner and may show the
        // background image, narrow ones crop the banner.
        if(((getResources().getDisplayMetrics().densityDpi * 180) / DisplayMetrics.DENSITY_DEFAULT * 520) < getResources().getDisplayMetrics().widthPixels * 260) {
            banner.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (Touiteur.canShowBackground() && profile.backgroundImageUrl != null) {
                new BackgroundImageCallback(blocking, profile.backgroundTile, profile.backgroundTile?getResources().getColor(R.color.plume_flymenu_bg):profile.getProfileBackgroundColor());
                // The background image is loaded by the view itself and stretched to fill it.
                blocking.setScaleType(ImageView.ScaleType.FIT_XY);
                blocking.setImageUrl(profile.backgroundImageUrl, VolleySingleton.getInstance().imageLoader);
            } else {
                // Without permission or a background URL, the background gets the menu colour and
                // the banner backdrop is hidden.
                blocking.setBackgroundColor(getResources().getColor(R.color.plume_flymenu_bg));
                getView().findViewById(R.id.ImageBannerBg).setVisibility(View.GONE);
            }
        } else {
            banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        getView().getResources().getDimensionPixelSize(R.dimen.profile_banner_height);
        int bannerWidth = getView().getResources().getDimensionPixelSize(R.dimen.profile_banner_width);

        String bannerSource = null;
        // Prefers the variant sized for the banner width, then profileBannerUrl; if both are null,
        // the banner view is left as it was.
        if (bannerImages!=null) {
            bannerSource = bannerImages.getUrlForWidth(bannerWidth);
        }
        if (bannerSource==null) {
            bannerSource = profile.profileBannerUrl;
        }

        if(bannerSource != null) {
            banner.setImageUrl(bannerSource, VolleySingleton.getInstance().imageLoader);
        }

        TextView verifiedText = (TextView) getView().findViewById(R.id.TextVerified);
        float size = getResources().getInteger(R.integer.profile_verified_text_size);
        UserPreferences.getInstance();
        // Resource sizes are multiplied by the user font scale, so 14 at scale 1.2 gives 16.8sp;
        // the other texts below follow the same rule.
        verifiedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size*FontScale.getScale());
        verifiedText.setVisibility(profile.isVerified() ? View.VISIBLE : View.GONE);

        ImageView protectIcon = (ImageView) getView().findViewById(R.id.Protected);
        protectIcon.setVisibility(profile.isProtected() ? View.VISIBLE : View.GONE);

        String location = profile.location;
        // A missing location becomes empty text, and its icon turns INVISIBLE so the layout keeps
        // its space.
        if (location==null) location = "";
        TextView locationText = (TextView) getView().findViewById(R.id.TextLocation);
        float sizeL = getResources().getInteger(R.integer.profile_following_text_size);
        UserPreferences.getInstance();
        locationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeL*FontScale.getScale());
        profileHelper.applyProfileStyle(locationText);
        touitSettings.setTouitTextSimple(locationText, new SpannableString(location.trim()), false);
        getView().findViewById(R.id.LocationImage).setVisibility(TextUtils.isEmpty(location)?View.INVISIBLE:View.VISIBLE);

        TextView linkText = (TextView) getView().findViewById(R.id.TextLink);
        float sizeLink = getResources().getInteger(R.integer.profile_text_link_text_size);
        UserPreferences.getInstance();
        linkText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeLink*FontScale.getScale());
        View linkImage = getView().findViewById(R.id.LocationLink);
        if(TextUtils.isEmpty(profile.urlSpan)) {
            linkText.setVisibility(View.INVISIBLE);
            linkImage.setVisibility(View.INVISIBLE);
        } else {
            // Uses the first URL span of the website field if it has one, otherwise its text. The
            // label shows only the host plus any path other than "/": host h with path "/" shows
            // h, and with path "/p" shows h/p.
            final Uri link = Uri.parse(profile.urlSpan.getUrlSpans().length==0?profile.urlSpan.toString():profile.urlSpan.getUrlSpans()[0].getURL());
            profileHelper.applyProfileStyle(linkText);
            touitSettings.setTouitTextSimple(linkText, new SpannableString(link.getHost()+(link.getPath()!=null&&!link.getPath().equals("/")?link.getPath():"")), false);
            linkImage.setVisibility(View.VISIBLE);

            // A TouiteurActivity host browses through BrowserLauncher.browse. Any other host tries
            // openUrl, then falls back to the internal browser intent, and only logs a warning if
            // no activity can handle it.
            linkText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof TouiteurActivity) {
                        BrowserLauncher.browse((TouiteurActivity) getActivity(), link.toString(), true, null);
                    } else {
                        if (!BrowserLauncher.openUrl(getActivity(), link.toString(), true, null) && getActivity()!=null) {
                            Intent i = TouiteurBrowser.newIntent(link.toString());
                            try {
                                getActivity().startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                PlumeLog.logWarning(ProfileFragment.class, "Could not run internal browser for url "+link);
                            }
                        }
                    }
                }
            });
        }

        String description = profile.descriptionText;
        TextView descText = (TextView) getView().findViewById(R.id.TextBio);
        float sizeB = getResources().getInteger(R.integer.profile_bio_text_size);
        UserPreferences.getInstance();
        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeB*FontScale.getScale());
        // An empty bio hides the view. Otherwise the text gets links from the three linkify
        // passes, which ProfileLinkMovement then opens.
        if(TextUtils.isEmpty(description)) {
            descText.setVisibility(View.GONE);
        } else {
            descText.setVisibility(View.VISIBLE);
            SpannableStringBuilder descUrlSpan = new SpannableStringBuilder(description);
            TextFormatter.linkify(descUrlSpan);
            FilterTweeter.linkify(descUrlSpan);
            FilterHashtag.linkify(descUrlSpan);
            descText.setText(descUrlSpan);
        }
        // The default style is applied even when the bio is hidden.
        profileHelper.applyDefaultStyle(descText);

        if(linkMovement==null) linkMovement = new ProfileLinkMovement();
        descText.setMovementMethod(linkMovement);

        ((TextView) getView().findViewById(R.id.RadioButtonTweets)).setText(profileHelper.buildHeaderText(R.string.profile_tweets, profile.statusesCount));
        ((TextView) getView().findViewById(R.id.RadioButtonFriends)).setText(profileHelper.buildHeaderText(R.string.profile_friends, profile.friendsCount));
        ((TextView) getView().findViewById(R.id.RadioButtonFollowers)).setText(profileHelper.buildHeaderText(R.string.profile_followers, profile.followersCount));

        ((TextView) getView().findViewById(R.id.TextName)).setText(profile.getDisplayName());
        TextView screenNameText = (TextView) getView().findViewById(R.id.TextMentionName);
        float sizeS = getResources().getInteger(R.integer.profile_screen_name_text_size);
        UserPreferences.getInstance();
        screenNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeS*FontScale.getScale());
        screenNameText.setText("@"+profile.getScreenName());

        // The whole header takes the accent colour computed for this profile.
        getView().setBackgroundColor(profileHelper.accentColor);

        TextView infoTab = (TextView)getView().findViewById(R.id.RadioButtonRetweets);
        // With retweet mode the fourth tab is labelled retweets with a count of 0, otherwise
        // favorites with the profile's favourites count.
        if(hasRetweetMode)
            infoTab.setText(profileHelper.buildHeaderText(R.string.profile_retweets, 0));
        else
            infoTab.setText(profileHelper.buildHeaderText(R.string.profile_favorites, profile.favouritesCount));

        getView().findViewById(R.id.layoutScreenName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile's web page through an ACTION_VIEW intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/"+profile.getScreenName())));
            }
        });
    }

    /**
     * The profile background colour, 0 when user colours are off or no profile was bound yet.
     */
    final int getBackgroundColor() {
        return profileBackgroundColor;
    }

    /**
     * Both lists are remembered so that updating either one redraws both relation lines.
     */
    private List<Account<TwitterNetwork>> followingAccounts;
    private List<Account<TwitterNetwork>> mutingAccounts;

    /**
     * Shows under the header which of the signed-in accounts this profile follows. Nothing is
     * shown for one's own profile.
     */
    final void showFollowing(List<Account<TwitterNetwork>> followedAccounts, boolean myProfile) {
        followingAccounts = followedAccounts;
        showRelations(myProfile);
    }

    /**
     * Shows under the header which of the signed-in accounts mute this profile. Nothing is shown
     * for one's own profile.
     */
    final void showMuting(List<Account<TwitterNetwork>> mutedByAccounts, boolean myProfile) {
        mutingAccounts = mutedByAccounts;
        showRelations(myProfile);
    }

    private void showRelations(boolean myProfile) {
        if (getView()==null)
            return;
        TextView relationsText = (TextView) getView().findViewById(R.id.TextFollowing);
        StringBuilder text = new StringBuilder();
        if (!myProfile) {
            if (followingAccounts!=null && !followingAccounts.isEmpty())
                text.append(getString(R.string.profile_follows_accounts, accountNames(followingAccounts)));
            if (mutingAccounts!=null && !mutingAccounts.isEmpty()) {
                if (text.length()>0) text.append('\n');
                text.append(getString(R.string.profile_muted_by, accountNames(mutingAccounts)));
            }
        }
        relationsText.setText(text);
        relationsText.setVisibility(text.length()==0 ? View.GONE : View.VISIBLE);
    }

    private static String accountNames(List<Account<TwitterNetwork>> accounts) {
        StringBuilder names = new StringBuilder();
        for (Account<TwitterNetwork> account : accounts) {
            if (names.length()>0) names.append(", ");
            names.append('@').append(account.getUser().getScreenName());
        }
        return names.toString();
    }
}
