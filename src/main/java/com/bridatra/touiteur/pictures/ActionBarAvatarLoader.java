/*
 * Shows a loaded avatar as the action bar icon next to the stored title, and shows the app logo
 * when no bitmap is available. The action bar is held only weakly, so each callback first checks
 * that it is still reachable and otherwise does nothing. The error path also hides the title. The
 * class can also resolve the themed action bar height in pixels.
 */
package com.bridatra.touiteur.pictures;

import android.graphics.drawable.BitmapDrawable;
import androidx.appcompat.app.ActionBar;
import android.util.TypedValue;

import com.bridatra.socialapi.NamedWeakReference;
import com.bridatra.touiteur.R;

import java.lang.ref.WeakReference;

public class ActionBarAvatarLoader extends BitmapLoader {

    private final WeakReference<ActionBar> actionBarRef;
    private final CharSequence title;

    public ActionBarAvatarLoader(ActionBar actionBar, CharSequence title) {
        this.actionBarRef = new NamedWeakReference<>(actionBar);
        this.title = title;
    }

    @Override
    public void onShowBitmap(String url, BitmapDrawable bm, boolean onMainThread) {
        if (actionBarRef.get() != null && bm != null) {
            actionBarRef.get().setLogo(null);
            // The bitmap is rewrapped with the action bar's themed resources, so its density
            // follows that context rather than the caller's drawable.
            actionBarRef.get().setIcon(new BitmapDrawable(actionBarRef.get().getThemedContext().getResources(), bm.getBitmap()));
            actionBarRef.get().setDisplayShowTitleEnabled(true);
            actionBarRef.get().setTitle(title);
        }
    }

    @Override
    public void onShowDefault(boolean onMainThread) {
        // The inherited default display does nothing, so the action bar changes below are the
        // whole effect.
        super.onShowDefault(onMainThread);
        if (actionBarRef.get() != null) {
            actionBarRef.get().setIcon(null);
            actionBarRef.get().setLogo(R.drawable.actionbar_icon);
            actionBarRef.get().setDisplayShowTitleEnabled(true);
            actionBarRef.get().setTitle(title);
        }
    }

    @Override
    public void onShowError(boolean onMainThread) {
        // The inherited onShowError calls onShowDefault, which is overridden here. The logo and
        // title are set once by that call, and then the lines below hide the title and blank it.
        super.onShowError(onMainThread);
        if (actionBarRef.get() != null) {
            actionBarRef.get().setIcon(null);
            actionBarRef.get().setLogo(R.drawable.actionbar_icon);
            actionBarRef.get().setDisplayShowTitleEnabled(false);
            actionBarRef.get().setTitle("");
        }
    }

    public int getActionBarHeight() {
        ActionBar actionBar = actionBarRef.get();
        if (actionBar != null) {
            final TypedValue tv = new TypedValue();
            if (actionBar.getThemedContext().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                return TypedValue.complexToDimensionPixelSize(tv.data, actionBar.getThemedContext().getResources().getDisplayMetrics());
            }
        }
        // Returns -1 when the action bar has been collected or the theme does not resolve the size
        // attribute.
        return -1;
    }
}
