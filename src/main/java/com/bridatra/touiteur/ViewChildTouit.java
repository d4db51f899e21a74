package com.bridatra.touiteur;

import android.view.LayoutInflater;
import android.view.View;

import com.bridatra.socialapi.Touit;

/**
 * Base for one row in a touit list. The view's tag points back to this object so the row can be
 * found again from the view.
 */
abstract class ViewChildTouit {
    protected View mView;
    protected boolean isFirstChild;
    protected boolean isLastChild;

    ViewChildTouit(View view) {
        mView = view;
        mView.setTag(this);
    }

    ViewChildTouit(LayoutInflater inflater, int inflatId) {
        // Inflated with no parent, so no layout parameters from a container are applied.
        mView = inflater.inflate(inflatId, null);
        mView.setTag(this);
    }

    /**
     * @return the view itself
     */
    View getView() {
        return mView;
    }

    void setIsFirstChild(boolean set) {
        isFirstChild = set;
    }

    void setIsLastChild(boolean set) {
        isLastChild = set;
    }

    /**
     * Update the view with the specific Touit
     * @param t touit to show
     */
    abstract void setTouit(Touit t, int bgColor);
}
