// Stand-in for the pull-to-refresh library's listener type (not served by the registry).
package com.handmark.pulltorefresh.library;

public class PullToRefreshBase {
    public interface OnRefreshListener {
        /**
         * Takes no argument here, unlike the library's generic listener, which is handed the view
         * being refreshed.
         */
        void onRefresh();
    }
}
