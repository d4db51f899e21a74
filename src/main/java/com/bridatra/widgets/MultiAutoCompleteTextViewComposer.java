/*
 * When the flag set by setSetDropDownPositionFromCursor is on, moves the suggestion drop-down
 * under the cursor's line and to the cursor's horizontal position before showing it; otherwise the
 * parent's placement is used.
 */
package com.bridatra.widgets;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

/**
 * The composer's text input: takes stickers and, when asked, opens its suggestions under the line
 * of the cursor rather than under the whole view.
 */
public class MultiAutoCompleteTextViewComposer extends MultiAutoCompleteTextViewWithStickers {

	private boolean dropDownFromCursor;

	public MultiAutoCompleteTextViewComposer(Context context) {
		super(context);
	}

	public MultiAutoCompleteTextViewComposer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiAutoCompleteTextViewComposer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setSetDropDownPositionFromCursor(boolean fromCursor) {
		this.dropDownFromCursor = fromCursor;
	}

	@Override
	public void showDropDown() {
		if (dropDownFromCursor) {
			Layout layout = getLayout();
			int position = getSelectionStart();
			if (layout != null && position >= 0) {
				int line = layout.getLineForOffset(position);
				// This is the bottom of the cursor's line, measured from the view's top. The
				// drop-down hangs under the view by default, so an offset of lineBottom minus
				// height lifts it: a 300px view with a line bottom of 100 gives -200.
				int lineBottom = layout.getLineBottom(line) + getTotalPaddingTop() - getScrollY();
				setDropDownVerticalOffset(lineBottom - getHeight());
				setDropDownHorizontalOffset((int) layout.getPrimaryHorizontal(position) + getTotalPaddingLeft());
			}
		}
		super.showDropDown();
	}
}
