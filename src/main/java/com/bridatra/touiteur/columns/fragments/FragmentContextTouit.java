/*
 * Shows one touit expanded inside a column: its text with clickable links, sender, time, the
 * receiving account when several are authorized, a sideways-scrolling row of action buttons,
 * picture and video previews, and an optional location map. setupView binds every view and
 * listener once, then updateViewFromTouit repaints the whole layout for a given background color,
 * reading the touit afresh from the column data through getTouit. Button, avatar and sender clicks
 * go through onClick to handleAction, which hands the work to the subclass's TouitActionHandler.
 * Taps on links in the text go through UrlLinkMovement to pushURL, which picks the external or
 * in-app browser by user preference. Each preview gets a PicturePreviewHolder that resolves its
 * image URL in the background and loads it with Volley.
 */
package com.bridatra.touiteur.columns.fragments;

import com.bridatra.touiteur.AppUtils;

import com.bridatra.touiteur.pictures.PhotoCache;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import androidx.core.view.ViewCompat;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.touiteur.InternalPrefKey;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.DBUserColors;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.ColumnEventListener;
import com.bridatra.touiteur.PlumeToaster;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouitContextHandler;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurBrowser;
import com.bridatra.touiteur.TouiteurUtils;
import com.bridatra.touiteur.UrlHandler;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.columns.RestorableContext;
import com.bridatra.touiteur.columns.RestorableContextWebBrowser;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.AvatarCache;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;
import com.bridatra.touiteur.touits.AccountNameFormatter;
import com.bridatra.touiteur.touits.TouitActionHandler;
import com.bridatra.touiteur.touits.TouitActionHandler.TouitAction;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.bridatra.widgets.MapWebView;
import com.bridatra.widgets.scroll.swipe.SwipeDismissTouchListener;

import java.util.List;
import java.util.concurrent.Future;

/**
 * D is the restorable column data that holds the touit T of network N. The class listens for
 * global layout so it can scroll the button row to its right end after the first layout pass.
 */
