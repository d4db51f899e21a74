/*
 * Supplies autocomplete rows for text starting with '@' (users) or '#' (hashtags). The filter
 * provider picks the search by the first character, changeCursor records which kind of cursor
 * arrived, and convertToString, newView and bindView then format each row by that recorded kind.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.bridatra.socialapi.twitter.TwitterUser;
import com.bridatra.touiteur.peers.PeerCursor;
import com.bridatra.touiteur.touits.ViewTouitSettings;

public class PeerAndHashtagAdapter extends TypedCursorAdapter<TwitterUser> {

	static enum CursorType {
		ScreenName, Hashtag
	}

	public PeerAndHashtagAdapter(Activity context, ViewTouitSettings vSettings) {
		super(context, TwitterUser.class, vSettings);
		// The prefix is stripped before searching: "@ali" queries users for "ali" and "#and"
		// queries hashtags for "and"; empty text or any other first character gives a null cursor.
		setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				if (!TextUtils.isEmpty(constraint)) {
					if (constraint.charAt(0) == '@') {
						return UserSearch.instance.query(TwitterUser.class, true, constraint.subSequence(1, constraint.length()).toString());
					} else if (constraint.charAt(0) == '#') {
						return HashtagSearch.getInstance().query(true, constraint.subSequence(1, constraint.length()).toString());
					}
				}
				return null;
			}
		});
	}

	/**
	 * Stays null until the first changeCursor call; while null, convertToString and newView return
	 * null and bindView does nothing.
	 */
	private CursorType cursorType;

	@Override
	public void changeCursor(Cursor cursor) {
		// only user cursors carry an avatar column
		if (cursor.getColumnIndex("avatar") != -1) { //$NON-NLS-1$
			cursorType = CursorType.ScreenName;
		} else {
			cursorType = CursorType.Hashtag;
		}
		super.changeCursor(cursor);
	}

	/**
	 * Produces the text put into the field when a row is picked: a user row from a PeerCursor
	 * becomes "@" plus its screen name, other PeerCursor rows give the name, and any other cursor
	 * gives its NAME column.
	 */
	@Override
	public CharSequence convertToString(Cursor cursor) {
		CharSequence value = null;
		if (cursorType != null && !cursor.isClosed()) {
			if (!(cursor instanceof PeerCursor)) {
				value = cursor.getString(cursor.getColumnIndex("NAME")); //$NON-NLS-1$
			} else {
				final PeerCursor pCursor = (PeerCursor) cursor;
				value = cursorType == CursorType.ScreenName ? "@" + pCursor.getScreenName() : pCursor.getName();
			}
		}
		return value;
	}

	/**
	 * User rows reuse the superclass's layout; hashtag rows use the platform's one-line dropdown
	 * item.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;
		if (cursorType != null && cursor != null && !cursor.isClosed()) {
			if (cursorType == CursorType.ScreenName) {
				view = super.newView(context, cursor, parent);
			} else {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
			}
		}
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (cursorType != null && cursor != null && !cursor.isClosed()) {
			if (cursorType == CursorType.ScreenName) {
				super.bindView(view, context, cursor);
			}
			// For both kinds, text1 is then set to the row's name, after any superclass binding.
			final TextView hashTxt = (TextView) view.findViewById(android.R.id.text1);
			if (!(cursor instanceof PeerCursor)) {
				for (String col : cursor.getColumnNames())
					hashTxt.setText(cursor.getString(cursor.getColumnIndex("NAME")));
			} else {
				final PeerCursor pCursor = (PeerCursor) cursor;
				hashTxt.setText(pCursor.getName());
			}
		}
	}

	/**
	 * Closes a still-open cursor when the adapter is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		Cursor curse = this.getCursor();
		if (curse != null && !curse.isClosed()) {
			curse.close();
		}
		super.finalize();
	}
}
