/*
 * A "load more" row that, once drawn, asks its bound TouitHasMore to start loading more items. It
 * registers itself as the draw listener of its ViewLoading item view.
 */
package com.bridatra.touiteur.touits;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bridatra.socialapi.LogManager;
import com.bridatra.socialapi.TouitHasMore;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ViewLoading;

public class ViewTouitLoading extends ViewTouit<TouitHasMore> implements ViewLoading.OnDrawListener {
	ViewTouitLoading(@NonNull LayoutInflater inflater, @NonNull ViewGroup root, @NonNull ViewTouitSettings settings) {
		// The inflated list_item_loading root must be a ViewLoading for the cast below.
		super(inflater, root, R.layout.list_item_loading, settings);
		((ViewLoading) itemView).registerOnDrawListener(this);
	}

	@Override
	protected void setupColors(int bgColor, ViewTouitSettings.ColorStyle touitTheme, boolean isExpanded, boolean mentionHighlight, boolean withUnreadStatus, boolean withBackgroundState) {
		// bgColor is replaced with 0 for this row, whatever the caller passes.
		super.setupColors(0, touitTheme, isExpanded, mentionHighlight, withUnreadStatus, withBackgroundState);
	}

	@Override
	public void isDrawing(ViewLoading item) {
		// Drawing before any touit is bound starts no load; a warning is logged instead.
		if (mTouit != null)
			mTouit.startLoadingMore();
		else {
			LogManager.getLogger().w("AsyncTaskLoader", "missing TouitHasMore in " + this);
		}
	}
}
