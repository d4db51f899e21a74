/*
 * Shows one location's current trends in a refreshable dialog and turns a picked trend into a
 * search column on the activity. A refresh downloads the trend strings for the woeid with the
 * default authorized Twitter account and stores them in the shared DBTrends in-memory database.
 * Each database change reaches onMemoryDbChanged, which re-queries the database on a background
 * loader and swaps the resulting cursor into the adapter. The adapter displays the cursor's
 * "TREND" column.
 */
package com.bridatra.touiteur;

import android.database.Cursor;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.widget.BaseAdapter;

import co.tophe.TopheException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.List;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.InMemoryDbListener;

/**
 * Displays trends for a location
 */
public class TrendsDWRHandler extends DialogWithRefreshHandler implements InMemoryDbListener<String> {

	private final TouiteurActivity activity;
	private final int woeid;
	private final String woeidName;
	private final DBTrends trendsDb;
    private final SimpleCursorAdapter adapter;

    public TrendsDWRHandler(TouiteurActivity activity, int woeid, String name) {
		if (!(activity instanceof OutputColumnHandler))
			throw new IllegalStateException("Can't use TrendListsDWRHandler in "+activity);
		
		this.activity = activity;
		trendsDb = DBTrends.getInstance();
		this.woeid = woeid;
		this.woeidName = name;
		// Starts without a cursor, so rows appear only after updateAdapterDialogWR delivers one;
		// the "TREND" column fills text1.
		adapter = new SimpleCursorAdapter(activity, R.layout.simple_list_item, null, new String[] { "TREND" }, new int[] { android.R.id.text1 }, 0);
        // Registers for DBTrends changes so that stored trends reach this adapter. Because the
        // database is a singleton, trends stored by any handler trigger a reload here.
        trendsDb.addListener(this);
    }

    @Override
    public void refreshDialogWR(DialogWithRefreshHandler.DialogRefreshListener listener) {
        TwitterAccount defaultAccount = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        if (defaultAccount != null && defaultAccount.isAccountAuthorized())
            loadLocationTrends(activity, defaultAccount, woeid);
    }

    @Override
    public void updateAdapterDialogWR() {

        // A standalone loader, not managed by a LoaderManager, runs the query off the UI thread,
        // and changeCursor then closes the previous cursor.
        CursorLoader loader = new CursorLoader(activity) {
            @Override
            public Cursor loadInBackground() {
                return trendsDb.runIdQuery();
            }
        };
        loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
                adapter.changeCursor(data);
            }
        });
        loader.startLoading();
	}

    @Override
    String getDialogTitle() {
        // Produces "<localized title>: <location name>".
        return activity.getString(getTitle())+": "+woeidName;
    }

    @Override
    public BaseAdapter getAdapterDialogWR() {
		return adapter;
	}

	@Override
	public void onSelectItemDialogWR(int whichButton) {
		Cursor item = (Cursor) adapter.getItem(whichButton);
		// Builds a search from the picked row's trend text with -1L as the second value. The
		// constructor's check guarantees that the cast to OutputColumnHandler below succeeds.
		SearchInfo searchInfo = new SearchInfo(item.getString(item.getColumnIndex("TREND")), -1L);
		ColumnRestorableTwitterSearchText column = new ColumnRestorableTwitterSearchText(searchInfo);
		((OutputColumnHandler)activity).handleOutputColumn(column);
	}
	
	@Override
	public String getBusyMessageDialogWR() {
		return activity.getString(R.string.msg_refreshing_trends);
	}
	
	public int getTitle()
	{
		return R.string.menu_viewtrends;
	}

	@Override
	boolean showsAllOption() {
		return false;
	}

    @Override
    void onAllSelected() {
    }

	private void loadLocationTrends(TouiteurActivity activity, TwitterAccount account, int woeid)
	{
		TouiteurLog.v(TrendsDWRHandler.class, "Getting trends for "+account);

		try {
			List<String> trends = account.getClient().getLocationTrends(woeid);
			// Reached only when the trends request returned without throwing.
			account.setCanShowRateLimit();
			trendsDb.setNewTrends(trends);
			TouiteurLog.v(TrendsDWRHandler.class, "Got the trends for "+account);

		} catch (TwitterException de) {
				if (de.isTemporaryFailure())
					TouiteurLog.w(TrendsDWRHandler.class, "getLatestTrends failed "+de.getMessage());
				else
					TouiteurLog.e(TrendsDWRHandler.class, "getLatestTrends Exception", de);
			// A TwitterException also forwards its server error to the activity, while other
			// TopheExceptions are only logged.
			activity.onTwitterError(de.getServerError(), 0);
			
		} catch (TopheException e) {
			if (e.isTemporaryFailure())
				TouiteurLog.w(TrendsDWRHandler.class, "getLatestTrends failed "+e.getMessage());
			else
				TouiteurLog.e(TrendsDWRHandler.class, "getLatestTrends Exception", e);
		} catch (NullPointerException e) {
			TouiteurLog.i(TrendsDWRHandler.class, "getLatestTrends Exception", e);
		}
	}

    /** InMemoryDbListener<String> implementation **/ 

    @Override
    public void onMemoryDbChanged(AsynchronousDbHelper<String, ?> asyncdb) {
        // Runs on every database change, so each stored trend list triggers a fresh cursor query.
        updateAdapterDialogWR();
    }

}
