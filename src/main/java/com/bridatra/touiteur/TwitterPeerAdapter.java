/*
 * Extends the peer adapter so that typed text starting with "@" suggests cached Twitter peers and
 * text starting with "#" suggests hashtags. changeCursor picks a display mode from the new
 * cursor's columns. convertToString, newView and bindView then either reuse the parent's avatar
 * row or use a one-line dropdown row with a name. Until a cursor is set the mode is 0, and rows
 * are neither built nor bound.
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

import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.peers.PeerCursor;

public final class TwitterPeerAdapter extends PeerCursorAdapter<TwitterNetwork> {

    interface DisplayMode {
        public static final int AVATAR = 1;
        public static final int NAME = 2;
    }

    /**
     * Stays 0 until the first changeCursor call, then holds AVATAR or NAME.
     */
    private int displayMode;

    public TwitterPeerAdapter(Activity context) {
        super(context, TwitterNetwork.class, null);

        // Replaces the filter installed by the parent constructor.
        setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(final CharSequence constraint) {
                if (!TextUtils.isEmpty(constraint)) {
                    if (constraint.charAt(0) == '@') {
                        // The leading sign is stripped before querying, so "@jo" searches peers
                        // for "jo" with the flag true, and "#and" searches hashtags for "and".
                        return PeerCache.queryPeers(TwitterNetwork.class, true, constraint.subSequence(1, constraint.length()).toString());
                    }

                    if (constraint.charAt(0) == '#') {
                        HashtagDatabase.getInstance();
                        return HashtagDatabase.searchHashtags(true, constraint.subSequence(1, constraint.length()).toString());
                    }
                }
                // Empty text or any other first character gives a null cursor, which leaves the
                // adapter with no rows.
                return null;
            }
        });
    }

    /**
     * Set the filter's mode depending on the cursor type
     */
    @Override
    public final void changeCursor(Cursor cursor) {
        // check the cursor type first to check if we can display an avatar
        if (cursor.getColumnIndex("avatar") != -1) {
            // A cursor with an avatar column is shown with the parent's avatar row, and any cursor
            // without one shows names only.
            displayMode = DisplayMode.AVATAR;
        } else {
            displayMode = DisplayMode.NAME;
        }
        super.changeCursor(cursor);
    }

    @Override
    public final CharSequence convertToString(Cursor cursor) {
        // Before a cursor is set, or after it is closed, no text is produced.
        if (displayMode == 0 || cursor.isClosed())
            return null;

        if (!(cursor instanceof PeerCursor)) {
            // Cursors that are not a PeerCursor are read from their NAME column.
            return cursor.getString(cursor.getColumnIndex("NAME"));
        }
        PeerCursor peerCursor = (PeerCursor) cursor;
        if (displayMode == DisplayMode.AVATAR) {
            // In avatar mode the chosen text is "@" plus the screen name, such as "@jo"; in name
            // mode it is the peer's name.
            return "@" + peerCursor.getScreen();
        }
        return peerCursor.getStringValue("name");
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (displayMode == 0 || cursor == null || cursor.isClosed())
            return null;

        if (displayMode == DisplayMode.AVATAR) {
            return super.newView(context, cursor, parent);
        }

        // Name mode uses the platform one-line dropdown layout, whose text1 view bindView fills.
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                android.R.layout.simple_dropdown_item_1line, parent, false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        if (displayMode == 0 || cursor == null || cursor.isClosed())
            return;

        if (displayMode == DisplayMode.AVATAR) {
            // The parent fills name, screen, badges and avatar, and the lines below then set text1
            // again to the same name for a PeerCursor.
            super.bindView(view, context, cursor);
        }

        TextView name = (TextView) view.findViewById(android.R.id.text1);
        if (!(cursor instanceof PeerCursor)) {
            String[] array = cursor.getColumnNames();
            int count = array.length;
            for (int i = 0; i < count; ++i) {
                name.setText(cursor.getString(cursor.getColumnIndex("NAME")));
            }
            return;
        }
        name.setText(((PeerCursor) cursor).getStringValue("name"));
    }

    @Override
    protected final void finalize() throws Throwable {
        // Closes a still-open cursor when the adapter is collected.
        final Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        super.finalize();
    }
}
