/*
 * Pager adapter that creates one fragment per page on demand and keeps, for each position, either
 * the live fragment or the saved state of a destroyed one. instantiateItem and destroyItem queue
 * add and remove operations on a single shared transaction, which finishUpdate commits and runs at
 * once. setPrimaryItem gives menu visibility and the visible hint only to the current page.
 * saveState packs saved states under "states" and live fragments under "f"-prefixed index keys,
 * and restoreState rebuilds both lists from that bundle.
 */
package com.bridatra.touiteur;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of {@link PagerAdapter} that
 * uses a {@link Fragment} to manage each page. This class also handles
 * saving and restoring of fragment's state.
 */
public abstract class TouiteurFragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Opened lazily by the first add or remove in an update pass, and null again after
     * finishUpdate.
     */
    private FragmentTransaction curTransaction = null;

    /**
     * Sparse list indexed by position; null means no saved state.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    /**
     * Sparse list indexed by position; null means no live fragment.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private Fragment primaryFragment = null;

    public TouiteurFragmentPagerAdapter(FragmentManager fManager) {
        this.fragmentManager = fManager;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment createFragment(int position);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing
        // to do.  This can happen when we are restoring the entire pager
        // from its saved state, where the fragment manager has already
        // taken care of restoring the fragments we previously had instantiated.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        // A state saved when this page was destroyed is applied before the fragment is added, so
        // it comes back as it was.
        Fragment fragment = createFragment(position);
        if (savedStates.size() > position) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        // Pads with nulls so set(position) is valid. With size 1 and position 3, three nulls are
        // added.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // Starts hidden; only setPrimaryItem turns the menu and the hint on.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        curTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // check if we have not already deleted this item
        if (object == null)
            return;

        Fragment fragment = (Fragment) object;

        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        // Captures state before removal so a later instantiateItem for this position can restore
        // it.
        savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // Clears the slot so the next instantiateItem creates a fresh fragment instead of
        // returning the removed one.
        fragments.set(position, null);

        curTransaction.remove(fragment);
    }

    /**
     * Remove the content of an item.
     */
    public final void clearItem(int position) {
        // Only forgets the references, so the page is rebuilt without saved state; no transaction
        // is queued.
        if (position < fragments.size()) {
            fragments.set(position, null);
        }
        if (position < savedStates.size()) {
            savedStates.set(position, null);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only on a change, hiding the previous page's menu before showing the new one.
        if (fragment != primaryFragment) {
            if (primaryFragment != null) {
                primaryFragment.setMenuVisibility(false);
                primaryFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // Commits even after state has been saved, then runs the queue synchronously so the
            // added fragments are attached before the pager continues.
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // Returns null when there are neither saved states nor added fragments.
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i=0; i<fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                // The key is "f" plus the position, so a fragment at position 2 is stored under
                // "f2"; restoreState parses the digits back.
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle)state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both lists are replaced entirely by the bundle's contents.
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i=0; i<fss.length; i++) {
                    savedStates.add((Fragment.SavedState)fss[i]);
                }
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // "states" does not start with "f", so only the fragment keys reach the index
                // parse.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored fragments stay hidden until setPrimaryItem selects one.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    } else {
                        Log.w("FragmentStatePagerAdapter", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }
}
