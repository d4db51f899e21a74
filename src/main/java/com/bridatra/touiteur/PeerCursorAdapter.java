/*
 * Adapts a cursor of cached peers from one network to a two-line row showing name, screen name,
 * badges and avatar. The constructor installs a filter that re-queries the peer cache with the
 * typed text. CursorAdapter then calls newView for each new row and bindView each time a row is
 * shown. newView sets colors and fonts that never change, and bindView fills in the values for
 * each peer. Every cursor is cast to PeerCursor, so any other cursor type needs a subclass that
 * overrides these methods.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.peers.PeerCursor;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;
import com.bridatra.touiteur.touits.TouitBadgeViews;
import com.bridatra.touiteur.touits.ViewTouitSettings;

public class PeerCursorAdapter<N> extends CursorAdapter {
    /**
     * Rebuilt on each bindView call for rows that have an avatar view, so it holds the badge views
     * of the row bound last.
     */
    private TouitBadgeViews holder;
    private final Class<N> peerClass;
    /**
     * A null passed to the constructor is replaced by settings built from the activity.
     */
    private final ViewTouitSettings settings;
    private final ViewTouitSettings.ColorStyle colorSettings;

    public PeerCursorAdapter(Activity context, Class<N> peerClass, ViewTouitSettings settings) {
        super(context, null, 0);
        this.peerClass = peerClass;

        if (settings==null) {
            settings = new ViewTouitSettings(context);
        }
        this.settings = settings;
        // The charcoal style supplies the name and screen-name text colors applied in newView.
        colorSettings = this.settings.styleForColor(ViewTouitSettings.colorCharcoal);

        setFilterQueryProvider(new FilterQueryProvider() {
            // A null constraint is forwarded as null instead of being converted, and the flag
            // stays false, unlike the true used by TwitterPeerAdapter's "@" filter.
            public Cursor runQuery(CharSequence constraint) {
                return PeerCache.queryPeers(PeerCursorAdapter.this.peerClass, false, constraint == null ? null : constraint.toString());
            }
        });
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // The bare screen name, without "@", is the text reported for a row, for example when a
        // suggestion is picked from an autocomplete list.
        return ((PeerCursor) cursor).getScreen();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The view is inflated with attachToRoot false because the list attaches the row itself.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_peer, parent, false);

        TextView name = (TextView) view.findViewById(android.R.id.text1);
        TextView screen = (TextView) view.findViewById(android.R.id.text2);
        // Colors and fonts are applied only here, since a recycled view goes through bindView
        // alone.
        name.setTextColor(colorSettings.colorStateFor(ViewTouitSettings.ColorRole.NameMain));
        screen.setTextColor(colorSettings.colorStateFor(ViewTouitSettings.ColorRole.NameSecond));

        Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoSlab, name);
        Touiteur.getFontManager().applyTo(FontManager.FontFamily.roboto, screen);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView name = (TextView) view.findViewById(android.R.id.text1);
        final PeerCursor peerCursor = (PeerCursor) cursor;
        String nameValue = peerCursor.getStringValue("name");
        name.setText(nameValue);

        String screenValue = null;
        TextView screen = (TextView) view.findViewById(android.R.id.text2);
        if (screen != null) {
            screenValue = peerCursor.getScreen();
            // Only Twitter peers get an "@" prefix, so screen "jo" shows as "@jo" there and as
            // "jo" for other networks.
            screen.setText(peerClass == TwitterNetwork.class ? "@" + screenValue : screenValue);
        }

        final NetworkImageView avatar = (NetworkImageView) view.findViewById(R.id.ImageAccountPicture);
        if (avatar != null) {
            // When hideAvatars is set in the settings, both badges are hidden even for verified or
            // protected peers.
            holder = new TouitBadgeViews(view, settings);
            boolean verified = peerCursor.isVerified();
            boolean isProtected = peerCursor.isProtected();
            // show the account badges unless the settings hide them
            if (holder.settings.hideAvatars) {
                TouitBadgeViews.setVisibilityIfChanged(holder.verifiedView, View.GONE);
                TouitBadgeViews.setVisibilityIfChanged(holder.protectedView, View.GONE);
            } else {
                TouitBadgeViews.setVisibilityIfChanged(holder.verifiedView, verified ? View.VISIBLE : View.GONE);
                TouitBadgeViews.setVisibilityIfChanged(holder.protectedView, isProtected ? View.VISIBLE : View.GONE);
            }
        }

        // Rows without an avatar view stop here, after text and badges.
        if (avatar == null) {
            return;
        }

        // Only reached when an avatar view was found, so the avatar calls below are safe;
        // this branch means the cursor has no avatar value.
        if (avatar == null || peerCursor.getStringValue("avatar")==null) {
            // no avatar
            avatar.setBackgroundResource(R.drawable.loading_image_placeholder);
            avatar.setDefaultImageResId(R.drawable.loading_image_placeholder);
            // The tag records which peer the view is bound to, and a recycled view rebound to
            // another peer gets a new tag.
            avatar.setTag(Long.valueOf(peerCursor.getPeerId()));
            // A null URL clears any image left from the previous peer of a recycled view and
            // leaves the placeholder showing.
            avatar.setImageUrl(null, VolleySingleton.getInstance().imageLoader);

            final String screenAffective = screenValue;
            Long presenceIdAffective = new Long(peerCursor.getPeerId());
            String avatarUrl = peerCursor.getStringValue("avatar");
            // With no avatar value, this falls through to a profile image URL built from the
            // screen name read above.
            if (!android.text.TextUtils.isEmpty(avatarUrl)) {
                if (!(avatar.getTag().equals(presenceIdAffective))) {
                    return;
                }
                avatar.setImageUrl(avatarUrl, VolleySingleton.getInstance().imageLoader);
            } else {
                avatar.setImageUrl("https://twitter.com/" + screenAffective + "/profile_image?size=original",
                        VolleySingleton.getInstance().imageLoader);
            }
        } else {
            // A cursor avatar URL is loaded directly, and the placeholder shows until the image
            // arrives.
            avatar.setDefaultImageResId(R.drawable.loading_image_placeholder);
            avatar.setTag(Long.valueOf(peerCursor.getPeerId()));
            avatar.setImageUrl(peerCursor.getStringValue("avatar"), VolleySingleton.getInstance().imageLoader);
        }
    }
}