public abstract class FragmentContextTouit<D extends RestorableContext<T, ? extends FragmentContextTouit<D, T, N>>, T extends TimeStampedTouit<N>, N extends SocialNetwork>
        extends FragmentContext<D>
        implements ViewTreeObserver.OnGlobalLayoutListener, TouitContextHandler<N> {

    protected FragmentContextTouit() {
    }

    /**
     * Reads the touit from the column data on every call and may return null, so every caller here
     * checks for null before using it.
     */
    protected T getTouit() {
        return getColumnData().getTouit();
    }

    @Override
    public final boolean isOurOwn() {
        // Reports false when there is no touit rather than failing.
        return getTouit() == null ? false : getTouit().isOurOwn();
    }

    @Override
    public final boolean canDelete() {
        return getTouit() == null ? false : getTouit().canDelete();
    }

    @Override
    public boolean hasGeoTagging() {
        // True only when a touit exists and carries coordinates; a place name alone does not
        // count.
        return getTouit()!=null && getTouit().getGeoLocation() != null;
    }

    @Override
    public boolean isProfileShown() {
        // The profile counts as shown exactly when avatars are not hidden by the settings.
        return !mSettings.hideAvatars;
    }

    /**
     * The map web view is destroyed and its reference dropped when the view goes away. The layout
     * listener is removed here as well, because onGlobalLayout only removes itself if a layout
     * pass actually ran.
     */
    @Override
    public void onDestroyView() {
        if (this.mapView != null) {
            this.mapView.destroy();
            this.mapView = null;
        }

        if (this.contextButtonsScroll != null) {
            this.contextButtonsScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        super.onDestroyView();
    }

    /**
     * Must run before updateViewFromTouit, which uses every field bound here. It ends by calling
     * onViewTouitSettingsChanged so the text view has the right movement method from the start.
     */
    @Override
    protected void setupView(View mainView) {
        super.setupView(mainView);

        locationTitleSep = mainView.findViewById(R.id.LocationTitleSep);
        avatar = (NetworkImageView) mainView.findViewById(R.id.ImageFromTouit);
        touitText = (TextView) mainView.findViewById(R.id.TextTouitText);
        senderText = (TextView) mainView.findViewById(R.id.TextTouitSender);
        timeText = (TextView) mainView.findViewById(R.id.TextTouitTime);
        accountText = (TextView) mainView.findViewById(R.id.TextTouitAccount);
        accountColorView = mainView.findViewById(R.id.AccountColor);

        contextButtonsScroll = (HorizontalScrollView) mainView.findViewById(R.id.ContextButtons);
        contextButtonsScroll.getViewTreeObserver().addOnGlobalLayoutListener(this);

        favorite = (TextView) mainView.findViewById(R.id.ButtonExpFav);
        replyButton = (TextView) mainView.findViewById(R.id.ButtonExpReply);
        deleteButton = (TextView) mainView.findViewById(R.id.ButtonExpDel);
        linkButton = (TextView) mainView.findViewById(R.id.ButtonExpLink);
        shareButton = (TextView) mainView.findViewById(R.id.ButtonExpShare);
        copyButton = (TextView) mainView.findViewById(R.id.ButtonExpCopy);
        muteButton = (TextView) mainView.findViewById(R.id.ButtonExpMute);
        repliesButton = (TextView) mainView.findViewById(R.id.ButtonExpReplies);

        mapTitleLayout = mainView.findViewById(R.id.LayoutMapTitle);
        mapView = (MapWebView) mainView.findViewById(R.id.MapView);
        zoomInButton = mainView.findViewById(R.id.ImageZoomIn);
        zoomOutButton = mainView.findViewById(R.id.ImageZoomOut);
        locationText = (TextView)mainView.findViewById(R.id.TextLocation);
        locationSep = mainView.findViewById(R.id.TextLocationSep);

        previewsLayout = (LinearLayout) mainView.findViewById(R.id.LayoutPreviews);
        previewTitleLayout = mainView.findViewById(R.id.LayoutPreviewTitle);

        final View tutorialButton = mainView.findViewById(R.id.ButtonExpTutorial);

        // The swipe tutorial shows only while the user has never swiped it away and it has been
        // shown fewer than two times. Each showing raises the count: a count of 0 shows it and
        // stores 1, a count of 1 shows it and stores 2, and from then on it stays hidden.
        int swiped = InternalPrefKey.getPreferences().getInt(InternalPrefKey.ExpandableScrollTutorialSwiped);
        int tutorial = InternalPrefKey.getPreferences().getInt(InternalPrefKey.ExpandableScrollTutorialCount);

        if (swiped < 1 && tutorial < 2) {
            InternalPrefKey.getPreferences().putInt(InternalPrefKey.ExpandableScrollTutorialCount, tutorial + 1);
            // canDismiss always returns true, so any swipe far enough dismisses the tutorial
            // button.
            tutorialButton.setOnTouchListener(new SwipeDismissTouchListener(tutorialButton, null, new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(Object token) {
                    return true;
                }

                @Override
                public void onDismiss(View view, Object token) {
                    // The touch listener is cleared first so a second swipe cannot dismiss twice.
                    // Hiding is posted to the next animation frame of the button row, so it
                    // happens after the dismiss animation has finished its current frame.
                    tutorialButton.setOnTouchListener(null);
                    ViewCompat.postOnAnimation(contextButtonsScroll, new Runnable() {
                        @Override
                        public void run() {
                            tutorialButton.setVisibility(View.GONE);
                            onTutorialDismissed();
                        }
                    });
                }
            }));
        } else {
            tutorialButton.setVisibility(View.GONE);
        }

        // These are the views that onClick dispatches on; the buttons below are also styled as
        // action buttons.
        setupClick(avatar);
        setupClick(senderText);
        setupClick(zoomInButton);
        setupClick(zoomOutButton);

        setupButton(favorite);
        setupButton(deleteButton);
        setupButton(replyButton);
        setupButton(linkButton);
        setupButton(shareButton);
        setupButton(copyButton);
        setupButton(muteButton);
        setupButton(repliesButton);

        setupTitle((TextView) mainView.findViewById(R.id.textTitleMedias));

        // Time and touit text use the regular font from the settings, chosen again whenever the
        // view is set up.
        Touiteur.getFontManager().applyTo(mSettings.fontRegular, timeText);
        Touiteur.getFontManager().applyTo(mSettings.fontRegular, touitText);

        onViewTouitSettingsChanged();
    }

    /**
     * Raising the swiped counter to 1 or more makes the check in setupView fail, so the tutorial
     * is never shown again. The button row was scrolled to its right end by onGlobalLayout, so the
     * 2-second animation slides it back to the start and reveals the first buttons.
     */
    private void onTutorialDismissed() {
        int swiped = InternalPrefKey.getPreferences().getInt(InternalPrefKey.ExpandableScrollTutorialSwiped);
        InternalPrefKey.getPreferences().putInt(InternalPrefKey.ExpandableScrollTutorialSwiped, swiped + 1);

        ObjectAnimator.ofInt(contextButtonsScroll, "scrollX", 0).setDuration(2000).start();
    }

    /**
     * The background color is unused here, but subclasses can override this and use it. The method
     * assumes a non-null touit; it is only called from the non-null branch.
     */
    protected CharSequence getTimeText(int bgColor) {
        return TouitContext.generateTimeFull(getTouit().getDate());
    }

    /**
     * Formats the sender name with the formatter chosen for this background, so the name stays
     * readable on it.
     */
    protected CharSequence getSenderText(int bgColor) {
        return mSettings.nameFormatterFor(bgColor).format(getTouit(), true, false, false, false);
    }

    /**
     * Repaints every part of the view for the background color. It can run many times, so previews
     * are cleared before they are rebuilt, and each section is hidden explicitly when it has
     * nothing to show.
     */
    @Override
    protected void updateViewFromTouit(View mainView, int bgColor) {
        super.updateViewFromTouit(mainView, bgColor);

        mapTitleLayout.setBackgroundColor(bgColor);
        updateSeparator(locationTitleSep, bgColor);

        // Links get the link color only in the Color and ColorUnderline modes. In every other mode
        // they take the plain text color and do not stand out.
        if (mSettings.linkifyMode == UserPreferences.LinkifyMode.Color
                || mSettings.linkifyMode == UserPreferences.LinkifyMode.ColorUnderline)
            touitText.setLinkTextColor(mSettings.colorFor(ViewTouitSettings.ColorRole.Link, bgColor));
        else {
            touitText.setLinkTextColor(mSettings.colorFor(ViewTouitSettings.ColorRole.Text, bgColor));
        }

        touitText.setTextColor(mSettings.colorFor(ViewTouitSettings.ColorRole.Text, bgColor));
        timeText.setTextColor(mSettings.colorFor(ViewTouitSettings.ColorRole.TimeText, bgColor));

        float fontSize = mSettings.fontScale;
        // Base size of 15 sp scaled by the user's font scale; a scale of 1.2 gives 18 sp.
        touitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * fontSize);

        final ViewTouitSettings.ColorStyle theme = mSettings.styleForColor(bgColor);

        // Reply and share visibility come from canReply and isPublic, and are set even when there
        // is no touit.
        replyButton.setVisibility(canReply() ? View.VISIBLE : View.GONE);
        updateExpandableButton(replyButton, R.drawable.ic_reply_white_24dp, bgColor, theme);
        // The link button shows only when links are not shown inline (LinkifyMode.None). The
        // button is then the only way to reach the links.
        linkButton.setVisibility(mSettings.linkifyMode == UserPreferences.LinkifyMode.None ? View.VISIBLE : View.GONE);
        updateExpandableButton(linkButton, R.drawable.ic_link_white_24dp, bgColor, theme);
        shareButton.setVisibility(isPublic() ? View.VISIBLE : View.GONE);
        updateExpandableButton(shareButton, R.drawable.ic_share_white_24dp, bgColor, theme);
        updateButtonBackground(contextButtonsScroll, bgColor);

        previewsLayout.removeAllViews();
        // With no touit, the location, preview title and account lines are hidden, and the text,
        // sender and time keep whatever they showed before.
        if (getTouit() == null) {
            mapTitleLayout.setVisibility(View.GONE);
            previewTitleLayout.setVisibility(View.GONE);
            accountText.setVisibility(View.GONE);
            accountColorView.setVisibility(View.GONE);
        } else {
            mSettings.setTouitText(touitText, getTouit().getDisplayText(), false, false, null, false);

            // Delete and replies show only when the subclass's action handler says it can handle
            // that action for this touit.
            deleteButton.setVisibility(canHandleAction(TouitAction.DELETE, getTouit()) ? View.VISIBLE : View.GONE);
            updateExpandableButton(deleteButton, R.drawable.ic_delete_white_24dp, bgColor, theme);
            repliesButton.setVisibility(canHandleAction(TouitAction.REPLIES, getTouit()) ? View.VISIBLE : View.GONE);
            updateExpandableButton(repliesButton, R.drawable.ic_call_merge_white_24dp, bgColor, theme);

            updateExpandableButton(copyButton, R.drawable.ic_content_copy_white_24dp, bgColor, theme);
            updateExpandableButton(muteButton, R.drawable.ic_visibility_off_white_24dp, bgColor, theme);

            CharSequence expandedName = getSenderText(bgColor);
            senderText.setText(expandedName);
            timeText.setText(getTimeText(bgColor));

            // The receiving account only matters when two or more accounts on this network could
            // have fetched the touit.
            if (AccountRegistry.getInstance().countAuthorizedForNetwork(getNetworkType()) < 2) {
                // only one account, no need to display the account used to retrieve the touit
                accountText.setVisibility(View.GONE);
                accountColorView.setVisibility(View.GONE);
            } else {
                accountText.setVisibility(View.VISIBLE);
                accountText.setTextColor(mSettings.colorFor(ViewTouitSettings.ColorRole.TimeText, bgColor));
                final FontManager.FontFamily font[] = {mSettings.fontRegular, FontManager.FontFamily.robotoSlab};
                AccountNameFormatter formatter = new AccountNameFormatter(font);
                accountText.setText(formatter.getFormattedText(getTouit()));
                // A stored color of 0 means none was set, so the account's default color is used,
                // then lightened before it is painted on the color strip.
                int color = DBUserColors.getInstance().getUserColor(getTouit().getReceiverAccount());
                if (color == 0) color = Account.DEFAULT_COLOR;
                color = TouiteurUtils.generateLighterColor(color, 50);
                accountColorView.setBackgroundColor(color);
                accountColorView.setVisibility(View.VISIBLE);
            }


            // Inflates one context_picture view per image link. The running index is passed to
            // each holder so a tap opens the full picture preview at that same position.
            List<URLSpan> previews = ImageUrlParser.getUrlSpans(getTouit(), false);
            if (previews.isEmpty()) {
                previewTitleLayout.setVisibility(View.GONE);
            } else {
                previewTitleLayout.setVisibility(View.VISIBLE);
                previewTitleLayout.setBackgroundColor(bgColor);
                int spanCount = 0;
                for (final URLSpan span : previews) {
                    ViewGroup view = (ViewGroup) mSettings.activity.getLayoutInflater().inflate(R.layout.context_picture, previewsLayout, false);
                    new PicturePreviewHolder(view, span, spanCount++, bgColor);
                    // handles video URLs (mp4, gif, m3u8...)
                    if (span instanceof StringSpanInfo &&
                            ((StringSpanInfo) span).tooltip != null &&
                                    (((StringSpanInfo) span).tooltip.endsWith(".mp4")
                                    || ((StringSpanInfo) span).tooltip.endsWith("gif")
                                    || ImageUrlParser.isGiphyGif(span.getURL())
                                    || ((StringSpanInfo) span).tooltip.endsWith(".m3u8")
                                    || ImageUrlParser.isYoutubeUrl(span.getURL()))) {
                        view.findViewById(R.id.PlayBtn).setVisibility(View.VISIBLE);
                    }
                    previewsLayout.addView(view);

                }
            }

            // The avatar is only requested from the cache when it is visible, which avoids loading
            // pictures that would not be shown.
            avatar.setVisibility(mSettings.hideAvatars ? View.GONE : View.VISIBLE);
            if (!mSettings.hideAvatars) {
                AvatarCache.getInstance().getUserPicInView(getTouit().getSender(), avatar, getTouit().getDate());
            }

            // The location section appears when the settings allow it and the touit has either
            // coordinates or a place name. The map needs coordinates, the text line needs a place
            // name, and the separator appears only when both are present.
            if (mSettings.showGeoLocation && (getTouit().getGeoLocation() != null || !TextUtils.isEmpty(getTouit().getPlace()))) {
                mapTitleLayout.setVisibility(View.VISIBLE);

                if (TextUtils.isEmpty(getTouit().getPlace())) {
                    locationText.setVisibility(View.GONE);
                } else {
                    locationText.setVisibility(View.VISIBLE);
                    locationText.setText(getTouit().getPlace());
                    updateContextTitle(locationText, bgColor);
                }

                GeoLocation geo = getTouit().getGeoLocation();
                if (geo == null) {
                    mapView.setVisibility(View.GONE);
                } else {
                    mapView.setVisibility(View.VISIBLE);
                    // The marker image is read from the app's assets folder through a file URL.
                    mapView.setLocation(geo.latitude, geo.longitude, "file:///android_asset/map_marker.png");
                }

                if (geo != null && !TextUtils.isEmpty(getTouit().getPlace())) {
                    locationSep.setVisibility(View.VISIBLE);
                    updateSeparator(locationSep, bgColor);
                } else locationSep.setVisibility(View.GONE);
            } else {
                mapTitleLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * calculate the max touit picture preview width in the touit context picture feed layout
     */
    private static int previewWidth = 0;

    /**
     * Binds one inflated preview view to one image link. The constructor starts an ImageUrlParser
     * that reports back through track, which hands over its running job, and through onParsed,
     * which supplies the final image URL. The holder also handles taps on the preview image and on
     * its share button.
     */
    private class PicturePreviewHolder implements View.OnClickListener, ImageUrlParser.UrlParseListener {
        private final View pictureTitleSep;
        private final View pictureButtons;
        private final TextView shareButton;
        private final TextView rotateLeftButton;
        private final TextView rotateRightButton;
        private final View previewTitleSep;

        private final NetworkImageView previewImage;

        // fields to keep track of picture preview loading jobs
        private final URLSpan span;
        /**
         * Cleared once the URL has been parsed, or when the fragment is gone, so a finished parser
         * is not kept around.
         */
        private ImageUrlParser<N> urlParser;
        private ImageLoader imageLoader;
        /**
         * Only the latest loading job is kept; track cancels the earlier one.
         */
        private Future<?> loadingJob;
        /**
         * Position of this link among the touit's previews, passed on when the full picture
         * preview opens.
         */
        private final int index;
        private final TextView pictureTitle;

        protected PicturePreviewHolder(ViewGroup view, URLSpan span, int index, int bgColor) {
            this.span = span;
            this.index = index;

            pictureTitle = (TextView) view.findViewById(R.id.PictureTitle);
            pictureTitleSep = view.findViewById(R.id.PictureTitleSep);
            pictureButtons = view.findViewById(R.id.PictureButtons);
            shareButton = (TextView) view.findViewById(R.id.PictureShare);
            rotateLeftButton = (TextView) view.findViewById(R.id.PictureRotateLeft);
            rotateRightButton = (TextView) view.findViewById(R.id.PictureRotateRight);

            previewTitleSep = view.findViewById(R.id.PreviewTitleSep);
            previewImage = (NetworkImageView) view.findViewById(R.id.LayoutPreview);
            // The theme is applied before the parser starts, so the view is styled even if the
            // parser reports back very quickly.
            applyTheme(bgColor);

            // The parser reports back through this holder, by track and onParsed.
            urlParser = new ImageUrlParser<>(this, getTouit(), span.getURL());

            shareButton.setOnClickListener(this);
            rotateLeftButton.setOnClickListener(this);
            rotateRightButton.setOnClickListener(this);
            previewImage.setOnClickListener(this);

            setupButtonStyle(shareButton);
            setupButtonStyle(rotateLeftButton);
            setupButtonStyle(rotateRightButton);
            setupContextTitle(locationText);
            setupContextTitle(pictureTitle);

            CharSequence display = null;
            if (span instanceof StringSpanInfo) {
                display = ((StringSpanInfo) span).text;
            }
            Uri spanLink;

            if (TextUtils.isEmpty(display) || display.length() == 1) {
                spanLink = Uri.parse(span.getURL().toString());
            } else {
                spanLink = Uri.parse(display.toString());
            }
            StringBuilder titleBuilder = new StringBuilder(64);
            if (!TextUtils.isEmpty(spanLink.getHost())) {
                if (spanLink.getHost().startsWith("www.")) {
                    // strip the "www." prefix
                    titleBuilder.append(spanLink.getHost().substring(4));
                } else {
                    titleBuilder.append(spanLink.getHost());
                }
            }
            if (!TextUtils.isEmpty(spanLink.getPath())) {
                titleBuilder.append(spanLink.getPath());
            }
            if (!TextUtils.isEmpty(spanLink.getQuery())) {
                titleBuilder.append('?');
                titleBuilder.append(spanLink.getQuery());
            }
            pictureTitle.setText(titleBuilder);
        }

        /**
         * Colors the separators, button strip, share button and title for the background, and
         * picks the loader from the photo cache. It also sets the images of the fragment's map
         * zoom buttons, using black icons under the light display theme and the pressed-style
         * icons otherwise.
         */
        private void applyTheme(int bgColor) {
            final ViewTouitSettings.ColorStyle theme = mSettings.styleForColor(bgColor);

            updateSeparator(pictureTitleSep, bgColor);
            updateSeparator(previewTitleSep, bgColor);
            updateButtonBackground(pictureButtons, bgColor);

            updateExpandableButton(shareButton, R.drawable.ic_share_white_24dp, bgColor, theme);
            updateContextTitle(pictureTitle, bgColor);

            imageLoader = PhotoCache.getInstance(getActivity()).getImageLoader();

            ((ZoomButton) zoomInButton).setImageDrawable(UserPreferences.getInstance().getStringEnum(UserPreferences.DisplayTheme) == UserPreferences.ThemeMode.Light ?
                    mSettings.rowDrawable(R.drawable.ic_add_black_36dp, bgColor, false) :
                    mSettings.rowDrawable(R.drawable.btn_plus_pressed, bgColor, false));
            ((ZoomButton) zoomOutButton).setImageDrawable(UserPreferences.getInstance().getStringEnum(UserPreferences.DisplayTheme) == UserPreferences.ThemeMode.Light ?
                    mSettings.rowDrawable(R.drawable.ic_remove_black_36dp, bgColor, false) :
                    mSettings.rowDrawable(R.drawable.btn_minus_pressed, bgColor, false));
        }

        /**
         * The parser may finish after the fragment is gone, so a null activity ends here without
         * touching views. Any measured width is saved in the static previewWidth, which all
         * holders share, and used to choose the image size. If no preview has been measured yet,
         * the screen width is used: the first preview, still unmeasured at 0 with no saved width,
         * asks for the screen width, and once one measures 540 every later request uses 540.
         */
        @Override
        public <SN> void onParsed(final ImageUrlParser<SN> parser, final TimeStampedTouit<SN> touit, boolean isFinal) {
            if (getActivity() == null) {
                // fragment has been destroyed while a job was running
                urlParser = null;
                return;
            }

            int width = previewImage.getMeasuredWidth();
            if (width > 0) {
                previewWidth = width;
            }
            String finalURL = parser.getUrlForSize(previewWidth != 0 ? previewWidth : ImageUrlParser.getScreenWidth());
            previewImage.setImageUrl(finalURL, VolleySingleton.getInstance().imageLoader);
            urlParser = null;
        }

        /**
         * Cancels the job it is replacing, with interruption, so only one load per preview runs at
         * a time.
         */
        @Override
        public void track(Future<?> job) {
            if (loadingJob != null)
                loadingJob.cancel(true);
            loadingJob = job;
        }

        @Override
        public void onClick(View v) {
            CharSequence display = null;
            // Opening the full preview needs a network connection; without one the user gets a
            // long toast instead.
            if (v == previewImage) {
                if (!AppUtils.hasNetworkConnection()) {
                    PlumeToaster.showLongToast(getActivitySender(), R.string.error_msg_no_connection);
                } else {
                    getActivitySender().showPicturePreview(getTouit(), index);
                }
            } else if (v == shareButton) {
                // For StringSpanInfo spans the display text becomes the share subject, but only
                // when it is longer than one character. The span URL is always the shared text.
                String shareURL = null;
                if (span instanceof StringSpanInfo) {
                    shareURL = span.getURL();
                    display = ((StringSpanInfo) span).text;
                }
                if (TextUtils.isEmpty(shareURL) || shareURL.length() == 1)
                    shareURL = span.getURL().toString();

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                if (!TextUtils.isEmpty(display) && display.length() > 1)
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, display);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
                // If no app can take a plain-text share, an error toast is shown instead of
                // starting an empty chooser.
                if (getActivity().getPackageManager().resolveActivity(shareIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    PlumeToaster.showToastError(getActivity(), R.string.err_share_not_available);
                } else {
                    startActivity(Intent.createChooser(shareIntent, getText(R.string.more_share)));
                }
            }
        }

    }

    private View locationTitleSep;
    /** avatar view */
    private NetworkImageView avatar;
    /** touit text view */
    private TextView touitText;
    /** touit sender name view */
    private TextView senderText;
    /** touit time view */
    private TextView timeText;
    /** touit account */
    private TextView accountText;
    /** touit account color */
    private View accountColorView;
    /**
     * Scrolled fully to the right after the first layout, and animated back to the start when the
     * tutorial is dismissed.
     */
    private HorizontalScrollView contextButtonsScroll;
    /**
     * Protected so subclasses can restyle or toggle the favorite button.
     */
    protected TextView favorite;
    private TextView replyButton;
    private TextView deleteButton;
    private TextView linkButton;
    private TextView shareButton;
    private TextView copyButton;
    private TextView muteButton;
    private TextView repliesButton;

    /**
     * Container for the place name, map and zoom buttons; hidden when there is no location or the
     * settings turn it off.
     */
    private View mapTitleLayout;
    private MapWebView mapView;
    private View zoomInButton;
    private View zoomOutButton;
    private TextView locationText;
    private View locationSep;

    private LinearLayout previewsLayout;
    private View previewTitleLayout;

    /**
     * Replaces the default link handling of the text view: a tap or an Enter press opens the
     * URLSpan through pushURL instead of the span's own click handling.
     */
    private class UrlLinkMovement extends LinkMovementMethod {
        private final Object selectionToken = new NoCopySpan.Concrete();

        @Override
        public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
            boolean ret;

            // Center and Enter fall through to the default case unless it is the first press, not
            // a repeat, and a link was found. This lets the base class still move through links
            // with the keys.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // follow a link in the visible area
                    final int repeatCount = event.getRepeatCount();
                    if (repeatCount == 0 && pushUrlInVisibleArea(widget, buffer)) {
                        ret = true;
                        break;
                    }
                default:
                    ret = super.onKeyDown(widget, buffer, keyCode, event);
                    break;
            }

            return ret;
        }

        @Override
        public boolean onTouchEvent(@NonNull TextView widget, @NonNull Spannable buffer, @NonNull MotionEvent event) {
            int action = event.getAction();
            boolean ret;

            // On release, the touch point becomes a character offset: subtract the padding, add
            // the scroll, find the line at y, then the offset at x. For example, a touch at (100,
            // 40) with left padding 10, top padding 8 and no scroll is looked up at (90, 32). The
            // first URLSpan covering that offset is opened.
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

                URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);
                if (spans.length != 0) {
                    pushURL(spans[0]);
                    ret = true;
                } else {
                    ret = super.onTouchEvent(widget, buffer, event);
                }
            } else {
                ret = super.onTouchEvent(widget, buffer, event);
            }

            return ret;
        }

        /**
         * Finds the range of characters on the visible lines and orders the current selection so
         * that min is no greater than max. A selection below the visible text becomes MAX_VALUE
         * and one above it becomes -1. With no selection both ends are -1, which falls below the
         * first visible character, so the method returns false. Otherwise the first URLSpan inside
         * [min, max] is opened.
         */
        private boolean pushUrlInVisibleArea(TextView widget, Spannable buffer) {
            int min;
            int max;

            Layout layout = widget.getLayout();
            int padding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
            int areaTop = widget.getScrollY();
            int areaBottom = areaTop + widget.getHeight() - padding;

            int lineTop = layout.getLineForVertical(areaTop);
            int lineBottom = layout.getLineForVertical(areaBottom);

            int first = layout.getLineStart(lineTop);
            int last = layout.getLineEnd(lineBottom);

            int selStart = Selection.getSelectionStart(buffer);
            int selEnd = Selection.getSelectionEnd(buffer);
            if (selStart < selEnd) {
                min = selStart;
                max = selEnd;
            } else {
                min = selEnd;
                max = selStart;
            }

            if (min < 0 && buffer.getSpanStart(selectionToken) >= 0) {
                // nothing selected, start from the end of the text
                max = buffer.length();
                min = max;
            }

            if (min > last) {
                // selection below the visible area
                min = Integer.MAX_VALUE;
                max = Integer.MAX_VALUE;
            }
            if (max < first) {
                // selection above the visible area
                min = -1;
                max = -1;
            }

            TouiteurLog.e(FragmentContextTouit.class, "clicked on widget " + min + " to " + max);

            if (min == max)
                return false;

            URLSpan[] spans = buffer.getSpans(min, max, URLSpan.class);
            if (spans.length == 0)
                return false;
            pushURL(spans[0]);
            return true;
        }
    }
    /**
     * Created the first time links are made clickable, then reused for every later settings
     * change.
     */
    private UrlLinkMovement linkMovement;

    /**
     * When the internal-browser preference is off, the URL goes to an external app, with the span
     * label as referrer if there is one. If the preference is on, or the external launch did not
     * take the URL, it opens in the app. A column-aware activity gets a new web-browser context
     * carrying the URL through its column listener; any other activity starts the app's browser
     * activity, and a failed start is only logged.
     */
    protected void pushURL(URLSpan span) {
        String url = span.getURL();
        TouiteurLog.v(FragmentContextTouit.class, "clicked on url " + url);

        boolean urlConsumed = false;
        if (!UserPreferences.getInstance().getBoolean(UserPreferences.InternalBrowser)) {
            TouiteurLog.d(FragmentContextTouit.class, "Using external browser");
            Uri referrer = null;
            if (span instanceof StringSpanInfo && !TextUtils.isEmpty(((StringSpanInfo) span).label)) {
                referrer = Uri.parse(((StringSpanInfo) span).label);
            }
            urlConsumed = UrlHandler.launchURLExternally(getActivity(), url, true, referrer);
        }
        if (!urlConsumed) {
            if (getActivity() instanceof ColumnEventListener) {
                RestorableContextWebBrowser newContext = new RestorableContextWebBrowser();
                newContext.setURL(url);
                ((ColumnEventListener)getActivity()).onColumnRemoved(newContext);
            } else if (getActivity()!=null) {
                Intent intent = TouiteurBrowser.newIntent(url);
                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    TouiteurLog.w(FragmentContextTouit.class, "Could not run internal browser for url "+url);
                }
            }
        }

    }

    /**
     * With LinkifyMode.None the text gets no movement method, so links in it cannot be tapped; the
     * link button takes their place. The method runs from setupView, so touitText must already be
     * bound.
     */
    @Override
    protected void onViewTouitSettingsChanged() {
        if (mSettings.linkifyMode != UserPreferences.LinkifyMode.None) {
            if (linkMovement == null) {
                linkMovement = new UrlLinkMovement();
            }
            touitText.setMovementMethod(linkMovement);
        } else {
            touitText.setMovementMethod(null);
        }
    }

    /**
     * Every click, the zoom buttons included, is ignored while there is no touit.
     */
    @Override
    public void onClick(View v) {
        if (getTouit() == null)
            return;

        if (v == avatar
                || v == senderText) {
            handleAction(TouitAction.SHOW_PROFILE);
        } else if (v == favorite) {
            handleAction(TouitAction.FAVORITE);
        } else if (v == replyButton) {
            handleAction(TouitAction.REPLY);
        } else if (v == deleteButton) {
            handleAction(TouitAction.DELETE);
        } else if (v == repliesButton) {
            handleAction(TouitAction.REPLIES);
        } else if (v == shareButton) {
            handleAction(TouitAction.SHARE);
        } else if (v == copyButton) {
            handleAction(TouitAction.CLIPBOARD);
        } else if (v == muteButton) {
            handleAction(TouitAction.MUTE);
        } else if (v == linkButton) {
            handleAction(TouitAction.LINKS);
        } else if (v == zoomInButton) {
            mapView.zoomIn();
        } else if (v == zoomOutButton) {
            mapView.zoomOut();
        }
    }

    /**
     * Does nothing without a touit. Otherwise it passes the action, the sending activity and the
     * touit to the subclass's handler.
     */
    @Override
    public void handleAction(@NonNull TouitAction type) {
        if (getTouit()!=null) {
            getActionHandler().handleTouitAction(type, getActivitySender(), getTouit(), false);
        }
    }

    /**
     * Uses the same handler that handleAction calls, so a button is shown only for actions that
     * handler can carry out.
     */
    @Override
    public boolean canHandleAction(@NonNull TouitAction type, @NonNull TimeStampedTouit<N> touit) {
        return getActionHandler().canHandle(type, touit);
    }

    /**
     * Runs only once: it removes itself first, then scrolls the button row fully to the right.
     */
    @Override
    public void onGlobalLayout() {
        contextButtonsScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        contextButtonsScroll.fullScroll(View.FOCUS_RIGHT);
    }

    @Override
    protected abstract int getLayoutId();

    /**
     * Supplied by each subclass; it decides which touit actions exist and how they run for its
     * network.
     */
    protected abstract TouitActionHandler<T, N> getActionHandler();
}
