/*
 * Pager adapter that shows the column session's list of columns as pages, several per screen. It
 * also has a zoom mode: one column fills page 0 and the top of a context stack (at most two
 * entries) fills page 1. columnData mirrors the session's column list, and checkColumnsRunnable
 * resyncs it on the UI handler after the session database changes. The resync only runs while the
 * adapter is in use. columnFragments records the instantiated fragment at each unzoomed position,
 * so the broadcast methods (touit edits, scroll triggers, header state) can reach live columns.
 * setInUse attaches the session listener, and changes seen while not in use are deferred until it
 * is called with true.
 */
package com.bridatra.touiteur;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.collection.ArrayMap;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.RestorableContext;
import com.bridatra.touiteur.columns.RestorableContextFacebook;
import com.bridatra.touiteur.columns.RestorableContextTweet;
import com.bridatra.touiteur.columns.RestorableContextWebBrowser;
import com.bridatra.touiteur.columns.TitleWithCounter;
import com.bridatra.touiteur.columns.fragments.FragmentContextWebBrowser;
import com.bridatra.touiteur.columns.fragments.touit.FragmentColumnDB;
import com.bridatra.touiteur.columns.fragments.touit.FragmentColumnDBFacebook;
import com.bridatra.touiteur.columns.fragments.touit.FragmentColumnDBMessages;
import com.bridatra.touiteur.columns.fragments.touit.FragmentTouitColumn;
import com.bridatra.touiteur.log.SimpleLogger;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.touits.TouitListManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.InMemoryDbListener;
import org.calrevio.asyncdb.MapEntry;

/**
 * Adapter for columns
 */
public class AdapterFragmentColumn extends FragmentStatePagerAdapter implements FragmentNavigation, InMemoryDbListener<MapEntry<Integer, ColumnRestorableTouit<?, ?>>> {

    private final static SimpleLogger logger = null;
    /**
     * Source of the column list. columnData is compared against session.getColumns() and rebuilt
     * from it, and replaceColumn and pushFragmentContext write changes back into it.
     */
    private final DBColumnSession session;

    /**
     * Indexed by unzoomed page position, with null for positions that have no live fragment. It is
     * padded with nulls before each set(). Iteration uses the copy-on-write snapshot, so loops
     * over it are not disturbed by set() calls made meanwhile.
     */
    private final CopyOnWriteArrayList<FragmentTouitColumn> columnFragments = new CopyOnWriteArrayList<>();
    /**
     * Adapter-side copy of the session's columns, one entry per unzoomed page. A difference
     * between this list and the session at an index discards that page's saved fragment state.
     */
    private final ArrayList<ColumnRestorableTouit> columnData = new ArrayList<>();
    /**
     * Visible positions run from visiblePage to visiblePage + columnsPerPage - 1. The same value
     * caps the divisor in getPageWidth.
     */
    private final int columnsPerPage;
    /**
     * One pool shared by every column's RecyclerView through instantiateItem. It is cleared in
     * setInUse(false).
     */
    private final RecyclerView.RecycledViewPool recycledViewPool;
    private final FragmentActivity activity;

    /**
     * Non-null means zoom mode: getCount is 1 or 2, and most page lookups ignore the position and
     * answer with this fragment.
     */
    private FragmentTouitColumn zoomColumn;
    /**
     * Fragment that was zoomed before the last exit from zoom. getItem hands it back once, for the
     * position whose column data equals its own, and then clears it.
     */
    private FragmentTouitColumn zoomColumnBack;
    private int zoomedColumnIndex = -1; // the index in the DB of the real column we zoomed
    /**
     * Context fragments shown on page 1 while zoomed. contextStackIndex points at the top entry
     * and is -1 when the stack is empty.
     */
    private final FragmentColumn[] contextStack = new FragmentColumn[2];
    private int contextStackIndex = -1;
    /**
     * Set when the columns change while not in use. setInUse(true) then runs the delayed
     * notifyDataSetChanged.
     */
    private boolean notifyPending;
    private boolean inUse; // should the displayed column fragments hold references to data?
    private TouitListManager.OnScrollTrigger onScrollTrigger;
    private boolean headerVisible = true;
    /**
     * Kept so that checkColumnsRunnable can reapply the stream state to column data loaded after
     * setOnlineState ran.
     */
    private StreamStatus onlineState = StreamStatus.OFFLINE;
    private Account accountViewer;
    private FloatingActionButton floatingActionButton;
    private VisiblePageListener visiblePageListener;

    /**
     * columnPerPage is kept as columnsPerPage. The session is the shared DBColumnSession instance,
     * and the activity's support FragmentManager is used later in restoreState to fetch saved
     * fragments.
     */
    public AdapterFragmentColumn(AppCompatActivity sourceActivity, int columnPerPage) {
        super(sourceActivity.getSupportFragmentManager());

        TouiteurLog.i(AdapterFragmentColumn.class, "AdapterFragmentColumn columnPerPage:"+columnPerPage);
        if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w("AdapterFragmentColumn columnPerPage:"+columnPerPage);
        if (logger!=null) logger.i(this+" columnPerPage:"+columnPerPage);

        columnsPerPage = columnPerPage;
        session = DBColumnSession.getInstance();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        activity = sourceActivity;
    }

    /**
     * Nests the base adapter's fragment state under "adapt:pager" and the column and zoom data
     * under "adapt:state". restoreState reads back exactly these two keys.
     */
    @Override
    public Parcelable saveState() {
        TouiteurLog.i(AdapterFragmentColumn.class, "ADAPTER saveState zoom:"+ zoomColumn +" context index:"+contextStackIndex);
        if (logger!=null) logger.i("saveState zoom:"+ zoomColumn+" context index:"+contextStackIndex);
        Bundle sb = new Bundle();
        sb.putParcelable("adapt:pager", super.saveState());
        sb.putParcelable("adapt:state", saveColumnData());
        return sb;
    }

