/*
 * Shows the map row for a geotagged touit. bind centres a MapWebView on the touit's location with
 * a bundled marker image and sets the zoom icons for the current theme. The two zoom images send
 * their clicks to onViewClicked, which zooms the web map.
 */
package com.bridatra.touiteur.touits;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.R;
import com.bridatra.widgets.MapWebView;

final class MapViewHolder extends ExpandableTouitViewHolder {
	private final MapWebView mapView;
	private final ImageView zoomInButton, zoomOutButton;

	@Override
	final void bind(HasMoreMarker touitRow, int selectColor, int backgroundColor, int accountColor, final ViewTouitSettings.ColorStyle colorStyle) {
		// Because the class uses the raw type, any HasMoreMarker can arrive here. The cast needs a
		// TimeStampedTouit, and getGeoLocation must return a location because its fields are read
		// directly.
		TimeStampedTouit touitTweet = (TimeStampedTouit)touitRow;
		super.bind(touitTweet, selectColor, backgroundColor, accountColor, colorStyle);
		final GeoLocation geo = touitTweet.getGeoLocation();
		// The update is skipped when the layout has no MapView or when the map already shows these
		// coordinates.
		if (mapView!=null && mapView.getLatitude()!=geo.latitude && mapView.getLongitude()!=geo.longitude) {
			mapView.setBgColor(settings.colorFor(ViewTouitSettings.ColorRole.ExpandableBg, backgroundColor));
			mapView.showLocation(geo.latitude, geo.longitude, "file:///android_asset/map_marker.png");
			// In the light theme the zoom images use the black add and remove icons; in any other
			// theme they use the pressed plus and minus drawables. Both are built for
			// backgroundColor through settings.rowDrawable.
			zoomInButton.setImageDrawable(UserPreferences.getInstance().getEnum(UserPreferences.DisplayTheme) == UserPreferences.ThemeMode.Light ? settings.rowDrawable(R.drawable.ic_add_black_36dp, backgroundColor, false) : settings.rowDrawable(R.drawable.btn_plus_pressed, backgroundColor, false));
			zoomOutButton.setImageDrawable(UserPreferences.getInstance().getEnum(UserPreferences.DisplayTheme) == UserPreferences.ThemeMode.Light ? settings.rowDrawable(R.drawable.ic_remove_black_36dp, backgroundColor, false) : settings.rowDrawable(R.drawable.btn_minus_pressed, backgroundColor, false));
		}
	}

	public MapViewHolder(LayoutInflater inflater, ViewGroup parent, ViewTouitSettings displaySettings) {
		super(inflater, R.layout.list_item_map, parent, displaySettings);

		mapView = (MapWebView)itemView.findViewById(R.id.MapView);

		zoomInButton  = (ImageView)itemView.findViewById(R.id.ImageZoomIn);
		// Zoom images are plain views, so clicks reach onViewClicked rather than
		// handleButtonClick.
		zoomInButton.setOnClickListener(this);
		zoomOutButton = (ImageView)itemView.findViewById(R.id.ImageZoomOut);
		zoomOutButton.setOnClickListener(this);
	}

	@Override
	void handleButtonClick(final Button button) { }

	@Override
	public final boolean onViewClicked(View v) {
		// A zoom tap is handled here and returns true; any other view falls back to the parent's
		// handling.
		if (zoomInButton==v) {
			mapView.zoomIn();
		} else if (zoomOutButton==v) {
			mapView.zoomOut();
		} else {
			return super.onViewClicked(v);
		}
		return true;
	}

}
