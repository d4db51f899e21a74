/*
 * Cursor adapter for peer suggestions of one social network. It is filled through its filter: each
 * constraint runs an id query on DBPeers for that network class. newView inflates a row and
 * applies theme colors and fonts once. bindView fills in the name, the screen name and the avatar
 * from a PeerTableCursor. The chosen row turns into its bare screen name.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.peertable.PeerTableCursor;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;
import com.bridatra.touiteur.touits.ViewTouitSettings;

public class PeerAdapter<N extends SocialNetwork> extends CursorAdapter {
	private final ViewTouitSettings.ColorStyle touitTheme;

	private final Class<N> networkClass;

	public PeerAdapter(Activity activity, Class<N> networkClass, ViewTouitSettings displaySettings) {
		// Starts with no cursor and flag 0, so rows appear only once a filter query returns a
		// cursor.
		super(activity, null, 0);

		this.networkClass = networkClass;
		// With no settings given, a fresh ViewTouitSettings is built from the activity. Either way
		// the style for the dark expanded background is used.
		this.touitTheme = (displaySettings == null ? new ViewTouitSettings(activity) : displaySettings)
				.styleForColor(ViewTouitSettings.COLOR_EXP_BG_DARK);

		setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// A null constraint is passed on as null rather than the string "null".
				String filterValue = (constraint == null) ? null : constraint.toString();
				return DBPeers.instance.runIdQuery(PeerAdapter.this.networkClass, false, filterValue);
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.list_item_peer, parent, false);

		final TextView textView = (TextView) view.findViewById(android.R.id.text1);
		final TextView textView2 = (TextView) view.findViewById(android.R.id.text2);

		// Colors and fonts depend only on the adapter's fixed style, so they are set at inflation
		// and not on every bind.
		textView.setTextColor(touitTheme.colorStateFor(ViewTouitSettings.ColorRole.NameMain));
		textView2.setTextColor(touitTheme.colorStateFor(ViewTouitSettings.ColorRole.NameSecond));

		Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoSlab, textView);
		Touiteur.getFontManager().applyTo(FontManager.FontFamily.roboto, textView2);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The cast requires the filter query to return a PeerTableCursor.
		PeerTableCursor peerCursor = (PeerTableCursor) cursor;
		final TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(peerCursor.getName());

		final TextView textView2 = (TextView) view.findViewById(android.R.id.text2);
		// Layouts without a second text line are tolerated.
		if (textView2 != null) {
			String screenName = peerCursor.getScreen();
			// Only Twitter screen names get the "@" prefix: "bob" shows as "@bob".
			if (this.networkClass == TwitterNetwork.class)
				screenName = "@" + screenName;
			textView2.setText(screenName);
		}

		final NetworkImageView profilePic = (NetworkImageView) view.findViewById(R.id.ImageAccountPicture);
		// Without a profile picture view or an avatar URL, the image is not touched.
		if (profilePic != null && peerCursor.getAvatar() != null) {
			profilePic.setDefaultImageResId(R.drawable.loading_image_placeholder);
			profilePic.setImageUrl(peerCursor.getAvatar(), VolleySingleton.getInstance().imageLoader);
		}
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		PeerTableCursor peerCursor = (PeerTableCursor) cursor;
		// Returns the screen name without the "@" added in bindView, so a chosen suggestion
		// inserts just "bob".
		return peerCursor.getScreen();
	}
}
