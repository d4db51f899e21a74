/*
 * Base holder for expanded touit rows, with optional top-shadow, bottom-gradient and bottom-line
 * decorations. The constructor inflates or wraps the row view, tags it with this holder and looks
 * up the three decorations, any of which may be absent. setTopShadowVisible and setBottomVisible
 * only store flags; setTouit applies them, so the flags must be set before setTouit to show up.
 * Clicks on any Button are consumed and routed to the subclass's handleButtonClick, while all
 * other clicks fall through to the parent class.
 */
package com.bridatra.touiteur.touits;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bridatra.socialapi.Touit;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

public abstract class ViewChildTouit<T extends Touit> extends ViewTouit<T> {

    private final View bottomGradient;
    private final View bottomLine;
    private final View topShadow;

    protected final ViewTouitSettings mSettings;
    protected T mTouit;
    private boolean topShadowVisible;
    private boolean bottomVisible;

    ViewChildTouit(@NonNull LayoutInflater inflater, @LayoutRes int resource, @NonNull ViewGroup parent, @NonNull ViewTouitSettings settings) {
        // Passing false to inflate gives the view the parent's layout params without attaching it,
        // so the list itself adds the row.
        this(inflater.inflate(resource, parent, false), settings);
    }

    ViewChildTouit(@NonNull View itemView, @NonNull ViewTouitSettings settings) {
        super(itemView, settings);
        mSettings = settings;
        // Tagging the view with this holder lets code that holds only the row view get it back
        // through getTag().
        itemView.setTag(this);
        // findViewById returns null when the layout lacks an id, which is why setTouit null-checks
        // each of these views.
        bottomGradient = itemView.findViewById(R.id.expanded_bottom_gradient);
        topShadow = itemView.findViewById(R.id.expanded_top_shadow);
        bottomLine = itemView.findViewById(R.id.expanded_bottom_line);
    }

    /**
     * Whether the top shadow is shown
     */
    void setTopShadowVisible(boolean visible) {
        topShadowVisible = visible;
    }

    /**
     * Whether the bottom gradient is shown instead of the bottom line
     */
    void setBottomVisible(boolean visible) {
        bottomVisible = visible;
    }

    /**
     * A null button is skipped, so layouts may omit it. Otherwise the regular font is applied and
     * this holder receives the button's clicks.
     */
    protected void setupExpandableButton(Button button) {
        if (button != null) {
            Touiteur.getFontManager().applyTo(mSettings.regularTextFont, button);
            button.setOnClickListener(this);
        }
    }

    /**
     * A disabled button is hidden with GONE, so it takes no space. An enabled one gets a top
     * drawable built for backgroundColor and the theme's ButtonText colour.
     */
    protected void updateExpandableButton(TextView vt, @DrawableRes int buttonDrawable, int backgroundColor, ViewTouitSettings.ColorStyle theme, boolean enabled) {
        if (vt != null) {
            vt.setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (enabled) {
                Drawable conversation = mSettings.rowDrawable(buttonDrawable, backgroundColor, false);
                vt.setCompoundDrawablesWithIntrinsicBounds(null, conversation, null, null);
                vt.setTextColor(theme.colorFor(ViewTouitSettings.ColorRole.ButtonText));
            }
        }
    }

    @Override
    protected boolean onViewClicked(View view) {
        // Every Button click returns true, whether or not the subclass acted on it.
        if (view instanceof Button) {
            handleButtonClick((Button) view);
        } else {
            return super.onViewClicked(view);
        }
        return true;
    }

    abstract void handleButtonClick(Button button);

    void setTouit(@NonNull T touit, int backgroundColor, int opaqueBgColor, int boundsColor, ViewTouitSettings.ColorStyle touitTheme) {
        mTouit = touit;

        // An opaqueBgColor of 0 removes the background drawable entirely instead of painting a
        // transparent colour.
        if (opaqueBgColor!=0)
            itemView.setBackgroundColor(opaqueBgColor);
        else
            itemView.setBackgroundDrawable(null);

        // The gradient and the bottom line are mutually exclusive. With bottomVisible true, the
        // gradient shows and the line is GONE; with false, it is the reverse. Each decoration's
        // drawable or colour is derived from backgroundColor, not from opaqueBgColor.
        if (bottomGradient != null) {
            bottomGradient.setVisibility(bottomVisible ? View.VISIBLE : View.GONE);
            if (bottomVisible) {
                bottomGradient.setBackgroundDrawable(mSettings.getDrawableForBgColor(ViewTouitSettings.ThemeDrawable.ShadowExpandableBottom, backgroundColor));
            }
        }

        if (topShadow != null) {
            topShadow.setVisibility(topShadowVisible ? View.VISIBLE : View.GONE);
            if (topShadowVisible) {
                topShadow.setBackgroundDrawable(mSettings.getDrawableForBgColor(ViewTouitSettings.ThemeDrawable.ShadowExpandableTop, backgroundColor));
            }
        }

        // The separator colour is looked up for the current backgroundColor, so rows with
        // different backgrounds get matching separators.
        if (bottomLine != null) {
            bottomLine.setVisibility(bottomVisible ? View.GONE : View.VISIBLE);
            if (!bottomVisible) {
                int expandable_separator_color = mSettings.styleForColor(ViewTouitSettings.ColorRole.ExpdandableSeparator, backgroundColor);
                bottomLine.setBackgroundColor(expandable_separator_color);
            }
        }
    }
}