    /**
     * Restores the base pager state and the column data, then discards saved fragment states that
     * no longer match the session. It then reattaches the restored fragments and resyncs
     * everything with the session.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        TouiteurLog.i(AdapterFragmentColumn.class, "ADAPTER restoreState "+state);
        if (logger!=null) logger.i("restoreState "+state);
        // A null state restores nothing and leaves the adapter unchanged.
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // The class loader must be set before reading the app's own parcelable classes out of
            // the bundle.
            bundle.setClassLoader(loader);
            super.restoreState(bundle.getParcelable("adapt:pager"), loader);
            restoreColumnData((Bundle) bundle.getParcelable("adapt:state"));

            // Example: saved columns [A,B,C] against session [A,C]. Index 1 (B vs C) differs and
            // index 2 is past the end, so both saved states are dropped and those pages are
            // rebuilt fresh.
            List<ColumnRestorableTouit> columns = this.session.getColumns();
            for (int i = 0; i<columnData.size(); i++) {
                if (i>=columns.size()) {
                    if (logger!=null) logger.v(" column "+i+" is gone, was "+columnData.get(i));
                    destroyItemState(i);
                } else if (!columnData.get(i).equals(columns.get(i))) {
                    if (logger!=null) logger.v(" column "+i+" changed from "+columnData.get(i)+" to "+columns.get(i));
                    destroyItemState(i);
                }
            }
            // Emptying the list makes the checkColumnsRunnable call below treat a non-empty
            // session as changed and copy every session column back in.
            columnData.clear();

            // Each key of the form "f" plus a number, e.g. "f3", names the fragment saved for
            // position 3. The fragment is fetched back from the FragmentManager.
            Bundle fb = (Bundle) bundle.getParcelable("adapt:pager");
            if (fb != null) {
                fb.setClassLoader(loader);
                Set<String> keySet = fb.keySet();
                for (String key: keySet) {
                    if (key.startsWith("f")) {
                        int index = Integer.parseInt(key.substring(1));
                        Fragment f = activity.getSupportFragmentManager().getFragment(fb, key);
                        if (f != null && f instanceof FragmentTouitColumn) {
                            FragmentTouitColumn col = (FragmentTouitColumn) f;
                            // In zoom mode the position is ignored: any restored column fragment
                            // becomes zoomColumn, replacing the one restoreColumnData built.
                            if (zoomedColumnIndex>=0) {
                                this.zoomColumn = col;
                                if (logger!=null) logger.i("restored mZoomColumn="+this.zoomColumn);
                            } else {
                                // Pad with nulls so that set() at this index is within range.
                                while (columnFragments.size() <= index) {
                                    columnFragments.add(null);
                                }
                                columnFragments.set(index, col);
                                if (logger!=null) logger.i("restored column("+index+") = "+col);
                            }
                        }
                    }
                }
            }

            // A zoom restored outside landscape pops one context level. It only leaves zoom if
            // that empties the context stack.
            if (this.zoomedColumnIndex >= 0 && activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                popFragmentContext();
            }

            // Drops a check that may already be posted, because the check is run directly below.
            Touiteur.uiHandler.removeCallbacks(this.checkColumnsRunnable);
            if (inUse) {
                notifyPagesChanged();
            } else {
                notifyPending = true;
            }

            // Runs synchronously, so columnData, the stream states, pending position restores and
            // pending reloads are all current before the pager queries the adapter again.
            checkColumnsRunnable.run();
        }
    }


    /**
     * Page widths are fractions of the pager width. Unzoomed, 5 columns at 2 per page give 0.5
     * each, and 1 column at 2 per page gives 1. Zoomed with no context, page 0 gets 1. Zoomed with
     * a context, page 0 gets 0.5 and page 1 gets 1 - 0.5 = 0.5.
     */
    @Override
    public float getPageWidth(int position) {
        TouiteurLog.i(AdapterFragmentColumn.class, "getPageWidth at "+position+" zoom:"+zoomColumn+" contextStack:"+contextStackIndex+" perPage:"+columnsPerPage);
                if (zoomColumn!=null) {
            if (1 == position) {
                return 1f - getPageWidth(0);
            }
            if (contextStackIndex==-1) return 1;
            if (position==0) return 0.5f;
        }
        return 1f/Math.min(columnData.size(), columnsPerPage);
    }

    /**
     * The pager reports its current item here, which keeps visiblePage and the front-view flags of
     * the columns in step.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        setVisiblePage(position, object);
    }

    /**
     * Attaches or detaches the session listener and passes the flag on to every live column
     * fragment.
     */
    public void setInUse(boolean use) {
        if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w("setInUse inUse:"+use+" was:"+this.inUse);
        if (use) {
            this.session.addListener(this);
        } else {
            this.session.removeListener(this);
        }
        for (FragmentColumn col: columnFragments) {
            if (col instanceof FragmentTouitColumn) {
                ((FragmentTouitColumn) col).setInUse(use);
            }
        }
        // inUse must be set before onMemoryDbChanged, because that call only posts the column
        // check while inUse is true.
        this.inUse = use;
        if (this.inUse) {
            if (notifyPending) notifyDataSetChanged();
            this.onMemoryDbChanged(null);
        } else {
            // Not in use: pooled views are released.
            this.recycledViewPool.clear();
        }
    }

    /**
     * Called by the base adapter when a position has no fragment. In zoom mode page 0 is
     * zoomColumn and page 1 is the top of the context stack. Unzoomed, the previously zoomed
     * fragment is reused if its data matches; otherwise a new fragment is built from the column
     * data.
     */
    @Override
    public FragmentColumn getItem(int position) {
        if (logger!=null) logger.d("getItem(" + position + ") mZoomColumn=" + this.zoomColumn + " mZoomColumnBack=" + this.zoomColumnBack);
        FragmentColumn frag;
        if (this.zoomColumn != null) {
            if (position==0) {
                frag = zoomColumn;
            } else {
                // Position 1 is only asked for when getCount is 2, which means contextStackIndex
                // is 0 or 1.
                frag = contextStack[contextStackIndex];
            }

        } else if (this.zoomColumnBack != null && zoomColumnBack.getColumnData().equals(this.columnData.get(position))) {
            // Reusing the fragment also ends the bookkeeping of the previous zoom, so it can only
            // be picked up once.
            frag = this.zoomColumnBack;
            this.zoomColumnBack = null;
            this.zoomedColumnIndex = -1;

        } else {
            ColumnRestorableTouit cd = this.columnData.get(position);

            frag = cd.createColumn();
        }
        if (logger!=null) logger.d(" getItem("+position+") got "+frag);
        return frag;
    }

