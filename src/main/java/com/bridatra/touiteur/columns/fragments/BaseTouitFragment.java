/*
 * Base for column fragments that show a context in a themed layout. onCreateView inflates the
 * subclass layout and takes the activity's shared ViewTouitSettings. It registers itself as a
 * theme listener, binds views, lets the subclass fill its content, then applies colours. That
 * order matters because applyColors uses the views found in bindViews. A theme change moves the
 * listener registration to the new settings and reapplies colours and content, while a column data
 * change only reapplies colours; onDestroyView unregisters the listener.
 */
package com.bridatra.touiteur.columns.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.touiteur.ColumnDataFragment;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.RestorableContext;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.bridatra.touiteur.touits.ViewTouitSettings.ColorRole;
import com.bridatra.touiteur.touits.ViewTouitSettings.ColorStyle;
import com.bridatra.touiteur.touits.ViewTouitSettings.ThemeListener;

/**
 * A fragment that holds a context
 */
public abstract class BaseTouitFragment<D extends RestorableContext<?, ?>> extends ColumnDataFragment implements View.OnClickListener, ThemeListener {

	/**
	 * Lower-cases only the displayed text, using the device's configured locale, so the text
	 * stored in the view keeps its case; focus changes need no work.
	 */
	private static final TransformationMethod lowercaseTransformation = new TransformationMethod() {
		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return source.toString().toLowerCase(view.getContext().getResources().getConfiguration().locale);
		}

		@Override
		public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
		}
	};

	protected ViewTouitSettings settings;
	
	protected BaseTouitFragment() {
		// nothing to do
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View my_fragment = inflater.inflate(getLayoutId(), container, false);
		// The cast requires the host activity to be a TouiteurActivity, otherwise it throws
		// ClassCastException.
		settings = ((TouiteurActivity)getActivity()).getTouitSettings();
		settings.addListener(this);
		bindViews(my_fragment);
		onContentReady();
		applyContextColors(my_fragment);
		return my_fragment;
	}

	protected abstract int getLayoutId();

	@Override
	public void onDestroyView() {
		// settings is still null if the view was never created, so there is nothing to unregister.
		if (settings!=null)
			settings.removeListener(this);
		super.onDestroyView();
	}

	protected static void applyRobotoSlab(TextView textView) {
		Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoSlab, textView);
	}

	protected static void applyRobotoSlabTitle(TextView textView) {
		Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoSlab, textView);
	}

	protected void onContentReady() {
		// do nothing by default
	}

	@Override
	public void onClick(View v) {
		// do nothing by default
	}

	/**
	 * A missing view is skipped, so layouts without this text still work; clicks are routed to
	 * onClick, which subclasses override.
	 */
	protected final void setClickableText(TextView textView) {
		if (textView==null)
			return;
		textView.setOnClickListener(this);
		applyLowercaseText(textView);
	}

	protected final void applyLowercaseText(TextView textView) {
		textView.setTransformationMethod(lowercaseTransformation);
		// Needs settings, so it can only run after onCreateView has fetched them.
		Touiteur.getFontManager().applyTo(settings.fontRegular, textView);
	}

	private View tweetLayout;
	private View timeSeparator, buttonSeparator;
	
	/**
	 * Subclasses that override this should call super, since applyColors dereferences the three
	 * fields set here, and findViewById leaves them null if the layout lacks those ids.
	 */
	protected void bindViews(View view) {
		tweetLayout = view.findViewById(R.id.LinearLayoutTweet);
		timeSeparator = view.findViewById(R.id.TextTouitTimeSep);
		buttonSeparator = view.findViewById(R.id.TextTouitButtonSep);
		applyRobotoSlab((TextView)view.findViewById(R.id.TextTitleLocation));
	}

	protected final void setContextBackground(View v, int backColor) {
		v.setBackgroundColor(settings.colorFor(ColorRole.ContextBg, backColor));
	}

	/**
	 * A null button is skipped; the row drawable goes above the text, and text colour and
	 * background come from the given style rather than the global settings.
	 */
	protected final void styleButton(TextView button, int rowId, int color, ColorStyle colorStyle) {
		if (button == null)
			return;
		button.setCompoundDrawablesWithIntrinsicBounds(
				null,
				settings.rowDrawable(rowId, color, false),
				null,
				null);
		button.setTextColor(colorStyle.colorFor(ColorRole.ButtonText));
		button.setBackgroundDrawable(colorStyle.buildDrawable(true, false));
	}

	protected final void setNameColor(TextView name, int color) {
		name.setTextColor(settings.colorFor(ViewTouitSettings.ColorRole.NameMain, color));
	}

	protected final void setButtonBackground(View v, int backColor) {
		v.setBackgroundColor(settings.colorFor(ColorRole.ContextButtonBg, backColor));
	}

	/**
	 * The tweet layout gets the raw colour, while the container and both separators get the colour
	 * mapped through the ContextBg role.
	 */
	protected void applyColors(View container, int backColor) {
		tweetLayout.setBackgroundColor(backColor);
		
		container.setBackgroundColor(settings.colorFor(ColorRole.ContextBg, backColor));
		setContextBackground(timeSeparator, backColor);
		setContextBackground(buttonSeparator, backColor);
	}

	private void applyContextColors(View my_fragment) {
		applyColors(my_fragment, settings.themeColor);
	}

	@Override
	public final void onThemeChanged(ViewTouitSettings newSettings) {
		// Compared by identity: the same instance only triggers a recolour, and a new one takes
		// over the listener registration so later changes still arrive.
		if (settings!=newSettings) {
			if (settings!=null)
				settings.removeListener(this);
			newSettings.addListener(this);
			settings = newSettings;
		}

		// No view exists before onCreateView or after the view is destroyed, so only the settings
		// swap happens then.
		if (getView() != null) {
			applyContextColors(getView());
			onContentReady();
		}
	}

	@Override
	public final void onColumnDataChanged(ColumnData columnData) {
		// Unlike a theme change, this does not rerun onContentReady, so only colours are
		// refreshed.
		if (getView() != null) {
			applyContextColors(getView());
		}
	}

}
