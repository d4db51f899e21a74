/*
 * Touches over a clickable span are consumed and fire the span's onClick on release, while touches
 * elsewhere go to the normal TextView handling. The span under the finger is found by mapping the
 * touch point into the text layout.
 */
package com.bridatra.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView in a list item whose clickable spans (names, links) answer a tap, while a tap elsewhere
 * goes on to the item itself.
 */
public class TextViewWithSpannable extends TextView {

	public TextViewWithSpannable(Context context) {
		super(context);
	}

	public TextViewWithSpannable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewWithSpannable(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ClickableSpan span = spanAt(event);
		if (span == null)
			return super.onTouchEvent(event);
		// Every action over a span returns true, including the down, so the view keeps getting the
		// gesture up to its release.
		if (event.getAction() == MotionEvent.ACTION_UP)
			span.onClick(this);
		return true;
	}

	private ClickableSpan spanAt(MotionEvent event) {
		if (!(getText() instanceof Spanned) || getLayout() == null)
			return null;
		int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
		int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
		Layout layout = getLayout();
		int line = layout.getLineForVertical(y);
		// Past the ends of the line, the nearest offset could still land on a span at the line's
		// edge, so such touches count as outside any span.
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line))
			return null;
		int offset = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] spans = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
		return spans.length == 0 ? null : spans[0];
	}
}