    /**
     * The base may return an existing or state-restored fragment. Adapter-wide settings (scroll
     * trigger, button, view pool, header, account viewer, use and front flags) are pushed into it
     * here every time, so later changes to them reach new pages.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FragmentColumn frag = (FragmentColumn) super.instantiateItem(container, position);
        if (logger!=null) logger.d("instantiateItem("+position+") got "+frag);
        if (this.zoomColumn==null && frag instanceof FragmentTouitColumn) {
            FragmentTouitColumn column = (FragmentTouitColumn) frag;
            // Reference comparison: a restored fragment carries its own ColumnData instance. The
            // stored data is merged into that instance, and the instance replaces the list entry,
            // so the list and the fragment share one object.
            if (column.getColumnData() != this.columnData.get(position)) {
                if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w(column.getColumnData()+" vs stored "+this.columnData.get(position));
                column.getColumnData().mergeWithColumnData(this.columnData.get(position));
                this.columnData.set(position, column.getColumnData());
            }

        } else if (position == 0) {
            this.zoomColumn = (FragmentTouitColumn) frag;

        } else if (contextStackIndex<0 || contextStackIndex >= contextStack.length) {
            TouiteurLog.w(AdapterFragmentColumn.class, "Can't set in mContextStack["+contextStackIndex+"] = "+frag);
        } else {
            this.contextStack[contextStackIndex] = frag;
        }

        if (frag instanceof FragmentTouitColumn) {
            FragmentTouitColumn column = (FragmentTouitColumn) frag;
            column.forceRestorablePos();
            column.setOnScrollTrigger(onScrollTrigger);
            column.setFloatingActionButton(floatingActionButton);
            column.setRecyclerViewPool(recycledViewPool);
            updateHeader(column);
            // Facebook DB columns are left out of the temporary account viewer, as in the loop in
            // setAccountViewer.
            if (column instanceof FragmentColumnDB && !(column instanceof FragmentColumnDBFacebook))
                ((FragmentColumnDB) column).setTemporaryAccountViewer(accountViewer);
            column.setInUse(inUse);
            // Example: visiblePage 2 and 3 per page mark positions 2, 3 and 4 as front views.
            column.setFrontView(position >= this.visiblePage && position < this.visiblePage + columnsPerPage);

            // Only unzoomed positions map onto columnFragments indexes.
            if (this.zoomColumn==null) {
                while (this.columnFragments.size() <= position) {
                    this.columnFragments.add(null);
                }
                this.columnFragments.set(position, column);
            }
        }

        return frag;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Unhooks the adapter-supplied objects and the use flag before the base adapter removes
        // the fragment.
        if (object instanceof FragmentTouitColumn) {
            ((FragmentTouitColumn) object).setFrontView(false);
            ((FragmentTouitColumn) object).setInUse(false);
            ((FragmentTouitColumn) object).setFloatingActionButton(null);
            ((FragmentTouitColumn) object).setOnScrollTrigger(null);
        }
        // Checked before the base removal. A fragment whose column is gone has its saved state
        // discarded, so a later getItem at that position starts clean instead of restoring another
        // column's state.
        final boolean noPositionLeft = getItemPosition(object)==POSITION_NONE;
        // The slot is cleared only when it still holds this very fragment. The fragment kept for
        // reuse after zoom is left in place.
        if (object!=zoomColumnBack && position<columnFragments.size() && columnFragments.get(position)==object) {
            this.columnFragments.set(position, null);
        }
        super.destroyItem(container, position, object);

        if (noPositionLeft) {
            destroyItemState(position);
        }
    }

    @Override
    public int getCount() {
        // Zoom shows the zoomed column alone, or the zoomed column plus one context page.
        if (zoomColumn!=null) {
            return contextStackIndex==-1 ? 1 : 2;
        }
        return columnData.size();
    }

    /**
     * Unzoomed, a fragment is found by equality of its column data, and the position found is also
     * recorded in columnFragments. In zoom mode, identity decides: zoomColumn is 0 and the top
     * context is 1. Anything else is POSITION_NONE, which makes the pager remove it.
     */
    @Override
    public int getItemPosition(Object object) {
        if (logger!=null) logger.d("getItemPosition("+object+") mZoomColumn="+zoomColumn+" mColumnBlobs="+columnData);
        int position = 0;
        if (this.zoomColumn==null) {
            for (ColumnRestorableTouit ad: columnData) {
                if (object instanceof FragmentTouitColumn && ad.equals(((FragmentTouitColumn) object).getColumnData())) {
                    if (logger!=null) logger.v(" getItemPosition("+object+") = "+position);
                    while (this.columnFragments.size()<=position) {
                        this.columnFragments.add(null);
                    }
                    this.columnFragments.set(position, (FragmentTouitColumn) object);
                    return position;
                }
                position++;
            }

        } else if (object==this.zoomColumn) {
            if (logger!=null) logger.v(" getItemPosition("+object+") is zoom");
            return 0;
        } else if (object==contextStack[contextStackIndex]) {
            if (logger!=null) logger.v(" getItemPosition("+object+") is zoom context");
            return 1;
        }
        if (logger!=null) logger.v(" getItemPosition("+object+") unknown");
        return POSITION_NONE;
    }

    /**
     * Force positions to be restored for column with the DisplayMode
     * @param displayMode the column DisplayMode
     * @param pos position to restore to
     */
    public void forceRestorablePos(ColumnPositionStore.ColumnKind displayMode, RestorableTouitPos pos) {
        TouiteurLog.i(AdapterFragmentColumn.class, "forceRestorablePos to "+pos+" for "+displayMode);
        if (columnData.size()==0) {
            pendingRestorePos.put(displayMode, pos);
        } else {
            for (int i = 0; i < columnData.size(); i++) {
                if (columnData.get(i).getDisplayMode() == displayMode) {
                    columnData.get(i).setRestorablePos(pos);
                    if (i < columnFragments.size() && columnFragments.get(i) != null) {
                        columnFragments.get(i).forceRestorablePos();
                    }
                }
            }
        }
    }

