package com.valsalor.dvsdk.threads;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This thread is responsible for view tree traversal.
 */
@SuppressWarnings("unused")
public class TraversalThread extends Thread {

    /**
     * the views that were caught during the layout traversal, keyed by their hash code
     */
    final Map<Integer, ViewWrapper> adViews = new HashMap<>();
    private final BootstrapData bootstrapData;
    private final TraversalThreadDelegate traversalThreadDelegate;
    private final ErrorManager errorManager;
    private final LogsDispatcher logsDispatcher;
    private final LayoutTraverserUtil layoutTraverserUtil;
    private WeakReference<Activity> currentActivity;

    /**
     * Constructor
     *
     * @param bootstrapData           - an entity holding all of the data required for the bootstrap process.
     *                                recieved from the tag server.
     * @param traversalThreadDelegate = a delegate for handling view tree traversal call-backs.
     * @param errorManager            - an error manager for logging / sending exceptions to the tag server
     * @param logsDispatcher          - dispatcher for logging messages / sending call-backs to the publisher
     * @param layoutTraverserUtil     - a layout-traverser for scanning view trees intheir entirety.
     */
    public TraversalThread(final BootstrapData bootstrapData,
                    final TraversalThreadDelegate traversalThreadDelegate,
                    final ErrorManager errorManager,
                    final LogsDispatcher logsDispatcher,
                    final LayoutTraverserUtil layoutTraverserUtil) {
        this.bootstrapData = bootstrapData;
        this.traversalThreadDelegate = traversalThreadDelegate;
        this.errorManager = errorManager;
        this.logsDispatcher = logsDispatcher;
        this.layoutTraverserUtil = layoutTraverserUtil;
    } // TraversalThread(BootstrapData, TraversalThreadDelegate, ErrorManager, LogsDispatcher, LayoutTraverserUtil)

    /**
     * checks for previously catcheds ad views (caught during prevoius traversals)
     * to see if they are still attached to the window- if not remove them,
     * traverts the layout searching for ad views.
     * delegates the found ad views to the handler
     */
    @Override
    public void run() {
        try {
            // With no activity, or one that was collected, nothing is pruned or reported, and the
            // delegate is not called.
            if (this.currentActivity != null && this.currentActivity.get() != null) {
                // Collects the keys of views dropped in this run, so the delegate can release
                // whatever it holds for them.
                final ArrayList<Integer> removedKeys = new ArrayList<>();
                // iterate over a copy so entries can be removed from the map
                for (Integer key : new ArrayList<>(adViews.keySet())) {
                    ViewWrapper viewWrapper = adViews.get(key);
                    WeakReference<View> view = viewWrapper.getView();
                    if (view == null || view.get() == null) {
                        removedKeys.add(key);
                        adViews.remove(key);
                        continue;
                    }
                    // isAttachedToWindow needs KITKAT; on older devices only collected views are
                    // dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (!view.get().isAttachedToWindow()) {
                            removedKeys.add(key);
                            adViews.remove(key);
                        } // if
                    } // if
                } // for

                // The whole decor view tree of the activity is scanned; the cast assumes the root
                // view is a ViewGroup.
                layoutTraverserUtil.traverse((ViewGroup) this.currentActivity.get().getWindow().getDecorView().getRootView(), new LayoutTraverserUtilImpl.LayoutTraverserProcessor() {
                    @Override
                    public void process(View currentView) {
                        // Class name matches are checked first and stored with false; only other
                        // views with a content description go to the description match, stored
                        // with true.
                        if (matchWithClassName(currentView)) {
                            WeakReference<View> adView = new WeakReference<>(currentView);
                            // Keyed by hashCode, so a view found again replaces its own entry
                            // instead of adding a duplicate.
                            int adViewHashCode = adView.get().hashCode();
                            if (adView.get() != null) {
                                adViews.put(adViewHashCode, new ViewWrapper(adView, false));
                            } else {
                                removedKeys.add(adViewHashCode);
                            }
                        } else if (currentView.getContentDescription() != null) {
                            if (matchWithContentDescription(currentView)) {
                                WeakReference<View> adView = new WeakReference<>(currentView);
                                int adViewHashCode = adView.get().hashCode();
                                if (adView.get() != null) {
                                    adViews.put(adViewHashCode, new ViewWrapper(adView, true));
                                } else {
                                    removedKeys.add(adViewHashCode);
                                }
                            } // if
                        } // if - else if
                    } // process(View)
                });
                if (this.traversalThreadDelegate != null) {
                    // The delegate gets this thread's live map, not a copy, so later runs change
                    // what it sees.
                    this.traversalThreadDelegate.traversalThreadReturnedWithAdViews(adViews, currentActivity, removedKeys);
                } // if
            } // if

        } catch (Exception e) {
            errorManager.handleError(e);
        } // try - catch
    } // public void run()

    /**
     * check if the view is a native ad view based on its class name
     *
     * @param currentView the view to check
     * @return true if the view has a size and its class name starts with one of the ad classes
     */
    final boolean matchWithClassName(View currentView) {
        List<String> adClasses = bootstrapData.getAdClasses();

        boolean contains = false;
        for (String adClass : adClasses) {
            // Views with zero width or height are skipped, so ads that are not laid out yet are
            // picked up on a later run.
            if (currentView.getWidth() != 0 && currentView.getHeight() != 0 && currentView.getClass().getName().startsWith(adClass)) {
                contains = true;
                break;
            } // if
        } // for
        return contains;
    } // final boolean matchWithClassName(View)

    /**
     * check if the view is a native ad view based on its content description
     *
     * @param currentView the view to check
     * @return true if the view's content description starts with one of the known descriptions
     */
    final boolean matchWithContentDescription(View currentView) {
        List<String> adClasses = bootstrapData.getContentDescriptions();

        boolean contains = false;
        for (String adClass : adClasses) {
            // Prefix match: a description of "Ad 1" matches the entry "Ad"; an empty entry would
            // match every description.
            if (currentView.getContentDescription().toString().startsWith(adClass)) {
                contains = true;
                break;
            } // if
        } // for

        return contains;
    } // final boolean matchWithContentDescription(View)

    /**
     * A setter for the current activity, whose view tree is traversed.
     *
     * @param currentActivity the current activity that should be seeked.
     */
    public void setCurrentActivity(final WeakReference<Activity> currentActivity) {
        this.currentActivity = currentActivity;
    } // public void setCurrentActivity(WeakReference<Activity>)


} // class TraversalThread
