package com.bridatra.touiteur;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The "loading more" row at the end of a list: once it is drawn on screen it tells its holder
 * to load the next items.
 */
public class ViewLoading extends LinearLayout {

	public interface OnLoadMoreListener {
		void loadMore();
	}

	public interface OnDrawListener {
		void isDrawing(ViewLoading item);
	}

	public OnLoadMoreListener loadMoreListener;
	private final ArrayList<OnDrawListener> drawListeners = new ArrayList<OnDrawListener>();

	public ViewLoading(Context context) {
		super(context);
	}

	public ViewLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void registerOnDrawListener(OnDrawListener listener) {
		// Duplicates, tested with equals(), are ignored, so each listener is called once per draw.
		if (!drawListeners.contains(listener))
			drawListeners.add(listener);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// This runs on every draw of the row, so loadMore() may be called many times while the row
		// is visible.
		if (loadMoreListener != null)
			loadMoreListener.loadMore();
		// The indexed loop lets a listener register another one during the pass; the new one is
		// called in the same pass.
		for (int i = 0; i < drawListeners.size(); i++)
			drawListeners.get(i).isDrawing(this);
	}
}