    /**
     * One pending position per kind; a later request for the same kind overwrites the earlier one.
     */
    private final Map<ColumnPositionStore.ColumnKind, RestorableTouitPos> pendingRestorePos = new ArrayMap<>();

    /**
     * Refresh currently visible pages from network
     */
    public void reloadNewerFromNetwork() {
        // In zoom mode only the zoomed column refreshes. Unzoomed refresh needs visiblePage, which
        // stays -1 until the pager first reports a primary item.
        if (zoomColumn != null) {
            zoomColumn.reloadNewerFromNetwork(false);

        } else if (this.visiblePage>=0) {
            for (int position = this.visiblePage; position<this.visiblePage+columnsPerPage; position++) {
                if (position < columnFragments.size() && columnFragments.get(position) != null) {
                    columnFragments.get(position).reloadNewerFromNetwork(false);
                } else {
                    TouiteurLog.w(AdapterFragmentColumn.class,"dunno which column to refresh from source for visible unzoomed:"+position+" visible:"+this.visiblePage+"/"+columnsPerPage);
                }
            }
        }
    }

    /**
     * Returns the first unzoomed position with that kind. In zoom mode it returns 0 only for the
     * zoomed column's kind, and -1 otherwise or for a null kind.
     */
    public int getPageForMode(ColumnPositionStore.ColumnKind displayMode) {
        if (displayMode==null) return -1;
        if (this.zoomColumn == null) {
            for (int position = 0; position < columnData.size(); position++) {
                if (displayMode == columnData.get(position).getDisplayMode()) {
                    return position;
                }
            }
        } else if (displayMode == zoomColumn.getColumnData().getDisplayMode()) {
            return 0;
        }
        return -1;
    }

    /**
     * In zoom mode the position is ignored. Unzoomed, a position past the end gives null.
     */
    public ColumnPositionStore.ColumnKind getDisplayMode(int position) {
        return this.zoomColumn!= null ? this.zoomColumn.getColumnData().getDisplayMode() :
                position < columnData.size() ? columnData.get(position).getDisplayMode() : null;
    }

    /**
     * Stored so that columns instantiated later also receive it in instantiateItem.
     */
    public void setAccountViewer(Account account) {
        if (zoomColumn instanceof FragmentColumnDB) {
            ((FragmentColumnDB) zoomColumn).setTemporaryAccountViewer(account);
        }
        for (FragmentColumn column : columnFragments) {
            if (column instanceof FragmentColumnDB
                    && !(column instanceof FragmentColumnDBFacebook))
                ((FragmentColumnDB) column).setTemporaryAccountViewer(account);
        }
        accountViewer = account;

    }

    /**
     * In zoom mode the page is ignored. Null when no fragment is recorded at that page.
     */
    public FragmentTouitColumn getPageColumn(int page) {
        return zoomColumn != null
                ? zoomColumn
                : page<columnFragments.size() && columnFragments.get(page) != null
                ? columnFragments.get(page)
                : null;
    }

    /**
     * Needs a live fragment at the page; otherwise the call is only logged.
     */
    public void jumpToMostRecent(int page) {
        FragmentTouitColumn column = getPageColumn(page);
        if (column != null) {
            column.jumpToMostRecent();
        } else if (TitleWithCounter.COUNTER_LOG!=null) {
            TitleWithCounter.COUNTER_LOG.w("jumpToMostRecent("+page+") has no column");
        }
    }

    public void markAllAsRead(int page) {
        FragmentTouitColumn column = getPageColumn(page);
        if (column != null) {
            column.markAllAsRead();
        }
    }

    /**
     * False when there is no live column at the page to handle the key.
     */
    public boolean onScrollKey(int page, boolean toStart) {
        FragmentTouitColumn column = getPageColumn(page);
        if (column != null) {
            return column.onScrollKey(toStart);
        }
        return false;
    }

    /**
     * Applied to the zoomed column and to every recorded column fragment. With withDMs false,
     * message columns are skipped.
     */
    public void replaceTouit(final @NonNull TouitId touitId, final @NonNull TimeStampedTouit newTouit, boolean withDMs) {
        if (zoomColumn != null && (withDMs || !(zoomColumn instanceof FragmentColumnDBMessages))) {
            zoomColumn.replaceTouit(touitId, newTouit);
        }
        for (FragmentTouitColumn column : columnFragments) {
            if (column != null && (withDMs || !(column instanceof FragmentColumnDBMessages)))
                column.replaceTouit(touitId, newTouit);
        }
    }

    /**
     * Same targeting as replaceTouit: zoomed column plus recorded fragments, with message columns
     * skipped when withDMs is false.
     */
    public void removeTouit(final @NonNull TouitId touitId, boolean withDMs) {
        if (zoomColumn != null && (withDMs || !(zoomColumn instanceof FragmentColumnDBMessages))) {
            zoomColumn.removeTouit(touitId);
        }
        for (FragmentTouitColumn column : columnFragments) {
            if (column != null && (withDMs || !(column instanceof FragmentColumnDBMessages)))
                column.removeTouit(touitId);
        }
    }

    /**
     * Same targeting as replaceTouit for the insert.
     */
    public void insertTouit(final @NonNull TimeStampedTouit newTouit, boolean withDMs) {
        if (zoomColumn != null && (withDMs || !(zoomColumn instanceof FragmentColumnDBMessages))) {
            zoomColumn.insertTouit(newTouit);
        }
        for (FragmentTouitColumn column : columnFragments) {
            if (column != null && (withDMs || !(column instanceof FragmentColumnDBMessages)))
                column.insertTouit(newTouit);
        }
    }

