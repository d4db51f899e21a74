/*
 * Fetches the trends of one location with the default Twitter account, hands them to the shared
 * TrendsDatabase, and shows the stored trends in a cursor-backed list whose rows open a search
 * column. The object registers itself as a database listener in its constructor, so each change
 * the database reports reloads the cursor through a CursorLoader, just as the end of the task
 * does. The activity passed in must also be a ColumnHost, which the constructor enforces and
 * onItemSelected relies on.
 */
package com.bridatra.touiteur;

import android.database.Cursor;
import android.widget.BaseAdapter;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import co.tophe.TopheException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.List;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.InMemoryDbListener;

/**
 * Trend list showing the trends of one location.
 */
public class PlaceTrendList extends BusyDialogTask implements InMemoryDbListener<String> {
    private final TouiteurActivity activity;
    private final TrendsDatabase trendDatabase;
    /**
     * Location id passed to getTrendsForPlace; trendName is only used in the title.
     */
    private final int woeid;
    private final String trendName;
    private final SimpleCursorAdapter trendAdapter;

    public PlaceTrendList(final TouiteurActivity activity, int woeid, String trendName) {
        // Checked here so the cast to ColumnHost in onItemSelected cannot fail.
        if (!(activity instanceof ColumnHost)) {
            throw new IllegalStateException("Can't use TrendListsDWRHandler in " + activity);
        }
        this.activity = activity;
        this.trendDatabase = TrendsDatabase.getInstance();
        this.woeid = woeid;
        this.trendName = trendName;

        // Starts without a cursor; rows appear once the loader from onTaskFinished delivers one,
        // mapping column TREND to text1.
        trendAdapter = new SimpleCursorAdapter(activity, R.layout.simple_list_item, null,
                new String[]{"TREND"}, new int[]{android.R.id.text1}, 0);

        trendDatabase.addListener(this);
    }

    /**
     * Fetch the trends of {@link #woeid} and store them.
     */
    @Override
    public final void execute(TaskCallback callback) {
        final TwitterAccount account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        // Without an authorized default account the task returns without fetching anything.
        if (account != null && account.isAccountAuthorized()) {
            final TouiteurActivity activity = this.activity;
            final int woeid = this.woeid;
            PlumeLog.logVerbose(PlaceTrendList.class, "Getting trends for " + account);
            try {
                final List<String> trends = account.getClient().getTrendsForPlace(woeid);
                account.setCanShowRateLimit();
                // The fetched list goes to the database's delete handler; the displayed list is
                // reloaded by onTaskFinished and by onMemoryDbChanged, not here.
                trendDatabase.deleteHandler.startDelete(0, trends, "1", null);
                PlumeLog.logVerbose(PlaceTrendList.class, "Got the trends for " + account);
            } catch (TwitterException e) {
                if (e.isTemporaryFailure()) {
                    PlumeLog.logWarning(PlaceTrendList.class, "getLatestTrends failed " + e.getMessage());
                } else {
                    PlumeLog.logError(PlaceTrendList.class, "getLatestTrends Exception", e);
                }
                // Twitter errors, temporary or not, reach the activity after logging, while a
                // plain TopheException is only logged.
                activity.handleTwitterError(e.getTwitterError(), 0);
            } catch (TopheException e) {
                if (e.isTemporaryFailure()) {
                    PlumeLog.logWarning(PlaceTrendList.class, "getLatestTrends failed " + e.getMessage());
                    return;
                }
                PlumeLog.logError(PlaceTrendList.class, "getLatestTrends Exception", e);
            } catch (NullPointerException e) {
                PlumeLog.logInfo(PlaceTrendList.class, "getLatestTrends Exception", e);
            }
        }
    }

    /**
     * @return Title of this Trends dialog.
     */
    @Override
    final String getTitle() {
        return activity.getString(R.string.menu_viewtrends) + ": " + trendName;
    }

    @Override
    public final BaseAdapter getAdapter() {
        return trendAdapter;
    }

    /**
     * Select a Trends location in the {@link #trendAdapter}.
     *
     * @param position position of the Trend in the {@link #trendAdapter}
     */
    @Override
    public final void onItemSelected(int position) {
        // The adapter item is its cursor moved to that row, so the TREND column gives the trend
        // text.
        final Cursor trend = (Cursor) trendAdapter.getItem(position);
        final String trendTxt = trend.getString(trend.getColumnIndex("TREND"));
        // The trend text becomes a search column, with -1L as the second SearchToken argument, and
        // is handed to the host to open.
        final ColumnRestorableTwitterSearchText restore = new ColumnRestorableTwitterSearchText(
                new SearchToken(trendTxt, -1L));
        ((ColumnHost) activity).onColumnRestored(restore);
    }

    @Override
    public final String getThreadName() {
        return activity.getString(R.string.msg_refreshing_trends);
    }

    @Override
    public final void onTaskFinished() {

        // The query runs in loadInBackground; changeCursor swaps in the result and closes the
        // previous cursor.
        final CursorLoader loader = new CursorLoader(activity) {

            @Override
            public final Cursor loadInBackground() {
                return TrendsDatabase.queryTrends();
            }
        };
        loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public final void onLoadComplete(Loader<Cursor> loader, Cursor c) {
                trendAdapter.changeCursor(c);
            }
        });
        loader.startLoading();
    }

    @Override
    final void onSelectAll() {
        // should not be called since there's no Select All option
    }

    /**
     * @return always <code>false</code>.
     */
    @Override
    final boolean hasAllOption() {
        // No Select All entry is offered, which is why onSelectAll stays empty.
        return false;
    }

    @Override
    public void onMemoryDbChanged(AsynchronousDbHelper<String, ?> db) {
        // Any change of the trend database triggers the same reload as the end of the task.
        onTaskFinished();
    }
}
