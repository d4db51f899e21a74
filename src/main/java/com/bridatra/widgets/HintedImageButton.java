/*
 * Shows the button's content description in a short toast when the button is long-pressed; the
 * button registers itself as its own long-click listener in the widest constructor, which the
 * other two chain to.
 */
package com.bridatra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * An image button that tells what it does, its content description, when held down.
 */
public class HintedImageButton extends ImageButton implements View.OnLongClickListener {

	public HintedImageButton(Context context) {
		this(context, null);
	}

	public HintedImageButton(Context context, AttributeSet attrs) {
		// Passes the platform image button style as the default, so the button looks like a plain
		// ImageButton.
		this(context, attrs, android.R.attr.imageButtonStyle);
	}

	public HintedImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnLongClickListener(this);
	}

	@Override
	public boolean onLongClick(View v) {
		CharSequence hint = getContentDescription();
		// With no description, the long click is reported unhandled and no toast shows.
		if (hint == null || hint.length() == 0)
			return false;
		Toast.makeText(getContext(), hint, Toast.LENGTH_SHORT).show();
		return true;
	}
}