    /**
     * First visible page position, or -1 before the pager reports one.
     */
    private int visiblePage = -1;
    /**
     * Acts only when the position changes. Unzoomed, front-view flags follow the window
     * visiblePage .. visiblePage + columnsPerPage - 1, and the listener is told afterwards. The
     * object argument is not read.
     */
    private void setVisiblePage(int position, Object object) {
        if (visiblePage!=position) {
            if (logger!=null) logger.d("setVisiblePage "+position+" was "+visiblePage);
            visiblePage = position;
            if (zoomColumn!=null) {
                zoomColumn.setFrontView(position>=0);
            } else {
                for (int i=0; i<columnFragments.size(); i++) {
                    FragmentTouitColumn column = columnFragments.get(i);
                    if (column != null) {
                        column.setFrontView(i >= visiblePage && i < visiblePage + columnsPerPage);
                    }
                }
            }
            if (visiblePageListener!=null)
                visiblePageListener.onVisiblePagesChanged();
        }
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        final ColumnData column;
        // The context page and positions past the end have no column, and get an empty title.
        if (zoomColumn != null) {
            column = position==0 ? zoomColumn.getColumnData() : null;
        } else {
            column = position < columnData.size() ? columnData.get(position) : null;
        }
        return column==null ? "" : ((ColumnRestorableTouit) column).getTitle();
    }

    /**
     * Replace a column by another in the list
     * @param position position to replace
     * @param newColumn column to put at index position
     */
    private void replaceColumn(int position, ColumnRestorableTouit newColumn) {
        if (position >= columnData.size()) {
            TouiteurLog.w(AdapterFragmentColumn.class, "Impossible to replace column " + position + " with " + newColumn+" size:"+columnData.size());
            return;
        }
        final ColumnData oldColumn = columnData.get(position);
        // Replacing a column with an equal one does nothing.
        if (oldColumn != null && oldColumn.equals(newColumn)) return;

        // Unzoomed, the old saved state at this position is dropped. When zoomed on page 0, the
        // zoom fragment is rebuilt from the new data.
        if (this.zoomColumn == null) {
            destroyItemState(position);
        } else if (position == 0) {
            this.zoomColumn = newColumn.createColumn();
            destroyItemState(0);
        }

        try {
            session.set(position, newColumn);
        } catch (DBColumnSession.ColumnAlreadyExists e) {
            List<ColumnRestorableTouit> stateColumns = session.getColumns();
            for (int i = 0; i < stateColumns.size(); i++) {
                if (newColumn.equals(stateColumns.get(i))) {
                    try {
                        session.swap(position, i, false);
                        return;
                    } catch (DBColumnSession.ColumnAlreadyExists e1) {
                        TouiteurLog.i(AdapterFragmentColumn.class, "Can't swap columns " + position + " and " + i);
                    }
                }
            }
        }
    }

    /**
     * Reconciles columnData with the session. Positions that changed or vanished lose their saved
     * state, then the list is copied and the pager notified, or the notice is deferred when not in
     * use. Stream state, pending position restores and pending reloads are then reapplied.
     */
    private final Runnable checkColumnsRunnable = new Runnable() {
        @Override
        public void run() {
            List<ColumnRestorableTouit> cols = AdapterFragmentColumn.this.session.getColumns();
            if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.e("checkColumnChanged db:"+cols+" from "+ AdapterFragmentColumn.this.columnData+" state:"+ AdapterFragmentColumn.this.onlineState);
            if (logger!=null) logger.d("checkColumnChanged db:"+cols+" from "+ AdapterFragmentColumn.this.columnData+" state:"+ AdapterFragmentColumn.this.onlineState);
            boolean columnsChanged = false;
            for (int i = 0; i<AdapterFragmentColumn.this.columnData.size(); i++) {
                if (i>=cols.size()) {
                    if (logger!=null) logger.v(" column "+i+" is gone, was "+ AdapterFragmentColumn.this.columnData.get(i));
                    AdapterFragmentColumn.this.destroyItemState(i);
                    columnsChanged = true;
                } else if (!AdapterFragmentColumn.this.columnData.get(i).equals(cols.get(i))) {
                    if (logger!=null) logger.v(" column "+i+" changed from "+ AdapterFragmentColumn.this.columnData.get(i)+" to "+cols.get(i));
                    AdapterFragmentColumn.this.destroyItemState(i);
                    columnsChanged = true;
                }
            }
            // Catches columns appended at the end, which the index loop never visits. For example
            // [A,B] against [A,B,C] changes only the size.
            columnsChanged |= (cols.size() != AdapterFragmentColumn.this.columnData.size());
            if (logger!=null) logger.v(" columns changed:"+columnsChanged);

            if (columnsChanged) {
                AdapterFragmentColumn.this.columnData.clear();
                AdapterFragmentColumn.this.columnData.addAll(cols);
                if (inUse) notifyPagesChanged(); else notifyPending = true;
            }

            // Runs on every check, so newly loaded column data gets the current online state.
            for (ColumnRestorableTouit crt: AdapterFragmentColumn.this.columnData) {
                if (isStreamingMode(crt.getDisplayMode())) {
                    if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.i(crt + " is streaming, recover "+onlineState);
                    if (logger!=null) logger.i(crt + " is streaming, recover "+onlineState);
                    crt.setStateMode(onlineState);
                } else {
                    if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.v(crt+" is not streaming");
                }
            }

            if (logger!=null) logger.v(" mPendingRestore="+pendingRestorePos);
            // Pending positions are replayed through forceRestorablePos, then the map is emptied.
            Iterator<Map.Entry<ColumnPositionStore.ColumnKind, RestorableTouitPos>> restoreMode = pendingRestorePos.entrySet().iterator();
            while (restoreMode.hasNext()) {
                Map.Entry<ColumnPositionStore.ColumnKind, RestorableTouitPos> restoreEntry = restoreMode.next();
                forceRestorablePos(restoreEntry.getKey(), restoreEntry.getValue());
            }
            pendingRestorePos.clear();

            if (logger!=null) logger.v(" mPendingReloads="+pendingReloads);
            // Pending reloads are replayed through reloadAllPages, then the set is emptied.
            Iterator<ColumnPositionStore.ColumnKind> reloadModes = pendingReloads.iterator();
            while (reloadModes.hasNext()) {
                reloadAllPages(reloadModes.next());
            }
            pendingReloads.clear();
        }

    };

    /**
     * Pending DisplayMode reloads to do when inUse is set to true;
     */
    private final HashSet<ColumnPositionStore.ColumnKind> pendingReloads = new HashSet<>();

