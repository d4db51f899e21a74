/*
 * Abstract base for context column fragments. It inflates the layout a subclass chooses,
 * subscribes to the activity's touit settings and tints the layout with the settings' theme color.
 * onCreateView runs a fixed order: inflate, fetch and subscribe to the settings, setupView, the
 * onViewTouitSettingsChanged hook, then the background. Later settings swaps arrive through
 * onThemeChanged, which moves the subscription and repaints. Column data changes also repaint. The
 * subscription is dropped in onDestroyView.
 */
package com.bridatra.touiteur.columns.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.columns.RestorableContext;
import com.bridatra.touiteur.touits.ViewTouitSettings;

public abstract class FragmentContext<D extends RestorableContext<?, ?>> extends FragmentColumn<D> implements View.OnClickListener, ViewTouitSettings.ThemeListener {

    protected FragmentContext() {
    }

    @Override
    public void onColumnDataChanged(D newColumnData) {
        // There is no view before onCreateView or after the view is destroyed, and applyBackground
        // needs both the inflated views and mSettings.
        if (getView() != null)
            applyBackground(getView());
    }

	/**
	 * Null until onCreateView first runs, and replaced whenever onThemeChanged delivers a
	 * different settings object.
	 */
	protected ViewTouitSettings mSettings;

	/**
	 * These three views are looked up in setupView and used by updateViewFromTouit without null
	 * checks, so the layout is expected to provide all three ids.
	 */
	private View tweetLayout;
	private View timeSeparator;
	private View buttonSeparator;
	
	protected abstract int getLayoutId();

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutId(), container, false);

        // The settings must be assigned before setupView runs, because setupButtonStyle reads
        // mSettings.fontRegular.
        mSettings = getActivitySender().getTouitSettings();
        mSettings.addListener(this);

		setupView(v);
		onViewTouitSettingsChanged();
		applyBackground(v);

		return v;
	}

	@Override
	public void onDestroyView() {
        // The null check covers a view that was destroyed before mSettings was ever assigned.
        if (mSettings!=null)
            mSettings.removeListener(this);
		super.onDestroyView();
	}
	
	protected final void setupTitle(TextView tv) {
		Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoSlab, tv);
	}
	
	protected final void setupContextTitle(TextView tv) {
		Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoSlab, tv);
	}

	protected final void setupClick(View v) {
		v.setOnClickListener(this);
	}
	
	protected final void setupButton(TextView v) {
		if (v!=null) {
			setupClick(v);
	        setupButtonStyle(v);
		}
	}
	
	/**
	 * A single static instance is shared by all buttons. It lowercases only the displayed text,
	 * using the view's current locale, so a stored "Reply" is shown as "reply".
	 */
	static private final TransformationMethod lowerCaseTransformation = new TransformationMethod() {
		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
		    return source.toString().toLowerCase(view.getContext().getResources().getConfiguration().locale);
		}
		@Override
		public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
		}
	};
	
	protected final void setupButtonStyle(TextView tv) {
		tv.setTransformationMethod(lowerCaseTransformation);
		Touiteur.getFontManager().applyTo(mSettings.fontRegular, tv);
	}

	/**
	 * Subclasses overriding this should call super, or the three views that updateViewFromTouit
	 * paints stay null.
	 */
	protected void setupView(View v) {
		tweetLayout=v.findViewById(R.id.LinearLayoutTweet);
		timeSeparator = v.findViewById(R.id.TextTouitTimeSep);
		buttonSeparator = v.findViewById(R.id.TextTouitButtonSep);
		
		TextView tv;

		tv = (TextView) v.findViewById(R.id.TextTitleLocation);
		setupTitle(tv);
    }
	
	protected void updateSeparator(View separator, int bgColor) {
		separator.setBackgroundColor(mSettings.colorFor(ViewTouitSettings.ColorRole.ContextBg, bgColor));
	}

    /**
     * The icon comes from mSettings using the given theme, while the text color and background
     * come from the ColorStyle argument. A null view is ignored.
     */
    protected void updateExpandableButton(TextView view, @DrawableRes int drawableId, int theme, ViewTouitSettings.ColorStyle deprecatedTheme) {
        if (view!=null) {
            view.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    mSettings.rowDrawable(drawableId, theme, false),
                    null,
                    null);

            view.setTextColor(deprecatedTheme.colorFor(ViewTouitSettings.ColorRole.ButtonText));
            view.setBackgroundDrawable(deprecatedTheme.buildDrawable(true, false));
        }
    }

    protected void updateContextTitle(TextView title, int bgColor) {
		title.setTextColor(mSettings.colorFor(ViewTouitSettings.ColorRole.NameMain, bgColor));
    }

    protected void updateButtonBackground(View buttonBackground, int bgColor) {
		buttonBackground.setBackgroundColor(mSettings.colorFor(ViewTouitSettings.ColorRole.ContextButtonBg, bgColor));
    }

    /**
     * The raw bgColor goes only to tweetLayout. The root view and both separators get the
     * ContextBg color that mSettings derives from bgColor.
     */
    protected void updateViewFromTouit(View v, int bgColor) {
		// update the theme in all of the views and subviews
	    tweetLayout.setBackgroundColor(bgColor);

	    v.setBackgroundColor(mSettings.colorFor(ViewTouitSettings.ColorRole.ContextBg, bgColor));
	    updateSeparator(timeSeparator, bgColor);
	    updateSeparator(buttonSeparator, bgColor);
    }

    private void applyBackground(View v) {
        updateViewFromTouit(v, mSettings.themeColor);
    }

	@Override
	public void onClick(View v) {
		// nothing for now
	}

	protected void onViewTouitSettingsChanged() {
		// nothing for now
	}

	@Override
	public final void onThemeChanged(ViewTouitSettings newSettings) {
	    // This is a reference comparison, so the listener moves only when a different settings
	    // object arrives. That keeps it from being added twice to the same object.
	    if (mSettings!=newSettings) {
	        if (mSettings!=null)
	            mSettings.removeListener(this);
            newSettings.addListener(this);
	        mSettings = newSettings;
	    }
        // Without a view, only the settings reference is swapped. The repaint happens later, in
        // onCreateView.
        if (getView()!=null) {
            applyBackground(getView());
            onViewTouitSettingsChanged();
        }
    }

}
