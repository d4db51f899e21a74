/*
 * Base class for expanded rows that show action buttons under a post. The constructor inflates the
 * layout, finds the favorite button for subclasses to wire, and hooks the links and More buttons;
 * setTouit stores the post that those listeners read later. The More button opens a dialog of
 * ListAdapterMore entries and sends the chosen entry back to the handler's handleMoreAction, which
 * the static helper here answers for profile, share, clipboard, geotag and replies on time-stamped
 * posts.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.ViewTouitSettings;

import com.bridatra.touiteur.touits.TouitListManager;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bridatra.AlertBuilder;
import com.bridatra.Toaster;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.widgets.MapWebView;

abstract class ViewChildTouitAction extends ViewChildTouit implements TouitContextHandler {
    protected Touit mTouit;
    protected ViewTouitSettings mSettings;
    protected TouitListManager mManager;

    /**
     * Found here, but each subclass gives it its click listener.
     */
    protected Button favorite;

    ViewChildTouitAction(LayoutInflater inflater, int viewId, final TouitListManager manager, ViewTouitSettings settings) {
        super(inflater, viewId);

        mSettings = settings;
        mManager = manager;

        // hook the actions
        favorite = (Button) mView.findViewById(R.id.ButtonExpFav);

        View links = mView.findViewById(R.id.ButtonExpGetLinks);
        links.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                // Clicks before setTouit has stored a post are ignored.
                if (mTouit != null)
                    AppUtils.showLinkDialog(mSettings.activity, mTouit);
            }
        });

        View more = mView.findViewById(R.id.ButtonExpMore);
        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                showMorePopup(mSettings.activity, ViewChildTouitAction.this);
            }
        });
    }

    @Override
    void setTouit(Touit t, int bgColor) {
        mTouit = t;

        ImageView bottomGradient = (ImageView) mView.findViewById(R.id.expanded_bottom_gradient);
        if (isLastChild)
            bottomGradient.setVisibility(View.VISIBLE);
        else
            bottomGradient.setVisibility(View.GONE);
    }
    
    @Override
    public void handleMoreAction(ListAdapterMore.MoreType type, final TouiteurActivity activity) {
        // Posts that are not a TimeStampedTouit get none of the shared More actions.
        if (mTouit instanceof TimeStampedTouit)
            handleMoreAction(type, activity, (TimeStampedTouit) mTouit);
    }

    /**
     * The clicked item index is mapped to a MoreType through the same adapter, so the order shown
     * is the order dispatched.
     */
    static void showMorePopup(final TouiteurActivity activity, final TouitContextHandler handler) {
        final ListAdapterMore tm = new ListAdapterMore(activity, handler);
        if (tm!=null) {
            AlertBuilder.build(activity, false).setTitle(R.string.more_title).setNegativeButton(android.R.string.cancel, null).setAdapter(tm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.handleMoreAction(tm.getItem(whichButton), activity);
                }
            }).show();
        }
    }

    static void handleMoreAction(ListAdapterMore.MoreType type, final TouiteurActivity activity, TimeStampedTouit t) {
        switch(type) {
        case MORE_PROFILE:
            // The profile intent is built only for tweets and Facebook posts, from the sender's
            // screen name plus the display name for Facebook.
            Intent touiteurProfileIntent = null;
            if (t instanceof TouitTweet)
                touiteurProfileIntent = ProfileTwitter.getViewIntent(activity, t.getSenderScreenName());
            else if (t instanceof TouitFacebook)
                touiteurProfileIntent = ProfileFacebook.getViewIntent(activity, t.getSenderScreenName(), t.getSenderName());
            activity.startActivityForResult(touiteurProfileIntent, 2);
            break;
        case MORE_SHARE:
            if (t instanceof TouitTweet) {
                TouiteurUtils.shareTweet(activity, (TouitTweet) t);
            } else if (t instanceof TouitFacebook) {
                TouiteurUtils.shareFacebook(activity, (TouitFacebook) t);
            }
            break;
        case MORE_CLIPBOARD:
            handleClipboard(activity, t);
            break;
        case MORE_GEOTAG:
            showGeoTag(activity, t);
            break;
        case MORE_REPLIES:
            PlumeColumn.showReplies(activity, t);
            break;
        default:
            break;
        }
    }

    /**
     * From API level 11 the text goes to the framework ClipboardManager as ClipData labelled with
     * the share_subject string; older releases use the deprecated text clipboard, which takes no
     * label. Either way the link text is copied and a confirmation toast follows.
     */
    private static void handleClipboard(Activity activity, TimeStampedTouit t) {
        if (Build.VERSION.SDK_INT>=11) { 
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.share_subject, t.getSenderScreenName()), t.getLinkText().toString()));
        } else {
            android.text.ClipboardManager clipboardDeprecated = (android.text.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            clipboardDeprecated.setText(t.getLinkText().toString());
        }
        Toaster.createToast(activity, R.string.toast_copied, R.drawable.toast_other);
    }

    /**
     * Opens the map at the post's coordinates for tweets and Facebook posts; null or any other
     * post type does nothing.
     */
    static void showGeoTag(Activity activity, Touit t) {
        if ((t!=null) && (t instanceof TouitTweet)) {
            TouitTweet tt = (TouitTweet) t;
            MapWebView.showExternal(activity, tt.getGeoLocation().getLatitude(), tt.getGeoLocation().getLongitude());
        }
        if ((t!=null) && (t instanceof TouitFacebook)) {
            TouitFacebook tt = (TouitFacebook) t;
            MapWebView.showExternal(activity, tt.getGeoLocation().getLatitude(), tt.getGeoLocation().getLongitude());
        }
    }    

    /**
     * Delegates to the stored post, so setTouit must have run first.
     */
    @Override
    public boolean isOurOwn() {
        return mTouit.isOurOwn();
    }
}