    /**
     * Clamps visiblePage to the last column before notifying. Example: visiblePage 4 with 3
     * columns becomes 2, and with no columns it becomes -1.
     */
    private void notifyPagesChanged() {
        if (visiblePage>=columnData.size()) {
            if (logger!=null) logger.i("visible page "+visiblePage+" too big for "+columnData);
            setVisiblePage(columnData.size()-1, null);
        }

        if (logger!=null) logger.i("notifyDataSetChanged");
        notifyDataSetChanged();
        if (visiblePageListener!=null)
            visiblePageListener.onVisiblePagesChanged();
        notifyPending = false;
    }

    /**
     * Told after the visible window or the page set changes, and once on registration.
     */
    public interface VisiblePageListener {
        void onVisiblePagesChanged();
    }

    /**
     * Tell the columns with the given mode to reload all their pages
     * @param displayMode the column mode to reload
     */
    public void reloadAllPages(final ColumnPositionStore.ColumnKind displayMode) {
        if (this.inUse) {
            if (zoomColumn != null) {
                if (displayMode==zoomColumn.getColumnData().getDisplayMode() && zoomColumn instanceof FragmentColumnDB) {
                    ((FragmentColumnDB) zoomColumn).reloadAllPages();
                }
            } else {
                for (FragmentColumn column: columnFragments) {
                    if (column instanceof FragmentColumnDB) {
                        final FragmentColumnDB columnDB = ((FragmentColumnDB) column);
                        if (displayMode == columnDB.getColumnData().getDisplayMode())
                            columnDB.reloadAllPages();
                    }
                }
            }
        } else {
            this.pendingReloads.add(displayMode);
        }
    }

    /**
     * Only timeline, mentions, direct messages and peer messages follow the online stream state.
     */
    private static boolean isStreamingMode(ColumnPositionStore.ColumnKind displayMode) {
        return displayMode==ColumnPositionStore.ColumnKind.TIMELINE ||
                displayMode==ColumnPositionStore.ColumnKind.MENTIONS ||
                displayMode==ColumnPositionStore.ColumnKind.DMS ||
                displayMode==ColumnPositionStore.ColumnKind.DMS_PEER;
    }

    /**
     * Set the current OnlineState that we are persistently keeping track of, and apply to the timeline, mentions and messages
     * @param isOnline display state at load time
     */
    public void setOnlineState(final StreamStatus isOnline) {
        this.onlineState = isOnline;
        if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w("setOnlineState to "+isOnline+" on "+columnData);
        for (int i = 0; i< columnData.size(); i++) {
            ColumnRestorableTouit crt = columnData.get(i);
            if (isStreamingMode(crt.getDisplayMode())) {
                if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.d(crt + " mColumnBlobs["+i+"] is live, set "+isOnline);
                crt.setStateMode(isOnline);
            } else {
                if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.d(crt + " mColumnBlobs["+i+"] is not live");
            }
        }
        if (this.zoomColumn != null && isStreamingMode(this.zoomColumn.getColumnData().getDisplayMode())) {
            this.zoomColumn.getColumnData().setStateMode(isOnline);
        }
    }

    /**
     * Get the position of a column if there is one
     * @param searchedCol column to search for
     * @return position or -1 if none found
     */
    public int getPageColumn(ColumnData searchedCol) {
        if (this.zoomColumn == null) {
            for (int i = 0; i < this.columnData.size(); i++) {
                if (searchedCol.equals(this.columnData.get(i))) {
                    return i;
                }
            }
        } else {
            if (searchedCol.equals(this.zoomColumn.getColumnData()))
                return 0;
        }
        return -1;
    }

    /**
     * Get the position of a column that matches type &amp; account if there is one
     * @param searchedCol column to search for
     * @return position or -1 if none found
     */
    public int getPageColumn(AccountTouitType searchedCol) {
        if (this.zoomColumn == null) {
            for (int i = 0; i < this.columnData.size(); i++) {
                if (ColumnPositionStore.getTouitType(this.columnData.get(i).getDisplayMode()) == searchedCol.getTouitType()) {
                    if (!searchedCol.getAccount().equals(columnData.get(i).getAccount())) continue;
                    return i;
                }
            }
        } else {
            if (ColumnPositionStore.getTouitType(this.zoomColumn.getColumnData().getDisplayMode()) == searchedCol.getTouitType()) {
                if (searchedCol.getAccount().equals(this.zoomColumn.getColumnData().getAccount())) return 0;
            }
        }
        if (this.zoomColumn == null) {
            for (int i = 0; i < this.columnData.size(); i++) {
                if (ColumnPositionStore.getTouitType(this.columnData.get(i).getDisplayMode()) == searchedCol.getTouitType())
                    if (this.columnData.get(i).getAccount() == null) return i;
            }
        } else {
            if (ColumnPositionStore.getTouitType(this.zoomColumn.getColumnData().getDisplayMode()) == searchedCol.getTouitType())
                if (this.zoomColumn.getColumnData().getAccount() == null) return 0;
        }
        return -1;
    }

    @Override
    public void pushFragmentContext(FragmentTouitColumn column, ColumnData contextCol) {
        if (logger!=null) logger.d("pushFragmentContext srcColumn="+column+" context="+contextCol+" mZoomColumn="+zoomColumn);
        if (zoomColumn != column) {
            int currentIndex;
            for (currentIndex = 0; currentIndex < this.columnData.size(); currentIndex++) {
                ColumnRestorableTouit cd = this.columnData.get(currentIndex);
                if (column.getColumnData().equals(cd)) {
                    break;
                }
            }
            if (currentIndex<this.columnData.size()) {
                if (zoomedColumnIndex<0) {
                    this.destroyItemState(currentIndex);
                    zoomedColumnIndex = currentIndex;
                } else {
                    try {
                        session.swap(currentIndex, zoomedColumnIndex, true);
                    } catch (DBColumnSession.ColumnAlreadyExists e) {
                        TouiteurLog.w(AdapterFragmentColumn.class, "failed to swap columns " + currentIndex + " and " + zoomedColumnIndex);
                    }
                }
            } else if (zoomedColumnIndex>=0 && zoomedColumnIndex < this.columnData.size()){
                try {
                    session.set(zoomedColumnIndex, column.getColumnData());
                } catch (DBColumnSession.ColumnAlreadyExists e) {
                    List<ColumnRestorableTouit> stateColumns = session.getColumns();
                    for (int i = 0; i < stateColumns.size(); i++) {
                        if (column.getColumnData().equals(stateColumns.get(i))) {
                            try {
                                session.swap(zoomedColumnIndex, i, true);
                                break;
                            } catch (DBColumnSession.ColumnAlreadyExists e1) {
                                TouiteurLog.i(AdapterFragmentColumn.class, "Can't swap columns " + zoomedColumnIndex + " and " + i);
                            }
                        }
                    }
                }
            }
            // Set even when none of the session updates above succeeded.
            this.zoomColumn = column;
        }

        pushFragmentContext(contextCol);
        notifyPagesChanged();
    }

