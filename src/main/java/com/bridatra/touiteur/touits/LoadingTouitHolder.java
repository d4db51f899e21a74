/*
 * Shows the load-more row at the end of a list; when its view asks for more, the holder tells the
 * bound marker's list to fetch further items unless a fetch is already running.
 */
package com.bridatra.touiteur.touits;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.TouitHasMore;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ViewLoading;

public final class LoadingTouitHolder extends BaseTouitViewHolder<TouitHasMore> implements ViewLoading.OnLoadMoreListener {

    /**
     * The inflated root must be a ViewLoading, because it is cast to register this holder as its
     * load-more callback.
     */
    LoadingTouitHolder(LayoutInflater inflater, ViewGroup parent, ViewTouitSettings displaySettings) {
        super(inflater, parent, R.layout.list_item_loading, displaySettings);
        ((ViewLoading)itemView).loadMoreListener = this;
    }

    @Override
    protected final void applyStyle(int baseColor, ViewTouitSettings.ColorStyle displaySettings, boolean listBackground, boolean applyScrollAnimation, boolean multiChoiceActive, boolean flag) {
        // The base color is replaced with 0, so this row is styled without the account color.
        super.applyStyle(0, displaySettings, listBackground, applyScrollAnimation, multiChoiceActive, flag);
    }

    @Override
    public final void loadMore() {
        if (touit!=null) {
            TouitHasMore hasMore = touit;
            // Skipping while the list is still loading stops repeated requests from starting
            // overlapping fetches; with no bound marker, only a warning is logged.
            if (!hasMore.list.isStillLoading())
                hasMore.list.loadFurtherTouits();
        } else
            AppLogger.getInstance().w("AsyncTaskLoader", "missing TouitHasMore in "+this);
    }
}
