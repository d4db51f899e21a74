/*
 * Binds a Facebook post into the shared tweet row layout, adds a location line to it, and supplies
 * static helpers for the expanded-row layout. Both setTouit overloads cast the item to
 * TouitFacebook and pass it to one bind step. That step runs the inherited tweet binding first and
 * then decides whether the location line shows and what it says. Styling runs the parent pass and
 * then tints the location icon with the row's base color.
 */
package com.bridatra.touiteur.touits;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

public final class FacebookTouitHolder extends TweetTouitHolder {

    private final TextView locationView;

    @Override
    final void setTouit(TimeStampedTouit touit, boolean condensed, boolean highlight) {
        // The cast requires the bound item to be a TouitFacebook; any other type throws
        // ClassCastException before binding starts.
        bindFacebookTouit((TouitFacebook)touit, condensed, highlight);
    }

    @Override
    final void setTouit(HasMoreMarker touitRow, boolean condensed, boolean highlight) {
        bindFacebookTouit((TouitFacebook)touitRow, condensed, highlight);
    }

    FacebookTouitHolder(LayoutInflater inflater, ViewGroup parent, ViewTouitSettings colorScheme) {
        super(inflater, parent, R.layout.list_item_facebook, colorScheme);

        // The location view is looked up once here and reused by every later bind and style pass.
        locationView = (TextView) itemView.findViewById(R.id.tweetFromLocation);
        Touiteur.getFontManager().applyTo(displaySettings.fontRegular, locationView);
    }

    static BaseTouitViewHolder<? extends HasMoreMarker> create(LayoutInflater inflater, ViewGroup parent, ViewTouitSettings colorScheme) {
        return new FacebookExpandedViewHolder(colorScheme, inflater, parent);
    }

    private void bindFacebookTouit(TouitFacebook touit, boolean condensed, boolean highlight) {
        // The parent binding runs first, so the shared fields are filled before the location line
        // is decided.
        super.setTouit(touit, condensed, highlight);

        // setting location
        if (!condensed && (touit.getGeoLocation() != null || !TextUtils.isEmpty(touit.getPlace()))) {
            // Reached only for full rows that have coordinates or a non-empty place name. A place
            // name wins; with coordinates but an empty place, the generic geolocated text is shown
            // instead.
            locationView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(touit.getPlace())) {
                locationView.setText(touit.getPlace());
            } else {
                locationView.setText(R.string.geolocated_tweet);
            }
        } else {
            locationView.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void applyStyle(int baseColor, ViewTouitSettings.ColorStyle displaySettings, boolean listBackground, boolean applyScrollAnimation, boolean multiChoiceActive, boolean flag) {
        super.applyStyle(baseColor, displaySettings, listBackground, applyScrollAnimation, multiChoiceActive, flag);
        // this.displaySettings is the holder's settings field, not the ColorStyle parameter of the
        // same name; the pin icon is tinted from baseColor and set at the start of the text.
        locationView.setCompoundDrawablesWithIntrinsicBounds(this.displaySettings.rowDrawable(R.drawable.ic_place_white_18dp, baseColor, false), null, null, null);
    }

    @Override
    protected final TouitActions<TouitFacebook, FacebookNetwork> getClickListener() {
        return FacebookTouitActions.getInstance();
    }

    // EXPANDED LAYOUT STUFF
    public static int getLayoutType(TouitFacebook touit, ViewTouitSettings displaySettings) {
        // Returns 2 only when geolocation display is on and the post has coordinates; otherwise it
        // returns 1.
        if (displaySettings.showGeoLocation && touit.getGeoLocation() != null) {
            return 2;
        }
        return 1;
    }

    public static int getPreviewLimit(TouitFacebook touit, int layoutId, ViewTouitSettings displaySettings) {
        // With layoutId 1, showGeoLocation on and coordinates present, the result is 99; layoutId
        // 2, or a post without coordinates, gives 200.
        if (layoutId == 1
                && displaySettings.showGeoLocation
                && touit.getGeoLocation() != null) {
            return 99;
        }
        return 200;
    }

    public static void fillRowState(ExpandableTouitViewHolder<TouitFacebook> expandableRow, int viewPosition, int touitCount,
                                    TouitFacebook touit, ViewTouitSettings displaySettings, int accountColorLine) {
        // Only position 0 gets the shadow. The gradient goes on the last position and any beyond
        // it: with touitCount 3 only position 2 or higher gets it, and with touitCount 0 the
        // threshold is -1, so every position does.
        expandableRow.showShadow = viewPosition==0;
        expandableRow.showGradient = viewPosition>=touitCount-1;
        // The content background comes from the ExpandableBg role with base 0, and the style
        // passed to bind is derived from that same color so the text matches it.
        int contentBackgroundColor = displaySettings.colorFor(ViewTouitSettings.ColorRole.ExpandableBg, 0);
        expandableRow.bind(touit, 0, contentBackgroundColor, accountColorLine, displaySettings.styleForColor(contentBackgroundColor));
    }
}