    /**
     * At depth 1, a web browser context just reloads the existing browser with the new URL. Any
     * other RestorableContext resets the stack to that one context at index 0, and remaining kinds
     * replace the top. At depth 0, a context of the same class first tries setTouit on the
     * existing one, and keeps that fragment if the touit is null or setTouit returns true.
     */
    @Override
    public void pushFragmentContext(ColumnData contextCol) {
        if (logger!=null) logger.d("pushFragmentContext context="+contextCol+" mZoomColumn="+zoomColumn);
        boolean updateContext = true;

        if (contextStackIndex == 1) {
            if (contextCol instanceof RestorableContextWebBrowser && this.contextStack[1] instanceof FragmentContextWebBrowser) {
                ((FragmentContextWebBrowser) this.contextStack[1]).setURL(((RestorableContextWebBrowser) contextCol).getURL());
                updateContext = false;

            } else if (contextCol instanceof RestorableContext) {
                // new context for zoom
                this.contextStack[1] = null;
                this.contextStack[0] = contextCol.createColumn();
                this.contextStackIndex = 0;
                updateContext = true;

            } else {
                this.contextStack[1] = contextCol.createColumn();

            }

        } else {
            if (contextStackIndex==0
                    && this.contextStack[0].getColumnData() != null
                    && contextCol.getClass().equals(this.contextStack[0].getColumnData().getClass())
                    && contextCol instanceof RestorableContext) {

                TimeStampedTouit contextTouit = ((RestorableContext) contextCol).getTouit();
                if (contextTouit == null
                        || ((RestorableContext) this.contextStack[0].getColumnData()).setTouit(contextTouit, ((RestorableContext) contextCol).hasCountersDisplay()))
                    updateContext = false;
            }
            // Pushes from -1 to 0 or from 0 to 1; the depth-1 case was handled above.
            if (updateContext)
                this.contextStack[++this.contextStackIndex] = contextCol.createColumn();
        }

        if (updateContext) {
            // Page 1 now shows a different fragment, so its saved state is dropped before
            // notifying.
            if (this.contextStackIndex >= 0) this.destroyItemState(1);
            notifyPagesChanged();
        }
    }

    /**
     * Pops the top context. If one remains, page 1 shows it with fresh state. If the stack empties
     * while zoomed, zoom ends: page 0 and 1 states and the zoomed column's state are dropped, and
     * the fragment is kept in zoomColumnBack for getItem to reuse.
     */
    @Override
    public void popFragmentContext() {
        if (logger!=null) logger.d("popFragmentContext mZoomColumn="+ zoomColumn);
        if (this.contextStackIndex>=0) {
            this.contextStack[this.contextStackIndex] = null;
            --this.contextStackIndex;
        }

        if (this.contextStackIndex >= 0 && this.contextStack[this.contextStackIndex]!=null) {
            this.destroyItemState(1);
        }
        if (this.contextStackIndex == -1 && this.zoomColumn != null) {
            this.destroyItemState(0);
            this.destroyItemState(1);
            this.destroyItemState(this.zoomedColumnIndex);
            this.zoomColumnBack = this.zoomColumn;
            this.zoomColumn = null;
            this.zoomedColumnIndex = -1;
        }

        notifyPagesChanged();
    }

    /**
     * True for the whole zoom, even while the context stack is empty.
     */
    protected boolean hasFragmentContext() {
        return this.zoomColumn != null;
    }

    @Override
    public boolean needsSelected() {
        return false;
    }

    @Override
    public void replaceTouitColumn(ColumnRestorableTouit oldColumn, ColumnRestorableTouit item) {
        if (this.zoomColumn == null) {
            for (int i=0; i<columnData.size(); i++) {
                if (oldColumn.equals(columnData.get(i))) {
                    replaceColumn(i, item);
                    return;
                }
            }

        } else if (oldColumn.equals(zoomColumn.getColumnData())) {
            final RestorableContext context;
            if (item.getAccount() instanceof FacebookAccount) {
                context = new RestorableContextFacebook();
            } else {
                context = new RestorableContextTweet();
            }
            pushFragmentContext(item.createColumn(), context);
        }
    }

    /**
     * Keys written here are the ones restoreColumnData reads. Each context level is stored only if
     * the stack reaches it, and "zoomedcol" is always written, -1 included.
     */
    public Bundle saveColumnData() {
        Bundle bundle = new Bundle(getClass().getClassLoader());

        if (this.zoomColumn != null) {
            bundle.putParcelable("contextstackzoom", this.zoomColumn.getColumnData());
            if (contextStackIndex >= 0)
                bundle.putParcelable("contextstackidx0", this.contextStack[0].getColumnData());
            if (contextStackIndex == 1)
                bundle.putParcelable("contextstackidx1", this.contextStack[1].getColumnData());
        }
        bundle.putInt("zoomedcol", this.zoomedColumnIndex);
        bundle.putParcelableArrayList("currentcols", this.columnData);
        return bundle;
    }

