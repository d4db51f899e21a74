/*
 * A Facebook timeline row that adds a location line to the timestamped row. The static helpers
 * tell the list how many expandable children a post has, which view type each child uses and how
 * each child is bound.
 */
package com.bridatra.touiteur.touits;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

public class ViewTouitFacebook extends ViewTouitTimestamped<TouitFacebook> {
	private final TextView locationView;

	ViewTouitFacebook(@NonNull LayoutInflater inflater, @NonNull ViewGroup root, @NonNull ViewTouitSettings settings) {
		super(inflater, root, R.layout.list_item_facebook, settings);

		// The location view's font is set once, when the holder is built.
		locationView = (TextView) itemView.findViewById(R.id.tweetFromLocation);

		Touiteur.getFontManager().applyTo(mSettings.regularTextFont, locationView);
	}

	static ViewTouit<? extends Touit> createChildAction(LayoutInflater inflater, ViewGroup group, int viewType, ViewTouitSettings settings)
	{
		// viewType is ignored; every child action created here is a ViewChildFacebookAction.
		return new ViewChildFacebookAction(settings, inflater, group);
	}

	@Override
	void bindTouit(@NonNull TouitFacebook timeStampedTouit, boolean mention, boolean showRetouiter) {
		super.bindTouit(timeStampedTouit, mention, showRetouiter);

		// The location line shows only for non-mention rows with a geolocation or a non-empty
		// place. A named place is preferred over the generic geolocated label.
		if (!mention && (timeStampedTouit.getGeoLocation() != null || !TextUtils.isEmpty(timeStampedTouit.getPlace()))) {
			locationView.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(timeStampedTouit.getPlace())) {
				locationView.setText(timeStampedTouit.getPlace());
			} else {
				locationView.setText(R.string.geolocated_tweet);
			}
		} else {
			locationView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setupColors (final int bgColor, final ViewTouitSettings.ColorStyle touitTheme, final boolean isExpanded, final boolean mentionHighlight, final boolean withUnreadStatus, final boolean withBackgroundState)
	{
		super.setupColors(bgColor, touitTheme, isExpanded, mentionHighlight, withUnreadStatus, withBackgroundState);
		// The place icon is rebuilt from bgColor on each colour setup, so it follows the row's
		// colours.
		locationView.setCompoundDrawablesWithIntrinsicBounds(mSettings.rowDrawable(R.drawable.ic_place_white_18dp, bgColor, false), null, null, null);
	}

	public static int getChildCount(TouitFacebook t, ViewTouitSettings viewSettings) {
		// One child by default and two when geotagging display is on and the post has a location.
		// The second child is the map slot chosen in getChildViewType.
		int childViewCount = 1;
		if (viewSettings.showGeoTagging && (t.getGeoLocation() != null)) {
			childViewCount = 2;
		}
		return childViewCount;
	}

	public static int getChildViewType(TouitFacebook t, int childPosition, ViewTouitSettings viewSettings, int idOffset, int mapId) {
		int viewType = idOffset;
		// Position 1 gets mapId only under the same condition that makes getChildCount return 2;
		// every other position gets idOffset.
		if (childPosition == 1 && viewSettings.showGeoTagging && (t.getGeoLocation() != null)) {
			viewType = mapId;
		}
		return viewType;
	}

	public static void setChildViewTouit(ViewChildTouit<TouitFacebook> holder, int childPosition, int totalChildren, @NonNull TouitFacebook t, ViewTouitSettings settings, int accountColor){

		// The top shadow goes on the first child and the bottom on the last. Example: with 2
		// children, position 0 gets the shadow and position 1 gets the bottom.
		holder.setTopShadowVisible(childPosition == 0);
		holder.setBottomVisible(childPosition >= totalChildren - 1);

		// Children use the expandable background colour, with a user colour of 0.
		final int bgColor = settings.styleForColor(ViewTouitSettings.ColorRole.ExpandableBg, 0);
		holder.setTouit(t, 0, bgColor, accountColor, settings.styleForColor(bgColor));
	}

	@Override
	protected TouitActionHandler<TouitFacebook, FacebookNetwork> getActionHandler()
	{
		// Actions for Facebook rows go to the TouitActionHandlerFacebook singleton.
		return TouitActionHandlerFacebook.getInstance();
	}
}
