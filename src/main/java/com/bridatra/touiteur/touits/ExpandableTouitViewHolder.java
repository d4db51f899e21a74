/*
 * Row holder for touits that can be expanded. bind stores the touit and paints the row background,
 * a top shadow, and either a bottom gradient or a separator line. Subclasses decide which of these
 * appear by setting showShadow and showGradient before bind, since bind only reads them. Clicks on
 * any Button set up through setupButton go through onViewClicked to the subclass's
 * handleButtonClick, and styleTextButton applies a shared icon and text color to text buttons.
 */
package com.bridatra.touiteur.touits;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

public abstract class ExpandableTouitViewHolder<T extends HasMoreMarker> extends BaseTouitViewHolder<T> {
    /**
     * The touit given to the last bind call; it stays null until the first bind, and subclasses
     * cast it to their concrete touit type.
     */
    protected T boundTouit;

    boolean showShadow;

    /**
     * When true, bind shows the bottom gradient and hides the bottom line; when false, the
     * reverse, so at most one of the two shows.
     */
    boolean showGradient;

    private final View topShadowView;

    private final View bottomGradientView;

    private final View bottomLineView;

    ExpandableTouitViewHolder(LayoutInflater inflater, int viewId, ViewGroup viewGroup, ViewTouitSettings settings) {
        this(inflater.inflate(viewId, viewGroup, false), settings);
    }

    ExpandableTouitViewHolder(View view, ViewTouitSettings settings) {
        super(view, settings);
        // This is the constructor the inflating one delegates to, so the final settings field is
        // always assigned here.
        this.settings=settings;
        // Tagging the row view with its holder lets code that only has the view get back to this
        // holder.
        itemView.setTag(this);

        // Each of the three decoration views may be absent from the layout; bind skips any that is
        // null.
        this.bottomGradientView =itemView.findViewById(R.id.expanded_bottom_gradient);
        this.topShadowView =itemView.findViewById(R.id.expanded_top_shadow);
        this.bottomLineView =itemView.findViewById(R.id.expanded_bottom_line);
    }
    protected final ViewTouitSettings settings;

    /**
     * Null buttons are ignored so layouts may leave them out; others get the regular font and this
     * holder as click listener, which routes their clicks to handleButtonClick.
     */
    protected final void setupButton(Button button) {
        if (button==null) return;
        Touiteur.getFontManager().applyTo(settings.fontRegular, button);
        button.setOnClickListener(this);
    }

    /**
     * A hidden button uses GONE so it takes no space, and its icon and text color are only set
     * while it is visible; the icon is placed above the text.
     */
    protected final void styleTextButton(TextView button, int drawableId, int color, ViewTouitSettings.ColorStyle style, boolean visible) {
        if (button == null) return;
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            button.setCompoundDrawablesWithIntrinsicBounds(null, settings.rowDrawable(drawableId, color, false), null, null);
            button.setTextColor(style.colorFor(ViewTouitSettings.ColorRole.ButtonText));
        }
    }

    @Override
    public boolean onViewClicked(View view) {
        // Every Button click is consumed here and reported as handled; other views fall back to
        // the base class.
        if (view instanceof Button) {
            handleButtonClick((Button)view);
            return true;
        } else {
            return super.onViewClicked(view);
        }
    }

    abstract void handleButtonClick(Button view);

    void bind(T touit, int selectColor, int backgroundColor, int accountColor, ViewTouitSettings.ColorStyle style) {
        this.boundTouit = touit;
        // A backgroundColor of 0 clears the background.
        if (backgroundColor != 0) itemView.setBackgroundColor(backgroundColor);
        else itemView.setBackgroundDrawable(null);

        // selectColor tints the gradient, the shadow and the separator alike.
        if (this.bottomGradientView !=null) {
            this.bottomGradientView.setVisibility(showGradient ? View.VISIBLE : View.GONE);
            if (showGradient)
                this.bottomGradientView.setBackgroundDrawable(settings.drawableFor(ViewTouitSettings.BackgroundKind.BOTTOM_TOP, selectColor));
        }

        if (this.topShadowView !=null) {
            this.topShadowView.setVisibility(showShadow ? View.VISIBLE : View.GONE);
            if (showShadow)
                this.topShadowView.setBackgroundDrawable(settings.drawableFor(ViewTouitSettings.BackgroundKind.TOP_BOTTOM, selectColor));
        }

        if (this.bottomLineView !=null) {
            this.bottomLineView.setVisibility(showGradient ? View.GONE : View.VISIBLE);
            if (!showGradient)
                this.bottomLineView.setBackgroundColor(settings.colorFor(ViewTouitSettings.ColorRole.ExpdandableSeparator, selectColor));
        }
    }
}