    /**
     * Fragments are rebuilt from the saved column data. contextStackIndex ends at the deepest
     * level present, and missing keys leave the current values as they are.
     */
    public void restoreColumnData(Bundle savedstate) {
        if (savedstate != null) {
            if (savedstate.containsKey("zoomedcol")) {
                zoomedColumnIndex = savedstate.getInt("zoomedcol");
            }
            if (savedstate.containsKey("contextstackzoom")) {
                this.zoomColumn = ((ColumnRestorableTouit) savedstate.getParcelable("contextstackzoom")).createColumn();
                if (savedstate.containsKey("contextstackidx0")) {
                    ColumnData cd0 = savedstate.getParcelable("contextstackidx0");
                    this.contextStackIndex = 0;
                    this.contextStack[0] = cd0.createColumn();
                }
                if (savedstate.containsKey("contextstackidx1")) {
                    ColumnData cd1 = savedstate.getParcelable("contextstackidx1");
                    this.contextStackIndex = 1;
                    this.contextStack[1] = cd1.createColumn();
                }
            }
            if (savedstate.containsKey("currentcols")) {
                List<Parcelable> cols = savedstate.getParcelableArrayList("currentcols");
                this.columnData.clear();
                // The saved list is read as column data of the adapter's own type.
                this.columnData.addAll((Collection<? extends ColumnRestorableTouit>) cols);
            }
            if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w("restored ColumnData from "+savedstate);
            if (logger!=null) logger.d("restored ColumnData from "+savedstate);
        }
    }

    /**
     * In zoom mode the zoomed fragment's order is returned. Unzoomed, a page past the end gives
     * null.
     */
    public TouitList.SortOrder getSortOrder(int page) {
        return zoomColumn != null ? zoomColumn.getSortOrder() :
               page >= columnData.size() ? null : columnData.get(page).getSortOrder();
    }

    /**
     * Past the end of the columns gives false.
     */
    public boolean isLiveColumn(int page) {
        return zoomColumn != null ? zoomColumn.getColumnData().isLiveColumn() :
               page >= columnData.size() ? false : columnData.get(page).isLiveColumn();
    }

    /**
     * Stored so that fragments instantiated later get it too.
     */
    public void setOnScrollTrigger(TouitListManager.OnScrollTrigger trigger) {
        this.onScrollTrigger = trigger;
        if (this.zoomColumn != null) {
            zoomColumn.setOnScrollTrigger(trigger);
        }
        for (FragmentTouitColumn col : columnFragments) {
            if (col != null)
                col.setOnScrollTrigger(trigger);
        }
    }

    /**
     * Acts only on a new button. Headers are reapplied because updateHeader needs the button's
     * duration and interpolators.
     */
    public void setFloatingActionButton(FloatingActionButton fab) {
        if (floatingActionButton != fab) {
            floatingActionButton = fab;
            if (this.zoomColumn != null) {
                zoomColumn.setFloatingActionButton(fab);
                updateHeader(zoomColumn);
            }
            for (FragmentTouitColumn col : columnFragments) {
                if (col != null) {
                    col.setFloatingActionButton(fab);
                    updateHeader(col);
                }
            }
        }
    }

    /**
     * Builds a new list: the zoomed column alone, or the live fragments inside the visible window.
     */
    public List<ColumnRestorableTouit> getActiveColumns() {
        List<ColumnRestorableTouit> columnData = new ArrayList<>();
        if (this.zoomColumn != null) {
            columnData.add(this.zoomColumn.getColumnData());
        } else {
            for (int i=0; i<columnFragments.size(); i++) {
                FragmentTouitColumn column = columnFragments.get(i);
                if (column == null || i < visiblePage || i >= visiblePage + columnsPerPage)
                    continue;
                columnData.add(column.getColumnData());
            }
        }
        return columnData;
    }

    /**
     * A show request makes the header visible. A hide request takes effect only if the zoomed
     * column and every visible live column can hide their header; one refusing column keeps it
     * visible. With force, the state is reapplied even when unchanged. Returns the resulting
     * visibility.
     */
    public boolean onScrollTriggerShow(boolean show, boolean force) {
        final boolean needsChange = headerVisible != show,
                isVisible;

        if (needsChange || force) {
            if (!show) {
                boolean visible = true;
                if (this.zoomColumn != null)
                    visible &= zoomColumn.canHideHeader();

                // only hide title if all visible pages can hide
                for (int i=0; i<columnFragments.size(); i++) {
                    FragmentTouitColumn column = columnFragments.get(i);
                    if (column == null || i < visiblePage || i >= visiblePage + columnsPerPage)
                        continue;
                    visible &= column.canHideHeader();
                }
                isVisible = !visible;
            } else {
                isVisible = show;
            }

            headerVisible = isVisible;

            if (this.zoomColumn != null)
                updateHeader(zoomColumn);
            for (FragmentColumn column: columnFragments) {
                if (column instanceof FragmentTouitColumn)
                    updateHeader((FragmentTouitColumn) column);
            }
        }

        return headerVisible;
    }

    /**
     * Without a floating button nothing happens. The show interpolator is used when the header is
     * visible and the hide interpolator otherwise.
     */
    private void updateHeader(FragmentTouitColumn column) {
        if (floatingActionButton != null) {
            column.onHideHeader(!headerVisible, floatingActionButton.getShowHideDuration(), headerVisible ? floatingActionButton.getShowInterpolator() : floatingActionButton.getHideInterpolator());
        }
    }

    @Override
    public void onMemoryDbChanged(AsynchronousDbHelper<MapEntry<Integer, ColumnRestorableTouit<?,?>>, ?> source) {
        Touiteur.uiHandler.removeCallbacks(checkColumnsRunnable);
        if (logger!=null) logger.d("onMemoryDbChanged inUse:"+ this.inUse +" sessionsLoaded:"+ this.session.isDataLoaded());
        if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w("onMemoryDbChanged inUse:"+ this.inUse +" sessionsLoaded:"+ this.session.isDataLoaded());

        if (this.inUse && this.session.isDataLoaded())
            Touiteur.uiHandler.post(checkColumnsRunnable);
    }

    /**
     * The new listener is called at once so that it starts from the current pages.
     */
    public void setVisiblePageListener(VisiblePageListener listener) {
        visiblePageListener = listener;
        if (visiblePageListener!=null)
            visiblePageListener.onVisiblePagesChanged();
    }
}
