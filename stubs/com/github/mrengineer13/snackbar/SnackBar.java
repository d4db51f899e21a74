// Stand-in for the snackbar library (not served by the registry): shows the message as a text bar
// in the given container for the given time; a click on it hands the token to the click listener.
package com.github.mrengineer13.snackbar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Each message is a plain TextView added to the container and removed after the duration, with no
 * slide animation as in the library.
 */
public class SnackBar {
    public enum Style { DEFAULT, INFO, CONFIRM, ALERT }

    public interface OnMessageClickListener {
        void onMessageClick(Parcelable token);
    }

    private final Activity activity;
    private final View container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnMessageClickListener clickListener;
    private boolean clickable;
    private TextView shown;

    private SnackBar(Activity activity, View container) {
        this.activity = activity;
        this.container = container;
    }

    public static SnackBar create(Activity activity, View container) {
        return new SnackBar(activity, container);
    }

    public SnackBar setOnClickListener(OnMessageClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public SnackBar setSnackBarClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public void show(CharSequence message, short duration) {
        show(message, null, Style.DEFAULT, 0, null, duration);
    }

    /**
     * Style and icon are ignored and the action is only appended to the text, where the library
     * draws a styled bar with an action button.
     */
    public void show(CharSequence message, CharSequence action, Style style, int icon, final Parcelable token, short duration) {
        if (!(container instanceof ViewGroup)) return;
        final ViewGroup group = (ViewGroup) container;
        // A new message replaces the one showing, whereas the library queues messages and shows
        // them one after another.
        if (shown != null) group.removeView(shown);
        final TextView text = new TextView(activity);
        text.setText(action == null ? message : message + "  " + action);
        if (clickable) {
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onMessageClick(token);
                    group.removeView(text);
                }
            });
        }
        group.addView(text);
        shown = text;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                group.removeView(text);
                if (shown == text) shown = null;
            }
        }, duration);
    }
}
